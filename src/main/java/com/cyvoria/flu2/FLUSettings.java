/*
 * Shows the preference screen and turns changes into side effects: toggling auto_update schedules
 * or cancels a repeating alarm that starts FLUService, and changing update_frequency reschedules
 * it while auto updates are on. The photo size, frequency and default message rows show their
 * current values as summaries. All listeners read the default shared preferences held in
 * mSettings. The options menu drops the settings and logout items, and the screen keeps an
 * analytics session and a banner ad like the other screens.
 */
package com.cyvoria.flu2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class FLUSettings extends PreferenceActivity {
	private static final String TAG = "FLU";
    /**
     * Size value that maps to the first entry of the size array; every other number maps to the
     * second.
     */
    static final private int PHOTO_SMALL = 320;

	/**
	 * Default interval in minutes, used when update_frequency has never been set.
	 */
	private static final String UPDATE_FREQUENCY = "15";
	private SharedPreferences mSettings;
	private AdView adview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and setContentView, since a window feature must be
		// requested before content is set.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.preference_list);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	       
	    addPreferencesFromResource(R.xml.preferences);
	            
	    mSettings = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    // Auto Update
	    final CheckBoxPreference autoUpdate = (CheckBoxPreference) findPreference ("auto_update");
    	autoUpdate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	final Intent intent = new Intent(FLUSettings.this, FLUService.class);
		    	// Built the same way in both listeners, so both get an equal PendingIntent;
		    	// setRepeating replaces any alarm for it and cancel removes it.
		    	final PendingIntent pi = PendingIntent.getService(FLUSettings.this, 0, intent, 0);
		    	final AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
				if ((Boolean)newValue) {
			    	// Example: the default "15" gives 15 × 60000 = 900000 ms, so the first start
			    	// is fifteen minutes from now and then every fifteen minutes.
			    	long interval = Integer.parseInt (mSettings.getString ("update_frequency", UPDATE_FREQUENCY)) * 60000;
			    	am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
			    			SystemClock.elapsedRealtime() + interval, interval, pi);			    					    	
				} else {
					am.cancel(pi);
				}
				// Returning true lets the checkbox store the new value.
				return true;
			}
    	});
	    // Dependent preferences are disabled while the box is checked and enabled when it is
	    // cleared.
	    autoUpdate.setDisableDependentsState(true);
	    
	    // Photo size
	    final ListPreference photoSize = (ListPreference) findPreference ("photo_size");
	    photoSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	    	@Override
	    	public boolean onPreferenceChange(Preference preference, Object newValue) {
	    		try {
		    		// Example: "320" gives position 0, "640" gives 1, and a non-number throws so
		    		// the change is rejected by returning false.
		    		int position = Integer.parseInt((String)newValue) == PHOTO_SMALL ? 0 : 1;
		    		preference.setSummary(getResources().getStringArray(R.array.size)[position]);
		    		return true;
	    		} catch (NumberFormatException e) {
	    			Log.w(TAG, "NumberFormatException: " + e.getMessage());
	    			return false;
	    		}
	    	}
	    });
	    
	    try {
	    	// With no stored value the empty default throws NumberFormatException and the summary
	    	// is left unset.
	    	int position = Integer.parseInt (mSettings.getString ("photo_size", "")) == PHOTO_SMALL ? 0 : 1;
	    	photoSize.setSummary (getResources().getStringArray(R.array.size)[position]);	    	
	    } catch (NumberFormatException e) {	}
	    
	    // Update frequency
	    final ListPreference updateFrequency = (ListPreference) findPreference("update_frequency");
	    updateFrequency.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	    	public boolean onPreferenceChange(Preference preference, Object newValue) {
	    		preference.setSummary((CharSequence)newValue);

	    		// Reads the stored flag, not the checkbox, so rescheduling happens only while auto
	    		// updates are saved as on; otherwise the new frequency is picked up when the box
	    		// is next checked.
	    		final boolean autoUpdateEnabled = mSettings.getBoolean("auto_update", false);
	    		if (autoUpdateEnabled) {
			    	final Intent intent = new Intent(FLUSettings.this, FLUService.class);
			    	final PendingIntent pi = PendingIntent.getService(FLUSettings.this, 0, intent, 0);
			    	final AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			    	long interval = Integer.parseInt ((String)newValue) * 60000;			    	
			    	am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
			    			SystemClock.elapsedRealtime() + interval, interval, pi);
	    		}
				return true;
			}
	    });
	    updateFrequency.setSummary (mSettings.getString ("update_frequency", UPDATE_FREQUENCY));
	    
	    // Default message
	    final EditTextPreference defaultMessage = (EditTextPreference) findPreference("default_message");
	    // listener is a field initialised when the activity is constructed, before onCreate runs,
	    // so it is not null here even though it is declared further down.
	    defaultMessage.setOnPreferenceChangeListener(listener);
	    defaultMessage.setSummary(mSettings.getString ("default_message", ""));

        AdRequest rq = new AdRequest();
        adview = (AdView) findViewById(R.id.ad);
        adview.loadAd(rq);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		menu.removeItem(R.id.menu_settings);
		menu.removeItem(R.id.menu_logout);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		Intent intent;
		
		switch (item.getItemId()) {
		case R.id.menu_update:
			intent = new Intent(this, FLUUpdate.class);
			startActivity(intent);
			res = true;
			break;

		case R.id.menu_help:
			intent = new Intent(this, FLUHelp.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			res = true;
			break;

		default:
			break;
		}
		return res;
	}	

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getText(R.string.flurry_api_key).toString());
	}

	@Override
	protected void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
        this.adview.destroy();
		super.onDestroy();
	}	
	
	// Listen to preference change
	private final Preference.OnPreferenceChangeListener listener = 
		new Preference.OnPreferenceChangeListener() {
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	        preference.setSummary((CharSequence) newValue);
	        return true;
	    }
	};
}
