/*
 * Toggles following of a profile. doInBackground calls Requests.doFollow or doUnFollow with the ID
 * in params[0], chosen by isFollowed. onPostExecute maps the code from Utils.checkErrorInResponse
 * to an outcome. Codes 0 and 1 open a purchase dialog with different offer types and track an
 * upsell page, and codes 2, 8 and 9 show the server's message. Code -1 logs an event, shows
 * alertMessage, tracks a done page and flips isFollowed locally.
 */
package com.priverex.android.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.priverex.android.Profile;
import com.priverex.android.Requests;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.LogEventParams;
import com.talbenor.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DoFollowAsyncTask extends AsyncTask<String, Void, JSONObject> {

    private Context mContext;
    private Profile mProfile;

    public DoFollowAsyncTask(Context c, Profile p) {
        mContext = c;
        this.mProfile = p;
    }

    /**
     * execute must be passed the profile ID as its first argument. With no arguments, params[0]
     * throws inside the try, and null is returned.
     */
    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject result=null;
        try {
        // Any exception from either request is logged and becomes a null result.
        if(!mProfile.isFollowed)
            result = Requests.doFollow(params[0], mContext);
        else
            result = Requests.doUnFollow(params[0], mContext);

        }
        catch(Exception e) {
            e.printStackTrace();
            Log.e("EXCEPTION",e.toString());
        }
        return result;
    }

    @Override
    public void onPostExecute(JSONObject resp) {
        if (resp != null) {
            int problem = Utils.checkErrorInResponse(resp);
            switch (problem) {
                case 0:
                    Utils.showBuyDialog(mContext, 1, "COMMERCIAL_OFFER_DISCLAIM","FOLLOW",false,-1,resp);
                    Utils.trackMedialetsEvent("profile/radar/upsell", mContext);
                    Utils.ganalyticsTrackPage("profile/radar/upsell");
                    break;
                case 1:
                    Utils.showBuyDialog(mContext, 0, "COINS_OFFER_DISCLAIM","FOLLOW",false,-1,resp);
                    Utils.trackMedialetsEvent("profile/radar/upsell", mContext);
                    Utils.ganalyticsTrackPage("profile/radar/upsell");
                    break;
                case 2:
                    try {
                        Utils.showCustomizedToast(mContext, resp.getString("message"),  Toast.LENGTH_LONG);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case -1:
                    // This stays empty when alertMessage is missing, so the toast then shows no
                    // text.
                    String alertMessage="";
                    try {
                         alertMessage= resp.getString("alertMessage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogEventParams params=new LogEventParams();
                    params.event="FOLLOW";
                    params.why="USER";
                    // The logged event name is FOLLOW for both directions of the toggle.
                    new DoLogEventAsyncTask(mContext).execute(params);
                    Utils.showCustomizedToast(mContext, alertMessage,Toast.LENGTH_SHORT);
                    Utils.trackMedialetsEvent("profile/radar/done", mContext);
                    Utils.ganalyticsTrackPage("profile/radar/done");
                    // The flag flips only on -1, so it changes only after the server reports
                    // success. For example, a followed profile with a -1 answer becomes
                    // unfollowed, and the next run calls doFollow.
                    mProfile.isFollowed=!mProfile.isFollowed;
                    break;
                case 8:
                case 9:
                    try {
                        Utils.showCustomizedToast(mContext, resp.getString("message"), 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Any other code leaves the profile and the screen unchanged.
                default:
            }
        }


        // A null response means the request failed or threw. The server state did not change, so
        // isFollowed is left as it was.
        if(resp==null) {
            if(mProfile.isFollowed)
                Log.e("DoFollowAsyncTask", "unfollow request failed, profile stays followed");
        }
    }

}
