package com.priverex.android.quickaction;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.priverex.android.R;

/**
 * A popup of action icons (layout quickaction, one action_item per icon) above or below its anchor,
 * with the arrow on the anchor's side. Animation styles: 1 grows from the left, 2 from the right,
 * anything else from the center.
 */
public class QuickAction {

	private final View mAnchor;
	private final View mRoot;
	private final ViewGroup mTrack;
	private final PopupWindow mWindow;
	private int mAnimStyle;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		mRoot = LayoutInflater.from(anchor.getContext()).inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mWindow = new PopupWindow(mRoot, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		View v = LayoutInflater.from(mAnchor.getContext()).inflate(R.layout.action_item, mTrack, false);
		((ImageView) v.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
		v.setOnClickListener(item.getOnClickListener());
		mTrack.addView(v);
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void show() {
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		mRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int height = mRoot.getMeasuredHeight();
		boolean onTop = location[1] > height;
		mRoot.findViewById(R.id.arrow_down).setVisibility(onTop ? View.VISIBLE : View.GONE);
		mRoot.findViewById(R.id.arrow_up).setVisibility(onTop ? View.GONE : View.VISIBLE);
		switch (mAnimStyle) {
		case 1:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
		case 2:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
		default:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
		}
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, location[0], onTop ? location[1] - height : location[1] + mAnchor.getHeight());
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
