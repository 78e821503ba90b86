/*
 * Renders a chat room's messages in a list, with the user's own messages in the "sent" row layout
 * and everyone else's in the "received" layout. Received rows also get add, block and report
 * buttons and a distance label. Each getView call sets a placeholder picture and queues the row's
 * holder on a background LoadThumbThread. That thread reads each thumbnail from the external
 * cache, downloading it on a miss, and posts the decoded, rounded image back through a Handler.
 * The stopThreadThumb flag and the queue monitor coordinate stopThread, restartThread and the
 * worker loop.
 */
package com.priverex.android.chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverex.android.MyProfile;
import com.priverex.android.Profile;
import com.priverex.android.R;
import com.priverex.android.messages.ReportAbuseActivity;
import com.priverex.android.profile.ProfileActivity;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpException;

public class ChatAdapter extends BaseAdapter {
    /**
     * View types returned by getItemViewType: RIGHT_VIEW for own messages (chat_sent layout),
     * LEFT_VIEW for everyone else's (chat_received layout).
     */
    private static final int LEFT_VIEW = 0;
    private static final int RIGHT_VIEW = 1;
    private ChatRoom room;
    private boolean owner; // You are the owner of the room?
    private boolean woman; // You are a woman?, women can block users
    private Bitmap myImage;
    private boolean canAdd; // Can the add button be shown?
    /**
     * Set true by stopThread; the worker checks it under the queue lock after each wait and
     * returns when it is set.
     */
    private boolean stopThreadThumb;
    private LoadThumbThread thread;

    private class LoadThumbThread extends Thread {
        private class QueueElement{
            public int index; // Index of the element
            public MessageTag tag; // View to write the contents
            public QueueElement(int index, MessageTag tag){
                this.index=index;
                this.tag=tag;
            }
        }

        /**
         * The Handler is built in the constructor, so it binds to the looper of the thread that
         * creates the LoadThumbThread, not to the worker itself; posted runnables run there, where
         * views may be touched.
         */
        private Handler mHandler;
        /**
         * FIFO of pending requests, guarded by synchronizing on the queue object itself; add and
         * stopTheThread notify through the same monitor that run waits on.
         */
        private Queue<QueueElement> queue;

        public LoadThumbThread() {
            super();
            mHandler = new Handler();
            queue = new LinkedList<QueueElement>();
        }

        /**
         * Wakes every waiter so that a thread blocked in wait rechecks stopThreadThumb; the flag
         * must already be set, as stopThread does, or the thread simply waits again.
         */
        public void stopTheThread(){
            synchronized(this.queue){
                this.queue.notifyAll();
            }
        }

        /**
         * Requests are not deduplicated: every getView call appends one, even for a position
         * already queued.
         */
        public void add(int index, MessageTag tag) {
            synchronized(this.queue){
                this.queue.add(new QueueElement(index, tag));
                this.queue.notify();
            }
        }

        @Override
        public void run() {
            // The loop ends through the return when stopThreadThumb is set, or when the thread is
            // interrupted between items; an InterruptedException inside wait is printed and the
            // wait resumes.
            while(true && !this.isInterrupted()){
                QueueElement el=null;
                synchronized(this.queue){
                    while(queue.isEmpty() & !stopThreadThumb){
                        try {
                            this.queue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if(stopThreadThumb){
                        return;
                    }
                    el=this.queue.poll();
                }
                if(el!=null){
                    // Cache first: getThumb reads bytes for the url from the external cache dir.
                    // On null, loadThumb downloads into that cache and the read is retried;
                    // download errors are printed and leave image null.
                    byte[] image=Utils.getThumb(Utils.getExternalCacheDirWithReflection(el.tag.contactView.getContext()).getAbsolutePath(), el.tag.url);
                    if(image==null){
                        try {
                            Utils.loadThumb(Utils.getExternalCacheDirWithReflection(el.tag.contactView.getContext()).getAbsolutePath(), el.tag.contactView.getContext(), el.tag.url);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (HttpException e) {
                            e.printStackTrace();
                        }
                        image=Utils.getThumb(Utils.getExternalCacheDirWithReflection(el.tag.contactView.getContext()).getAbsolutePath(), el.tag.url);
                    }
                    final byte[] i=image;
                    final QueueElement e=el;
                    // Rows are recycled, so a result is dropped once the tag serves another
                    // position. Example: a view queued for position 3 and then reused for position
                    // 10 has tag.index 10, so 3 != 10 and nothing is posted.
                    if(e.index==e.tag.index){
                        mHandler.post(new Runnable(){

                            @Override
                            public void run() {
                                // Checked again on the handler's thread because the view may have
                                // been rebound between posting and running.
                                if(e.index!=e.tag.index){
                                    return;
                                }
                                Bitmap b=null;
                                if(i!=null){
                                    b=BitmapFactory.decodeByteArray(i, 0, i.length);
                                }
                                if(b!=null){
                                    Bitmap r=null;
                                    // On OutOfMemoryError r stays null, so setImageBitmap(null)
                                    // clears the placeholder; b is recycled either way because
                                    // only the rounded copy is displayed.
                                    try{
                                        r=BitmapUtils.getRoundedCornerBitmap(b, null, null, null, e.tag.contactView.getContext().getResources());
                                    }catch(OutOfMemoryError ee){System.gc();}
                                    b.recycle();
                                    e.tag.contactView.setImageBitmap(r);
                                    e.tag.contactView.invalidate();
                                }
                            }

                        });
                    }
                }
            }
        }
    }

    /**
     * Pending requests of the current worker are abandoned; restartThread must run before rows are
     * queued again, since add on a stopped worker only grows its queue.
     */
    public void stopThread(){
        this.stopThreadThumb=true;
        thread.stopTheThread();
    }

    /**
     * Starts a new worker with an empty queue; the previous thread object is dropped.
     */
    public void restartThread(){
        stopThreadThumb=false;
        thread=new LoadThumbThread();
        thread.start();
    }

    /**
     * Row holder kept with setTag; index and url tell the loader which position and thumbnail the
     * row currently shows.
     */
    private class MessageTag {
        public TextView nickname;
        public TextView message;
        public ImageView contactView;
        public TextView date;
        public int index;
        public String url;
        public ImageButton add;
        public ImageButton block;
        public ImageButton report;
    }

    /**
     * woman is true only for gender "F" with targetGender "M"; together with owner it decides
     * whether the block button is wired.
     */
    public ChatAdapter(ChatRoom chatRoom, boolean owner, Context c, boolean canAdd) {
        this.canAdd=canAdd;
        this.room = chatRoom;
        this.owner = owner;
        String targetGender=MyProfile.getInstance().getProfile().targetGender;
        if(MyProfile.getInstance().getProfile().gender.equals("F") &&
                MyProfile.getInstance().getProfile().targetGender.equals("M")){
            woman=true;
        }else{
            woman=false;
        }
        String cacheDir=Utils.getExternalCacheDirWithReflection(c).getAbsolutePath();
        // Own thumbnail: read from the cache, and on a miss loadThumb fetches it; myImage is
        // decoded and rounded only when this first read returned bytes.
        byte[] myimg=MyProfile.getInstance().getProfile().getThumb(cacheDir);
        if(myimg==null){
            try {
                MyProfile.getInstance().getProfile().loadThumb(cacheDir, c);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpException e) {
                e.printStackTrace();
            }
        }
        if(myimg!=null){
            Bitmap b=BitmapFactory.decodeByteArray(myimg, 0, myimg.length);
            myImage = BitmapUtils.getRoundedCornerBitmap(b, null, null, null, c.getResources());
            // decodeByteArray may return null for bad bytes, hence the check; the source is
            // recycled once the rounded copy exists.
            if(b!=null){
                b.recycle();
            }
        }
        // The worker starts here so getView can queue thumbnails right away.
        stopThreadThumb=false;
        thread=new LoadThumbThread();
        thread.start();
    }

    @Override
    public int getCount() {
        return room.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return room.messages.elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types make ListView pass back only a convertView inflated from the same layout, so
        // the reused tag and layout match the position's type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Profile my=MyProfile.getInstance().getProfile();
        String apid=room.messages.get(position).absoluteProfileId;
        // A message is RIGHT_VIEW when its absoluteProfileId equals the current profile's.
        return apid.equals(my.absoluteProfileId)?RIGHT_VIEW:LEFT_VIEW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mLayoutInflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        MessageTag tag;
        // The holder is created only when a layout is inflated; recycled views reuse their tag,
        // while nickname and buttons are looked up again on every call below.
        if(convertView==null){
            tag=new MessageTag();
            if(getItemViewType(position) == RIGHT_VIEW) {
                convertView = mLayoutInflater.inflate(R.layout.chat_sent, null);
            } else {
                convertView = mLayoutInflater.inflate(R.layout.chat_received, null);
            }
            tag.contactView = (ImageView) convertView.findViewById(R.id.ProfileConversationImageView);
            tag.message = (TextView) convertView.findViewById(R.id.ReceivedMessageTextView);
            tag.date=(TextView)convertView.findViewById(R.id.ReceivedMessageDate);
            convertView.setTag(tag);
        }else{
            tag=(MessageTag)convertView.getTag();
        }

        //Actions layout
        final View actions=convertView.findViewById(R.id.ActionsLayout);
        final View received=convertView.findViewById(R.id.ReceivedMessageBaloonLinearLayout);

        final ChatMessage msg=room.messages.elementAt(position);

        // actions is null for a layout without ActionsLayout; otherwise msg.actionbeingmade
        // decides whether the action buttons or the message balloon is visible.
        if(actions!=null && msg.actionbeingmade){
            actions.setVisibility(View.VISIBLE);
            received.setVisibility(View.GONE);
        }else if(actions!=null){
            actions.setVisibility(View.GONE);
            received.setVisibility(View.VISIBLE);
        }
        tag.nickname=(TextView)convertView.findViewById(R.id.Nickname);
        tag.nickname.setText(msg.nickname);
        // Own messages have no action buttons, so the holder's button fields are cleared.
        if(getItemViewType(position) == RIGHT_VIEW){
            tag.add=null;
            tag.block=null;
            tag.report=null;
        }else{
            tag.add=((ImageButton)convertView.findViewById(R.id.ChatAddButton));
            if(!canAdd){
                tag.add.setVisibility(View.GONE);
            }else{
                tag.add.setVisibility(View.VISIBLE);
            }
            ImageButton viewbtn=((ImageButton)actions.findViewById(R.id.ChatAddButton));
            viewbtn.setImageResource(android.R.drawable.ic_menu_view);
            // Opens ProfileActivity for the sender, then switches the row from the actions back to
            // the message balloon.
            tag.add.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    ProgressDialog d=new ProgressDialog(v.getContext());
                    d.show();
                    Intent i=new Intent(v.getContext(), ProfileActivity.class);
                    i.putExtra("absoluteProfileId", msg.absoluteProfileId);
                    v.getContext().startActivity(i);
                    d.dismiss();
                    actions.setVisibility(View.GONE);
                    received.setVisibility(View.VISIBLE);
                }

            });
            tag.block=(ImageButton)convertView.findViewById(R.id.ChatBlockButton);
            ChatUser owner=room.owner;
            // Block is wired only when this user owns the room and woman is true; the click runs
            // KickUserAsyncTask with the sender's id and the progress dialog it just showed.
            if(this.owner && woman){
                tag.block.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        final ProgressDialog d=new ProgressDialog(v.getContext());
                        d.show();
                        KickUserAsyncTask t=new KickUserAsyncTask(msg.nickname, v.getContext(), d);
                        t.execute(msg.absoluteProfileId);
                    }

                });
            }else{
                tag.block.setVisibility(View.GONE);
            }
            tag.report=(ImageButton)convertView.findViewById(R.id.ChatReportButton);
            // Report hands APID, NICKNAME and REFERENCE_TYPE "CHAT" to ReportAbuseActivity.
            tag.report.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    Intent i=new Intent(v.getContext(), ReportAbuseActivity.class);
                    i.putExtra("APID", msg.absoluteProfileId);
                    i.putExtra("NICKNAME", msg.nickname);
                    i.putExtra("REFERENCE_TYPE", "CHAT");
                    v.getContext().startActivity(i);
                }

            });

            // Distance
            int dist=(int) (MyProfile.getInstance().getProfile().getLocation().distanceTo(msg.location)/1000);
            // distanceTo yields meters and the int cast truncates to whole km, so anything under 1
            // km shows as 1. Example: 450 m gives 0, shown as 1; 2700 m gives 2.
            if(dist==0){
                dist=1;
            }
            String text=convertView.getResources().getString(R.string.distance_chat, dist);
            TextView distance=(TextView)convertView.findViewById(R.id.DistanceText);
            distance.setText(text);
        }
        // index and url are set before queuing so the loader's index check matches this position;
        // the placeholder shows until the thumbnail is posted.
        tag.index=position;
        tag.url=msg.thumbUrl;
        tag.contactView.setImageResource(R.drawable.all_profile);
        thread.add(position, tag);
        try {
            // Any exception from date formatting leaves the date text empty instead of failing the
            // row.
            tag.date.setText(Utils.formatDateChat(parent.getContext(), msg.creationDate));
        } catch (Exception e) {
            tag.date.setText("");
            e.printStackTrace();
        }
        tag.message.setText(msg.text);
        return convertView;
    }

    /**
     * No item of the list is clickable
     */
    @Override
    public boolean isEnabled(int position) {
        // Affects only row clicks; the action buttons handle their own clicks through their
        // listeners.
        return false;
    }

    /**
     * Replaces the room and makes the list query getCount and getView again for the new messages.
     */
    public void setRoom(ChatRoom chatRoom) {
        this.room=chatRoom;
        this.notifyDataSetChanged();
    }
}
