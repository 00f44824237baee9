/*
 * Stand-in for the ad service's banner view, so that the screens that carry a banner run. It is
 * an empty view: loadAd shows nothing and calls no server.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
