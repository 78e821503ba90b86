package com.priverex.android;

/**
 * Screen describing the gifts. Its only action, as the flirtbomb's, opens the flirtcoins purchase.
 */
public class CreditsGiftsActivity extends CreditsFlirtbombActivity {

	@Override
	protected int layoutId() {
		return R.layout.credits_gift_layout;
	}
}
