/*
 * Keeps one process-wide map of the expected GATT services, keyed by service UUID, and answers
 * whether a service or characteristic UUID appears in it. setServices replaces the map whole, so
 * every caller sees the map set most recently.
 */
package dk.alnolin.cubb.bluetooth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DiscoveryFilters
{
    private static final String TAG = "DiscoveryFilters";

    private static Map<UUID, GattService> services = new HashMap<>();

    public static boolean isRecognizedService(UUID uuid) { return services.containsKey(uuid); }
    public static boolean isRecognizedCharacteristic(UUID uuid) {
        // A characteristic UUID counts as recognized if any known service lists it.
        for (Map.Entry<UUID, GattService> service : services.entrySet()) {
            if (service.getValue().containsCharacteristic(uuid))
                return true;
        }
        return false;
    }

    public static GattService getService(UUID uuid) {
        if (services.containsKey(uuid))
            return services.get(uuid);

        return null;
    }

    public static void setServices(Map<UUID, GattService> services) {
        // Keeps a reference to the caller's map, so later changes to that map show up here.
        DiscoveryFilters.services = services;
    }
}
