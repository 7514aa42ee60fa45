/*
 * Runs one location post per start. onStart registers location listeners and posts mRunnable to a
 * private handler thread, which checks the auto_update setting and a restored session, reads the
 * last fix, and posts a place name, map link and default message to the feed. Every path ends in
 * stopSelf, and onDestroy then removes the location updates, drops pending runs, stops the
 * thread's looper and closes the analytics session. updateStatus stores each outcome as a time and
 * success flag in shared preferences, and failures also raise an error notification.
 */
package com.cyvoria.flu2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FLUService extends Service {
	private static final String TAG = "FLU";
	private LocationManager mLocationManager;
	private Handler mHandler;
	/**
	 * Runs on the handler thread made in onCreate, so the blocking feed request stays off the main
	 * thread.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(FLUService.this);
			
			// If auto updates were turned off after the alarm was set, the service stops without
			// posting or touching the stored status.
			if (!prefs.getBoolean("auto_update", false)) {
				FLUService.this.stopSelf();
				return;
			}
			
			FLUSession session = FLUSession.restore(FLUService.this);
			// A null session means no saved login; this is recorded as a failed update and
			// reported before stopping.
			if (session == null) {
				Log.v(TAG, "Session not connected");
				FLUService.this.updateStatus(false);
				FLUService.this.showErrorNotification("Facebook not logged in");
				FLUService.this.stopSelf();
				return;
			}
			
			long start = System.currentTimeMillis();
			Log.v(TAG, "Get last fix");
			Location loc = FLUUtils.getLastFix(mLocationManager);
			if (loc != null) {
	            String message = prefs.getString ("default_message", "");
	            String locale = getResources().getConfiguration().locale.toString();
	            String locationName = FLUUtils.getLocName(
	            		FLUService.this, loc, 
	            		getResources().getConfiguration().locale);
	            Bundle params = new Bundle();
	            params.putString("name", locationName);
	            params.putString("link", FLUUtils.getGoogleMapUrl(loc, locale));
	            params.putString("message", message);
	            try {
		            String response = session.getFb().request("me/feed", params, "POST");
		            Log.d(TAG, "Response: " + response.toString());
		            try {
		                JSONObject json = Util.parseJson(response);
		                // A reply counts as a post only when it parses as JSON with an id; a
		                // missing id throws JSONException and is recorded as failure.
		                final String post_id = json.getString("id");
		    			Log.v(TAG, "post_id: " + post_id);
		                FLUService.this.updateStatus(true);
		            } catch (JSONException e) {
		                Log.e(TAG, e.getMessage());
		                FLUService.this.updateStatus(false);
		                FLUService.this.showErrorNotification(e.getMessage());
		            } catch (FacebookError e) {
		            	Log.e(TAG, "FacebookError: " + e.getMessage());
		                FLUService.this.updateStatus(false);
		                FLUService.this.showErrorNotification(e.getMessage());
		            }
	            } catch (FileNotFoundException e) {
	                Log.e(TAG, e.getMessage());
	                FLUService.this.updateStatus(false);
	                FLUService.this.showErrorNotification(e.getMessage());
	            } catch (MalformedURLException e) {
	                Log.e(TAG, e.getMessage());
	                FLUService.this.updateStatus(false);
	                FLUService.this.showErrorNotification(e.getMessage());
	            } catch (IOException e) {
	                Log.e(TAG, e.getMessage());
	                FLUService.this.updateStatus(false);
	                FLUService.this.showErrorNotification(e.getMessage());
	            }
			} else {
            	// No fix is recorded as a failed update too, with the no_location text as the
            	// notice.
            	String errMsg = getResources().getString(R.string.no_location);
            	FLUService.this.showErrorNotification(errMsg);
            	FLUService.this.updateStatus(false);
			}
			
			long timeUsed = System.currentTimeMillis() - start;
			Log.v (TAG, "Time used: " + timeUsed);
			FLUService.this.stopSelf();
		}	
	};

	/**
	 * Callbacks are empty, so updates delivered here are dropped; the runnable reads its fix
	 * through FLUUtils.getLastFix, and onDestroy removes this same listener.
	 */
	private LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) { }
		
		@Override
		public void onProviderDisabled(String provider) { }
		
		@Override
		public void onProviderEnabled(String provider) { }
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started, as by the alarm
		// FLUSettings schedules.
		return null;
	}
	
	@Override
	public void onCreate() {
		// A dedicated looper thread lets mRunnable block on network I/O; onDestroy quits this
		// looper to end the thread.
		HandlerThread handlerThread = 
			new HandlerThread ("FLUService");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
		Log.v(TAG, "service created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

        mLocationManager.removeUpdates(mListener);
        mHandler.removeCallbacks(mRunnable);
        mHandler.getLooper().quit();
        FlurryAgent.onEndSession(this);
        Log.v(TAG, "Service destroyed");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
        FlurryAgent.onStartSession(this, getText(R.string.flurry_api_key).toString());
        // The boolean from enableLocation is not used; with no provider enabled the runnable still
        // runs.
        enableLocation();
		mHandler.post(mRunnable);
		Log.v(TAG, "Service started");
	}
	
	private boolean enableLocation() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers; each gets updates with zero minimum
		// time and distance.
		List<String> providers = mLocationManager.getProviders(true);
        if (providers.isEmpty() == false) {
			for(String provider : providers ) {
				mLocationManager.requestLocationUpdates(
						provider, 0, 0, mListener);					
			}		
			return true;
        } else {
            Log.w(TAG, "No location provider enabled");
			return false;
        }
	}
	
	/**
	 * Records the time of this attempt and its outcome under last_update_time and
	 * last_update_success; commit writes synchronously, and every caller is on the handler thread.
	 */
	private void updateStatus(boolean success) {
		final long update_time = System.currentTimeMillis();
		
        final Editor edit = PreferenceManager
        		.getDefaultSharedPreferences(FLUService.this)
        		.edit();
		edit.putLong ("last_update_time", update_time);
		edit.putBoolean ("last_update_success", success);
		edit.commit();
	}

	private void showErrorNotification(String msg) {
		FLUUtils.showNotification(this, 
				getResources().getString(R.string.error),
				msg);
	}
}
