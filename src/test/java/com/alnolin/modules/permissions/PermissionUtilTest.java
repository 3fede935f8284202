/*
 * Checks PermissionUtil.isNeverAskAgainSelected over two permissions, of which only b is ever
 * marked as shown.
 */
package com.alnolin.modules.permissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    @Test
    public void neverAskAgainIsShownWithoutRationale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] both = {"a", "b"};
        // Never shown: the first request is still to come.
        assertFalse(PermissionUtil.isNeverAskAgainSelected(activity, both));

        // Once b has been marked shown, its rationale decides the outcome: with a rationale the
        // check stays false, and without one it reports never ask again for the pair, although a
        // was never shown.
        PermissionUtil.setPermissionShown(activity, "b");
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("b", true);
        assertFalse(PermissionUtil.isNeverAskAgainSelected(activity, both));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("b", false);
        assertTrue(PermissionUtil.isNeverAskAgainSelected(activity, both));
    }
}
