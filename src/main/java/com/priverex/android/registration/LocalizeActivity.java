/*
 * Lets the user choose a town and country, either by typing at least three characters or by a
 * "localize me" button. Typing sends the text and coordinates to the server and shows the
 * suggestions in a drop-down. The button looks up the shared LocationHolder's current position
 * through a GET_LOCATION request. The confirm button returns the chosen MyLocation in the result
 * Intent. onResume must fetch the LocationManager before Init builds the views and before updates
 * are requested, and onPause stops both the holder's and this activity's updates.
 */
package com.priverex.android.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.priverex.android.LocationHolder;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.WebSettings;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Checks;
import com.talbenor.utils.MyAdapter;
import com.talbenor.utils.NetUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalizeActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,
		LocationListener {

	private AutoCompleteLocation mAutoCompleteLocation;
	private MyLocation mMyLocation;
	/**
	 * Text length seen by the previous onTextChanged call, compared with the new length to decide
	 * whether a new suggestion request is needed.
	 */
	private int mLenght;
	private MyAdapter mLocationAdapter;
	/**
	 * The latest suggestion task. It is cancelled when a newer query starts or an item is picked,
	 * so stale results never replace the list.
	 */
	private GetAutoCompleteLocationAsyncTask t;
	private LocationHolder mLocationHolder;
	/**
	 * Snapshot of the holder's location taken once in onCreate; every suggestion request sends
	 * these coordinates.
	 */
	private Location mLocation;
	private WebSettings mSettings;
	private ProgressDialog mProgressDialog;
	private LocationManager mLocationManager;
	private InputMethodManager mgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		mMyLocation = new MyLocation(i);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(true);
		// Holder updates are started before its location is read, so later reads of the holder's
		// location can pick up fresh fixes.
		LocationHolder.getInstance(this).requestUpdates();
		mLocation = LocationHolder.getInstance(this).location;
	}

	@Override
	protected void onResume() {
		Checks.checkGPS(this);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Init runs on every resume, so the layout and a new AutoCompleteLocation are rebuilt each
		// time, and the text is refilled from mMyLocation.
		Init(this);
		requestUpdates();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// mLocationHolder stays null until Init has run in the first onResume.
		if (mLocationHolder != null) {
			mLocationHolder.stopUpdates();
		}
		stopUpdates();
	}

	public void requestUpdates() {
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Updates come at most every 60000 ms or 1000 m, and only enabled providers are
			// registered. The callbacks only re-evaluate the button, since onLocationChanged is
			// empty.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 1000, this);
		}
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 1000, this);
		}
	}

	public void stopUpdates() {
		mLocationManager.removeUpdates(this);
	}

	public MyLocation getLocation() {
		return mMyLocation;
	}

	private void Init(Context context) {
		setContentView(R.layout.location_chooser);
		setTitle(context.getResources().getString(R.string.from));
		mSettings = WebSettings.getWebSettings();
		mLocationHolder = LocationHolder.getInstance(context);
		mAutoCompleteLocation = new AutoCompleteLocation(context);
		mLocationAdapter = new MyAdapter(context);
		mAutoCompleteLocation.setAdapter(mLocationAdapter);
		// toString on a location whose town and country are both empty gives ", ", which trims to
		// "," and is shown as an empty field instead.
		mAutoCompleteLocation.setText(mMyLocation.toString().trim().equals(",") ? "" : mMyLocation.toString());
		mAutoCompleteLocation.setOnItemClickListener(this);
		// -1 is MATCH_PARENT, so the drop-down takes the full available height.
		mAutoCompleteLocation.setDropDownHeight(-1);
		FrameLayout frame = (FrameLayout) findViewById(R.id.autoCompleteFrameLayout);
		frame.addView(mAutoCompleteLocation);
		Button ok = (Button) findViewById(R.id.locationConfirmBtn);
		ImageButton localizeMe = (ImageButton) findViewById(R.id.localizeMeBtn);
		ok.setOnClickListener(this);
		localizeMe.setOnClickListener(this);
		enableDisableCenterMeButton();
		mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter read here is the one last set in onPostExecute, so position matches the
		// visible list. Cancelling a pending task stops its onPostExecute from swapping the list
		// after the pick.
		mMyLocation = mLocationAdapter.getItem(position);
		if (t != null && !t.isCancelled()
				&& (t.getStatus() == AsyncTask.Status.PENDING || t.getStatus() == AsyncTask.Status.RUNNING)) {
			t.cancel(true);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.localizeMeBtn:
			// toggleSoftInput flips the keyboard state forced open in Init.
			mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			LocationHolder.getInstance(this).requestUpdates();
			requestUpdates();
			new GetMyLocation().execute((Void[]) null);
			break;
		case R.id.locationConfirmBtn:
			mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			Intent intent = new Intent();
			// Writes the four extras that MyLocation(Intent) reads back.
			mMyLocation.putInIntent(intent);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	private static class LocationParams {
		public String txt;
		public double lat;
		public double lon;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class AutoCompleteLocation extends AutoCompleteTextView {

		public AutoCompleteLocation(Context context) {
			super(context);
		}

		/**
		 * Sends a request only once the text has at least 3 characters and either its length
		 * changed or characters were replaced. For example, typing "Par" after "Pa" gives length
		 * 3, different from 2, so a request is sent; replacing one letter keeps the length but
		 * gives before=1, so a request is still sent.
		 */
		@Override
		protected void onTextChanged(CharSequence text, int start, int before, int after) {
			super.onTextChanged(text, start, before, after);
			int oldLen = mLenght;
			mLenght = text.length();
			if (mLenght >= 3) {
				String reqText = text.toString();
				double lat = mLocation.getLatitude();
				double lon = mLocation.getLongitude();
				LocationParams param = new LocationParams();
				param.txt = reqText;
				param.lat = lat;
				param.lon = lon;
				if (mLenght != oldLen || before > 0) {
					// Cancels the older request so only the newest query can fill the list.
					if (t != null) {
						t.cancel(true);
					}
					t = new GetAutoCompleteLocationAsyncTask();
					t.execute(param);
				}
			}
		}
	}

	private class GetAutoCompleteLocationAsyncTask extends AsyncTask<LocationParams, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(LocationParams... params) {
			return Requests.doGET_LOCATIONSRequest(params[0].txt, params[0].lat, params[0].lon,
					getApplicationContext());
		}

		@Override
		public void onPostExecute(JSONArray locations) {
			// A null array is treated as the server being unreachable. An empty array leaves the
			// previous suggestions in place.
			if (locations != null) {
				if (locations.length() > 0) {
					// A fresh adapter is built and set each time, so mLocationAdapter, which
					// onItemClick reads, always matches the list on screen.
					mLocationAdapter = new MyAdapter(LocalizeActivity.this);
					mLocationAdapter.addAll(locations);
					mLocationAdapter.notifyDataSetInvalidated();
					mAutoCompleteLocation.setAdapter(mLocationAdapter);
					try {
						// Any exception from showing the drop-down is swallowed so the callback
						// finishes.
						mAutoCompleteLocation.showDropDown();
					} catch (Exception e) {
					}
				}
			} else {
				Checks.showAlertServerNotAvailable(LocalizeActivity.this);
			}
		}
	}

	/**
	 * The button is enabled when either GPS or network is enabled. Nothing happens while
	 * mLocationManager is still null, before the first onResume.
	 */
	private void enableDisableCenterMeButton() {
		ImageButton localizeMe = (ImageButton) findViewById(R.id.localizeMeBtn);
		if (mLocationManager != null) {
			if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				localizeMe.setEnabled(false);
			} else {
				localizeMe.setEnabled(true);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		Checks.GeneralLog("GPS", provider + " onProviderDisabled");
		enableDisableCenterMeButton();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Checks.GeneralLog("GPS", provider + " onProviderEnabled");
		enableDisableCenterMeButton();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Checks.GeneralLog("GPS", provider + " onStatusChanged");
		enableDisableCenterMeButton();
	}

	private class GetMyLocation extends AsyncTask<Void, Void, MyLocation> {

		@Override
		public void onPreExecute() {
			if (!isFinishing()) {
				mProgressDialog.show();
			}
		}

		@Override
		protected MyLocation doInBackground(Void... params) {
			MyLocation location = null;
			// A position near 0,0 means no real fix yet
			if (Math.abs(mLocationHolder.location.getLatitude()) < 0.5
					&& Math.abs(mLocationHolder.location.getLongitude()) < 0.5) {
				return null;
			}
			// Locale.US keeps '.' as the decimal separator, and %f gives six decimals, for example
			// lat=48.856600.
			String url = String.format(Locale.US, "%s/GET_LOCATION?lat=%f&lon=%f", mSettings.baseUrl,
					mLocationHolder.location.getLatitude(), mLocationHolder.location.getLongitude());
			JSONObject jsonloc;
			SimpleHttpRequest request = null;
			try {
				request = new SimpleHttpRequest(url, getApplicationContext());
				String result = NetUtils.doRequestAndGetResponse(request);
				request.close();
				// Clearing the reference after close stops the catch block from closing it a
				// second time.
				request = null;
				// A missing key or a response that is not JSON throws, and the catch turns that
				// into a null result.
				jsonloc = new JSONObject(result);
				location = new MyLocation();
				location.countryCode = jsonloc.getString("countryCode");
				location.locationId = jsonloc.getInt("locationId");
				location.town = jsonloc.getString("town");
				location.country = jsonloc.getString("country");
			} catch (Exception e) {
				if (request != null) {
					try {
						request.close();
					} catch (Exception ignored) {
					}
				}
				return null;
			}
			return location;
		}

		@Override
		public void onPostExecute(MyLocation location) {
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}
			// A null result, from no fix or a failed request, clears the field but keeps the
			// previous mMyLocation, which confirm will still return.
			if (location != null) {
				mMyLocation = location;
				mAutoCompleteLocation.setText(location.toString());
			} else {
				mAutoCompleteLocation.setText("");
			}
		}
	}

}
