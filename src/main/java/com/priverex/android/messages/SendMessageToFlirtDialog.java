/*
 * A dialog for writing a message to a chosen flirt, with an optional photo. It shows itself and
 * forces the soft keyboard open as soon as it is built. The receiver comes from
 * FlirtListViewActivity and is set through setFlirtReceiver. A photo comes from the camera or the
 * gallery and is marked through the static setUIOnPhotoAcquired. Send, or Enter confirmed in an
 * alert, either uploads the photo in PhotoUploadAsyncTask and then calls sendMessage with the
 * returned id, or calls sendMessage directly for text. Several fields are static, so building a
 * new dialog rebinds them, and mContext must be an Activity because it is cast to one throughout.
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

import com.priverex.android.ProfilesHolder;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.WebSettings;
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

public class SendMessageToFlirtDialog extends Dialog implements
		android.view.View.OnClickListener, View.OnKeyListener {

	/**
	 * Static so the static setUIOnPhotoAcquired can enable it; it always points at the Send button
	 * of the most recently built dialog.
	 */
	private static Button mSend;
	private Button mCancel;
	private Button mIceBreakersButton;
	private EditText mMessage;
	/**
	 * Fetched again on every ice breakers click, so the list size can change between clicks.
	 */
	private Vector<IceBreaker> mIceBreakers;
	private static ImageButton mPhotoButton;
	private static Context mContext;
	/**
	 * Index of the next ice breaker to show; it wraps to 0 once it equals the list size.
	 */
	private int mIceBreakersIndex;
	/**
	 * The first ice breakers click also changes the button label; later clicks only cycle text.
	 */
	private boolean mFirstClickOnIceBreakesButtonPerformed;
	private ProgressDialog mPd;
	/**
	 * File name the camera writes to inside Pictures/MessagePhoto.
	 */
	public static final String PRIVEREX_PHOTO_FILE = "priverex_photo.jpg";

	/**
	 * Path of the source photo. takeAPhoto sets it to the camera output file and
	 * setUIOnPhotoAcquired overwrites it; PhotoUploadAsyncTask reads it.
	 */
	private static String mPath;

	/**
	 * Request codes passed to startActivityForResult on the host activity, which gets them back in
	 * its result callback.
	 */
	public static final int TAKE_PICTURE_ACTIVITY = 12;
	public static final int ACTIVITY_SELECT_IMAGE = 13;

	/**
	 * Receiver profile id; null means no receiver, and every send path then shows a toast instead
	 * of sending.
	 */
	private static String aPid;
	/**
	 * toggleSoftInput flips the keyboard state, so each hide path checks this flag first; a second
	 * toggle would reopen the keyboard.
	 */
	static boolean isKeyboardOpen;
	static InputMethodManager mgr;

	private ImageButton mAddFlirtButton;
	private static EditText mReceiver;
	private static String nick;
	private MessagesHolder mMessageHolder;
	/**
	 * The resized copy is written here before upload, leaving the source photo at mPath untouched.
	 */
	private final String PRIVEREX_MESSAGE_PHOTO_FILE = "priverex_message_photo.jpg";

	/**
	 * Bounds handed to BitmapUtils.getBitmapWithSize when shrinking the photo before upload.
	 */
	private final int PROFILE_IMAGE_MAX_WIDTH = 480;
	private final int PROFILE_IMAGE_MAX_HEIGHT = 640;
	/**
	 * Coins gained, read from the send response; showDialog toasts it when positive and then
	 * resets it to 0.
	 */
	private int mDeltaCoins;
	/**
	 * Kept so that a second Send press cannot start another upload while one is RUNNING.
	 */
	private PhotoUploadAsyncTask mPhotoUploadAsyncTask;
	/**
	 * True after setUIOnPhotoAcquired; Cancel and the end of an upload, whether it succeeds or
	 * fails, set it back to false.
	 */
	private static boolean mPhotoAcquired;

	public SendMessageToFlirtDialog(View layout, View anchorView, Context ctx) {
		super(ctx);
		mContext = ctx;

		SoundsPlayer.getInstance(mContext).play(R.raw.dialog_popup, ctx);

		mMessageHolder = MessagesHolder.getInstance(getContext()
				.getApplicationContext());

		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setCanceledOnTouchOutside(true);

		setTitle(mContext.getString(R.string.message));
		mFirstClickOnIceBreakesButtonPerformed = false;
		mIceBreakersIndex = 0;
		mMessage = (EditText) layout
				.findViewById(R.id.SendMessagePopUpEditText);
		mMessage.setOnClickListener(this);
		// Send is enabled only when the trimmed text is non-empty, so text of only spaces keeps it
		// disabled. The watcher fires on later edits, after mSend is assigned below.
		mMessage.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					if (mMessage
							.getText()
							.toString()
							.trim()
							.equals("")) {
						mSend.setEnabled(false);
					} else {
						mSend.setEnabled(true);
					}

				} catch (NumberFormatException e) {

				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		mMessage.setOnKeyListener(this);

		// One progress dialog is shared by both tasks; each shows it before work and dismisses it
		// in onPostExecute.
		mPd = new ProgressDialog(mContext);
		mCancel = (Button) layout.findViewById(R.id.SendMessageCancelButton);
		mCancel.setOnClickListener(this);

		mSend = (Button) layout.findViewById(R.id.SendMessageSendButton);
		// Starts disabled and is enabled later by typed text, an ice breaker or an acquired photo.
		mSend.setEnabled(false);
		mSend.setOnClickListener(this);

		mIceBreakersButton = (Button) layout
				.findViewById(R.id.SendMessageIceBreakersButton);
		mIceBreakersButton.setOnClickListener(this);
		mIceBreakers = mMessageHolder
				.getIceBreakers(getContext().getApplicationContext());

		mPhotoButton = (ImageButton) layout
				.findViewById(R.id.SendMessagePhotoImageButton);
		mPhotoButton.setOnClickListener(this);

		mAddFlirtButton = (ImageButton) layout
				.findViewById(R.id.AddReceiverImageButton);
		mAddFlirtButton.setOnClickListener(this);

		mReceiver = (EditText) layout.findViewById(R.id.ReceiverEditText);
		mReceiver.setOnKeyListener(this);
		// The static field may still hold the previous dialog's receiver, so a new dialog starts
		// with none.
		aPid = null;

		mgr = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard open and records it, so the first hide path toggles it closed.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		isKeyboardOpen = true;

		// Building the object displays it; callers need no separate show call.
		show();

		Utils.trackMedialetsEvent("profile/message/new", mContext);
		Utils.ganalyticsTrackPage("profile/message/new");

	}

	/**
	 * result carries the uploaded photo's content id, or null for a text-only message. The
	 * progress dialog shown here is dismissed in SendMessageAsyncTask.onPostExecute.
	 */
	private void sendMessage(String aPid, String msg, String result) {
		ConversationActivity.SendMessagesParams p = new ConversationActivity.SendMessagesParams();
		p.apid = aPid;
		p.msg = msg;
		p.result = result;

		if (!((Activity) mContext).isFinishing()) {
			mPd.show();
		}

		SendMessageAsyncTask mSendMessageAsyncTask = new SendMessageAsyncTask();
		mSendMessageAsyncTask.execute(p);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.AddReceiverImageButton:
			// Clears the receiver before opening the picker; until setFlirtReceiver runs again,
			// Send reports a missing receiver.
			aPid = null;

			Intent intent = new Intent(mContext, FlirtListViewActivity.class);
			((Activity) mContext).startActivityForResult(intent, MessagesListViewActivity.MESSAGE_TO_MYFLIRTS);

			if (isKeyboardOpen) {

				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				isKeyboardOpen = false;
			}

			break;
		case R.id.SendMessagePopUpEditText:
			// Tapping the message field hides the ice breakers button for the rest of this
			// dialog's life.
			mIceBreakersButton.setVisibility(View.INVISIBLE);
			isKeyboardOpen = true;
			break;
		case R.id.SendMessageCancelButton:
			SoundsPlayer.getInstance(mContext).play(R.raw.click_generic,
					mContext);
			// Dismisses but keeps the object; the photo flag, text and Send state are reset so a
			// reopened dialog starts clean.
			dismiss();
			mPhotoAcquired = false;
			mMessage.setText("");
			mSend.setEnabled(false);

			if (isKeyboardOpen) {

				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				isKeyboardOpen = false;
			}

			break;
		case R.id.SendMessageIceBreakersButton:
			mIceBreakers = mMessageHolder
					.getIceBreakers(getContext().getApplicationContext());
			// Example with 3 ice breakers: clicks show items 0, 1 and 2, and on the fourth click
			// the index is 3, so it resets and item 0 shows again. With an empty list the index
			// resets to 0, the size check below fails, and the text is cleared.
			if (mIceBreakersIndex == mIceBreakers.size()) {
				mIceBreakersIndex = 0;
			}
			if (!mFirstClickOnIceBreakesButtonPerformed) {
				mFirstClickOnIceBreakesButtonPerformed = true;
				mIceBreakersButton
						.setText(v
								.getResources()
								.getString(
										com.priverex.android.R.string.ice_breakers_change));
			}
			if (mIceBreakers.size() > mIceBreakersIndex) {
				mMessage.setText(mIceBreakers.elementAt(mIceBreakersIndex).text);
				mSend.setEnabled(true);
				mIceBreakersIndex++;
			} else {
				mMessage.setText("");
			}
			break;
		case R.id.SendMessageSendButton:

			Utils.trackMedialetsEvent("profile/message/send", mContext);
			Utils.ganalyticsTrackPage("profile/message/send");

			// Checks run in order: receiver, then photo, then text. With a photo, empty text is
			// allowed, and the message text is read only after the upload finishes.
			if (aPid != null) {
				if (mPhotoAcquired) {
					if (mPhotoUploadAsyncTask == null
							|| mPhotoUploadAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
						mPhotoUploadAsyncTask = new PhotoUploadAsyncTask();
						mPhotoUploadAsyncTask.execute((Void[]) null);
					}
				} else {
					if (mMessage.getText().toString().trim().equals("")) {
						Utils.showCustomizedToast(mContext,
								mContext.getString(R.string.alert_empty_message), 6000);
					} else {
						sendMessage(aPid, mMessage.getText().toString(), null);
					}
				}
			} else {
				Utils.showCustomizedToast(mContext,
						mContext.getString(R.string.alert_empty_message_receiver),
						6000);
				// Returns early, so the keyboard stays open while the user still has to pick a
				// receiver.
				break;

			}

			// Reached after an upload start, a send or the empty-text toast, and the keyboard is
			// hidden in each of these cases.
			if (isKeyboardOpen) {

				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				isKeyboardOpen = false;
			}

			break;
		case R.id.SendMessagePhotoImageButton:
			showPhotoDialog();
			break;
		default:
			break;
		}

	}

	/**
	 * A no-title chooser with take, choose and cancel buttons. Each button closes the chooser, and
	 * the keyboard is hidden as the chooser opens.
	 */
	private void showPhotoDialog() {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.photo_dialog);

		Button takePhoto = (Button) dialog.findViewById(R.id.TakePhotoButton);
		takePhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takeAPhoto();
				dialog.dismiss();
			}
		});

		Button selectPhoto = (Button) dialog
				.findViewById(R.id.ChoosePhotoButton);
		selectPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectPhoto();
				dialog.dismiss();
			}
		});

		Button cancel = (Button) dialog.findViewById(R.id.CancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		if (!((Activity) mContext).isFinishing()) {
			dialog.show();
		}

		if (isKeyboardOpen) {

			mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			isKeyboardOpen = false;
		}
	}

	private void takeAPhoto() {
		File extDir = Environment.getExternalStorageDirectory();
		File picturesFolder = new File(extDir.getAbsolutePath()
				+ "/Pictures/MessagePhoto");

		if (!picturesFolder.exists()) {
			picturesFolder.mkdir();
		}

		// The camera writes its full image to this file because of EXTRA_OUTPUT; mPath is set
		// below to the same path.
		File msgImage = new File(picturesFolder.getAbsolutePath() + "/"
				+ PRIVEREX_PHOTO_FILE);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri photoUri = Uri.fromFile(msgImage);

		cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
				photoUri);
		((Activity) mContext).startActivityForResult(cameraIntent,
				TAKE_PICTURE_ACTIVITY);
		mPath = android.os.Environment.getExternalStorageDirectory()
				+ "/Pictures/MessagePhoto/" + PRIVEREX_PHOTO_FILE;
	}

	/**
	 * Opens the gallery picker; the picked path is not stored here and reaches mPath only through
	 * setUIOnPhotoAcquired.
	 */
	private void selectPhoto() {
		File extDir = Environment.getExternalStorageDirectory();
		File picturesFolder = new File(extDir.getAbsolutePath() + "/Pictures");

		if (!picturesFolder.exists()) {
			picturesFolder.mkdir();
		}
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		((Activity) mContext).startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
	}

	/**
	 * Static, so it works only through the static views of the last built dialog. The photo button
	 * is made non-clickable, so only one photo can be attached, and Send is enabled even with
	 * empty text.
	 */
	public static void setUIOnPhotoAcquired(String path) {
		mPhotoAcquired = true;
		mPhotoButton.setImageResource(R.drawable.ic_menu_camera_selected);
		mPhotoButton.setClickable(false);
		mSend.setEnabled(true);
		mPath = path;
	}

	/**
	 * Example: with mDeltaCoins 5, a congratulation toast formatted with 5 is shown and the field
	 * drops to 0, so it is not shown again. The dialog then closes and its text and Send state are
	 * reset.
	 */
	private void showDialog(String title, String message) {
		if (mDeltaCoins > 0) {
			Utils.showCustomizedToast(mContext, String.format(mContext.getString(R.string.congratulation_answering), mDeltaCoins), 6000);
			mDeltaCoins = 0;
		}
		dismiss();
		mMessage.setText("");
		mSend.setEnabled(false);
	}

	/**
	 * pos indexes the ProfilesHolder friends list; nothing happens when that list is null or
	 * empty. Picking a receiver reopens the keyboard.
	 */
	public void setFlirtReceiver(int pos) {
		if (ProfilesHolder.getInstance().getFriends() != null
				&& !ProfilesHolder.getInstance().getFriends().isEmpty()) {
			nick = ProfilesHolder.getInstance().getFriends().elementAt(pos).nickname;
			aPid = ProfilesHolder.getInstance().getFriends().elementAt(pos).absoluteProfileId;
			mReceiver.setText(ProfilesHolder.getInstance().getFriends().elementAt(pos).nickname);
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			isKeyboardOpen = true;
		}
	}

	/**
	 * Handles Enter on both the message and receiver fields. An Enter key-down opens a yes/no
	 * alert, and Yes runs the same receiver, photo and text checks as the Send button. Returning
	 * true consumes Enter, so no newline is typed; other keys return false and pass through.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_ENTER)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					mContext);
			builder.setMessage(
					mContext.getResources().getString(
							R.string.alert_send_message))
					.setPositiveButton(
							mContext.getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

									if (aPid == null) {

										Utils.showCustomizedToast(
														mContext,
														mContext.getString(R.string.alert_empty_message_receiver),
														6000);
									} else {
										if (mPhotoAcquired) {
											if (mPhotoUploadAsyncTask == null
													|| mPhotoUploadAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
												mPhotoUploadAsyncTask = new PhotoUploadAsyncTask();
												mPhotoUploadAsyncTask
														.execute((Void[]) null);
											}
										} else {
											if (mMessage.getText().toString()
													.trim().equals("")) {
												Utils.showCustomizedToast(
														mContext,
														mContext.getString(R.string.alert_empty_message),
														6000);
											} else {
												sendMessage(
														aPid,
														mMessage.getText()
																.toString(),
														null);
											}
										}
									}

								}
							})
					.setNegativeButton(
							mContext.getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									dialog.dismiss();
								}
							});

			AlertDialog alert = builder.create();
			if (!((Activity) mContext).isFinishing()) {
				alert.show();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * doInBackground returns null when the request throws, and onPostExecute then only dismisses
	 * the progress dialog.
	 */
	private class SendMessageAsyncTask extends
			AsyncTask<ConversationActivity.SendMessagesParams, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(ConversationActivity.SendMessagesParams... params) {
			JSONObject response = null;
			try {
				response = Requests.doSEND_MESSAGERequest(params[0].apid,
						params[0].msg, params[0].result, getContext()
								.getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		protected void onPostExecute(JSONObject response) {
			if (!((Activity) mContext).isFinishing()) {
				mPd.dismiss();
			}

			if (response != null) {
				try {
					// Read before the switch, so a positive delta is shown by the showDialog call
					// made below.
					mDeltaCoins = response.getJSONObject("coin").getInt("delta");
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Outcome codes: -1 marks success, 0 and 1 open the buy dialog with a different
				// second argument, and 2, 8 and 9 show the response message and close. Any other
				// code leaves the dialog open.
				int problem = Utils.checkErrorInResponse(response);
				String alertTitle = null;
				String alertMessage = null;

				switch (problem) {
				case -1:
					try {
						alertTitle = response.getString("alertTitle");
						alertMessage = response.getString("alertMessage");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// Flags MessagesHolder that a new message was sent, then refreshes the list
					// when the host activity is a MessagesListViewActivity.
					MessagesHolder.mNewMessageSent = true;
					try {
					((MessagesListViewActivity) mContext).updateMessage();
					} catch (ClassCastException e) {
						// the dialog was not opened from the messages list
						e.printStackTrace();
					}
					showDialog(alertTitle, alertMessage);
					break;
				case 0:
					Utils.trackMedialetsEvent("profile/message/upsell", mContext);
					Utils.ganalyticsTrackPage("profile/message/upsell");
					Utils.showBuyDialog(mContext, 1, "", "", false, -1, response);
					break;
				case 1:
					Utils.trackMedialetsEvent("profile/message/upsell", mContext);
					Utils.ganalyticsTrackPage("profile/message/upsell");
					Utils.showBuyDialog(mContext, 0, "", "", false, -1, response);
					break;
				case 2:
					try {
						showDialog("", response.getString("message"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 8:
				case 9:
					try {
						showDialog("", response.getString("message"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Shrinks the photo, then uploads it. doInBackground returns the content id,
	 * ERROR_PHOTO_NOT_UPLOADED when every attempt fails, or null when no file exists at mPath.
	 */
	private class PhotoUploadAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			String folder = android.os.Environment
					.getExternalStorageDirectory() + "/Pictures/MessagePhoto/";
			File fold = new File(folder);
			if (!fold.exists()) {
				fold.mkdir();
			}
			String photo_path = android.os.Environment
					.getExternalStorageDirectory()
					+ "/Pictures/MessagePhoto/"
					+ PRIVEREX_MESSAGE_PHOTO_FILE;
			String url;
			// uploadImageUrl wins over crBaseUrl. Example: base "B/" and shareId 7 give
			// "B/16/7/20/photo-image.jpg".
			if (WebSettings.getWebSettings().uploadImageUrl != null) {
				url = String
						.format("%s16/%d/20/photo-image.jpg",
								WebSettings.getWebSettings().uploadImageUrl,
								WebSettings.getWebSettings().shareId);
			} else {
				url = String
						.format("%s16/%d/20/photo-image.jpg",
								WebSettings.getWebSettings().crBaseUrl,
								WebSettings.getWebSettings().shareId);
			}
			File photo = new File(mPath);
			if (photo.exists()) {

				Bitmap image = BitmapUtils.getBitmapWithSize(mPath,
						PROFILE_IMAGE_MAX_WIDTH, PROFILE_IMAGE_MAX_HEIGHT);
				// If the scaled bitmap is already recycled, the source file is uploaded unscaled.
				if (!image.isRecycled()) {
					BitmapUtils.saveBitmapAs(image, photo_path);
				} else {
					photo_path = mPath;
				}
			} else {
				return result;
			}
			// try the upload up to 10 times
			for (int i = 0; i < 10; i++) {
				SimpleHttpRequest request = null;
				try {
					request = new SimpleHttpRequest("POST", url, getContext()
							.getApplicationContext());

					MultipartEntity content = new MultipartEntity();
					FileBody filebody = new FileBody(new File(photo_path));
					content.addPart("photo-image.jpg", filebody);
					request.setPostBody(content);

					String contentId = NetUtils
							.doRequestAndGetResponseCheckHeader(request);
					// Example: a 6-character response gives substring(1, 5), which is its 4 middle
					// characters, and the loop ends at once.
					if (!contentId
							.equals(NetUtils.ERROR_PHOTO_NOT_UPLOADED)) {
						// drop the first and last character around the id
						result = contentId.substring(1,
								contentId.length() - 1);
						request.close();
						return result;
					}
					result = NetUtils.ERROR_PHOTO_NOT_UPLOADED;
					request.close();
				} catch (Exception e) {
					result = NetUtils.ERROR_PHOTO_NOT_UPLOADED;
					if (request != null) {
						try {
							request.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			if (!((Activity) mContext).isFinishing()) {
				mPd.show();
			}
		}

		protected void onPostExecute(String result) {

			// The photo flag is cleared whatever the outcome, so a retry needs a new photo
			// acquisition.
			mSend.setEnabled(true);
			mPhotoAcquired = false;
			if (!((Activity) mContext).isFinishing()) {
				mPd.dismiss();
			}

			if (result != null && !result.equals(NetUtils.ERROR_PHOTO_NOT_UPLOADED)) {
				// On success, sending goes through sendMessage with the content id, which shows
				// the progress dialog again.
				sendMessage(aPid, mMessage.getText().toString(), result);

			} else {
				// On failure, Send is disabled and showDialog closes this dialog, discarding the
				// typed text.
				mSend.setEnabled(false);
				showDialog("", "Sorry photo not uploaded.. retry");
			}

		}
	}

}
