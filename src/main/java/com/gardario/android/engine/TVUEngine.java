/*
 * Bridges Java code and a native engine. A lazily created singleton loads two native libraries in
 * its static initializer and passes a weak reference to itself to native setup. It then exposes
 * native methods directly or through thin public native_* wrappers covering accounts, live start
 * and stop, codecs, resampling, colour conversion, recording and Wi-Fi P2P. Traffic coming back
 * from native code arrives through private static methods that have no Java caller in this class.
 * Some of these re-emit events as Android broadcasts through the Context stored by initialize, and
 * the rest forward frames and parse results to listeners held in static fields. initialize must
 * therefore run before native code posts any broadcast event, and a callback whose listener is
 * unset is silently dropped.
 */
package com.gardario.android.engine;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import com.gardario.android.foxshow.feedback.VideoListener;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.localparse.ParseCallback;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.recorder.FrameDataListener;
import com.gardario.android.foxshow.util.Logger;

import java.lang.ref.WeakReference;

public class TVUEngine {


	private static final String TAG = "TVUEngine";
	/**
	 * The single engine object, created on the first getInstance call and kept for as long as the
	 * class stays loaded.
	 */
	private static TVUEngine mInstance = null;
	/**
	 * Receives stream size, video and audio from onRVFHeadReceive, onRVFVideoReceive and
	 * onRVFAudioReceive; while it is null those callbacks do nothing. Because it is static,
	 * setting it through any instance replaces it for every caller.
	 */
	private static VideoListener mNativeRVFReceiveListener;
	/**
	 * Target of every local-parse callback (error, video, audio, media info and end); while it is
	 * null those callbacks are dropped.
	 */
	private static ParseCallback mNativeParseReceiveListener;
	/**
	 * Receives the buffers passed to onIFBDataRecv; null drops them.
	 */
	private static FrameDataListener ifbDataListener;
	/**
	 * Invoked by onRequestIframe; null makes that callback a no-op.
	 */
	private static RequestIFrameCallback mNativeRequestIframeInterface;
	/**
	 * Scratch BGR buffer kept between rgbToNV21 calls, so a new array is allocated only when an
	 * input is longer than any seen so far.
	 */
	private byte[] mBgr;
	/**
	 * Set by initialize and dereferenced by every broadcasting callback; it is static so that
	 * those static callbacks can reach it without an instance.
	 */
	private static Context mContext;
	public String strIMEI = "";
	//bitrate update action name
	public static final String BITRATE_UPDATE_ACTION = "android.intent.action.BITRATE_UPDATE";
	public static final String BITRATE_FIELD = "bitrate";
	/**
	 * Action and extra key used by postDeviceName to broadcast the device name string.
	 */
	public static final String T_NAME_ACTION = "android.intent.action.TVU_T_NAME";
	public static final String T_NAME_FIELD = "t_name";

	/**
	 * Action and extra key used by postWarningInfo to broadcast the warning string.
	 */
	public static final String T_WARNING_ACTION = "android.intent.action.TVU_T_WARNING";
	public static final String WARNING_FIELD = "warning";

	/**
	 * Broadcast by postLiveStatus, with an int status under STATUS_FIELD and a name string under
	 * RNAME_FIELD.
	 */
	public static final String R_STATUS_ACTION = "android.intent.action.TVU_R_STATUS";
	public static final String STATUS_FIELD = "status";
	public static final String RNAME_FIELD = "RName";


	public static final String DISCOVERY_P2P_PEERS = "android.intent.action.TVU_DISCOV_PEERS";
	public static final String RESET_P2P_SERVICE = "TVU_RESET_P2P_SERVICE";

	/**
	 * Broadcast by refresh_google_gallary, with the file name under G_PATH_FIELD.
	 */
	public static final String FRESH_G_GALLARY_ACTION = "android.intent.action.TVU_FRESH_G_GALLARY";
	public static final String G_PATH_FIELD = "file_path";

	/**
	 * Broadcast with no extras by encoderRequestIframe; this is separate from onRequestIframe,
	 * which calls mNativeRequestIframeInterface directly.
	 */
	public static final String ENCODER_REQUEST_IFRAME = "encoder_request_iframe";
	public static final String STOP_P2P_SERVICE = "TVU_P2P_STOP_SERVICE";
	/**
	 * Frame sink fed by onFrameDataRecv with all six arguments unchanged; install it with
	 * setDataListener.
	 */
	public interface DataListener {
		public void receiveFrame(byte [] frameData,
				int frameType,
				int frameSize,
				boolean isKey,
				int width,
				int height);
	}

			//write msg pipe action
	public static final String R_SEND_MESSAGE_ACTION = "r_send_message_action";
	/**
	 * Bundle keys used by OnMsgInCallBack: the content as a String, and the length and type as
	 * ints.
	 */
	public static final String R_SEND_MESSAGE_CONTENT = "r_send_message_content";
	public static final String R_SEND_MESSAGE_LENGTH = "r_send_message_length";
	public static final String R_SEND_MESSAGE_TYPE = "r_send_message_type";

	/**
	 * Action and extra key used by postMessageFromNative, which carries a single content string.
	 */
	public static final String R_SEND_MESSAGE_FROM_NATIVE = "r_send_message_from_native";
	public static final String R_SEND_MESSAGE_CONTENT_FROM_NATIVE = "r_send_message_content_from_native";

	/**
	 * Single frame listener for onFrameDataRecv; a null value drops frames, and setting a new one
	 * replaces the old.
	 */
	private static TVUEngine.DataListener dataListener;
	static{
		//load library
		System.loadLibrary("jingle_peerconnection_so");
		// Both libraries load when the class is first initialised and before native_init runs,
		// because calling a native method whose library is not yet loaded throws
		// UnsatisfiedLinkError. The block runs once per class load, so initEngine runs once
		// however many times getInstance is called.
		System.loadLibrary("tvuengine_jni");
		native_init(); //init the engine here
	}

	//singleton mode
	private TVUEngine() {
		// A WeakReference is handed over instead of this, so a reference held on the native side
		// does not by itself keep the engine reachable. The constructor is private and only
		// getInstance calls it.
		this.native_setup(new WeakReference<TVUEngine>(this));
	}

	/**
	 * get instance of TVUEngine
	 * @return TVUEngine instance
	 */
	public static TVUEngine getInstance(){
		// Builds the engine only when none exists; every later call returns the same object, so
		// setupEngine runs once per class load.
		if (null == mInstance) {
			mInstance = new TVUEngine();
		}
		return mInstance;
	}

	/**
	 * initialize env
	 * @param context application context
	 */
	public void initialize(Context context){
		// Replaces the static context on each call. It must run before native code triggers any
		// broadcast callback, since each of those calls mContext.sendBroadcast.
		mContext = context;
	}

	/**
	 * check whether receive version supported
	 * @param version local version
	 * @return true if supported, false otherwise
	 */
	public boolean isReceiveVersionSupport(String version){
		// Returns the native judgeReceiveVersionSupport answer unchanged, with no Java-side check.
		return judgeReceiveVersionSupport(version);
	}


	public native boolean judgeReceiveVersionSupport(String version);

	private static native void initEngine();
	private native void setupEngine(Object TVUEngine_this) throws IllegalStateException;
	private native long postNTPOffset();
	private native long postNTPOffsetNow();
	private native long stopLive(String rSerial, String host, byte [] portList);
	private native long startLive(String rSerial, String host, byte [] portList);
	private native int packData(byte []srcdata, byte[] dstdata);

	private native long login(String u, String p, byte [] id, byte [] sid, byte [] e);

	private native long getUserId(String username, byte [] userId, byte [] sid,
			byte [] email);

	private native long register(String u, String p, byte [] sid);

	private native long reactivate(String u, byte [] sid);

	private native long activate(String token, String email,
			byte [] sid);

	private native long bindDevice(String token, String userid, byte [] status);

	private native long forgetPassword(String email, byte [] sid);

	private native String getPeerID();

	private native boolean parseFrame(byte[] frame, int frameLen);

	public native int onRVFStart();

	private native int setBlobInfo(String blob, int videoNum);

	private native String getRList();

	private native String getRName(String peerID);

	private native String getRPeerID(String peerID);

	private native boolean initCodec();

	private native boolean releaseCodec();

	private native void resetCodec();

	private native int resampleConfig(int inputSamplerate, int inputChannel,
			int bytePerSample, int outputSamplerate, int outputChannel,
			int outputSamples);

	private native int resampleConvert(byte[] input, int inputSize);
	private native int resampleGetConvertSize();
	private native int resampleReceiveConvertData(byte[] output);
	private native void resampleClose(int handle);

	private native int setTVUMeInfo(String key, String value);

	private native void stopTransfer();

	private native void startOrStopR(String serial, int type);
	private native void setCameraStatus(int isOn);

	private native void sendAutosyncInfo(String key, String value, int flag);
	private native int getAutosyncInfo();

	private native long getCpuFeatures();

	private native void finalizeEngine();

    public final native void SetMobileConnectType(String connectType);

    public final native void changePassword(String newPassword);

    public final native void SetLogLevel(int logLevel);

    public final native void SetModeType(int modelType);

    /**
     * This method and the native_* methods that follow are one-line delegates to private natives;
     * arguments and results pass through unchanged, with no validation on the Java side.
     */
    public String native_get_peerID(){
    	return getPeerID();
    }

    public String native_get_R_list(){
    	return getRList();
    }

    public String native_get_R_name(String rSerial){
    	return getRName(rSerial);
    }

    public String native_get_R_peerID(String rSerial){
    	return getRPeerID(rSerial);
    }

    public void native_reset_codec(){
    	resetCodec();
    }

    public boolean native_init_codec(){
    	return initCodec();
    }

    public boolean native_release_codec(){
    	return releaseCodec();
    }

    public long native_getCpuFeatures(){
    	return getCpuFeatures();
    }

    public boolean native_parse_frame(byte[] frame, int frameLen){
    	return parseFrame(frame, frameLen);
    }

    public int native_set_blob_info(String blob, int videoNum){
    	return setBlobInfo(blob, videoNum);
    }

    /**
     * Delegates to the private native setTokenName, which is declared further down.
     */
    public int native_set_token_name(String tokenName){
    	return setTokenName(tokenName);
    }

    public int native_resample_config(int inputSamplerate, int inputChannel,
			int bytePerSample, int outputSamplerate, int outputChannel,
			int outputSamples){
    	return resampleConfig(inputSamplerate, inputChannel, bytePerSample, outputSamplerate, outputChannel, outputSamples);
    }

    public int native_resample_convert(byte[] input, int inputSize){
    	return resampleConvert(input, inputSize);
    }

    public int native_resample_get_convert_size(){
    	return resampleGetConvertSize();
    }

    public int native_resample_receive_convert_data(byte[] output){
    	return resampleReceiveConvertData(output);
    }

    public void native_resample_close(int handle){
    	resampleClose(handle);
    }

    public void native_start_stop_R(String rSerial, int ttlStartStop){
    	startOrStopR(rSerial, ttlStartStop);
    }

    public void native_set_camera_status(int isOpen){
    	setCameraStatus(isOpen);
    }

    public void native_send_autosync_info(String key, String json, int flag){
    	sendAutosyncInfo(key, json, flag);
    }

    public int native_get_autosync_info(){
    	return getAutosyncInfo();
    }

    /**
     * Forwards to the private native setGpsInfo declared further down, keeping the argument order.
     */
    public void native_setGpsInfo(double lat, double lng, float altitude) {
    	setGpsInfo(lat, lng, altitude);
    }

    public int native_pack_data(byte []srcdata, byte[] dstdata) {
    	return packData(srcdata, dstdata);
    }

    public void native_stop_transfer(){
		stopTransfer();
	}

	public final native String native_encoderStart(String filePath, int with, int height);

	public final native String native_encoderFrame(byte[] yuv, Camera camera);

	public final native String native_encoderFinish();

	public native boolean IsMsgPipeConnectSuccess();

    /**
     * Has no Java caller in this class and is reached through JNI; it returns LocalParseUtil's
     * decision for the given id to native code.
     */
    private static int needStopParse(int id) {
        return LocalParseUtil.getInstance().needStopParse(id);
    }

    public final native int SetPsUrl(String url, int flag);
    public final native int SetTpcUrl(String url);
    public final native int SetMsgPipeUrl(String url,int flag);
    private native int setTokenName(String tokenName);
    public final native int GetTokenInfo(String methodName,byte[] blobData);
    public final native String getRecordTime();
    public final native int getRecordTimeDuration();
    public native void ConvertNV21ToI420(byte[] nv21_src, byte[] i420_dst, int width, int height);
    public native void ConvertYV12ToI420(byte[] yv12_src, byte[] i420_dst, int width, int height, int stride);
    public native void ConvertI420ToNV12(byte[] i420_src, byte[] nv12_dst, int width, int height);
    public native void NV21ToARGB(byte[] nv21_src, byte[] argb_dst, int width, int height);
    public native void NV12ToRGB565(byte[] nv12_src, int width, int height);
    public native void YUV420SpToRBG(int[] argb, byte[] nv12, int width, int height);
    public final native int SetTokenStatus(String statusStr);
    public native long CompressBegin(int originWidth, int originHeight);
    public native int CompressBuffer(long instance, final int originWidth, byte[] yuv, int targetWidth, byte[] targetData);
    public native int CompressEnd(long instance);
    public native boolean checkSpecialScreen(byte[] nv12, int oldWidth, int oldHeight, int newWidth, int newHeight, int precent);

    public native void ConvertFromI420(byte[] i420_src, byte[] dst, int width, int height, int format);

    public native void ConvertToI420(byte[] src, byte[] i420_dst, int src_width, int src_height, int crop_x, int crop_y, int crop_width, int crop_height, int rotation, int format);
    public native void ScaleI420(byte[] src, byte[] out, int dst_width, int dst_height, int ystride, int uvstride, int interpolation);
    public void native_convertI420TOARGB(byte[] i420_y, byte[] i420_u, byte[] i420_v, byte[] argb, int width, int height){
    	convertI420TOARGB(i420_y, i420_u, i420_v, argb, width, height);
    }
    private native void convertI420TOARGB(byte[] i420_y, byte[] i420_u, byte[] i420_v, byte[] argb, int width, int height);
    public void native_convertI420ToRGB565(byte[] i420_y, byte[] i420_u, byte[] i420_v, byte[] argb, int width, int height){
    	convertI420ToRGB565(i420_y, i420_u, i420_v, argb, width, height);
    }
    private native void convertI420ToRGB565(byte[] i420_y, byte[] i420_u, byte[] i420_v, byte[] argb, int width, int height);
    public void native_control_h265_record(boolean enable){
    	controlH265Record(enable);
    }
    private native void controlH265Record(boolean enable);
    public final native void getAndroidVersionName(String androidVersion);
    public native int getMuxRate();
    /**
     * Converts in two native passes: RGB into the reusable mBgr buffer, then that buffer into the
     * caller's nv21 array. For example, a 640x480 RGB input of 921600 bytes allocates mBgr once,
     * and a later 320x240 input of 230400 bytes reuses it. A null rgb throws NullPointerException
     * at rgb.length before any native call runs.
     */
    public void rgbToNV21(byte[] rgb, int width, int height, byte[] nv21){
    	// reuse the BGR buffer while it is large enough
    	if (mBgr == null || mBgr.length < rgb.length) {
    		mBgr = new byte[rgb.length];
    	}
    	rgbToBgr(rgb, width, height, mBgr);
    	// rgbToBgr receives the height as given, but bgrToNV21 receives it negated, so a 480-row
    	// image reaches it as -480; keep this sign difference if either call is changed.
    	bgrToNV21(mBgr, width, -height, nv21);
    }
    private native void rgbToBgr(byte[] rgb, int width, int height, byte[] bgr);
    private native void bgrToNV21(byte[] bgr, int width, int height, byte[] nv21);
    public native void sendH264Frame(byte[] frameData, int frameType, long timestamp, int frameSize);
    private native void splitRecording();
    private native void startRecording();
    public void native_recording_split(){
    	splitRecording();
    }
    public void native_recording_start(){
    	startRecording();
    }
    public void native_recording_stop(){
    	stopRecording();
    }
    private native void stopRecording();
    public native String getLiveAddressByRName(String rName);
    public native void sendH265Frame(byte[] frameData, int frameType, long timestamp, int frameSize);
    public native long getTimestampForMediaMindUUID();
    public native String getFileInfo(String path);
    public native void setUUIDTimestamp(long timestamp);
    public native void parseFile(String path);
    public native int[] getOutputSpeed(int timeout);
    public native void setIsLive(boolean isLive);
    public native void setEnableStereoEncode(boolean enable);
    public native void setSerial(String serial);
    public native void setTVUPath(String outputPath);
    public native void stopParse();
    private native void sendFormatInput(int width, int height, int framerate);
    public void native_send_formatInput(int width, int height, int framerate){
    	sendFormatInput(width, height, framerate);
    }
    private native void setTInfo(String cellId, String activecell, String neighbor,String bands,String e);
    public void native_set_t_info(String cellId, String activecell, String neighbor,String bands,String wifiBand){
    	setTInfo(cellId, activecell, neighbor, bands, wifiBand);
    }
    private native void setGpsInfo(double lat, double lng, float altitude);
    public final native void UploadDeviceInfo(String serial, String wifiName, String ver);
    /**
     * Static so that the static initializer can call it before any instance exists.
     */
    private static void native_init(){
    	initEngine();
    }
    /**
     * Called only from the constructor, with a WeakReference to the engine being built.
     */
    private void native_setup(Object TVUEngine_this){
    	setupEngine(TVUEngine_this);
    }
    /**
     * Whatever the values of what, arg2 and obj, every event is rebroadcast as
     * BITRATE_UPDATE_ACTION with arg1 as the int bitrate extra, and the weak reference is not
     * read. Unlike OnMsgInCallBack, the intent carries no setPackage.
     */
    private static void postEventFromNative(Object weakTVUEngine_this, int what,
            int arg1, int arg2, Object obj) {
		Intent intent = new Intent(BITRATE_UPDATE_ACTION);
		intent.putExtra(BITRATE_FIELD, arg1);
		mContext.sendBroadcast(intent);
    }

    public int native_set_tvume_info(String key, String value)
    {
    	return setTVUMeInfo(key, value);
    }

    public long native_chat_get_info(String username, byte [] userId, byte[] sid, byte [] email)
    {
    	return getUserId(username, userId, sid, email);
    }

    /**
     * Returns the native login result unchanged, passing through the three caller-supplied arrays.
     */
    public long native_chat_login(String username, String password, byte [] userId, byte[] sid, byte [] email)
    {
    	return login(username, password, userId, sid, email);
    }

    public long native_chat_register(String username, String email, byte [] sid)
    {
    	return register(username, email, sid);
    }

    public long native_chat_resend_active_email(String email, byte [] sid)
    {
    	return reactivate(email, sid);
    }

    public long native_chat_active_by_email(String token, String email, byte [] sid)
    {
    	return  activate(token, email, sid);
    }

    public long native_chat_bind_device(String token, String userid, byte [] status)
    {
    	return  bindDevice(token, userid, status);
    }

    /**
     * Passes both URLs to setUserServiceUrl in the same order.
     */
    public void native_chat_set_url(String url, String thread_url)
    {
    	setUserServiceUrl(url, thread_url);
    }

    /**
     * Forwards errorCode as the native stopLive byte-array argument and returns its long result.
     */
    public long native_chat_stop_live(String rSerial, String multicastAddr, byte [] errorCode)
    {
    	return stopLive(rSerial, multicastAddr, errorCode);
    }

    public long native_chat_forget_password(String email, byte [] sid)
    {
    	return forgetPassword(email, sid);
    }

    public long native_post_ntp_offset()
    {
    	return postNTPOffset();
    }

    public long native_post_ntp_offset_now()
	{
		return postNTPOffsetNow();
	}

    /**
     * Forwards errorCode as the native startLive byte-array argument and returns its long result.
     */
    public long native_chat_start_live(String rSerial, String multicastAddr, byte [] errorCode)
    {
    	return startLive(rSerial, multicastAddr, errorCode);
    }

    private native void setUserServiceUrl(String url, String thread_url);
    /**
     * Calls finalizeEngine. mInstance is kept afterwards, so getInstance still returns this same
     * object.
     */
    public void native_finalize(){
    	finalizeEngine();
    }

    public void native_audio_start(){
    	startAudio();
    }

    public void native_audio_stop(){
    	stopAudio();
    }

    private native void writeMsgPipe(
    		String msg,
    		int msgLength,
    		String msgContent);
    /**
     * Forwards the message, its length and its content unchanged to writeMsgPipe.
     */
    public void native_write_msg_pipe(
    		String msg,
    		int msgLength,
    		String msgContent){
    	writeMsgPipe(msg, msgLength, msgContent);
    }
    private native void startAudio();
    private native void stopAudio();
    public final native int SetTpdsUrl(String url);
    public final native int haveActiveP2pClient();
    public final native void startWiFiP2pClient(int ownerIntent);
    public final native void stopWiFiP2pClient();
    public final native void startWiFiP2pForwarder();
    public final native void stopWiFiP2pForwarder();
    public final native void startWiFiP2pServer();
    public final native void stopWiFiP2pServer();

    /**
     * Places content, length and type in a Bundle and broadcasts it. setPackage limits delivery to
     * receivers in this app's package. It returns 0 to its caller no matter how the broadcast is
     * delivered.
     */
    private static final int OnMsgInCallBack(String content, int length, int type)
	{
    	Intent intent = new Intent(R_SEND_MESSAGE_ACTION);
    	intent.setPackage(mContext.getPackageName());
    	Bundle bundle = new Bundle();
    	bundle.putString(R_SEND_MESSAGE_CONTENT, content);
    	bundle.putInt(R_SEND_MESSAGE_LENGTH, length);
    	bundle.putInt(R_SEND_MESSAGE_TYPE, type);
    	intent.putExtras(bundle);
    	mContext.sendBroadcast(intent);
    	return 0;
	}

    /**
     * Broadcast like OnMsgInCallBack and also limited by setPackage, but with a single string
     * extra and no Bundle.
     */
    private static void postMessageFromNative(String content)
	{
    	Intent intent = new Intent(
    			R_SEND_MESSAGE_FROM_NATIVE);
    	intent.setPackage(mContext.getPackageName());
    	intent.putExtra(R_SEND_MESSAGE_CONTENT_FROM_NATIVE, content);
    	mContext.sendBroadcast(intent);
	}

    /**
     * Logs the name, then broadcasts it under T_NAME_ACTION without setPackage.
     */
    private static final void postDeviceName(String deviceName){
		Logger.debug(TAG, "postDeviceName ==> receive device name:" + deviceName);

		Intent intent = new Intent(T_NAME_ACTION);
		intent.putExtra(T_NAME_FIELD, deviceName);
		mContext.sendBroadcast(intent);
	}

    /**
     * Logs the warning, then broadcasts it under T_WARNING_ACTION without setPackage.
     */
    private static final void postWarningInfo(String warning){
		Logger.debug(TAG, "postWarningInfo ==> receive Warning:" + warning);

		Intent intent = new Intent(T_WARNING_ACTION);
		intent.putExtra(WARNING_FIELD, warning);
		mContext.sendBroadcast(intent);
	}


    /**
     * Broadcasts the int status and the name together, so a receiver gets both from one intent.
     */
    private static final void postLiveStatus(int status, String RName){

		Intent intent = new Intent(R_STATUS_ACTION);
		intent.putExtra(STATUS_FIELD, status);
		intent.putExtra(RNAME_FIELD, RName);
		mContext.sendBroadcast(intent);
	}

    /**
     * Only logs; it sends no broadcast and changes no state.
     */
    private static final void restartWifiConnection(){
    	Logger.debug(TAG, "recv restart wifi connection cmd from transporter");
	}

   /**
    * Logs the file name and broadcasts it under FRESH_G_GALLARY_ACTION.
    */
   private static final void refresh_google_gallary(String filename){
	   Logger.debug(TAG, "refresh google gallary for file:" + filename);
	   Intent intent = new Intent(FRESH_G_GALLARY_ACTION);
	   intent.putExtra(G_PATH_FIELD, filename);
	   mContext.sendBroadcast(intent);
   }

   /**
    * Reports an I-frame request as a broadcast with no extras, whereas onRequestIframe reports one
    * through a direct callback.
    */
   private static final void encoderRequestIframe(){
	   Logger.debug(TAG, "recv request for I frame");

	   Intent intent = new Intent(ENCODER_REQUEST_IFRAME);
	   mContext.sendBroadcast(intent);
   }

    /**
     * Passes all six arguments unchanged to dataListener, or drops the frame when none is set.
     */
    private static final void onFrameDataRecv(
    		byte [] frameData,
    		int frameType, 
    		int frameSize,
    		boolean isKey,
    		int width,
    		int height){
    	if(null != dataListener){
    		dataListener.receiveFrame(frameData, frameType, frameSize, isKey, width, height);
    	}
    }

    /**
     * Forwards the buffer, size and offset in that order to ifbDataListener's onFrameData.
     */
    private static final void onIFBDataRecv(byte [] frameData, int frameSize, int offset)
    {
    	if(null != ifbDataListener)
    	{
    		ifbDataListener.onFrameData(frameData, frameSize, offset);
    	}
    }

    /**
     * Video payloads go to onRecordFrame, while audio payloads (below) go to onFrame, both with
     * pts and duration as received.
     */
    private static void onRVFVideoReceive(byte [] frameData, double pts, double duration)
    {
    	if(null != mNativeRVFReceiveListener)
    	{
    		mNativeRVFReceiveListener.onRecordFrame(frameData, pts, duration);
    	}
    }

    private static void onRVFAudioReceive(byte [] frameData, double pts, double duration)
    {
    	if(null != mNativeRVFReceiveListener)
    	{
    		mNativeRVFReceiveListener.onFrame(frameData, pts, duration);
    	}
    }

    /**
     * Stream dimensions reach the listener through onSizeChanged.
     */
    private static void onRVFHeadReceive(int width, int height)
    {
    	if(null != mNativeRVFReceiveListener)
    	{
    		mNativeRVFReceiveListener.onSizeChanged(width, height);
    	}
    }

    /**
     * The parse callbacks from here to onParseEnd all go to mNativeParseReceiveListener. Each one
     * checks it for null separately, so a listener set partway through a parse receives only the
     * later calls.
     */
    private static void onParseError(String msg)
    {
		if(null != mNativeParseReceiveListener)
		{
			mNativeParseReceiveListener.onError(msg);
		}
    }

    private static void  setVideo(byte[] data,int size,int flag,boolean isKeyFrame) {
		if(null != mNativeParseReceiveListener)
		{
			mNativeParseReceiveListener.onVideoData(data, size, flag, isKeyFrame);
		}
    }

    private static void  setMediaInfo(int src_duration,int width,int heigth, double frame_rate, String videocodec, String audiocodec,int pcmSampleRate,int pcmChanel,byte[] extra, int fps) {
    	// Logs every media-info report before the listener check, so it appears in the log even
    	// when no listener is set.
    	Logger.debug("LocalParse",String.format("duration:%d, setMediaInfo: %d * %d, fps : %f, video codec : %s, audio codec: %s, sampleRate: %d, channelCount: %d, rotation: %d ",src_duration,width, heigth,frame_rate,videocodec,audiocodec,pcmSampleRate,pcmChanel,fps));
		if(null != mNativeParseReceiveListener)
		{
			mNativeParseReceiveListener.onMediaInfo(src_duration,width, heigth, frame_rate, videocodec, audiocodec,pcmSampleRate,pcmChanel,extra, fps);
		}
    }

    private static void  setAudio(byte[] data,int size,int channelCount) {
		if(null != mNativeParseReceiveListener)
		{
			mNativeParseReceiveListener.onAudioData(data, size, channelCount);
		}
    }

    /**
     * Maps the end of parsing onto the listener's onStop.
     */
    private static void onParseEnd()
    {
		if(null != mNativeParseReceiveListener)
		{
			mNativeParseReceiveListener.onStop();

		}
    }

    /**
     * Asks the registered RequestIFrameCallback for an I-frame, or does nothing when none is set.
     */
    private static void onRequestIframe(){
    	if(null != mNativeRequestIframeInterface)
    	{
    		mNativeRequestIframeInterface.requestIFrame();
    	}
    }

    /**
     * The setters below write static fields, so a value set through any instance applies to all
     * callbacks, and passing null stops delivery for that stream.
     */
    public void setDataListener(DataListener listener){
    	dataListener = listener;
    }

    public void setIfbDataListener(FrameDataListener listener)
    {
    	ifbDataListener = listener;
    }

    public void setNativeRequestIframeInterface(RequestIFrameCallback iframeCallback) {
    	mNativeRequestIframeInterface = iframeCallback;
    }

    public void setNativeRVFReceiveListener(VideoListener listener)
    {
    	mNativeRVFReceiveListener = listener;
    }

    public void setNativeParseReceiveListener(ParseCallback listener)
    {
    	mNativeParseReceiveListener = listener;
    }

}
