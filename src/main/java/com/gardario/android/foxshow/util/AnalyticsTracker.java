/*
 * Turns user actions into Firebase Analytics events with readable names. One lazily created
 * instance holds a table that maps keys to event names: integer view ids, menu and channel
 * strings, preference keys and values read from string resources, remote-control codes and theme
 * booleans. init must run with a Context before anything is logged, because it sets the shared
 * FirebaseAnalytics handle and fills the table; until then logClick does nothing. logClick passes
 * the key to logEvent, which sends a select-content event whose item id is the mapped name, or the
 * key's own text when the key is not in the table.
 */
package com.gardario.android.foxshow.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gardario.android.tvutalkshow.R;

import java.util.HashMap;

public final class AnalyticsTracker {
	
	/**
	 * Static and shared by every caller; it stays null until init runs, and logEvent drops events
	 * while it is null.
	 */
	private static FirebaseAnalytics analytics;
	
	private static AnalyticsTracker instance;
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards; its table stays
	 * empty until init runs.
	 */
	public static AnalyticsTracker getInstance() {
		if (instance == null)
			instance = new AnalyticsTracker();
		return instance;
	}
	
	/**
	 * Keys are compared with equals, so the key type matters: an int view id boxes to Integer and
	 * never matches a String or Boolean key with the same text. Many keys share one name so that a
	 * button, its label and its bottom-menu entry all log the same event; a repeated key keeps
	 * only the last name put.
	 */
	private final HashMap<Object, String> eventNames;
	
	private AnalyticsTracker() {
		eventNames = new HashMap<>();
	}
	
	/**
	 * Calling init again replaces the handle and puts every entry again, so keys taken from
	 * resources get the values the given Context resolves.
	 */
	public void init(Context context) {
		analytics = FirebaseAnalytics.getInstance(context);
		registerEventNames(context);
	}
	
	/**
	 * Every click is logged with content type button, whatever kind of key is passed.
	 */
	public void logClick(Object id) {
		logEvent(id, "button");
	}
	
	/**
	 * Fills the table in groups, and a later put overwrites an earlier one with an equal key. So
	 * two resources with the same text, or an id equal to one of the listed integers, end up with
	 * whichever name comes last.
	 */
	private void registerEventNames(Context context) {
		eventNames.put(R.id.buttonRecord, "ClickOnRecord");
		eventNames.put(R.id.buttonStartR, "ClickOnLive");
		eventNames.put(R.id.buttonSelectR, "ClickOnSelectR");
		eventNames.put(R.id.tv_select_r, "ClickOnSelectR");
		eventNames.put(R.id.buttonUpload, "ClickOnUpload");
		eventNames.put(R.id.imgUpload, "ClickOnUpload");
		eventNames.put(R.id.buttonSetting, "ClickOnAdv");
		eventNames.put(R.id.imgSetting, "ClickOnAdv");
		eventNames.put(R.id.buttonAccount, "ClickOnSignInOrSignOut");
		eventNames.put(R.id.text_signin, "ClickOnSignInOrSignOut");
		eventNames.put(R.id.bottom_setting_signin, "ClickOnSignInOrSignOut");
		eventNames.put(R.id.buttonScanBarcode, "ClickOnScan");
		eventNames.put(R.id.img_switch_orientation, "switchOrientation");
		eventNames.put(R.id.img_audio_channel, "ClickOnSelectMIC");
		eventNames.put(R.id.img_mic, "ClickOnBeautify");
		eventNames.put(R.id.img_saveEnergy, "ClickOnSaveEnergy");
		eventNames.put(R.id.img_show_preview, "ClickOnShowOrHidePreview");
		eventNames.put(R.id.img_adjust_light, "ClickOnAdjustLight");
		eventNames.put(R.id.end_voip_imgview, "ClickOnHangUpVoIP");
		eventNames.put(R.id.object_track_mode_on, "ClickOnTrackOn");
		eventNames.put(R.id.object_track_mode_off, "ClickOnTrackOff");
		eventNames.put(R.id.camera_imgview, "ClickOnSwitchCamera");
		eventNames.put(R.id.img_switch_camera, "ClickOnSwitchCamera");
		eventNames.put(R.id.str_switch_camera_title, "ClickOnSwitchCamera");
		eventNames.put(R.id.take_picture_imgview, "ClickOnTakePhoto");
		eventNames.put(R.id.flashlight_imgview, "ClickOnFlashlight");
		eventNames.put(R.id.panOff_imgview, "ClickOnPANOff");
		eventNames.put(R.id.text_pan, "ClickOnPANOff");
		eventNames.put(R.id.text_pip_title, "ClickOnPIP");
		eventNames.put(R.id.img_picture_in_picture, "ClickOnPIP");
		eventNames.put(R.id.externalCamera_imgview, "ClickOnShowExtSource");
		eventNames.put(R.id.isSelected, "ExtSourceClickOnDelete");
		eventNames.put(R.id.img_vfb, "ClickOnVFB");
		eventNames.put(R.id.text_vfb, "ClickOnVFB");
		eventNames.put(R.id.bottom_menu_control, "ClickOnCtrlBottomMenu");
		eventNames.put(R.id.exposurePanel, "ClickOnCtrlDJIPanel");
		eventNames.put("MIC", "SelectMenuMIC");
		eventNames.put("EXPOSURE", "SelectMenuExposure");
		eventNames.put("BEAUTY", "SelectMenuBeauty");
		eventNames.put("ZOOM", "SelectMenuZoom");
		eventNames.put("LIGHT", "SelectMenuLight");
		eventNames.put("WB", "SelectMenuWB");
		eventNames.put("channel_headset", "SelectHeadSet");
		eventNames.put(R.id.btn_headset, "SelectHeadSet");
		eventNames.put("channel_mic", "SelectBuiltIn");
		eventNames.put(R.id.btn_mic, "SelectBuiltIn");
		eventNames.put("channel_bluetooth", "SelectBluetooth");
		eventNames.put(R.id.btn_bluetooth, "SelectBluetooth");
		eventNames.put(R.id.btn_reset_single_progress, "ResetProgress");
		//advance setting
		eventNames.put(R.id.buttonSubSetting, "AdvSelectSetting");
		eventNames.put(R.id.text_settings, "AdvSelectSetting");
		eventNames.put(R.id.bottom_setting_settings, "AdvSelectSetting");
		
		eventNames.put(R.id.buttonTVUAlert, "AdvSelectAlert");
		eventNames.put(R.id.text_alert, "AdvSelectAlert");
		eventNames.put(R.id.bottom_setting_alert, "AdvSelectAlert");
		
		eventNames.put(R.id.buttonMediaMind, "AdvSelectMediamind");
		eventNames.put(R.id.text_mma, "AdvSelectMediamind");
		eventNames.put(R.id.bottom_setting_mma, "AdvSelectMediamind");
		
		eventNames.put(R.id.buttonStream, "AdvSelectStream");
		eventNames.put(R.id.text_stream, "AdvSelectStream");
		eventNames.put(R.id.bottom_setting_stream, "AdvSelectStream");
		
		eventNames.put(R.id.buttonAbout, "AdvSelectAbout");
		eventNames.put(R.id.text_about, "AdvSelectAbout");
		eventNames.put(R.id.bottom_setting_about, "AdvSelectAbout");
		//stream
		eventNames.put(R.id.go, "StreamClickOnGo");
		eventNames.put("Facebook", "StreamSelectDesFacebook");
		eventNames.put("Youtube", "StreamSelectDesYoutube");
		eventNames.put("Periscope", "StreamSelectDesPeriscope");
		eventNames.put("Panda", "StreamSelectDesPanda");
		eventNames.put("Yizhibo", "StreamSelectDesyizhibo");
		eventNames.put("OtherType", "StreamSelectDesOtherType");
		//media mind
		eventNames.put(R.id.story_go, "MMClickOnGo");
		eventNames.put(R.id.story_voice, "MMClickOnVoice");
		//setting
		eventNames.put(context.getString(R.string.str_key_devicename_pref), "SettingSelectDeviceName");
		eventNames.put(context.getString(R.string.str_key_IS_pref), "SettingSwitchEnableIS");
		eventNames.put(context.getString(R.string.str_key_aes_encryption_pref), "SettingSwitchAES");
		eventNames.put(context.getString(R.string.str_key_frametype_pref), "SettingSwitchEnableHEVC");
		eventNames.put(context.getString(R.string.str_key_simple_debug), "SettingSwitchEnableSimpleDebug");
		eventNames.put(context.getString(R.string.str_key_record_metadata_pref), "SettingSelectRecordMetadata");
		eventNames.put(context.getString(R.string.str_key_metadata_switch), "SettingSwitchUploadMetadata");
		eventNames.put(context.getString(R.string.str_key_preview_map_switch), "SettingSwitchEnablePreviewOnTheMap");
		eventNames.put(context.getString(R.string.str_key_enable_dji_pref), "SettingSwitchEnableDJI");
		eventNames.put(context.getString(R.string.str_key_enable_uvc_pref), "SettingSwitchEnableUVC");
		eventNames.put(context.getString(R.string.str_key_ntp_pref), "SettingSelectNTP");
		eventNames.put(context.getString(R.string.str_key_pid_pref), "SettingSelectPID");
		eventNames.put(context.getString(R.string.str_key_login_dji_pref), "SettingSelectSignInDJI");
		eventNames.put(context.getString(R.string.str_key_user_guide_pref), "SettingSelectUserGuide");
		eventNames.put(context.getString(R.string.str_key_orientation_pref), "SettingSwitchOrientation");
		eventNames.put(context.getString(R.string.str_key_resolution_pref), "SettingSelectResolution");
		eventNames.put(context.getString(R.string.str_key_framerate_pref), "SettingSelectFrameRate");
		eventNames.put(context.getString(R.string.str_key_recordtype_pref), "SettingSelectRecordType");
		eventNames.put(context.getString(R.string.str_key_storageposition_pref), "SettingSelectStoragePosition");
		eventNames.put(context.getString(R.string.str_key_new_theme), "SettingSwitchTheme");
		//add metadata
		eventNames.put(R.id.add_metadata_imageview, "MetadataClickOnAdd");
		eventNames.put(R.id.set_metadata, "MetadataClickOnSave");
		//setting values
		eventNames.put(context.getString(R.string.sixth_resolution), "ResolutionSelect4K");
		eventNames.put(context.getString(R.string.fourth_resolution), "ResolutionSelect2K");
		eventNames.put(context.getString(R.string.thrid_resolution), "ResolutionSelect720P");
		eventNames.put(context.getString(R.string.fifth_resolution), "ResolutionSelect480P");

		eventNames.put(context.getString(R.string.framerate_values_24p), "FramerateSelect24P");
		eventNames.put(context.getString(R.string.framerate_values_30p), "FramerateSelect30P");

		eventNames.put(context.getString(R.string.internal_storage_entry_value), "SelectInternalSdcard");
		eventNames.put(context.getString(R.string.external_storage_entry_value), "SelectExternalSdcard");

		eventNames.put(context.getString(R.string.recordtype_options_mp4_av), "RecordTypeSelectMP4");

		eventNames.put(context.getString(R.string.str_orientation_landscape_value), "Landscape");
		eventNames.put(context.getString(R.string.str_orientation_portrait_value), "Portrait");
		eventNames.put(R.id.btn, "CCClickOnStartOrStopCall");
		//remote control
		eventNames.put(120, "RemoteCtrlClickOnFocus");
		eventNames.put(121, "RemoteCtrlZoom");
		eventNames.put(122, "RemoteCtrlAdjustExposure");
		eventNames.put(123, "RemoteCtrlCrop");
		eventNames.put(124, "RemoteCtrlManualPAN");
		eventNames.put(125, "RemoteCtrlClickOnReset");
		eventNames.put(126, "RemoteCtrlUpdateResolution");
		eventNames.put(127, "RemoteCtrlStopStream");
		eventNames.put(128, "RemoteCtrlAutoPAN");
		eventNames.put(130, "RemoteCtrlTallyIdle");
		eventNames.put(131, "RemoteCtrlTallyPreview");
		eventNames.put(132, "RemoteCtrlTallyOnAir");
		//login
		eventNames.put(R.id.buttonSignIn, "LoginClickOnSignIn");
		eventNames.put(R.id.image_download_app, "DownloadTVUMe");
		eventNames.put(R.id.text_sign_up, "LoginTouchToSignup");
		eventNames.put(R.id.text_forget_password, "LoginTouchToFindPwd");
		//sign up
		eventNames.put(R.id.submit_sign_up, "SignUpClickOnSubmit");
		//forgot password
		eventNames.put(R.id.button_search_email, "ForgotPwdClickOnOK");
		//upload
		eventNames.put(R.id.camera_album, "UploadSelectAlbum");
		eventNames.put(R.id.meta_edit, "UploadSelectMetadata");
		//theme
		eventNames.put(true, "UseNewTheme");
		eventNames.put(false, "UseOldTheme");
		//explore new UI
		eventNames.put(R.id.btn_explore_now, "ClickExploreNewUI");
		eventNames.put(R.id.iv_cancel_explore, "CloseExploreNewUI");
		eventNames.put(R.id.cb_ignore_explore, "IgnoreExploreNewUI");
	}
	
	/**
	 * Builds a bundle with the item id and the content type and sends it as
	 * FirebaseAnalytics.Event.SELECT_CONTENT. Example: logClick(R.id.buttonRecord) after init
	 * sends item id ClickOnRecord with content type button; a key with no entry sends its
	 * String.valueOf text, and a null key sends the text "null".
	 */
	private void logEvent(Object id, String type) {
		if (analytics == null) return;
		Bundle bundle = new Bundle();
		// The table is read twice; a key that is in the table never gives null here, because every
		// put stores a non-null name.
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventNames.get(id) == null ? String.valueOf(id) : eventNames.get(id));
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}
	
}
