/*
 * Draws one map pin per cluster of map objects and sends a tap on a pin to a profile screen or a
 * list screen. The ItemizedOverlay base calls size() and createItem(i) during populate().
 * createItem takes pin items from the items pool that updateOverlay fills, and builds new ones
 * only when the pool is empty. An item whose vip flag is set is kept in vipItem and returned by
 * nextFocus. The static EnableTap turns tap handling on or off for every instance at once.
 */
package com.priverex.android.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.priverex.android.GeoProfilesListViewActivity;
import com.priverex.android.Profile;
import com.priverex.android.profile.ProfileActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.talbenor.utils.Utils;

import java.util.Vector;

public class BaloonItemizedOverlay extends ItemizedOverlay<ProfilesClusterOverlayItem> {

	public final static int FROM_MAPSVIEW_ACTIVITY = 0;
	public final static int FROM_LOCALIZED_PROFILE_MAPVIEW_ACTIVITY = 1;
	public ProfilesClusterOverlayItem vipItem;
	/**
	 * Static, so EnableTap affects every instance, and each new instance sets it back to true.
	 */
	private static boolean mTapEnabled;
	private Vector<Vector<MapObject>> mClusteredProfiles;
	/**
	 * Pool of pin items for createItem to reuse; updateOverlay adds to it and createItem takes
	 * from the front.
	 */
	private Vector<ProfilesClusterOverlayItem> items;
	private Context mContext;
	/**
	 * Counts items built new rather than taken from the pool.
	 */
	int count;
	private int mFromWhere;

	private boolean mAll;
	private String mPath;
	/**
	 * When true, hitTest reports no hit, so no pin can be tapped.
	 */
	private boolean fake;
	
	/**
	 * Pool cap: once 30 items are kept, updateOverlay recycles the pin bitmap of each further item
	 * instead of keeping it.
	 */
	private static final int MAXCACHE = 30;

	public BaloonItemizedOverlay(int fromWhere, Context context, Drawable defaultMarker,
			Vector<Vector<MapObject>> clusteredProfiles, boolean all, boolean fake) {
		super(defaultMarker);
		mFromWhere = fromWhere;
		count = 0;
		mClusteredProfiles = clusteredProfiles;
		mContext = context;
		mAll = all;
		this.fake = fake;
		// Cache directory path that each new item uses to look up thumbnails.
		mPath = Utils.getExternalCacheDirWithReflection(mContext).getAbsolutePath();
		mTapEnabled = true;
		
		items = new Vector<ProfilesClusterOverlayItem>();
		// populate must run after mClusteredProfiles is set, because it calls size() and
		// createItem.
		populate();
	}

	public void updateOverlay(Vector<Vector<MapObject>> clusteredProfiles, boolean all) {
		//keep old items for reuse, recycle the pins of the rest
		for (int i = 0; i < size(); i++) {
			try {
				if (items.size() < MAXCACHE)
					items.add(getItem(i));
				else getItem(i).recyclePin();

			}
			catch (Exception e) { }
		}

		mClusteredProfiles = clusteredProfiles;
		mAll = all;
		// Cleared so that a VIP pin from the old clusters is not focused; createItem sets it again
		// from the new items.
		vipItem = null;
		populate();
	}

	@Override
	protected boolean hitTest(ProfilesClusterOverlayItem item,
			Drawable marker, int hitX, int hitY) {
		if (fake){
			return false;
		}
		else
			return super.hitTest(item, marker, hitX, hitY);
	}


	@Override
	protected ProfilesClusterOverlayItem createItem(int i) {
		ProfilesClusterOverlayItem ret;
		// An index past the last cluster, or an empty cluster, gives a null item.
		if ((mClusteredProfiles != null) && (mClusteredProfiles.size() > i)&& (mClusteredProfiles.elementAt(i).size() > 0)) {
			MapObject obj = mClusteredProfiles.elementAt(i).elementAt(0);

			// Degrees become microdegrees, for example latitude 45.5 becomes 45500000.
			GeoPoint eGeoPoint = new GeoPoint((int)(obj.getLocation().getLatitude()*1E6), (int)(obj.getLocation().getLongitude()*1E6));
			final float scale = mContext.getResources().getDisplayMetrics().density;
			
			if (items.size()>0){		
				// A pooled item gets the new point and cluster; resetItem only clears its image,
				// and updateItems later redraws it.
				ret = items.remove(0);
				ret.resetItem(eGeoPoint, mClusteredProfiles.elementAt(i));
			}
			else {
				count ++;
				ret = new ProfilesClusterOverlayItem(eGeoPoint, mClusteredProfiles.elementAt(i), scale, mPath, mContext.getResources());
			}
			
			// When several items are flagged, the last one created wins.
			if (ret.vip) vipItem = ret;
		}
		else {
			ret = null;
		}
		return ret;
	}

	@Override
	public ProfilesClusterOverlayItem nextFocus(boolean forward) {
		//try to make vip item appear on top
		if (vipItem != null) return vipItem;
		else return super.nextFocus(forward);
	}

	public int size() {
		// The cluster count sets how many items populate asks for.
		if (mClusteredProfiles != null) return mClusteredProfiles.size();
		else return 0;
	}

	protected boolean onTap(final int index) {
		// Acts only for an overlay made with FROM_MAPSVIEW_ACTIVITY while taps are enabled;
		// otherwise it returns false and does not consume the tap.
		if (mFromWhere == BaloonItemizedOverlay.FROM_MAPSVIEW_ACTIVITY && mTapEnabled){
			Utils.trackMedialetsEvent("map/cluster_select", mContext);
			Utils.ganalyticsTrackPage("map/cluster_select");
			// A single object, or a VIP first object, opens its profile directly, but only if that
			// object's class is exactly Profile; any other cluster opens the list.
			if ((mClusteredProfiles.get(index).size() == 1 || mClusteredProfiles.get(index).get(0).isVip()) && mClusteredProfiles.get(index).elementAt(0).getClass().equals(Profile.class)) {

				Profile p = (Profile)mClusteredProfiles.get(index).elementAt(0);
				Intent myIntent = new Intent(mContext,ProfileActivity.class);
				myIntent.putExtra("absoluteProfileId",p.absoluteProfileId);
				myIntent.putExtra("fromMap", "fromMap");
				mContext.startActivity(myIntent);

			} else {
				// Passes the cluster index and the ALL flag; in this branch the context is cast to
				// MapsViewActivity to get the result back.
				Intent myIntent = new Intent(mContext, GeoProfilesListViewActivity.class);
				myIntent.putExtra("listIndex",index);
				myIntent.putExtra("ALL", mAll);
				((MapsViewActivity)mContext).startActivityForResult(myIntent, MapsViewActivity.FROM_CLUSTER);
			}
			return true;		 
		}
		return false;

	}

	public static void EnableTap(boolean enabled){
		mTapEnabled = enabled;
	}
	//UPDATE EACH ITEM IMAGE
	public void updateItems(){
		// createAndSetMarker skips items whose marker is already drawn, so only reset or new items
		// are redrawn.
		for (int i = 0; i < size(); i++){
			getItem(i).createAndSetMarker();
		}
	}

	public void repopulate(){
		// Public entry to populate, which ItemizedOverlay declares protected.
		populate();
	}
	
}
