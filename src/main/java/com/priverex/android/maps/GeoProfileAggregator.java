/*
 * Groups map objects into clusters whose heads lie within one pin size of each other on screen.
 * hratio and vratio turn degree differences into pixels. The limit is PIN_EDGE_LENGTH times the
 * display density. A VIP first object takes no part in clustering: it is put alone at index 0 and
 * tagged with role "V".
 */
package com.priverex.android.maps;

import com.priverex.android.Profile;

import java.util.Vector;

public class GeoProfileAggregator  {
	public static int PIN_EDGE_LENGTH = 40;

	public static Vector<Vector<MapObject>> profilesAggregator(Vector<MapObject> totalProfiles, double hratio, double vratio, float scale) {
		float realPinEdgeL = PIN_EDGE_LENGTH * scale;
		Vector<Vector<MapObject>> clusteredProfiles = null;

		// Null or empty input returns null, not an empty list.
		if (totalProfiles != null && totalProfiles.size() >= 1) {
			clusteredProfiles = new Vector<Vector<MapObject>>();

			//MAKE SURE THAT THE VIP USER IS ALONE IN ITS CLUSTER
			Vector<MapObject> zero = new Vector<MapObject>();
			clusteredProfiles.add(zero);
			// i is the first index still to place; with a VIP at 0, element 1 seeds cluster zero
			// and i starts at 2.
			int i = 1;
			if (!totalProfiles.elementAt(0).isVip()) 
				zero.add(totalProfiles.elementAt(0));
			else if (totalProfiles.size()>1){ 
				i=2;
				zero.add(totalProfiles.elementAt(1));
			}

			// The loop is skipped when every object is already placed, for example a VIP plus one
			// other gives i = 2 = size.
			if (totalProfiles.size() != i) {
				int size = totalProfiles.size();
				do {		
					MapObject object = totalProfiles.elementAt(i);		

					boolean found = false;
					for (Vector<MapObject> cluster: clusteredProfiles) {
						// Only the first object of each cluster is compared, so a cluster can grow
						// wider than one pin.
						MapObject under = cluster.elementAt(0);				

						double delta_lon_px = Math.abs(under.getLocation().getLongitude() - object.getLocation().getLongitude())*hratio;
						double delta_lat_px = Math.abs(under.getLocation().getLatitude() - object.getLocation().getLatitude()) * vratio;

						// Example: at scale 1.5 the limit is 60 px, so an object 30 px east and 70
						// px north of a cluster head starts a new cluster.
						if (delta_lon_px < realPinEdgeL && delta_lat_px < realPinEdgeL) {
							cluster.add(object);
							found = true;
							break;
						}
					}

					if (found != true) {
						Vector<MapObject> newgroup = new Vector<MapObject>();
						newgroup.add(object);
						clusteredProfiles.add(newgroup);
					}
				} while (++i < size);
			}
				// If zero stayed empty because the VIP was the only object, it is removed before
				// the VIP's own cluster goes in at index 0.
				if (totalProfiles.elementAt(0).isVip()){
					if (zero.isEmpty())
						clusteredProfiles.remove(0);
					Vector<MapObject> newgroup = new Vector<MapObject>();
					newgroup.add(totalProfiles.elementAt(0));
					((Profile)totalProfiles.elementAt(0)).role = "V";
					clusteredProfiles.add(0,newgroup);
				}
		}
		return clusteredProfiles;
	}
}
