/*
 * Shows a report-abuse screen for one user or piece of content and sends the report in the
 * background. onCreate reads the report target from the launching Intent's extras. initLayout then
 * puts the nickname into the title and builds one radio button per abuse type read from a
 * serialized cache file. When the report button is tapped, the checked button's tag becomes the
 * report type and a ReportAbuseAsyncTask is started with the comment text and the current profile
 * id. The screen then closes at once.
 */
package com.priverex.android.messages;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priverex.android.AbuseTypes;
import com.priverex.android.MyProfile;
import com.priverex.android.R;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ReportAbuseActivity extends TrackedActivity implements View.OnClickListener {
	
	
	private String mNick;
	private String mApid;
	private String mContentId;
	private String mRefType;
	private EditText mEditText;
	private RadioGroup mRg;
	
	/**
	 * Extra keys the launching Intent uses to pass the reported nickname, APID, content id and
	 * reference type.
	 */
	public static final String NICKNAME = "NICKNAME";
	public static final String APID = "APID";
	public static final String CONTENT_ID = "CONTENT_ID";
	public static final String REFERENCE_TYPE = "REFERENCE_TYPE";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.report_abuse_layout);
		
		Utils.gasetContext(this);
		
		mNick = this.getIntent().getStringExtra(NICKNAME);
		mApid = this.getIntent().getStringExtra(APID);
		mContentId = this.getIntent().getStringExtra(CONTENT_ID);
		mRefType = this.getIntent().getStringExtra(REFERENCE_TYPE);
		
		// When no content id is supplied, the APID is sent as the content id, so the task gets a
		// non-null content id whenever an APID was passed.
		if(mContentId == null){
			mContentId = mApid;
		}
		
		initLayout();
		
	}
	
    protected void onStart() {
		super.onStart();
		Utils.gatrackActivityStart(this);
	}
    
    public Object onRetainNonConfigurationInstance() {
		 Object obj = super.onRetainNonConfigurationInstance();
		 Utils.gatrackActivityRetainNonConfigurationInstance(this);
		 return obj;
	}

	protected void onStop() {
		super.onStop();
		Utils.gatrackActivityStop(this);
	}
	
	
	/**
	 * Every start from this activity goes through startActivityForResult with Checks.FAKE_RESULT
	 * as the request code; onActivityResult below only forwards to the superclass.
	 */
	public void startActivity(Intent i){
		this.startActivityForResult(i, Checks.FAKE_RESULT);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onResume() {
		super.onResume();
		
	}

	protected void onPause() {
		super.onPause();
		
	}
	
	private void initLayout() {
		
		TextView title = (TextView) findViewById(R.id.DoYouWantReportAbuseTextView);
		// The title view's existing text is used as a String.format pattern, with the nickname as
		// its single argument.
		title.setText(String.format(title.getText().toString(), mNick));
		
		Button btn = (Button) findViewById(R.id.ReportAbuseButton);
		
		btn.setOnClickListener(this);
		
		mEditText = (EditText) findViewById(R.id.ReportAbuseEditText);
		
		mRg = (RadioGroup) findViewById(R.id.ReportAbuseRadioGroup);
		
		AbuseTypes abt = getAbuseTypes();
		
		// With no cache file, an unreadable one or a null type list, the group has no choices and
		// any report is sent as GENERIC.
		if((abt == null) || (abt != null && abt.types == null)){
			return;
		}
		
		
		for(int i = 0; i < abt.types.size(); i++){
            // Each tag holds the type's code, which onClick reads back as the report type;
            // inserting at index i keeps the cached order.
            final RadioButton rb = new RadioButton(this.getApplicationContext());
            rb.setText(abt.types.elementAt(i).description);
            rb.setTag(abt.types.elementAt(i).code);
            mRg.addView(rb, i);

        }
		
		
		
		
	}
	
	/**
	 * Reads abusetype.ser from the app cache directory by Java deserialization. Returns null when
	 * the file is absent or when reading or class lookup fails, and the error is only printed.
	 * Closing the ObjectInputStream also closes fis; the finally block closes fis again for the
	 * path where an exception skipped that.
	 */
	private AbuseTypes getAbuseTypes() {
		File ser = new File(this.getCacheDir().getAbsolutePath(), "abusetype.ser");
        AbuseTypes abt = null;

        if (ser.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(ser.getAbsolutePath());
				ObjectInputStream in = new ObjectInputStream(fis);
				abt = (AbuseTypes)in.readObject();
			    in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
        }
        
        return abt;
	}

	public void onConfigurationChanged(Configuration newConfig) {	    
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
			case R.id.ReportAbuseButton:
				
				// getCheckedRadioButtonId gives -1 when nothing is checked, that lookup finds no
				// view, and the type stays GENERIC.
				RadioButton rb = (RadioButton) findViewById(mRg.getCheckedRadioButtonId());
				
				String type = "GENERIC";
				if(rb != null){
					type = (String) rb.getTag();
				}
				
				// execute runs the task's onPreExecute synchronously on this thread, so its
				// progress dialog is shown before finish() below closes this screen.
				new ReportAbuseAsyncTask(this, mApid, type, mEditText.getText().toString(), mContentId, MyProfile.getInstance().getProfile().absoluteProfileId, mRefType).execute(new Void[]{null});
				
				this.finish();
				break;
				
	
		};
	}
	

}
