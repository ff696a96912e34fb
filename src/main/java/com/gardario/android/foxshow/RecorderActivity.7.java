package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.TvuGLSurfaceView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mainview.MainViewControlPanel;
import com.gardario.android.foxshow.mainview.TopInfoPanel;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.rvf.VideoDecoderView;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.ParseState;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.tvutalkshow.R;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CustomAdapt;

public class RecorderActivity extends Activity implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, FoxShowView, CustomAdapt {
	/**
	 * This reads "N/A" until setSdkStatusText is called. It is static, so the value is shared by
	 * all instances.
	 */
	private static String sdkStatusText = "N/A";
	static public boolean mHTTP = false;
	private FrameLayout mFrameLayout;
	private ShakeDetector mShakeDetector;
	private int mStateCode;
	private PopMessageView mPopView;
	private LooperThread mLooperThread;
	private SavePowerPopView tvuPpop;
	private TextView mTextClock;
	private TextView mInfoText;
	private TextView mTextStatus;
	private boolean bottomControlPanel;
	private TextView mLabelTextView;
	private TextView mInfoText2;
	private SharedPreferences avConfigPreferences;
	private ImageView mView1;
	private SharedPreferences settingsPreferences;
	private VideoDecoderView mPreviewTextureView;
	private ImageView mPreboost_symbolButton;
	private String recordType;
	private ImageView mView2;
	private BottomPanelController mBottomPanelView;
	private float lastTouchX;
	private ImageView mDockImageView;
	private float lastTouchY;
	private ImageView mBtnSwitchCamera;
	private ImageView mButtonFlash;
	private WaitingDialog mWaitingDialog;
	private TopInfoPanel mTopInfoPanel;
	private MainViewControlPanel mMainViewPanel;
	private DrawLine mDrawLine;
	private Button mTopLeftButton;
	private Button mOptionsMenuButton;
	private TextView mHintText2;
	private TextView clock_txt;
	private TextView mStatusInfoText;
	public View mCamView;
	private ImageView mEncryptionIcon;
	private View mOptionsMenuLayout;
	public GLSurfaceView mGlSurfaceView;
	private View mControlPanel;
	private View mMainPanel;
	private View mNoCameraImageView;
	StringBuilder _Str;
	private View mOptionPanelView;
	private View mUncoverPanelLayout;
	private VideoRecorder mRecorder;
	private View mTextCamera;
	private ImageView mIconView;
	private BeautySeekbar beautySeekbar;
	private TextView mTipText;
	private RadioGroup mAvDelay;
	private Timer mTimer = null;
	private Timer statusTimer = null;
	private int mVideoWidth = SettingPanelView.defaultWidth;
	private int mVideoHeight = SettingPanelView.defaultHeight;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mFramerate = SettingPanelView.defaultFramerate;
	private int mCameraId = 1;
	private boolean mAdvanced = false;
	private boolean mtrRecorder = false;
	public TvuUtils mTvuUtils = null;
	private String appName = null;
	private String URL = null;
	private long lastStartRecordTime = 0L;
	private boolean mTE = false;
	private int counterA = 0;
	private boolean mShowCamView = false;
	private RvfVideoHelper mRvfVideoHelper = new RvfVideoHelper();
	private String mRvfType = "sdi";
	private boolean mPreviewSwapped = false;
	private int mDefaultWidth = SettingPanelView.defaultWidth;
	private int mDefaultHeight = SettingPanelView.defaultHeight;

	// Counts ticks and notifies the handler once the third tick is reached
	public class TickTimerTask extends TimerTask {
		@Override
		public void run() {
			counterA++;
			// Only the tick on which counterA reaches exactly 3 posts message 8 and sets
			// mTickLimitReached. Later ticks pass 3 and send nothing.
			if (counterA == 3) {
				mTickLimitReached = true;
				Message message = Message.obtain();
				message.what = 8;
				message.arg1 = counterA;
				mHandler.sendMessage(message);
			}
		}
	}

	private void setControlsEnabled(boolean enabled) {
		// Enabling is skipped while counterD or counterC equals 1. Disabling is always applied.
		if (enabled && (TvuUtils.counterD == 1 || TvuUtils.counterC == 1)) {
			return;
		}
		mButtonFlash.setEnabled(enabled);
		mTextCamera.setEnabled(enabled);
		mBtnSwitchCamera.setEnabled(enabled);
		mOptionsMenuButton.setEnabled(enabled);
		mMainViewPanel.setScanEnabled(enabled);
	}

	private void loadResolutionConfig() {
		String resolution = "";
		String framerate = "";
		try {
			if (settingsPreferences != null && avConfigPreferences != null) {

				resolution = settingsPreferences.getString(
						getString(R.string.str_key_resolution_pref),
						getString(R.string.thrid_resolution));

				framerate = settingsPreferences.getString(
						getString(R.string.str_key_framerate_pref),
						getString(R.string.framerate_values_30p));

				SettingPanelView.advancedOptionB = settingsPreferences.getBoolean(
						getString(R.string.str_key_crop_pref), false);

				loadPanModePref();

				// The camera id is always reset to 1 here, whatever it held before this method
				// ran.
				mCameraId = 1;
				if (SettingPanelView.advancedOptionB) {
					mTvuUtils.fitWidth = false;
				}
				setMenuMode(mCameraId);
			}
		} catch (ClassCastException e) {
			Logger.error("TVURecorderActivity", "Catch exception");
			e.printStackTrace();
		}

		if (TvuUtils.flagF || LocalParseUtil.getInstance().hasThreads()
				|| DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2")) {
			// When mode zero and the crop option are both on, 1080p and the sixth resolution are
			// capped at 1280x720. The stored preference is rewritten to match, so the settings
			// screen shows what is really used.
			boolean isLimitWH = (isModeZeroActive() && SettingPanelView.advancedOptionB);
			if (resolution.equals(getString(R.string.thrid_resolution))) {
				mVideoWidth = 1280;
				mVideoHeight = 720;
			} else if (resolution.equals(getString(R.string.fifth_resolution))) {
				mVideoWidth = 640;
				mVideoHeight = 480;
			} else if (resolution.equals(getString(R.string.fourth_resolution))) {
				if (isLimitWH) {
					mVideoWidth = 1280;
					mVideoHeight = 720;
					settingsPreferences
							.edit()
							.putString(
									getString(R.string.str_key_resolution_pref),
									getString(R.string.thrid_resolution))
							.apply();
				} else {
					mVideoWidth = 1920;
					mVideoHeight = 1080;
				}
			} else if (resolution.equals(getString(R.string.sixth_resolution))) {
				// The sixth resolution is capped at 720p when the crop limit applies, or in mode
				// one when flagA0 is set or no parse threads exist.
				boolean adjustA = isModeOneActive() && TvuUtils.flagA0;
				boolean adjustB = isModeOneActive() && !LocalParseUtil.getInstance().hasThreads();
				boolean isLimited = isLimitWH || adjustA || adjustB;
				if (isLimited) {
					mVideoWidth = 1280;
					mVideoHeight = 720;
					settingsPreferences
							.edit()
							.putString(
									getString(R.string.str_key_resolution_pref),
									getString(R.string.thrid_resolution))
							.apply();
				} else {
					// 3840x2160 is used only when advancedOptionC is on. Otherwise the size drops
					// to 1080p and the preference is saved as the fourth resolution.
					if(SettingPanelView.advancedOptionC){
						mVideoWidth = 3840;
						mVideoHeight = 2160;
					}else{
						mVideoWidth = 1920;
						mVideoHeight = 1080;
						settingsPreferences
								.edit()
								.putString(
										getString(R.string.str_key_resolution_pref),
										getString(R.string.fourth_resolution))
								.apply();
					}

				}
			} else {
				mVideoWidth = 1280;
				mVideoHeight = 720;
				settingsPreferences
						.edit()
						.putString(
								getString(R.string.str_key_resolution_pref),
								getString(R.string.thrid_resolution))
						.apply();
			}

			// A framerate string matching none of these leaves mFramerate at its previous value.
			if (framerate.equals(getString(R.string.framerate_values_15p))) {
				mFramerate = 15;
			} else if (framerate.equals(getString(R.string.framerate_values_30p))) {
				mFramerate = 30;
			} else if (framerate.equals(getString(R.string.framerate_values_24p))) {
				mFramerate = 24;
			}
		} else {
			mVideoWidth = mDefaultWidth;
			mVideoHeight = mDefaultHeight;
			mFramerate = 30;
		}

		// On this path the UVC camera gets the size before the engine does. The sixth resolution
		// is not recognised here and falls back to 720p. The framerate is sent without the
		// 24-to-25 mapping used in the other branch.
		if (TvuUtils.flagH) {
			if (resolution.equals(getString(R.string.thrid_resolution))) {
				mVideoWidth = 1280;
				mVideoHeight = 720;
			} else if (resolution.equals(getString(R.string.fifth_resolution))) {
				mVideoWidth = 640;
				mVideoHeight = 480;
			} else if (resolution.equals(getString(R.string.fourth_resolution))) {
				mVideoWidth = 1920;
				mVideoHeight = 1080;
			} else {
				mVideoWidth = 1280;
				mVideoHeight = 720;
				settingsPreferences
						.edit()
						.putString(
								getString(R.string.str_key_resolution_pref),
								getString(R.string.thrid_resolution))
						.apply();
			}
			UvcCameraManager.getInstance().setPreviewSize(mVideoWidth,mVideoHeight);
			UvcCameraManager.getInstance().startPreview();
			if(!TvuUtils.flagB0) {
				postArgsMessage(mVideoWidth, mVideoHeight);
			}
			TVUEngine.getInstance().native_send_formatInput(mVideoWidth, mVideoHeight, mFramerate);
		} else {
			if (LocalParseUtil.getInstance().hasThreads()) {
				if (LocalParseManager.getInstance().getCurrentSource().frameRate < 28) {
				}
				if (!ParseState.initialized) {
					ParseState.init();
				}
			}
			// The engine is told 25 fps when the user picked 24, but mFramerate itself stays 24.
			// The 15 and 30 fps settings pass through unchanged.
			TVUEngine.getInstance().native_send_formatInput(mVideoWidth,
					mVideoHeight, (mFramerate == 24) ? 25 : mFramerate);
		}

		Logger.debug("TVURecorderActivity", "Load config: resolution:" + mVideoWidth + "*"
				+ mVideoHeight + " fps:" + mFramerate + " camera:" + mCameraId + " mWidth: " + mWidth + " mHeight: " +
				mHeight);
		// mWidth and mHeight hold the size last applied by this method. flagV is raised only when
		// the size actually changes from an earlier nonzero size, so the first load never raises
		// it.
		if(mVideoHeight != mHeight || mVideoWidth != mWidth) {
			if(mWidth != 0 && mHeight != 0){
				TvuUtils.flagV = true;
			}
			mWidth = mVideoWidth;
			mHeight = mVideoHeight;
			// The no-signal image is swapped only if a background is already set, and height 480
			// selects the 480p image. runOnUiThread keeps the view change on the UI thread
			// whichever thread calls this method.
			if(mGlSurfaceView.getBackground() != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mGlSurfaceView.setBackground(getDrawable(mVideoHeight == 480 ? R.drawable.tv_no_signal_480p : R.drawable.tv_no_signal));
					}
				});
			}
		}
	}

	static public void setSdkStatusText(String status) {
		sdkStatusText = status;
	}
	
	private void showScaleLimitMessage(boolean max){
		if(max){
			mPopView.showMessageRes(R.string.scale_reach_limit_max);
		}else{
			mPopView.showMessageRes(R.string.scale_reach_limit_min);
		}
	}

	private void hideOverlay() {
		if (TvuUtils.isLandscape) {
			return;
		}
		if (mCamView.getVisibility() == View.VISIBLE) {
			mCamView.setVisibility(View.GONE);
		}
	}

	private void showLogoutDialog(String prompt) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_logout_info)
				.setMessage("Account: " + prompt)
				.setPositiveButton(R.string.alert_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								mTextStatus.setText(R.string.sign_in);
								SessionManager.logout();
							}
						}).setNegativeButton(R.string.alert_no, null).show();
	}


	private void updateBeautyButton(boolean enabled) {
		// 3840x2160 never gets the beauty button. A running BeautyProcessor is stopped and the
		// seekbar is hidden, so no beauty state remains active.
		boolean unsupported = mVideoWidth == 3840 && mVideoHeight == 2160;
		if (!unsupported && enabled) {
			mPreboost_symbolButton.setAlpha(1.0f);
			mPreboost_symbolButton.setEnabled(true);
		} else {
			if (BeautyProcessor.getInstance().isRunning()) {
				BeautyProcessor.getInstance().stop();
			}

			mPreboost_symbolButton.setImageResource(R.drawable.icon_beauty_off);
			mPreboost_symbolButton.setAlpha(0.3f);
			mPreboost_symbolButton.setEnabled(false);

			if (beautySeekbar != null) {
				beautySeekbar.hide();
			}
		}
	}

	private void showOverlay() {
		if (TvuUtils.isLandscape) {
			return;
		}
		// The overlay returns only if mShowCamView allows it. Both show and hide do nothing in
		// landscape.
		if (mCamView.getVisibility() != View.VISIBLE && mShowCamView) {
			mCamView.setVisibility(View.VISIBLE);
		}
	}

	private void startActivityByAction(String action) {
		startActivity(new Intent(action));
	}


	private void releaseRvfPreview() {
		hideOverlayIcon();
		// Hide pre-decode surface
		mFrameLayout.removeView(mPreviewTextureView);
		mPreviewTextureView = null;
		clearCropRect();

		// The full-screen layout and normal Z-order are restored only after a swap. The flag is
		// cleared first so a second call does not redo this.
		if (mPreviewSwapped) {
			mPreviewSwapped = false;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mGlSurfaceView
					.getLayoutParams();
			layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.leftMargin = 0;
			layoutParams.bottomMargin = 0;
			mGlSurfaceView.setZOrderOnTop(false);
			mGlSurfaceView.setZOrderMediaOverlay(false);
		}

		((TvuGLSurfaceView) mGlSurfaceView).setInterceptor(false);
		mGlSurfaceView.setOnClickListener(null);
		mNoCameraImageView.setOnClickListener(null);
	}


	private void startRvfConnection(String streamUrl) {
		// TextUtils.isEmpty also treats null as empty, so a missing URL shows the prompt instead
		// of starting a receiver.
		if (TextUtils.isEmpty(streamUrl)) {
			mPopView.showMessageRes(R.string.tvu_rvf_not_select_receive);
			return;
		}
		// The receiver version is checked before the waiting dialog opens, so an unsupported
		// receiver never leaves a dialog showing.
		if (TVUEngine.getInstance().isReceiveVersionSupport(streamUrl)) {
			mWaitingDialog.showWithMessage(getString(R.string.msg_waiting));
			mRvfVideoHelper.startReceiver(mRvfType, streamUrl);
		} else {
			mPopView.showMessageRes(R.string.tvu_rvf_receive_version_not_support);
		}
	}


	private void setupRvfViews() {
		int shouldContainerWidth = (int) getResources().getDimension(
				R.dimen.vfb_surface_width);
		int shouldContainerHeight = (int) getResources().getDimension(
				R.dimen.vfb_surface_height);

		mPreviewTextureView = new VideoDecoderView(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				shouldContainerWidth, shouldContainerHeight, Gravity.BOTTOM);
		int left = (int) getResources().getDimension(
				R.dimen.vfb_surface_default_margin_start);
		int bottom = (int) getResources().getDimension(
				R.dimen.vfb_surface_default_margin_top);
		// Odd margins are rounded up to even numbers, for example 15 becomes 16.
		if (left % 2 != 0) {
			left = left + 1;
		}
		if (bottom % 2 != 0) {
			bottom = bottom + 1;
		}
		layoutParams.leftMargin = left;
		layoutParams.bottomMargin = bottom;
		mPreviewTextureView.setOnClickListener(expandClickListener);

		// Add after sound source image view
		int index = mFrameLayout.indexOfChild(mNoCameraImageView);
		if (index < 0) {
			index = 3;
		} else {
			index += 1;
		}
		mFrameLayout.addView(mPreviewTextureView, index, layoutParams);
		resetSoundIcon();

		// Hint
		mLabelTextView = new TextView(this);
		mLabelTextView.setBackgroundColor(Color.BLACK);
		mLabelTextView.setTextColor(Color.WHITE);
		mLabelTextView.setGravity(Gravity.CENTER);
		mLabelTextView.setText(R.string.tvu_rvf_preview_tip);
		// The label shares the preview's layout params, so it covers the same rectangle one layer
		// above it.
		index += 1;
		mFrameLayout.addView(mLabelTextView, index, layoutParams);
		mRvfVideoHelper.setRenderer(mPreviewTextureView);
		TVUEngine.getInstance().setNativeRVFReceiveListener(mRvfVideoHelper);

	}

	private void registerStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.TVU_R_STATUS");
		filter.addAction("android.intent.action.BITRATE_UPDATE");
		filter.addAction("android.intent.action.TVU_FRESH_G_GALLARY");
		filter.addAction("android.intent.action.TVU_T_WARNING");
		filter.addAction("android.intent.action.TVU_T_NAME");
		filter.addAction("android.net.wifi.p2p.STATE_CHANGED");
		filter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
		filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
		filter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
		filter.addAction("android.intent.action.TVU_DISCOV_PEERS");
		filter.addAction("TVU_RESET_P2P_SERVICE");
		filter.addAction("r_send_message_action");
		filter.addAction("r_send_message_from_native");
		filter.addAction("android.intent.action.LOGIN.SUCCEED");
		filter.addAction("key_dji_sdk_connection_change");
		filter.addAction("SHOW_THUMBNAIL_ACTION");
		filter.addAction("unsupported_dji_model");
		filter.addAction("DELAY_RESTART_APP");
		filter.addAction("KEY_UVCCAMERA_CONNECT_CHANGE");
		filter.addAction("low_fps_change_resolution");
		filter.addAction("WARNING_ENCODER_SLOW");
		filter.addAction("encoder_request_iframe");
		filter.addAction("disconnect_tvu_voice");
		filter.addAction("decline_ifb");
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state as soon as it is registered.
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("key_dji_info_change");
		filter.addAction("dji_mode_status_changed");
		filter.addAction("key_scale_reach_the_critical");
		registerReceiver(mStatusReceiver, filter);
	}

	private void enableUploadInfo() {
		// Upload info is switched on by storing 1 under this key in the private
		// "flashlight_control" preferences.
		SharedPreferences flashPref = getSharedPreferences("flashlight_control", Context.MODE_PRIVATE);
		flashPref.edit().putInt("upload_info_switch", 1).apply();
	}

	private void resetZoomAndCenter() {
		// Settings are reset before the minimum zoom is read, so the zoom value reflects the reset
		// camera.
		CameraFacade.getInstance().resetSettings();
		float zoomValue = CameraFacade.getInstance().getMinZoom();

		mShakeDetector.stop();
		CameraFacade.getInstance().setExposureCompensation(0.0f);
		CameraFacade.getInstance().postZoomMessage(zoomValue);
		// This centres the crop rectangle inside the capture frame. For example, capture 1920x1080
		// with preview 1280x720 gives (320, 180).
		showCropRect((mRecorder.getCaptureWidth() - mRecorder.getPreviewWidth()) / 2,
				(mRecorder.getCaptureHeight() - mRecorder.getPreviewHeight()) / 2);
	}

	private void fallbackToDefaultResolution() {
		// This runs only when the camera lacks the chosen size. The 720p default is then saved as
		// the preference, and the new size and format are re-sent to the engine.
		if (!CameraFacade.getInstance().hasPreviewSize(mVideoWidth, mVideoHeight)) {
			Logger.debug(
					"TVURecorderActivity",
					"Not find user specified resolution:" + mVideoWidth + "*"
							+ mVideoHeight
							+ " using default 720p, because some device don't support 720 x 480 with camera2");
			mVideoWidth = SettingPanelView.defaultWidth;
			mVideoHeight = SettingPanelView.defaultHeight;
			SharedPreferences.Editor editor = settingsPreferences.edit();
			editor.putString(getString(R.string.str_key_resolution_pref),
					getString(R.string.thrid_resolution));
			editor.apply();
			postArgsMessage(mVideoWidth,mVideoHeight);
			TVUEngine.getInstance().native_send_formatInput(mVideoWidth, mVideoHeight,
					(mFramerate == 24) ? 25 : mFramerate);
		}
	}

	private void refreshPanels() {
		if (SessionManager.isLoggedIn()) {
			mBottomPanelView.showSignedIn();
		} else {
			mBottomPanelView.showSignedOut();
		}
		updateTopInfoPanel();
		updateBottomPanel();
		if (settingsPreferences.getBoolean(getString(R.string.str_key_aes_encryption_pref), false)) {
			mEncryptionIcon.setVisibility(View.VISIBLE);
		} else {
			mEncryptionIcon.setVisibility(View.GONE);
		}
		refreshStatus();
	}

	private void saveRecordInfo() {
		// Only the MP4 audio/video record type is saved. Other types write nothing.
		if (recordType.equals(getString(R.string.recordtype_options_mp4_av))) {
			RecordInfoManager.getInstance().setRecordTime(TVUEngine.getInstance().getRecordTime());
			RecordInfoManager.getInstance()
					.setDuration(String.valueOf(TVUEngine.getInstance().getRecordTimeDuration()) + "(s)");
			RecordInfoManager.getInstance().setUrl(URL);
			RecordInfoManager.getInstance();
			RecordInfoManager.saveRecord(appName, RecordInfoManager.getInstance().getRecordInfo());
		}
	}
}
