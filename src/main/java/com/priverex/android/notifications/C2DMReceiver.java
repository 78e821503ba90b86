/*
 * Receives C2DM push callbacks. A new registration ID is logged and passed to Requests.doACCESS
 * with the context. An incoming message's "fm" extra is parsed as JSON, and its "message" string
 * becomes a system notification through Notifier unless the NOTIFICATION preference is false.
 */
package com.priverex.android.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.priverex.android.Requests;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.talbenor.utils.Checks;

import java.io.IOException;

import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver {

    public C2DMReceiver() {
        super("push@sender.example");
    }

    @Override
    public void onRegistered(Context context, String registrationId) throws IOException {
        Checks.GeneralLog("C2DM", "Registration ID arrived: Fantastic!!!");
        Checks.GeneralLog("C2DM", registrationId);
        Requests.doACCESS(registrationId,context);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Checks.GeneralLog("C2DM", "Message to FM: Fantastic!!!");

        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {
                // If the "fm" extra is missing, toString throws a NullPointerException; the catch
                // below swallows it along with JSON errors, so no notification is shown.
                Checks.GeneralLog("C2DM",extras.get("fm").toString());
                JSONObject fm = new JSONObject(extras.get("fm").toString());
               SharedPreferences mPreferences = context.getSharedPreferences("FlirtMapPref", 0);
                // The preference defaults to true, so pushes are shown until the stored value is
                // set to false.
                if(mPreferences.getBoolean("NOTIFICATION", true))
                Notifier.getInstance(context).addPushNotification(fm.getString("message"));
            }
            catch (Exception e) {
                e.printStackTrace();
                  
            }
        }

    }

    @Override
    public void onError(Context context, String errorId) {
        Checks.GeneralLog("C2DM", "Error occured!!!");

    }

}
