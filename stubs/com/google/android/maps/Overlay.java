// Stand-in for the Google Maps v1 Overlay: the type of a MapView's overlays; nothing is drawn.
package com.google.android.maps;

public abstract class Overlay {

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
