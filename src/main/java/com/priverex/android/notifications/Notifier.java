/*
 * Builds and posts status-bar notifications from one process-wide instance. Every getInstance call
 * stores its context in a static field, but the preferences and editor come from whichever context
 * created the instance first. addNotification compares the profile's unread count with the count
 * stored under UNREAD_MESSAGES and refreshes the message lists when it grew. If push is enabled on
 * the profile, it then shows or clears the unread notification. addPushNotification shows any
 * given text, and both post under the same ID.
 */
package com.priverex.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.priverex.android.MainActivity;
import com.priverex.android.MyProfile;
import com.priverex.android.R;
import com.priverex.android.messages.MessagesHolder;

public class Notifier {
    private static final CharSequence NOTIFICATION_TEXT = "";
    private static final int NOTIFICATION_ICON = R.drawable.message_notification;
    private static final int NOTIFICATION_UNREAD_MESSAGES_ID = 1;

    private static Notifier mNotifier = null;
    /**
     * Each getInstance call overwrites this, so later calls on the instance use the most recent
     * context.
     */
    private static Context mContext = null;

    private Notification mNotification;
    private NotificationManager mNotificationManager;

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    /**
     * This reads mContext, so it works only when called from getInstance after the context has
     * been stored.
     */
    private Notifier() {
        mPreferences = mContext.getSharedPreferences("FlirtMapPref", 0);
        mEditor = mPreferences.edit();
    }

    public static Notifier getInstance(Context c) {
        mContext = c;
        if (mNotifier == null) {
            mNotifier = new Notifier();
        }
        return mNotifier;
    }

    public void addNotification() {
        long notificationTime = java.lang.System.currentTimeMillis();

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotification = new Notification(NOTIFICATION_ICON, NOTIFICATION_TEXT, notificationTime);
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.putExtra("FromNotificationInApp", true);
        notificationIntent.setClass(mContext, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

        int unreadMessages = MyProfile.getInstance().getUnreadMessages();

        // The stored count only rises here. For example, with 2 stored and 5 now, it saves 5 and
        // refreshes all three message lists. A drop to 1 leaves 2 stored, so a later return to 2
        // triggers no refresh.
        if (unreadMessages > mPreferences.getInt("UNREAD_MESSAGES", 0)) {
            mEditor.putInt("UNREAD_MESSAGES", unreadMessages);
            mEditor.commit();
            MessagesHolder.getInstance(mContext).updateAllMessages(mContext);
            MessagesHolder.getInstance(mContext).updateMessagesWithPhoto(mContext);
            MessagesHolder.getInstance(mContext).updateMessagesOnlyReplied(mContext);

        }

        if (MyProfile.getInstance().mPush) {
            if (unreadMessages > 0) {
                // The plural form is chosen by the count and then formatted with that same count,
                // so 3 unread fills the placeholder with 3.
                String message = String.format(mContext.getResources().getQuantityString(R.plurals.you_have_new_messages, unreadMessages), unreadMessages);
                mNotification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                mNotification.setLatestEventInfo(mContext, mContext.getString(R.string.notify_new_message), message, contentIntent);
                mNotification.tickerText = message;
                mNotificationManager.notify(NOTIFICATION_UNREAD_MESSAGES_ID, mNotification);

            }
            // This re-reads the count from the profile. At zero or below, every notification of
            // the app is cleared, including one posted by addPushNotification.
            if (MyProfile.getInstance().getUnreadMessages() <= 0) {
                mNotificationManager.cancelAll();
            }
        }
    }
    
    
    public void addPushNotification(String msg) {
        long notificationTime = java.lang.System.currentTimeMillis();

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotification = new Notification(NOTIFICATION_ICON, NOTIFICATION_TEXT, notificationTime);
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.putExtra("FromNotificationInApp", true);
        notificationIntent.setClass(mContext, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);


                String message =msg;
                mNotification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                mNotification.setLatestEventInfo(mContext, mContext.getString(R.string.app_name), message, contentIntent);
                mNotification.tickerText = message;
                // This uses the same ID as the unread notification, so each one replaces the other
                // on screen.
                mNotificationManager.notify(NOTIFICATION_UNREAD_MESSAGES_ID, mNotification);

            
    }

    public void cancellAllNotification() {
        // Only the two add methods set mNotificationManager, so before either has run on this
        // instance nothing is cancelled.
        if (mNotificationManager != null) mNotificationManager.cancelAll();
    }
}
