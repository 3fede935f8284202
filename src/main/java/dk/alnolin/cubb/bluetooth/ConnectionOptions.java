/*
 * Turns a semicolon-separated list of name=value pairs into three public connection settings,
 * starting from no auto-connect, SoftAck and priority 0. Unknown names are logged and skipped
 * rather than thrown. An unknown sendStrategy keeps the previous value, an unknown
 * connectionPriority sets null, and any autoConnect value other than true sets false. When a name
 * repeats, the later pair overrides the earlier one on those terms.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;

import dk.alnolin.cubb.logging.LDSDKLogger;

public class ConnectionOptions
{
    public boolean autoConnect = false;
    public SendStrategy sendStrategy = SendStrategy.SoftAck;
    /**
     * 0 equals BluetoothGatt.CONNECTION_PRIORITY_BALANCED; parsing replaces it with one of the
     * BluetoothGatt constants, or with null.
     */
    public Integer connectionPriority = 0;

    public ConnectionOptions(String connectionOptionsString)
    {
        // A null string keeps all the defaults.
        if (connectionOptionsString == null)
            return;

        // e.g. "autoConnect=true;sendStrategy=HardAck"
        for (String eachOption : connectionOptionsString.split(";"))
        {
            // the 2nd parameter of the split means we only split once in the case of equal signs in values (e.g. Base64)
            String[] nameValue = eachOption.split("=",2);
            String name = nameValue[0];
            // A name without "=value" reads as an empty value, which each option treats as unknown.
            String valueString = (nameValue.length > 1) ? nameValue[1] : "";

            // Names match exactly and are case-sensitive, so "AutoConnect" falls to the default
            // case. An empty segment such as the one in "a=1;;b=2" is logged as an unknown option.
            switch (name)
            {
                case "autoConnect":
                    // Only "true" in any letter case sets true. Any other value, including an
                    // empty one, sets false instead of keeping the previous value.
                    autoConnect = "true".equalsIgnoreCase(valueString);
                    break;

                case "sendStrategy":
                    SendStrategy parsedSendStrategy = SendStrategy.parse(valueString);
                    if (parsedSendStrategy != null)
                        sendStrategy = parsedSendStrategy;
                    else
                        LDSDKLogger.e("Unknown send strategy: '" + valueString + "'");
                    break;

                case "connectionPriority":
                    connectionPriority = parseConnectionPriority(valueString);
                    break;

                default:
                    LDSDKLogger.w("Unknown option: " + name);
                    break;
            }
        }
    }

    private static Integer parseConnectionPriority(String connectionPriorityRaw)
    {
        // Values must be lower case and match exactly; "medium" maps to the balanced priority.
        switch (connectionPriorityRaw) {
            case "high":
                return BluetoothGatt.CONNECTION_PRIORITY_HIGH;
            case "medium":
                return BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
            case "low":
                return BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
            default:
                LDSDKLogger.e("Unknown connection priority '" + connectionPriorityRaw +
                              "'; use one of (low|medium|high).");
                // The caller stores this null in connectionPriority, which replaces the earlier
                // value.
                return null;
        }
    }
}
