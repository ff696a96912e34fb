/*
 * Polls the shared location from MetaDataXmlHelper and, whenever a different Location object
 * appears, turns it into an address, trying Google when Play services report SUCCESS and Baidu
 * when that yields nothing. A found address is written back through setAddress. Only the
 * stopRequested flag ends the loop; interrupts during sleeps are logged and ignored.
 */
package com.gardario.android.foxshow;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.gardario.android.foxshow.util.Logger;

public class ReverseGeocodeThread extends Thread{
	private Location lastLocation;
	private Location currentLocation;
	private volatile boolean stopRequested = false;
	
	public void requestStop() {
		stopRequested = true;

		try {
			// Waits at most 20 ms, so the thread may still be running when this returns; it exits
			// at the next loop check.
			join(20);
			Logger.debug("TVUReverseGeocode", "exit reverse geocode thread");
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			ex.printStackTrace();
		}
			
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		Thread.currentThread().setName("reverse geocoding");
		
		while (!stopRequested) {
			currentLocation = MetaDataXmlHelper.getInstance().getLocation();

			if (currentLocation == null) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				continue;
			}
			
			// Compares object identity, so a new Location with equal coordinates is geocoded
			// again.
			if (currentLocation ==  lastLocation) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				continue;
			}
			
			String address = null;
			//Do reverse geocode
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(TVUApplication.getAppContext()) == ConnectionResult.SUCCESS) {
				address = ReverseGeocoder.getGoogleAddress(currentLocation);
				Logger.debug("TVUReverseGeocode", "rever_geocode by google map is " + address);
			}
			if(TextUtils.isEmpty(address)) {
				address = ReverseGeocoder.getBaiduAddress(currentLocation);
				Logger.debug("TVUReverseGeocode", "rever_geocode by baidu map is " + address);
			}
			// lastLocation advances only on success, so a failed lookup retries the same location
			// after a one second pause.
			if(!TextUtils.isEmpty(address)) {
				lastLocation = currentLocation;
				MetaDataXmlHelper.getInstance().setAddress(address);
			}
			else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}				
			}
		} //end of while
	}
	
	@Override
	public void start() {
		Logger.debug("TVUReverseGeocode", "start reverse geocode thread");
		// Clears any earlier stop request so the loop can run after start.
		stopRequested = false;
		super.start();
	}

}
