/*
 * Requests a set of runtime permissions through a headless fragment and reports each outcome to a
 * callback. The caller builds it with an activity and callback, puts the permission names under
 * PERMISSION_NAMES in the arguments, and adds it. onCreate issues the request, and
 * onRequestPermissionsResult dispatches each result and then removes the fragment.
 */
package com.alnolin.integrationhub.runtimepermissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Random;

public class PermissionFragment extends Fragment
{
    public static final String PERMISSION_NAMES = "PermissionNames";
    /**
     * Fixed once per process, somewhere from 10000 to 109999, so results that carry any other
     * request code are ignored.
     */
    private static final int PERMISSIONS_REQUEST_CODE =
            10000 + new Random().nextInt(100000);

    private final UnityAndroidPermissions.IPermissionRequestResult m_ResultCallbacks;
    private final Activity m_Activity;

    // Needed since Android will also create this class
    public PermissionFragment()
    {
        m_ResultCallbacks = null;
        m_Activity = null;
    }

    public PermissionFragment(Activity activity, UnityAndroidPermissions.IPermissionRequestResult ResultCallbacks)
    {
        m_ResultCallbacks = ResultCallbacks;
        m_Activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Null callbacks mean the no-argument constructor ran, as when Android recreates the
        // fragment; with nothing to report to, it removes itself instead of requesting.
        if(m_ResultCallbacks == null)
        {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
        else
        {
            // The arguments must hold a string array under PERMISSION_NAMES before the fragment is
            // created, or this dereference fails.
            requestPermissions(getArguments().getStringArray(PERMISSION_NAMES), PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if(requestCode != PERMISSIONS_REQUEST_CODE)
            return;

        // Stops at the shorter array, so an empty grantResults reports nothing and only removes
        // the fragment.
        for(int index = 0; index < permissions.length && index < grantResults.length; index++)
        {
            if(grantResults[index] == PackageManager.PERMISSION_GRANTED)
            {
                m_ResultCallbacks.OnPermissionGranted(permissions[index]);
            }
            else
            {
                // A denial is reported as "don't ask again" only when the activity is known, no
                // rationale is due, and the callback implements IPermissionRequestResult2; every
                // other denial goes to OnPermissionDenied.
                if (m_Activity == null || m_Activity.shouldShowRequestPermissionRationale(permissions[index]) || !(m_ResultCallbacks instanceof UnityAndroidPermissions.IPermissionRequestResult2))
				{
                    m_ResultCallbacks.OnPermissionDenied(permissions[index]);
				}
				else
				{
					((UnityAndroidPermissions.IPermissionRequestResult2)m_ResultCallbacks).OnPermissionDeniedAndDontAskAgain(permissions[index]);
				}
            }
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }
}
