/*
 * Builds the expected GATT services from a JSON document shaped like
 * {"GattServices":[{"Uuid":...,"Characteristics":[...]}]}. Each service keys its characteristics
 * by UUID for lookup. The string form of create tolerates damage at each level: text that cannot
 * be parsed, or a missing array, yields an empty map; a bad service entry is logged and skipped; a
 * characteristic whose fields are bad is dropped from its service. The returned map has the type
 * that DiscoveryFilters.setServices stores.
 */
package dk.alnolin.cubb.bluetooth;

import dk.alnolin.cubb.logging.LDSDKLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GattService
{
    private final UUID uuid;
    private final Map<UUID, GattCharacteristic> characteristics = new HashMap<>();

    public GattService(UUID uuid, GattCharacteristic[] characteristics) {
        this.uuid = uuid;
        // Characteristics are keyed by UUID, so a later entry with the same UUID replaces an
        // earlier one.
        for (int i = 0; i < characteristics.length; i++) {
            GattCharacteristic characteristic = characteristics[i];
            this.characteristics.put(characteristic.getUuid(), characteristic);
        }
    }

    public UUID getUuid() {
        return uuid;
    }

    public GattCharacteristic[] getCharacteristics() {
        // The order follows the HashMap, not the order the characteristics were given in.
        return characteristics.values().toArray(new GattCharacteristic[characteristics.size()]);
    }

    public GattCharacteristic getCharacteristic(UUID uuid) {
        return characteristics.get(uuid);
    }

    public boolean containsCharacteristic(UUID characteristicUuid) {
        return characteristics.containsKey(characteristicUuid);
    }

    public static Map<UUID, GattService> create(String jsonString) {
        // Starts from an empty object, so a parse failure falls through to the lookup below. That
        // lookup then fails and leaves the array empty, and the method returns an empty map.
        JSONObject container = new JSONObject();
        try {
            container = new JSONObject(jsonString);
        } catch (JSONException e) {
            LDSDKLogger.e("Received an empty array of BLE services");
        }

        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = container.getJSONArray("GattServices");
        } catch (JSONException e) {
            LDSDKLogger.e("No BLE services found");
        }

        Map<UUID, GattService> services = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            GattService service = null;
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                LDSDKLogger.e("Unable to get service as JSON Object on index " + i);
                continue;
            }
            try {
                // A missing key throws JSONException and a malformed UUID throws
                // IllegalArgumentException; either way the entry is logged and left out.
                service = create(jsonObject);
            } catch (JSONException | IllegalArgumentException e) {
                LDSDKLogger.e("Cannot parse some of the BLE services. Source: " + jsonObject.toString());
            }
            if (service != null) {
                // Services are keyed by UUID, so a later service with the same UUID replaces an
                // earlier one.
                services.put(service.getUuid(), service);
            }
        }

        return services;
    }

    /**
     * Throws if "Uuid" or "Characteristics" is missing, or the UUID is malformed. Single
     * characteristics that fail to parse are dropped instead, so a service may end up with none.
     */
    public static GattService create(JSONObject jsonObject) throws JSONException {
        UUID uuid = UUID.fromString(jsonObject.getString("Uuid"));
        JSONArray characteristicsArray = jsonObject.getJSONArray("Characteristics");
        List<GattCharacteristic> characteristics = new ArrayList<>();
        for (int i = 0; i < characteristicsArray.length(); i++) {
            // An element that is not a JSON object makes getJSONObject throw, which loses the
            // whole service. A characteristic object with bad fields only returns null and is
            // dropped.
            GattCharacteristic gattCharacteristic = GattCharacteristic.create(characteristicsArray.getJSONObject(i));
            if (gattCharacteristic != null) {
                characteristics.add(gattCharacteristic);
            }
        }

        return new GattService(uuid, characteristics.toArray(new GattCharacteristic[characteristics.size()]));
    }

    @Override
    public int hashCode() {
        // The hash depends only on the service UUID, not on its characteristics.
        return uuid.hashCode();
    }
}
