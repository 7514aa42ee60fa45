/*
 * Stand-in for the ad SDK's banner: no ad service can be reached here, so the banner is a plain
 * grey placeholder box that loads nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFF9E9E9E);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
