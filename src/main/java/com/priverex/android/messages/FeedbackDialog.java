/*
 * A dialog that lets the user give a positive or negative feedback vote on a profile. The
 * constructor inflates the layout, and initComponent shows the current vote and enables only the
 * choices not yet taken. The constructor then shows the dialog itself. A click on a choice runs
 * FeedbackAsyncTask, which sends Requests.doFeedbackVote in the background, dismisses the dialog
 * and acts on the code from Utils.checkErrorInResponse. On success every registered
 * OnFeedbackListener receives the vote. The Context must be an Activity, because the task casts it
 * to call isFinishing.
 */
package com.priverex.android.messages;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priverex.android.Profile;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDialog extends Dialog implements View.OnClickListener {
	
	private Profile mProfile;
	private View mContentView;
	private Context mContext;
	/**
	 * Listeners are told of a successful vote. add ignores duplicates, and listeners added after
	 * construction still get called because the result comes later.
	 */
	private List<OnFeedbackListener> mListeners;
	
	
	public void addOnFeedbackListener(OnFeedbackListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void removeOnFeedbackListener(OnFeedbackListener listener) {
		mListeners.remove(listener);
	}
	
	public FeedbackDialog(Context context, Profile prof) {
		super(context, R.style.feedback_category_dialog);
		mProfile = prof;
		this.mContext = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContentView = inflater.inflate(R.layout.feedback_layout, null);
		// The inflated view is sized to wrap its content inside the themed dialog.
		setContentView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mListeners = new ArrayList<OnFeedbackListener>();
		
		
		initComponent();
		// The dialog shows itself once set up, so callers only construct it.
		show();
		
	}

	private void initComponent() {
		
		TextView title = (TextView)mContentView.findViewById(R.id.TitleTextView);
		TextView positive = (TextView)mContentView.findViewById(R.id.PositiveTextView);
		TextView negative = (TextView)mContentView.findViewById(R.id.NegativeTextView);
		positive.setText(String.format(mContext.getString(R.string.positive_feedback), mProfile.nickname));
		negative.setText(String.format(mContext.getString(R.string.negative_feedback), mProfile.nickname));
		ImageView positiveBgd = (ImageView)mContentView.findViewById(R.id.PositiveImageView);
		ImageView negativeBgd = (ImageView)mContentView.findViewById(R.id.NegativeImageView);
		RelativeLayout positiveLayout = (RelativeLayout)mContentView.findViewById(R.id.PositiveLayout);
		RelativeLayout negativeLayout = (RelativeLayout)mContentView.findViewById(R.id.NegativeLayout);
		ImageButton close = (ImageButton)mContentView.findViewById(R.id.closeButton);
		close.setOnClickListener(FeedbackDialog.this);
		
		// myVote is -1, 0 or 1. The side already chosen gets its "b" image and no click listener,
		// so with myVote 1 only the negative box reacts. Any other value keeps the layout's
		// defaults, and only the close button works.
		switch (mProfile.myVote) {
		//negative
		case -1: 
			title.setText(String.format(mContext.getString(R.string.title_feedback_already_voted), mProfile.nickname));
			positiveBgd.setImageResource(R.drawable.feedback_box_1a);
			negativeBgd.setImageResource(R.drawable.feedback_box_2b);
			positiveLayout.setOnClickListener(FeedbackDialog.this);
			negativeLayout.setOnClickListener(null);
			break;
			//No votato
		case 0:
			title.setText(mContext.getString(R.string.title_feedback_no_voted));
			positiveBgd.setImageResource(R.drawable.feedback_box_1a);
			negativeBgd.setImageResource(R.drawable.feedback_box_2a);
			positiveLayout.setOnClickListener(FeedbackDialog.this);
			negativeLayout.setOnClickListener(FeedbackDialog.this);
			break;
			//Positivo
		case 1:
			title.setText(String.format(mContext.getString(R.string.title_feedback_already_voted), mProfile.nickname));
			positiveBgd.setImageResource(R.drawable.feedback_box_1b);
			negativeBgd.setImageResource(R.drawable.feedback_box_2a);
			positiveLayout.setOnClickListener(null);
			negativeLayout.setOnClickListener(FeedbackDialog.this);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.closeButton:
			cancel();
			break;
			
		case R.id.PositiveLayout:
			// The profile id and the vote are passed in this order as an Object array;
			// doInBackground casts them back by position.
			Object[] params = {mProfile.absoluteProfileId, new Integer(1)};
			new FeedbackAsyncTask().execute(params);
			break;
		case R.id.NegativeLayout:
			Object[] params1 = {mProfile.absoluteProfileId, new Integer(-1)};
			new FeedbackAsyncTask().execute(params1);
			break;
		}
	}
	private class FeedbackAsyncTask extends AsyncTask<Object, Void, Requests.ResponseObject> {
		
		ProgressDialog mPd;
		int mVote;
		
		@Override
		protected void onPreExecute() {
			// The progress dialog is only shown while the owning activity is not finishing, and
			// onPostExecute makes the same check before cancelling it.
			if(!((Activity)mContext).isFinishing()) {
				mPd = ProgressDialog.show(mContext, "", mContext.getString(R.string.please_wait));
			}
		};

		
		@Override
		protected Requests.ResponseObject doInBackground(Object... params) {
			
			Requests.ResponseObject resp = null;
			
			String apid = (String) params[0];
			// The vote is kept on the task so onPostExecute can pass it to the listeners.
			mVote = (Integer)params[1];
			
			try {
				resp = Requests.doFeedbackVote(apid, mVote, mContext);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return resp;
		}
		
		@Override
		protected void onPostExecute(Requests.ResponseObject response) {
			
			if(mPd != null && !((Activity)mContext).isFinishing())
				mPd.cancel();
			
			// The feedback dialog is dismissed whatever the outcome, before the response is looked
			// at.
			dismiss();
			
			if(response != null) {
			
				if ( response.headerCode == HttpURLConnection.HTTP_OK ) {
					JSONObject res = response.responseJSONObject;
				    
				    // Only code -1 notifies the listeners. Codes 0 and 1 open the buy dialog with
				    // second arguments 1 and 0. Codes 2, 8 and 9 toast the server's "message"
				    // field. Any other code leaves just the dismissal.
				    int problem = Utils.checkErrorInResponse(res);
				    
				    switch( problem ) {
				    case -1:{
				    	
				    	if(mListeners != null) {
				    		for(OnFeedbackListener l : mListeners) {
				    			l.onFeedbackUpdated(mVote);
				    		}
				    	}
				    	break;
				    }case 0:{
				    	
				    	Utils.showBuyDialog(mContext, 1, "", "", false, -1, res);
				    	
				    	break;
				    }case 1:{
				    	Utils.showBuyDialog(mContext, 0, "", "", false, -1, res);
				    	break;
				    }case 2:
				    	try {
							Utils.showCustomizedToast(mContext, res.getString("message"), Toast.LENGTH_LONG);
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    	break;
				    case 8:
				    case 9:{
				    	try {
							Utils.showCustomizedToast(mContext, res.getString("message"), Toast.LENGTH_LONG);
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    	break;
				    }
				    
				
				    }
				} else {
					// Any status other than HTTP 200 gets the same generic failure toast as a null
					// response.
					Utils.showCustomizedToast(mContext, mContext.getString(R.string.failed_try_again_later), Toast.LENGTH_LONG);
				}
			} else {
				Utils.showCustomizedToast(mContext, mContext.getString(R.string.failed_try_again_later), Toast.LENGTH_LONG);
			}
		}	
	}
	/**
	 * Receives the vote, 1 or -1, after the server accepts it.
	 */
	public interface OnFeedbackListener {
		public void onFeedbackUpdated(int vote);
	}
}
