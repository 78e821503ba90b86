// Stand-in for the AdMarvel AdMarvelView: a plain "Ad" placeholder; no ad is requested or shown.
package com.admarvel.android.ads;

import android.content.Context;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends TextView {

	public AdMarvelView(Context context) {
		super(context);
		setText("Ad");
	}

	public void requestNewAd(Map<String, String> targetParams) {
	}

	public void setDisableAnimation(boolean disable) {
	}
}
