/*
 * Bridges permission and device-feature requests from Unity to Android and posts outcomes back as
 * UnityMessages to OnPermissionChanged and OnFeatureChanged. initialize() must run first, because
 * it adds the retained static instance that every request goes through. A permission request shows
 * the system dialog, or the app settings page when a permission looks permanently denied. A
 * feature request opens a system page. Results arrive in onRequestPermissionsResult or
 * onActivityResult, and the latter reads the stored requestIntent to learn what was asked.
 */
package com.alnolin.modules.permissions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionsFragment extends Fragment
{
    public static final String PERMISSIONS_INTENT_IDENTIFIER = "Permissions";
    /**
     * Set by initialize(); request methods call requestPermissions and startActivity on this field
     * rather than on this, so calls made on any object act through the attached fragment.
     */
    public static PermissionsFragment instance;
    private static final int PERMISSION_SETTINGS_REQUEST_CODE = 100;
    private static final int FEATURE_REQUEST_CODE = 200;
    // The pages started for a result hand back no data, so the action and permission list are
    // read from the intent that started them.
    private Intent requestIntent;

    public static void initialize()
    {
        // Each call creates and adds a new fragment under the tag PermissionsFragment and repoints
        // instance to it.
        instance = new PermissionsFragment();
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(instance, "PermissionsFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes so requestIntent survives while a system page is
        // open.
        setRetainInstance(true);
    }

    private void sendPermissionChanged(String[] permissions, boolean state)
    {
        // Names are joined by commas, then "|" and the state, so {"a","b"} with true gives
        // "a,b|true" and an empty array gives "|true".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < permissions.length; ++i)
        {
            sb.append(permissions[i]);
            if (i < permissions.length -1)
            {
                sb.append(',');
            }
        }
        sb.append("|").append(state);
        String messageString = sb.toString();
        Log.w("UNITY", "sendPermissionChanged string: " + messageString);
        new UnityMessage.Builder()
                .setMethod("OnPermissionChanged")
                .setData(messageString)
                .build().send();
    }

    public void requestPermission(String[] permissions)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Marshmallow permissions are granted at install time.
            return;
        }
        if (UnityPlayer.currentActivity != null && permissions != null)
        {
            // In Marshmallow we need to request permissions every time they are needed, 
            // if they have been previously added to the manifest.
            if (PermissionUtil.isNeverAskAgainSelected(instance.getActivity(), permissions))
            {
                openAppSettings(permissions);
            }
            else
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    Log.d("Unity", "RequestPermission String[" + i + "]: " + permissions[i]);
                }
                
                // Request code 100 routes the dialog's answer to onRequestPermissionsResult.
                instance.requestPermissions(permissions, PERMISSION_SETTINGS_REQUEST_CODE);        
            }
        }
    }

    public boolean hasPermissions(String[] permissions)
    {
        // An empty array returns true; a null array throws.
        for (String permission : permissions)
        {
            if (!hasPermission(permission))
            {
                return false;
            }
        }

        return true;
    }

    private boolean hasPermission(String permission)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        // Checked against the current Unity activity with this process's pid and uid.
        int res = UnityPlayer.currentActivity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != PERMISSION_SETTINGS_REQUEST_CODE)
        {
            return;
        }

        // Reported as false for the whole set.
        if (grantResults.length == 0) // permission requested not granted nor denied, yet
        {
            Log.i("UNITY", "No grantResults, returning false for permissions");
            sendPermissionChanged(permissions, false);
        }
        else if (grantResults.length > 0)
        {
            // Only the first result decides the state for the whole set: {GRANTED, DENIED} reports
            // true, while {DENIED, GRANTED} reports false.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                for (String permission : permissions)
                {
                    // Marks every requested permission as shown so later isNeverAskAgainSelected
                    // calls can spot a permanent denial.
                    PermissionUtil.setPermissionShown(instance.getActivity(), permission);
                }
                sendPermissionChanged(permissions, false);
                Log.i("UNITY", "PackageManager.PERMISSION_DENIED, "
                        + "returning false for permissions as grantResult 0"
                        + "permission " + permissions[0] + " of grantResults count: " + grantResults.length);
            }
            else
            {
                sendPermissionChanged(permissions, true);
            }
        }
        else
        {
            // granted
            sendPermissionChanged(permissions, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Without a request started here there is no action or permission list to report, so nothing is sent.
        if(requestIntent == null)
        {
            Log.i("Unity","onActivityResult called without a request intent ");
            return;
        }
         
        // The feature state is re-read live instead of taken from resultCode; any action other
        // than Bluetooth enable is treated as location.
        if (requestCode == FEATURE_REQUEST_CODE)
        {
            String action = requestIntent.getAction();
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action))
            {
                sendFeatureChanged(action, isBluetoothEnabled());
            }
            else // Location Service
            {
                sendFeatureChanged(action, isLocationServiceEnabled());
            }
        }
        else
        {
            // Returning from app settings carries no grant results, so the current state is
            // re-checked for the list saved in the intent.
            String[] permissions = requestIntent.getStringArrayExtra(PERMISSIONS_INTENT_IDENTIFIER);
            boolean allGranted = hasPermissions(permissions);
            Log.d("UNITY", "onActivityResult sendPermissionChanged");
            sendPermissionChanged(permissions, allGranted);
        }
    }

    private void sendFeatureChanged(String action, boolean state)
    {
        String data = action + "|" + state;
        new UnityMessage.Builder()
                .setMethod("OnFeatureChanged")
                .setData(data)
                .build().send();
    }

    public void requestFeature(String action)
    {
        // A feature that is already enabled starts no page and sends no message.
        if(hasFeature(action))
            return;
        else
        {
            Intent intent = new Intent(action);
            instance.requestIntent = intent;
            instance.startActivityForResult(intent, FEATURE_REQUEST_CODE);          
        }
    }

    public boolean hasFeature(String action)
    {
        // Only these two actions are recognised; others log and return false, so requestFeature
        // still opens their page.
        if(action.equals(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        {
            return isBluetoothEnabled();           
        }
        else if(action.equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        {
            return isLocationServiceEnabled();
        }
        else
        {
            Log.w("Unity", "Trying to check for unsupported feature type: " + action + ". Aborting!");
            return false;
        }
    }

    public void openFeaturePage(String action)
    {
        // Started without a result, so no OnFeatureChanged follows.
        instance.startActivity(new Intent(action));
    }

    private Intent getAppSettingsIntent()
    {
        Uri uri = Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        return intent;
    }

    public void openAppSettings()
    {
        Intent intent = getAppSettingsIntent();
        // Unlike the private overload, it stores no requestIntent and starts no activity for a
        // result, so no OnPermissionChanged follows.
        instance.startActivity(intent);
    }

    private void openAppSettings(String[] permissions)
    {
        Intent intent = getAppSettingsIntent();
        intent.putExtra(PERMISSIONS_INTENT_IDENTIFIER, permissions);
        // Stored on the instance so onActivityResult can read the permission list back.
        instance.requestIntent = intent;
        instance.startActivityForResult(intent, PERMISSION_SETTINGS_REQUEST_CODE);        
    }

    private boolean isBluetoothEnabled()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter counts as disabled.
        if(bluetoothAdapter == null)
        {
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    private boolean isLocationServiceEnabled()
    {
        LocationManager locationManager = (LocationManager)UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null)
        {
            return false;
        }
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        
        // Location counts as on if either the network or the GPS provider is enabled.
        return networkEnabled || gpsEnabled;
    }
}
