// Stands in for the DJI SDK's dji.sdk.remotecontroller.MobileRemoteController (Android-only SDK)
package dji.sdk.remotecontroller;

/** The on-screen sticks of an aircraft flown from the phone. */
public class MobileRemoteController {
}
