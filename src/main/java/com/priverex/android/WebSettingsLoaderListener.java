/*
 * Callback that receives the integer result code of a finished configuration load.
 */
package com.priverex.android;

public interface WebSettingsLoaderListener {

	public void onWebSettingsLoaded(int result);
	
}
