/*
 * Watches the device's gyroscope, held in the field named accelerometer, and calls a listener when
 * the rotation is strong enough. start registers this object with the SensorManager and stop
 * unregisters it. The running flag makes repeated start or stop calls do nothing and also gates
 * callbacks. Events are throttled to one per second of sensor time, and a three-axis magnitude
 * above 1.0 triggers onShake.
 */
package com.gardario.android.foxshow;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.gardario.android.foxshow.util.Logger;

public final class ShakeDetector implements SensorEventListener
{
  private static final String TAG = ShakeDetector.class.getSimpleName();

  private SensorManager sensorManager;
  private Sensor accelerometer;

  private boolean running = false;
  private long lastEventTime = 0;

  private ShakeListener listener;

  public interface ShakeListener
  {
    void onShake();
  }

  public ShakeDetector(Context context)
  {
    this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
  }

  public void start()
  {
    if (!running)
    {
      Logger.debug(TAG, "startDetector: ");

      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
      running = true;
    }
  }

  public void setListener(ShakeListener listener)
  {
    this.listener = listener;
  }

  public void stop()
  {
    if (running)
    {
      Logger.debug(TAG, "stopDetector: ");

      sensorManager.unregisterListener(this);
      running = false;
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  @Override
  public void onSensorChanged(SensorEvent event)
  {
    // event.timestamp is in nanoseconds, so 1000000000 is one second. Because lastEventTime starts
    // at 0, the first event is accepted only once the timestamp reaches one second.
    long curTime = event.timestamp;
    //一秒钟才接收一次回调
    if (curTime - lastEventTime < 1000000000)
      return;

    // The timestamp is stored before the listener check, so the one-second window advances even
    // when there is no listener or the detector is stopped.
    lastEventTime = curTime;
    if ((listener != null) && running)
    {
      float[] values = event.values;
      // Values 0.6, 0.8 and 0 give exactly 1.0, which does not pass the strict test below. Values
      // 0.9, 0.9 and 0 give about 1.27, which fires onShake.
      double diff = Math.sqrt((values[0] * values[0]) + (values[1] * values[1]) + (values[2] * values[2]));

      Logger.debug(TAG, "onSensorChanged: diff=" + diff + ",type=" + event.sensor.getStringType());

      if (diff > 1.0)
        listener.onShake();
    }
  }
}
