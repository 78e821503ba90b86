/*
 * Holds only compile-time constants: two boolean flags for starting and stopping a timer, string
 * keys that name timers, and slash-separated event names grouped by screen (map, people, profile,
 * chat) plus registration and login-alert events. The class has no methods or state. Two of the
 * gift names are format patterns whose %d must be filled with an integer before use.
 */
package com.priverex.android.medialets;

public class MedialetsConst {

	// ===========================================================
	// TIMER DA INIZIALIZZARE START, STOP
	// ===========================================================
	public static final boolean START = true;
	/**
	 * STOP is the negation of START, so one boolean argument can say which of the two to do; as
	 * static final primitives, both are inlined into any caller at compile time.
	 */
	public static final boolean STOP = false;

	// ===========================================================
	// TIMER
	// ===========================================================
	
	public static final String SESSION_TIME 	= "session_time";
	/**
	 * Each timer key ends in _time, and the keys must stay distinct, since two timers given the
	 * same string could not be told apart once passed on as a value.
	 */
	public static final String PROFILE_TIME 	= "profile_time";
	public static final String PEOPLE_TIME  	= "people_time";
	public static final String CHAT_TIME		= "chat_time";
	public static final String MAP_TIME			= "map_time";
	public static final String MESSAGE_NOTIF_TIME = "message_notif_time";
	public static final String MESSAGE_SENT_TIME  = "message_sent_time";	
	public static final String MESSAGE_INBOX_TIME = "message_inbox_time";	
	public static final String MYPROFILE_TIME	  = "myprofile_time";
	public static final String PROFILATION_TIME   = "profilation_time";
	
	
	// ===========================================================
	// MAP
	// ===========================================================
	
	public static final String MAP_MOVE = "map/move"; 							// SCROLL + ZOOM
	/**
	 * Map event names are paths of the form map/action or map/bomb/action, and MAP_BOM_NEW shares
	 * the map/bomb/ prefix with the four constants after it.
	 */
	public static final String MAP_CLUSTER_SELECT = "map/cluster_select"; 		// TAP su un CLUSTER
	public static final String MAP_BOM_NEW  = "map/bomb/new"; 					// NEW BOMB Button
	public static final String MAP_BOMB_MOVE= "map/bomb/move"; 					// DRAG & DROP BOMB
	public static final String MAP_BOMB_SEND= "map/bomb/send"; 					// SEND BOMB
	public static final String MAP_BOMB_TEXT= "map/bomb/text"; 					// WRITE TEXT -> nel caso di bomb
	
	// ===========================================================
	// PEOPLE
	// =========================================================== 

	public static final String PEOPLE_PROFILE_TAP = "people/profile_tap"; 	// Tap su un profilo
	/**
	 * The three search names differ only in the slider segment, and each ends in _slider_changed.
	 */
	public static final String PEOPLE_SEARCH_DISTANCE_CNG = "people/search/distance_slider_changed"; 
	public static final String PEOPLE_SEARCH_TARGET_CNG   = "people/search/target_slider_changed";
	public static final String PEOPLE_SEARCH_ONLINE_CNG   = "people/search/online_slider_changed";
	
	// ===========================================================
	// PROFILE
	// =========================================================== 

	public static final String PROFILE_SWIPE = "profile/swipe"; // SWIPE left right
	
	// MESSAGE
	public static final String PROFILE_MESSAGE_NEW 	 	= "profile/message/new";
	/**
	 * Message, radar and gift names nest one level deeper, as profile/feature/action.
	 */
	public static final String PROFILE_MESSAGE_SEND 	= "profile/message/send";
	public static final String PROFILE_MESSAGE_TIP 	 	= "profile/message/tip";
	public static final String PROFILE_MESSAGE_UPSELL	= "profile/message/upsell";
	
	// RADAR
	public static final String PROFILE_RADAR_DONE 	 = "profile/radar/done";
	public static final String PROFILE_RADAR_NEW	 = "profile/radar/new";
	public static final String PROFILE_RADAR_UPSELL	 = "profile/radar/upsell";
	
	// GIFT
	public static final String PROFILE_GIFT_NEW 	 	= "profile/gift/new";
	/**
	 * A pattern, not a final name: String.format(PROFILE_GIFT_SEND, 7) yields profile/gift/7/send,
	 * while a non-integer argument such as a String makes String.format throw
	 * IllegalFormatConversionException.
	 */
	public static final String PROFILE_GIFT_SEND 	 	= "profile/gift/%d/send";
	public static final String PROFILE_GIFT_CATEGORY 	= "profile/gift/category";
	/**
	 * Follows the same %d rule, so 3 gives profile/gift/3/select, whereas PROFILE_GIFT_CATEGORY
	 * above has no placeholder and is complete as written.
	 */
	public static final String PROFILE_GIFT_SELECT 	 	= "profile/gift/%d/select";
		
	// ===========================================================
	// CHAT
	// =========================================================== 
	
	public static final String CHAT_ALERT_RECEIVED = "chat/alert/received";
	/**
	 * The chat names share the chat/alert/ prefix and differ only in the final segment.
	 */
	public static final String CHAT_ALERT_VIEWED   = "chat/alert/viewed";
	public static final String CHAT_ALERT_EXIT 	   = "chat/alert/exit";
	
	// ===========================================================
	// REGISTRATION
	// =========================================================== 
	 
	public static final String BEGIN_REGISTRATION = "begin_user_registration"; 
	/**
	 * Unlike the grouped events, both registration names are flat strings with no slash.
	 */
	public static final String COMPLETE_REGISTARTION = "complete_user_registration";
	
	// ===========================================================
	// LOGIN ALERT
	// =========================================================== 
	
	public static final String LOGIN_RADAR 		   	= "need_login_alert/radar";
	/**
	 * Every login-alert name starts with need_login_alert/, followed by a segment naming the
	 * feature that asked for a login.
	 */
	public static final String LOGIN_SEND_BOMB 	   	= "need_login_alert/send_bomb"; 		// send a bomb
	public static final String LOGIN_SEND_MSG 	   	= "need_login_alert/send_message"; 		// send a message
	public static final String LOGIN_SHOW_GALLERY  	= "need_login_alert/show_gallery"; 		// vedere una galleria
	public static final String LOGIN_SEND_GIFT 	   	= "need_login_alert/send_gift"; 		// mandare un regalo
	public static final String LOGIN_MY_PROFILE	   	= "need_login_alert/my_profile_details"; // view my profile
	public static final String LOGIN_LOCALIZE	   	= "need_login_alert/localize"; 			// event localize
	public static final String LOGIN_MESSAGES	   	= "need_login_alert/messagges"; 		// message screen
	public static final String LOGIN_ADD_FLIRT	   	= "need_login_alert/add_flirt"; 		// add flirt
	public static final String LOGIN_MYFLIRT	   	= "need_login_alert/myflirt"; 			// my flirt
	public static final String LOGIN_SEARCH		   	= "need_login_alert/search_param_change"; // search parameters change
	public static final String LOGIN_PROFILE_DETAILS= "need_login_alert/profile_details"; 	// profile details
	public static final String LOGIN_CHAT		   	= "need_login_alert/chat";
	public static final String LOGIN_MAP		   	= "need_login_alert/map";
	
}
