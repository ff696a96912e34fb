package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.DrawPreviewRect;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.TVUCCRemoteInfo;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.List;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CancelAdapt;

/**
 *
 * Recorder Activity, user interact with application on this activity
 *
 */
public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, CancelAdapt {

	private int previewWidth = SettingPanelView.defaultWidth;
	private int previewHeight = SettingPanelView.defaultHeight;
    
    private int frameRate = SettingPanelView.defaultFramerate;
	/**
	 * 5120 * 1024 = 5,242,880.
	 */
	private int maxFileSize = 5120 * 1024;

	private static String currentNetworkName = "N/A";
	public static int lifecycleState;
	private MessageHandler cropHandler = null;
	private ImagePopup imagePopup;
	private boolean autoPan = false;

	private WaitingDialog loadingDialog;
	private DrawPreviewRect drawPreviewRect;

	private DrawLine drawLine;
	private TextView recordingIndicator, infoText, headerText, accountText, distanceText;
	public TextView batteryText3;
	private Button snapshotButton, exitButton, accountButton, settingsButton, modeButton;
	private ImageView cameraSwitch, flashButtonImage, beautyButton, micImage,
			audioIconView,
			cpuTemperatureIconView, exposurePanelView, aesBadge, logoView, settingsIconView;
	private RadioButton optionRadioButton;
	public View liveInfoView;	

	private PopMessageView popMessageView;
	private BackgroundCoordinator backgroundCoordinator;

	private BeautySeekbar beautySeekbar;
	public RecorderConfig cameraConfig = null;
	private RecorderHelper recorderHelper = null;
	private SettingPanelView cameraSettingsPanel;
	private VideoRecorder bitrateListener;
	private SharedPreferences appPrefs, appPrefs2, tvuccPrefs;

	private String recordFilePath = null;
	private String fileName = null;
	private String extraMessage;
	private OldRecorderActivity selfActivity;
	private float touchStartX;
	StringBuilder messageBuilder;

	public int currentMode;
	private RvfVideoHelper messageSender = new RvfVideoHelper();
	private String protocolType = "sdi";

	private Handler uiHandler;

	public int exposureLevel;

	private String recordType;

	// starts or stops the return video feed from the receiver selection popup
	private View.OnClickListener rvfReceiverClickListener = view -> {
		// This toggles on the current RVF state, and the popup is dismissed in either case.
		if (RecorderConfig.isRvfRunning) {
			stopRvf();
		} else {
			startReceiver(selectedReceiver);
		}
		receiverPopup.dismiss();
	};

	public class RecordTimerTask extends TimerTask {
		private int count = 0;

		@Override
		public void run() {
			Message msg = Message.obtain();
			msg.what = 1;
			// The tick count starts at 0 and increases by one per run.
			msg.arg1 = count++;
			OldRecorderActivity.this.uiHandler.sendMessage(msg);
		}
	}

	public class FocusTimerTask extends TimerTask {
		private int count = 0;

		@Override
		public void run() {
			Message msg = Message.obtain();
			msg.what = 7;
			msg.arg1 = count++;
			OldRecorderActivity.this.uiHandler.sendMessage(msg);
		}
	}

	public class CountdownTask extends TimerTask {
		@Override
		public void run() {
			// This runs on the timer thread. The message is sent only on the tick that reaches
			// exactly 3, and later ticks send nothing.
			OldRecorderActivity.this.countdownTicks++;
			// notify once the third tick is reached
			if (OldRecorderActivity.this.countdownTicks == 3) {
				// The done flag is set before the message is posted, so the handler already sees
				// it as true.
				OldRecorderActivity.this.countdownDone = true;
				Message msg = Message.obtain();
				msg.what = 8;
				msg.arg1 = OldRecorderActivity.this.countdownTicks;
				OldRecorderActivity.this.uiHandler.sendMessage(msg);
			}
		}
	}

	class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
				Logger.debug("TVURecorderActivity", "receive restart_recorder\n");
				OldRecorderActivity.this.restartRecorder(msg.arg1);
				break;
			case 27:
				// hand the frame data to every frame consumer
				OldRecorderActivity.this.frameAnalyzer.processFrame((byte[]) msg.obj);
				OldRecorderActivity.this.detectProcessor.processFrame((byte[]) msg.obj);
				OldRecorderActivity.this.objectTracker.processFrame((byte[]) msg.obj);
				if (OldRecorderActivity.this.extraFrameSink != null) {
					OldRecorderActivity.this.extraFrameSink.processFrame((byte[]) msg.obj);
				}
				break;
			case 30:
				// This case is triggered by sendPanRefresh through cropHandler.
				OldRecorderActivity.this.stopRecording(true, 0);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	private void execCommandFromRemote(String commandValue) {
		TVUCCRemoteInfo remoteInfo = null;

		try {
			remoteInfo = TVUCCRemoteInfo.fromJson(commandValue);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// A JSON parse failure and a null result both end here with a server error message.
		if (remoteInfo ==  null) {
			popMessageView.showMessageRes(com.google.zxing.client.android.R.string.str_server_error);
			return;
		}
		int dataType = remoteInfo.getDataType();
		Logger.error("TVURecorderActivity", "execCommandFromRemote: dataType = " + dataType);
		// Story tags are handled before the analytics call, so type 100 is never logged as a
		// click.
		if (dataType == 100) {
			String storyTag = remoteInfo.getData();
			MediaMindController.getInstance().onStoryTagScanned(storyTag);
			String tip = String.format(getString(R.string.tip_new_alert_msg), remoteInfo.getData());
			popMessageView.showMessageWithLevel(tip, 10);
			return;
		}
		AnalyticsTracker.getInstance().logClick(dataType);
		TVUCCRemoteInfo.Content content = remoteInfo.getContent();
		float minZoom = CameraFacade.getInstance().getMinZoom();
		float maxZoom = CameraFacade.getInstance().getMaxZoom();
		switch (dataType) {
		case 120:
			// Focus, zoom, exposure and crop act only when lifecycleState is 4, the value the log
			// below treats as resumed.
			if (lifecycleState != 4) {
				return;
			}
			// The point list must hold at least two values, x then y. The Rect is a single point
			// with zero width and height.
			List<Double> focusPoint = content.getPoint();
			double pointX = focusPoint.get(0);
			double pointY = focusPoint.get(1);
			applyFocusArea(new Rect((int) pointX, (int) pointY, (int) pointX, (int) pointY));
			Logger.debug("TVURecorderActivity", "focus before: point[" + pointX + ", "
					+ pointY + "], " + "after [" + pointX + ", " + pointY
					+ "]");
			break;
		case 121:

			if (lifecycleState != 4) {
				return;
			}
			backgroundCoordinator.start();
			// Only the first level entry is used, and it must be present and boxed as a Double.
			double level = (Double) content.getLevel().get(0);

			float scaleFactor;
			if(level == 0){
				scaleFactor = minZoom;
			} else if (level == 100) {
				scaleFactor = maxZoom;
			} else {
				// Levels 0 and 100 map straight to the camera limits, and anything between is
				// scaled linearly. For example, with minZoom 1, maxZoom 4 and level 50, the result
				// is 3 * 50 / 100 + 1 = 2.5.
				scaleFactor = (float) ((maxZoom- minZoom) * level / 100 + 1);
			}

			CameraFacade.getInstance().setZoom(maxZoom, minZoom, scaleFactor);

			Logger.debug("TVURecorderActivity", "zoom before: level=" + level
				+ ", after mScaleFactor=" + scaleFactor);
			break;
		case 122:

			if (lifecycleState != 4) {
				return;
			}
			backgroundCoordinator.start();
			CameraFacade.getInstance().setExposureRatioMode(true);
			int maxExposureLevel = CameraFacade.getInstance().getMaxExposure();
			double exposure = (Double) content.getLevel().get(0);
			// A level of 50 gives the full maxExposureLevel, so with a maximum of 12, a level of
			// 25 gives 12 * 25 / 50 = 6 and a level of 50 gives 12.
			CameraFacade.getInstance().setExposureCompensation(
					(float)( maxExposureLevel * exposure / 50));
			Logger.debug("TVURecorderActivity", "exposure before level=" + exposure
				+ ", after " + (maxExposureLevel * exposure / 50));
			break;
		case 123:

			// Crop needs focus enabled, the crop option on, and the resumed state. Otherwise the
			// command is dropped.
			if (isFocusEnabled() && SettingPanelView.advancedOptionB && lifecycleState == 4) {
				backgroundCoordinator.start();

				List<Double> point = content.getPoint();
				double cropX = point.get(0);
				double cropY = point.get(1);
				operateCrop((float) cropX, (float) cropY);
				Logger.debug("TVURecorderActivity", "crop before: point[" + cropX + ", "
						+ cropY + "], " + "after [" + cropX + ", " + cropY
						+ "]");
			} else {
				return;
			}
			break;
		case 124:
             // Any nonzero status means open, and 0 means close.
             boolean newAdvanceOption = content.getOpenStatus().intValue() != 0;
             // The manual pan mode is saved before the duplicate and landscape checks, so it is
             // kept even when the command is then ignored.
             appPrefs2
						.edit()
						.putString(
								getString(R.string.str_key_pan_mode_pref),
								getString(R.string.pan_mode_manual))
						.apply();
             // ignore same status received
             if (SettingPanelView.advancedOptionB == newAdvanceOption && !autoPan) {
                 return;
             }
             if (RecorderConfig.isLandscape) {
                 popMessageView.showMessageRes(R.string.str_unsupported_pan_mode_tip);
                 TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                 return;
             }
             if (lifecycleState == 5) {
                 // if program not in running foreground, response all options with current status
                 TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                 return;
             }
             this.handleResumeState();
             RecorderConfig.panModeChanged = true;
             SettingPanelView.advancedOptionB = newAdvanceOption;
             autoPan = false;
             appPrefs2
					.edit()
					.putBoolean(getString(R.string.str_key_crop_pref),
							newAdvanceOption)
					.apply();
             // The flags and preferences above are already updated when this returns, so only the
             // on-screen message and the refresh are skipped outside the resumed state.
             if (lifecycleState != 4) {
                 Logger.debug("TVURecorderActivity", "execCommandFromRemote: ignore open or close crop because main activity not in onResume status");
                 return;
             }
             // close or open crop option
             // 0: close;other: open
			popMessageView
					.showMessageRes(SettingPanelView.advancedOptionB ? R.string.str_enable_pan_mode
							: R.string.str_disable_pan_mode);
			sendRecorderMessage(8);
			break;
		case 125:
			if (lifecycleState == 4) {
				resetCameraState();
			}
			break;
		case 126:
			sendResolutionToRemote();
			break;
		case 127:

			// Stopping the stream from the remote has effect only once this view exists.
			if (batteryText3 != null) {
				batteryText3.setVisibility(View.GONE);
				popMessageView.showMessageRes(R.string.stream_stop_from_cc);
				StreamManager.getInstance().setPushing(false);
			}
			break;
		case 128:
             boolean newAutoPanStatus = content.getOpenStatus().intValue() != 0;

             // The auto pan mode is saved before any check, so it is kept even when the command is
             // then ignored.
             appPrefs2
						.edit()
						.putString(
								getString(R.string.str_key_pan_mode_pref),
								getString(R.string.pan_mode_auto))
						.apply();
             // ignore same status received
             if (autoPan == newAutoPanStatus) {
                 return;
             }
             if (RecorderConfig.isLandscape) {
                 popMessageView.showMessageRes(R.string.str_unsupported_pan_mode_tip);
                 TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                 return;
             }
             if (lifecycleState == 5) {
                 // if program not in running foreground, response all options with current status
                 TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                 return;
             }
             this.handleResumeState();
             autoPan = newAutoPanStatus;
             RecorderConfig.panModeChanged = true;
             // Turning auto pan on also turns on the crop option, and turning it off turns crop
             // off.
             SettingPanelView.advancedOptionB = autoPan;
             appPrefs2
						.edit()
						.putBoolean(getString(R.string.str_key_crop_pref),
								autoPan).apply();
             if (lifecycleState != 4) {
                 Logger.debug("TVURecorderActivity", "execCommandFromRemote: ignore open or close crop because main activity not in onResume status");
                 return;
             }
             // close or open crop option
             // 0: close;other: open
            popMessageView
					.showMessageRes(autoPan ? R.string.str_enable_auto_pan_mode
							: R.string.str_disable_auto_pan_mode);
            sendRecorderMessage(8);
			break;
		case 130:
			drawPreviewRect.setVisibility(View.GONE);
			break;
		case 131:

			// The preview rectangle always takes the current camera size. Type 131 shows it in
			// green, 132 in red, and 130 hides it.
			drawPreviewRect.setRectSize(cameraConfig.cameraWidth, cameraConfig.cameraHeight);
			drawPreviewRect.setVisibility(View.VISIBLE);
			drawPreviewRect
					.setRectColor(Color.GREEN);
			break;
		case 132:

			drawPreviewRect.setRectSize(cameraConfig.cameraWidth, cameraConfig.cameraHeight);
			drawPreviewRect.setVisibility(View.VISIBLE);
			drawPreviewRect.setRectColor(Color.RED);
			break;
		default:
			break;
		}

	}

	private void setControlButtonsEnabled(boolean isEnabled) {
		// Enabling is refused while cameraTalkStatus is 1, but disabling always goes through.
		if (isEnabled && RecorderConfig.cameraTalkStatus == 1) {
			return;
		}
		exitButton.setEnabled(isEnabled);
		modeButton.setEnabled(isEnabled);
		accountButton.setEnabled(isEnabled);
		settingsButton.setEnabled(isEnabled);
	}

	private void adjustResolution() {
		// This runs only when the camera lacks the chosen size. It falls back to the default size,
		// saves that choice, and tells both the UI and the engine.
		if (!CameraFacade.getInstance().hasPreviewSize(previewWidth, previewHeight)) {
			Logger.debug("TVURecorderActivity",
					"Not find user specified resolution:" + previewWidth 
					+ "*" + previewHeight + " using default 720p, because some "
					+ "device don't support 720 x 480 with camera2");
			previewWidth = SettingPanelView.defaultWidth;
			previewHeight = SettingPanelView.defaultHeight;
			SharedPreferences.Editor editor = appPrefs2.edit();
			editor.putString(getString(R.string.str_key_resolution_pref),
					getString(R.string.thrid_resolution));
			editor.apply();
			postResolution(previewWidth, previewHeight);
			TVUEngine.getInstance().native_send_formatInput(previewWidth,
					previewHeight, 
					frameRate == 24 ? 25 : frameRate);
		}
	}


	public static void setCurrentVersion(String version) {
		currentNetworkName = version;
	}

	private void showScaleLimitTip(boolean isBigger) {
		if (isBigger) {
			popMessageView.showMessageRes(R.string.scale_reach_limit_max);
		} else {
			popMessageView.showMessageRes(R.string.scale_reach_limit_min);
		}
	}

	private void refreshSignState() {
		if(SessionManager.isLoggedIn()) {
			accountText.setText(R.string.sign_out);
		} else {
			accountText.setText(R.string.sign_in);
		}
		showOverlayViews();
		updateDebugVisibility();
		
		if (appPrefs2
				.getBoolean(
						getString(R.string.str_key_aes_encryption_pref),
						false)) {
			aesBadge.setVisibility(View.VISIBLE);
		} else {
			aesBadge.setVisibility(View.GONE);
		}
		cameraSettingsPanel.updateConfigButtonVisibility();
		updateRecordButton();
	}

	private void showLogoutDialog(String account) {
		new AlertDialog.Builder(selfActivity)
				.setTitle(R.string.title_logout_info)
				.setMessage("Account: " + account)
				.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						accountText.setText(R.string.sign_in);
						SessionManager.logout();
					}
				})
				.setNegativeButton(R.string.alert_no, null).show();
	}

	private void updateBeautyButton(boolean enable) {
		// beauty is not available at 4K
		if (previewWidth == 3840 && previewHeight == 2160) {
			enable  = false;
		}
		if ( enable ) {
			beautyButton.setAlpha(1);
			beautyButton.setEnabled(true);			
		} else {
			if(BeautyProcessor.getInstance().isRunning()) {
				BeautyProcessor.getInstance().stop();
			}
			beautyButton.setImageResource(R.drawable.icon_beauty_off);
			beautyButton.setAlpha(0.3f);
			beautyButton.setEnabled(false);
			if(beautySeekbar != null)
			beautySeekbar.hide();
		}
	}

	private void reportRecordStats() {
		// recordType must be set before this is called. Metadata is written only for the MP4
		// audio-and-video type.
		if (recordType.equals(getString(R.string.recordtype_options_mp4_av))) {
			MetaDataXmlHelper.getInstance().setTime(
					TVUEngine.getInstance().getRecordTime());
			MetaDataXmlHelper.getInstance().setDuration(  String.valueOf(TVUEngine.getInstance().getRecordTimeDuration()) + "(s)");
			MetaDataXmlHelper.getInstance().setFileName(fileName);
			MetaDataXmlHelper.getInstance().writeToXml(recordFilePath,
					MetaDataXmlHelper.getInstance().buildMetaDataXml());
		}

	}

	private void openActivity(String activityName) {
		Intent intent = new Intent(activityName);
		startActivity(intent);
	}

	private void sendStatusRequest(){
		Message msg = Message.obtain();
		msg.what = 29;
		uiHandler.sendMessage(msg);
	}

	private void startReceiver(String receiver) {
		// Both null and empty receivers are rejected before the version check. The icon and the
		// waiting dialog are shown before the receiver is started.
		if (TextUtils.isEmpty(receiver)) {
			popMessageView.showMessageRes(R.string.tvu_rvf_not_select_receive);
			return;
		}
		if (!TVUEngine.getInstance().isReceiveVersionSupport(receiver)) {
			popMessageView.showMessageRes(R.string.tvu_rvf_receive_version_not_support);
			return;
		}
		micImage.setImageResource(R.drawable.icon_vfb_on);

		loadingDialog
				.showWithMessage(getString(R.string.msg_waiting));
		messageSender.startReceiver(protocolType, receiver);
	}

	private void sendStartMessage() {
		Message msg = Message.obtain();
		msg.what = 21;
		uiHandler.sendMessage(msg);
	}

	private void sendStopMessage() {
		Message msg = Message.obtain();
		msg.what = 28;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Description:
	 *		send pan change
	 */
	private void sendPanRefresh() {
		Message msg = Message.obtain();
		msg.what = 30;
		cropHandler.sendMessage(msg);
	}

	private void sendPreviewReady() {
        uiHandler.sendEmptyMessage(32);
	}

    private void sendResolutionToRemote() {
        // Crop dimensions are sent only while the crop option is on. Otherwise both are 0.
        TVUCCRemoteInfo.sendResolutionToMsgPipe(
                cameraConfig.cameraWidth,
                cameraConfig.cameraHeight,
                SettingPanelView.advancedOptionB ? previewWidth : 0,
                SettingPanelView.advancedOptionB ? previewHeight : 0,
                autoPan);
    }

    private void onRecordStopped() {
		RecorderConfig.recordState = 0;
		snapshotButton.setEnabled(true);

		// The snapshot button is always re-enabled, but the other controls come back only when no
		// talk, peer call or RVF is active.
		if (RecorderConfig.cameraTalkStatus != 1
				&& !VoiceCallManager.peerCallActive
				&& !RecorderConfig.isRvfRunning) {
			exitButton.setEnabled(true);
			modeButton.setEnabled(true);
			accountButton.setEnabled(true);
			settingsButton.setEnabled(true);
		}

		Message msg = Message.obtain();
		msg.what = 5;
		uiHandler.sendMessage(msg);
		if(liveInfoView.getVisibility() == View.VISIBLE) {
			// The exit animation runs only in portrait. In both orientations the view ends up
			// hidden.
			if(!RecorderConfig.isLandscape) {
				cameraConfig.animateTopExit(liveInfoView);
			}
			liveInfoView.setVisibility(View.GONE);
		}
		//if record stop, stop push
		if(StreamManager.getInstance().isPushing()) {
			StreamManager.getInstance().stopPush2();
		}
		cancelMyTimer();
		FramePreProcessor.thumbnailBusy = false;

		if( bitrateListener != null)
			bitrateListener.setOrientation(maxFileSize);
	}

}
