// Stands in for the DJI SDK's dji.keysdk.DJIKey (the served SDK runs only on Android devices)
package dji.keysdk;

/** Names a value of a product; the UX widgets are told which one changed. */
public abstract class DJIKey {
}
