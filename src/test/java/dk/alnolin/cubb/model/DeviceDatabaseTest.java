/*
 * Checks the device database's periodic tick through UnityHost. After 63 seconds of main-looper
 * time, both a connected and an advertised device are reported Invisible, and only the device that
 * is not connected gets DeviceDisappeared.
 */
package dk.alnolin.cubb.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import dk.alnolin.cubb.unity.UnityHost;
import dk.alnolin.cubb.utils.HandlerHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void theTickHidesUnseenDevicesAndForgetsThoseNotConnected() {
        host.initialize();
        host.connect("00:00:00:00:00:01", "");
        UnityHost.advertise("00:00:00:00:00:02");
        // Only messages sent after this point are compared, as a set, so their order is not
        // checked.
        int before = host.messages().size();

        shadowOf(HandlerHelper.getMainHandler().getLooper()).idleFor(Duration.ofSeconds(63));

        assertEquals(new HashSet<>(Arrays.asList(
                "DeviceStateChanged|00:00:00:00:00:01|Invisible|%|" + UnityHost.SERVICE + "|-60|AEA=",
                "DeviceStateChanged|00:00:00:00:00:02|Invisible|%|" + UnityHost.SERVICE + "|-60|AEA=",
                "DeviceDisappeared|00:00:00:00:00:02")), new HashSet<>(host.messages().subList(before, host.messages().size())));
        // The size check catches duplicates that the set comparison would hide.
        assertEquals(before + 3, host.messages().size());
    }
}
