/*
 * Shows one profile's image gallery in a cover-flow view and lets the user act on the selected
 * image. onCreate reads the intent extras and starts a background thread that fetches the gallery
 * JSON, either the user's own gallery or another profile's by its id. The parsed images land in
 * the shared tmp vector, and the UI thread then builds the adapter in setupGallery. Tapping an
 * image opens the options menu, whose items start AsyncTasks that call the server, then update tmp
 * or the result code. The adapter's loader thread is stopped in onPause and rebuilt in onResume
 * once tmp is set.
 */
package com.priverex.android.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.priverex.android.Image;
import com.priverex.android.ProfileGallery;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.messages.ReportAbuseActivity;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends TrackedActivity implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	private CoverFlow mCoverFlow;
	private GalleryContentProvider mImageContentProvider;
	/**
	 * Position to select when the gallery is first shown, taken from the galleryImageIndex extra,
	 * or -1 when that extra is absent.
	 */
	private int mIndex;

	private Handler mHandler;
	/**
	 * Images of the gallery, written by the download thread and read on the UI thread. It stays
	 * null until a response has been parsed, and the menu handlers and the remove task index it by
	 * the cover-flow position.
	 */
	private Vector<Image> tmp;

	/**
	 * True selects the private gallery request and gallery_menu; false selects the public request
	 * by mAPid and public_gallery_menu.
	 */
	private boolean mEditableGallery;

	private String mAPid;
	private String nickname;
	private boolean isDeleted;

	/**
	 * Result code returned to the caller after the profile image changes or the last image is
	 * deleted.
	 */
	public static final int RESULT_REFRESH_NEEDED = 0x00000059;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_EnterActivityTheme);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery_detail);

		// With no connection this prompts the user and returns before the download starts and
		// before mCoverFlow is found, so tmp and mCoverFlow stay null.
		if (!Checks.isInternetConnectionEnabled(GalleryActivity.this)) {
			Checks.checkConnection(GalleryActivity.this);
			return;
		}

		mHandler = new Handler();
		mIndex = getIntent().getIntExtra("galleryImageIndex", -1);
		mEditableGallery = this.getIntent().getBooleanExtra("myProfileOrNot",
				false);

		mAPid = this.getIntent().getStringExtra("aPid");
		nickname = this.getIntent().getStringExtra("nick");
		isDeleted = this.getIntent().getBooleanExtra("isDeleted", false);

		(new ImageDownloader()).start();

		tmp = null;
		mCoverFlow = (CoverFlow) findViewById(R.id.gallerySwiper);
		mCoverFlow.setCallbackDuringFling(false);
		mCoverFlow.setAnimationCacheEnabled(true);

	}

	/**
	 * Runs the gallery request off the UI thread and hands each outcome back through mHandler,
	 * because toasts, dialogs and the adapter must be touched on the UI thread. A network
	 * exception leaves jsonGallery as the empty object created first, so it goes on to the error
	 * check and parsing; only a null returned by the request reaches the server-unavailable alert.
	 */
	private class ImageDownloader extends Thread {
		@Override
		public void run() {
			JSONObject jsonGallery = new JSONObject();

			if (!mEditableGallery) {
				try {
					jsonGallery = Requests.doGET_PUBLIC_GALLERYRequest(0, 0, mAPid,
							getApplicationContext());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					jsonGallery = Requests.doGET_GALLERYRequest(0, 0,
							getApplicationContext());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (jsonGallery != null) {
				// A response check code of 9 shows the response's message as a toast; any other
				// code is parsed as a gallery.
				if (Utils.checkErrorInResponse(jsonGallery) == 9) {
					final String message = jsonGallery.optString("message", "");
					mHandler.post(new Runnable() {
						public void run() {
							Utils.showCustomizedToast(GalleryActivity.this, message,
									1);
						}
					});
				} else {
					ProfileGallery pg = new ProfileGallery(jsonGallery);
					// tmp is set before the post, so the runnable and any later onResume see the
					// same vector.
					tmp = pg.gallery;
					mHandler.post(new Runnable() {
						public void run() {
							// An empty or missing gallery only shows a toast, and the adapter is
							// never built.
							if (tmp == null || tmp.isEmpty())
								Utils.showCustomizedToast(GalleryActivity.this,
										getString(R.string.gallery_empty), 6000);
							else
								setupGallery();
						}
					});

				}
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						Checks.showAlertServerNotAvailable(GalleryActivity.this);
					}
				});
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		final Object result = super.onRetainNonConfigurationInstance();
		Utils.gatrackActivityRetainNonConfigurationInstance(this);
		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter is emptied only when a connection is reported; its loader thread is stopped
		// separately in onPause.
		if (Checks.isInternetConnectionEnabled(GalleryActivity.this)) {
			if (mImageContentProvider != null) {
				mImageContentProvider.destroy();
			}
		}
	}

	@Override
	public void startActivity(Intent i) {
		startActivityForResult(i, Checks.FAKE_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!Checks.isInternetConnectionEnabled(GalleryActivity.this)) {
			Checks.checkConnection(GalleryActivity.this);
			return;
		}

		// Builds a fresh adapter on each resume once images are known, since onPause stopped the
		// previous loader thread.
		if (tmp != null)
			setupGallery();

	}

	/**
	 * Creates an adapter over tmp with its own loader thread. The thread must be started before
	 * the cover flow asks for views, because getView synchronizes on it. The cover flow then
	 * selects mIndex.
	 */
	private void setupGallery() {

		mImageContentProvider = new GalleryContentProvider(tmp,
				GalleryActivity.this, mHandler, nickname);
		mImageContentProvider.startThread();
		mCoverFlow.setAdapter(mImageContentProvider);
		mCoverFlow.setSelection(mIndex);

		mCoverFlow.setOnItemSelectedListener(GalleryActivity.this);
		mCoverFlow.setOnItemClickListener(GalleryActivity.this);

	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * A tap on any image opens the options menu for the selected image; exceptions from opening it
	 * are only printed.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try {
			openOptionsMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The menu is rebuilt on each opening because it is cleared first. For another profile, the
	 * report item is enabled only while isDeleted is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater;

		menu.clear();

		inflater = getMenuInflater();
		if (mEditableGallery) {
			inflater.inflate(R.menu.gallery_menu, menu);
		} else {
			inflater.inflate(R.menu.public_gallery_menu, menu);
			if (isDeleted) {
				menu.findItem(R.id.itemRepAbuse).setEnabled(false);
			} else {
				menu.findItem(R.id.itemRepAbuse).setEnabled(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false without acting when no gallery has been parsed or nothing is selected, for
		// example when a connection failure in onCreate left mCoverFlow null.
		if (tmp == null || mCoverFlow == null || mCoverFlow.getSelectedItemPosition() < 0)
			return false;

		// The selected position indexes tmp directly, and the image is captured here. With no
		// image shown (an empty gallery, or one not drawn yet) there is none to act on. A delete
		// confirmed later acts on this image's id.
		final Image currImg = tmp.elementAt(mCoverFlow
				.getSelectedItemPosition());
		switch (item.getItemId()) {
		case R.id.deletePic:

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(getString(R.string.app_name));
			ad.setMessage(getString(R.string.are_you_sure));
			ad.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// Only the positive button starts removal, using the id of the image captured when the
			// menu item was chosen.
			ad.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							long id;

							id = currImg.imageId;

							new RemoveImageAsyncTask().execute(id);
						}

					});
			if (!isFinishing())
				ad.show();

			return true;

		case R.id.itemRepAbuse:
			ReportAbuse(currImg.imageContentId);
			return true;

		case R.id.usePic:
			// The image must be both settable and validated; otherwise a toast is shown and no
			// request is sent.
			if (currImg.isSettableAsProfileImage() && currImg.isValidate()) {
				long id;

				id = currImg.imageId;

				new SetAsProfileImageAsyncTask().execute(id);
			} else
				Utils.showCustomizedToast(GalleryActivity.this,
						getString(R.string.alert_image_not_settable), 6000);

			return true;

		}
		// Item ids not matched above are still reported as handled.
		return true;

	}

	/**
	 * Sends the profile id, the nickname and the image's content id, tagged as an IMAGE reference,
	 * to the report screen; the overridden startActivity turns this into a result request.
	 */
	private void ReportAbuse(String contentId) {

		String cid = contentId;
		Intent i = new Intent(this, ReportAbuseActivity.class);

		i.putExtra("APID", mAPid);
		i.putExtra("NICKNAME", nickname);
		i.putExtra("CONTENT_ID", cid);
		i.putExtra("REFERENCE_TYPE", "IMAGE");

		startActivity(i);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mImageContentProvider != null)
			mImageContentProvider.stopThread();
	}

	/**
	 * Sends the profile-image update for one image id, and on success chains
	 * RefreshProfileAsyncTask, which sets the refresh result code.
	 */
	public class SetAsProfileImageAsyncTask extends
			AsyncTask<Long, Void, String> {
		private ProgressDialog mPd;

		@Override
		protected void onPreExecute() {
			// The dialog is created only when the activity isn't finishing, and onPostExecute
			// dismisses it under the same check.
			if (!isFinishing())
				mPd = ProgressDialog.show(GalleryActivity.this, "", "");
		}

		protected String doInBackground(Long... id) {

			String result = null;
			try {
				result = Requests.doPROFILE_IMAGE_UPDATE(id[0],
						getApplicationContext());
			} catch (Exception e) {
				Utils.showCustomizedToast(
						GalleryActivity.this,
						getString(R.string.failed_try_again_later), 6000);

			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isFinishing())
				mPd.dismiss();

			// A null result means the request threw or returned nothing. A body that parses as
			// JSON goes to Utils.manageError, which can end the method. An empty body makes the
			// JSONObject constructor throw, which is caught, so it falls through to the success
			// check.
			if (result == null)
				Checks.showAlertServerNotAvailable(GalleryActivity.this);
			else {

				try {
					JSONObject resp = new JSONObject(result);
					if (resp != null && Utils.manageError(resp, GalleryActivity.this))
						return;

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// an empty response means success
				if (result.equals("")) {
					Utils.showCustomizedToast(GalleryActivity.this,
							getString(R.string.alert_image_profile_set), 1);
					new RefreshProfileAsyncTask().execute();
				}

			}
		}

	}

	/**
	 * Refreshes the profile in the background, only printing network errors, then sets
	 * RESULT_REFRESH_NEEDED so the caller reloads even if the refresh failed.
	 */
	private class RefreshProfileAsyncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mPd;

		@Override
		protected void onPreExecute() {
			if (!isFinishing())
				mPd = ProgressDialog.show(GalleryActivity.this, "", "");
		}

		protected Void doInBackground(Void... v) {

			try {
				Requests.doREFRESH_PROFILERequest(GalleryActivity.this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isFinishing())
				mPd.dismiss();
			setResult(RESULT_REFRESH_NEEDED);
		}

	}

	/**
	 * Deletes one image on the server. On an empty response it removes the selected entry from
	 * tmp, which is the same vector the adapter reads as mImageParam, so notifyDataSetChanged
	 * redraws the shorter list.
	 */
	public class RemoveImageAsyncTask extends AsyncTask<Long, Void, String> {
		private ProgressDialog mPd;

		@Override
		protected void onPreExecute() {
			if (!isFinishing())
				mPd = ProgressDialog.show(GalleryActivity.this, "", "");
		}

		protected String doInBackground(Long... id) {

			String result = null;
			try {
				result = Requests.doREMOVE_IMAGE(id[0], getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isFinishing())
				mPd.dismiss();

			if (result == null)
				Checks.showAlertServerNotAvailable(GalleryActivity.this);
			else {

				try {
					JSONObject resp = new JSONObject(result);
					if (resp != null && Utils.manageError(resp, GalleryActivity.this))
						return;

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// an empty response means success
				if (result.equals("")) {
					Utils.showCustomizedToast(GalleryActivity.this,
							getString(R.string.photo_deleted), 6000);

					// The entry is removed by the current selection, not by the deleted id, so the
					// selection must not have moved while the request ran. For example, deleting
					// from 3 images leaves 2 and the screen stays open; deleting the only image
					// sets the result code and finishes.
					tmp.removeElementAt(mCoverFlow.getSelectedItemPosition());
					if (tmp.size() == 0) {
						setResult(RESULT_REFRESH_NEEDED);
						finish();
					}
					mImageContentProvider.notifyDataSetChanged();
				}

			}
		}

	}
}
