/*
 * Shows a help list of three rows: about, feedback and a web page. getData builds each row as a
 * map that carries its own Intent. Tapping a row reads that Intent back from the list item and
 * starts it. The options menu reuses a shared menu resource minus the help and logout items, and
 * the screen keeps an analytics session and a banner ad like the other screens.
 */
package com.cyvoria.flu2;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FLUHelp extends ListActivity {
	private AdView adview;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.help);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 
				R.layout.custom_title);
		
		// The adapter binds only the icon and title keys to row views; the intent key rides along
		// unseen in each map for onListItemClick.
		SimpleAdapter adapter = new SimpleAdapter(this,
				getData(),
				R.layout.menu_list_item,
				new String[] { "icon", "title" },
				new int[] { R.id.icon, R.id.text });

		setListAdapter(adapter);

        AdRequest rq = new AdRequest();
        adview = (AdView) findViewById(R.id.ad);
        adview.loadAd(rq);
	}
	
	/**
	 * Each row is a map with title, intent and icon keys; insertion order is display order, so
	 * position 0 opens FLUAbout, 1 FLUFeedback and 2 the browser.
	 */
	protected List<Map<String, Object>> getData() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Intent about_intent = new Intent(this, FLUAbout.class);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", getText(R.string.about));
		map.put("intent", about_intent);
		map.put("icon", R.drawable.help_about);
		data.add(map);	    

		Intent feedback_intent = new Intent(this, FLUFeedback.class);
		map = new HashMap<String, Object>();
		map.put("title", getText(R.string.feedback));
		map.put("intent", feedback_intent);
		map.put("icon", R.drawable.help_feedback);
		data.add(map);

		// An implicit view intent, so the system picks an app that handles the web address.
		Intent other_intent = new Intent(Intent.ACTION_VIEW);
		other_intent.setData(Uri.parse("http://apps.example/mobile.html"));
		map = new HashMap<String, Object>();
		map.put("title", getText(R.string.other_app));
		map.put("intent", other_intent);
		map.put("icon", R.drawable.help_other_app);
		data.add(map);

		return data;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) l.getItemAtPosition(position);
		Intent intent = (Intent) map.get("intent");
		startActivity(intent);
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		menu.removeItem(R.id.menu_help);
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

		case R.id.menu_settings:
			// CLEAR_TOP with SINGLE_TOP reuses an existing settings screen in the back stack,
			// finishing any screens above it, instead of stacking a new one.
			intent = new Intent(this, FLUSettings.class)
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
}
