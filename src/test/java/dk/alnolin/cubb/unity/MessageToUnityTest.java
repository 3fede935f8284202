/*
 * Checks how MessageToUnity serializes its fields: joined by "|" in the order they were added.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageToUnityTest {

    @Test
    public void nullIsTellableFromEmpty() {
        // Null bytes and a null string both serialize as "%", while empty bytes give an empty
        // field, which is how a reader tells the two apart.
        assertEquals("Type|%||SGk=|%|7|id", new MessageToUnity("Type").addBytes(null).addBytes(new byte[0])
                .addString("Hi").addString(null).addInt(7).addID("id").serialize());
    }
}
