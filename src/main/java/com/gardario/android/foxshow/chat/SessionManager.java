/*
 * Holds the user id and session token in static fields shared across the process, and clears them
 * on logout. Logout also wipes the stored login preferences and the stream cache, and resets the
 * recorder status text and the current selection.
 */
package com.gardario.android.foxshow.chat;

import android.text.TextUtils;

import app.chat.engine.ChatEngine;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.stream.StreamManager;

public class SessionManager {
	private static String userId;
	private static String token;

	public static String getPeerId () {
		return TVUEngine.getInstance().native_get_peerID();
	}
	
	public static String getDeviceName () {
		String peerId = getPeerId();
		// Uses the last four characters of the peer id; for a peer id of "12345678" the name is
		// "Android_5678".
		return "Android_"+ peerId.substring(peerId.length() - 4, peerId.length());
	}
	
	public static String getUserId () {
		return userId;
	}
	
	public static void setUserId (String str) {
		userId = str;
	}
	
	public static void setEmail (String str) {
		
	}
	
	public static void setSession (String str) {
		token = str;
	}

	public static String getSession () {
		return token;
	}
	
	public static boolean isLoggedIn() {
		// Both the token and the user id must be non-null and non-empty to count as logged in.
		return !(TextUtils.isEmpty(token) || TextUtils.isEmpty(userId));
	}
	
	public static void clearSession() {
		// Empty strings fail isLoggedIn the same way null would.
		token = "";
		userId = "";
		StreamManager.getInstance().setSession(null);
		StreamManager.getInstance().clearCache();
		StreamManager.contentList=null;
	}

	public static void logout() {
		// The stored copies are cleared as well as the in-memory fields.
		ChatEngine.getPreferences().edit()
		.putBoolean("ONLINE", false)
		.putString("USERID", null)
		.putString("SESSION", null)
		.putString("rongcloud_token", null)
		.apply();
		ChatEngine.setTVUMeInfo("");

		clearSession ();
		
		// Only the recorder screen in use gets its status text reset.
		if(TvuUtils.useNewRecorder)
		{
			RecorderActivity.setSdkStatusText("N/A");
		}else
		{
			 OldRecorderActivity.setCurrentVersion("N/A");
		}
		
		// The selection is reset only when it is currently "TVUME"; any other choice is kept.
		if(SelectRView.getCurrentR().equals("TVUME"))
		{
			SelectRView.setCurrentR("N/A");
		}
	}
}
