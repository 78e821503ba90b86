package com.priverex.android.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView of the video layout.
 */
public class HCSVideoView extends VideoView {

	public HCSVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
