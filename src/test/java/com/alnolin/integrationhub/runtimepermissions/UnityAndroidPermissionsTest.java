/*
 * Checks under Robolectric that requestPermissions reports the answer for CAMERA to the callbacks
 * and leaves no fragment behind. The request helper records the callback calls through
 * UnityHost.recorder, idles the main looper so that the fragment is added and asks, then feeds the
 * answer back. Whether a denial counts as don't ask again depends on the rationale flag and on the
 * callbacks interface.
 */
package com.alnolin.integrationhub.runtimepermissions;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import dk.alnolin.cubb.unity.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidPermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    private void request(Class<? extends UnityAndroidPermissions.IPermissionRequestResult> callbacks, int answer) {
        UnityAndroidPermissions.requestPermissions(activity, new String[]{CAMERA}, UnityHost.recorder(callbacks, calls));
        // commit() only schedules the fragment transaction; without idling there would be no
        // request to answer yet.
        shadowOf(getMainLooper()).idle();
        UnityHost.answerPermissionRequest(activity, answer);
    }

    @Test
    public void eachPermissionIsReported() {
        request(UnityAndroidPermissions.IPermissionRequestResult2.class, PackageManager.PERMISSION_GRANTED);
        // With a rationale to show, the second denial is reported as a plain denial.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        request(UnityAndroidPermissions.IPermissionRequestResult2.class, PackageManager.PERMISSION_DENIED);

        assertEquals(Arrays.asList("OnPermissionGranted [" + CAMERA + "]", "OnPermissionDenied [" + CAMERA + "]"), calls);
        // Each fragment serves one request.
        assertEquals(0, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void aDenialWithoutRationaleIsDontAskAgainForThoseWhoKnowIt() {
        // No rationale is set here. The same denial becomes OnPermissionDeniedAndDontAskAgain for
        // an IPermissionRequestResult2, but OnPermissionDenied for callbacks that implement only
        // IPermissionRequestResult.
        request(UnityAndroidPermissions.IPermissionRequestResult2.class, PackageManager.PERMISSION_DENIED);
        request(UnityAndroidPermissions.IPermissionRequestResult.class, PackageManager.PERMISSION_DENIED);

        assertEquals(Arrays.asList("OnPermissionDeniedAndDontAskAgain [" + CAMERA + "]", "OnPermissionDenied [" + CAMERA + "]"), calls);
    }
}
