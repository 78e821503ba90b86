/*
 * Holds one loggable event record plus the named event and reason ("why") codes used with it, most
 * of them a string name paired with an int id. getStringParams turns an int id back into its
 * string name through a switch over those id constants. Constants that have no int id have no case
 * there, so they are never returned. The instance fields are public and mutable with no
 * constructor, so callers fill them in directly after creating the object.
 */
package com.priverex.android.bundle;

import java.util.Date;

public class LogEventParams {
  /**
   * Has no int id, so getStringParams never returns it; its text is identical to WHY_FOLLOW below.
   */
  public final static String EVENT_FOLLOW = "FOLLOW";

  /**
   * Each string name is paired with the int id declared just after it, and that id becomes a case
   * label in getStringParams, so ids must stay distinct across both the event and why groups,
   * since two equal case labels would not compile.
   */
  public final static String WHY_VIEW_NEWS = "VIEW_NEWS";
  public final static int WHY_ID_VIEW_NEWS = 78;

  public final static String WHY_REPLY_MESSAGE = "REPLY_MESSAGE";
  public final static int WHY_ID_REPLY_MESSAGE = 129;

  public final static String WHY_VIEW_GALLERY = "VIEW_GALLERY";
  public final static int WHY_ID_VIEW_GALLERY = 130;

  public final static String WHY_PEOPLE = "PEOPLE";
  public final static int WHY_ID_PEOPLE = 135;

  /**
   * Neither this nor WHY_USER has an int id, so neither can be produced by getStringParams.
   */
  public final static String WHY_NOTIFICATION = "NOTIFICATION";
  public final static String WHY_USER = "USER";

  public final static String WHY_FOLLOW = "FOLLOW";
  public final static String EVENT_COINS_OFFER_DISCLAIM = "COINS_OFFER_DISCLAIM";
  public final static int EVENT_ID_COINS_OFFER_DISCLAIM = 72;

  public final static String EVENT_COMMERCIAL_OFFER_DISCLAIM = "COMMERCIAL_OFFER_DISCLAIM";
  public final static int EVENT_ID_COMMERCIAL_OFFER_DISCLAIM = 69;

  public final static String EVENT_COINS_OFFER_SELECT = "COINS_OFFER_SELECT";
  public final static int EVENT_ID_COINS_OFFER_SELECT = 73;

  public final static String EVENT_COMMERCIAL_OFFER_SELECT = "COMMERCIAL_OFFER_SELECT";
  public final static int EVENT_ID_COMMERCIAL_OFFER_SELECT = 70;

  public final static String EVENT_COMMERCIAL_OFFER_UPSELL = "COMMERCIAL_OFFER_UPSELL";
  public final static int EVENT_ID_COMMERCIAL_OFFER_UPSELL = 85;

  public final static String EVENT_COINS_OFFER_UPSELL = "COINS_OFFER_UPSELL";
  public final static int EVENT_ID_COINS_OFFER_UPSELL = 86;

  /**
   * The text here is "COINS_BUY", not the constant's own name, and that is exactly what
   * getStringParams returns for id 75.
   */
  public final static String EVENT_COINS_OFFER_BUY = "COINS_BUY";
  public final static int EVENT_ID_COINS_OFFER_BUY = 75;

  public final static String EVENT_COMMERCIAL_OFFER_BUY = "COMMERCIAL_OFFER_BUY";
  public final static int EVENT_ID_COMMERCIAL_OFFER_BUY = 76;

  public final static String EVENT_BOMB_CLICK = "BOMB_CLICK";
  public final static int EVENT_ID_BOMB_CLICK = 98;

  public final static String EVENT_DISCLAIM_SATISFACTION = "DISCLAIM_SATISFACTION";
  public final static int EVENT_ID_DISCLAIM_SATISFACTION = 99;

  public final static String EVENT_DISCLAIM_RULE = "DISCLAIM_RULE";
  public final static int EVENT_ID_DISCLAIM_RULE = 100;

  public final static String EVENT_SELECT_SATISFACTION_DONT_ASK = "SELECT_SATISFACTION_DONT_ASK";
  public final static int EVENT_ID_SELECT_SATISFACTION_DONT_ASK = 110;

  public final static String EVENT_SELECT_SATISFACTION_LATER = "SELECT_SATISFACTION_LATER";
  public final static int EVENT_ID_SELECT_SATISFACTION_LATER = 111;

  public final static String EVENT_SELECT_SATISFACTION_YES = "SELECT_SATISFACTION_YES";
  public final static int EVENT_ID_SELECT_SATISFACTION_YES = 112;

  public final static String EVENT_DISCLAIM_RULE_CANCEL = "DISCLAIM_RULE_CANCEL";
  public final static int EVENT_ID_DISCLAIM_RULE_CANCEL = 101;

  public final static String EVENT_DISCLAIM_RULE_OK = "DISCLAIM_RULE_OK";
  public final static int EVENT_ID_DISCLAIM_RULE_OK = 102;

  public final static String WHY_BOMB_PEOPLE = "BOMB_PEOPLE";
  public final static int WHY_ID_BOMB_PEOPLE = 153;

  public final static String WHY_BOMB_MAP = "BOMB_MAP";
  public final static int WHY_ID_BOMB_MAP = 154;

  public final static String WHY_GIFT_DETAIL = "GIFT_DETAIL";
  public final static int WHY_ID_GIFT_DETAIL = 155;

  public final static String WHY_GIFT_CONVERSATION = "GIFT_CONVERSATION";
  public final static int WHY_ID_GIFT_CONVERSATION = 156;

  public final static String WHY_VIP_BANNER_INSIDE = "VIP_BANNER_INSIDE";
  public final static int WHY_ID_VIP_BANNER_INSIDE = 157;

  public final static String WHY_VIP_BANNER = "VIP_BANNER";
  public final static int WHY_ID_VIP_BANNER = 158;

  public final static String WHY_VIP_MY_PROFILE = "VIP_MY_PROFILE";
  public final static int WHY_ID_VIP_MY_PROFILE = 159;

  /**
   * Nothing here sets defaults, so a fresh object has null strings and time, and 0 for every int
   * field until a caller assigns them.
   */
  public String description;
  public String why;
  public String event;
  public Date time;
  public int value;
  public int offset;

  public int commoff_bundle_id;
  public int pack_bundle_id;

  /**
   * Starts from an empty string and overwrites it only when the id matches a case, so the result
   * is never null; for example 154 yields "BOMB_MAP", while 77 matches no case and yields "".
   */
  public static String getStringParams(int id) {
    String result = "";
    // The case labels are the static final int ids, which are compile-time constants as a switch
    // requires; every case ends in break, so no id falls through into the next name.
    switch (id) {
      case EVENT_ID_COINS_OFFER_DISCLAIM:
        result = EVENT_COINS_OFFER_DISCLAIM;
        break;
      case EVENT_ID_COMMERCIAL_OFFER_DISCLAIM:
        result = EVENT_COMMERCIAL_OFFER_DISCLAIM;
        break;
      case EVENT_ID_COINS_OFFER_SELECT:
        result = EVENT_COINS_OFFER_SELECT;
        break;
      case EVENT_ID_COMMERCIAL_OFFER_SELECT:
        result = EVENT_COMMERCIAL_OFFER_SELECT;
        break;
      case EVENT_ID_COINS_OFFER_BUY:
        result = EVENT_COINS_OFFER_BUY;
        break;
      case EVENT_ID_COMMERCIAL_OFFER_BUY:
        result = EVENT_COMMERCIAL_OFFER_BUY;
        break;
      case EVENT_ID_COINS_OFFER_UPSELL:
        result = EVENT_COINS_OFFER_UPSELL;
        break;
      case EVENT_ID_COMMERCIAL_OFFER_UPSELL:
        result = EVENT_COMMERCIAL_OFFER_UPSELL;
        break;
      case EVENT_ID_BOMB_CLICK:
        result = EVENT_BOMB_CLICK;
        break;
      case EVENT_ID_DISCLAIM_SATISFACTION:
        result = EVENT_DISCLAIM_SATISFACTION;
        break;
      case EVENT_ID_DISCLAIM_RULE:
        result = EVENT_DISCLAIM_RULE;
        break;
      case EVENT_ID_SELECT_SATISFACTION_DONT_ASK:
        result = EVENT_SELECT_SATISFACTION_DONT_ASK;
        break;
      case EVENT_ID_SELECT_SATISFACTION_LATER:
        result = EVENT_SELECT_SATISFACTION_LATER;
        break;
      case EVENT_ID_SELECT_SATISFACTION_YES:
        result = EVENT_SELECT_SATISFACTION_YES;
        break;
      case EVENT_ID_DISCLAIM_RULE_CANCEL:
        result = EVENT_DISCLAIM_RULE_CANCEL;
        break;
      case EVENT_ID_DISCLAIM_RULE_OK:
        result = EVENT_DISCLAIM_RULE_OK;
        break;
      // Why ids share this switch with event ids, so adding a new why id equal to an existing
      // event id (or the reverse) would break compilation rather than silently shadow a case.
      case WHY_ID_PEOPLE:
        result = WHY_PEOPLE;
        break;
      case WHY_ID_REPLY_MESSAGE:
        result = WHY_REPLY_MESSAGE;
        break;
      case WHY_ID_VIEW_GALLERY:
        result = WHY_VIEW_GALLERY;
        break;
      case WHY_ID_VIEW_NEWS:
        result = WHY_VIEW_NEWS;
        break;
      case WHY_ID_BOMB_PEOPLE:
        result = WHY_BOMB_PEOPLE;
        break;
      case WHY_ID_BOMB_MAP:
        result = WHY_BOMB_MAP;
        break;
      case WHY_ID_GIFT_DETAIL:
        result = WHY_GIFT_DETAIL;
        break;
      case WHY_ID_GIFT_CONVERSATION:
        result = WHY_GIFT_CONVERSATION;
        break;
      case WHY_ID_VIP_BANNER_INSIDE:
        result = WHY_VIP_BANNER_INSIDE;
        break;
      case WHY_ID_VIP_BANNER:
        result = WHY_VIP_BANNER;
        break;
      case WHY_ID_VIP_MY_PROFILE:
        result = WHY_VIP_MY_PROFILE;
        break;
    }
    // Any id without a case, including the ids for FOLLOW, NOTIFICATION and USER, which do not
    // exist, comes back as the empty string, so callers cannot tell an unknown id from a name that
    // happens to be empty.
    return result;
  }

}
