/*
 * Runs a one-to-one matching chat screen on top of a started and bound ChatService. onResume
 * starts and binds the service, and the connection callback registers this activity as listener.
 * It then either shows the room the service already holds or queues a request for the next match
 * and shows the searching state. Service callbacks store the room and post their UI work to
 * mHandler, which updates the adapter, the partner header and dialogs. Buttons queue ChatWork
 * actions or switch tabs, and onPause detaches the listener, may queue an exit, unbinds and stops
 * the adapter's thread.
 */
package com.priverex.android.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priverex.android.LocationHolder;
import com.priverex.android.MainActivity;
import com.priverex.android.MyProfile;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.R;
import com.priverex.android.maps.MapsViewActivity;
import com.priverex.android.messages.MessagesListViewActivity;
import com.priverex.android.messages.ReportAbuseActivity;
import com.priverex.android.profile.ProfileActivity;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.Utils;

/**
 * Receives room, message, error, kick and exit callbacks from ChatService, and handles every
 * button click on the screen in one onClick switch.
 */
public class ChatActivity extends Activity implements ChatService.ChatStatesListener, android.view.View.OnClickListener {

	private ListView list;
	private ChatAdapter adpt;
	private ViewGroup loading, ownerLayout, sendMessageLayout;
	/**
	 * Modal spinner shown after a send; it is dismissed by the next onChatRoomChanged,
	 * onMessageSent or onError.
	 */
	private ProgressDialog pd;
	private EditText tv;
	private Handler mHandler;
	private ChatService serv;
	/**
	 * Latest room delivered by the service; it is written on the callback's thread before the UI
	 * work is posted.
	 */
	private ChatRoom currentRoom;
	private MyServiceConnection connection;
	/**
	 * The other participant shown in the header; the report, next and profile-icon actions use
	 * this user.
	 */
	private ChatUser topUser;
	/**
	 * Keeps error alerts from stacking: set when one is shown, and cleared by each of its buttons.
	 */
	private boolean isErrorAlertVisible;


	/**
	 * The theme must be set before super.onCreate for it to apply; mHandler is created here, so
	 * its posts run on the main thread.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_EnterActivityTheme);
		super.onCreate(savedInstanceState);
		this.isErrorAlertVisible = false;
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The keyboard stays hidden until the user taps the message field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		connection = new MyServiceConnection();

		setContentView(R.layout.chat_layout);
		findViewById(R.id.ChatReportButton).setOnClickListener(this);
		sendMessageLayout = (ViewGroup) findViewById(R.id.SendMessage);
		list = (ListView) findViewById(R.id.listView);
		ownerLayout = (ViewGroup) findViewById(R.id.OwnerLayout);

		((Button)findViewById(R.id.SendButton)).setOnClickListener(this);

		((ImageButton)findViewById(R.id.NextButton)).setOnClickListener(this);

		loading = (ViewGroup) findViewById(R.id.LoadingLayout);

		tv = (EditText) findViewById(R.id.MessageEdit);
		// The key action is not checked, so both the down and up events of Enter arrive here; the
		// down event sends and clears the field, so the up event sees empty text and only hides
		// the keyboard. Returning true stops Enter from inserting a newline.
		tv.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (tv.getText().toString().equals("")) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
					} else {
						// The id of the last known message goes along with the send, e.g. 42
						// becomes "42"; with no room yet "0" is sent.
						String lastId = "0";
						if (currentRoom != null)
							lastId = currentRoom.getLastMessageId() + "";
						serv.enqueueAction(new ChatService.ChatWork(ChatService.DOSEND, lastId, tv.getText().toString()));
						tv.setText("");
						// It is non-cancelable, so the user waits until a service callback
						// dismisses it.
						pd = new ProgressDialog(ChatActivity.this);
						pd.setCancelable(false);
						pd.show();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
					}
					result = true;
				}
				return result;
			}
		});
		mHandler = new Handler();
		setHeaderTabBarButton();
	}

	/**
	 * The adapter thread stopped in onPause is restarted here. startService before bindService
	 * keeps the service running after onPause unbinds it.
	 */
	protected void onResume() {
		super.onResume();
		if (adpt != null)
			adpt.restartThread();
		Intent service = new Intent(this, ChatService.class);
		startService(service);
		bindService(service, connection, Context.BIND_AUTO_CREATE);
	}

	protected void onPause() {
		super.onPause();
		// The listener is cleared first, so no callback reaches a paused activity. An exit is
		// queued only when the auto-exit preference is set, which defaults to false.
		if (serv != null) {
			serv.setListener(null);
			SharedPreferences settings = getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE);
			boolean autoexit = settings.getBoolean("CHAT_AUTO_EXIT", false);
			if (autoexit) {
				// send exit chat
				ChatService.ChatWork cw = new ChatService.ChatWork(ChatService.DOEXIT, "", "");
				serv.enqueueAction(cw);
			}

		}
		unbindService(connection);
		if (adpt != null)
			adpt.stopThread();
	}

	/**
	 * Does nothing until the service is bound. Otherwise it hides the input bar and list behind
	 * the loading view and puts the header into the searching state.
	 */
	private void startConnecting() {
		if (serv != null) {
			setStatusSearching();
			sendMessageLayout.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the partner icon, details, next and report controls. Both the layout gravity and the
	 * text gravity of the nickname are centered so the searching message sits in the middle.
	 */
	private void setStatusSearching() {
		ownerLayout.findViewById(R.id.OwnerIcon).setVisibility(View.GONE);
		ownerLayout.findViewById(R.id.OwnerDet).setVisibility(View.GONE);
		ownerLayout.findViewById(R.id.NextButton).setVisibility(View.GONE);
		ownerLayout.findViewById(R.id.ChatReportButton).setVisibility(View.GONE);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ownerLayout.findViewById(R.id.OwnerNick).getLayoutParams();
		params.gravity = Gravity.CENTER;
		ownerLayout.findViewById(R.id.OwnerNick).setLayoutParams(params);
		ownerLayout.findViewById(R.id.OwnerNick).requestLayout();
		ownerLayout.requestLayout();
		((TextView)ownerLayout.findViewById(R.id.OwnerNick)).setGravity(Gravity.CENTER);
		((TextView)ownerLayout.findViewById(R.id.OwnerNick)).setText(getString(R.string.searchingmatchforchat));
	}

	/**
	 * Reverses setStatusSearching by showing the partner controls and aligning the nickname
	 * bottom-left; the caller sets the nickname text.
	 */
	private void setStatusInChat() {
		ownerLayout.findViewById(R.id.OwnerIcon).setVisibility(View.VISIBLE);
		ownerLayout.findViewById(R.id.OwnerDet).setVisibility(View.VISIBLE);
		ownerLayout.findViewById(R.id.NextButton).setVisibility(View.VISIBLE);
		ownerLayout.findViewById(R.id.ChatReportButton).setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ownerLayout.findViewById(R.id.OwnerNick).getLayoutParams();
		((TextView)ownerLayout.findViewById(R.id.OwnerNick)).setGravity(Gravity.BOTTOM | Gravity.LEFT);
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		ownerLayout.findViewById(R.id.OwnerNick).setLayoutParams(params);
		ownerLayout.requestLayout();
	}

	/**
	 * The chat tab only gets its selected background and no click listener, since this screen is
	 * already that tab.
	 */
	private void setHeaderTabBarButton() {
		Button AllBtn = (Button) findViewById(R.id.AllBtn);
		AllBtn.setOnClickListener(this);
		Button ProfileButton = (Button) findViewById(R.id.ProfileBtn);
		ProfileButton.setOnClickListener(this);
		Button MessageBtn = (Button) findViewById(R.id.MessageBtn);
		MessageBtn.setOnClickListener(this);
		Button LocateBtn = (Button) findViewById(R.id.LocateBtn);
		LocateBtn.setOnClickListener(this);
		Button ChatBtn = (Button) findViewById(R.id.ChatBtn);
		ChatBtn.setBackgroundResource(R.drawable.chat_sel);
		// credit btn
		ImageView creditsBtn = (ImageView) findViewById(R.id.CustomTitleBarImageView);
		creditsBtn.setOnClickListener(this);
	}

	/**
	 * Each plain finish, including back, the All tab and error dialogs, first reopens MainActivity
	 * with the tab-switch and animation flags.
	 */
	@Override
	public void finish() {
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		i.putExtra("SIMULATE_TAB_BETWEEN_ACTIVITY", true);
		i.putExtra("ANIMATE_ENTRY", true);
		startActivity(i);
		super.finish();
	}

	/**
	 * Passing true skips the MainActivity redirect; the tab buttons use it because they have
	 * already started their own destination.
	 */
	private void finish(boolean directFinish) {
		if (directFinish)
			super.finish();
		else
			finish();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called by the service when the room changes; the view work runs later on the main thread
	 * through mHandler.
	 */
	public void onChatRoomChanged(final ChatRoom cr) {
		currentRoom = cr;
		mHandler.post(new Runnable() {
			public void run() {
				if (pd != null && pd.isShowing())
					pd.dismiss();
				// The first room after loading reveals the header, input bar and list.
				if (loading.getVisibility() == View.VISIBLE) {
					loading.setVisibility(View.GONE);
					ownerLayout.setVisibility(View.VISIBLE);
					sendMessageLayout.setVisibility(View.VISIBLE);
					list.setVisibility(View.VISIBLE);
				}
				((TextView)findViewById(R.id.OtherUsers)).setText(getString(R.string.chattotusers, currentRoom
						.totAvailableUsers));
				// The adapter is built once and then only gets the new room. canAdd is false while
				// the profile or either gender is unknown, or for gender "M" with target "F"; e.g.
				// gender "F" with target "M" gives true.
				if (adpt == null) {
					// a known profile may add, unless a man looking for women
					boolean canAdd;
					if (MyProfile.getInstance() == null || MyProfile.getInstance().getProfile() == null || MyProfile
							.getInstance().getProfile().targetGender == null || MyProfile.getInstance().getProfile()
							.gender == null) {
						canAdd = false;
					} else if (MyProfile.getInstance().getProfile().targetGender.equals("F") && MyProfile
							.getInstance().getProfile().gender.equals("M"))
						canAdd = false;
					else
						canAdd = true;
					// For this adapter the flag is true when the room has no owner.
					boolean z = (currentRoom.owner == null);
					adpt = new ChatAdapter(currentRoom, z,ChatActivity.this,canAdd);
					list.setAdapter(adpt);
				} else
					adpt.setRoom(currentRoom);
				list.setStackFromBottom(true);
				// An ownerless room with at most one guest still counts as searching, e.g. guest
				// 1.
				if (currentRoom.owner == null && currentRoom.guest <= 1) {
					setStatusSearching();
				} else {
					topUser = null;
					if (currentRoom.owner != null && currentRoom.owner.absoluteProfileId.equals(MyProfile.getInstance()
							.getProfile().absoluteProfileId)) {
						for (int i = 0; i < currentRoom.users.size(); i++) {
							if (!currentRoom.users.elementAt(i).absoluteProfileId.equals(MyProfile.getInstance()
									.getProfile().absoluteProfileId)) {
								topUser = currentRoom.users.elementAt(i);
							}
						}
					} else
						topUser = currentRoom.owner;
					if (topUser == null) {
						setStatusSearching();
					} else {
						// The thumbnail loads on a background thread while the header switches to
						// the in-chat state at once.
						new getOwnerImageThread(topUser).start();
						setStatusInChat();
						((TextView)ownerLayout.findViewById(R.id.OwnerNick)).setText(topUser.nickname);
						// Distance in meters is divided by 1000 and truncated to whole kilometers,
						// with 0 shown as 1. For example, 450 m gives 0, which is shown as 1, and
						// 2700 m gives 2.
						int dist = (int) (LocationHolder.getInstance(ChatActivity.this).location.distanceTo(topUser.location) / 1000);
						if (dist == 0)
							dist = 1;
						String text = getString(R.string.distance_chat, dist);
						((TextView)ownerLayout.findViewById(R.id.OwnerDet)).setText(text + " " + getString(R
								.string.from_you));
						ProfilesHolder.getInstance().isFriend(topUser.absoluteProfileId);
						
						ImageView oi = (ImageView) ownerLayout.findViewById(R.id.OwnerIcon);
						oi.setClickable(true);
						// Opens the partner's profile, but only when the room has an owner with a
						// known id.
						oi.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								if (currentRoom != null && currentRoom.owner != null && currentRoom.owner.absoluteProfileId != null) {
									Intent i = new Intent(ChatActivity.this, ProfileActivity.class);
									i.putExtra("absoluteProfileId", topUser.absoluteProfileId);
									startActivity(i);
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * The spinner is dismissed without an isShowing check. If the loading view is still up, the
	 * list and input bar appear but the header stays in the searching state.
	 */
	public void onMessageSent(final ChatRoom cr) {
		currentRoom = cr;
		mHandler.post(new Runnable() {
			public void run() {
				if (pd != null)
					pd.dismiss();
				if (loading.getVisibility() == View.VISIBLE) {
					loading.setVisibility(View.GONE);
					setStatusSearching();
					sendMessageLayout.setVisibility(View.VISIBLE);
					list.setVisibility(View.VISIBLE);
				}
				if (adpt == null) {
					boolean canAdd;
					if (MyProfile.getInstance() == null || MyProfile.getInstance().getProfile() == null || MyProfile
							.getInstance().getProfile().targetGender == null || MyProfile.getInstance().getProfile()
							.gender == null) {
						canAdd = false;
					} else if (MyProfile.getInstance().getProfile().targetGender.equals("F") && MyProfile.getInstance()
							.getProfile().gender.equals("M"))
						canAdd = false;
					else
						canAdd = true;
					boolean z = (currentRoom.owner != null && currentRoom.owner.absoluteProfileId.equals(MyProfile
							.getInstance().getProfile().absoluteProfileId));
					adpt = new ChatAdapter(currentRoom, z, ChatActivity.this, canAdd);
					list.setAdapter(adpt);
				} else
					adpt.setRoom(currentRoom);
				list.setStackFromBottom(true);
			}
		});
	}

	/**
	 * A non-empty why shows the given message with a retry button and a cancel button. An empty
	 * why shows a generic error whose Ok button finishes the screen and resets the service's room.
	 */
	public void onError( int action, final String why, final String message) {
		mHandler.post(new Runnable() {

		public void run() {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			AlertDialog.Builder ab = new AlertDialog.Builder(ChatActivity.this);
			if (!why.equals("")) {
				ab.setMessage(message);

				String tryAgain = getResources().getString(R.string.try_again);

				ab.setPositiveButton(tryAgain, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isErrorAlertVisible = false;
						// Retry asks the service for a new match and returns the screen to the
						// loading view.
						serv.enqueueAction(new ChatService.ChatWork(ChatService.DONEXT, "", ""));
						startConnecting();
					}
				});
				ab.setNegativeButton(getString(R.string.cancel_annulla), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isErrorAlertVisible = false;
						finish();
					}
				});
			} else {

				ab.setTitle(getString(R.string.chat_error));
				ab.setMessage(getString(R.string.chat_error_msg));
				ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isErrorAlertVisible = false;
						finish();
						serv.resetChatRoom();
					}
				});
			}
			ab.setCancelable(false);
			// No alert is shown on a finishing activity or while another alert is up; a second
			// error in that state is dropped.
			if (!isFinishing() && !isErrorAlertVisible) {
				ab.show();
				isErrorAlertVisible = true;
			}
		}
		});
	}
	/**
	 * Exit completion leaves through the overridden finish, so MainActivity is reopened.
	 */
	public void onExitDone() {
		mHandler.post(new Runnable() {
			public void run() {
				finish();
			}
		});			
	}

	private class MyServiceConnection extends ChatServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ChatService.MyBinder to reach the service instance.
			serv = ((ChatService.MyBinder) service).getChatService();
			serv.setListener(ChatActivity.this);
			ChatRoom cr = serv.getChatRoom();
			// With no room held by the service, a next-match request is queued; otherwise the held
			// room is shown at once.
			if (cr == null) {
				serv.enqueueAction(new ChatService.ChatWork(ChatService.DONEXT, "", ""));
				startConnecting();
			} else
				onChatRoomChanged(cr);
		}

		public void onServiceDisconnected(ComponentName name) {
			serv = null;
		}
	}
	
	public void onUserKicked ( final String nickname ) {
		mHandler.post(new Runnable() {
			public void run() {
				// The kicked user's nickname is formatted into the message.
				Toast t = Toast.makeText(ChatActivity.this, getString(R.string.chat_kicked, nickname), 2000);
				t.show();
			}
		});
	}

	/**
	 * Dispatches every click registered in onCreate and setHeaderTabBarButton by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// The send path matches the Enter key handler: an empty field does nothing, and otherwise
		// the text is queued with the last message id and a spinner is shown.
		case R.id.SendButton:
			if (tv.getText().toString().equals(""))
				break;
			else {
				String lastId = "0";
				if (currentRoom != null) {
					lastId = currentRoom.getLastMessageId() + "";
				}
				serv.enqueueAction(new ChatService.ChatWork(ChatService.DOSEND, lastId, tv.getText().toString()));
				tv.setText("");
				pd = new ProgressDialog(ChatActivity.this);
				pd.setCancelable(false);
				pd.show();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
			}
			break;
		case R.id.ChatReportButton:
			// A report needs a known partner; it passes that user's id, nickname and the "CHAT"
			// reference type.
			if (topUser != null) {
				Intent intent = new Intent(ChatActivity.this, ReportAbuseActivity.class);
				intent.putExtra("APID", topUser.absoluteProfileId);
				intent.putExtra("NICKNAME", topUser.nickname);
				intent.putExtra("REFERENCE_TYPE", "CHAT");
				startActivity(intent);
			}
			break;
		case R.id.NextButton:
			// The room owner kicks the partner through KickUserAsyncTask with a spinner, while a
			// guest instead asks for the next match and goes back to searching.
			if (currentRoom.owner != null && currentRoom.owner.absoluteProfileId.equals(MyProfile.getInstance()
					.getProfile().absoluteProfileId)) {
				ProgressDialog d = new ProgressDialog(ChatActivity.this);
				d.show();
				new KickUserAsyncTask(topUser.nickname, ChatActivity.this, d).execute(new String[]{topUser.absoluteProfileId});
			} else {
				serv.enqueueAction(new ChatService.ChatWork(ChatService.DONEXT, "", ""));
				startConnecting();
			}
			break;
		// Opens MainActivity on the user's own profile, then uses finish(true) so no second
		// MainActivity launch happens.
		case R.id.ProfileBtn:
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			i.putExtra("SIMULATE_TAB_BETWEEN_ACTIVITY", true);
			i.putExtra("TOMYPROFILE", true);
			i.putExtra("ANIMATE_ENTRY", true);
			startActivity(i);
			finish(true);
			break;
		case R.id.MessageBtn:
			Intent inten = new Intent(getApplicationContext(), MessagesListViewActivity.class);
			inten.putExtra("ANIMATE_ENTRY", true);
			startActivity(inten);
			finish(true);
			break;
		case R.id.LocateBtn:
			Intent inte = new Intent(getApplicationContext(), MapsViewActivity.class);
			inte.putExtra("ANIMATE_ENTRY", true);
			startActivity(inte);
			finish(true);
			break;
		// Uses the plain finish, whose redirect already lands on MainActivity.
		case R.id.AllBtn:
			finish();
			break;
		}
	}

	/**
	 * Loads and rounds the thumbnail of the user captured at construction, then posts it to the
	 * header icon.
	 */
	private class getOwnerImageThread extends Thread {
		private ChatUser thumbUser;
		
		public getOwnerImageThread ( ChatUser user ) {
			this.thumbUser = user;
		}
		
		public void run() {
			// Skips loading when the current room has no owner.
			if (currentRoom != null && currentRoom.owner != null) {
				final String thumbUrl = thumbUser.thumbUrl;
				final Bitmap myImage;
				String cacheDir = Utils.getExternalCacheDirWithReflection(ChatActivity.this).getAbsolutePath();
				// The cache is read first; on a miss the thumbnail is downloaded with failures
				// ignored and the cache is read again. If it is still empty, no image is set.
				byte[] data = Utils.getThumb(cacheDir,thumbUrl);
				if (data == null) {
					try {
						Utils.loadThumb(cacheDir,ChatActivity.this, thumbUrl);
					} catch (Exception e) {
					}
				}
				data = Utils.getThumb(cacheDir,thumbUrl);

				if (data != null) {
					Bitmap mB = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (mB != null) {
						// The source bitmap is recycled once the rounded copy exists; only the
						// copy is posted to the UI.
						myImage = BitmapUtils.getRoundedCornerBitmap(mB, null, null,null,getResources());
						mB.recycle();
						mHandler.post(new Runnable() {
							public void run() {
								// skip if the chat partner changed meanwhile
								if (thumbUser.equals(topUser))
									((ImageView) findViewById(R.id.OwnerIcon))
									.setImageBitmap(myImage);
							}
						});
					}
				}
			}
		}
	}
}
