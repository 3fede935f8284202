/*
 * Drives the PermissionsFragment singleton against the activity supplied by the UnityHost rule and
 * checks what reaches Unity. OnPermissionChanged and OnFeatureChanged carry a name and a boolean
 * joined by a bar. The tests cover requesting a permission through grant, denial and the
 * never-ask-again path via the app settings page, checking several permissions at once, checking
 * and requesting the Bluetooth and location features, and opening settings pages. initialize()
 * must run and the main looper be idled before each test, so that instance is usable.
 */
package com.alnolin.modules.permissions;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import dk.alnolin.cubb.unity.UnityHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsFragmentTest {
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String[] PERMISSIONS = {LOCATION};

    @Rule
    public UnityHost host = new UnityHost();

    @Before
    public void initialize() {
        PermissionsFragment.initialize();
        // Runs whatever initialize() posted to the main looper, so the fragment is in place before
        // instance is used.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void requestPermissionReportsGrantDenialAndNeverAskAgain() {
        // A grant, then a denial: each answer produces one OnPermissionChanged, first true, then
        // false.
        PermissionsFragment.instance.requestPermission(PERMISSIONS);
        UnityHost.answerPermissionRequest(host.activity, PackageManager.PERMISSION_GRANTED);
        PermissionsFragment.instance.requestPermission(PERMISSIONS);
        UnityHost.answerPermissionRequest(host.activity, PackageManager.PERMISSION_DENIED);

        // Denied once and no rationale to show: "never ask again", so the settings page opens.
        PermissionsFragment.instance.requestPermission(PERMISSIONS);
        // After that denial there is no permission dialog; the app details page is started for a
        // result instead.
        ShadowActivity.IntentForResult settings = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Granting while the page is open is what makes the result report true, although the page
        // returns RESULT_CANCELED with no data.
        shadowOf(host.activity.getApplication()).grantPermissions(LOCATION);
        // The settings page hands back no data.
        shadowOf(host.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        // One message per request, in order; the third comes from the settings result.
        assertEquals(Arrays.asList(LOCATION + "|true", LOCATION + "|false", LOCATION + "|true"),
                host.received("Permissions.OnPermissionChanged"));
    }

    @Test
    public void hasPermissionsNeedsEachOne() {
        // hasPermissions is true only when every name is granted, so the single denied CAMERA
        // makes the pair false.
        shadowOf(host.activity.getApplication()).grantPermissions(LOCATION);
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        assertTrue(PermissionsFragment.instance.hasPermissions(PERMISSIONS));
        assertFalse(PermissionsFragment.instance.hasPermissions(new String[]{LOCATION, Manifest.permission.CAMERA}));
    }

    @Test
    public void featuresAreCheckedAndRequested() {
        LocationManager locationManager = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, location counts as present; the Wi-Fi settings action gives false
        // here.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(PermissionsFragment.instance.hasFeature(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        assertFalse(PermissionsFragment.instance.hasFeature(Settings.ACTION_WIFI_SETTINGS));

        // Bluetooth on: nothing to ask.
        PermissionsFragment.instance.requestFeature(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // No activity is started and nothing is reported, which is why only two OnFeatureChanged
        // messages are expected at the end.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, the enable dialog is started for a result. Its RESULT_OK, with
        // Bluetooth now on, yields ACTION_REQUEST_ENABLE|true.
        PermissionsFragment.instance.requestFeature(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        // The user turns Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The enable dialog hands back a result code alone.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // GPS is off when the page opens, but only the network provider is on when it returns, and
        // the report is still true, so either provider is enough.
        PermissionsFragment.instance.requestFeature(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        request = shadowOf(host.activity).getNextStartedActivityForResult();
        // The user turns location on; the settings page hands back no data.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList(BluetoothAdapter.ACTION_REQUEST_ENABLE + "|true", Settings.ACTION_LOCATION_SOURCE_SETTINGS + "|true"),
                host.received("Permissions.OnFeatureChanged"));
    }

    @Test
    public void pagesOpen() {
        // Both pages are started with startActivity, not for a result.
        PermissionsFragment.instance.openFeaturePage(Settings.ACTION_BLUETOOTH_SETTINGS);
        PermissionsFragment.instance.openAppSettings();

        // The newest first.
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // App settings targets this app through a package: URI built from its package name.
        assertEquals("package:" + host.activity.getPackageName(), settings.getDataString());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }
}
