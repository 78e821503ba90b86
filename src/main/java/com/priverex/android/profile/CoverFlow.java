package com.priverex.android.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The swiping Gallery of the profile and gallery screens (layouts profileswipe, gallery_detail).
 */
public class CoverFlow extends Gallery {

	public CoverFlow(Context context) {
		super(context);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
