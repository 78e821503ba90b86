// Stand-in for the Google Maps v1 ItemizedOverlay: populate() keeps the items of createItem(0..size()-1); a tap
// goes to the topmost item whose marker (bounds relative to its point) holds it; nothing is drawn.
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final List<Item> items = new ArrayList<Item>();
	private final Drawable defaultMarker;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker != null && marker.getBounds().contains(hitX, hitY);
	}

	public Item nextFocus(boolean forward) {
		return items.isEmpty() ? null : items.get(forward ? 0 : items.size() - 1);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null), at = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), at);
			Drawable marker = items.get(i).mMarker != null ? items.get(i).mMarker : defaultMarker;
			if (hitTest(items.get(i), marker, tap.x - at.x, tap.y - at.y))
				return onTap(i);
		}
		return false;
	}
}
