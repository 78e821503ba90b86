package com.priverex.android.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

/**
 * The map of MapsViewActivity (id mapview); touch handling is in MapsViewActivity.dispatchTouchEvent.
 */
public class MyMapView extends MapView {

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
