/*
 * Describes one characteristic the app expects: its UUID and whether notifications should be
 * enabled for it. Instances are built from a JSON object by create, which logs a parse failure and
 * returns null, so callers must check the result for null.
 */
package dk.alnolin.cubb.bluetooth;

import dk.alnolin.cubb.logging.LDSDKLogger;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GattCharacteristic
{
    private final UUID uuid;
    private boolean notifyValue;

    public GattCharacteristic(UUID uuid, boolean notifyValue) {
        this.uuid = uuid;
        this.notifyValue = notifyValue;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean getNotifyValue() {
        return notifyValue;
    }

    /**
     * Needs both "Uuid" and "NotifyValue". A missing or mistyped key, or a malformed UUID string,
     * logs and returns null.
     */
    public static GattCharacteristic create(JSONObject jsonObject) {
        UUID uuid;
        boolean notifyValue;

        try {
            uuid = UUID.fromString(jsonObject.getString("Uuid"));
        } catch (JSONException | IllegalArgumentException e) {
            LDSDKLogger.e("Unable to find UUID value for jsonObject: " + jsonObject.toString());
            return null;
        }

        try {
            // org.json's getBoolean also accepts the strings "true" and "false" in any letter
            // case, so a quoted boolean parses too.
            notifyValue = jsonObject.getBoolean("NotifyValue");
        } catch (JSONException e) {
            LDSDKLogger.e("Unable to find NotifyValue value for jsonObject: " + jsonObject.toString());
            return null;
        }

        return new GattCharacteristic(uuid, notifyValue);
    }
}
