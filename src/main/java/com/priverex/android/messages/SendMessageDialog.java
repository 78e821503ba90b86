/*
 * Builds and runs a dialog for writing one message to a single profile, with an optional photo or
 * video attachment, and sends it through background tasks. The constructor wires the views, opens
 * the keyboard and shows the dialog at once. A text-only send goes straight to
 * SendMessageAsyncTask. With an attachment, the send first runs PhotoUploadAsyncTask or
 * VideoUploadAsyncTask, and the content id it gets back is passed on as the message's result
 * value. The file path, the attachment flags and the send and photo buttons are static, so they
 * are shared with the static setUIOnPhotoAcquired entry point, and each new dialog resets them.
 * The context must be an Activity, because it is cast to one before dialogs are shown and before
 * pickers are launched.
 */
package com.priverex.android.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.WebSettings;
import com.priverex.android.profile.ProfileActivity;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.NetUtils;
import com.talbenor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and key listener, so onClick and onKey tell the controls apart by view id
 * and key code.
 */
public class SendMessageDialog extends Dialog implements View.OnClickListener, View.OnKeyListener {

    /**
     * Name of the scaled copy written before a photo upload; the file at mPath itself is not
     * rewritten.
     */
    private final String PRIVEREX_MESSAGE_PHOTO_FILE = "priverex_message_photo.jpg";
    private final String PRIVEREX_MESSAGE_VIDEO_FILE = "priverex_message_video.3gp";
    /**
     * Bounds passed to BitmapUtils.getBitmapWithSize when the attached photo is decoded, 480 by
     * 640, before the upload.
     */
    private final int PROFILE_IMAGE_MAX_WIDTH = 480;
    private final int PROFILE_IMAGE_MAX_HEIGHT = 640;
    
    private EditText mMessage;
    private Button mCancel,mIceBreakersButton;
    private ProgressDialog mPd;
    private String aPid;
    private String nick;
    private MessagesHolder mMessageHolder;
    /**
     * Tracks whether this dialog last opened the soft keyboard. toggleSoftInput flips the current
     * state, so every hide is guarded by this flag to keep a second toggle from reopening the
     * keyboard.
     */
    public boolean isKeyboardOpen;
    private InputMethodManager mgr;
    private PhotoUploadAsyncTask mPhotoUploadAsyncTask;
    private VideoUploadAsyncTask mVideoUploadAsyncTask;
    /**
     * Static so that setUIOnPhotoAcquired, which has no instance, can enable sending once a file
     * is attached.
     */
    private static Button mSend;
    /**
     * True after a file has been attached through setUIOnPhotoAcquired; the send paths then upload
     * before sending, and both upload tasks clear it when they finish.
     */
    private static boolean mPhotoAcquired;
    /**
     * Coin change read from the last send response; the OK button of showDialog shows it as a
     * toast and then sets it back to zero.
     */
    private int mDeltaCoins;
    private boolean mFirstClickOnIceBreakesButtonPerformed;
    /**
     * Position of the next ice breaker to show; onClick wraps it to zero when it reaches the list
     * size.
     */
    private int mIceBreakersIndex;
    private Vector<IceBreaker> mIceBreakers;

    public static final int TAKE_PICTURE_ACTIVITY       = 12;
    public static final int ACTIVITY_SELECT_IMAGE_OR_VIDEO = 13;
    public static final int TAKE_VIDEO_ACTIVITY         = 14;
    public static final int ACTIVITY_SELECT_VIDEO       = 15;
    public static final String PRIVEREX_PHOTO_FILE       = "priverex_photo.jpg";
    public static final String PRIVEREX_VIDEO_FILE       = "priverex_video.3gp";
    
    private Context mContext;
    
	/**
	 * The photo button, the path and the kind of attachment are static too, so a result delivered
	 * to setUIOnPhotoAcquired reaches whichever dialog was created last.
	 */
	private static ImageButton mPhotoButton;
    private static String mPath;
    /**
     * True means the file at mPath is uploaded as a photo and false as a video; the constructor
     * sets it back to true.
     */
    private static boolean extraContentIsPhoto = false;

    /**
     * Builds the whole dialog and calls show() itself, so creating an instance is enough to
     * display it. absoluteProfileId becomes the recipient of every send from this dialog.
     */
    public SendMessageDialog(View view, View anchorview, String absoluteProfileId,final Context act,String nick) {
        super(act);
        mContext = act;
        this.nick = nick;
        mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard at once for typing, which is why isKeyboardOpen starts out true.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        isKeyboardOpen = true;
        setContentView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setTitle(mContext.getString(R.string.message));
        SoundsPlayer.getInstance(mContext).play(R.raw.dialog_popup, act);
        mMessageHolder = MessagesHolder.getInstance(getContext().getApplicationContext());
        mPd = new ProgressDialog(mContext);
        // The progress dialog is created here but only shown by the async tasks' onPreExecute
        // methods.
        mPd.dismiss();
        mFirstClickOnIceBreakesButtonPerformed = false;
        mIceBreakersIndex = 0;
        mMessage = (EditText)view.findViewById(R.id.SendMessagePopUpEditText);
        mMessage.setOnClickListener(this);
        mMessage.setOnKeyListener(this);
        mMessage.addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable s) {
                
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                
            }

            // Enables Send only when the text has something other than whitespace, so "  " leaves
            // it disabled and "hi" enables it; mSend is looked up below, before any typing can
            // fire this.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try{
                    if (mMessage.getText().toString().trim().equals("")){
                        mSend.setEnabled(false);
                    }else{
                        mSend.setEnabled(true);
                    }
                
                }catch (NumberFormatException e) {
                    
                }
                
            }
            
        });
        mCancel = (Button)view.findViewById(R.id.SendMessageCancelButton);
        mCancel.setOnClickListener(this);
        mSend = (Button)view.findViewById(R.id.SendMessageSendButton);
        // Send starts disabled because the box starts empty; it is enabled later by typing, by an
        // ice breaker or by an attached file.
        mSend.setEnabled(false);
        mSend.setOnClickListener(this);
        mIceBreakersButton = (Button)view.findViewById(R.id.SendMessageIceBreakersButton);
        mIceBreakersButton.setOnClickListener(this);
        
        // Loaded here and loaded again on each ice breaker click, so a list that changed in the
        // meantime is picked up.
        mIceBreakers = mMessageHolder.getIceBreakers(getContext().getApplicationContext());
        
        mPhotoButton = (ImageButton)view.findViewById(R.id.SendMessagePhotoImageButton);
        mPhotoButton.setOnClickListener(this);
        aPid = absoluteProfileId;
        // Shared flag that other screens read; it is cleared on cancel, on back and when a send
        // finishes.
        ProfileActivity.sendingMessage = true;
        show();
        Utils.trackMedialetsEvent("profile/message/new", mContext);
        Utils.ganalyticsTrackPage("profile/message/new");
        // The static attachment state may still hold values from an earlier dialog, so it is reset
        // here after the views are wired.
        extraContentIsPhoto = true;
        mPhotoAcquired = false;
        mPath = null;
    }

    /**
     * Packs the recipient, the text and an optional upload content id into SendMessagesParams and
     * starts a new send task; result is null for a text-only message.
     */
    private void sendMessage(String apid,String msg,String result){
        ConversationActivity.SendMessagesParams par = new ConversationActivity.SendMessagesParams();
        par.apid = apid;
        par.msg = msg;
        par.result = result;
        new SendMessageAsyncTask().execute(par);
    }
    
    /**
     * Shows a small untitled chooser with five buttons: capture a photo, capture a video, pick a
     * photo, pick a video, or cancel. Each action button launches its activity and then closes the
     * chooser.
     */
    private void showPhotoDialog(){
        final Dialog pd = new Dialog(mContext);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.photo_or_video_dialog);
        
        Button fcb = (Button)pd.findViewById(R.id.TakePhotoButton);
        fcb.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                takeAPhoto();
                pd.dismiss();
            }
        });
        
        Button tvb = (Button)pd.findViewById(R.id.TakeVideoButton);
        tvb.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                takeAVideo();
                pd.dismiss();
            }
        });
        
        Button scb = (Button)pd.findViewById(R.id.ChoosePhotoButton);
        scb.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                selectPhoto();
                pd.dismiss();
            }
        });
        
        Button svb = (Button)pd.findViewById(R.id.ChooseVideoButton);
        svb.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                selectVideo();
                pd.dismiss();
            }
        });
        
        Button cb = (Button)pd.findViewById(R.id.CancelButton);
        cb.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                pd.dismiss();
            }
        });
        
        // A dialog cannot be shown for an activity that is finishing, so the chooser is skipped in
        // that case; the same check guards every other show in this class.
        if (!((Activity)mContext).isFinishing()){
            pd.show();
        }
    }
    
    /**
     * Asks the camera app to write the photo to a fixed file under Pictures/MessagePhoto on
     * external storage, and records that path in mPath.
     */
    private void takeAPhoto(){
    	File SDCardRoot = Environment.getExternalStorageDirectory();
        File MIFile = new File(SDCardRoot.getAbsolutePath()+"/Pictures/MessagePhoto");
        //check if the directory exist
        if(!MIFile.exists()){
            MIFile.mkdir();
        }
        File MImage = new File(MIFile.getAbsolutePath()+"/"+ PRIVEREX_PHOTO_FILE);
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputFileUri = Uri.fromFile(MImage);
        // With EXTRA_OUTPUT set, the camera writes the full image to MImage instead of returning a
        // thumbnail in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        ((Activity)mContext).startActivityForResult(intent, TAKE_PICTURE_ACTIVITY);
        // Builds the same path as MImage, so a later upload reads the file the camera was told to
        // write.
        mPath = Environment.getExternalStorageDirectory()+"/Pictures/MessagePhoto/"+PRIVEREX_PHOTO_FILE;
    }
    
    private void takeAVideo(){        
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Limits capture to 10 seconds; 2 * 1024 * 1024L is 2,097,152 bytes, and the L keeps the
        // value a long.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 2 * 1024 * 1024L); // record for 10 seconds or until you reach 2MeG of data
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        ((Activity)mContext).startActivityForResult(intent, TAKE_VIDEO_ACTIVITY);
        // Records a fixed path under Videos/MessageVideo; the upload task later reads whatever
        // path mPath holds at that time.
        mPath = Environment.getExternalStorageDirectory()+"/Videos/MessageVideo/"+PRIVEREX_VIDEO_FILE;
    }
    
    private void selectPhoto(){
        File SDCardRoot = Environment.getExternalStorageDirectory();
        File MIFile = new File(SDCardRoot.getAbsolutePath()+"/Pictures");
        //check if the directory exist
        if(!MIFile.exists()){
            MIFile.mkdir();
        }
        // Opens the gallery filtered to images; the result comes back to the activity with the
        // ACTIVITY_SELECT_IMAGE_OR_VIDEO request code.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        ((Activity)mContext).startActivityForResult(photoPickerIntent, ACTIVITY_SELECT_IMAGE_OR_VIDEO);
    }
    
    
    private void selectVideo(){
        File SDCardRoot = Environment.getExternalStorageDirectory();
        File MIFile = new File(SDCardRoot.getAbsolutePath()+"/Videos");
        //check if the directory exist
        if(!MIFile.exists()){
            MIFile.mkdir();
        }
        // Uses the same request code as selectPhoto, so the receiving activity sees the same code
        // for both picks.
        Intent videoPickerIntent = new Intent(Intent.ACTION_PICK);
        videoPickerIntent.setType("video/*");
        ((Activity)mContext).startActivityForResult(videoPickerIntent, ACTIVITY_SELECT_IMAGE_OR_VIDEO);
    }
    
    
    /**
     * Scales the attached photo, uploads it with up to ten attempts and, on success, hands the
     * returned content id to sendMessage. It returns null when there is no path or no file, an
     * error marker when every attempt failed, and the id otherwise.
     */
    private class PhotoUploadAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            
            // Makes sure the folder for the scaled copy exists before BitmapUtils.saveBitmapAs
            // writes into it.
            String folder = Environment.getExternalStorageDirectory()+"/Pictures/MessagePhoto/";
            File fold = new File(folder);
            if(!fold.exists()){
                fold.mkdir();
            }
            String photo_path = Environment.getExternalStorageDirectory()+"/Pictures/MessagePhoto/"+PRIVEREX_MESSAGE_PHOTO_FILE;
           
            // Prefers uploadImageUrl and falls back to crBaseUrl. With base "B/" and shareId 7 the
            // URL is "B/16/7/20/photo-image.jpg", so the base must end with a slash.
            String url;
            if (WebSettings.getWebSettings().uploadImageUrl != null){
                url = String.format("%s16/%d/20/photo-image.jpg",
                        WebSettings.getWebSettings().uploadImageUrl,WebSettings.getWebSettings().shareId);
             }else{
                url = String.format("%s16/%d/20/photo-image.jpg",
                        WebSettings.getWebSettings().crBaseUrl,
                        WebSettings.getWebSettings().shareId);
             }
            // A null path or a missing file returns null, which onPostExecute reports as a failed
            // upload; a missing file also clears mPath.
            if (mPath == null){
                result = null;
            }else{
                File photo = new File(mPath);
                if (photo.exists()){
                    // Decodes the photo within 480 by 640 and saves that copy as the file to
                    // upload; if the decoded bitmap is already recycled, the original file at
                    // mPath is uploaded instead.
                    Bitmap image =  BitmapUtils.getBitmapWithSize(mPath,PROFILE_IMAGE_MAX_WIDTH
                            ,PROFILE_IMAGE_MAX_HEIGHT);
                    
                    if (image != null){
                        if (!image.isRecycled()){
                            BitmapUtils.saveBitmapAs(image, photo_path);
                        }else{
                            photo_path = mPath;
                        }
                        // Tries up to ten times, opening a new request each time. The first
                        // response that is not the error marker returns at once; otherwise result
                        // is left holding the error marker.
                        for (int i = 0;i < 10;i++){
                            SimpleHttpRequest request = null;
                            try {

                                request = new SimpleHttpRequest("POST", url, getContext().getApplicationContext());
                                MultipartEntity content = new MultipartEntity();
                                FileBody filebody = new FileBody(new File(photo_path));
                                content.addPart("photo-image.jpg", filebody);
                                
                                request.setPostBody(content);
                                String contentId = NetUtils.doRequestAndGetResponseCheckHeader(request); 
                                if(!contentId.equals(NetUtils.ERROR_PHOTO_NOT_UPLOADED)){
                                    
                                    // Strips the first and last character of the response, so a
                                    // five-character response keeps its middle three as the
                                    // content id.
                                    result = contentId.substring(1, contentId.length()-1);
                                    
                                    request.close();
                                    return result;
                                }else{
                                    result = NetUtils.ERROR_PHOTO_NOT_UPLOADED;
                                }
                                request.close();
                                
                            } catch (Exception e) {
                                result = NetUtils.ERROR_PHOTO_NOT_UPLOADED;
                                if (request != null){
                                    try {
                                        request.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            } 
                        }
                    }
                }else{
                    mPath = null;
                }
            }
            // Reached only without a success: null when there was no usable file, or the error
            // marker after ten failed attempts.
            return result;
        }
        
        @Override
        protected void onPreExecute() {
            
            if(!((Activity)mContext).isFinishing()){
                mPd.show();
            }
        }

        /**
         * Runs on the UI thread. Null and the error marker lead to the same retry alert, and only
         * a real content id goes on to sendMessage with the typed text. mPath is cleared in every
         * case, so the next attachment must set it again.
         */
        @Override
        protected void onPostExecute(String result) {
            
            if(!((Activity)mContext).isFinishing()){
                mPd.dismiss();
            }
            // Cleared before the outcome is handled, so a following Send sends text only unless a
            // new file is attached.
            mPhotoAcquired = false;
            if (result == null){
                mSend.setEnabled(false);
                showDialog("","Sorry photo not uploaded.. retry");
                mPath = null;
            }else{
                 if (!result.equals(NetUtils.ERROR_PHOTO_NOT_UPLOADED)){
                     
                     sendMessage(aPid,mMessage.getText().toString(),result);
                     mPath = null;
                 }else{
                     mSend.setEnabled(false);
                     showDialog("","Sorry photo not uploaded.. retry");
                     mPath = null;
                }
            }
        }
    }
    
    /**
     * Uploads the attached video as it is, with no scaling, trying up to ten times, and passes the
     * returned content id to sendMessage the same way PhotoUploadAsyncTask does.
     */
    private class VideoUploadAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            
            String folder = Environment.getExternalStorageDirectory()+"/Videos/MessageVideo/";
            File fold = new File(folder);
            if(!fold.exists()){
                fold.mkdir();
            }
            
            // The upload file name and URL come from mPath's extension, because a picked video may
            // have a different extension than the captured one.
            String video_path = mPath;
           
            if (mPath == null){
                result = null;
            }else{
                File video = new File(mPath);
                if (video.exists()){
                    for (int i = 0;i < 10;i++){
                        SimpleHttpRequest request = null;
                        try {
                            //       get the extension
                            int j = video_path.length() - 1;
                            // Scans back from the end to the last dot; for
                            // ".../priverex_video.3gp" ext becomes ".3gp" and fileName becomes
                            // "video.3gp".
                            while (video_path.charAt(j) != '.'){
                               j--; 
                            }
                            String ext = video_path.substring(j);
                            
                            String fileName = new StringBuilder("video").append(ext).toString();
                            String url;
                            // Same base choice as the photo upload but with path segment 18 and
                            // the video file name, for example "B/18/7/20/video.3gp".
                            if (WebSettings.getWebSettings().uploadImageUrl != null){
                                url = String.format("%s18/%d/20/%s",
                                        WebSettings.getWebSettings().uploadImageUrl,WebSettings.getWebSettings().shareId,fileName);
                             }else{
                                url = String.format("%s18/%d/20/%s",
                                        WebSettings.getWebSettings().crBaseUrl,
                                        WebSettings.getWebSettings().shareId,fileName);
                             }
                            request = new SimpleHttpRequest("POST", url, getContext().getApplicationContext());
                            MultipartEntity content = new MultipartEntity();
                            FileBody filebody = new FileBody(new File(video_path));
                            content.addPart(fileName, filebody);
                            
                            request.setPostBody(content);
                            String contentId = NetUtils.doRequestAndGetResponseCheckHeader(request); 
                            if(!contentId.equals(NetUtils.ERROR_PHOTO_NOT_UPLOADED)){
                                
                                // Strips the first and last character of the response to get the
                                // content id, the same way the photo upload does.
                                result = contentId.substring(1, contentId.length()-1);
                                
                                request.close();
                                return result;
                            }else{
                                result = NetUtils.ERROR_VIDEO_NOT_UPLOADED;
                            }
                            request.close();
                            
                        } catch (Exception e) {
                            result = NetUtils.ERROR_VIDEO_NOT_UPLOADED;
                            if (request != null){
                                try {
                                    request.close();
                                } catch (Exception ignored) {
                                }
                            }
                        } 
                    }
                }
            }
            // Null when mPath is null or the file is missing; otherwise the video error marker
            // after ten failed attempts.
            return result;
        }
        
        @Override
        protected void onPreExecute() {
            
            if(!((Activity)mContext).isFinishing()){
                mPd.show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            
            if(!((Activity)mContext).isFinishing()){
                mPd.dismiss();
            }
            mPhotoAcquired = false;
            if (result == null){
                mSend.setEnabled(false);
                showDialog("","Sorry video not uploaded.. retry");
                mPath = null;
            }else{
                 if (!result.equals(NetUtils.ERROR_VIDEO_NOT_UPLOADED)){
                     sendMessage(aPid,mMessage.getText().toString(),result);
                     mPath = null;
                 }else{
                     mSend.setEnabled(false);
                     showDialog("","Sorry video not uploaded.. retry");
                     mPath = null;
                }
            }
        }
    }
    
    /**
     * Static entry point for reporting a captured or picked file. It is ignored unless a path is
     * given and a dialog has already set the static buttons. It records the path and whether it is
     * a photo, marks the camera button as selected and disables it so that only one file can be
     * attached, and enables Send even when the text is blank.
     */
    public static void setUIOnPhotoAcquired(String path, boolean isPhoto){
           if (path != null && mPhotoButton != null && mSend != null){
            extraContentIsPhoto = isPhoto;   
            mPhotoAcquired = true;
            mPhotoButton.setImageResource(R.drawable.ic_menu_camera_selected);
            mPhotoButton.setClickable(false);
            mSend.setEnabled(true);
            mPath = path; 
           }
    }
    
    /**
     * Shows a one-button alert with the given message. Its OK button also closes this message
     * dialog, clears the text and shows any pending coin change from mDeltaCoins.
     */
    private void showDialog(String title, String message) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message)
               .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       SoundsPlayer.getInstance(mContext).play(R.raw.click_ok, mContext);
                       // This dismiss() belongs to the enclosing SendMessageDialog, because the
                       // listener interface has no dismiss of its own.
                       dismiss();
                       mMessage.setText("");
                       mSend.setEnabled(false);
                       // mDeltaCoins is set in SendMessageAsyncTask after this alert is built but
                       // before the user can press OK, so the value from the same response is
                       // shown here.
                       if (mDeltaCoins > 0){
                           Utils.showCustomizedToast(mContext, String.format(mContext.getString(R.string.congratulation_answering), mDeltaCoins), 6000);
                           mDeltaCoins = 0;
                       }
                   }
               });
        AlertDialog alert = builder.create();
        SoundsPlayer.getInstance(mContext).play(R.raw.dialog_popup, mContext);
        if (!((Activity)mContext).isFinishing()){
            alert.show();
        }
 }

    /**
     * Handles clicks on the text box, Cancel, Ice Breakers, Send and the photo button; any other
     * view id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()){
            // Tapping the text box hides the ice breaker button and assumes the keyboard is now
            // open.
            case R.id.SendMessagePopUpEditText:
                mIceBreakersButton.setVisibility(View.INVISIBLE);
                isKeyboardOpen = true;
                break;
            case R.id.SendMessageCancelButton:
                SoundsPlayer.getInstance(mContext).play(R.raw.click_generic, mContext);
                // Cancel closes the dialog, resets the text and Send, hides the keyboard only if
                // this dialog opened it, and clears the shared flags.
                dismiss();
                mMessage.setText("");
                mSend.setEnabled(false);
                if (isKeyboardOpen){
                    mgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    isKeyboardOpen = false;
                }
                ConversationActivity.dialogOpen = false;
                ProfileActivity.sendingMessage = false;
                break;
                
            case R.id.SendMessageIceBreakersButton:
                mIceBreakers = mMessageHolder.getIceBreakers(getContext().getApplicationContext());
                
                // Wraps the index back to zero. With three ice breakers, clicks show items 0, 1
                // and 2, and the next click starts again at 0; with an empty list the index stays
                // 0 and the text is cleared.
                if (mIceBreakersIndex == mIceBreakers.size()) mIceBreakersIndex = 0;
                // The label changes only once, on the first click.
                if (!mFirstClickOnIceBreakesButtonPerformed) {
                    mFirstClickOnIceBreakesButtonPerformed = true;
                    mIceBreakersButton.setText(v.getResources().getString(R.string.ice_breakers_change));
                }
                // If the reloaded list is now shorter than the index, the text is cleared and the
                // index is left as it is.
                if (mIceBreakers.size() > mIceBreakersIndex) {
                    mMessage.setText(mIceBreakers.elementAt(mIceBreakersIndex).text);
                    mSend.setEnabled(true);
                    mIceBreakersIndex++;
                } else {
                    mMessage.setText("");
                }
                break;
                
            case R.id.SendMessageSendButton:
                // With an attachment, the upload task runs first and sends the message itself once
                // it succeeds; without one, blank text only shows a toast.
                if (mPhotoAcquired){
                    if (extraContentIsPhoto){
                        // A task that is still RUNNING is kept, so repeated taps during an upload
                        // do not start a second upload of the same file.
                        if(mPhotoUploadAsyncTask == null || 
                            mPhotoUploadAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                            ProfileActivity.sendingMessage = true;
                               mPhotoUploadAsyncTask =  new PhotoUploadAsyncTask();
                               mPhotoUploadAsyncTask.execute((Void[]) null);
                        }
                    }else{
                        if(mVideoUploadAsyncTask == null || 
                                mVideoUploadAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                                ProfileActivity.sendingMessage = true;
                                mVideoUploadAsyncTask =  new VideoUploadAsyncTask();
                                mVideoUploadAsyncTask.execute((Void[]) null);
                            }
                    }
                }else{
                    if (mMessage.getText().toString().trim().equals("")){
                        Utils.showCustomizedToast(mContext, mContext.getString(R.string.alert_empty_message), 6000);
                    }else{
                        ProfileActivity.sendingMessage = true;
                        sendMessage(aPid,mMessage.getText().toString(),null);
                    }
                }
                // The keyboard is hidden and the send is tracked even when the text was blank and
                // nothing was sent.
                if (isKeyboardOpen){
                    mgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    isKeyboardOpen = false;
                }
                Utils.trackMedialetsEvent("profile/message/send", mContext);
                Utils.ganalyticsTrackPage("profile/message/send");
                break;
                
            // Opens the attachment chooser and hides the keyboard so that the chooser is not
            // covered by it.
            case R.id.SendMessagePhotoImageButton:
                showPhotoDialog();
                if (isKeyboardOpen){
                    mgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    isKeyboardOpen = false;
                }
                break;
        }
    }

    /**
     * Enter on key-down asks for confirmation and then follows the same send path as the Send
     * button; Back on key-down closes the dialog and clears the shared flags. Both return true to
     * consume the event, and every other key returns false.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mContext.getResources().getString(R.string.alert_send_message))
                   .setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                               dialog.dismiss();
                               // Repeats the Send button logic, with the same running-task guard,
                               // because sending from the keyboard must behave the same way.
                               if (mPhotoAcquired){
                                   if (extraContentIsPhoto){
                                       if(mPhotoUploadAsyncTask == null || 
                                           mPhotoUploadAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                                           ProfileActivity.sendingMessage = true;
                                              mPhotoUploadAsyncTask =  new PhotoUploadAsyncTask();
                                              mPhotoUploadAsyncTask.execute((Void[]) null);
                                       }
                                   }else{
                                       if(mVideoUploadAsyncTask == null || 
                                               mVideoUploadAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                                               ProfileActivity.sendingMessage = true;
                                               mVideoUploadAsyncTask =  new VideoUploadAsyncTask();
                                               mVideoUploadAsyncTask.execute((Void[]) null);
                                           }
                                   }
                               }else{
                                   if (mMessage.getText().toString().trim().equals("")){
                                       Utils.showCustomizedToast(mContext, mContext.getString(R.string.alert_empty_message), 6000);
                                   }else{
                                       ProfileActivity.sendingMessage = true;
                                       sendMessage(aPid,mMessage.getText().toString(),null);
                                   }
                               }
                       }
                   })
                   .setNegativeButton(mContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                       }
                   });
            // The keyboard is hidden as soon as the prompt appears, whether the user then answers
            // yes or no.
            if (isKeyboardOpen){
                mgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                isKeyboardOpen = false;
            }
            AlertDialog alert = builder.create();
            if (!((Activity)mContext).isFinishing()){
                alert.show();
            }
            consumed = true;
        }else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            ProfileActivity.sendingMessage = false;
            ConversationActivity.dialogOpen = false;
            dismiss();
            consumed = true;
        }
        return consumed;
    }
    
    /**
     * Performs the send request off the UI thread and turns the parsed response into an upsell
     * dialog, a toast, an alert or a generic failure message.
     */
    private class SendMessageAsyncTask extends AsyncTask<ConversationActivity.SendMessagesParams, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            
            if(!((Activity)mContext).isFinishing()){
                mPd.show();
            }
        }

        @Override
        protected JSONObject doInBackground(ConversationActivity.SendMessagesParams ... params) {
            
            JSONObject response = null;
            try {  

               // Only the first params element is used. An IOException or MalformedURLException
               // leaves response null, which onPostExecute reports as a generic failure.
               response=Requests.doSEND_MESSAGERequest(params[0].apid,params[0].msg,params[0].result
                       ,SendMessageDialog.this.getContext().getApplicationContext());
          
            }catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            
            if(!((Activity)mContext).isFinishing()){
                mPd.dismiss();
            }
            // The dialog is closed and the flags cleared before the response is examined, so every
            // outcome below is shown from mContext and not from this dialog.
            ProfileActivity.sendingMessage = false;
            SendMessageDialog.this.dismiss();
            ConversationActivity.dialogOpen = false;
            if (response != null){
                // Branches on the code from Utils.checkErrorInResponse: 0 and 1 open different buy
                // dialogs, -1 shows the response's alertMessage as a toast, and 2, 8 and 9 show
                // the response's message in showDialog. Any other code shows nothing here.
                int problem = Utils.checkErrorInResponse(response);
                switch (problem) {
                case 0:
                    Utils.trackMedialetsEvent("profile/message/upsell", SendMessageDialog.this.mContext);
                    Utils.ganalyticsTrackPage("profile/message/upsell");
                    Utils.showBuyDialog(SendMessageDialog.this.mContext, 1, "COMMERCIAL_OFFER_DISCLAIM", "REPLY_MESSAGE",false, 129,response);
                    break; 
                case 1:
                    Utils.trackMedialetsEvent("profile/message/upsell", SendMessageDialog.this.mContext);
                    Utils.ganalyticsTrackPage("profile/message/upsell");
                    Utils.showBuyDialog(SendMessageDialog.this.mContext, 0, "","",false, -1, response);
                    break; 
                // A missing alertMessage leaves the toast text empty instead of failing.
                case -1:
                    String alertMessage = "";
                    try {
                           alertMessage = response.getString("alertMessage");
                    } catch (JSONException e) {
                        
                    }
                    
                    // Flags MessagesHolder that a new message went out, so code that reads this
                    // static can refresh.
                    MessagesHolder.mNewMessageSent = true;
                    Utils.showCustomizedToast(SendMessageDialog.this.mContext, alertMessage, 0);
                    // Only a ConversationActivity host is asked to start its progress; other hosts
                    // get the toast alone.
                    if (mContext instanceof ConversationActivity){
                        try{
                            ((ConversationActivity)mContext).startPBFromDialog();
                        }catch (ClassCastException e) {
                            
                        }
                    }
                    break;
                case 8:
                case 9:
                    try {
                        SendMessageDialog.this.showDialog("",response.getString("message"));                
                    } catch (JSONException e) {
                        
                    }
                    break;
                case 2:
                    try {
                        SendMessageDialog.this.showDialog("",response.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    break;
                }
                // Read for every non-null response, whatever the branch above. A missing "coin"
                // object leaves the previous mDeltaCoins unchanged.
                try{
                    mDeltaCoins = response.getJSONObject("coin").getInt("delta");
                }catch (Resources.NotFoundException e) {
                    
                }catch (JSONException e) {
                    
                }
            }else{
                // A null response, from a failed request, gets a generic retry-later message.
                SendMessageDialog.this.showDialog("",mContext.getString(R.string.failed_try_again_later));
            }
        }
        
    }
    
 }
