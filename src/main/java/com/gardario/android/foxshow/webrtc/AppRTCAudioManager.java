/*
 * Switches the device audio into communication mode for a call and restores the earlier mode,
 * speakerphone and microphone-mute settings afterwards. start() records the three settings before
 * changing them, and stop() writes them back, so the two calls must be paired. The initialized
 * flag makes a second start() or stop() in a row return without effect. Between the two calls, the
 * proximity sensor's callback moves output between speaker and earpiece and then runs the listener
 * given to create().
 */
package com.gardario.android.foxshow.webrtc;

import android.content.Context;
import android.media.AudioManager;

import com.gardario.android.foxshow.util.Logger;

/**
 * Puts the audio in call mode for the time of a call and gives the earlier settings back after it.
 * Near the ear (proximity sensor) the call plays on the earpiece, else on the speaker; each change
 * runs the state listener.
 */
public class AppRTCAudioManager {

	private static final String TAG = "AppRTCAudioManager";

	private final AudioManager audioManager;
	private final Runnable onStateChangeListener;
	private final ProximitySensor proximitySensor;
	private boolean initialized = false;
	/**
	 * Holds the values read in start() until stop() writes them back; MODE_INVALID only until the
	 * first start().
	 */
	private int savedAudioMode = AudioManager.MODE_INVALID;
	private boolean savedIsSpeakerPhoneOn = false;
	private boolean savedIsMicrophoneMute = false;

	private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		onStateChangeListener = deviceStateChangeListener;
		proximitySensor = ProximitySensor.create(context, new Runnable() {
			@Override
			public void run() {
				onProximitySensorChangedState();
			}
		});
	}

	public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
		return new AppRTCAudioManager(context, deviceStateChangeListener);
	}

	public void start() {
		Logger.debug(TAG, "start" + RtcUtils.getThreadInfo());
		if (initialized) {
			return;
		}
		savedAudioMode = audioManager.getMode();
		savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
		savedIsMicrophoneMute = audioManager.isMicrophoneMute();

		audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setMicrophoneMute(false);
		// The call begins on the speaker; the proximity callback switches it afterwards.
		audioManager.setSpeakerphoneOn(true);
		proximitySensor.start();
		initialized = true;
	}

	public void stop() {
		Logger.debug(TAG, "stop" + RtcUtils.getThreadInfo());
		if (!initialized) {
			return;
		}
		// The sensor is stopped first so that its callback cannot change the speakerphone after
		// the saved value has been restored.
		proximitySensor.stop();
		audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
		audioManager.setMicrophoneMute(savedIsMicrophoneMute);
		audioManager.setMode(savedAudioMode);
		audioManager.abandonAudioFocus(null);
		initialized = false;
	}

	private void onProximitySensorChangedState() {
		// A near report turns the speakerphone off, so sound goes to the earpiece; a far report
		// turns it back on.
		audioManager.setSpeakerphoneOn(!proximitySensor.sensorReportsNear());
		if (onStateChangeListener != null) {
			onStateChangeListener.run();
		}
	}
}
