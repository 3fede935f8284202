/*
 * The connection stage of one device, as the bridge tracks it.
 */
package dk.alnolin.cubb.model;

public enum DeviceConnectionState {
    Disconnected,
    Connecting,
    Connected
}
