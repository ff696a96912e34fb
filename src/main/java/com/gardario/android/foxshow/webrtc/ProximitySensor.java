/*
 * Watches the device's default proximity sensor and turns each reading into a near or far flag
 * that callers read through sensorReportsNear. start looks up the sensor once and registers this
 * object for events, and stop unregisters it. Every reading updates isNear and then runs the
 * Runnable given at creation, if there is one. sensorReportsNear, start, stop and both sensor
 * callbacks check the calling thread with a ThreadChecker, but a failed check is only logged and
 * the call goes on.
 */
package com.gardario.android.foxshow.webrtc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.gardario.android.foxshow.util.Logger;

import org.webrtc.ThreadUtils;

public class ProximitySensor implements SensorEventListener {
	private final ThreadUtils.ThreadChecker threadChecker = new ThreadUtils.ThreadChecker();
	private final Runnable listener;
	private final SensorManager sensorManager;
	/**
	 * Stays null until initSensor finds a sensor; stop and onSensorChanged rely on it.
	 */
	private Sensor sensor = null;
	/**
	 * Starts false, so before any reading arrives sensorReportsNear reports far.
	 */
	private boolean isNear = false;

	private ProximitySensor(Context context, Runnable sensorStateListener) {
		Logger.debug("AppRTCProximitySensor", "AppRTCProximitySensor" + RtcUtils.getThreadInfo());
		listener = sensorStateListener;
		sensorManager = ((SensorManager) context.getSystemService(
				Context.SENSOR_SERVICE));
	}

	/**
	 * Construction static method.
	 */
	static ProximitySensor create(Context context, Runnable sensorStateListener) {
		return new ProximitySensor(context, sensorStateListener);
	}

	/**
	 * Looks up the default proximity sensor once. Returns false if the device has none.
	 */
	private boolean initSensor() {
		// Once found, the sensor is kept, so repeated start calls skip both the lookup and the
		// log.
		if (sensor != null) {
			return true;
		}
		sensor = sensorManager.getDefaultSensor(8);
		if (sensor == null) {
			return false;
		}
		logSensorInfo();
		return true;
	}

	/** Helper method for logging information about the sensor. */
	private void logSensorInfo() {
		if (sensor == null) {
		    return;
		}
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Proximity sensor: ");
		stringBuilder.append("name=").append(sensor.getName());
		stringBuilder.append(", vendor: ").append(sensor.getVendor());
		stringBuilder.append(", power: ").append(sensor.getPower());
		stringBuilder.append(", resolution: ").append(sensor.getResolution());
		stringBuilder.append(", max range: ").append(sensor.getMaximumRange());
		// Each block calls only Sensor methods that exist at that API level, so older devices log
		// fewer fields.
		if (Build.VERSION.SDK_INT >= 9) {
			stringBuilder.append(", min delay: ").append(sensor.getMinDelay());
		}
		if (Build.VERSION.SDK_INT >= 20) {
			// Added in API level 20.
			stringBuilder.append(", type: ").append(sensor.getStringType());
		}
		if (Build.VERSION.SDK_INT >= 21) {
			// Added in API level 21.
			stringBuilder.append(", max delay: ").append(sensor.getMaxDelay());
			stringBuilder.append(", reporting mode: ").append(sensor.getReportingMode());
			stringBuilder.append(", isWakeUpSensor: ").append(sensor.isWakeUpSensor());
		}
		Logger.debug("AppRTCProximitySensor",stringBuilder.toString());
	}

	/** Getter for last reported state. Set to true if "near" is reported. */
	public boolean sensorReportsNear() {
		try{
			threadChecker.checkIsOnValidThread();
		}
		catch (Exception e){
			Logger.error("AppRTCProximitySensor","sensorReportsNearState: " + e.getMessage());
		}
		return isNear;
	}

	/** Starts listening for sensor events. */
	public boolean start() {
		try{
			threadChecker.checkIsOnValidThread();
		}
		catch (Exception e){
			Logger.error("AppRTCProximitySensor","start: " + e.getMessage());
		}
		Logger.debug("AppRTCProximitySensor","start" + RtcUtils.getThreadInfo());
		// With no proximity sensor nothing is registered, and false tells the caller that the
		// near/far state will not change.
		if (!initSensor()) {
			return false;
		}
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		return true;
	}

	/** Stops listening for sensor events. */
	public void stop() {

		try{
			threadChecker.checkIsOnValidThread();
		}
		catch (Exception e){
			Logger.error("AppRTCProximitySensor","stop: " + e.getMessage());
		}
		Logger.debug("AppRTCProximitySensor","stop" + RtcUtils.getThreadInfo());
		// Nothing was registered if start never found a sensor, so there is nothing to remove.
		if (sensor == null) {
			return;
		}
		sensorManager.unregisterListener(this, sensor);
	}

	/** Called when the accuracy of the registered sensor has changed. */
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {


		try{
			threadChecker.checkIsOnValidThread();
		}
		catch (Exception e){
			Logger.error("AppRTCProximitySensor","onAccuracyChanged: " + e.getMessage());
		}
		RtcUtils.assertIsTrue(sensor.getType() == Sensor.TYPE_PROXIMITY);
		// An unreliable accuracy is only logged; onSensorChanged still uses the readings.
		if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			Logger.error("AppRTCProximitySensor", "The values returned by this sensor cannot be trusted");
		}
	}

	/** Called when sensor values have been changed. */
	@Override
	public final void onSensorChanged(SensorEvent event) {

		try{
			threadChecker.checkIsOnValidThread();
		}catch (Exception e) {
			Logger.error("AppRTCProximitySensor","onSensorChanged: " + e.getMessage());
		}
		RtcUtils.assertIsTrue(event.sensor.getType() == Sensor.TYPE_PROXIMITY);
		float distanceInCentimeters = event.values[0];
		// Anything below the sensor's maximum range counts as near; for example, with a maximum
		// range of 5, a reading of 0 sets near and a reading of 5 sets far. The sensor field is
		// non-null here because events arrive only after start has set it and registered the
		// listener.
		if (distanceInCentimeters < sensor.getMaximumRange()) {
			Logger.debug("AppRTCProximitySensor","Proximity sensor => NEAR state");
			isNear = true;
		} else {
			Logger.debug("AppRTCProximitySensor","Proximity sensor => FAR state");
			isNear = false;
		}

		// Notify the listener of the state change.
		if (listener != null) {
			listener.run();
		}

		Logger.debug("AppRTCProximitySensor","onSensorChanged" + RtcUtils.getThreadInfo() + ": "
				+ "accuracy=" + event.accuracy + ", timestamp=" + event.timestamp + ", distance="
				+ event.values[0]);
	}
}
