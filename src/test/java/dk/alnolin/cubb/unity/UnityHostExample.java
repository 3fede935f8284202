package dk.alnolin.cubb.unity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import com.alnolin.integrationhub.runtimepermissions.UnityAndroidPermissions;
import com.alnolin.modules.permissions.PermissionsFragment;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: starts the plug-in and sends it what a game sends. Robolectric's shadows
 * answer for the phone, the device and the user; what Unity receives is printed by the UnityPlayer
 * stand-in. Run it with: mvn -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void playUnity() {
        // The phone's Bluetooth is on, and Unity's activity runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        CUBBNative.getInstance().setApplication(activity.getApplication());

        send("Initialize|" + UnityHost.SERVICES_JSON);
        send("SetLogLevel|3");
        send("SetScanState|T");
        BluetoothDevice device = UnityHost.advertise(ADDRESS);

        send("ConnectToDevice|" + ADDRESS + "|" + UnityHost.base64("sendStrategy=SoftAck;connectionPriority=high"));
        // The device accepts the connection and offers its service.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(UnityHost.gattService());
        shadowOf(gatt).notifyConnection(ADDRESS);
        UnityHost.waitForPlugin();

        String characteristic = ADDRESS + "|" + UnityHost.SERVICE + "|" + UnityHost.CHARACTERISTIC + "|";
        send("SendPacket|" + characteristic + UnityHost.base64("hello") + "|0|0|1");
        send("SendPacketNotifyOnDataTransmitted|" + characteristic + UnityHost.base64("acked") + "|2|F");
        send("DisconnectFromDevice|" + ADDRESS);

        // The game asks for location; the user grants it.
        PermissionsFragment.initialize();
        shadowOf(getMainLooper()).idle();
        PermissionsFragment.instance.requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        UnityHost.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);

        // The game asks for scanning with callbacks; the user grants it.
        UnityAndroidPermissions.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN},
                new UnityAndroidPermissions.IPermissionRequestResult() {
                    @Override
                    public void OnPermissionGranted(String permissionName) {
                        System.out.println("Callback: granted " + permissionName);
                    }

                    @Override
                    public void OnPermissionDenied(String permissionName) {
                        System.out.println("Callback: denied " + permissionName);
                    }
                });
        shadowOf(getMainLooper()).idle();
        UnityHost.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
    }

    private static void send(String message) {
        CUBBNative.getInstance().handleMessageFromUnity(message);
        UnityHost.waitForPlugin();
    }
}
