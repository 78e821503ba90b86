// Stand-in for the Google Maps v1 MapView: keeps center, zoom and overlays as plain state and derives the spans (Mercator, 256 px tiles) from zoom and view size; nothing is drawn or fetched.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * 360E6 / (256 << zoom));
	}

	public int getLatitudeSpan() {
		double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(center.getLatitudeE6() / 1E6) / 2));
		double half = Math.PI * getHeight() / (256 << zoom);
		return (int) (Math.toDegrees(Math.atan(Math.sinh(y + half)) - Math.atan(Math.sinh(y - half))) * 1E6);
	}
}
