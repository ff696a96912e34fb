/*
 * Drives a multi-party voice call screen that sits inside a web page: a shared WebView first loads
 * a blank page, then the call page, and that page talks back through "peerlist" URLs and a
 * JavaScript bridge. A peer list from the page fills livePeers and opens a native panel where
 * devices are picked, dialled through VoiceCallManager, and moved between an ongoing group and an
 * add-more group. While a call runs, a one-second Timer polls peer states off the UI thread and
 * updates counters that the panel shows. Selection flags, the peer maps and a single reused
 * confirmation dialog are shared across all these callbacks.
 */
package com.gardario.android.foxshow.webrtc;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.ConfigurationView;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.voiceengine.WebRtcAudioRecord;

public class MultiCallWebViewActivity extends AppCompatActivity {

	private static final String TAG = "TVUWebrtcWebView";

	private ProgressBar progressBar;
	private TextView contentTipView;
	private SwipeRefreshLayout refreshLayout;

	private WebView webView;
	private AppRTCAudioManager audioManager = null;

	private VoiceCallManager voiceCallManager;
	/**
	 * Holds the peer ids handed to VoiceCallManager for dialing, hang-up and state polling. It is
	 * only created in the chooser's onPeersChanged callback, so it stays null until the user has
	 * picked devices at least once.
	 */
	private LinkedList<String> ongoingPeerIds; // ongoing call peers' ids
	/**
	 * Refilled on every RefreshTask tick, on the Timer thread, by collectPeerStates.
	 */
	private LinkedList<PeerComponent> pendingCalls = new LinkedList<>();
	private Timer refreshTimer;

	private View embedCallView;
	private ExpandableListView callListView;
	private ListView deviceListView;
	private TextView hintText;
	private Button callButton;

	private boolean inCall = false;
	/**
	 * One flag per live peer, indexed in the key order of livePeers; it is recreated whenever the
	 * selection is reset, so its length tracks livePeers.size().
	 */
	private boolean[] selectedDevices;
	private Map<String, CallPeer> livePeers;
	/**
	 * Points at the map the chooser adapter reports, and the ongoing group in groupedPeers is this
	 * same map object, so adding or removing peers here changes the shown group too.
	 */
	private Map<String, CallPeer> ongoingPeers;
	private Map<String, CallPeer> addablePeers;
	private Map<String, Map<String, CallPeer>> groupedPeers;

	/**
	 * Consecutive "calling" ticks per ongoing peer; RefreshTask unboxes these values, so every
	 * ongoing peer must have an entry.
	 */
	private Map<String, Integer> peerCallCounts = new HashMap<>();

	/**
	 * A single dialog reused for every confirmation; each caller overwrites its message and both
	 * buttons before showing it.
	 */
	private AlertDialog quitDialog;
	private PeerChooserAdapter deviceAdapter;
	private CallListAdapter callAdapter;

	/**
	 * 从包含参数的URL中获取不包含参数的URL
	 */
	private String extractUrlPrefix(String url, String withoutPart) {
		// Keeps everything up to and including the first match of withoutPart, so
		// "a/tvucc/page.jsp" with "tvucc" gives "a/tvucc". Returns null for an empty url or one
		// that lacks the part.
		String result = null;
		if(!TextUtils.isEmpty(url) && url.contains(withoutPart)) {
			result = url.substring(0, url.indexOf(withoutPart) + withoutPart.length());
		}
		return result;
	}

	/**
	 * 解析peerlist字符串
	 */
	private Map<String, CallPeer> parsePeerList(String strPeerList) {
		// Returns null for null or empty input. A JSONException, such as a missing key, stops the
		// loop but still returns the peers read before it. Duplicate livePeerId values keep the
		// last entry, and because a HashMap is used, the order of the JSON array is not kept.
		Map<String, CallPeer> peerList = null;

		if(strPeerList != null && strPeerList.length() != 0) {
			peerList = new HashMap<>();

			try {
				JSONArray peers = new JSONArray(strPeerList);
				JSONObject item;
				String peerId, markName, tName;
				CallPeer callPeer;
				for(int i = 0; i < peers.length(); i++) {
					item = peers.getJSONObject(i);
					peerId = item.getString("livePeerId");
					markName = item.getString("bookmarkName");
					tName = item.getString("tName");

					callPeer = new CallPeer();
					callPeer.setMarkName(markName);
					callPeer.setTName(tName);
					callPeer.setCallCount(0);
					callPeer.setOngoing(0);
					callPeer.setCallState(0);

					peerList.put(peerId, callPeer);

					Logger.debug(TAG, "parsePeerList: peerId=" + peerId + ",markName=" + markName + ",tName=" + tName);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return peerList;
	}

	/**
	 * call js interface "removeMsgIcon"
	 */
	private void callJsRemoveMsgIcon() {
		if(webView != null) {
			webView.evaluateJavascript("removeMsgIcon();", null);
			Logger.debug(TAG, "removeMsgIcon: call js interface!");
		}
	}

	/**
	 * init the audio manager
	 */
	private void initAudioManager(Context context) {
		// Idempotent: a second call does nothing while a manager exists, and restoreAudioManager
		// clears the field so a later call can start a fresh one.
		if(audioManager != null)
			return;

		audioManager = AppRTCAudioManager.create(context, new Runnable() {
			@Override
			public void run() {
				// do nothing
			}
		});
		Logger.debug(TAG, "Initializing the audio manager...");

		audioManager.start();
	}

	/**
	 * dialing call to the specified devices
	 */
	private void dialVoiceCalls(LinkedList<String> peerIdList) {
		// When the static phoneLogin flag is false, no peer is dialled and no error is reported,
		// yet callers still mark the call as started.
		Logger.debug(TAG, "dialVoiceCalls: phone login status = " + VoiceCallManager.phoneLogin);
		// only dial when the phone is logged in
		if(VoiceCallManager.phoneLogin) {
			// start voice call scheduling
			voiceCallManager.startDialing();
			// dial the call to the specified device
			voiceCallManager.dialPeers(peerIdList);
		}
	}

	/**
	 * call js interface "resetBtnStyle(callBox)"
	 */
	private void resetCallBoxStyle() {
		if(webView != null) {
			webView.evaluateJavascript("resetBtnStyle(\"callBox\");", null);
			Logger.debug(TAG, "resetBtnStyle: call js interface!");
		}
	}

	/**
	 * call js interface "showMsgIcon"
	 */
	private void callJsShowMsgIcon() {
		if(webView != null) {
			webView.evaluateJavascript("showMsgIcon();", null);
			Logger.debug(TAG, "showMsgIcon: call js interface!");
		}
	}

	/**
	 * cancel the refresh timer for group call
	 */
	private void cancelRefreshTimer() {
		// Nulling the field lets startRefreshTimer build a new Timer, because a cancelled Timer
		// cannot be scheduled again.
		if(refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
			Logger.debug(TAG, "cancelRefreshTimer: wait Timer done successfully!");
		}
	}

	/**
	 * restore the AudioManager status
	 */
	private void restoreAudioManager() {
		if(audioManager != null) {
			audioManager.stop();
			Logger.debug(TAG, "restore audio manager");
			audioManager = null;
		}
	}

	/**
	 * construct the call page url according to alert url and session
	 */
	private String buildCallUrl() {
		// Falls back to a built-in alert page when no preference is stored, then cuts the stored
		// URL back to its "tvucc" prefix.
		String alertUrl = TVUApplication.getPrefs().getString("ALERT_URL", "http://cc.callcenter.example/tvucc/newAlertPage.jsp");
		alertUrl = extractUrlPrefix(alertUrl, "tvucc");
		// Both failure paths return null after updating the progress bar or tip view, and the
		// caller passes the result straight to loadUrl.
		if(alertUrl == null) {
			progressBar.setVisibility(View.GONE);
			Toast.makeText(this, "Oops, TVUCC Url is wrong", Toast.LENGTH_LONG).show();
			return null;
		}

		String session = SessionManager.getUserId();

		Logger.debug(TAG, "alert url:" + alertUrl);
		if(!SessionManager.isLoggedIn()) {
			progressBar.setVisibility(View.GONE);
			contentTipView.setVisibility(View.VISIBLE);
			return null;
		}

		// The session query parameter carries SessionManager's user id.
		return (alertUrl + "/mobile/index.action?pn=mb&session=" + session);
	}

	/**
	 * build shown data for more device listview
	 */
	private Map<String, Map<String, CallPeer>> buildGroupedPeers() {
		// Returns null until a peer list has been parsed.
		if(livePeers == null)
			return null;

		addablePeers = new HashMap<>();
		// Position i in selectedDevices is matched to the i-th key of livePeers, so this relies on
		// livePeers not changing between the user's selection and this call.
		List<String> originPeerIds = new ArrayList<>(livePeers.keySet());
		Map<String, Map<String, CallPeer>> groupedPeers = new HashMap<>();

		// Group keys are the localized group titles, and click handling later tells the groups
		// apart by comparing these same strings.
		groupedPeers.put(getString(R.string.str_call_ongoing_calls), ongoingPeers);
		for(int i = 0; i < selectedDevices.length; i++) {
			if(!selectedDevices[i]) {
				String peerId = originPeerIds.get(i);
				addablePeers.put(peerId, livePeers.get(peerId));
			}
		}
		groupedPeers.put(getString(R.string.str_call_add_more), addablePeers);

		return groupedPeers;
	}

	/**
	 * 挂断多路通话，并关闭音频管理器释放麦克风
	 */
	private void hangUpAndCloseAudio() {
		// Hangs up before closing the peer connection and the audio manager, so the call
		// signalling runs while the connection still exists.
		Logger.debug(TAG, "hangUpAndCloseAudio: ");
		hangUpMultiCall();
		PeerConnectionClient.close();
		restoreAudioManager();
	}

	/**
	 * hang up the call to all ongoing peers
	 */
	private void hangUpMultiCall() {
		// Releases dialing before the hang-ups and stops the state polling afterwards. The peer
		// maps are left unchanged, so callers that want a fresh panel also call resetCallState.
		Logger.debug(TAG, "hangUpMultiCall: ");
		voiceCallManager.releaseDialing();
		voiceCallManager.hangUpList(ongoingPeerIds);
		cancelRefreshTimer();
	}

	/**
	 * When no call is running, hiding the panel also discards the pending choice of devices;
	 * during a call the selection is kept. This expects livePeers to be set, which holds whenever
	 * the panel has been made visible.
	 */
	private void collapseEmbedCallView() {
		if(embedCallView.getVisibility() == View.VISIBLE) {
			embedCallView.setVisibility(View.INVISIBLE);
			if(!inCall) {
				selectedDevices = new boolean[livePeers.size()];
				deviceAdapter.resetSelection();
			}
		}

		Logger.debug(TAG, "hideEmbedCallView: js call android interface!");
	}

	/**
	 * get the ready webview and do configuration to it
	 */
	private void setupWebView() {
		// Reuses a WebView owned by one of the recorder activities, picked by
		// TvuUtils.useNewRecorder, instead of creating one.
		this.webView = TvuUtils.useNewRecorder ? RecorderActivity.getWebView() : OldRecorderActivity.getWebView();

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);

		// enable DOM storage
		webSettings.setDomStorageEnabled(true);
		// Exposes JsBridge to page scripts under the name "android".
		webView.addJavascriptInterface(new JsBridge(this), "android");
		webView.setWebChromeClient(new MultiCallChromeClient());
		webView.setWebViewClient(new MultiCallWebViewClient());
		// Loading a blank page first triggers onPageFinished, which then loads the real call URL
		// and attaches the view to refreshLayout.
		webView.loadUrl("about:blank");
	}

	/**
	 * Brings the panel back to device selection and zeroes every live peer's ongoing flag, call
	 * state and call count.
	 */
	private void resetCallState() {
		inCall = false;
		// reset all the selection flags for all live peers
		selectedDevices = new boolean[livePeers.size()];

		callButton.setText(R.string.str_prepare_call);
		callButton.setBackgroundColor(getColor(R.color.bg_call_button));
		hintText.setVisibility(View.VISIBLE);
		hintText.setText(R.string.str_call_available_devices);
		deviceListView.setVisibility(View.VISIBLE);
		callListView.setVisibility(View.GONE);

		deviceAdapter.resetSelection();

		for(String peerId : new ArrayList<String>(livePeers.keySet())) {
			livePeers.get(peerId).setOngoing(0);
			livePeers.get(peerId).setCallState(0);
			livePeers.get(peerId).setCallCount(0);
		}

		// Hands the cleared peers to the chooser adapter so the shown list matches the cleared
		// selection flags.
		deviceAdapter.setPeers(livePeers);
	}

	/**
	 * 显示退出提示框
	 */
	private void showQuitDialog() {
		// Confirming ends every call, closes the audio, and finishes the activity.
		quitDialog.setMessage(getString(R.string.str_quit_and_end_calls_tip));
		quitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		quitDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hangUpAndCloseAudio();
				finish();
			}
		});
		quitDialog.show();
	}

	/**
	 * start up refresh call information timer
	 */
	private void startRefreshTimer() {
		// Only one polling timer runs at a time. It fires at once, then every 1000 ms on its own
		// thread.
		if(refreshTimer != null)
			return;

		refreshTimer = new Timer("Timer-refreshCallList");
		refreshTimer.schedule(new RefreshTask(), 0, 1000);
		Logger.debug(TAG, "startRefreshTimer: ");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");

		setContentView(R.layout.multi_call_web_view_layout);

		//初始化Toolbar titlebar
		Toolbar myToolbar = findViewById(R.id.webview_toolbar);
		TextView title = myToolbar.findViewById(R.id.activity_toolbar_title);
		title.setText(R.string.title_activity_tvucc);
		title.setVisibility(View.VISIBLE);
		setSupportActionBar(myToolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setElevation(0.4f);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		// Created once here and reused by every confirmation prompt on this screen.
		quitDialog = new AlertDialog.Builder(this).create();
		deviceAdapter = new PeerChooserAdapter(this);
		callAdapter = new CallListAdapter(this);

		// Each change of the chooser's selection replaces ongoingPeers and ongoingPeerIds and
		// resets each chosen peer's tick count to 0, which keeps the RefreshTask lookups from
		// unboxing null.
		deviceAdapter.setListener(new PeerChooserAdapter.PeerListListener() {
			@Override
			public void onPeersChanged(Map<String, CallPeer> peers) {
				ongoingPeers = peers;
				ongoingPeerIds = new LinkedList<>(ongoingPeers.keySet());
				for(String peerId : ongoingPeerIds) {
					peerCallCounts.put(peerId, 0);
				}

				// The button shows how many peers are selected, for example 3 chosen peers are
				// formatted into str_prepare_multi_call.
				if(peers.size() > 0) {
					callButton.setText(String.format(getString(R.string.str_prepare_multi_call), peers.size()));
					callButton.setBackgroundColor(getColor(R.color.light_green));
				} else {
					callButton.setText(R.string.str_prepare_call);
					callButton.setBackgroundColor(getColor(R.color.bg_call_button));
				}
			}
		});

		embedCallView = findViewById(R.id.embed_call_view);
		embedCallView.setVisibility(View.INVISIBLE);

		callListView = (ExpandableListView) embedCallView.findViewById(R.id.call_list_view);
		callListView.setAdapter(callAdapter);
		callListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Ignores clicks while the shared dialog is already showing, so a pending prompt
				// is not rewritten.
				if(quitDialog.isShowing())
					return false;

				final String groupName = (String) parent.getExpandableListAdapter().getGroup(groupPosition);
				if(groupName.equals(getString(R.string.str_call_ongoing_calls))) {
					quitDialog.setMessage(getString(R.string.str_end_cur_call_tip));
				} else {
					quitDialog.setMessage(getString(R.string.str_add_ongoing_call_tip));
				}
				quitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				quitDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Polling stops during the change so RefreshTask does not iterate the maps
						// while they are being edited, and it is restarted at the end of this
						// handler.
						cancelRefreshTimer();

						if(groupName.equals(getString(R.string.str_call_ongoing_calls))) {
							AnalyticsTracker.getInstance().logClick("CCClickOnOngoingCalls");
							// 取消当前点击的连接
							String peerId = new ArrayList<String>(ongoingPeers.keySet()).get(childPosition);
							CallPeer callPeer = ongoingPeers.get(peerId);
							callPeer.setOngoing(0);
							callPeer.setCallCount(0);
							ongoingPeers.remove(peerId);

							// The dropped peer becomes addable again, so it can be dialled back
							// from the add-more group.
							addablePeers.put(peerId, callPeer);

							voiceCallManager.hangUp(peerId);
							if(ongoingPeerIds.contains(peerId))
								ongoingPeerIds.remove(peerId);

							peerCallCounts.remove(peerId);

							// 如果ongoing peers全部取消，则结束群呼
							if(ongoingPeers == null || ongoingPeers.size() == 0) {
								hangUpMultiCall();
								resetCallState();
								callJsRemoveMsgIcon();
								return;
							}
						} else {
							AnalyticsTracker.getInstance().logClick("CCClickOnCanAddSection");
							// 选择Addmore中当前点击进行群呼
							String peerId = new ArrayList<String>(addablePeers.keySet()).get(childPosition);
							CallPeer callPeer = addablePeers.get(peerId);
							callPeer.setOngoing(1);
							addablePeers.remove(peerId);

							ongoingPeers.put(peerId, callPeer);

							// Only the newly added peer is dialled; peers already in the call are
							// left as they are.
							LinkedList<String> peerList = new LinkedList<>();
							peerList.add(peerId);
							dialVoiceCalls(peerList);
							if(!ongoingPeerIds.contains(peerId))
								ongoingPeerIds.add(peerId);

							peerCallCounts.put(peerId, 0);
						}

						startRefreshTimer();
					}
				});

				quitDialog.show();

				return true;
			}
		});

		hintText = (TextView) embedCallView.findViewById(R.id.dialog_text2);
		deviceListView = (ListView) embedCallView.findViewById(R.id.choose_devices_list_view);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// toggle the selection flag
				selectedDevices[position] = !selectedDevices[position];
				((ImageView) v.findViewById(R.id.image_view_choose)).setImageDrawable(getDrawable(
						selectedDevices[position] ? R.drawable.voice_call_choose_light : R.drawable.voice_call_choose_grey
				));

				// The whole flag array is passed to the adapter, so the rows it redraws match the
				// toggled icon.
				deviceAdapter.setSelection(selectedDevices);
				deviceAdapter.notifyDataSetChanged();
			}
		});

		callButton = (Button) embedCallView.findViewById(R.id.btn);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.getInstance().logClick(v.getId());
				if(inCall) {
					quitDialog.setMessage(getString(R.string.str_end_all_calls_tip));
					quitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					quitDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							hangUpMultiCall();
							resetCallState();
							callJsRemoveMsgIcon();
						}
					});
					quitDialog.show();
				} else {
					// Starting needs at least one chosen peer; with none, the click does nothing.
					if(ongoingPeers != null && ongoingPeers.size() != 0) {
						inCall = true;
						callButton.setText(R.string.str_end_multi_call);
						callButton.setBackgroundColor(getColor(R.color.red));
						hintText.setVisibility(View.GONE);
						deviceListView.setVisibility(View.GONE);
						callListView.setVisibility(View.VISIBLE);

						groupedPeers = buildGroupedPeers();
						callAdapter.setData(groupedPeers);
						// The group found to be ongoing is expanded and the other is collapsed;
						// with two groups, i ^ 1 flips index 0 to 1 and 1 to 0.
						for (int i = 0; i < callAdapter.getGroupCount(); i++) {
							if(((String) callAdapter.getGroup(i)).equals(getString(R.string.str_call_ongoing_calls))) {
								callListView.expandGroup(i);
								callListView.collapseGroup(i ^ 1);
							}
						}
						// Dialing uses ongoingPeerIds, which the chooser callback filled when the
						// selection changed.
						dialVoiceCalls(ongoingPeerIds);
						startRefreshTimer();
					}
				}
			}
		});

		progressBar = findViewById(R.id.load_webview_progress);
		contentTipView = (TextView) findViewById(R.id.tv_content_tip);
		contentTipView.setVisibility(View.GONE);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		refreshLayout.setEnabled(false);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The reload happens after a 1000 ms delay. When the session is logged out, the
				// spinner is stopped by hand, because no page load will stop it.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Logger.debug(TAG, "onRefresh");
						if(SessionManager.isLoggedIn()) {
							if(webView != null) {
								webView.reload();
							}
							contentTipView.setVisibility(View.GONE);
						} else {
							refreshLayout.setRefreshing(false);
							contentTipView.setVisibility(View.VISIBLE);
						}
					}
				}, 1000);
			}
		});

		// The audio manager starts when the screen is created, before any call is dialled.
		initAudioManager(this);
		voiceCallManager = new VoiceCallManager(this);

		// Switches WebRTC audio recording on and clears web cookies before any page is loaded.
		WebRtcAudioRecord.setAudioSwitchToWebRtc(true);
		TvuUtils.clearWebCookies(this);
	}

	@Override
	public void onDestroy() {
		// Stops polling and audio on teardown, without hanging up calls that are still active.
		cancelRefreshTimer();
		restoreAudioManager();
		super.onDestroy();
		Logger.debug(TAG, "onDestroy: ");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During a call, Back asks for confirmation instead of leaving, and the event is consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK && inCall) {
			showQuitDialog();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// The toolbar Up button follows the same rule as Back during a call.
				if(inCall) {
					showQuitDialog();
					return true;
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause");
		if(quitDialog != null && quitDialog.isShowing())
			quitDialog.dismiss();

		// The shared WebView is detached and dropped on every pause, and onResume fetches and
		// configures it again through setupWebView.
		if(webView != null) {
			webView.clearHistory();
			refreshLayout.removeView(webView);
			webView = null;
			Logger.debug(TAG, "onPause: remove view!");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setupWebView();
		Logger.debug(TAG, "onResume");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop");
	}

	/*WebViewClient主要帮助WebView处理各种通知、请求事件的*/
	private class MultiCallWebViewClient extends WebViewClient {

		/**
		 * The about:blank load from setupWebView leads to the call URL load here; any other
		 * finished URL just hides the progress bar. The history is cleared after every page, so
		 * the blank page and earlier pages cannot be returned to.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.debug(TAG, "Finished loading URL: " +url);
			super.onPageFinished(view, url);
			if(!url.startsWith("about:blank")) {
				progressBar.setVisibility(View.GONE);
			} else {
				if(webView != null) {
					webView.loadUrl(buildCallUrl());

					// Adds the view only when refreshLayout holds no WebView yet, so a repeated
					// resume does not add it twice.
					if(TvuUtils.findWebView(refreshLayout) == null) {
						refreshLayout.addView(webView);
					}
				}

				refreshLayout.setEnabled(true);
			}

			refreshLayout.setRefreshing(false);
			if(webView != null) {
				webView.clearHistory();
			}

			// An open panel makes the page reset its call button style, and a running call with
			// the panel hidden makes it show the message icon.
			if(embedCallView.getVisibility() == View.VISIBLE) {
				resetCallBoxStyle();
			} else if(inCall) {
				callJsShowMsgIcon();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.debug(TAG, "onPageStarted:url="+url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			Logger.debug(TAG,"error:" + error.toString() + ", request:" +request.toString());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			Logger.debug(TAG, "shouldOverrideUrlLoading:url="+url);

			// Page links beginning with "peerlist" carry the device list and are handled here
			// instead of being loaded.
			if(url.startsWith("peerlist")) {
				try {
					String peerList;

					if(!ConfigurationView.tvuccTestStage) {
						// Drops the first 11 characters, which covers the 8-character "peerlist"
						// marker and three more, then URL-decodes the rest as UTF-8.
						peerList = URLDecoder.decode(url.substring(11, url.length()), "UTF-8");
					} else {
						// test peer list
						peerList = "[{\"livePeerId\":\"client0\",\"bookmarkName\":\"云直播\",\"tName\":\"TVU_ONEWEB00\"},{\"livePeerId\":\"client1\",\"bookmarkName\":\"云直播\",\"tName\":\"TVU_ONEWEB01\"},{\"livePeerId\":\"client2\",\"bookmarkName\":\"云直播\",\"tName\":\"TVU_ONEWEB02\"}]";
					}

					Logger.debug(TAG, "shouldOverrideUrlLoading: peerList=" + peerList);
					// If decoding throws, livePeers keeps its previous value.
					livePeers = parsePeerList(peerList);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// show the popup view for call selections
				if(livePeers != null && livePeers.size() != 0) {
					// With peers present, a running call only hides the page's message icon, while
					// an idle screen first resets the selection; either way the panel is then
					// shown.
					if(inCall) {
						callJsRemoveMsgIcon();
					} else {
						resetCallState();
					}
					embedCallView.setVisibility(View.VISIBLE);
				}
				// hangup all the calls
				else {
					// An empty or unreadable list ends a running call, but the panel and the maps
					// are left as they are.
					if(inCall) {
						hangUpMultiCall();
						inCall = false;
					}
				}
				return true;
			} else {
				// Any other navigation hides the panel and loads the URL on the UI thread, while
				// returning false.
				collapseEmbedCallView(); // webview加载url前隐藏通话界面

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Logger.debug(TAG, "shouldOverrideUrlLoading, load url:" + url);
						view.loadUrl(url);
					}
				});
				return false;
			}
		}
	}

	/*WebChromeClient主要辅助WebView处理Javascript的对话框、网站图标、网站标题等*/
	private class MultiCallChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView webView, int progress) {
			super.onProgressChanged(webView, progress);

			progressBar.setProgress(progress);
			// A full progress bar also stops the pull-to-refresh spinner.
			if(progress == 100) {
				refreshLayout.setRefreshing(false);
			}
			Logger.debug(TAG, "current progress is :" +progress);
		}
	}

	/**
	 * Runs every second on the Timer thread. Each tick collects the states of the ongoing peers
	 * and updates their counters: a peer reported as calling for 3 ticks in a row has callCount 3,
	 * and any other status resets it to 0. The panel is then redrawn on the UI thread.
	 */
	private class RefreshTask extends TimerTask {

		private int callCount;
		private CallPeer peer;

		@Override
		public void run() {
			pendingCalls.clear();
			voiceCallManager.collectPeerStates(ongoingPeerIds, pendingCalls);
			for(PeerComponent pc : pendingCalls) {
				// Ignores states for peers that were dropped from ongoingPeers after polling
				// began.
				if(ongoingPeers.containsKey(pc.getPeerId())) {
					callCount = peerCallCounts.get(pc.getPeerId());
					peer = ongoingPeers.get(pc.getPeerId());
					// The status is compared with the localized str_multi_call_calling text.
					if(getString(R.string.str_multi_call_calling).equals(pc.getStatus())) {
						callCount++;
						peerCallCounts.put(pc.getPeerId(), callCount);
						peer.setCallState(1);
						peer.setCallCount(callCount);
					} else {
						peerCallCounts.put(pc.getPeerId(), 0);
						peer.setCallState(0);
						peer.setCallCount(0);
					}
				}
			}

			// The adapter is updated only while the panel is visible, and it is passed
			// groupedPeers, which shares its ongoing group map with ongoingPeers.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 更新peer的通话状态
					if(embedCallView.getVisibility() == View.VISIBLE)
						callAdapter.setData(groupedPeers);
				}
			});
		}
	}

	/**
	 * Methods marked with JavascriptInterface are called by the page on a WebView thread, not the
	 * UI thread.
	 */
	public class JsBridge {
		Context context;

		JsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void endMultiCall() {
			// Ends the group call only when one is running. It runs directly on the calling thread
			// and leaves the panel views unchanged.
			if(inCall) {
				hangUpMultiCall();
				inCall = false;
				Logger.debug(TAG, "endMultiCall: js call android interface!");
			}
		}

		/**
		 * 隐藏通话界面，正在群呼时显示消息图标
		 */
		@JavascriptInterface
		public void hideEmbedCallView() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 取消选择框界面
					collapseEmbedCallView();
					// 如果正在进行群呼，则显示Web页面的通话控制按钮
					if(inCall)
						callJsShowMsgIcon();
				}
			});
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
		}
	}
}
