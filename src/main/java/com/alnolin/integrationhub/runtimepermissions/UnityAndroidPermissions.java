package com.alnolin.integrationhub.runtimepermissions;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unity's way in: it implements the callbacks and asks for permissions through
 * {@link #requestPermissions}.
 */
public class UnityAndroidPermissions
{
    public interface IPermissionRequestResult
    {
        void OnPermissionGranted(String permissionName);
        void OnPermissionDenied(String permissionName);
    }

    public interface IPermissionRequestResult2 extends IPermissionRequestResult
    {
        void OnPermissionDeniedAndDontAskAgain(String permissionName);
    }

    /**
     * Adds a PermissionFragment that asks for the permissions and reports each one to the
     * callbacks.
     */
    public static void requestPermissions(Activity activity, String[] permissionNames, IPermissionRequestResult resultCallbacks)
    {
        PermissionFragment fragment = new PermissionFragment(activity, resultCallbacks);
        Bundle arguments = new Bundle();
        arguments.putStringArray(PermissionFragment.PERMISSION_NAMES, permissionNames);
        fragment.setArguments(arguments);
        activity.getFragmentManager().beginTransaction().add(fragment, null).commit();
    }
}
