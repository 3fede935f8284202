/*
 * Whether a device counts as currently seen by the scanner.
 */
package dk.alnolin.cubb.model;

public enum DeviceVisibilityState {
    Visible,
    Invisible
}
