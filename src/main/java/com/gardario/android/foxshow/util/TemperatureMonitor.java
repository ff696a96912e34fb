/*
 * Tracks device temperature and shows it through an icon and a text view. Each getTemperature call
 * is a poll that rereads the thermal zone file while that works. On the first failure it switches
 * for good to battery broadcasts, which update the value on their own. startSensor adds an
 * ambient-temperature sensor writing the same field, so the value shown comes from whichever
 * source wrote last. UI changes run on the activity's UI thread, and on models whose name starts
 * with "SM" a prompt appears once after a run of hot polls.
 */
package com.gardario.android.foxshow.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.tvutalkshow.R;

import java.io.File;
import java.io.FileInputStream;

public class TemperatureMonitor {
    private Context context;
    /**
     * Shared by the polling caller, the battery receiver, the sensor callback and the UI runnable;
     * this boxed Float is unboxed when compared with lastTemperature.
     */
    private Float temperature = 0.0f;

    private boolean alerted = false;
    private int overheatCount = 0;
    private boolean useThermalFile = true;
    private float lastTemperature = 0.0f;
    /**
     * Values above 65 count as warm and values above 70 count as hot.
     */
    private int warmThreshold = (int) (65 * 1.0f);
    private int hotThreshold = (int) (70 * 1.0f);

    private SensorManager sensorManager;
    private Sensor temperatureSensor;
    private SensorEventListener sensorListener;
    private BroadcastReceiver batteryReceiver;

    private ImageView temperatureIcon;
    private TextView temperatureView;
    private int iconRes, colorRes;

    private RecorderActivity recorderActivity;
    private OldRecorderActivity oldRecorderActivity;

    /**
     * The context must be an Activity of the class matching TvuUtils.useNewRecorder, or the cast
     * throws ClassCastException; later runOnUiThread calls also rely on it being an Activity.
     */
    public TemperatureMonitor(Context context) {
        this.iconRes = R.drawable.ic_temperature_1;
        this.colorRes = R.color.white;
        this.context = context;
        if (TvuUtils.useNewRecorder) {
            recorderActivity = (RecorderActivity) context;
        } else {
            oldRecorderActivity = (OldRecorderActivity) context;
        }
    }

    private void readThermalFile() {
        try {
            File file = new File("/sys/devices/virtual/thermal/thermal_zone0/temp");
            FileInputStream inputStream = new FileInputStream(file);
            int len = 0;
            byte[] buf = new byte[1024];
            StringBuilder bufferedReaderStringBuilder = new StringBuilder("");
            while ((len = inputStream.read(buf)) > 0) {
                bufferedReaderStringBuilder.append(new String(buf, 0, len));
            }
            Logger.debug("TemperatureUtil", "readSaveFile: \n" + bufferedReaderStringBuilder.toString());
            // Only the first three characters are kept, so "36500" and "36549" both give 36.5. A
            // string of two characters or fewer is parsed whole, so "45" gives 45.0.
            String result = bufferedReaderStringBuilder.toString();
            // the file holds millidegrees, e.g. "36500" -> "36.5"
            temperature = Float.valueOf(result.length() > 2 ? result.substring(0, 2) + "." + result.substring(2, 3) : result);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            useThermalFile = false;
            temperature = 0.0f;
            registerBatteryReceiver();
        }
    }

    private void registerBatteryReceiver() {
        Logger.debug("TemperatureUtil", "batteryTemperature ");
        batteryReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int temp = intent.getIntExtra("temperature", 0);
                // The extra is in tenths of a degree, and integer division drops the tenth: 357
                // becomes 35.0, not 35.7.
                temperature = (float) (temp / 10);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the last battery
        // state right after registering.
        context.registerReceiver(batteryReceiver, filter);
    }

    private void updateUi() {
        // Skips posting when the value is unchanged. Since lastTemperature is only set inside the
        // runnable, several posts can queue before it catches up.
        if (temperature != lastTemperature) {
            ((Activity) context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            lastTemperature = temperature;
                            int resId, color;
                            // For example, 68.0 is above 65 but not above 70, which gives the
                            // middle icon in orange.
                            if (lastTemperature > hotThreshold) {
                                resId = R.drawable.ic_temperature_3;
                                color = R.color.red;
                            } else if (lastTemperature > warmThreshold) {
                                resId = R.drawable.ic_temperature_2;
                                color = R.color.orange;
                            } else {
                                resId = R.drawable.ic_temperature_1;
                                color = R.color.light_grey_2;
                            }
                            // iconRes and colorRes cache the last applied resources, so the views
                            // are only reset when the temperature band changes.
                            if (iconRes != resId && temperatureIcon != null) {
                                iconRes = resId;
                                temperatureIcon.setImageResource(iconRes);
                            }
                            if (temperatureView != null) {
                                temperatureView.setText(String.format("%s℃", temperature));
                                if (colorRes != color) {
                                    colorRes = color;
                                    temperatureView.setTextColor(context.getResources().getColor(colorRes));
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Unregisters the sensor listener and the battery receiver where they were set up; the
     * thermal-file path holds nothing to release.
     */
    public void release() {
        if (sensorManager != null) {
            if (sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
                sensorListener = null;
            }
            sensorManager = null;
        }

        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
        }
    }

    public void setIconView(@NonNull ImageView icon) {
        temperatureIcon = icon;
        temperatureIcon.setImageResource(iconRes);
    }

    public void setTextView(@NonNull TextView textView) {
        this.temperatureView = textView;
        // Shows the current value at once, such as "36.5℃", in the cached color, without waiting
        // for the next poll.
        temperatureView.setText(String.format("%s℃", temperature));
        temperatureView.setTextColor(context.getResources().getColor(colorRes));
    }

    public Float getTemperature() {
        if (useThermalFile) {
            readThermalFile();
        }
        updateUi();
        Logger.debug("TemperatureUtil", "getTemperature: " + temperature);
        // Counts consecutive polls above the warm threshold, and any poll at or below 65 restarts
        // the count. The sixth hot poll in a row (count > 5) shows the prompt, after which alerted
        // stays true for this instance.
        if (!alerted && Build.MODEL.startsWith("SM")) {
            if (temperature > warmThreshold) {
                overheatCount++;
            } else {
                overheatCount = 0;
            }
            if (overheatCount > 5) {
                ((Activity) context).runOnUiThread(
                        new Runnable() {
                            public void run() {
                                (TvuUtils.useNewRecorder ? recorderActivity.getMessageView() : oldRecorderActivity.getMessageView())
                                        .showMessage(R.string.str_temperature_prompt);
                            }
                        }
                );
                overheatCount = 0;
                alerted = true;
            }
        }
        return temperature;
    }

    public void startSensor() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            Logger.error("TemperatureUtil", "temperatureSensor: sensorManager = null!");
            return;
        }
        temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // Returns quietly on devices with no ambient-temperature sensor; the file or battery
        // source still feeds the value.
        if (temperatureSensor == null) {
            Logger.error("TemperatureUtil", "temperatureSensor: temperatureSensor = null!");
            return;
        }

        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Ambient-temperature sensor events report degrees Celsius in values[0].
                float value = event.values[0];
                temperature = value;
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensorManager.registerListener(sensorListener, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
