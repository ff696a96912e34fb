/*
 * Runs a background thread that follows the network location provider and passes each fix to the
 * TvuUtils coordinates, the native engine and MetaDataXmlHelper. run() checks location permission,
 * then calls initLocation() to get the manager, report the last known fix and build the listener.
 * It then prepares a Looper, asks for updates and blocks in Looper.loop() until stopThread() quits
 * that looper. Once the loop returns, run() removes the listener and the thread ends, which
 * releases the join() in stopThread().
 */
package com.gardario.android.foxshow;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.util.Logger;

public class LocationThread extends Thread {
	private String tag = "TVUGPS";
	
	LocationManager mLocMan = null;
	String provider = LocationManager.NETWORK_PROVIDER;
	private LocationListener mLocListener = null;
	private Context c = null;
	/**
	 * Volatile because run() assigns it on this thread while stopThread() reads it from the
	 * caller's thread to quit the looper.
	 */
	private volatile Handler looperHandler = null;
	private volatile boolean stopRequested = false;
	
	public LocationThread( Context context )
	{
		c = context;
	}
	
	/**
	 * A null fix, such as a missing last known location, is only logged. Otherwise latitude and
	 * longitude go to the static TvuUtils fields, and those two plus accuracy go to the native
	 * engine.
	 */
	private void handleLocation( Location loc )
	{
		if ( loc == null )
		{
			Logger.debug( tag, "No location!");
			return;
		}
		Logger.debug( tag, "Latitude: " + loc.getLatitude() + " Longitude: " + loc.getLongitude() + " Accuracy: " + loc.getAccuracy() );
		TvuUtils.latitude = loc.getLatitude();
		TvuUtils.longitude = loc.getLongitude();
		TVUEngine.getInstance().native_setGpsInfo( loc.getLatitude(), loc.getLongitude(), loc.getAccuracy() );
	}
	
	/**
	 * Removes the listener before both references are cleared. run() calls this once Looper.loop()
	 * returns.
	 */
	public void stopUpdates()
	{
		Logger.debug( tag, "deinit...");
		if ( mLocMan != null )
		{
			mLocMan.removeUpdates( mLocListener );
			mLocMan = null;
		}
		
		if  ( mLocListener != null )
		{
			mLocListener = null;
		}
	}
	
	/**
	 * Must run before requestUpdates(), which uses mLocMan and mLocListener. setLocation receives
	 * the last known fix even when it is null.
	 */
	public void initLocation()
	{
		Logger.debug( tag, "init...");
		mLocMan = (LocationManager) c.getSystemService( Context.LOCATION_SERVICE );
		Location loc = mLocMan.getLastKnownLocation( provider );
		handleLocation( loc );
		MetaDataXmlHelper.getInstance().setLocation( loc );
		
		mLocListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				handleLocation( location );
				MetaDataXmlHelper.getInstance().setLocation( location );
			} 
			
			@Override
			public void onProviderDisabled(String provider)
			{
				Logger.debug( tag, "onProviderDisabled:" + provider );
			}

			@Override
			public void onProviderEnabled(String provider)
			{
				Logger.debug( tag, "onProviderEnabled:" + provider );
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				Logger.debug( tag, "onStatusChanged:" + provider + " status:" + status );
			}			
		};
	}
	
	public void requestUpdates()
	{
		Logger.debug( tag, "request_update..." );
		try
		{
			// Asks for updates at most every 5000 ms and 10 m. With no Looper argument, callbacks
			// arrive on this thread's looper, which run() has already prepared. An
			// IllegalArgumentException is only logged.
			mLocMan.requestLocationUpdates( provider, 5000, 10, mLocListener );
		} catch (IllegalArgumentException e) 
		{
			Logger.debug( tag, "Get exception in request_update" );
		}
	}

    /**
     * Blocks the caller in join() until run() returns.
     */
    public void stopThread()
    {
        Logger.debug(tag, "Stop...");
        try
        {
            // quit this thread's looper so run() can leave Looper.loop()
            stopRequested = true;
            if ( looperHandler != null )
            {
                looperHandler.getLooper().quit();
            }
            join();
            Logger.debug(tag, "exit GPS thread finally...");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
	public void run()
	{
            // Without fine or coarse permission the thread ends at once, so nothing is registered.
            if ( ContextCompat.checkSelfPermission( c, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission( c, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED)
                {
                    return;
                }

		android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND );
		Logger.debug( tag, "run..." );
        initLocation();
        Looper.prepare();
        looperHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Logger.debug(tag, "received msg:" + msg.toString());
                }
            };
        // If stopThread() ran before looperHandler existed, it had no looper to quit. Returning
        // here keeps run() from entering a loop that nothing would end.
        if ( stopRequested )
        {
            return;
        }
        requestUpdates();

		Looper.loop();

		stopUpdates();
		Logger.debug( tag, "exit GPS thread from main loop..." );
	}
	
	@Override
	public void start()
	{
		Logger.debug( tag, "Start..." );
		super.start();
	}	

}
