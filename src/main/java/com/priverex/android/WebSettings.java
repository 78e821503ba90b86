/*
 * Holds one shared set of configuration values in public mutable fields. getWebSettings creates
 * the instance on its first call and returns that same object afterwards. Most fields start as
 * null or -1 until some caller assigns them.
 */
package com.priverex.android;

public class WebSettings {
	
    /**
     * One-letter gender codes for the target gender.
     */
    public static final String SEARCH_FEMALES = "F";
    public static final String SEARCH_MALES = "M";
    
    /**
     * Text values for a registration or subscription state.
     */
    public static final String NOT_REGISTERED = "NOT_REGISTERED";
    public static final String NOT_SUBSCRIBED = "NOT_SUBSCRIBED";
    public static final String SUBSCRIBED = "SUBSCRIBED";
    
    private static WebSettings mWebSettings;

    /**
     * Starts false and is not changed by this class. Callers set it.
     */
    public boolean isInitialized = false;

    public String deviceID = null;
    public String language = null;
    public String adMobId = null;

    public int bannerTimeToLive = -1;

    public String baseUrl = null;
    public String crBaseUrl = null;
    public int messageSharedId = -1;
	public int serviceId = -1;
	public int shareId = -1;
	public String upgradeNeeded = null;
	public String token = null;
	public String targetGender = null;
	public String authorization=null;
	public String absoluteProfileId = null;
	public String upgradeTxt;
	public boolean chatBotEnabled = false;
	public String urlCC = null;
	public String imgBaseUrl = null;
	/**
	 * A percentage that starts at 100.
	 */
	public int advertiseVisibilePercentual = 100;
	public int advertiseMaxImpression = -1;
	public boolean inappEnabled = true;
	public boolean beintooEnabled = false;
	public int review_counter = 3;
	public String medialetsAccountId = null;
	public String googleAnalitycsAccountId = null;
	public String uploadImageUrl = null;
	public String uploadVideoUrl = null;
	public boolean isFiksuEnabled = false;
	public String bundleMarket;
	
    /**
     * Private, so getWebSettings is the only way to obtain an instance.
     */
    private WebSettings() {

    }

    public static WebSettings getWebSettings() {
    	
        // The instance is created lazily, only when none exists yet.
        if (mWebSettings == null) {
            mWebSettings = new WebSettings();
        }

        return mWebSettings;
    }
}
