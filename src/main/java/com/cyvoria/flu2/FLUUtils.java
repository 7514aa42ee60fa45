/*
 * Static helpers that pick a recent, accurate location fix, turn coordinates into a map link or a
 * readable place name, and show a notification or an alert dialog. The only shared values are the
 * log tag and the freshness window. getLocName makes blocking geocoder calls and sleeps between
 * retries.
 */
package com.cyvoria.flu2;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class FLUUtils {
	private static final String TAG = "FLU";

    /**
     * Freshness window in milliseconds used by getLastFix: 5 × 60 × 1000 = 300000.
     */
    public static final long LOCATION_UPDATE_MAX_DELTA_THRESHOLD = 5 * 60 * 1000; // 5 min

    public static String getGoogleMapUrl(Location loc, String locale) {
    	Log.v(TAG, locale);
    	// Rounds to six decimals, for example 48.1234567 × 1E6 = 48123456.7, which rounds to
    	// 48123457 and divides back to 48.123457.
    	String latitude = String.valueOf(Math.round(loc.getLatitude() * 1E6) / 1E6);
    	String longitude = String.valueOf(Math.round(loc.getLongitude() * 1E6) / 1E6);
    	String url = "http://maps.google.com/maps?q=" + latitude + ","+ longitude + "&hl=" + locale;
    	Log.v(TAG, "google map: " + url);
    	return url;
    }
    
    /**
     * Returns null when no enabled provider has a last known location.
     */
    public static Location getLastFix(LocationManager locMgr) {
        Location loc = null;

        List<String> providers = locMgr.getProviders(true);
        for (String p : providers) {
            Location l = locMgr.getLastKnownLocation(p);
            if (l != null) {
            	long now = new Date().getTime();

                boolean locationIsInTimeThreshold = (now - l.getTime()) <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;

                // The first non-null reading is copied and kept whatever its age, so a stale fix
                // is returned if nothing fresher turns up. Later updates go through set on this
                // copy.
                if (loc == null) {
                	loc = new Location(l);
                    continue;
                }
                
                boolean lastLocationIsInTimeThreshold = (now - loc.getTime()) <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;
            	
                // if we have a reading in the last 5 min, consider it for accuracy
                if (locationIsInTimeThreshold) {
                    // A fresh reading with an accuracy wins when the current pick has none or a
                    // radius no smaller. Smaller means more accurate, and ties go to the later
                    // provider.
                    if (l.hasAccuracy()) {
                        if (!loc.hasAccuracy() || ((l.getAccuracy() <= loc.getAccuracy()))) {
                        	Log.d(TAG, "More accurate: " + l.getAccuracy());
                            loc.set(l);
                            continue;
                        }
                    }

                    // A fresh reading that did not win on accuracy still replaces a pick older
                    // than the window. Readings outside the window never replace the pick.
                    if (!lastLocationIsInTimeThreshold) {
                    	Log.d(TAG, "location too old");
                    	loc.set(l);
                    }
                }
            }
        }

        return loc;
    }
    
    public static String getLocName(Context ctx, Location loc, Locale locale) {
    	String locName = "Unkown Location";
    	Geocoder coder = new Geocoder(ctx, locale);
    	
    	// Up to five attempts with a one-second sleep after each failed or empty one, so a lookup
    	// that never succeeds blocks for about five seconds and returns the default text.
    	for (int i = 0; i < 5; i++) {
    		try {
	    		List<Address> addresses = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
	    		if (addresses != null && !addresses.isEmpty()) {
	    			Address address = addresses.get(0);
	    			
	    			// Prefers all address lines joined by ", ", then the feature name, then the
	    			// street. The country is appended in every case, even onto the default text.
	    			if (address.getAddressLine(0) != null) {
	    				locName = address.getAddressLine(0);
	    				for (int j = 1; j <= address.getMaxAddressLineIndex(); j++)
	    					locName += ", " + address.getAddressLine(j);
	    			} else if (address.getFeatureName() != null)
	    				locName = address.getFeatureName();
	    			else if (address.getThoroughfare() != null)
	    				locName = address.getThoroughfare();
	    				
	    			if (address.getCountryName() != null)
	    				locName += ", " + address.getCountryName();
	    			
	    			Log.v(TAG, "Address: " + locName);
	    			
	    			// Leaving here skips the sleep after a successful lookup.
	    			break;
	    		} 
    		} catch (IOException e) {
    			Log.v(TAG, "Get location error[" + i + "]: " + e.toString());
    		}
    		// An interrupt is swallowed and the retries go on.
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// do nothing
			}
    	}
    	
    	return locName;
    }
    public static void showNotification(Context ctx, String title, String text) {
    	NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Has no ticker text and is removed once tapped, which opens FLUUpdate. Its id is the
		// layout resource id, so each call replaces the previous notification.
		Notification notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        PendingIntent intent = PendingIntent.getActivity(ctx, 0, 
                new Intent(ctx, FLUUpdate.class), 0);
        notification.setLatestEventInfo(ctx, title, text, intent);
        notificationManager.notify(R.layout.update, notification);	    	
    }
    
    public static void showAlert(Context ctx, int title, String msg, int txt, DialogInterface.OnClickListener click, boolean cancel, DialogInterface.OnCancelListener cancel_click) {
		AlertDialog.Builder alertBldr = new AlertDialog.Builder(ctx);
		// A title id of zero or less leaves the dialog untitled.
		if (title > 0)
			alertBldr.setTitle(title);
		alertBldr.setMessage(msg);
		if (click != null) { 
			alertBldr.setPositiveButton(txt, click);
			alertBldr.setCancelable(cancel);
		}
		
		// With cancel set and no cancel listener, a Cancel button is added that reuses click.
		if (cancel) {
			if (cancel_click != null)
				alertBldr.setOnCancelListener(cancel_click);
			else
				alertBldr.setNegativeButton(android.R.string.cancel, click); 
		}
		alertBldr.create().show();	    	
    }

}
