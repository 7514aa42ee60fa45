/*
 * Shows an about screen under a custom title bar, turns web addresses in its details text into
 * links, and loads a banner ad. An analytics session is opened in onStart and closed in onStop,
 * and the ad view is destroyed before the activity goes away.
 */
package com.cyvoria.flu2;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class FLUAbout extends Activity {
	private AdView adview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title must be requested before setContentView, which is why it comes first.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);		

		TextView v = (TextView) findViewById(R.id.about_fordetails);
        Linkify.addLinks(v, Linkify.WEB_URLS);

        AdRequest rq = new AdRequest();
        adview = (AdView) findViewById(R.id.ad);
        adview.loadAd(rq);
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
}
