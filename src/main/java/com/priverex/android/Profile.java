/*
 * Holds one user profile parsed from a server JSON response and exposes it as a MapObject with
 * cached images and localized display strings. refresh fills the public fields from a "profile"
 * object and an optional sibling "pstatus" object, and the JSON constructor calls it once. The
 * image methods work in pairs: a load method downloads from a URL built from crBaseUrl and
 * imageContentId and writes the bytes to a cache file, and a getter reads that same file back,
 * returning null until the matching load has run against the same directory. getMapThumb reads a
 * separate "_thumbMap" file. The getOtherInfo* methods map the integer codes in OtherInfo to
 * resource strings, falling back to not_specified or an empty string.
 */
package com.priverex.android;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.priverex.android.maps.MapObject;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MapObject through getLocation, getName, getSecondaryString, getStatusOnline, isVip,
 * loadThumb and getThumb. Every instance field is public and mutable, and refresh overwrites the
 * fields in place rather than building a new object.
 */
public class Profile implements MapObject {

    /**
     * Codes stored in OtherInfo.feelings. getOtherInfoFeeling maps each code to a male or female
     * resource string depending on gender, and maps any other value, including 0, to
     * not_specified.
     */
    public static final int FEELING_BOH = 1;
    public static final int FEELING_SINGLE = 2;
    public static final int FEELING_FIDANZATO = 3;
    public static final int FEELING_SPOSATO = 4;
    public static final int FEELING_DIVORZIATO = 5;
    public static final int FEELING_SEPARATO = 6;

    /**
     * Codes stored in OtherInfo.lookingfor, read by refresh from the "lookingFor" key.
     * getOtherInfoLookingFor maps 1 and any unknown value to not_specified.
     */
    public static final int LOOKINGFOR_NON_DEFINITO = 1;
    public static final int LOOKINGFOR_AMICIZIA = 2;
    public static final int LOOKINGFOR_AVVENTURA = 3;
    public static final int LOOKINGFOR_RELAZIONE = 4;
    public static final int LOOKINGFOR_AMORE = 5;

    /**
     * Codes stored in OtherInfo.maybe and mapped by getOtherInfoMayBe. Any value outside 1 to 4
     * gives not_specified.
     */
    public static final int MAYBE_NIENTE = 1;
    public static final int MAYBE_AMICIZIA = 2;
    public static final int MAYBE_INCONTRI = 3;
    public static final int MAYBE_SCAPPATELLE = 4;

    /**
     * Codes stored in OtherInfo.noWant and mapped by getOtherInfoNoWant. Any value outside 1 to 3
     * gives not_specified.
     */
    public static final int NOWANT_PORMILIMITI = 1;
    public static final int NOWANT_INNAMORARMI = 2;
    public static final int NOWANT_AVVENTURE = 3;

    /**
     * Codes stored in OtherInfo.eyes. getOtherInfoEyes maps 1 to 5 to colour strings and anything
     * else to not_specified.
     */
    public static final int EYES_BROWN = 1;
    public static final int EYES_BLACK = 2;
    public static final int EYES_BLUE = 3;
    public static final int EYES_GREEN = 4;
    public static final int EYES_GREY = 5;

    /**
     * Codes stored in OtherInfo.hair. getOtherInfoHair maps 1 to 5 to colour strings and anything
     * else to not_specified.
     */
    public static final int HAIR_BLACK = 1;
    public static final int HAIR_BROWN = 2;
    public static final int HAIR_BLONDE = 3;
    public static final int HAIR_RED = 4;
    public static final int HAIR_WHITE = 5;

    /**
     * Codes stored in OtherInfo.zodiak. Unlike the other groups these start at 0 rather than 1, so
     * an int field that still holds 0 maps to ZODIAK_ARIES in getOtherInfoZodiakSign instead of to
     * not_specified.
     */
    public static final int ZODIAK_ARIES = 0;
    public static final int ZODIAK_GEMINI = 1;
    public static final int ZODIAK_TAURUS = 2;
    public static final int ZODIAK_CANCER = 3;
    public static final int ZODIAK_LEO = 4;
    public static final int ZODIAK_VIRGO = 5;
    public static final int ZODIAK_LIBRA = 6;
    public static final int ZODIAK_SCORPIO = 7;
    public static final int ZODIAK_SAGITTARIUS = 8;
    public static final int ZODIAK_CAPRICORN = 9;
    public static final int ZODIAK_AQUARIUS = 10;
    public static final int ZODIAK_PISHES = 11;

    /**
     * Codes stored in OtherInfo.food. getOtherInfoFood maps 1 to 6 and sends anything else to
     * not_specified.
     */
    public static final int FOOD_ITALIAN = 1;
    public static final int FOOD_FRENCH = 2;
    public static final int FOOD_CHINESE = 3;
    public static final int FOOD_JAPANESE = 4;
    public static final int FOOD_MEXICAN = 5;
    public static final int FOOD_THAI = 6;

    /**
     * Codes stored in OtherInfo.book. getOtherInfoBook maps 1 to 7 and sends anything else to
     * not_specified.
     */
    public static final int BOOK_ADVENTURE = 1;
    public static final int BOOK_SCIENCE_FICTION = 2;
    public static final int BOOK_HORROR = 3;
    public static final int BOOK_ROMANCE = 4;
    public static final int BOOK_FANTASY = 5;
    public static final int BOOK_EROTIC_LITERATURE = 6;
    public static final int BOOK_YELLOW_THRILLER = 7;

    /**
     * Codes stored in OtherInfo.film. getOtherInfoFilm maps 1 to 7 and sends anything else to
     * not_specified.
     */
    public static final int FILM_COMEDY = 1;
    public static final int FILM_ACTION_DETECTIVE = 2;
    public static final int FILM_ADVENTURE = 3;
    public static final int FILM_SENTIMENTAL_DRAMA = 4;
    public static final int FILM_NOIR_THRILLER = 5;
    public static final int FILM_EROTIC = 6;
    public static final int FILM_HORROR = 7;

    /**
     * Codes stored in OtherInfo.music. getOtherInfoMusic maps 1 to 7 and sends anything else to
     * not_specified.
     */
    public static final int MUSIC_POP = 1;
    public static final int MUSIC_ROCK = 2;
    public static final int MUSIC_CLASSIC = 3;
    public static final int MUSIC_JAZZ = 4;
    public static final int MUSIC_HEAVY_METAL = 5;
    public static final int MUSIC_ELECTRO_DANCE = 6;
    public static final int MUSIC_BLACK = 7;

    /**
     * MEDIUM_HEIGHT lies between MIN_HEIGHT and MAX_HEIGHT. getOtherInfoHeight returns the stored
     * height as is, without clamping it to these bounds.
     */
    public static final int MIN_HEIGHT = 140;
    public static final int MAX_HEIGHT = 215;
    public static final int MEDIUM_HEIGHT = 177;
    /**
     * Equal to 0. This is the value optInt falls back to in refresh for a missing OtherInfo key,
     * and the value isProfileComplete treats as unset.
     */
    public static final int NOT_SPECIFIED = 0;

    public static final int DEFAULT_DISTANCE = 50000;

    //profile status code
    public final static int PROFILE_NOT_MY_BUDDY_GENERIC = 0;
    public final static int PROFILE_NOT_MY_BUDDY = 1;
    public final static int PROFILE_MY_BUDDY_ME_NOT_HIS_BUDDY = 2;
    public final static int PROFILE_MY_BUDDY_ME_HIS_BUDDY = 3;
    public final static int PROFILE_BLOCKED = 4;

    public String absoluteProfileId;
    public String nickname;
    public String password;
    public String gender;
    public String targetGender;
    public Date birthdate;
    public Date lastOnline;
    public String lastStatusUpdate;
    public Date lastStatusUpdateTime;
    public String thumbImageUrl;
    /**
     * Starts at 0 after construction, but refresh stores -1 when the key is absent. So -1 means
     * the last JSON carried no count, while 0 means a count of zero or a profile never refreshed.
     */
    public int totUnreadMessages;
    /**
     * Filled by loadImage with the downloaded bytes. It is set back to null once those bytes are
     * written to the cache file or the write throws, so it stays non-null only when the free-space
     * check skipped the write.
     */
    public byte[] photo;
    public String profileImageUrl;
    public String city;
    public String country;
    public String countryCode;
    /**
     * -1 until refresh copies the required "locationId" value.
     */
    public int locationId;
    public String email;
    public String profileDetails;
    /**
     * Built by refresh from "lastLocation" with provider "gps"; null until then. getLocation
     * returns this same object.
     */
    public Location location;
    /**
     * Set by setAsBomb and cleared by every refresh, so a flag set before a refresh is lost.
     */
    public boolean bomb;
    public boolean completeProfile;
    /**
     * Toggled by setHasFlirt and unsetHasFlirt and cleared by every refresh.
     */
    public boolean hasFlirt;
    public int iconFrameId;
    public boolean affinityChat;
    public int knownType;
    public boolean isProfileImageValid;
    public String imageContentId;
    public String role;
    public int numberPhoto;
    /**
     * Null when the JSON passed to refresh has no "pstatus" object; getStatusOnline relies on this
     * null check.
     */
    public PStatus pstatus;
    /**
     * Null when the "profile" object has no "otherInfo". The getOtherInfo* methods and
     * isProfileComplete check for null before reading it.
     */
    public OtherInfo otherInfo;
    public boolean isDeleted;
    public boolean isFollowed;
    public boolean isSubscribed;
    public int myVote;
    public int countNegativeVote; // Le nombre de votes negatifs
    public int countPositiveVote; // Le nombre de votes positifs

    /**
     * Copies of the parsed latitude and longitude held as plain doubles, so later changes to the
     * location object do not alter them.
     */
    public double originalLat;
    public double originalLon;

    /**
     * Resets every field it names to an empty value: null references, false flags, 0 counters, and
     * -1 for locationId and iconFrameId. Fields it omits, such as photo, pstatus, otherInfo,
     * hasFlirt, numberPhoto and the original coordinates, keep Java's defaults.
     */
    public Profile() {
        completeProfile = false;
        absoluteProfileId = null;
        nickname = null;
        password = null;
        gender = null;
        targetGender = null;
        birthdate = null;
        lastOnline = null;
        lastStatusUpdate = null;
        lastStatusUpdateTime = null;
        thumbImageUrl = null;
        totUnreadMessages = 0;
        profileImageUrl = null;
        city = null;
        country = null;
        countryCode = null;
        locationId = -1;
        email = null;
        profileDetails = null;
        location = null;
        bomb = false;
        iconFrameId = -1;
        affinityChat = false;
        knownType = 0;
        isProfileImageValid = false;
        imageContentId = null;
        role = null;
        isDeleted=false;
        isFollowed=false;
        isSubscribed=false;
        myVote=0;
        countNegativeVote=0;
        countPositiveVote=0;
    }

    /**
     * Runs the empty constructor and then refresh. A JSONException is printed and swallowed, so a
     * missing required key leaves a half-filled profile: fields read before the failing key hold
     * parsed values and the rest keep their defaults. A null argument leaves the defaults
     * untouched.
     */
    public Profile(JSONObject jp) {
        this();
        try {
            refresh(jp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call this after refresh, because refresh resets bomb to false.
     */
    public void setAsBomb() {
        bomb = true;
    }

    /**
     * Presence data taken from the "pstatus" object that sits next to "profile" in the JSON. It is
     * filled field by field in refresh.
     */
    public static class PStatus {

        public String absoluteProfileId;
        public String lastStatusUpdate;
        public boolean isOnline;
        public boolean hasNewMessage;
        public boolean hasNewKiss;
        public boolean hasNewGift;
        public Date lastStatusUpdateTime;

        public PStatus() {
            super();
        }
    }

    /**
     * Integer codes for the optional profile attributes; each code matches one of the constant
     * groups above. refresh fills every field except zodiak, using 0 for a missing key.
     */
    public static class OtherInfo {

        public int feelings;
        public int lookingfor;
        public int noWant;
        public int maybe;
        public int eyes;
        public int hair;
        public int zodiak;
        public int food;
        public int height;
        public int book;
        public int film;
        public int music;
    }

    /**
     * Does nothing on null. Otherwise it reads json.profile for most fields, using getString and
     * getInt for required keys (which throw JSONException when a key is missing) and opt* with
     * defaults for optional ones. An exception aborts the remaining assignments, so the fields are
     * left partly updated.
     */
    public void refresh(JSONObject json) throws JSONException {
        if (json != null) {
            // "profile" must be present; its absence throws before any field changes.
            JSONObject jp = json.getJSONObject("profile");
            absoluteProfileId = jp.getString("absoluteProfileId");
            nickname = jp.getString("nickname");
            gender = jp.getString("gender");
            targetGender = jp.getString("targetGender");
            // Missing means not followed. A followed profile is logged at error level with its
            // nickname.
            isFollowed = jp.optBoolean("isFollowed", false);
            if(isFollowed) {
            	Log.e("FOLLOWED", nickname);
            }
            lastStatusUpdate = jp.getString("lastStatusUpdate");
            totUnreadMessages = jp.optInt("totUnreadMessages", -1);

            // The pattern treats the trailing Z as a literal and the time zone is forced to GMT,
            // so the timestamps are read as UTC. A string with fractional seconds or an offset
            // throws ParseException.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));

            // The key itself is required, since getString throws JSONException when it is absent.
            // An unparseable value is only printed, so birthdate keeps whatever value it had
            // before this refresh; the next two blocks handle lastOnline and lastStatusUpdateTime
            // the same way.
            try {
                String bDate = jp.getString("birthdate");
                birthdate = sdf.parse(bDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                lastOnline = sdf.parse(jp.getString("lastOnline"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                lastStatusUpdateTime = sdf.parse(jp.getString("lastStatusUpdateTime"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            thumbImageUrl = jp.getString("thumbImageUrl");

            profileImageUrl = jp.getString("profileImageUrl");
            city = jp.getString("city");
            country = jp.getString("country");
            countryCode = jp.getString("countryCode");
            locationId = jp.getInt("locationId");
            email = jp.getString("email");
            nickname = jp.getString("nickname");
            password = jp.getString("password");
            // Only profileDetails in this group may be absent; it then becomes null.
            profileDetails = jp.optString("profileDetails", null);

            // "lastLocation" and its "lat", "lon" and "alt" numbers are required. A new Location
            // is created on every refresh, so an object returned earlier by getLocation is not
            // updated.
            JSONObject jsonlocation = jp.getJSONObject("lastLocation");
            location = new Location("gps");
            location.setLatitude(jsonlocation.getDouble("lat"));
            location.setLongitude(jsonlocation.getDouble("lon"));
            location.setAltitude(jsonlocation.getDouble("alt"));

            originalLat = jsonlocation.getDouble("lat");
            originalLon = jsonlocation.getDouble("lon");

            // pstatus is read from the outer json, not from jp. When that object is present, all
            // six keys below are required; note that "hasNewMessages" fills hasNewMessage and
            // "online" fills isOnline.
            pstatus = new PStatus();
            JSONObject jsonpstatus = json.optJSONObject("pstatus");

            if (jsonpstatus == null) {
                pstatus = null;
            } else {
                pstatus.lastStatusUpdate = jsonpstatus.getString("lastStatusUpdate");
                pstatus.absoluteProfileId = jsonpstatus.getString("absoluteProfileId");
                pstatus.hasNewKiss = jsonpstatus.getBoolean("hasNewKiss");
                pstatus.hasNewMessage = jsonpstatus.getBoolean("hasNewMessages");
                pstatus.hasNewGift = jsonpstatus.getBoolean("hasNewGift");
                pstatus.isOnline = jsonpstatus.getBoolean("online");
                String ptime = jsonpstatus.getString("lastStatusUpdateTime");
                // Unlike the profile timestamps above, a bad pstatus time clears the field to null
                // instead of keeping an older value.
                try {
                    pstatus.lastStatusUpdateTime = sdf.parse(ptime);
                } catch (ParseException e) {
                    pstatus.lastStatusUpdateTime = null;
                }
            }

            // otherInfo comes from inside jp. When it is present, each key is optional and
            // defaults to 0, so one missing attribute does not discard the others.
            otherInfo = new OtherInfo();
            JSONObject jsonotherInfo = jp.optJSONObject("otherInfo");

            if (jsonotherInfo == null) {
                otherInfo = null;
            } else {
                // feelings
                otherInfo.feelings = jsonotherInfo.optInt("feelings", 0);

                otherInfo.lookingfor = jsonotherInfo.optInt("lookingFor", 0);
                otherInfo.maybe = jsonotherInfo.optInt("maybe", 0);
                otherInfo.noWant = jsonotherInfo.optInt("noWant", 0);
                otherInfo.eyes = jsonotherInfo.optInt("eyes", 0);
                otherInfo.hair = jsonotherInfo.optInt("hair", 0);
                otherInfo.height = jsonotherInfo.optInt("height", 0);
                otherInfo.food = jsonotherInfo.optInt("food", 0);
                otherInfo.book = jsonotherInfo.optInt("book", 0);
                otherInfo.film = jsonotherInfo.optInt("film", 0);
                otherInfo.music = jsonotherInfo.optInt("music", 0);
            }
            // Client-side flags are reset rather than read from JSON, so setAsBomb and setHasFlirt
            // must be reapplied after each refresh.
            bomb = false;
            hasFlirt = false;
            // These seven keys are required and are read last, so a missing one throws after
            // everything above has already been updated.
            iconFrameId = jp.getInt("iconFrameId");
            affinityChat = jp.getBoolean("affinityChat");
            knownType = jp.getInt("knownType");
            isProfileImageValid = jp.getBoolean("isProfileImageValid");
            imageContentId = jp.getString("imageContentId");
            role = jp.getString("role");
            numberPhoto = jp.getInt("numberPhoto");
            // Optional keys: missing flags default to false and missing vote values to 0.
            isDeleted = jp.optBoolean("isDeleted", false);
            isSubscribed = jp.optBoolean("isSubscribed", false);
            myVote = jp.optInt("myVote", 0);
            countNegativeVote = jp.optInt("countNegativeVote", 0);
            countPositiveVote = jp.optInt("countPositiveVote", 0);
        }
    }

    /**
     * Reads the "593" cached image written by loadBigThumb from cacheDir. It returns null when
     * thumbImageUrl is null, when the file is missing, or when reading throws. Callers should run
     * loadBigThumb with the same directory first.
     */
    public byte[] getBigThumb(String cacheDir) {
        byte[] thumbBytes = null;
        File mCacheDir = new File(cacheDir);

        if (this.thumbImageUrl != null) {
            // Builds the image URL from crBaseUrl with "/cru/" replaced by "/cr/c/", then appends
            // imageContentId, "/s/", the size segment and "/image.jpg". thumbImageUrl only gates
            // the call and is not part of the URL, so a null imageContentId puts the text "null"
            // into the path.
            String url = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/") +
                    this.imageContentId + "/s/" +
                    "593" + "/image.jpg";
          
            // Only spaces are percent-encoded; other characters in imageContentId pass through
            // unchanged.
            url = url.replace(" ", "%20");

            // Derives a flat file name by deleting the characters . / : ? = and *. For example,
            // "x:/y.z?k=v*" becomes "xyzkv". Since the size segment stays in the key, each size
            // has its own cache file, and every load and get pair must build the key the same way
            // to meet.
            String cacheKey = url;
            cacheKey = cacheKey.replace(".", "");
            cacheKey = cacheKey.replace("/", "");
            cacheKey = cacheKey.replace(":", "");
            cacheKey = cacheKey.replace("?", "");
            cacheKey = cacheKey.replace("=", "");
            cacheKey = cacheKey.replace("*", "");

            // The "_thumb" suffix is shared by the "593", "488" and "600" sizes; the differing
            // size segment in the key keeps their files apart.
            File thumb = new File(mCacheDir, cacheKey + "_thumb");
            if (thumb.exists()) {

                try {

                    FileInputStream inputStream = new FileInputStream(thumb);

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int readed;
                    byte buff[] = new byte[1024];

                    // Copies in 1024-byte chunks until read returns -1 at end of file; the same
                    // loop appears in every image method below.
                    readed = inputStream.read(buff);
                    while (readed > 0) {
                        buffer.write(buff, 0, readed);
                        readed = inputStream.read(buff);
                    }

                    inputStream.close();

                    thumbBytes = buffer.toByteArray();
                    buffer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return thumbBytes;
    }

    /**
     * Downloads the "593" image and replaces its "_thumb" cache file in cache, for later reading
     * by getBigThumb. It does nothing when thumbImageUrl is null or the URL is malformed, and it
     * throws IOException or HttpException from the request or the reads.
     */
    public void loadBigThumb(String cache, Context context) throws IOException, HttpException {
        byte[] mThumb;
        if (this.thumbImageUrl != null) {
            String url = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/") +
                    this.imageContentId + "/s/" +
                    "593" + "/image.jpg";
           
            url = url.replace(" ", "%20");

            String cacheKey = url;
            cacheKey = cacheKey.replace(".", "");
            cacheKey = cacheKey.replace("/", "");
            cacheKey = cacheKey.replace(":", "");
            cacheKey = cacheKey.replace("?", "");
            cacheKey = cacheKey.replace("=", "");
            cacheKey = cacheKey.replace("*", "");

            // A MalformedURLException returns silently without touching the cache.
            SimpleHttpRequest imageRequest = null;
            try {
                imageRequest = new SimpleHttpRequest(url, context);
            } catch (MalformedURLException e) {
                return;
            }

            // Failures here propagate to the caller before any cache file is touched, so an
            // existing cached copy survives.
            imageRequest.execute();

            InputStream inputStream = imageRequest.getContentStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int readed;
            byte buff[] = new byte[1024];

            // The finally block closes both the stream and the request even when a read throws,
            // and the exception still propagates.
            try {
                readed = inputStream.read(buff);
                while (readed > 0) {
                    buffer.write(buff, 0, readed);
                    readed = inputStream.read(buff);
                }
            } finally {
                inputStream.close();

                imageRequest.close();
            }

            mThumb = buffer.toByteArray();
            buffer.close();

            // The old file is deleted before the new one is written. A download that fails earlier
            // leaves the old file in place, since the method exits before reaching this point.
            File mCacheDir = new File(cache);
            File thumb = new File(mCacheDir, cacheKey + "_thumb");
            if (thumb.exists()) {
                thumb.delete();
            }

            // toByteArray never returns null, so this check always passes; an empty download
            // writes an empty file, which the getter then returns as a zero-length array.
            if (mThumb != null) {
                try {
                    FileOutputStream fileOut = new FileOutputStream(thumb);
                    fileOut.write(mThumb, 0, mThumb.length);
                    fileOut.flush();
                    fileOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the "488" cached image written by loadMyNotValidatedThumb. It returns null when
     * thumbImageUrl is null, the file is missing, or reading fails.
     */
    public byte[] getMyNotValidatedThumb(String cacheDir) {
        byte[] thumbBytes = null;
        File mCacheDir = new File(cacheDir);

        if (this.thumbImageUrl != null) {
            String url = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/") +
                    this.imageContentId + "/s/" +
                    "488" + "/image.jpg";
           
            url = url.replace(" ", "%20");

            String cacheKey = url;
            cacheKey = cacheKey.replace(".", "");
            cacheKey = cacheKey.replace("/", "");
            cacheKey = cacheKey.replace(":", "");
            cacheKey = cacheKey.replace("?", "");
            cacheKey = cacheKey.replace("=", "");
            cacheKey = cacheKey.replace("*", "");

            File thumb = new File(mCacheDir, cacheKey + "_thumb");
            if (thumb.exists()) {

                try {

                    FileInputStream inputStream = new FileInputStream(thumb);

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int readed;
                    byte buff[] = new byte[1024];

                    readed = inputStream.read(buff);
                    while (readed > 0) {
                        buffer.write(buff, 0, readed);
                        readed = inputStream.read(buff);
                    }
                    inputStream.close();
                    thumbBytes = buffer.toByteArray();
                    buffer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return thumbBytes;
    }

    /**
     * Downloads the "488" image into its "_thumb" cache file for getMyNotValidatedThumb. Its URL,
     * key and exception handling match loadBigThumb, except that a read error propagates before
     * the stream and request are closed here.
     */
    public void loadMyNotValidatedThumb(String cache, Context context) throws IOException, HttpException {
        byte[] mThumb;
        if (this.thumbImageUrl != null) {
            String url = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/") +
                    this.imageContentId + "/s/" +
                    "488" + "/image.jpg";
           
            url = url.replace(" ", "%20");

            String cacheKey = url;
            cacheKey = cacheKey.replace(".", "");
            cacheKey = cacheKey.replace("/", "");
            cacheKey = cacheKey.replace(":", "");
            cacheKey = cacheKey.replace("?", "");
            cacheKey = cacheKey.replace("=", "");
            cacheKey = cacheKey.replace("*", "");

            SimpleHttpRequest imageRequest = null;
            try {
                imageRequest = new SimpleHttpRequest(url, context);
            } catch (MalformedURLException e) {
                return;
            }

            // HttpException and IOException from the request or the reads propagate to the caller
            // and leave any existing cache file unchanged.
            imageRequest.execute();

            InputStream inputStream = imageRequest.getContentStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int readed;
            byte buff[] = new byte[1024];

            readed = inputStream.read(buff);
            while (readed > 0) {
                buffer.write(buff, 0, readed);
                readed = inputStream.read(buff);
            }

            inputStream.close();

            imageRequest.close();

            mThumb = buffer.toByteArray();
            buffer.close();

            File mCacheDir = new File(cache);
            File thumb = new File(mCacheDir, cacheKey + "_thumb");
            if (thumb.exists()) {
                thumb.delete();
            }

            if (mThumb != null) {
                try {
                    FileOutputStream fileOut = new FileOutputStream(thumb);
                    fileOut.write(mThumb, 0, mThumb.length);
                    fileOut.flush();
                    fileOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * MapObject's loader: downloads the "600" image into its "_thumb" cache file, which getThumb
     * then reads. It is skipped when thumbImageUrl is null, returns silently on a malformed URL,
     * and lets request and read errors propagate.
     */
    @Override
    public void loadThumb(String cache, Context context) throws IOException, HttpException {
        byte[] mThumb;
        if (this.thumbImageUrl != null) {
            String url = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/") +
                    this.imageContentId + "/s/" +
                    "600" + "/image.jpg";
           
            url = url.replace(" ", "%20");

            String cacheKey = url;
            cacheKey = cacheKey.replace(".", "");
            cacheKey = cacheKey.replace("/", "");
            cacheKey = cacheKey.replace(":", "");
            cacheKey = cacheKey.replace("?", "");
            cacheKey = cacheKey.replace("=", "");
            cacheKey = cacheKey.replace("*", "");


            SimpleHttpRequest imageRequest = null;
            try {
                imageRequest = new SimpleHttpRequest(url, context);
            } catch (MalformedURLException e) {
                return;
            }

            imageRequest.execute();

            InputStream inputStream = imageRequest.getContentStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int readed;
            byte buff[] = new byte[1024];

            readed = inputStream.read(buff);
            while (readed > 0) {
                buffer.write(buff, 0, readed);
                readed = inputStream.read(buff);
            }

            inputStream.close();

            imageRequest.close();

            mThumb = buffer.toByteArray();
            buffer.close();

            File mCacheDir = new File(cache);
            File thumb = new File(mCacheDir, cacheKey + "_thumb");
            if (thumb.exists()) {
                thumb.delete();
            }

            // Always true, since toByteArray returns an array. Write failures below are swallowed.
            if (mThumb != null) {
                try {
                    FileOutputStream fileOut = new FileOutputStream(thumb);
                    fileOut.write(mThumb, 0, mThumb.length);
                    fileOut.flush();
                    fileOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the "_thumbMap" file whose key comes from the same "600" URL as getThumb; this is a
     * different file from the "_thumb" file written by loadThumb. Unlike the other getters it does
     * not check thumbImageUrl. It returns null when the file is missing or reading fails.
     */
    public byte[] getMapThumb(String cacheDir) {
        File mCacheDir = new File(cacheDir);

        String url = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/") +
                this.imageContentId + "/s/" +
                "600" + "/image.jpg";
       
        url = url.replace(" ", "%20");

        String cacheKey = url;
        cacheKey = cacheKey.replace(".", "");
        cacheKey = cacheKey.replace("/", "");
        cacheKey = cacheKey.replace(":", "");
        cacheKey = cacheKey.replace("?", "");
        cacheKey = cacheKey.replace("=", "");
        cacheKey = cacheKey.replace("*", "");

        File thumbMap = new File(mCacheDir, cacheKey + "_thumbMap");

        if (thumbMap.exists()) {

            try {

                FileInputStream inputStream = new FileInputStream(thumbMap);

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int readed;
                byte buff[] = new byte[1024];

                readed = inputStream.read(buff);
                while (readed > 0) {
                    buffer.write(buff, 0, readed);
                    readed = inputStream.read(buff);
                }

                inputStream.close();

                byte[] thumbBytes = buffer.toByteArray();
                buffer.close();
                return thumbBytes;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * MapObject's reader for the "600" image stored by loadThumb. It returns null when
     * thumbImageUrl is null, the file is absent, or reading fails.
     */
    @Override
    public byte[] getThumb(String cacheDir) {
        byte[] thumbBytes = null;
        File mCacheDir = new File(cacheDir);

        if (this.thumbImageUrl != null) {
            String url = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/") +
                    this.imageContentId + "/s/" +
                    "600" + "/image.jpg";
           
            url = url.replace(" ", "%20");

            String cacheKey = url;
            cacheKey = cacheKey.replace(".", "");
            cacheKey = cacheKey.replace("/", "");
            cacheKey = cacheKey.replace(":", "");
            cacheKey = cacheKey.replace("?", "");
            cacheKey = cacheKey.replace("=", "");
            cacheKey = cacheKey.replace("*", "");

            File thumb = new File(mCacheDir, cacheKey + "_thumb");
            if (thumb.exists()) {

                try {

                    FileInputStream inputStream = new FileInputStream(thumb);

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int readed;
                    byte buff[] = new byte[1024];

                    readed = inputStream.read(buff);
                    while (readed > 0) {
                        buffer.write(buff, 0, readed);
                        readed = inputStream.read(buff);
                    }

                    inputStream.close();
                    thumbBytes = buffer.toByteArray();
                    buffer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return thumbBytes;
    }

    /**
     * Closes the stream, printing any IOException, and then always closes the request. loadImage
     * calls it when a read fails.
     */
    private static void closeQuietly(InputStream inputStream, SimpleHttpRequest imageRequest) {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageRequest.close();
    }

    /**
     * Downloads the "597" image into photo and then into an "_image" file in the Activity's
     * external cache directory. It is gated on profileImageUrl rather than thumbImageUrl. It never
     * throws checked exceptions: each failure is printed or ignored and the method returns.
     * mContext must be an Activity because of the cast below.
     */
    public void loadImage(Context mContext) {
    	if(this.profileImageUrl!=null ){ 
    		String url = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/") +
                                this.imageContentId + "/s/" +
                                "597" + "/image.jpg";
    
    		url = url.replace(" ", "%20");
    
    		String cacheKey = url;
    		cacheKey = cacheKey.replace(".", "");
    		cacheKey = cacheKey.replace("/", "");
    		cacheKey = cacheKey.replace(":", "");
    		cacheKey = cacheKey.replace("?", "");
    		cacheKey = cacheKey.replace("=", "");
    		cacheKey = cacheKey.replace("*", "");
    
    			
    			// MalformedURLException is a subclass of IOException, so a bad URL lands in this
    			// catch and returns.
    			SimpleHttpRequest imageRequest = null;
    			try {
    				imageRequest = new SimpleHttpRequest(url, mContext);
    			} catch (IOException e) {
    				e.printStackTrace();
    				return;
    			}
    
    			// An HttpException closes the request before returning, while an IOException
    			// returns directly.
    			try {
    				imageRequest.execute();
    			} catch (HttpException e) {
    				e.printStackTrace();
    				imageRequest.close();
    				return;
    			} catch (IOException e) {
    				e.printStackTrace();
    				return;
    			}
    
    			InputStream inputStream = imageRequest.getContentStream();
    			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    			int readed;
    			byte buff[] = new byte[1024];
    			// Each read failure closes the stream and request through closeQuietly and
    			// abandons the download, leaving photo unchanged.
    			try {
    				readed = inputStream.read(buff);
    			} catch (IOException e) {
    				closeQuietly(inputStream, imageRequest);
    				return;
    			}
    			while (readed > 0) {
    				buffer.write(buff, 0, readed);
    				try {
    					readed = inputStream.read(buff);
    				} catch (IOException e) {
    					closeQuietly(inputStream, imageRequest);
    					return;
    				}
    			}
    
    			try {
    				inputStream.close();
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			}
    
    			imageRequest.close();
    			// photo is set only after the whole body has been read, so a failed download never
    			// leaves partial bytes in it.
    			photo = buffer.toByteArray();
    			try {
    				buffer.close();
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			}
    
    
            if (photo != null) {
            	// Throws ClassCastException if mContext is not an Activity. The directory comes
            	// from Utils, not from a parameter, so getImage must use the same lookup to find
            	// the file.
            	File mCacheDir = Utils.getExternalCacheDirWithReflection((Activity) mContext);
                File thumb = new File(mCacheDir, cacheKey + "_image");
                if (thumb.exists()) {
                    thumb.delete();
                }
                // When this check fails, nothing is written and photo keeps the bytes in memory;
                // the old file has already been deleted by then.
                if (Utils.hasEnoughFreeMemInCacheDir(mCacheDir.getAbsolutePath())) {
                    try {
                        FileOutputStream fileOut = new FileOutputStream(thumb);
                        fileOut.write(photo, 0, photo.length);
                        // The bytes are dropped once handed to the stream, so after a write
                        // attempt getImage is the only way to obtain them.
                        photo = null;
                        fileOut.flush();
                        fileOut.close();
                    } catch (Exception e) {
                    	photo = null;
                    }
                }
            }
       }
    }

    /**
     * Reads the "_image" file written by loadImage from the Activity's external cache directory,
     * so mContext must be an Activity. It does not check profileImageUrl and returns null when the
     * file is missing or reading fails.
     */
    public byte[] getImage(Context mContext) {
    	File mCacheDir = Utils.getExternalCacheDirWithReflection((Activity) mContext);

    	String url = WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/") +
                this.imageContentId + "/s/" +
                "597" + "/image.jpg";

        url = url.replace(" ", "%20");

        String cacheKey = url;
        cacheKey = cacheKey.replace(".", "");
        cacheKey = cacheKey.replace("/", "");
        cacheKey = cacheKey.replace(":", "");
        cacheKey = cacheKey.replace("?", "");
        cacheKey = cacheKey.replace("=", "");
        cacheKey = cacheKey.replace("*", "");

        File image = new File(mCacheDir, cacheKey + "_image");

        if (image.exists()) {

            try {

                FileInputStream inputStream = new FileInputStream(image);

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int readed;
                byte buff[] = new byte[1024];

                readed = inputStream.read(buff);
                while (readed > 0) {
                    buffer.write(buff, 0, readed);
                    readed = inputStream.read(buff);
                }

                inputStream.close();

                byte[] thumbBytes = buffer.toByteArray();
                buffer.close();
                return thumbBytes;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Any value other than "M", including "F", gives the woman string; a null targetGender throws
     * NullPointerException.
     */
    public String getTargetGender(Context context) {
        String s = "";
        if (this.targetGender.equals("M")) {
            s = context.getResources().getString(R.string.man);
        } else {
            s = context.getResources().getString(R.string.woman);
        }
        return s;
    }

    /**
     * Returns "" when otherInfo is null. Otherwise it maps the code to a string, with
     * LOOKINGFOR_NON_DEFINITO and unknown codes both giving not_specified. Both gender branches
     * resolve the same resource, but gender must still be non-null because equals is called on it.
     */
    public String getOtherInfoLookingFor(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = "";
        } else {

            switch (otherInfo.lookingfor) {
                case LOOKINGFOR_NON_DEFINITO:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
                case LOOKINGFOR_AMICIZIA:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.lookingfor_friendship);
                    } else {
                        s = context.getResources().getString(R.string.lookingfor_friendship);
                    }
                    break;
                case LOOKINGFOR_AVVENTURA:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.lookingfor_adventure);
                    } else {
                        s = context.getResources().getString(R.string.lookingfor_adventure);
                    }
                    break;
                case LOOKINGFOR_RELAZIONE:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.lookingfor_relationship);
                    } else {
                        s = context.getResources().getString(R.string.lookingfor_relationship);
                    }
                    break;
                case LOOKINGFOR_AMORE:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.lookingfor_love);
                    } else {
                        s = context.getResources().getString(R.string.lookingfor_love);
                    }
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    /**
     * Returns "" when otherInfo is null. This is the only mapper here whose male and female
     * branches pick different resources (suffix _M or _F), and any gender other than "M" takes the
     * _F form; a null gender throws for codes 1 to 6.
     */
    public String getOtherInfoFeeling(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = "";
        } else {
            switch (otherInfo.feelings) {
                case FEELING_BOH:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.feeling_boh_M);
                    } else {
                        s = context.getResources().getString(R.string.feeling_boh_F);
                    }
                    break;
                case FEELING_SINGLE:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.feeling_single_M);
                    } else {
                        s = context.getResources().getString(R.string.feeling_single_F);
                    }
                    break;
                case FEELING_FIDANZATO:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.feeling_engaged_M);
                    } else {
                        s = context.getResources().getString(R.string.feeling_engaged_F);
                    }
                    break;
                case FEELING_SPOSATO:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.feeling_married_M);
                    } else {
                        s = context.getResources().getString(R.string.feeling_married_F);
                    }
                    break;
                case FEELING_DIVORZIATO:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.feeling_divorced_M);
                    } else {
                        s = context.getResources().getString(R.string.feeling_divorced_F);
                    }
                    break;
                case FEELING_SEPARATO:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.feeling_separated_M);
                    } else {
                        s = context.getResources().getString(R.string.feeling_separated_F);
                    }
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    /**
     * Returns "" when otherInfo is null and not_specified for unknown codes. The gender branches
     * are identical, but codes 1 to 3 still need a non-null gender.
     */
    public String getOtherInfoNoWant(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = "";
        } else {
            switch (otherInfo.noWant) {
                case NOWANT_PORMILIMITI:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.nowant_limits);
                    } else {
                        s = context.getResources().getString(R.string.nowant_limits);
                    }
                    break;
                case NOWANT_INNAMORARMI:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.nowant_fall_inlove);
                    } else {
                        s = context.getResources().getString(R.string.nowant_fall_inlove);
                    }
                    break;
                case NOWANT_AVVENTURE:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.nowant_adventure);
                    } else {
                        s = context.getResources().getString(R.string.nowant_adventure);
                    }
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    /**
     * Unlike the three mappers above, a null otherInfo gives not_specified here rather than "".
     * The gender branches resolve the same resources.
     */
    public String getOtherInfoMayBe(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = context.getResources().getString(R.string.not_specified);
        } else {
            switch (otherInfo.maybe) {
                case MAYBE_NIENTE:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.maybe_nothing);
                    } else {
                        s = context.getResources().getString(R.string.maybe_nothing);
                    }
                    break;
                case MAYBE_AMICIZIA:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.maybe_friendship);
                    } else {
                        s = context.getResources().getString(R.string.maybe_friendship);
                    }
                    break;
                case MAYBE_INCONTRI:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.maybe_date);
                    } else {
                        s = context.getResources().getString(R.string.maybe_date);
                    }
                    break;
                case MAYBE_SCAPPATELLE:
                    if (this.gender.equals("M")) {
                        s = context.getResources().getString(R.string.maybe_escapade);
                    } else {
                        s = context.getResources().getString(R.string.maybe_escapade);
                    }
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    /**
     * Needs no gender: a null otherInfo and an unknown code both yield not_specified. The hair,
     * food, book, film, music and zodiac mappers below follow the same shape.
     */
    public String getOtherInfoEyes(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = context.getResources().getString(R.string.not_specified);
        } else {
            switch (otherInfo.eyes) {
                case EYES_BROWN:
                    s = context.getResources().getString(R.string.eyes_brown);
                    break;
                case EYES_BLACK:
                    s = context.getResources().getString(R.string.eyes_black);
                    break;
                case EYES_BLUE:
                    s = context.getResources().getString(R.string.eyes_blue);
                    break;
                case EYES_GREEN:
                    s = context.getResources().getString(R.string.eyes_green);
                    break;
                case EYES_GREY:
                    s = context.getResources().getString(R.string.eyes_grey);
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    public String getOtherInfoHair(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = context.getResources().getString(R.string.not_specified);
        } else {
            switch (otherInfo.hair) {
                case HAIR_BLACK:
                    s = context.getResources().getString(R.string.hair_black);
                    break;
                case HAIR_BROWN:
                    s = context.getResources().getString(R.string.hair_brown);
                    break;
                case HAIR_BLONDE:
                    s = context.getResources().getString(R.string.hair_blonde);
                    break;
                case HAIR_RED:
                    s = context.getResources().getString(R.string.hair_red);
                    break;
                case HAIR_WHITE:
                    s = context.getResources().getString(R.string.hair_white);
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    /**
     * Returns the raw height, or 0 when otherInfo is null; context is not used.
     */
    public int getOtherInfoHeight(Context context) {
        int s = 0;
        if (otherInfo == null) {
            s = 0;
        } else {
            s = otherInfo.height;
        }
        return s;
    }

    public String getOtherInfoFood(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = context.getResources().getString(R.string.not_specified);
        } else {
            switch (otherInfo.food) {
                case FOOD_ITALIAN:
                    s = context.getResources().getString(R.string.food_italian);
                    break;
                case FOOD_FRENCH:
                    // The resource name is food_franch while the constant is FOOD_FRENCH; the code
                    // uses the names exactly as declared.
                    s = context.getResources().getString(R.string.food_franch);
                    break;
                case FOOD_CHINESE:
                    s = context.getResources().getString(R.string.food_chinese);
                    break;
                case FOOD_JAPANESE:
                    s = context.getResources().getString(R.string.food_japanese);
                    break;
                case FOOD_MEXICAN:
                    s = context.getResources().getString(R.string.food_mexican);
                    break;
                case FOOD_THAI:
                    s = context.getResources().getString(R.string.food_thai);
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    public String getOtherInfoBook(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = context.getResources().getString(R.string.not_specified);
        } else {

            switch (otherInfo.book) {
                case BOOK_ADVENTURE:
                    s = context.getResources().getString(R.string.book_adventure);
                    break;
                case BOOK_SCIENCE_FICTION:
                    s = context.getResources().getString(R.string.book_science_fiction);
                    break;
                case BOOK_HORROR:
                    s = context.getResources().getString(R.string.book_horror);
                    break;
                case BOOK_ROMANCE:
                    s = context.getResources().getString(R.string.book_romance);
                    break;
                case BOOK_FANTASY:
                    s = context.getResources().getString(R.string.book_fantasy);
                    break;
                case BOOK_EROTIC_LITERATURE:
                    s = context.getResources().getString(R.string.book_erotic_literature);
                    break;
                case BOOK_YELLOW_THRILLER:
                    s = context.getResources().getString(R.string.book_yellow_thriller);
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    public String getOtherInfoFilm(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = context.getResources().getString(R.string.not_specified);
        } else {

            switch (otherInfo.film) {
                case FILM_COMEDY:
                    s = context.getResources().getString(R.string.film_comedy);
                    break;
                case FILM_ACTION_DETECTIVE:
                    s = context.getResources().getString(R.string.film_action_detective);
                    break;
                case FILM_ADVENTURE:
                    s = context.getResources().getString(R.string.film_adventure);
                    break;
                case FILM_SENTIMENTAL_DRAMA:
                    s = context.getResources().getString(R.string.film_sentimental_drama);
                    break;
                case FILM_NOIR_THRILLER:
                    s = context.getResources().getString(R.string.film_noir_thriller);
                    break;
                case FILM_EROTIC:
                    s = context.getResources().getString(R.string.film_erotic);
                    break;
                case FILM_HORROR:
                    s = context.getResources().getString(R.string.film_horror);
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    public String getOtherInfoMusic(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = context.getResources().getString(R.string.not_specified);
        } else {

            switch (otherInfo.music) {
                case MUSIC_POP:
                    s = context.getResources().getString(R.string.music_pop);
                    break;
                case MUSIC_ROCK:
                    s = context.getResources().getString(R.string.music_rock);
                    break;
                case MUSIC_CLASSIC:
                    s = context.getResources().getString(R.string.music_classic);
                    break;
                case MUSIC_JAZZ:
                    s = context.getResources().getString(R.string.music_jazz);
                    break;
                case MUSIC_HEAVY_METAL:
                    s = context.getResources().getString(R.string.music_heavy_metal);
                    break;
                case MUSIC_ELECTRO_DANCE:
                    s = context.getResources().getString(R.string.music_electro_dance);
                    break;
                case MUSIC_BLACK:
                    s = context.getResources().getString(R.string.music_black);
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    /**
     * Because ZODIAK_ARIES is 0, an OtherInfo whose zodiak is still 0 yields the aries string, not
     * not_specified.
     */
    public String getOtherInfoZodiakSign(Context context) {
        String s = "";
        if (otherInfo == null) {
            s = context.getResources().getString(R.string.not_specified);
        } else {

            switch (otherInfo.zodiak) {
                case ZODIAK_ARIES:
                    s = context.getResources().getString(R.string.zodiak_aries);
                    break;
                case ZODIAK_GEMINI:
                    s = context.getResources().getString(R.string.zodiak_gemini);
                    break;
                case ZODIAK_TAURUS:
                    s = context.getResources().getString(R.string.zodiak_taurus);
                    break;
                case ZODIAK_CANCER:
                    s = context.getResources().getString(R.string.zodiak_cancer);
                    break;
                case ZODIAK_LEO:
                    s = context.getResources().getString(R.string.zodiak_leo);
                    break;
                case ZODIAK_VIRGO:
                    s = context.getResources().getString(R.string.zodiak_virgo);
                    break;
                case ZODIAK_LIBRA:
                    s = context.getResources().getString(R.string.zodiak_libra);
                    break;
                case ZODIAK_SCORPIO:
                    s = context.getResources().getString(R.string.zodiak_scorpio);
                    break;
                case ZODIAK_SAGITTARIUS:
                    s = context.getResources().getString(R.string.zodiak_sagittarius);
                    break;
                case ZODIAK_CAPRICORN:
                    s = context.getResources().getString(R.string.zodiak_capricorn);
                    break;
                case ZODIAK_AQUARIUS:
                    s = context.getResources().getString(R.string.zodiak_aquarius);
                    break;
                case ZODIAK_PISHES:
                    s = context.getResources().getString(R.string.zodiak_pishes);
                    break;
                default:
                    s = context.getResources().getString(R.string.not_specified);
                    break;
            }
        }
        return s;
    }

    /**
     * True only when role equals "*"; false for a null role.
     */
    public boolean isGoldies() {
        boolean s;
        if (role != null) {
            s = role.equals("*");
        } else s = false;
        return s;
    }

    /**
     * True only when role equals "V"; false for a null role.
     */
    @Override
    public boolean isVip() {
    	boolean s;
        if (role != null) {
            s = role.equals("V");
        } else s = false;
        return s;
    }

    /**
     * False when no "pstatus" was present on the last refresh, otherwise the parsed "online" flag.
     */
    @Override
    public boolean getStatusOnline() {
        return pstatus != null && pstatus.isOnline;
    }

    /*<date>*/
    public int getAge() {

        // Computes whole years from the year difference, minus one if this year's birthday is
        // still ahead. Example: birth month 10 day 5, today month 10 day 4, thirty years later: 30
        // - 1 = 29. It returns -1 when birthdate is null.
        Calendar today = Calendar.getInstance();
        Calendar tBirthdate = Calendar.getInstance();

        int age = -1;
        if (birthdate != null) {
            tBirthdate.setTime(birthdate);

            age = today.get(Calendar.YEAR) - tBirthdate.get(Calendar.YEAR);
            // A birthday that falls today counts as reached, because the day test uses a strict
            // greater-than.
            if ((tBirthdate.get(Calendar.MONTH) > today.get(Calendar.MONTH)) ||
                    (tBirthdate.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                            tBirthdate.get(Calendar.DATE) > today.get(Calendar.DATE))) {
                age--;
            }
        }

        return age;
    }

    /**
     * Formats as day/month/year without zero padding, adding 1 to Calendar's 0-based month. For
     * example, day 7 with MONTH 2 gives "7/3/" followed by the year. It returns "" when birthdate
     * is null.
     */
    public String getBirthdate() {
        String s = "";
        if (birthdate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(birthdate);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);
            s = s + day;
            s = s.concat("/" + month);
            s = s.concat("/" + year);
        } else {
            s = "";
        }
        return s;
    }
    /* </date> */

    @Override
    public Location getLocation() {
        // Returns the Location built by refresh itself, not a copy, so a caller's changes alter
        // this profile; originalLat and originalLon keep the parsed values.
        return location;
    }

    @Override
    public String getName() {
        // Null until refresh has filled nickname.
        return this.nickname;
    }

    public boolean getHasFlirt() {
        // Reflects setHasFlirt and unsetHasFlirt until the next refresh clears it.
        return hasFlirt;
    }

    public void setHasFlirt() {
        hasFlirt = true;
    }

    public void unsetHasFlirt() {
        hasFlirt = false;
    }

    @Override
    public String getSecondaryString() {
        // Shows the age as text, giving "-1" when birthdate is null.
        return "" + getAge();
    }

    /**
     * Requires otherInfo to be present and ten of its codes to be non-zero. height and zodiak are
     * not checked, and any non-zero value counts, even one outside the constant ranges.
     */
    public boolean isProfileComplete() {
        return otherInfo != null &&
                otherInfo.eyes != 0 &&
                otherInfo.hair != 0 &&
                otherInfo.lookingfor != 0 &&
                otherInfo.feelings != 0 &&
                otherInfo.noWant != 0 &&
                otherInfo.maybe != 0 &&
                otherInfo.food != 0 &&
                otherInfo.book != 0 &&
                otherInfo.film != 0 &&
                otherInfo.music != 0;
    }
}
