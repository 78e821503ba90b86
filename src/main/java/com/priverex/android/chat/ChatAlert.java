/*
 * Watches the chat service and pops an alert dialog in the given activity when the room gets new
 * messages. Construction binds to ChatService; on connect the alert registers as listener and
 * records the current message count as its baseline. A dialog appears only when the last sender is
 * in the room's user list with the gender the own profile targets, and no alert is already up. The
 * dialog can open ChatActivity, postpone, or ask the service to exit the chat. unbindChatService
 * must be called to drop the listener and the binding.
 */
package com.priverex.android.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.priverex.android.MyProfile;
import com.priverex.android.R;

public class ChatAlert implements ChatService.ChatStatesListener {
    private Activity mCurrentActivity;
    /**
     * Baseline count: messages past this index are new; set on connect and after each dialog.
     */
    private int mMessageNumber;
    private Handler mHandler;
    /**
     * Guards against stacking dialogs: set true after show and false when the dialog is cancelled.
     */
    private boolean isVisible;
    private ChatService serv;
    private ChatServiceConnection chatConnection;

    public ChatAlert(Activity act) {
        mCurrentActivity = act;
        mHandler = new Handler();
        isVisible = false;
        chatConnection = new MyServiceConnection();
        Intent service = new Intent(mCurrentActivity, ChatService.class);
        mCurrentActivity.bindService(service, chatConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The listener is cleared before unbinding so the service stops calling back into this object.
     */
    public void unbindChatService(){
        if(serv!=null){
            serv.setListener(null);
        }
        if (this.chatConnection != null){
            mCurrentActivity.unbindService(this.chatConnection);
        }
    }

    /**
     * Asks the service to leave the chat through a DOEXIT work item; nothing happens while
     * unbound.
     */
    public void exitFromChatService(){
        ChatService.ChatWork cw = new ChatService.ChatWork(ChatService.DOEXIT, "", "");
        if (serv != null){
            serv.enqueueAction(cw);
        }
    }

    public boolean isVisible(){
        return isVisible;
    }

    public void setVisibility(boolean v){
        // Stores the inverse of v: setVisibility(true) clears the flag, so isShowable may allow
        // the next alert.
        isVisible = !v;
    }

    private void showDialog(final ChatRoom cr) {
        String nickname = cr.messages.lastElement().nickname;
        String message = cr.messages.lastElement().text;
        // Example: 8 messages with a baseline of 5 gives 3, used as both the plural quantity and
        // the format argument of the title.
        int numberNew = cr.messages.size() - mMessageNumber;
        // Text longer than 15 characters is cut to 12 plus "...", so a 20-character message
        // becomes 15.
        if (message.length() > 15) {
            message = message.substring(0, 12) + "...";
        }
        message = nickname + ": " + message;
        AlertDialog.Builder alert = new AlertDialog.Builder(mCurrentActivity);
        alert.setTitle(mCurrentActivity.getResources().getQuantityString(R.plurals.alert_chat_title,
                numberNew, numberNew));
        alert.setMessage(message);
        alert.setPositiveButton(mCurrentActivity.getString(R.string.alert_chat_read),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(mCurrentActivity.getApplicationContext(),
                                ChatActivity.class);
                        i.putExtra("ANIMATE_ENTRY", true);
                        mCurrentActivity.startActivity(i);
                    }
                });
        alert.setNegativeButton(mCurrentActivity.getString(R.string.alert_chat_after),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alert.setNeutralButton(mCurrentActivity.getString(R.string.alert_chat_exit),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatService.ChatWork cw = new ChatService.ChatWork(ChatService.DOEXIT, "", "");
                        serv.enqueueAction(cw);
                    }
                });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                isVisible = false;
            }
        });
        // Nothing is shown for a finishing activity, and isVisible then stays false.
        if (!mCurrentActivity.isFinishing()) {
            AlertDialog dialog = alert.create();
            dialog.show();
            isVisible = true;
        }
    }


    /**
     * True only for a non-empty room with more messages than the baseline, no dialog up, and a
     * last sender found in users whose gender equals the own profile's targetGender.
     */
    private boolean isShowable(ChatRoom cr){
        if(cr.messages.size()==0){
            return false;
        }
        String apid=cr.messages.lastElement().absoluteProfileId;
        ChatUser u=null;
        for(ChatUser user: cr.users){
            if(user.absoluteProfileId.equals(apid)){
                u=user;
                break;
            }
        }
        return cr.messages!=null &&  cr.messages.size() > mMessageNumber
                && !isVisible
                && u!=null
                && u.gender.equals(MyProfile.getInstance().getProfile().targetGender);
    }

    @Override
    public void onChatRoomChanged(final ChatRoom cr) {
        if(isShowable(cr)){
            final ChatRoom room = cr;
            // The check runs on the caller's thread and again on the UI thread, where the dialog
            // and counter update are posted. The counter is updated after showing so that the next
            // alert counts only newer messages.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (!isShowable(room)) {
                        return;
                    }
                    showDialog(room);
                    mMessageNumber = room.messages.size();
                }
            });
        }
    }

    @Override
    public void onMessageSent(ChatRoom cr) {
        // DO NOTHING
    }

    @Override
    public void onExitDone() {
        // DO NOTHING
    }

    @Override
    public void onError(int action, String why, String message) {
        // DO NOTHING
    }

    @Override
    public void onUserKicked(String absProfId) {
        // DO NOTHING
    }

    private class MyServiceConnection extends ChatServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registers for callbacks, then sets the baseline to the current size before calling
            // onChatRoomChanged, so messages already present raise no dialog.
            serv = ((ChatService.MyBinder) service).getChatService();
            serv.setListener(ChatAlert.this);
            ChatRoom cr = serv.getChatRoom();
            if (cr != null) {
                serv.setListener(ChatAlert.this);
                mMessageNumber = serv.getChatRoom().messages.size();
                onChatRoomChanged(cr);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serv = null;
        }
    }
}
