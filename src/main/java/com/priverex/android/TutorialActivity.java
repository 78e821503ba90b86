/*
 * Shows a five-step tutorial screen. Each step sets a background image and either a padded,
 * centred TextView or an inflated layout. onCreate starts at WELCOME, and the next button steps
 * forward through TutorialStep.next until the last step hides that button. The skip button
 * finishes the activity at any step.
 */
package com.priverex.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialActivity extends Activity implements OnClickListener{
	
	private enum TutorialStep {
		WELCOME, FINDING_THE_RIGHT_FRIRTMAPP, START_CHATTING, GET_NOTICED,
		IF_SOMEBODY_IS_INTERESDET_IN;
		
		/**
		 * Wraps to the first step after the last, because of the modulo. For example, ordinal 4
		 * becomes (4+1)%5 = 0.
		 */
		TutorialStep next() {
			int index = (ordinal() + 1) % values().length;
			return values()[index];
		}
	}
	
	private TutorialStep mCurrentStep;
	
	private FrameLayout mContent;
	
	private int mPadding;
	
	private static final int LAYOUT_PADDING = 30;
	private static final int TEXT_SIZE = 16; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tutorial_activity);
		
		findViewById(R.id.TutorialSkipButton).setOnClickListener(this);
		findViewById(R.id.TutorialNextTipButton).setOnClickListener(this);
		
		mContent = (FrameLayout) findViewById(R.id.TutorialContentLayout);
		
		// Converts 30 dp to pixels, for example 60 px at density 2.0.
		mPadding = (int) (LAYOUT_PADDING * getResources().getDisplayMetrics().density);
		
		mCurrentStep = TutorialStep.WELCOME;
		
		setTutorialStep();	
	}

	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
		case R.id.TutorialSkipButton:
			finish();
			break;
			
		case R.id.TutorialNextTipButton:
			mCurrentStep = mCurrentStep.next();
			setTutorialStep();
			break;
		}	
	}
	
	
	private void setTutorialStep() {
		
		// Clears the previous step's views so the content of different steps doesn't stack.
		mContent.removeAllViews();
		
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		flp.gravity = Gravity.CENTER;
		
		
		if (mCurrentStep == TutorialStep.IF_SOMEBODY_IS_INTERESDET_IN) {
			
			// The last step has no next tip, so only skip remains to leave the screen.
			findViewById(R.id.TutorialNextTipButton).setVisibility(View.INVISIBLE);
		}
		
		else
		{
			findViewById(R.id.TutorialNextTipButton).setVisibility(View.VISIBLE);
		}
		
		TextView textView = null;
		
		
		// GET_NOTICED and IF_SOMEBODY_IS_INTERESDET_IN add inflated layouts instead, so textView
		// stays null for them and their cases below never use it.
		if (mCurrentStep != TutorialStep.GET_NOTICED  ) {
			
			
			if (mCurrentStep != TutorialStep.IF_SOMEBODY_IS_INTERESDET_IN) {
				
				textView = new TextView(this);
				textView.setLayoutParams(flp);
				textView.setPadding(mPadding, mPadding, mPadding, mPadding);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
				mContent.addView(textView);
				
			}
			
		}
		
		switch(mCurrentStep) {
		
		case WELCOME:
			((ImageView)findViewById(R.id.TutorialBackground)).setImageResource(R.drawable.tutorial_one);
			textView.setText(R.string.tutorial_welcome_message);
			break;
			
		case FINDING_THE_RIGHT_FRIRTMAPP:
			((ImageView)findViewById(R.id.TutorialBackground)).setImageResource(R.drawable.tutorial_map);
			textView.setText(R.string.tutorial_finding_right_flirtmapp_message);
			break;
			
		case START_CHATTING:
			((ImageView)findViewById(R.id.TutorialBackground)).setImageResource(R.drawable.tutorial_chat);
			textView.setText(R.string.tutorial_start_chatting_message);
			break;
			
		case GET_NOTICED:
			((ImageView)findViewById(R.id.TutorialBackground)).setImageResource(R.drawable.tutorial_map_empty);
			
			View getNoticedView = getLayoutInflater().inflate(R.layout.tutorial_get_noticed_layout, null);
			mContent.addView(getNoticedView);
			
			break;
			
		case IF_SOMEBODY_IS_INTERESDET_IN:
			((ImageView)findViewById(R.id.TutorialBackground)).setImageResource(R.drawable.tutorial_interested);
			
			View view = getLayoutInflater().inflate(R.layout.tutorial_if_somebody_interested_layout, null);
			mContent.addView(view);
			
			break;	
			
		}		
	}	
}
