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
 * Asks the server to remove the profile with the given absoluteProfileId. The profile is then
 * taken out of the cached friends list.
 */
public class RemoveProfileAsyncTask extends AsyncTask<String, Void, JSONObject> {

    private Context c;
    private ProgressDialog pd;

    public RemoveProfileAsyncTask(Context context, ProgressDialog progress) {

        c = context;
        pd = progress;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject res = null;
        try {

            res = Requests.doDO_PROFILERequest("REMOVE", params[0], c);

        } catch (Exception e1) {

            // If the request throws, null is returned and the friends list is left untouched.
            return res;
        }
        Vector<Profile> fri = ProfilesHolder.getInstance().getFriends();
        Profile p = null;
        // Only the first friend with a matching id is removed.
        for (int i = 0; i < fri.size(); i++) {
            if ((fri.elementAt(i).absoluteProfileId).equals(params[0])) {
                p = fri.elementAt(i);
                break;
            }
        }
        if (p != null) {
            fri.remove(p);
        }
        return res;
    }

    public void onPostExecute(JSONObject result) {

        // The progress dialog is optional and is dismissed before any toast.
        if (pd != null)
            pd.dismiss();
        if ((result == null) || (!Utils.manageError(result, c))) {

            String message = c.getString(R.string.alert_user_removed);
            Utils.showCustomizedToast(c, message, 3000);

        }
    }
}
