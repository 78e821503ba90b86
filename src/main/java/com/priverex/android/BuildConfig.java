package com.priverex.android;

/** 
 * The Class BuildConfig.
 * Build configuration flags.
 *
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
