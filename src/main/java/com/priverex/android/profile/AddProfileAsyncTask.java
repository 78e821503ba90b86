/*
 * Sends an ADD profile request in the background and reports the outcome with toasts. With the
 * constructor that takes a Profile, a success appends that profile to the holder's cached friends
 * list. With the constructor that takes an ID and nickname, the holder reloads friends instead,
 * and the given progress dialog is dismissed when the task ends. mFailed is set when the request
 * throws, and it makes onPostExecute stop right after the dialog step.
 */
package com.priverex.android.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.priverex.android.Profile;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddProfileAsyncTask extends AsyncTask<String, Void, JSONObject> {

    private String nickname;
    private String absoluteProfileId;
    private Context c;
    private Profile profile;
    private ProgressDialog dialog;
    private boolean mFailed;

    /**
     * No dialog is set on this path, so onPostExecute skips the dismiss.
     */
    public AddProfileAsyncTask(Profile mProfile, Context c) {
        profile = mProfile;
        this.nickname = mProfile.nickname;
        this.absoluteProfileId = mProfile.absoluteProfileId;
        this.c = c;
    }

    public AddProfileAsyncTask(String nick, String apid, Context cont, ProgressDialog d) {
        nickname = nick;
        absoluteProfileId = apid;
        c = cont;
        dialog = d;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject resp = null;
        try {
            resp = Requests.doDO_PROFILERequest("ADD", absoluteProfileId, c);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Utils.showCustomizedToast(c, c.getString(R.string.failed_try_again_later), 3000);
            mFailed = true;
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showCustomizedToast(c, c.getString(R.string.failed_try_again_later), 3000);
            mFailed = true;
        }
        // This is null when the request threw, and also when the server answered with an empty body.
        return resp;
    }

    @Override
    public void onPostExecute(JSONObject result) {
        if (dialog != null) dialog.dismiss();
        // doInBackground finishes before onPostExecute runs, so after a thrown request only the
        // failure toast from there is seen.
        if (mFailed) return;

        // An empty answer (null) takes the same path as code -1.
        if (result == null) {
            Utils.showCustomizedToast(c, String.format(c.getString(R.string.added_to_your_flirts), nickname), 3000);
            // The cached list is changed only when it is already loaded; when getFriends returns
            // null, nothing is added or reloaded.
            if (ProfilesHolder.getInstance().getFriends() != null && profile != null) {
                ProfilesHolder.getInstance().getFriends().add(profile);
            } else if (ProfilesHolder.getInstance().getFriends() != null) {
                ProfilesHolder.getInstance().updateFriends(c);
            }

        } else {
            // Code -1 is handled as success, the same as a null result. Codes 8 and 9 show the
            // server's "message" text, and any other code shows the generic failure toast.
            int res = Utils.checkErrorInResponse(result);
            switch (res) {
                case -1:
                    Utils.showCustomizedToast(c, String.format(c.getString(R.string.added_to_your_flirts), nickname), 3000);
                    if (ProfilesHolder.getInstance().getFriends() != null && profile != null) {

                        ProfilesHolder.getInstance().getFriends().add(profile);
                    } else if (ProfilesHolder.getInstance().getFriends() != null) {
                        ProfilesHolder.getInstance().updateFriends(c);

                    }
                    break;
                case 8:
                case 9:
                    try {
                        // If "message" is absent, the JSONException is only printed and no toast
                        // appears.
                        Utils.showCustomizedToast(c, result.getString("message"), 3000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    Utils.showCustomizedToast(c, c.getString(R.string.failed_try_again_later), 3000);
            }
        }


    }
}
