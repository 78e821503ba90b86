// Stand-in for the Google Maps v1 MapView: keeps center, zoom and overlays as plain state and derives the spans and
// the projection (Mercator, 256 px tiles) from zoom and view size; a tap goes to the overlays, topmost first;
// nothing is drawn or fetched.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Lays out no children, where the real view places its child views by their
	 * MapView.LayoutParams.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	/**
	 * No zoom controls appear, whatever the flag.
	 */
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

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				out = out == null ? new Point() : out;
				out.set((int) Math.round(x(in) - x(center) + getWidth() / 2.0), (int) Math.round(y(in) - y(center) + getHeight() / 2.0));
				return out;
			}

			public GeoPoint fromPixels(int px, int py) {
				double wx = (px - getWidth() / 2.0 + x(center)) / world(), wy = (py - getHeight() / 2.0 + y(center)) / world();
				return new GeoPoint((int) Math.round(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))) * 1E6), (int) Math.round((wx - 0.5) * 360E6));
			}
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A drag never pans the map; only a press and release less than 10 px apart counts, as a
		// tap.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(ev.getX() - downX) < 10 && Math.abs(ev.getY() - downY) < 10) {
			GeoPoint p = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).onTap(p, this))
					break;
		}
		return true;
	}

	private double world() {
		return 256.0 * (1 << zoom);
	}

	private double x(GeoPoint p) {
		return (p.getLongitudeE6() / 360E6 + 0.5) * world();
	}

	private double y(GeoPoint p) {
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.getLatitudeE6() / 1E6) / 2)) / (2 * Math.PI)) * world();
	}
}
