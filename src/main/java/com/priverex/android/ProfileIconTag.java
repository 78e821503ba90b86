/*
 * Caches the child views of one adapter cell; getView stores it as the view's tag so a recycled
 * cell skips the findViewById lookups.
 */
package com.priverex.android;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ProfileIconTag  {
	public TextView nick;
	public TextView age;
	public TextView lastOnLine;
	public ImageButton photo;
	public ImageView messageUnread;
	public Button more;

	public Profile profile;
	
}
