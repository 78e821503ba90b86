/*
 * Shows a dialog where the user picks a gift category, then a gift, and sends that gift to another
 * profile after a confirmation. The category and gift lists come from a serialized array in the
 * cache directory. When that file is missing or unreadable, a background thread makes two network
 * requests and writes the built array back to the file. A second thread waits on a shared lock for
 * icon URLs queued by the loading thread and by drawGifts, downloads each one not yet cached, and
 * posts a redraw of the chosen category to the UI thread. Sending runs in an AsyncTask whose
 * response code decides between closing the dialog, showing a buy offer or showing a message;
 * stopping the dialog wakes the icon thread so it exits.
 */
package com.priverex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priverex.android.bundle.BundleGift;
import com.priverex.android.bundle.GiftCategory;
import com.priverex.android.messages.ConversationActivity;
import com.priverex.android.messages.MessagesHolder;
import com.priverex.android.profile.ProfileActivity;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Vector;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on both category tabs and gift tiles; the Integer tag on each view tells the
 * two kinds apart.
 */
public class GiftCategoryDialog extends Dialog implements View.OnClickListener {
	/** Parameters for sending a gift */
	public static class SendGiftParams {
		/**
		 * Passed as the first argument of the send request.
		 */
		public String apid;
		/**
		 * Gift id; it is sent with the request and also formatted into the metrics page paths.
		 */
		public int bundle;
	}

	/***
	 * 
	 * AsyncTask class for sending the gift of the user
	 * 
	 */
	private class SendGiftAsyncTask extends
			AsyncTask<SendGiftParams, Void, JSONObject> {

		/**
		 * Runs off the UI thread and reads only params[0]. It returns null when the request throws
		 * an IOException (MalformedURLException included), and onPostExecute turns a null into a
		 * retry-later toast.
		 */
		protected JSONObject doInBackground(SendGiftParams... params) {
			JSONObject response = null;
			try {
				// send metrics
				Utils.trackMedialetsEvent(
						String.format(
								"profile/gift/%d/send",
								params[0].bundle), mContext);
				Utils.ganalyticsTrackPage(String.format(
						"profile/gift/%d/send",
						params[0].bundle));
				// actually send the request
				response = Requests.doSEND_GIFTRequest(params[0].apid,
						params[0].bundle, getContext().getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		/**
		 * Runs on the UI thread. The progress dialog is dismissed only while the activity is not
		 * finishing, because touching windows of a finishing activity can fail.
		 */
		@Override
		protected void onPostExecute(JSONObject response) {

			// dismiss the progress dialog
			if (!((Activity) mContext).isFinishing())
				mPd.dismiss();

			// decide what action to take
			if (response != null) {
				// The code returned here selects the branch below: -1 sent, 0 commercial offer, 1
				// coins offer, and 2, 8 or 9 the response's own message; any other code does
				// nothing.
				int problem = Utils.checkErrorInResponse(response);
				switch (problem) {
				case -1:

					// gift sent
					if (mIsConversation) {
						// In a conversation the gift counts as a new message. The dialog closes,
						// both static open flags are cleared and the conversation's progress
						// starts; a ClassCastException is caught when mContext is some other
						// activity.
						MessagesHolder.mNewMessageSent = true;
						GiftCategoryDialog.this.dismiss();
						ProfileActivity.giftsOpen = false;
						ConversationActivity.giftsOpen = false;
						try {
							((ConversationActivity) mContext)
									.startPBFromDialog();
						} catch (ClassCastException cce) {
							cce.printStackTrace();
						}

					} else {
						// Title and message come from the response; if a key is missing, the
						// unread values stay null and the alert is still shown.
						String alertTitle = null, alertMessage = null;
						try {
							alertTitle = response.getString("alertTitle");
							alertMessage = response
									.getString("alertMessage");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						MessagesHolder.mNewMessageSent = true;
						GiftCategoryDialog.this.dismiss();
						ProfileActivity.giftsOpen = false;
						ConversationActivity.giftsOpen = false;
						showDialog(alertTitle, alertMessage);
					}
					break;
				// The arguments depend on the source string given to the constructor; the
				// commercial offer passes 1 as the second argument.
				case 0:
					// show buy dialog with the commercial offer
					if (fromActivity == "ProfileActivity"){
						Utils.showBuyDialog(
								mContext,
								1,
								"COMMERCIAL_OFFER_DISCLAIM",
								"GIFT_DETAIL", false,
								155, response);
					}
					if (fromActivity == "ConversationActivity"){
						Utils.showBuyDialog(
									mContext,
									1,
									"COMMERCIAL_OFFER_DISCLAIM",
									"GIFT_CONVERSATION", false,
									156, response);
					}
					if (fromActivity == ""){
						Utils.showBuyDialog(
								mContext,
								1,
								"",
								"", false,-1, response);
					}						
					break;
				// Same source-dependent choice as case 0, but the coins offer passes 0 as the
				// second argument.
				case 1:
					// show buy dialog with the coins offer
					if (fromActivity == "ProfileActivity"){
						Utils.showBuyDialog(
								mContext,
								0,
								"COINS_OFFER_DISCLAIM",
								"GIFT_DETAIL", false,
								155, response);
					}
					if (fromActivity == "ConversationActivity"){
						Utils.showBuyDialog(
								mContext,
								0,
								"COINS_OFFER_DISCLAIM",
								"GIFT_CONVERSATION", false,
								156, response);
					}
					if (fromActivity == ""){
						Utils.showBuyDialog(mContext, 0, "", "", false,-1, response);
					}
					
					break;
				case 2:
					// show error dialog
					try {
						showDialog("", response.getString("message"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Handled like code 2; if the response has no message key, nothing is shown.
				case 8:
				case 9:
					try {
						showDialog("", response.getString("message"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			} else {
				// A null response means the request itself failed, so no server message is
				// available.
				Utils.showCustomizedToast(mContext, mContext
						.getString(R.string.failed_try_again_later), 10000);
			}
		}

	}

	/**
	 * Internal class to load information about the gifts
	 *
	 */
	private class LoadGiftsThread extends Thread {
		
		/**
		 * Raw arrays from the category and gift requests, filled at the start of run.
		 */
		JSONArray categoriesJson = null, giftsJson = null;
		
		public LoadGiftsThread() {
		}
		
		/**
		 * Both requests run on this thread, and views are touched only through mHandler posts.
		 * Missing or empty arrays give a retry-later alert and hide the spinner. Otherwise the
		 * categories are built, gifts are attached to them, and the result is drawn and saved.
		 */
		public void run() {
			categoriesJson = Requests
					.doGET_BGIFT_CATRequests(getContext().getApplicationContext());
			giftsJson = Requests
					.doGET_BGIFTRequests(null, -1, getContext().getApplicationContext());
			
			if (categoriesJson == null || giftsJson == null ||
					categoriesJson.length() == 0 || giftsJson.length() == 0) {
				// Runs on the UI thread; the alert is skipped when the activity is finishing, but
				// the spinner is hidden either way.
				mHandler.post(new Runnable() {

					@Override
					public void run() {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder
								.setMessage(
										mContext.getResources()
												.getString(
														R.string.failed_try_again_later))
								.setPositiveButton(
										mContext
												.getResources()
												.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						if (!((Activity) mContext).isFinishing())
							alert.show();
						progress.setVisibility(View.GONE);
					}
				});
			} else if (categoriesJson.toString().trim().equals("")
					|| giftsJson.toString().trim().equals("")) {
				// Arrays whose string form trims to empty get the same alert and spinner handling.
				mHandler.post(new Runnable() {

					@Override
					public void run() {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder
								.setMessage(
										mContext.getResources()
												.getString(
														R.string.failed_try_again_later))
								.setPositiveButton(
										mContext
												.getResources()
												.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						if (!((Activity) mContext).isFinishing())
							alert.show();
						progress.setVisibility(View.GONE);
					}
				});
			} else {
				// One slot per category. A slot whose JSON fails to parse stays null, and the null
				// check below keeps gifts from being attached to it.
				mCategoriesArray = new GiftCategory[categoriesJson.length()];
				JSONObject categoryJson;

				// first parse gifts JSON
				BundleGift mBundleGift = new BundleGift(giftsJson);

				// Each pass parses one category, then scans the whole sorted gift list for gifts
				// with that category's code.
				for (int i = 0; i < categoriesJson.length(); i++) {
					try {
						categoryJson = categoriesJson.getJSONObject(i);
						// Needs the code, name, notes and icon keys; a missing key throws
						// JSONException and leaves the slot null.
						GiftCategory gc = new GiftCategory(categoryJson
								.getString("code"), categoryJson
								.getString("name"), categoryJson
								.getString("notes"),
								categoryJson.getString("icon"));
						mCategoriesArray[i] = gc;
					} catch (JSONException e1) {
						e1.printStackTrace();
						// The loop goes on after posting this alert, so each bad category posts
						// its own alert; the spinner is not hidden here.
						mHandler.post(new Runnable() {
						@Override
						public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder
								.setMessage(
										mContext.getResources()
												.getString(
														R.string.failed_try_again_later))
								.setPositiveButton(
										mContext
												.getResources()
												.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						if (!((Activity) mContext).isFinishing())
							alert.show();
						}
						});
					}

					// attach to each category its gifts
					Vector<BundleGift.Gift> gv = mBundleGift.gifts;
					// Sorting uses the natural order of BundleGift.Gift, so each category receives
					// its gifts in that order; the shared vector is sorted again on every pass.
					Collections.sort(gv);
					for (int i1 = 0; i1 < gv.size(); i1++) {
						BundleGift.Gift g = gv.elementAt(i1);
						// A gift joins a category only on an exact code match; a gift whose code
						// matches no category is not shown.
						if (mCategoriesArray[i] != null
								&& mCategoriesArray[i].code != null
								&& g.category.code.equals(mCategoriesArray[i].code)) {
							mCategoriesArray[i].gifts.add(g);

							// download the gift images
							String url = WebSettings.getWebSettings().imgBaseUrl + g.icon;
							if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
								url += "/36x36.png";
							} else if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
								url += "/49x49.png";
							} else if (mContext.getResources()
									.getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH) {
								url += "/72x72.png";
							} else if (mContext.getResources()
									.getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH) {
								url += "/72x72.png";
							} else {
								url += "/49x49.png";
							}

							// Only the first category's icons are queued here, because it is the
							// one shown first. The notify wakes the icon thread if it is waiting;
							// other categories queue their icons when drawGifts shows them.
							if (i == 0) {
								iconsToDownload.add(url);
								synchronized (iconLock) {
									iconLock.notify();
								}
							}
						}
					}
				}

				// On the UI thread the tabs are drawn and the array is serialized so the next
				// dialog opens from disk. A failed write deletes the partial file, so the
				// constructor never reads a half-written array.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						drawCategoryButtons();

						File f = new File(mCacheDir, fileName);
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(f
									.getAbsolutePath());
							ObjectOutputStream out = new ObjectOutputStream(fos);
							out.writeObject(mCategoriesArray);
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e2) {
								}
							}
							f.delete();
						}
					}
				});
			}
		}
	}

	/**
	 * 
	 * Internal class for downloading the icons
	 * 
	 */
	private class LoadIconsThread extends Thread {
		public LoadIconsThread() {
		}

		/**
		 * Each round waits while the queue is empty, takes one URL, downloads it unless already
		 * cached, then posts a redraw of the chosen category. It returns once threadStop is set
		 * and onStop's notify wakes it.
		 */
		public void run() {
			while (!threadStop) {
				while (iconsToDownload.size() == 0 && !threadStop) {
					try {
						synchronized (iconLock) {
							// Rechecked while holding the lock: producers add to the queue first
							// and notify under this lock. Without the recheck, a URL added just
							// before this block could wait until the next notify.
							if (iconsToDownload.size() == 0 && !threadStop)
								iconLock.wait();
						}
					} catch (Exception e) {
						// keep waiting
					}
				}
				if (threadStop) {
					return;
				}

				if (!iconsToDownload.isEmpty()) {
					String iconUrl = iconsToDownload.remove(0);
					// hasIcon checks for the file under the same derived name loadIcon writes, so
					// a cached icon is not fetched again.
					if (!hasIcon(mCacheDir, iconUrl)) {
						loadIcon(mCacheDir, iconUrl);
					}
				}

				// Posted after every URL, so the visible category is rebuilt once per icon and
				// shows each newly cached file; it also reveals the list, hides the spinner and
				// clears the loading flag.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						drawGifts(choosenCategoryButton);
						scrollLayout.setVisibility(View.VISIBLE);
						progress.setVisibility(View.GONE);
						ProfileActivity.loadingGifts = false;

					}
				});
			}
		}
	}

	/**
	 * Rows holding the category tabs and the gift tiles; drawGifts empties and refills the gift
	 * row.
	 */
	private LinearLayout categoryButtons = null, giftButtons = null;

	/**
	 * Index of the highlighted tab. It is -1 until the constructor sets 0, and drawGifts clears
	 * old gift views only when it is not -1.
	 */
	private int choosenCategoryButton = -1;

	private Context mContext = null;

	private HorizontalScrollView firstScroll, secondScroll;

	private LinearLayout scrollLayout;

	private Handler mHandler;

	/**
	 * Written by the loading thread or read from the cache file; read on the UI thread and
	 * serialized back to the cache file.
	 */
	private GiftCategory[] mCategoriesArray;

	/**
	 * URLs waiting for LoadIconsThread; filled by the loading thread and drawGifts, drained from
	 * index 0.
	 */
	private Vector<String> iconsToDownload;

	/**
	 * URLs drawGifts has already queued, so repeated redraws queue each icon once.
	 */
	private Vector<String> iconsRequested = new Vector<String>();

	/**
	 * Monitor that the icon thread waits on and that producers and onStop notify.
	 */
	private Object iconLock;

	private String mCacheDir, aPid, nick, fromActivity;

	/**
	 * threadStop ends the icon thread; mIsConversation selects the post-send path in
	 * onPostExecute.
	 */
	private boolean threadStop, mIsConversation;

	private ProgressBar progress;

	/**
	 * Shown when a send starts and dismissed in onPostExecute.
	 */
	private ProgressDialog mPd;

	private File cacheFile;

	private String fileName = "gifts.ser";
	
	boolean bombOverlayWasTiped = false;

	boolean didInteract = false;
	
	/**
	 * contentView must contain every id looked up below; findViewById works because setContentView
	 * runs first. The icon thread starts before any data load, so it is already waiting when URLs
	 * arrive.
	 */
	public GiftCategoryDialog(View contentView, int theme, Context context,
			String apid, String aliasNick, boolean isConversation, String source) {
		super(context, theme);
		mContext = context;
		aPid = apid;
		nick = aliasNick;
		mIsConversation = isConversation;
		fromActivity = source;

		setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Falls back to the external cache directory when getCacheDir returns null.
		if (mContext.getCacheDir() != null) {
			mCacheDir = mContext.getCacheDir().getAbsolutePath();
		} else {
			mCacheDir = Utils.getExternalCacheDirWithReflection(mContext)
					.getAbsolutePath();
		}

		iconLock = new Object();

		iconsToDownload = new Vector<String>();

		scrollLayout = (LinearLayout) findViewById(R.id.HorizontalScrollViewsLayout);

		giftButtons = (LinearLayout) findViewById(R.id.GiftButtons);
		categoryButtons = (LinearLayout) findViewById(R.id.CategoryButtons);

		firstScroll = (HorizontalScrollView) findViewById(R.id.FirstHorizontalScrolView);
		firstScroll.setVerticalScrollBarEnabled(false);
		firstScroll.setHorizontalScrollBarEnabled(false);
		secondScroll = (HorizontalScrollView) findViewById(R.id.SecondHorizontalScrolView);
		secondScroll.setVerticalScrollBarEnabled(false);
		secondScroll.setHorizontalScrollBarEnabled(false);

		// A Handler built with no arguments binds to the current thread's looper, so every post
		// runs on the thread that builds the dialog.
		mHandler = new Handler();
		threadStop = false;

		progress = (ProgressBar) findViewById(R.id.GiftCategoryProgressBar);
		mPd = new ProgressDialog(mContext);
		// The list stays hidden and the spinner visible until categories are drawn.
		scrollLayout.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		cacheFile = new File(mCacheDir, fileName);

		// Start the thread that will download gift icons
		(new LoadIconsThread()).start();

		// With a serialized category list on disk, the network is skipped entirely and the cached
		// list is drawn at once. If reading it fails, the list is loaded from the network instead.
		if (!cacheFile.exists()) {
			(new LoadGiftsThread()).start();
			// Set after the thread starts; drawCategoryButtons later reads it to highlight the
			// first tab.
			choosenCategoryButton = 0;
		} else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(cacheFile
						.getAbsolutePath());
				ObjectInputStream in = new ObjectInputStream(fis);
				// GiftCategory and its gifts must be Serializable. A class change that breaks
				// deserialization throws an IOException and falls back to the network load.
				mCategoriesArray = (GiftCategory[]) in.readObject();
				in.close();

				choosenCategoryButton = 0;
				drawCategoryButtons();
				drawGifts(choosenCategoryButton);

				scrollLayout.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				// The cached path never downloads through LoadGiftsThread, so the loading flag is
				// cleared here instead.
				ProfileActivity.loadingGifts = false;
			} catch (IOException e) {
				e.printStackTrace();
				(new LoadGiftsThread()).start();
				choosenCategoryButton = 0;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				(new LoadGiftsThread()).start();
				choosenCategoryButton = 0;
			} finally {
				// Closing the file stream again after in.close() has no further effect.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}

		show();
		
		// send metrics
		Utils.trackMedialetsEvent("profile/gift/new",
				mContext);
		Utils.ganalyticsTrackPage("profile/gift/new");
	}

	/**
	 * Category tabs carry tags 0 to length-1. Gift tiles carry the gift id plus the category
	 * count, so gift id 3 among 4 categories has tag 7. A tab match redraws that category; a gift
	 * match opens the send confirmation.
	 */
	public void onClick(View v) {
		for (int i = 0; i < mCategoriesArray.length; i++) {
			if (Integer.valueOf(i).equals(v.getTag())) {

				// send metrics
				Utils.trackMedialetsEvent(
						"profile/gift/category",
						mContext);
				Utils.ganalyticsTrackPage("profile/gift/category");
				
				// The old tab turns grey before the index moves; drawGifts then turns the new tab
				// white.
				categoryButtons.getChildAt(choosenCategoryButton)
						.setBackgroundColor(Color.GRAY);
				choosenCategoryButton = i;

				if (mCategoriesArray[i].gifts.size() == 0) {
					drawGifts(choosenCategoryButton);
				} else {
					for (int j = 0; j < mCategoriesArray[i].gifts.size(); j++) {
						drawGifts(choosenCategoryButton);
					}
				}
				return;
			}

			// Gift tags are checked across every category, so a gift is found whichever category
			// is showing.
			for (int j = 0; j < mCategoriesArray[i].gifts.size(); j++) {
				if (Integer.valueOf(mCategoriesArray[i].gifts
						.elementAt(j).id
						+ mCategoriesArray.length).equals(v.getTag())) {
					sendGift(aPid, mCategoriesArray[i].gifts.elementAt(j).id,
							mCategoriesArray[i].gifts.elementAt(j).description);
				}
			}
		}
	}

	/**
	 * Rebuilds the gift row for category cat: a large "no gifts" label when it is empty, otherwise
	 * one tile (icon, name, price) plus a separator for each gift. Cached icons are decoded from
	 * disk; missing ones are queued and the icon thread is woken.
	 */
	public void drawGifts(int cat) {
		try {
			// Whitens the tab at choosenCategoryButton, which callers set to the new category
			// beforehand; the NullPointerException is caught when that tab does not exist yet.
			categoryButtons.getChildAt(choosenCategoryButton).setBackgroundColor(Color.WHITE);
		} catch (NullPointerException npe) {
			// the category buttons may not be drawn yet
		}

		Vector<BundleGift.Gift> g;
		try {
			// An index outside the array returns without drawing, for example cat 0 with an empty
			// array.
			g = mCategoriesArray[cat].gifts;
		} catch (ArrayIndexOutOfBoundsException e) {
			return;
		}

		// Resets the gift row's scroll to the start.
		secondScroll.scrollTo(0, 0);

		if (choosenCategoryButton != -1) {
			giftButtons.removeViews(0, giftButtons.getChildCount());
		}

		choosenCategoryButton = cat;

		if (g.size() == 0) {
			LinearLayout giftLayout = new LinearLayout(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			giftLayout.setLayoutParams(lp);
			giftLayout.setGravity(Gravity.CENTER);
			giftLayout.setPadding(5, 15, 5, 10);

			TextView noGiftsAvailable = new TextView(mContext);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			noGiftsAvailable.setLayoutParams(lp2);
			noGiftsAvailable.setText(R.string.no_gifts_available);
			noGiftsAvailable.setTextSize(30f);
			giftLayout.addView(noGiftsAvailable);

			giftButtons.addView(giftLayout);
		}

		for (int i = 0; i < g.size(); i++) {

			LinearLayout giftLayout = new LinearLayout(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			giftLayout.setOrientation(LinearLayout.VERTICAL);
			giftLayout.setLayoutParams(lp);
			giftLayout.setGravity(Gravity.CENTER);
			giftLayout.setPadding(5, 10, 5, 5);

			ImageView iconView = new ImageView(mContext);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			iconView.setLayoutParams(lp1);

			// Same density rule as the loading thread, so the key matches the file loadIcon
			// writes.
			String url = WebSettings.getWebSettings().imgBaseUrl + g.elementAt(i).icon;
			if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
				url += "/36x36.png";
			} else if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
				url += "/49x49.png";
			} else if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH) {
				url += "/72x72.png";
			} else if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				url += "/72x72.png";
			} else {
				url += "/49x49.png";
			}

			byte[] icon = getIcon(mCacheDir, url);
			if (icon != null) {
				Bitmap b;
				try {
					// If decoding throws, the loop breaks and the remaining gifts are not drawn.
					b = BitmapFactory.decodeByteArray(icon, 0, icon.length);
				} catch (java.lang.Exception e) {
					System.gc();
					break;
				}
				iconView.setImageBitmap(b);
			}
			else {
				// A URL is queued once, but the thread is notified on every miss so it wakes if it
				// is waiting.
				if (!iconsRequested.contains(url)) {
					iconsRequested.add(url);
					iconsToDownload.add(url);
				}
				synchronized (iconLock) {
					iconLock.notifyAll();
				}
			}

			TextView giftName = new TextView(mContext);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			giftName.setLayoutParams(lp2);
			giftName.setText(g.elementAt(i).description);

			TextView giftPrice = new TextView(mContext);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			giftPrice.setLayoutParams(lp3);
			// Price 50 shows as "50" followed by the coins string.
			giftPrice.setText(String.format("%d %s", g.elementAt(i).price, mContext.getResources().getString(R.string.coins)));

			giftLayout.addView(iconView);
			giftLayout.addView(giftName);
			giftLayout.addView(giftPrice);

			// The tag is offset by the category count so onClick can tell tiles from tabs.
			giftLayout.setTag(Integer.valueOf(g.elementAt(i).id
					+ mCategoriesArray.length));
			giftLayout.setOnClickListener(this);

			giftButtons.addView(giftLayout);

			ImageView iv = new ImageView(mContext);
			LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
			iv.setLayoutParams(lp4);
			iv.setImageResource(R.drawable.gift_separatore);

			giftButtons.addView(iv);
		}
	}

	/**
	 * Confirms the gift by name and recipient nick. OK shows the progress dialog and starts
	 * SendGiftAsyncTask; cancel only closes the alert. Selection metrics are recorded either way.
	 */
	private void sendGift(String aPid, final int bundleId, final String name) {
		// Final copies let the anonymous listener read the values.
		final String aP = aPid;
		final int bId = bundleId;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder
				.setTitle(R.string.send_gift)
				.setMessage(
						String.format(
								"%s %s %s %s?",
								mContext.getResources()
										.getString(
												R.string.confirm_gift_send),
								name,
								mContext.getResources().getString(R.string.to),
								nick))
				.setPositiveButton(
						mContext.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								SendGiftParams params = new SendGiftParams();
								params.apid = aP;
								params.bundle = bId;

								// The progress dialog is skipped when the activity is finishing,
								// but the task still runs.
								if (!((Activity) mContext).isFinishing())
									mPd.show();

								new SendGiftAsyncTask()
										.execute(new SendGiftParams[] { params });

							}
						});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		if (!((Activity) mContext).isFinishing())
			alert.show();

		// send metrics
		Utils.trackMedialetsEvent(String.format(
				"profile/gift/%d/select", bundleId),
				mContext);
		Utils.ganalyticsTrackPage(String.format(
				"profile/gift/%d/select", bundleId));
	}

	/**
	 * One-button alert; when the activity is finishing, the message is dropped.
	 */
	private void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title).setMessage(message).setPositiveButton(
				mContext.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		if (!((Activity) mContext).isFinishing())
			alert.show();
	}

	/**
	 * Two passes: the first measures each name with a throwaway TextView to find the widest, and
	 * the second adds one tab per category at that width plus 6 px and 40 dp tall. When all tabs
	 * fit the screen, each widens to the screen width divided by the count. Example: 3 names,
	 * widest 100 px, screen 480 px: 300 < 480, so each tab gets 160 + 6 = 166 px.
	 */
	public void drawCategoryButtons() {

		float maxWidth = 0;

		for (int i = 0; i < mCategoriesArray.length; i++) {

			GiftCategory gc = mCategoriesArray[i];

			TextView b = new TextView(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			b.setLayoutParams(lp);
			b.setText(gc.name);
			// Low-density text size is set in both passes, so the measured width matches the drawn
			// text.
			if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
				b.setTextSize(18);
			}

			float dim = b.getPaint().measureText((String) b.getText());
			if (maxWidth < dim) {
				maxWidth = dim;
			}
		}

		if ((maxWidth * mCategoriesArray.length) < ((Activity) mContext)
				.getWindowManager().getDefaultDisplay().getWidth()) {
			maxWidth = ((Activity) mContext).getWindowManager()
					.getDefaultDisplay().getWidth()
					/ mCategoriesArray.length;
		}

		for (int i = 0; i < mCategoriesArray.length; i++) {

			GiftCategory gc = mCategoriesArray[i];

			TextView b = new TextView(mContext);
			LinearLayout.LayoutParams lp;

			// Converts dp to px: at density 1.5, 40 dp gives 60 px.
			float scale = mContext.getResources().getDisplayMetrics().density;

			if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
				lp = new LinearLayout.LayoutParams(
						(int) (maxWidth + 6),
						(int) (40 * scale));
				b.setTextSize(18);
			} else {
				lp = new LinearLayout.LayoutParams(
						(int) (maxWidth + 6),
						(int) (40 * scale));
			}

			lp.rightMargin = 1;
			b.setLayoutParams(lp);
			b.setText(gc.name);
			b.setGravity(Gravity.CENTER);
			b.setPadding(3, 0, 3, 0);
			b.setLines(1);

			// The index tag is what onClick compares against.
			b.setTag(Integer.valueOf(i));

			if (i == choosenCategoryButton) {
				b.setBackgroundColor(Color.WHITE);
			} else {
				b.setBackgroundColor(Color.GRAY);
			}

			b.setOnClickListener(this);

			categoryButtons.addView(b);
		}
	}

	/**
	 * Loads a gift icon into the cache directory
	 */
	public void loadIcon(String cache, String url) {
		InputStream inputStream;
		ByteArrayOutputStream byteArrayStream;
		SimpleHttpRequest request;
		byte[] mIcon;
		byte[] buff = new byte[1024];

		String originalUrl = url.replace(" ", "%20");
		url = originalUrl.replace(".", "");
		url = url.replace("/", "");
		url = url.replace(":", "");
		url = url.replace("?", "");
		url = url.replace("=", "");
		url = url.replace("*", "");
		url = url.replace("x", "");

		try {
			// Any failure creating or running the request returns without writing a file.
			request = new SimpleHttpRequest(originalUrl, getContext()
					.getApplicationContext());
		} catch (MalformedURLException e1) {
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		try {
			request.execute();
		} catch (HttpException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		inputStream = request.getContentStream();

		byteArrayStream = new ByteArrayOutputStream();
		try {
			// read returns -1 at end of stream; the loop also stops on 0.
			int readed = 0;
			readed = inputStream.read(buff);
			while (readed > 0) {
				byteArrayStream.write(buff, 0, readed);
				readed = inputStream.read(buff);
			}
			inputStream.close();
			request.close();
			mIcon = byteArrayStream.toByteArray();
			byteArrayStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				inputStream.close();
			} catch (IOException e2) {
			}
			try {
				request.close();
			} catch (Exception e2) {
			}
			return;
		}

		File mCacheFile = new File(cache);
		File icon = new File(mCacheFile, url);
		// An older file of the same name is removed before writing. Write errors are logged and
		// leave no file behind.
		if (icon.exists()) {
			icon.delete();
		}

		// The downloaded bytes are written under the derived name.
		if (mIcon != null) {
			FileOutputStream fop = null;
			try {
				fop = new FileOutputStream(icon);
				fop.write(mIcon, 0, mIcon.length);
				fop.flush();
				fop.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (fop != null) {
					try {
						fop.close();
					} catch (IOException e2) {
					}
				}
				icon.delete();
			}
		}
	}

	/**
	 * Returns null when url is null, the file is absent or reading fails. drawGifts then leaves
	 * the image empty, queues the icon once and wakes the icon thread.
	 */
	public byte[] getIcon(String cacheDir, String url) {

		byte[] mIcon = null;
		File mCacheFile = new File(cacheDir);
		if (url == null) {
			return mIcon;
		}

		// Same name derivation as loadIcon, so the lookup finds the file that loadIcon wrote.
		url = url.replace(" ", "%20");
		url = url.replace(".", "");
		url = url.replace("/", "");
		url = url.replace(":", "");
		url = url.replace("?", "");
		url = url.replace("=", "");
		url = url.replace("*", "");
		url = url.replace("x", "");

		File icon = new File(mCacheFile, url);
		if (icon.exists()) {
			try {
				FileInputStream inputStream = new FileInputStream(icon);
				ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int readed = 0;
				readed = inputStream.read(buff);
				while (readed > 0) {
					byteArrayStream.write(buff, 0, readed);
					readed = inputStream.read(buff);

				}
				inputStream.close();
				mIcon = byteArrayStream.toByteArray();
				byteArrayStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				mIcon = null;
			}
		}

		return mIcon;
	}

	/**
	 * Reports only whether a file exists under the derived name; a null url gives false.
	 */
	public boolean hasIcon(String cacheDir, String url) {
		boolean found = false;
		File mCacheFile = new File(cacheDir);
		if (url != null) {
			url = url.replace(" ", "%20");
			url = url.replace(".", "");
			url = url.replace("/", "");
			url = url.replace(":", "");
			url = url.replace("?", "");
			url = url.replace("=", "");
			url = url.replace("*", "");
			url = url.replace("x", "");

			File icon = new File(mCacheFile, url);
			if (icon.exists()) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * A first back press, not a repeat, clears both static open flags; the key then goes on to the
	 * default dialog handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			ProfileActivity.giftsOpen = false;
			ConversationActivity.giftsOpen = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// Setting the flag alone would leave the icon thread blocked in wait; the notifyAll wakes
		// it so it sees the flag and returns.
		threadStop = true;
		synchronized (iconLock) {
			iconLock.notifyAll();
		}
		super.onStop();
	}
}
