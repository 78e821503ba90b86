// Stand-in for the Google Maps v1 Projection: converts between map points and pixels of its MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
