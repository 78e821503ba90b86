/*
 * Sends a list of friend ids to the server's FACEBOOK_INVITE endpoint from a background AsyncTask.
 * doInBackground wraps the ids in a JSON object, posts its text to WebSettings' baseUrl and reads
 * the reply through doRequestAndGetResults. Nothing is passed on to onPostExecute.
 */
package com.priverex.android.profile;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.priverex.android.WebSettings;
import com.talbenor.net.SimpleHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Vector;

import org.apache.http.HttpException;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsAsyncTask extends AsyncTask<Vector<Integer>, Void, Void> {

    private static final Uri FRIEND_PICKER = Uri.parse("picker://friend");

    /**
     * Passed to each SimpleHttpRequest that doInBackground creates.
     */
    private Context context;

    public InviteFriendsAsyncTask(Context c) {
        context = c;
    }

    /**
     * Reads the whole response body as text, using the platform default charset because none is
     * given. The stream is closed once reading ends, whether or not it completes normally.
     */
    private String doRequestAndGetResults(SimpleHttpRequest request) throws HttpException, IOException {

        request.execute();
        InputStream is = request.getContentStream();
        InputStreamReader sr = new InputStreamReader(is);
        try {
            StringBuilder stringBuilder = new StringBuilder();
            final char[] buffer = new char[1024];
            int readed;
            while ((readed = sr.read(buffer)) > 0) {
                stringBuilder.append(buffer, 0, readed);
            }
            return stringBuilder.toString();
        } finally {
            sr.close();
        }
    }

    @Override
    protected Void doInBackground(Vector<Integer>... params) {

        final JSONArray jsonArray = new JSONArray();

        // Only the first Vector given to execute is read. Ids 12 and 34 produce the body
        // {"facebookIds":[12,34]}.
        for (Integer friendId : params[0]) {
            jsonArray.put(friendId);
        }
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("facebookIds", jsonArray);

        } catch (JSONException e1) {
            // If put fails, the object stays empty and "{}" is still sent.
            e1.printStackTrace();
        }


        String url = WebSettings.getWebSettings().baseUrl + "/FACEBOOK_INVITE";
        String body = jsonObject.toString();

        StringEntity request_body = null;
        try {
            // When the entity can't be built, request_body stays null and no request is made.
            request_body = new StringEntity(body);
            request_body.setContentType("application/x-www-form-urlencoded");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        String result;
        SimpleHttpRequest request;
        if (request_body != null) {
            try {
                request = new SimpleHttpRequest("POST", url, context);
                try {
                    request.setPostBody(request_body);
                    result = doRequestAndGetResults(request);
                } finally {
                    // The request is closed even when reading the reply throws.
                    request.close();
                }

                JSONObject jsonResult = new JSONObject(result);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every failure above is only printed, and null is returned in all cases, so the caller
        // learns nothing about whether the invite went through.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }
}
