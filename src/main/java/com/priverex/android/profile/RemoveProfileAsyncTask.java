/*
 * Runs the REMOVE profile request in the background, then updates the local friends list and tells
 * the user back on the UI thread. doInBackground records the requested id and whether the request
 * threw. onPostExecute dismisses the progress dialog and uses both values to decide whether to
 * drop the matching friend.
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

import java.util.Vector;

import org.json.JSONObject;

/**
 * Asks the server to remove the profile with the given absoluteProfileId. Only when that
 * succeeds is the profile taken out of the cached friends list.
 */
public class RemoveProfileAsyncTask extends AsyncTask<String, Void, JSONObject> {

    private Context c;
    private ProgressDialog pd;
    private String profileId;
    /**
     * Set only when the request throws; an error reply without an exception leaves it false and is
     * judged by Utils.manageError instead.
     */
    private boolean mFailed;

    public RemoveProfileAsyncTask(Context context, ProgressDialog progress) {

        c = context;
        pd = progress;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject res = null;
        // Kept for onPostExecute, which matches it against each friend's absoluteProfileId.
        profileId = params[0];
        try {

            res = Requests.doDO_PROFILERequest("REMOVE", params[0], c);

        } catch (Exception e1) {

            // If the request throws, the friends list is left untouched.
            mFailed = true;
            return res;
        }
        return res;
    }

    public void onPostExecute(JSONObject result) {

        if (pd != null)
            pd.dismiss();
        // A null result with no exception counts as success; otherwise the profile is removed only
        // when Utils.manageError returns false for the reply.
        if (!mFailed && ((result == null) || (!Utils.manageError(result, c)))) {

            Vector<Profile> fri = ProfilesHolder.getInstance().getFriends();
            Profile p = null;
            // Only the first friend with a matching id is removed, and the toast is shown even
            // when no friend matched.
            for (int i = 0; i < fri.size(); i++) {
                if ((fri.elementAt(i).absoluteProfileId).equals(profileId)) {
                    p = fri.elementAt(i);
                    break;
                }
            }
            if (p != null) {
                fri.remove(p);
            }
            String message = c.getString(R.string.alert_user_removed);
            Utils.showCustomizedToast(c, message, 3000);

        }
    }
}
