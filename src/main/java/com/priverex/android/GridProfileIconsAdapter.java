/*
 * Shows profiles in a list where each row holds three icon slots, so row p covers items 3p to
 * 3p+2. In all mode items come from the adapter's own list mappa, filled through addAll; otherwise
 * they come from mProfilesFlirts. Each slot shows a rounded thumbnail with star, online and heart
 * overlays plus a message or gift badge, and queues missing thumbnails for download. Photo taps go
 * to MainActivity with an index into mProfilesAll, while list rows themselves are disabled.
 */
package com.priverex.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverex.android.maps.MapObject;
import com.talbenor.utils.BitmapUtils;

import java.util.Collection;
import java.util.Vector;

public class GridProfileIconsAdapter extends ProfileIconsAdapter implements android.view.View.OnClickListener{
	public int currentPosition;
	private Vector<MapObject> mappa=new Vector<MapObject>();
	/**
	 * Overlay bitmaps decoded once in the constructor and reused for every slot.
	 */
	private Bitmap thestar,presenceOnline,hasFlirt;
	private Context mContext;
	public GridProfileIconsAdapter(LayoutInflater layoutInflater,int rowLayout,boolean all,Handler oldA,Resources mRes,String mCacheDir,Context context) {
		super(layoutInflater, rowLayout,all,oldA,mRes,mCacheDir,context);
		thestar=BitmapFactory.decodeResource(mRes,R.drawable.star);
		presenceOnline=BitmapFactory.decodeResource(mRes,R.drawable.big_presence_online);
		hasFlirt=BitmapFactory.decodeResource(mRes,R.drawable.heart);
		mContext = context;
	}
	

	
	@Override
	synchronized public void addAll(Collection<MapObject> toAddProfiles){
		// In all mode, whenever mappa is empty the incoming batch loses its first element if that
		// one is a VIP; otherwise the batch is appended whole. super always receives the
		// unfiltered collection.
		if (mAll) {
			Vector<MapObject> mappatmp = new Vector<MapObject>(toAddProfiles);
			if (mappa.isEmpty()) {
				if (mappatmp.size() >0 && mappatmp.elementAt(0).isVip())
					mappatmp.remove(0);
			}
			mappa.addAll(mappatmp);
		}
		super.addAll(toAddProfiles);
	}

	@Override
	public Object getItem(int position) {
		// METODO CHE RESTITUISCE l'OGGETTO A PARTIRE DALLA POSIZIONE DELLA VIEW
		return mAll ? mappa.elementAt(position) : mProfilesFlirts.elementAt(position);
	}
	
	@Override
	public long getItemId(int position){
		// METODO CHE RESTITUISCE l'ID DALLA POSIZIONE DELLA VIEW
		return mAll ? (mappa.size()>position? (mappa.get(position)!=null? mProfilesAll.indexOf(mappa.get(position)):-1):-1):position;
	}
	
	@Override
	synchronized public void clear(){
		// Clear list
		mappa.clear();
		super.clear();
	}
	
	/**
	 * Fills one slot of a row; index 0 to 2 picks the slot, so row 2, slot 1 shows item 7. The
	 * view holder is built once per slot view and cached in its tag, and the photo's tag holds the
	 * item index for onClick. Slots past the end turn INVISIBLE and keep their old content.
	 */
	private void createView(View row,int position,int index){
			// Fill a row into the list
			ProfileIconTag tag;
			if (row.getTag()!=null)
				tag=(ProfileIconTag)row.getTag();
			else {
				tag=new ProfileIconTag();
				tag.nick = (TextView) row.findViewById(R.id.ProfileNickTextView);
				tag.photo = (ImageButton) row.findViewById(R.id.ProfileImageView);
				tag.photo.setFocusable(false);
				tag.photo.setFocusableInTouchMode(false);
				tag.photo.setOnClickListener(this);
				tag.messageUnread = (ImageView) row.findViewById(R.id.MessageUnreadImageView);
				tag.nick.setFocusable(false);
				tag.nick.setFocusableInTouchMode(false);
				row.setTag(tag);
			}
			Profile prof=null;
			if (mAll) {
				if (mappa.size()>position*3 + index) {
					prof=(Profile) mappa.elementAt(position*3+index);
					row.setVisibility(View.VISIBLE);
					tag.photo.setTag(position*3+index);
				}
				else
					row.setVisibility(View.INVISIBLE);
			}
			else {
				if (mProfilesFlirts.size()>position*3 + index) {
					tag.photo.setTag(position*3+index);
					prof= (Profile) mProfilesFlirts.elementAt(position*3+index);
				
					row.setVisibility(View.VISIBLE);
				}
				else
					row.setVisibility(View.INVISIBLE);
			}

			if (prof!=null) {
				
				byte[] thumb=prof.getThumb(mCacheDir);
				if (thumb==null){	// VAI A GETIMAGE
					// A missing thumbnail is queued in photoDownloads and notifyAll is called on t
					// while holding its lock, as notifyAll requires; the slot then shows the
					// all_big placeholder.
					photoDownloads.add(prof);
					synchronized (t) {
						t.notifyAll();
					}
				}
				if (thumb!=null) {
					
					Bitmap bmp = null;
					// A decode failure, including OutOfMemoryError, leaves bmp null, and the photo
					// keeps whatever it showed before.
					try {
						// transform bmp
						bmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
					} catch(Exception e){
						System.gc(); // " You should never call gc() because it will not immediately do anything, and probably won't do anything at all. It just makes suggestion to jvm..LOL
					} catch (OutOfMemoryError e) { 
						System.gc(); // " You should never call gc() because it will not immediately do anything, and probably won't do anything at all. It just makes suggestion to jvm..LOL
					} 
					Bitmap bmp2=null,bmp3=null,bmp4=null;
					if (bmp!=null){
						bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
						
						if (prof.isGoldies())
							bmp2=thestar;
						if (prof.getStatusOnline())
							bmp3=presenceOnline;
						// The heart overlay is drawn only when there is no new-message badge.
						if (prof.getHasFlirt() && !prof.pstatus.hasNewMessage)
							bmp4=hasFlirt;
						
						// trasforma il BMP in un'immagine arrotondata 
						tag.photo.setBackgroundColor(Color.TRANSPARENT);
						tag.photo.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bmp,bmp2,bmp3,bmp4,mResources));
						// The decoded bitmap is recycled once the rounded version has been set on
						// the button.
						bmp.recycle();
					}
				}
				else {
					tag.photo.setImageBitmap(null);
					
					tag.photo.setBackgroundResource(R.drawable.all_big);
				}
				// Badge choice: a new message, with or without a gift, shows messaggio_alert; a
				// gift alone shows gift_alert; neither hides the badge with GONE.
				if (prof.pstatus.hasNewMessage && !prof.pstatus.hasNewGift) {
					tag.messageUnread.setVisibility(View.VISIBLE);
					tag.messageUnread.setBackgroundResource(R.drawable.messaggio_alert);
				}
				else if (prof.pstatus.hasNewGift && !prof.pstatus.hasNewMessage) {
					tag.messageUnread.setVisibility(View.VISIBLE);
					tag.messageUnread.setBackgroundResource(R.drawable.gift_alert);
				}
					
				else if (prof.pstatus.hasNewGift && prof.pstatus.hasNewMessage) {
					tag.messageUnread.setVisibility(View.VISIBLE);
					tag.messageUnread.setBackgroundResource(R.drawable.messaggio_alert);
				}
				else
					tag.messageUnread.setVisibility(View.GONE);
				tag.nick.setText(prof.nickname);
				
			}
	}
		
	// può essere profilo OR(?) Flirts
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			// Get row view
			row = mLayoutInflater.inflate(R.layout.main_row, null);
		View row_i=row.findViewById(R.id.profile_icon0);
		createView(row_i,position,0);
		row_i=row.findViewById(R.id.profile_icon1);
		createView(row_i,position,1);
		row_i=row.findViewById(R.id.profile_icon2);
		createView(row_i,position,2);

		row.setFocusable(false);
		row.setFocusableInTouchMode(false);				
		currentPosition=position;
		return row;
	}
	@Override
	public int getCount() {
		// Row count is the item count divided by three, rounded up: 7 items give 3 rows, 6 give 2.
		return mAll ? (mappa.size()%3==0 ? mappa.size()/3 : mappa.size()/3 + 1) : (mProfilesFlirts.size()%3==0 ? mProfilesFlirts.size()/3 : mProfilesFlirts.size()/3 + 1);
	}
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// False for every position, so the list ignores row clicks; taps arrive through onClick on
		// the photo buttons, which were made unfocusable for the same reason.
		return false;
	}



	@Override
	public void onClick(View v) {
		// The tag is the item index set in createView. In all mode it is mapped to the profile's
		// index in mProfilesAll and passed as both position and id; the cast requires the
		// adapter's context to be a MainActivity.
		Integer i = (Integer) v.getTag();
		if (mAll) {
			Profile p = (Profile) mappa.elementAt(i);
			if (p!=null)
				((MainActivity)mContext).onItemClick(null, null, mProfilesAll.indexOf(p), mProfilesAll.indexOf(p));
		}
		else
			((MainActivity)mContext).onItemClick(null, null, i, i);
		
	}

}
