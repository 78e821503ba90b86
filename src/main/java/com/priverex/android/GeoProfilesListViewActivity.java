/*
 * Lists profiles or places from one inner list held by ProfilesHolder, chosen by the listIndex
 * extra, and opens a quick action bar or a place screen on tap. The ALL extra, default true, picks
 * between the listListProfiles collection shown through mAdapterAll and the listListFriends
 * collection shown through mAdapterFlirts. The list is filled in onResume, not onCreate, so it is
 * rebuilt each time the screen comes back; the chosen inner Vector is stored in the static
 * profiles field, which onItemClick indexes by row position. Both adapters' threads start on
 * resume and stop on pause. onActivityResult also refreshes the profile and passes picked photos
 * to SendMessageDialog.
 */
package com.priverex.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priverex.android.maps.MapObject;
import com.priverex.android.maps.Place;
import com.priverex.android.maps.PlaceActivity;
import com.priverex.android.messages.MessagesListViewActivity;
import com.priverex.android.messages.SendMessageDialog;
import com.priverex.android.profile.MyProfileWithCoinsV3Activity;
import com.priverex.android.quickaction.PriveRexQuickActionBar;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

public class GeoProfilesListViewActivity extends TrackedActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
    /**
     * Default for the ALL extra; true selects the profile lists and mAdapterAll.
     */
    private static final boolean ALL = true;
    private static final boolean FLIRTS = false;
    /**
     * Index of the inner Vector to show, read from the listIndex extra; also passed to the quick
     * action bar on a profile tap.
     */
    private int mListListIndex;
    
	ListView mListView;
	
	/**
	 * Static, so it is shared by every instance and outlives this one; each resume replaces it
	 * with the list now shown, and onItemClick reads it.
	 */
	public static Vector<MapObject> profiles = null;
	private Handler mHandler;
	private ProfileIconsAdapter mAdapterAll;
	private ProfileIconsAdapter mAdapterFlirts;
	/**
	 * true shows mAdapterAll with the profile lists, false shows mAdapterFlirts with the friend
	 * lists.
	 */
	private boolean mAll;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.gasetContext(this);
        // Without a connection the handler, list view and adapters stay null. onResume checks the
        // connection again and builds them if they are still missing.
        if(!Checks.isInternetConnectionEnabled(this)){
        	Checks.checkConnection(this);
        } else {
        	initList();
        }
    }

    private void initList() {
        	this.mHandler = new Handler();
	        
		    setContentView(R.layout.geo_profiles_listview_layout);
		    
		    this.mAll = getIntent().getBooleanExtra("ALL", ALL);
		    
		    // getInt returns 0 when listIndex is absent, so the first inner list is shown.
		    this.mListListIndex = getIntent().getExtras().getInt("listIndex");
		    
		    this.mListView = (ListView) findViewById(R.id.GeoProfileListView);
		    
		    // Both adapters are built here and only one is attached in onResume; the boolean third
		    // argument sets them apart, and both share mHandler and the external cache directory
		    // path.
		    this.mAdapterAll = new ProfileIconsAdapter(getLayoutInflater(), R.layout.geoprofile_list_item_layout, true, this.mHandler, getResources(), Utils.getExternalCacheDirWithReflection(this).getAbsolutePath(), getApplicationContext());
		    this.mAdapterFlirts = new ProfileIconsAdapter(getLayoutInflater(), R.layout.geoprofile_list_item_layout, false, this.mHandler, getResources(), Utils.getExternalCacheDirWithReflection(this).getAbsolutePath(), getApplicationContext());
		    
		    this.mListView.setItemsCanFocus(false);
		    
		    this.mListView.setOnItemClickListener(this);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object retain = super.onRetainNonConfigurationInstance();
		Utils.gatrackActivityRetainNonConfigurationInstance(this);
		return retain;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}

	@Override
	public void onPause() {
		super.onPause();
        // Threads are stopped whether or not connected, since the connection may have dropped
        // after onResume started them.
        if(this.mAdapterAll != null) this.mAdapterAll.stopThread();
        if(this.mAdapterFlirts != null) this.mAdapterFlirts.stopThread();
	}
	
	@Override
    public void onResume(){
        super.onResume();
        
        if(!Checks.isInternetConnectionEnabled(this)){
        	Checks.checkConnection(this);
        }
        else {
            // mListView marks whether initList has run; it is still null when onCreate found no
            // connection.
            if(this.mListView == null) initList();
            if(this.mAll){
            	// Cleared first so that repeated resumes do not add the same list twice.
            	this.mAdapterAll.clear();
            	this.mListView.setAdapter(this.mAdapterAll);
            	// When the holder has no lists yet, the adapter stays empty and profiles keeps its
            	// previous value.
            	if(ProfilesHolder.getInstance().getListListProfiles()!=null) {
            		try {
						// elementAt throws when listIndex is past the end of the outer Vector, for
						// example index 3 on a Vector of 3 lists; the screen then closes.
						profiles = ProfilesHolder.getInstance().getListListProfiles().elementAt(this.mListListIndex);
						this.mAdapterAll.addAll(profiles);
            		} catch(ArrayIndexOutOfBoundsException aoobe){
            			finish();
            		}
            	}
            } else {
            	this.mAdapterFlirts.clear();
               	this.mListView.setAdapter(this.mAdapterFlirts);
               	if(ProfilesHolder.getInstance().getListListFriends()!=null) {
               		try {
                		profiles = ProfilesHolder.getInstance().getListListFriends().elementAt(this.mListListIndex);  
                		this.mAdapterFlirts.addAll(profiles);
                	} catch(ArrayIndexOutOfBoundsException aoobe){
                		finish();
                	}
            	}
            }
        	// Both threads are started whichever adapter is attached; onPause stops both.
        	this.mAdapterAll.startThread();
        	this.mAdapterFlirts.startThread();
        }
    }
    
    @Override 
    public void startActivity(Intent intent) {
       // Every startActivity(Intent) call here, including those in onClick and onItemClick, goes
       // through startActivityForResult with FAKE_RESULT, so it comes back to onActivityResult.
       this.startActivityForResult(intent, Checks.FAKE_RESULT);
    }

    @Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 



	    // Request code 2 with RESULT_OK asks Requests to refresh the profile; URL and IO failures
	    // are only logged.
	    if(requestCode == 2 && resultCode == RESULT_OK){
	    	try {
				Requests.doREFRESH_PROFILERequest(GeoProfilesListViewActivity.this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
	    if (requestCode == SendMessageDialog.TAKE_PICTURE_ACTIVITY && resultCode == RESULT_OK) {
	    	String selectedImagePath;
	    	// Any failure while resolving the path, such as a null intent, URI or cursor, falls
	    	// back to a fixed file under Pictures/MessagePhoto on external storage.
	    	try{
		    	//getData() method will return the Image Content URI.
		    	Uri selectedImage = imageReturnedIntent.getData();
		    	String[] filePathColumn = {MediaStore.Images.Media.DATA};
		    	Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null,
	
		    	null, null);
		    	try {
		    		cursor.moveToFirst();
		    		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		    		selectedImagePath = cursor.getString(columnIndex);
		    	} finally {
		    		// The finally closes the cursor even when reading the column throws; the outer
		    		// catch then supplies the fallback path.
		    		if(cursor != null) cursor.close();
		    	}
	    	} catch(Exception e){
	    		selectedImagePath = Environment.getExternalStorageDirectory() + "/Pictures/MessagePhoto/priverex_photo.jpg";
	    	}

	    	SendMessageDialog.setUIOnPhotoAcquired(selectedImagePath, true);
	    }
	    if (requestCode == SendMessageDialog.ACTIVITY_SELECT_IMAGE_OR_VIDEO && resultCode == RESULT_OK) {
        	try {
        		//getData() method will return the Image Content URI.
        		Uri selectedImage = imageReturnedIntent.getData();
        		// A null URI skips the isImage check and goes straight to the query.
        		if(selectedImage!=null){
        			String strUri = selectedImage.toString();
        			// Content that isn't an image returns without updating SendMessageDialog.
        			if(!Checks.isImage(strUri, this))return;
        		}
        		String[] filePathColumn = {MediaStore.Images.Media.DATA};

        		Cursor cursor = getContentResolver().query(
        		selectedImage, filePathColumn, null, null, null);

        		cursor.moveToFirst();

        		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            	      			
        		try {
        			// Unlike the camera branch, this one has no fallback path; a failure is only
        			// logged and the dialog is not updated.
        			SendMessageDialog.setUIOnPhotoAcquired(cursor.getString(columnIndex), true);
        		} finally {
        			cursor.close();
        		}

        	} catch (Exception e) {
        			e.printStackTrace();
        	}
    	}
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

    	// The exact class decides the action: Profile opens the quick action bar, Place opens
    	// PlaceActivity; subclasses and other types do nothing, since getClass().equals is used
    	// rather than instanceof.
    	if(profiles.elementAt(position).getClass().equals(Profile.class)){
    		@SuppressWarnings("unused")
			PriveRexQuickActionBar flirtmapsquikaction = new PriveRexQuickActionBar(this, v, (int)id, this.mListListIndex);
	    }else
	    	if(profiles.elementAt(position).getClass().equals(Place.class)){
	    		Place p = (Place) profiles.elementAt(position);
                // Place fields are passed as string extras, and startActivity here is the
                // overridden one above.
                Intent placeA = new Intent (this ,PlaceActivity.class);
                placeA.putExtra("name", p.getName());
                placeA.putExtra("description", p.getDescription());
                placeA.putExtra("url", p.getUrl());
                placeA.putExtra("type", p.getSecondaryString());
                placeA.putExtra("imageUrl", p.getImageUrl());
                startActivity(placeA);
	    	}
		
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override	
	public void onClick(View v) {
		
		switch(v.getId()) {
			// Each navigation button starts its target and then finishes this screen; AllBtn only
			// finishes.
			case R.id.CustomTitleBarImageView:
				startActivity(new Intent(getApplicationContext(), CreditsActivity.class));
				finish();
				break;
			case R.id.ProfileBtn:
				startActivity(new Intent(getApplicationContext(), MyProfileWithCoinsV3Activity.class));
				finish();
				break;
			case R.id.MessageBtn:
				startActivity(new Intent(getApplicationContext(), MessagesListViewActivity.class));
				finish();
				break;
			case R.id.AllBtn:
				finish();
				break;
		}
		
	}
	
	/**
	 * Sets result code 65 and finishes the activity when the back key is pressed.
	 * @return the result of the superclass handler
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getRepeatCount() == 0) {
					Intent i = new Intent();
					// Only the first press sets the result and finishes; the key event still goes
					// to the superclass handler afterwards.
					setResult(65,i );
					finish();
				}
	       	    break;
		}
		ret = super.onKeyDown(keyCode, event);
		return ret;
	}	
}
