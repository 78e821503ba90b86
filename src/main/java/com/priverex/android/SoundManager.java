package com.priverex.android;

import android.content.Context;
import android.util.SparseIntArray;

/**
 * Raw sounds by index, played through SoundsPlayer (which honours the SOUND preference and the ringer mode).
 */
public class SoundManager {

	private final SparseIntArray mSounds = new SparseIntArray();
	private Context mContext;

	public void initSounds(Context c) {
		mContext = c;
	}

	public void addSound(int index, int rawResId) {
		mSounds.put(index, rawResId);
	}

	public void playSound(int index) {
		SoundsPlayer.getInstance(mContext).play(mSounds.get(index), mContext);
	}
}
