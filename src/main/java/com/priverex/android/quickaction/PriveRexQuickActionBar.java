/*
 * Builds and at once shows a five-item popup, anchored to a view, for one entry of
 * GeoProfilesListViewActivity.profiles picked by firstIndex. The constructor looks the profile up,
 * gives each ActionItem an icon and, in most cases, a click listener, then adds the items to a
 * QuickAction and shows it. Details, text, gift and gallery get no listener when the profile is
 * missing or deleted. Localize always gets one, but it acts only for a non-null profile. The
 * listeners read the quickAction field, which is set only at the end of the constructor, so they
 * depend on clicks coming after construction.
 */
package com.priverex.android.quickaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.priverex.android.GeoProfilesListViewActivity;
import com.priverex.android.GiftCategoryDialog;
import com.priverex.android.MyProfile;
import com.priverex.android.Profile;
import com.priverex.android.PurchaseActivity;
import com.priverex.android.R;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.priverex.android.messages.SendMessageDialog;
import com.priverex.android.profile.GalleryActivity;
import com.priverex.android.profile.ProfileActivity;
import com.talbenor.utils.Checks;

public class PriveRexQuickActionBar {

	private Context mContext = null;
	/**
	 * Position in GeoProfilesListViewActivity.profiles; it is also forwarded to ProfileActivity as
	 * profileIndex.
	 */
	final int mFirstIndex;
	private View mAnchorView;
	private Profile mProfile;
	
	/**
	 * Public and assigned last in the constructor; every listener that dismisses the popup reads
	 * it.
	 */
	public QuickAction quickAction;
	
	final ActionItem details 	= new ActionItem();

	final ActionItem text 		= new ActionItem();
	
	final ActionItem gift 		= new ActionItem();
	
	final ActionItem localize 	= new ActionItem();
	
	final ActionItem gallery 	= new ActionItem();

	public PriveRexQuickActionBar(final Context c, final View v, final int firstIndex, final int mListListIndex) {

		mContext = c;
		mFirstIndex = firstIndex;
		mAnchorView = v;
		mProfile = null;
		try {
			// Any exception from this lookup is swallowed and leaves mProfile null, which turns
			// four of the items into icons with no action.
			mProfile = (Profile) GeoProfilesListViewActivity.profiles.elementAt(mFirstIndex);
		} catch (Exception e) {

		}
		details.setIcon(c.getResources().getDrawable(R.drawable.details_quickbar_ok));
		// Passing a null listener keeps the icon in the bar but makes a tap do nothing.
		if(mProfile == null || mProfile.isDeleted ){
			details.setOnClickListener(null);
		}else{
			details.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent i = new Intent(mContext, ProfileActivity.class);
					i.putExtra("profileIndex", mFirstIndex);
					i.putExtra("clusterIndex", 12);
					i.putExtra("fromMap", "fromMap");
					quickAction.dismiss();
					mContext.startActivity(i);
				}
			});
		}
		text.setIcon(c.getResources().getDrawable(R.drawable.text_quickbar_ok));
		if(mProfile == null || mProfile.isDeleted ){
			text.setOnClickListener(null);
		}else
		{

			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v) {
					if (mProfile != null) {
						LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Only the constructor of the dialog is called; it is handed the anchor
						// view, the profile id and the nickname, and the reference is never used
						// afterwards.
						@SuppressWarnings("unused")
						SendMessageDialog smd = new SendMessageDialog(inflater.inflate(R.layout.send_message_popup_layout, null), mAnchorView, mProfile.absoluteProfileId,
								mContext,mProfile.nickname);
						quickAction.dismiss();
					}
				}
			});
		}
		
		
		gift.setIcon(c.getResources().getDrawable(R.drawable.gift_quickbar_ok));
		if(mProfile == null || mProfile.isDeleted ){
			gift.setOnClickListener(null);
		}else{

			// Unlike the text, details and gallery actions, this listener does not dismiss the
			// popup.
			gift.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (mProfile != null) {
						LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						@SuppressWarnings({ "unused", "unchecked" })
						GiftCategoryDialog messageErrorsDialog = new GiftCategoryDialog(li.inflate(R.layout.gift_category_layout, null),
								R.style.gift_category_dialog, mContext, mProfile.absoluteProfileId, mProfile.nickname,false,"");
					}
				}
			});
			}
		final int index = mListListIndex;
		localize.setIcon(c.getResources().getDrawable(R.drawable.localize_quickbar_ok));
		// Hands the chosen profile back to the caller instead of opening a screen. It returns
		// result code 65 with the profile id and the list index, then finishes the activity, so
		// the context must be a GeoProfilesListViewActivity.
		localize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mProfile != null) {
					Intent i = new Intent();
					i.putExtra("absoluteProfileId", mProfile.absoluteProfileId);
					i.putExtra("fromClusterListIndex", index);
					quickAction.dismiss();
					((GeoProfilesListViewActivity) mContext).setResult(65, i);
					// and finish
					((GeoProfilesListViewActivity) mContext).finish();
				}
			}
		});
		
		gallery.setIcon(c.getResources().getDrawable(R.drawable.gallery_quickbar_ok));
		if(mProfile == null || mProfile.isDeleted ){
			gallery.setOnClickListener(null);
		}else{
			gallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (mProfile != null) {
						// Without gallery visibility, a dialog offers a subscription instead of
						// opening the gallery.
						if (MyProfile.getInstance().isGalleryVisible()) {
							Intent i = new Intent(mContext, GalleryActivity.class);
							i.putExtra("aPid", mProfile.absoluteProfileId);
							i.putExtra("nick", mProfile.nickname);
							i.putExtra("isDeleted", mProfile.isDeleted);
							i.putExtra("galleryImageIndex", 0);
							i.putExtra("myProfileOrNot", false);
							mContext.startActivity(i);
						} else {
							AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
							ad.setTitle(mContext.getString(R.string.no_subscription));
							ad.setMessage(mContext.getString(R.string.buy_subscription_for_gallery));
							ad.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							ad.setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Picks the purchase screen: PurchaseActivity when
									// checkInAppBilling returns false, otherwise
									// InAppBillingActivity. Both use request code 2 and
									// WHY_PARAMETER 130.
									if (!Checks.checkInAppBilling(mContext)) {
										Intent i = new Intent(mContext, PurchaseActivity.class);
										i.putExtra("PURCHASE_TARGET", 1);
										i.putExtra("WHY_PARAMETER", 130);
										((Activity) mContext).startActivityForResult(i, 2);
									} else {
										Intent in = new Intent(mContext, InAppBillingActivity.class);
										in.putExtra("PURCHASE_TYPE", 1);
										in.putExtra("LOG_WHY", "VIEW_GALLERY");
										in.putExtra("WHY_PARAMETER", 130);
										((Activity) mContext).startActivityForResult(in, 2);
									}
								}
							});
							// Showing a window for an activity that is already finishing can fail,
							// so the alert is skipped in that case.
							if (!((Activity) mContext).isFinishing()) {
								ad.show();
							}
						}
						// Runs in both branches, after the gallery starts or the alert is shown.
						quickAction.dismiss();
					}
				}
			});
		}
		
		// Created only after every listener is attached; the listeners can use this field because
		// they run only on later clicks.
		quickAction = new QuickAction(v);
		
		// The order of these calls sets the order in the bar: details, text, gift, localize,
		// gallery.
		quickAction.addActionItem(details);

		quickAction.addActionItem(text);
		
		quickAction.addActionItem(gift);
		
		quickAction.addActionItem(localize);
		
		quickAction.addActionItem(gallery);
		
		quickAction.setAnimStyle(3);
		// The same finishing check as for the alert, here guarding the popup itself.
		if (!((Activity) mContext).isFinishing()) {
			quickAction.show();
		}
			
	}
}
