/*
 * Tracks the mobile data connection through telephony callbacks and turns each network type code
 * into a label ("2G", "3G", "4G", "5G" or "Unknown"). When data connects, it reports a 3G, 4G or
 * 5G label to the shared TVUEngine and reports 2G as "3G". An Unknown type is never reported.
 */
package com.gardario.android.foxshow;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.util.Logger;

public class NetworkTypeListener extends PhoneStateListener {

	/**
	 * Null until the first callback or updateNetworkType call; getNetworkType returns it as it is.
	 */
	private String networkType;
	private final String tag = NetworkTypeListener.class.getSimpleName();
	
	public NetworkTypeListener(Context ctxt) {
		super();
	}
	
	public String getNetworkType() {
		return networkType;
	}
	
	/**
	 * Any code not listed below falls to the default branch and yields Unknown.
	 */
	public void updateNetworkType(int networkTypeInt) {
		switch (networkTypeInt) {
	     case TelephonyManager.NETWORK_TYPE_1xRTT:
	     case TelephonyManager.NETWORK_TYPE_EDGE:
	     case TelephonyManager.NETWORK_TYPE_GPRS:
	     case TelephonyManager.NETWORK_TYPE_CDMA:
	     case TelephonyManager.NETWORK_TYPE_IDEN:
	    	 networkType = "2G";
	         break;
	     
	     case TelephonyManager.NETWORK_TYPE_HSDPA:
	     case TelephonyManager.NETWORK_TYPE_HSPA:
	     case TelephonyManager.NETWORK_TYPE_HSUPA:
	     case TelephonyManager.NETWORK_TYPE_EVDO_0:
	     case TelephonyManager.NETWORK_TYPE_EVDO_A:
	     case TelephonyManager.NETWORK_TYPE_UMTS:
	     case TelephonyManager.NETWORK_TYPE_HSPAP:
	     case TelephonyManager.NETWORK_TYPE_EHRPD:
	     case TelephonyManager.NETWORK_TYPE_EVDO_B:
	    	 networkType = "3G";
	         break;
	     case TelephonyManager.NETWORK_TYPE_LTE:
			 networkType = "4G";
			 break;
	     case TelephonyManager.NETWORK_TYPE_NR:
	 		 networkType = "5G";
	 		 break;
	     case TelephonyManager.NETWORK_TYPE_UNKNOWN:
	     default:
	         networkType = "Unknown";
	    } 
	}
	
    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
    	
    	Logger.debug(tag, "networkType =" + networkType);
    	switch (state) {
    	case TelephonyManager.DATA_DISCONNECTED:
			Logger.debug(tag, "disconnect");
			break;
    	case TelephonyManager.DATA_CONNECTING:
			Logger.debug(tag, "connecting");
    		break;
    	case TelephonyManager.DATA_CONNECTED:
			Logger.debug(tag, "connected, networkType=" + networkType);
    		break;
    	case TelephonyManager.DATA_SUSPENDED:
    		Logger.debug(tag, "suspended");
    		break;
    	default:
			Logger.debug(tag, "unknown:" + state);
    		break;
    	}
    	
    	// The parameter shadows the field. From here on this.networkType holds the label, which is
    	// refreshed for every state, disconnects included.
    	updateNetworkType(networkType);
    	if (state == TelephonyManager.DATA_DISCONNECTED) {
    		// A disconnect is only logged; nothing is sent to TVUEngine.
    		if (this.networkType.equals("Unknown")) {
    			return;
    		}
			Logger.debug(tag, this.networkType + " disconnect");
    	} else if (state == TelephonyManager.DATA_CONNECTED) {
    		if (this.networkType.equals("3G") || this.networkType.equals("4G") 
    				|| this.networkType.equals("5G")) {
        		TVUEngine.getInstance().SetMobileConnectType(this.networkType);
    			Logger.debug(tag, this.networkType + " connected");
    		}
    		
    		// change 2G to 3G from TVUEngine's perspective.
    		if (this.networkType.equals("2G")) {
        		TVUEngine.getInstance().SetMobileConnectType("3G");
    			Logger.debug(tag, this.networkType + " connected");
    		}
    	}
    }
}
