/*
 * Shows a purchase screen in one of two modes picked by the PURCHASE_TYPE extra: coin packs (0) or
 * commercial offers (1). Each mode first tries a serialized bundle in the cache directory. When
 * that file is absent or unreadable, a background thread downloads the bundle, writes the cache
 * file and posts back through mHandler, which runs the mode setup again to build the list. Tapping
 * an item records the choice in static fields and shared preferences, turns off clicks on every
 * item, and then generates a payload in an AsyncTask before asking the billing service for the
 * purchase. The purchase observer handles the market's reply: OK or user-cancel is reported
 * through Security.NotifyFakePurchase, and on OK an end overlay appears whose button logs the
 * event and closes the screen.
 */
package com.priverex.android.inappbilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priverex.android.CreditsFlirtcoinsActivity;
import com.priverex.android.CreditsFlirtpassActivity;
import com.priverex.android.FBPickerActivity;
import com.priverex.android.PurchaseActivity;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.bundle.BundleCoins;
import com.priverex.android.bundle.BundleCommOffer;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.inappbilling.Consts.PurchaseState;
import com.priverex.android.inappbilling.Consts.ResponseCode;
import com.priverex.android.inappbilling.PriveRexBillingService.RequestPurchase;
import com.priverex.android.inappbilling.PriveRexBillingService.RestoreTransactions;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppBillingActivity extends TrackedActivity implements View.OnClickListener {
	
	/**
	 * Request code for the friend picker started from the invite button; onActivityResult only
	 * logs a result carrying it.
	 */
	public static final int PICK_FB_USERS = 50;

	public static final String TAG = "FMINAPP";

	/**
	 * Dialog ids for onCreateDialog; id 2 also serves as the request code for PurchaseActivity, so
	 * that screen's result finishes this one.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
    /**
     * Registered in onCreate and again in onStart, unregistered in onStop; it receives billing
     * callbacks through the handler it is built with.
     */
    private PriveRexPurchaseObserver mFmPurchaseObserver;
    private PriveRexBillingService mBillingService;

	/**
	 * Decimal string form of the payload number returned by Security.generatePayload, passed to
	 * requestPurchase.
	 */
	private String mPayloadContents = null;
	
	/**
	 * Created in onCreate on the UI thread, so runnables posted from the fetch threads run on the
	 * UI thread and may touch views.
	 */
	private Handler mHandler;

    private ProgressBar mProgress;
    /**
     * Filled either by deserializing the cache file or by a fetch thread; the thread writes it off
     * the UI thread and the posted runnable reads it back on the UI thread.
     */
    private BundleCoins mBundleCoins;
    private BundleCommOffer mBundleCommOffer;
    /**
     * Item views of the current list, in display order; onClick clears their listeners while a
     * purchase is pending, and the observer restores them on cancel or failure.
     */
    private Vector<LinearLayout> items;
    private LinearLayout mContainer;

    private int paramWhy;
    
    /**
     * Purchase mode from the intent: 0 for coins, 1 for commercial offers, -1 when the extra is
     * missing, in which case no list is built.
     */
    int mType;
    /**
     * Reason string sent with every log event; null is sent as the empty string.
     */
    private String mParWhy;
    
    private View mEndView;
    /**
     * Static, so the last choice outlives this instance; mLastType uses a different numbering than
     * mType: coins store 2, commercial offers store 1.
     */
    public static String mLastProductChoose; 
    public static String mLastDescription;
    public static int mLastType;
    public static long mNonce;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inappbilling_coins_layout);

        //set click button
    	findViewById(R.id.InAppBillingInviteFriendsButton).setOnClickListener(this);

        // The progress bar stays hidden until a fetch thread starts.
        mProgress = (ProgressBar) findViewById(R.id.InAppBillingProgressBar);
        mProgress.setVisibility(ProgressBar.GONE);
        
        mHandler = new Handler();
        
        mFmPurchaseObserver = new PriveRexPurchaseObserver(mHandler);
        // The context has to be set before checkBillingSupported is called below.
        mBillingService = new PriveRexBillingService();
        mBillingService.setContext(this);
        
        // Result code 2 is what the caller receives unless later code changes it.
        setResult(2);
        
        mType = getIntent().getIntExtra("PURCHASE_TYPE", -1);
        paramWhy = getIntent().getIntExtra("WHY_PARAMETER", -1);
        mParWhy = getIntent().getStringExtra("LOG_WHY");
        Checks.GeneralLog("WHYPARAM", paramWhy);
        
        // Maps mType to mLastType, e.g. mType 0 sets up coins and stores 2, mType 1 sets up offers
        // and stores 1; other values leave both unchanged.
        if(mType != -1){
        	if(mType == 0){
                setCoinsMode();
                mLastType = 2;
        	} else if(mType == 1){
                setCommOfferMode();
                mLastType = 1;
        	}
        }
        
        // The observer is registered before the support check, so it is in place when
        // onBillingSupported reports back.
        PriveRexResponseHandler.register(mFmPurchaseObserver);
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
    }
    
    /**
     * Routes every plain startActivity call from this screen, such as the credits screens and the
     * help link, through startActivityForResult with Checks.FAKE_RESULT, a code onActivityResult
     * does not act on.
     */
    @Override
    public void startActivity(Intent i){
    	startActivityForResult(i, Checks.FAKE_RESULT);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 comes only from the change-purchase-mode button, and this screen finishes
        // whatever the result code was; code 50 is only logged.
        switch (requestCode) {
			case DIALOG_BILLING_NOT_SUPPORTED_ID:	
				finish();
				break;
			case PICK_FB_USERS:
				Log.e(TAG, "result from FBPickerActivity");
				break;
        }
   	}
    
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so callbacks are delivered only while the activity
        // is started.
        PriveRexResponseHandler.register(mFmPurchaseObserver);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        PriveRexResponseHandler.unregister(mFmPurchaseObserver);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing service binding when the activity goes away.
        mBillingService.unbind();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Both known ids build the same kind of dialog with different strings; any other id
        // returns null.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.cannot_connect_title,
                        R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
                break;
            default:
                dialog = null;
        }        
        return dialog;
    }
    
    private Dialog createDialog(int titleId, int messageId) {
        // The help URL resource may carry %lang% and %region% placeholders, which are filled in
        // from the device locale before parsing.
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        if (Consts.DEBUG) {
        	Log.e(TAG, helpUrl);
        }
        final Uri helpUri = Uri.parse(helpUrl);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled by back; OK only dismisses it, the neutral button opens
        // PurchaseActivity with request code 2 so its result closes this screen, and the negative
        // button opens the help URI through the overridden startActivity.
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(getString(R.string.change_purchase_mode), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(InAppBillingActivity.this, PurchaseActivity.class);
						i.putExtra("PURCHASE_TARGET", mType);
						startActivityForResult(i, DIALOG_BILLING_NOT_SUPPORTED_ID);
					}
				})
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }
    
    /**
     * Replaces the language and/or country of the device into the given string. 
     * The pattern "%lang%" will be replaced by the device's language code and 
     * the pattern "%region%" will be replaced with the device's country code.
     *
     * @param str the string to transform
     * @return the string with the replaced language and/or country
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            // Example: with a default locale of en_US, "/help/%lang%-%region%" becomes
            // "/help/en-us"; a locale with no country puts an empty string in place of %region%.
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
    
    /**
     * Sets up the coins mode: swaps the explanation texts and buttons, then either builds the item
     * list from the cached coins.ser bundle or starts GetBundleCoinsThread, which calls this
     * method again once the bundle is available.
     */
    private void setCoinsMode(){    	    
    	findViewById(R.id.InAppBillingWhatCanIDoButton).setVisibility(View.VISIBLE);
    	findViewById(R.id.InAppBillingWhatCanIDoButton).setOnClickListener(this);
    	findViewById(R.id.InAppBillingWhatCanIDoButtonPass).setVisibility(View.GONE);

    	((TextView)findViewById(R.id.InAppBillingTitleTextView)).setText(R.string.recharge_flirtcoins);
    	((TextView)findViewById(R.id.InAppBillingWhatCanDoTextView)).setText(R.string.what_can_do_flirtcoins);
        ((TextView)findViewById(R.id.InAppBillingWhatCanDo1TextView)).setText(R.string.make_gift_to_like);
        ((TextView)findViewById(R.id.InAppBillingWhatCanDo2TextView)).setText(R.string.be_contacted_by_becoming_flirtstar);
        ((TextView)findViewById(R.id.InAppBillingWhatCanDo3TextView)).setText(R.string.send_bobm_to_reach_many);

        // Uses the internal cache directory, falling back to the external cache directory through
        // the reflection helper when getCacheDir returns null; the fetch thread resolves the same
        // path.
        String path;
        if(getCacheDir() != null){
        	path = getCacheDir().getAbsolutePath();
        } else {
        	path=com.talbenor.utils.Utils.getExternalCacheDirWithReflection(InAppBillingActivity.this).getAbsolutePath();
        }
    	File f = null;
        try {
        	f = new File(path, "coins.ser");
        } catch(Exception e){}
    	
    	// Cache hit: a read error from IO or a missing class is only printed and leaves
    	// mBundleCoins as it was, so a null bundle sends control to the delete-and-refetch branch.
    	if(f != null && f.exists()){ //file exists
            try {
                FileInputStream fis = new FileInputStream(f.getAbsolutePath());
                ObjectInputStream in = new ObjectInputStream(fis);
                mBundleCoins = (BundleCoins) in.readObject();
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
            
    		if(mBundleCoins != null){ //check object not null
                // Zero-size spacers with weight 0.5 are added at both ends, so they split the
                // container's leftover space equally around the items.
                mContainer = ((LinearLayout) findViewById(R.id.InAppBillingListviewH));

                items = new Vector<LinearLayout>();
                
                View v = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,0);
                lp.weight = 0.5f;
                v.setLayoutParams(lp);
                mContainer.addView(v);
                
                for (int i=0; i<mBundleCoins.coins.size(); i++) {
                	
                	BundleCoins.Coins coins = (BundleCoins.Coins) mBundleCoins.coins.elementAt(i);
                	LinearLayout item = new LinearLayout(this);
                	TextView decs = new TextView(this);
                	
                	// Converts dp to pixels, e.g. density 1.5 gives a 15 px side margin for 10 dp
                	// and 3 px for 2.5 dp, because the cast truncates 3.75.
                	final float scale = getResources().getDisplayMetrics().density;
                	LinearLayout.LayoutParams itemPar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                	itemPar.setMargins((int) (10 * scale), (int) (2.5 * scale), (int) (10 * scale), (int) (2.5 * scale));
                	item.setLayoutParams(itemPar);
                	// Backgrounds alternate by index: even positions get button_off_coins, odd
                	// positions button_on_coins.
                	if(i%2 == 0){
                		item.setBackgroundResource(R.drawable.button_off_coins);
                	} else {
                		item.setBackgroundResource(R.drawable.button_on_coins);
                	}
                	item.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
                	item.setPadding(0, 0, 0, (int) (10 * scale));
                	// The tag holds the index into mBundleCoins.coins; onClick reads it back to
                	// find the chosen pack.
                	item.setTag(i);

                	LinearLayout.LayoutParams dPar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                	
                    // The description is parsed as HTML after one word substitution, so markup in
                    // it is rendered in the item.
                    Spanned text = Html.fromHtml(coins.description.replace("FlirtCoins", "Coins"));
                	decs.setText(text);
                    decs.setTextColor(Color.WHITE);
                    decs.setPaintFlags(Paint.ANTI_ALIAS_FLAG|Paint.FAKE_BOLD_TEXT_FLAG);
                    dPar.rightMargin = 5;
                    decs.setLayoutParams(dPar);
                	item.addView(decs);

                	// Items have no view id, so their clicks reach the default branch of onClick.
                	item.setOnClickListener(this);
                	
                	items.add(item);
                	mContainer.addView(item);
                }
                
                View v1 = new View(this);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0,0);
                lp1.weight = 0.5f;
                v1.setLayoutParams(lp1);
                mContainer.addView(v1);
            } else { //scenario: obj file couldn't be read
        		//delete all
            	String path1;
                if(getCacheDir() != null){
                	path1 = getCacheDir().getAbsolutePath();
                } else {
                	path1=com.talbenor.utils.Utils.getExternalCacheDirWithReflection(InAppBillingActivity.this).getAbsolutePath();
                }
        		File f1 = null;
                f1 = new File(path1, "coins.ser");
        		f1.delete();
        		
                mProgress.setVisibility(ProgressBar.VISIBLE);
        		new GetBundleCoinsThread().start();
            }
    	} else {
    		//first time
            mProgress.setVisibility(ProgressBar.VISIBLE);
    		new GetBundleCoinsThread().start();
    	}
    	
    	// Logged on every run of this method, so a run that needs a fetch logs COINS_OFFER_UPSELL
    	// twice, once before and once after the download.
    	LogEventParams par = new LogEventParams();
    	par.event = "COINS_OFFER_UPSELL";
    	par.why = mParWhy == null ? "" : mParWhy;
    	new DoLogEventAsyncTask(getApplicationContext()).execute(new LogEventParams[]{par});
    }
    
    /**
     * Sets up the commercial-offer mode the same way as setCoinsMode, using commOffer.ser,
     * GetCommOfferThread and offer items of fixed width; it also hides the coins buy area and the
     * invite button.
     */
    private void setCommOfferMode(){    	    
    	findViewById(R.id.InAppBillingWhatCanIDoButton).setVisibility(View.GONE);
    	findViewById(R.id.InAppBillingWhatCanIDoButtonPass).setOnClickListener(this);
    	findViewById(R.id.InAppBillingWhatCanIDoButtonPass).setVisibility(View.VISIBLE);
    	findViewById(R.id.CoinsBuyLayout).setVisibility(View.GONE);
    	findViewById(R.id.InAppBillingInviteFriendsButton).setVisibility(View.GONE);

    	((TextView)findViewById(R.id.InAppBillingTitleTextView)).setText(R.string.become_vip_user);
    	((TextView)findViewById(R.id.InAppBillingWhatCanDoTextView)).setText(R.string.what_else_subscription);
        ((TextView)findViewById(R.id.InAppBillingWhatCanDo1TextView)).setText(R.string.can_speak_freely);
        ((TextView)findViewById(R.id.InAppBillingWhatCanDo2TextView)).setText(R.string.can_access_fotogallery);
        ((TextView)findViewById(R.id.InAppBillingWhatCanDo3TextView)).setText(R.string.can_access_alerts);

        String path;
        if(getCacheDir() != null){
        	path = getCacheDir().getAbsolutePath();
        } else {
        	path=com.talbenor.utils.Utils.getExternalCacheDirWithReflection(InAppBillingActivity.this).getAbsolutePath();
        }
    	File f = null;
        try {
        	f = new File(path, "commOffer.ser");
        } catch(Exception e){}
    	
    	// As in coins mode, a failed read leaves mBundleCommOffer unchanged and a null bundle
    	// leads to delete-and-refetch.
    	if(f != null && f.exists()){ //file exists
        	try {
                FileInputStream fis = new FileInputStream(f.getAbsolutePath());
                ObjectInputStream in = new ObjectInputStream(fis);
                mBundleCommOffer = (BundleCommOffer) in.readObject();
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
			
            if(mBundleCommOffer != null){ //obj not null
            	mContainer = ((LinearLayout) findViewById(R.id.InAppBillingListviewH));

                items = new Vector<LinearLayout>();

                items = new Vector<LinearLayout>();

                View v = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,0);
                lp.weight = 0.5f;
                v.setLayoutParams(lp);
                mContainer.addView(v);

                for (int i=0; i<mBundleCommOffer.commOffer.size(); i++) {
                	
                	BundleCommOffer.CommOffer commOffer = (BundleCommOffer.CommOffer) mBundleCommOffer.commOffer.elementAt(i);
                	LinearLayout item = new LinearLayout(this);
                	TextView decs = new TextView(this);

                	final float scale = getResources().getDisplayMetrics().density;
                	LinearLayout.LayoutParams itemPar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                	itemPar.setMargins((int) (6 * scale), (int) (2.5 * scale), (int) (6 * scale), (int) (2.5 * scale));
                	item.setLayoutParams(itemPar);

            		// Only the second offer (index 1) gets the highlighted background; every other
            		// index gets button_off.
            		if(i==0){
                		item.setBackgroundResource(R.drawable.button_off);
                	}
            		
            		if(i==1){
                		item.setBackgroundResource(R.drawable.button_on);
                	}
            		
            		if(i>=2){
                		item.setBackgroundResource(R.drawable.button_off);
                	}
                	
                	item.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
                	item.setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
                	// Tag is the index into mBundleCommOffer.commOffer; onClick uses it to find
                	// the chosen offer.
                	item.setTag(i);

                	// Each description is given a fixed width of 80 dp, e.g. 160 px at density
                	// 2.0.
                	LinearLayout.LayoutParams dPar = new LinearLayout.LayoutParams((int) (80 * scale), LayoutParams.WRAP_CONTENT);
                	decs.setText(commOffer.description);
                	decs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                   		// An offer whose text equals the empty string gets no view and is not
                   		// added to items; tags keep the original index, so lookups in onClick
                   		// still match.
                   		if(!decs.getText().equals("")){
	                        decs.setTextColor(Color.WHITE);
	                        decs.setPaintFlags(Paint.ANTI_ALIAS_FLAG|Paint.FAKE_BOLD_TEXT_FLAG);
	                        decs.setLayoutParams(dPar);
	                        decs.setGravity(Gravity.CENTER);
	                        item.addView(decs);

	                        item.setOnClickListener(this);

	                        items.add(item);
	                        mContainer.addView(item);
                   		}
                }
                
                View v1 = new View(this);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0,0);
                lp1.weight = 0.5f;
                v1.setLayoutParams(lp1);
                mContainer.addView(v1);
            } else { //scenario: obj file couldn't be read
        		//delete all
            	String path1;
                if(getCacheDir() != null){
                	path1 = getCacheDir().getAbsolutePath();
                } else {
                	path1 = com.talbenor.utils.Utils.getExternalCacheDirWithReflection(InAppBillingActivity.this).getAbsolutePath();
                }
        		File f1 = null;
                f1 = new File(path1, "commOffer.ser");
        		// Deleting the unreadable file lets GetCommOfferThread write a new one, since it
        		// writes only when the file is absent.
        		f1.delete();
        		
                mProgress.setVisibility(ProgressBar.VISIBLE);
                new GetCommOfferThread().start();
            }
    	} else {
    		//first time
            mProgress.setVisibility(ProgressBar.VISIBLE);
    		new GetCommOfferThread().start();
    	}

    	
    	// Logged each time this method runs, including the second run after a fetch.
    	LogEventParams par = new LogEventParams();
    	par.event = "COMMERCIAL_OFFER_UPSELL";
    	par.why = mParWhy == null ? "" : mParWhy;
    	new DoLogEventAsyncTask(getApplicationContext()).execute(new LogEventParams[]{par});
    }
    
    /**
     * Downloads the coin packs off the UI thread, caches them to coins.ser and then posts to the
     * UI thread to show either the list or an error.
     */
    private class GetBundleCoinsThread extends Thread {
		@Override
		public void run() {
            //do request
            JSONArray result = Requests.doGET_COINSPACKSRequests(getApplicationContext());
    		// A null reply leaves mBundleCoins as it was, usually null on a first run.
    		if(result != null){
    			mBundleCoins = new BundleCoins(result);
    		}
    		
    		try {
        		String path;
                if(getCacheDir() != null){
                	path = getCacheDir().getAbsolutePath();
                } else {
                	path = com.talbenor.utils.Utils.getExternalCacheDirWithReflection(InAppBillingActivity.this).getAbsolutePath();
                }
        		File f1 = new File(path, "coins.ser");
				// Writes only when no cache file exists; if mBundleCoins is still null, a null
				// object is written, and a later read of it takes the delete-and-refetch branch.
				if(!f1.exists()){
	    			FileOutputStream fos1 = new FileOutputStream(f1.getAbsolutePath());
	    			ObjectOutputStream out1 = new ObjectOutputStream(fos1);
	    			out1.writeObject(mBundleCoins);
	    			Checks.GeneralLog("WRITE thread", "coins.ser");
	    			out1.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

    		//update gui thread - chiamata handler
    		mHandler.post(new Runnable() {
    			public void run() {
    				if(!InAppBillingActivity.this.isFinishing()){ 
    					mProgress.setVisibility(ProgressBar.GONE);
    					
    					String path;
    					if(getCacheDir() != null){
    	                	path = getCacheDir().getAbsolutePath();
    	                } else {
    	                	path = com.talbenor.utils.Utils.getExternalCacheDirWithReflection(InAppBillingActivity.this).getAbsolutePath();
    	                }
    	        		File f1 = new File(path, "coins.ser");
    	        		
    					// Failure case: no cache file or no bundle in memory; the dialog's button
    					// cancels it and finishes the activity.
    					if(!f1.exists() || mBundleCoins == null){
    						 AlertDialog.Builder builder = new AlertDialog.Builder(InAppBillingActivity.this);
    						 builder.setMessage(getResources().getString(R.string.failed_try_again_later))
    						        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    						            public void onClick(DialogInterface dialog, int id) {
    						                dialog.cancel();
    						                finish();
    						            }
    						        });
    						 AlertDialog alert = builder.create();
    						 // Finishing is checked again right before show, since showing a
    						 // dialog for a finishing activity can fail.
    						 if(!InAppBillingActivity.this.isFinishing()){//crash
    							 alert.show();
    						 }
    					} else {//data in memory ready
    						// Success: setCoinsMode now finds coins.ser and builds the list from
    						// it.
    						setCoinsMode();
    					}
    				}
    			}
    		});
		}
	};
    
	/**
	 * Same flow as GetBundleCoinsThread, for commercial offers and commOffer.ser.
	 */
	private class GetCommOfferThread extends Thread {
		@Override
		public void run() {
			JSONArray result = Requests.doGET_COMM_OFFRequest(getApplicationContext());
			
			// A null reply leaves mBundleCommOffer unchanged.
			if(result != null){
				mBundleCommOffer = new BundleCommOffer(result);
			}
				
			try {
	    		String path;
	            if(getCacheDir() != null){
	            	path = getCacheDir().getAbsolutePath();
	            } else {
	            	path = com.talbenor.utils.Utils.getExternalCacheDirWithReflection(InAppBillingActivity.this).getAbsolutePath();
	            }
	    		File f1 = new File(path, "commOffer.ser");
				// Written only when absent, so a file left by an earlier run is never overwritten
				// here.
				if(!f1.exists()){
					FileOutputStream fos1 = new FileOutputStream(f1.getAbsolutePath());
	    			ObjectOutputStream out1 = new ObjectOutputStream(fos1);
	    			out1.writeObject(mBundleCommOffer);
	    			Checks.GeneralLog("WRITE thread", "commOffer.ser");
	    			out1.close();	
				}				
			} catch (IOException e) {
				e.printStackTrace();
			}

			//update gui thread - chiamata handler
			mHandler.post(new Runnable() {
				public void run() {
					if(!InAppBillingActivity.this.isFinishing()){ 
						mProgress.setVisibility(ProgressBar.GONE);

						String path;
						if(getCacheDir() != null){
		                	path = getCacheDir().getAbsolutePath();
		                } else {
		                	path = com.talbenor.utils.Utils.getExternalCacheDirWithReflection(InAppBillingActivity.this).getAbsolutePath();
		                }
		        		File f1 = new File(path, "commOffer.ser");
		        		
						// Missing cache file or null bundle shows the retry-later dialog, whose
						// button finishes the activity.
						if(!f1.exists() || mBundleCommOffer == null){
							 AlertDialog.Builder builder = new AlertDialog.Builder(InAppBillingActivity.this);
							 builder.setMessage(getResources().getString(R.string.failed_try_again_later))
							        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int id) {
							                dialog.cancel();
							                finish();
							            }
							        });
							 AlertDialog alert = builder.create();
							 if(!InAppBillingActivity.this.isFinishing()){//crash
								 alert.show();
							 }
						} else {//data in memory ready
	                        // setCommOfferMode now reads commOffer.ser and builds the offer list.
	                        setCommOfferMode();
						}
					}
				}
			});
		}
	};
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    
	/**
	 * Buttons from the layout are matched by id; items and the end-overlay button fall into the
	 * default branch, where the end button is told apart by its id and every other view counts as
	 * a purchase item.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.InAppBillingWhatCanIDoButton:
				Intent intent = new Intent(this, CreditsFlirtcoinsActivity.class);
				startActivity(intent);
				break;
			case R.id.InAppBillingWhatCanIDoButtonPass:
				Intent intent1 = new Intent(this, CreditsFlirtpassActivity.class);
				startActivity(intent1);
				break;
			case R.id.InAppBillingInviteFriendsButton:
		        Intent pickIntent = new Intent(this, FBPickerActivity.class);
		        pickIntent.setData(FBPickerActivity.FRIEND_PICKER);
		        startActivityForResult(pickIntent, PICK_FB_USERS);
		        // The screen finishes right after starting the picker.
		        finish();
				break;
		    default:
		        // Close button of the end overlay: logs the buy event and finishes; mType 0 logs
		        // COINS_BUY, any other value COMMERCIAL_OFFER_BUY.
		        if(v.getId() == R.id.InAppBillEndGoButton){
		        	LogEventParams par = new LogEventParams();
		        	par.event = mType == 0 ? "COINS_BUY" : "COMMERCIAL_OFFER_BUY";
		        	par.why = mParWhy == null ? "" : mParWhy;
		        	new DoLogEventAsyncTask(getApplicationContext()).execute(new LogEventParams[]{par});
		        	
		        	finish();
		        } else {
		        	//do purchase
		            if (mBillingService.checkBillingSupported()) {
		            	LogEventParams par = new LogEventParams();
		            	par.event = mType == 0 ? "COINS_OFFER_SELECT" : "COMMERCIAL_OFFER_SELECT";
		            	par.why = mParWhy == null ? "" : mParWhy;
		            	new DoLogEventAsyncTask(getApplicationContext()).execute(new LogEventParams[]{par});
		            	
		            	// Branches on the static mLastType (2 coins, 1 offers) and uses the item's
		            	// tag, e.g. tag 1 picks element 1 of the bundle vector.
		            	if(mLastType == 2){
		            		BundleCoins.Coins coins = (BundleCoins.Coins) mBundleCoins.coins.elementAt((Integer)v.getTag());
		            		
		            		mLastDescription = coins.description;
		            		mLastProductChoose = coins.productId;
		            		
		                    if(Consts.DEBUG){
		            			Log.e("INAPP_SHAREDPREF", String.format("save in sharedpreferences: type: %d, description: %s, prod_id: %s", mLastType, mLastDescription, mLastProductChoose));
		            		}
		                    
		            		// Stored in shared preferences so the observer can read type,
		            		// description and product after the billing flow returns, falling back
		            		// to the static fields only when the stored values are missing.
		            		SharedPreferences sh = getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
		            		Editor editor = sh.edit();
		            		editor.putInt("LAST_PURCHASE_TYPE", mLastType);
		    		        editor.putString("LAST_PURCHASE_DESCRIPTION", mLastDescription);
		    		        editor.putString("LAST_PRODUCT_CHOOSE", mLastProductChoose);
		    		        editor.commit();
		            		
		                    // Clicks on every item are turned off so a second purchase cannot
		                    // start; the observer turns them back on after a cancel or failure.
		                    if(items != null && items.size() > 0){
		                    	for (LinearLayout layout : items) {
									layout.setOnClickListener(null);
								}
		                    }
		            	} else if(mLastType == 1){
		            		BundleCommOffer.CommOffer com = (BundleCommOffer.CommOffer) mBundleCommOffer.commOffer.elementAt((Integer)v.getTag());
		            		mLastDescription = com.description;
		            		mLastProductChoose = com.bundleId;
		            		SharedPreferences sh = getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
		            		Editor editor = sh.edit();
		            		editor.putInt("LAST_PURCHASE_TYPE", mLastType);
		    		        editor.putString("LAST_PURCHASE_DESCRIPTION", mLastDescription);
		    		        editor.putString("LAST_PRODUCT_CHOOSE", mLastProductChoose);
		    		        editor.commit();	            		

		                    if(items != null && items.size() > 0){
		                    	for (LinearLayout layout : items) {
									layout.setOnClickListener(null);
								}
		                    }
		            	}
		            	
		            	// Runs payload generation in the background and then the purchase request,
		            	// both for the choice just recorded.
		            	new GeneratePayloadAndRequestPurchaseAsyncTask(mLastType, mLastProductChoose).execute((Void[]) null);
		            }
		        }
				break;
		}
	}	
    /**
	 * This task generates the payload for the transaction request in the background
	 * and then sends the purchase request to the market.
	 *
	 */
    private class GeneratePayloadAndRequestPurchaseAsyncTask extends AsyncTask<Void, Void, Long>{
    	
		/**
		 * Progress dialog shown while the payload is generated; stays null when the activity was
		 * already finishing.
		 */
		private ProgressDialog pd;
    	/**
    	 * Shadows the outer mType and holds the mLastType numbering (2 or 1), not the intent's 0
    	 * or 1.
    	 */
    	private int mType;
    	private String mProduct;
    	
    	public GeneratePayloadAndRequestPurchaseAsyncTask(int type, String product) {
    		mType = type;
    		mProduct = product;
		}
    	
    	@Override
    	protected void onPreExecute() {
    		if(!InAppBillingActivity.this.isFinishing()){
    			pd = ProgressDialog.show(InAppBillingActivity.this, "", getString(R.string.please_wait));
    		}
    	}
    	
		@Override
		protected Long doInBackground(Void... params) {
			// Runs off the UI thread; the type, product and context are handed to
			// Security.generatePayload.
			return Security.generatePayload(mType, mProduct, InAppBillingActivity.this);
		}
		
		@Override
		protected void onPostExecute(Long result) {
			// The dialog is dismissed only when it exists and the activity is still alive.
			if(!InAppBillingActivity.this.isFinishing() && pd != null)
				pd.cancel();
			// A result of -1 sends no purchase request; any other value, e.g. 12345, becomes the
			// payload string "12345".
			if(result != -1){
				mPayloadContents = "" + result;
	            // A false return from requestPurchase shows the billing-not-supported dialog,
	            // whose buttons include the switch to PurchaseActivity.
	            if (!mBillingService.requestPurchase(mLastProductChoose, mPayloadContents)) {
	                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	            }
			}
		}
    }
    
    
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends messages to
     * this application so that we can update the UI.
     */
    private class PriveRexPurchaseObserver extends PurchaseObserver {
        /**
         * The handler is passed to the superclass along with this activity.
         */
        public PriveRexPurchaseObserver(Handler handler) {
            super(InAppBillingActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (Consts.DEBUG) {
                Log.e(TAG, "supported: " + supported);
            }
            // An unsupported answer shows dialog 2, offering another purchase mode or the help
            // page.
            if (!supported) {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            } 
        }

        /**
         * Only logs the state change; no state is kept.
         */
        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            if (Consts.DEBUG) {
                Log.e(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            }
        }

        /**
         * Handles three outcomes: OK reports purchase state "0" and shows the end overlay;
         * user-cancel reports "1" and turns item clicks back on; anything else only turns item
         * clicks back on.
         */
        @Override
        public void onRequestPurchaseResponse(RequestPurchase request,
                ResponseCode responseCode) {
        	
            if (Consts.DEBUG) {
                Log.e(TAG, request.mProductId + ": " + responseCode);
            }
            if (responseCode == ResponseCode.RESULT_OK) {
                if (Consts.DEBUG) {
                    Log.e(TAG, "purchase was successfully sent to server");
                }
                //server problem - notify failed - store last transaction
                SharedPreferences sh = getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
				String last_prod_choose = "";
                String last_payload = "";
                int type = -1;
                if (sh != null) {
                	last_prod_choose = sh.getString("LAST_PRODUCT_CHOOSE", "");
                	type = sh.getInt("LAST_PURCHASE_TYPE", -1);
                	last_payload = sh.getString("PAYLOAD", null);
                	if(Consts.DEBUG){
                        Log.e("INAPP_SHAREDPREF","before_fake_notifytype: " + type + " prod_name" + last_prod_choose);
                	}
                }
                
                //fall back to the static fields when nothing is stored
                if(last_prod_choose.equals("")){
                	last_prod_choose = mLastProductChoose;
                }
                if(type==-1){
                	type = mLastType;
                }
                // Purchase state "0" is sent for a successful request, along with the stored
                // payload, product and type.
                JSONObject result = Security.NotifyFakePurchase("0", last_payload, last_prod_choose, type, getApplicationContext());
                // A reply with no absoluteProfileId is treated as a failed notification and kept
                // for later under fixed preference keys.
                if(result.optString("absoluteProfileId", null) == null){
                	Checks.GeneralLog("INAPP_FAKENOTIFY_MANAGEMENT", "InAppBillingActivity: store pending notification, cause failure first call. prod: " + last_prod_choose + ", type:" + type);
                	storePendingFakeNotify(last_prod_choose, type, "0", last_payload);
                }
                // Overlays the end layout; its close button logs the buy event and finishes the
                // activity.
                showEndLayout();
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                if (Consts.DEBUG) {
                    Log.e(TAG, "user canceled purchase");
                }
              //server problem - notify failed - store last transaction
                SharedPreferences sh = getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
				String last_prod_choose = "";
                String last_payload = "";
                int type = -1;
                if (sh != null) {
                	last_prod_choose = sh.getString("LAST_PRODUCT_CHOOSE", "");
                	type = sh.getInt("LAST_PURCHASE_TYPE", -1);
                	last_payload = sh.getString("PAYLOAD", null);
                	if(Consts.DEBUG){
                        Log.e("INAPP_SHAREDPREF","before_fake_notifytype: " + type + " prod_name" + last_prod_choose);
                	}
                }
                
                //fall back to the static fields when nothing is stored
                if(last_prod_choose.equals("")){
                	last_prod_choose = mLastProductChoose;
                }
                if(type==-1){
                	type = mLastType;
                }

                // Same report as the OK branch, but with purchase state "1" for a user cancel.
                JSONObject result = Security.NotifyFakePurchase("1", last_payload, last_prod_choose, type, getApplicationContext());
                if(result.optString("absoluteProfileId", null) == null){
                	Checks.GeneralLog("INAPP_FAKENOTIFY_MANAGEMENT", "InAppBillingActivity: store pending notification, cause failure first call. prod: " + last_prod_choose + ", type:" + type);
                    storePendingFakeNotify(last_prod_choose, type, "1", last_payload);
                }
                
                // After a cancel, item clicks are turned back on so another offer can be picked.
                if(items != null && items.size() > 0){
                	for (LinearLayout layout : items) {
						layout.setOnClickListener(InAppBillingActivity.this);
					}
                }
            } else {
                if (Consts.DEBUG) {
                    Log.e(TAG, "purchase failed");
                }
            	// Any other response code re-enables the items without reporting anything.
            	if(items != null && items.size() > 0){
                	for (LinearLayout layout : items) {
						layout.setOnClickListener(InAppBillingActivity.this);
					}
                }
            }
        }
        
        /**
         * Keeps one pending record: the keys are fixed, so a new record replaces the previous one.
         */
        private void storePendingFakeNotify(String prod, int t, String purchaseState, String payload){
        	//store the pending notification
        	SharedPreferences sh = getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
			if (sh != null ) {
				Editor editor = sh.edit();
				if (editor != null) {
					editor.putString("FAKE_NOTIFICATION_DONE_PROD_CHOOSE", prod);
					editor.putInt("FAKE_NOTIFICATION_DONE_TYPE", t);
					editor.putString("FAKE_NOTIFICATION_DONE_PURCHASE_STATE", purchaseState);
					editor.putString("FAKE_NOTIFICATION_DONE_PAYLOAD", payload);
					editor.commit();
				}
			}
        }
           
        /**
         * Adds the end overlay on top of the root layout, shows the last description when there is
         * one, and routes its button to onClick.
         */
        private void showEndLayout(){
        	RelativeLayout root = (RelativeLayout)findViewById(R.id.InAppBillingRelativeLayout);
            mEndView = getLayoutInflater().inflate(R.layout.inappbilling_end_layout, null);
            root.addView(mEndView);
            
            Button closeBtn = (Button) mEndView.findViewById(R.id.InAppBillEndGoButton);
            TextView productPurchased = (TextView) mEndView.findViewById(R.id.InAppBillEndThirdTextView);
            if(mLastDescription != null){
            	productPurchased.setText(mLastDescription);
            }
            closeBtn.setOnClickListener(InAppBillingActivity.this);
        }

        /**
         * Only logs the outcome of a restore-transactions request; no state changes.
         */
        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request,
                ResponseCode responseCode) {
            if (responseCode == ResponseCode.RESULT_OK) {
                if (Consts.DEBUG) {
                    Log.e(TAG, "completed RestoreTransactions request");
                }
            } else {
                if (Consts.DEBUG) {
                    Log.e(TAG, "RestoreTransactions error: " + responseCode);
                }
            }
        }
    }

}
