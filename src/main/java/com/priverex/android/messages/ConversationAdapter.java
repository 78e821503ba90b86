/*
 * Adapts a Vector of chat messages to a ListView, choosing between a sent-message and a
 * received-message layout by comparing each sender's absolute profile id with the user's own.
 * getView binds text, date, read mark, avatar, photo/video thumbnail, or gift/bomb icon into a
 * MessageItemTag holder that is kept as the row view's tag. Thumbnails and gift icons missing from
 * cache are queued on two worker threads, which the owner starts and stops with the start/stop
 * downloader methods. Each worker fetches in the background and posts the bitmap back through a
 * Handler, but only if the holder still shows the same position. Received media stay locked behind
 * a confirmation dialog until mBlocked is cleared.
 */
package com.priverex.android.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.priverex.android.ProfilesHolder;
import com.priverex.android.R;
import com.priverex.android.WebSettings;
import com.priverex.android.profile.ProfileActivity;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.Utils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class ConversationAdapter extends BaseAdapter {

	/**
	 * Backing list read by every adapter method and by the click listeners and loaders; addAll and
	 * clear replace its contents and invalidate the list.
	 */
	private Vector<Message> mListMessage;
	/**
	 * Stop flags shared with the loader threads' wait loops; setting one to true makes the running
	 * loop break on its next check.
	 */
	private boolean stopThreadMMS, stopThreadGift;
	private LayoutInflater mLayoutInflater;
	
	private static final int RIGHT_VIEW = 0;
	private static final int LEFT_VIEW = 1;
	
	private Context mContext;
	private ListView mListView;
	
	/**
	 * Rounded avatars built once in getView and reused for every row of that side; clear resets
	 * only the partner's image, so the user's own avatar survives a clear.
	 */
	private Bitmap mMyProfileImage,mYourProfileImage;
	private String mYourProfileImageUrl;
	
	private LoadMMSThread loaderMMS;
	private LoadGiftThread loaderGift;
	public boolean mBlocked;
	
	private boolean photoDialogOpen;
	
	/**
	 * Decoded once here and reused for every read mark, rather than decoding per row.
	 */
	private Bitmap readBitmap;
	
	public ConversationAdapter(LayoutInflater inflater, Context context, ListView listView, String yourProfileImageUrl) {
		mListMessage = new Vector<Message>();
		mLayoutInflater = inflater;
		mContext = context;
		mListView = listView;
		mYourProfileImageUrl = yourProfileImageUrl;
		// Received media start locked; only the OK button in showAlertFilter clears this.
		mBlocked = true;
		loaderMMS = null;
		loaderGift = null;
		photoDialogOpen = false;
		readBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.read_icon);
	}
	
	public void setThumbUrl(String thumbUrl) {
		mYourProfileImageUrl = thumbUrl;
	}
	
	/**
	 * Must be called before rows that need thumbnails are bound; while loaderMMS is null, getView
	 * queues nothing and missing thumbnails stay blank.
	 */
	public void startMMSDownloader() {
		stopThreadMMS = false;
		loaderMMS = new LoadMMSThread();
		loaderMMS.setName("MessageAdapter Thumb downloader");
		loaderMMS.start();
	}
	
	/**
	 * Sets both the shared flag and the thread's own flag, then wakes the thread so a loop blocked
	 * in wait() sees them and exits; safe to call before any start.
	 */
	public void stopMMSDownloader() {
		stopThreadMMS = true;
		if (loaderMMS != null)
		{
			loaderMMS.stopped = true;
			loaderMMS.stopTheThread();
		}
	}
	
	
	/**
	 * Same lifecycle as startMMSDownloader, for gift icons; without it, uncached gift icons are
	 * never fetched.
	 */
	public void startGiftDownloader() {
		stopThreadGift = false;
		loaderGift = new LoadGiftThread();
		loaderGift.setName("MessageAdapter Thumb downloader");
		loaderGift.start();
	}
	
	public void stopGiftDownloader() {
		stopThreadGift = true;
		if (loaderGift != null)
		{
			loaderGift.stopped = true;
			loaderGift.stopTheThread();
		}
	}
	
	public int getCount() {
		return mListMessage.size();
	}

	public Object getItem(int position) {
		return mListMessage.elementAt(position);
	}

	
	/**
	 * Ids are the positions themselves.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public int getViewTypeCount() {
        return 2;
    }

	@Override
    public int getItemViewType(int position) {
        // Own messages map to LEFT_VIEW, which getView inflates as the send layout; everyone
        // else's map to RIGHT_VIEW, the received layout with report and share controls.
        if (mListMessage.elementAt(position).senderAbsoluteProfileId.equals(WebSettings.getWebSettings().absoluteProfileId)) {
            return LEFT_VIEW;
        } else {
            return RIGHT_VIEW;
        }
    }
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Row holder stored as the view's tag; index is the position currently bound, read by click
	 * listeners and compared by the loaders to drop results for recycled rows.
	 */
	public class MessageItemTag {
		/**
		 * b keeps the last rounded media bitmap shown in mms so it can be recycled when the row is
		 * rebound with a new one.
		 */
		public Bitmap g,b,profileB,otherB;
		int type;
		ImageView profile;
		int index;
		TextView message, date;
		ImageView gift;
		ImageView mms;
		VideoView video;
		Button reportAbuse;
		ImageView facebook;
		ImageView read;
		LinearLayout balloon;
	}
	
	/**
	 * Reuses the recycled view's holder when its layout type matches the row, then resets every
	 * widget whose visibility or listener depends on the message kind, since a recycled holder
	 * keeps whatever the previous row set.
	 */
	@Override
	public View getView(final int position, View contentView, ViewGroup viewGroup) {
		final int pos = position;
		MessageItemTag item;
		if (contentView == null) {
			item = new MessageItemTag();
			if (getItemViewType(position) == RIGHT_VIEW) {
				contentView = mLayoutInflater.inflate(R.layout.received_message_layout, null);
				item.profile = (ImageView)contentView.findViewById(R.id.ProfileConversationImageView);
				// The listener reads holder.index at click time, so after recycling it opens the
				// profile of whichever message the row now shows.
				final MessageItemTag holder = item;
				item.profile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent profileActivity = new Intent(mContext, ProfileActivity.class);
						profileActivity.putExtra("absoluteProfileId", mListMessage.elementAt(holder.index).senderAbsoluteProfileId);
						mContext.startActivity(profileActivity);
					}
				});
				item.balloon = (LinearLayout)contentView.findViewById(R.id.ReceivedMessageBaloonLinearLayout);
				item.message = (TextView)contentView.findViewById(R.id.ReceivedMessageTextView);
				item.gift = (ImageView)contentView.findViewById(R.id.ReceivedGiftImageView);
				item.mms = (ImageView)contentView.findViewById(R.id.ReceivedPhotoImageView);
				item.date = (TextView)contentView.findViewById(R.id.ReceivedMessageDate);
				item.facebook = (ImageView)contentView.findViewById(R.id.ReceivedMessageFacebook);
				item.reportAbuse = (Button)contentView.findViewById(R.id.ButtonReportAbuse);
				// Only the received layout has balloon, facebook and reportAbuse; every later use
				// of them is guarded by a RIGHT_VIEW check.
				item.reportAbuse.setBackgroundResource(R.drawable.bt_cmp_c);
				item.type = RIGHT_VIEW;
				item.read = (ImageView)contentView.findViewById(R.id.ReadImageView);
			} else {
				contentView = mLayoutInflater.inflate(R.layout.send_message_layout, null);
				item.profile = (ImageView)contentView.findViewById(R.id.MyProfileConversationImageView);
				item.message = (TextView)contentView.findViewById(R.id.SendMessageTextView);
				item.gift = (ImageView)contentView.findViewById(R.id.SendGiftImageView);
				item.mms = (ImageView)contentView.findViewById(R.id.SendPhotoImageView);
				item.date = (TextView)contentView.findViewById(R.id.SendMessageDateTextView);
				item.type = LEFT_VIEW;
				item.read = (ImageView)contentView.findViewById(R.id.ReadImageView);
			}
		} else {
			item = (MessageItemTag)contentView.getTag();
		}
		
		// Only when the holder's layout matches this row's type is the row bound below.
		if (item.type != getItemViewType(position)) {
			// Recycled view has the other layout type
			contentView = null;
			
		} else {
			contentView.setTag(item);
			
			final Message msg = mListMessage.elementAt(position);
			// Updating index here is what makes pending loader results for the row's previous
			// position get discarded.
			item.index = position;
			if (item.type == RIGHT_VIEW) {
				// The Facebook share listener reads this tag to find which message was tapped.
				item.balloon.setTag(position);
			}
			
			if (!msg.senderAbsoluteProfileId.equals(WebSettings.getWebSettings().absoluteProfileId)) {
				// Built only on first use, so the online and flirt overlays reflect the state at
				// that moment and stay until clear().
				if (mYourProfileImage == null) {
					msg.loadThumb(Utils.getExternalCacheDirWithReflection(mContext), mContext, msg.thumbnail);
					Bitmap b = msg.getThumb(msg.thumbnail);
					Bitmap flirt = null;
					Bitmap online = null;
					int i;
					// Linear search; when no profile matches, i ends equal to size and both
					// overlays stay null.
					for (i=0; i<ProfilesHolder.getInstance().getProfiles().size(); i++) {
						if (ProfilesHolder.getInstance().getProfiles().elementAt(i).absoluteProfileId.equals(msg.senderAbsoluteProfileId)) {
							break;
						}
					}
					if (i < ProfilesHolder.getInstance().getProfiles().size()) {
						if (ProfilesHolder.getInstance().getProfiles().elementAt(i).hasFlirt) {
							flirt = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.heart);
						}
						
						if (msg.isPartnerOnline) {
							online = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.big_presence_online);
						}
					}
					
					Bitmap r = BitmapUtils.getRoundedCornerBitmap(b,null,online,flirt,mContext.getResources());
					// The rounded copy is what is kept, so the source thumbnail can be recycled
					// right away.
					if (b != null)
						b.recycle();
					mYourProfileImage = r;
				}
				item.profile.setImageBitmap(mYourProfileImage);
								
			} else {
				if (mMyProfileImage == null) {
					String url = msg.thumbnail;
					msg.loadThumb(Utils.getExternalCacheDirWithReflection(mContext), mContext, url);
					Bitmap b = msg.getThumb(url);
					Bitmap r = BitmapUtils.getRoundedCornerBitmap(b,null,null,null,mContext.getResources());
					if (b != null)
						b.recycle();
					mMyProfileImage = r;
				}
				item.profile.setImageBitmap(mMyProfileImage);
			}
			
			// A timestamp that fails to format leaves the date blank instead of breaking the row.
			try {
				item.date.setText(Utils.formatDate(mContext, msg.timestamp));
			} catch (Exception e) {
				item.date.setText("");
				e.printStackTrace();
			}
			
			item.message.setText(msg.text);
			
			if (item.read != null) {
				// The read mark shows only on the user's own messages that are no longer marked
				// new; the received layout's mark is hidden.
				if (msg.senderAbsoluteProfileId.equals(WebSettings.getWebSettings().absoluteProfileId) && msg.isNew == false) {
					item.read.setVisibility(View.VISIBLE);
					item.read.setBackgroundColor(Color.TRANSPARENT);
					item.read.setImageBitmap(readBitmap);
					item.read.invalidate();
				} else {
					item.read.setVisibility(View.GONE);
				}
			}
			
			if (msg.isMultimedia()) {
				
				item.mms.setVisibility(View.VISIBLE);
				item.gift.setVisibility(View.GONE);
				
				// Media rows clear any share listener left by a gift or bomb row that used this
				// holder before.
				if (item.type == RIGHT_VIEW) {
					item.facebook.setVisibility(View.GONE);
					item.message.setOnClickListener(null);
					item.balloon.setOnClickListener(null);
				}
				
				if (msg.isVideo()) {
					contentView.findViewById(R.id.PlayButtonVideo).setVisibility(View.VISIBLE);
				} else {
					contentView.findViewById(R.id.PlayButtonVideo).setVisibility(View.GONE);
				}
				
				switch (item.type) {
				
				case RIGHT_VIEW:
					// When unlocked, shows the cached thumbnail or queues a download, and offers
					// report abuse; when locked, shows the lock image and hides reporting.
					if (!mBlocked) {
						item.mms.setBackgroundColor(Color.TRANSPARENT);
						// Multimedia Message

						Bitmap b;
						if (msg.isVideo()) {
							b = msg.getThumbVideoMessage();
						} else {
							b = msg.getThumbImageMessage();
						}

						// A null thumbnail with a running loader is queued; the worker fills mms
						// later if this holder still shows this position.
						if (b == null && loaderMMS != null) {
							loaderMMS.add(position, item, msg);
						}
						if (b != null) {
							Bitmap r = BitmapUtils.getRoundedCornerBitmap(b,null,null,null,mContext.getResources());
							b.recycle();
							item.mms.setImageBitmap(r);
							// The previous rounded bitmap of this holder is recycled only after
							// mms points at the new one.
							if (item.b != null)
								item.b.recycle();
							item.b = r;
						}
						item.reportAbuse.setVisibility(View.VISIBLE);
						item.reportAbuse.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								Intent i = new Intent(mContext, ReportAbuseActivity.class);
								i.putExtra("APID", msg.senderAbsoluteProfileId);
								i.putExtra("NICKNAME", msg.nickname);
								i.putExtra("REFERENCE_TYPE", "CONVERSATION");
								mContext.startActivity(i);
							}
						});
					} else {
						// Locked message
						item.mms.setImageResource(R.drawable.lock);
						item.reportAbuse.setVisibility(View.GONE);
					}
					item.mms.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// While locked, a tap scrolls to this row and asks for confirmation;
							// photoDialogOpen prevents a second photo dialog until the first is
							// dismissed.
							if (!mBlocked && !photoDialogOpen) {
								if (msg.isVideo()) {
									startVideoActivity(msg);
								} else {
									photoDialogOpen = true;
									LayoutInflater inflater = (LayoutInflater) mContext
											.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
									PhotoMessageDialog p = new PhotoMessageDialog(mContext, inflater
											.inflate(R.layout.photo_message_popup_layout, null), mListView, msg);
	
									// Resetting the flag on dismiss is what re-enables opening
									// another photo.
									p.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											photoDialogOpen = false;
										}
									});
								}
							} else {
								mListView.setSelection(pos);
								showAlertFilter();
							}
						}
					});
					break;
					
				// Own media are never locked, so the thumbnail path runs unconditionally and a
				// missing thumbnail clears the image instead of leaving a stale one.
				case LEFT_VIEW:
					item.mms.setBackgroundColor(Color.TRANSPARENT);

					Bitmap b;
					if (msg.isVideo()) {
						b = msg.getThumbVideoMessage();
					} else {
						b = msg.getThumbImageMessage();
					}
					if (b == null && loaderMMS != null) {
						loaderMMS.add(position, item, msg);
					}
					if (b != null) {
						Bitmap r = BitmapUtils.getRoundedCornerBitmap(b,null,null,null,mContext.getResources());
						b.recycle();
						item.mms.setImageBitmap(r);
						if (item.b != null)
							item.b.recycle();
						item.b = r;
					} else {
						item.mms.setImageBitmap(null);
					}
					item.mms.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							
							LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							if (!photoDialogOpen) {
								if (msg.isVideo()) {
									startVideoActivity(msg);
								} else {
									photoDialogOpen = true;
									Resources res = mContext.getResources();
									int idPhotoLayout = msg.isVideo() ? res.getIdentifier("video_message_popup_layout", "layout", mContext.getPackageName()) : res.getIdentifier("photo_message_popup_layout", "layout", mContext.getPackageName());
	
									PhotoMessageDialog p = new PhotoMessageDialog(mContext, inflater
											.inflate(idPhotoLayout, null), mListView, msg);
	
									p.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											photoDialogOpen = false;
										}
									});
								}
							}
						}
					});
					break;
				}
				
				item.message.setVisibility(View.VISIBLE);
				item.message.setText(msg.text);

			} else {
				item.mms.setVisibility(View.GONE);
				contentView.findViewById(R.id.PlayButtonVideo).setVisibility(View.GONE);
				// Bombs show the bomb icon and the share action only on the user's own messages;
				// received bombs show just the text.
				if (msg.isBomb()) {
					
					if (msg.senderAbsoluteProfileId.equals(WebSettings.getWebSettings().absoluteProfileId)) {
						item.gift.setVisibility(View.VISIBLE);
						item.gift.setImageBitmap(null);
						item.gift.setBackgroundResource(R.drawable.bomb);
						if (item.type == RIGHT_VIEW) {
							item.facebook.setVisibility(View.VISIBLE);
							item.balloon.setOnClickListener(mFacebookOnClickListener);
						}
					} else {
						item.gift.setVisibility(View.GONE);
						if (item.type == RIGHT_VIEW) {
							item.facebook.setVisibility(View.GONE);
							item.message.setOnClickListener(null);
							item.balloon.setOnClickListener(null);
						}
					}
					
					item.message.setVisibility(View.VISIBLE);
					item.message.setText(msg.text);
					if (item.type == RIGHT_VIEW) {
						item.reportAbuse.setVisibility(View.GONE);
					}
					
				} else if (msg.isText()){
					item.gift.setVisibility(View.GONE);
					if (item.type == RIGHT_VIEW) {
						item.facebook.setVisibility(View.GONE);
						item.message.setOnClickListener(null);
						item.balloon.setOnClickListener(null);
					}
					item.message.setVisibility(View.VISIBLE);
					item.message.setText(msg.text);
					if (item.type == RIGHT_VIEW) {
						item.reportAbuse.setVisibility(View.GONE);
					}
				} else {
					

					// Remaining kinds are treated as gifts: text hidden, icon read from the cache
					// directory and queued for download when absent.
					item.gift.setVisibility(View.VISIBLE);

					item.message.setVisibility(View.GONE);
					if (item.type == RIGHT_VIEW) {
						item.reportAbuse.setVisibility(View.GONE);
					}
					
					byte[] b = msg.getIcon(mContext.getCacheDir().getAbsolutePath(), msg.getIconUrl(mContext));
					if (b == null && loaderGift != null) {
						loaderGift.add(position, item, msg);
					}
					Bitmap r = null;
					// A null byte array throws here and is swallowed, so r stays null and the icon
					// is cleared until the loader posts it; out of memory also leaves it null
					// after requesting a collection.
					try {
						r = BitmapFactory.decodeByteArray(b, 0, b.length);
					} catch (OutOfMemoryError e) {
						System.gc();
					} catch (NullPointerException e) {
					}
					item.gift.setBackgroundColor(Color.TRANSPARENT);
					item.gift.setImageBitmap(r);
					item.gift.invalidate();
					
					if (item.type == RIGHT_VIEW) {
						item.facebook.setVisibility(View.VISIBLE);
						item.balloon.setOnClickListener(mFacebookOnClickListener);
					}
					
				}
			}
		}
		
		return contentView;
	}
	
	private void startVideoActivity(Message msg) {
		Intent videoIntent = new Intent(mContext, HcsVideoActivity.class);
		videoIntent.putExtra("URL", msg.contentUrl);
		mContext.startActivity(videoIntent);
	}
	
	/**
	 * Confirming unlocks every received media item at once and invalidates the list so all rows
	 * rebind with real thumbnails.
	 */
	private void showAlertFilter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.are_you_sure_see_image)).setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mBlocked = false;
				notifyDataSetInvalidated();
				dialog.dismiss();
			}
		}).setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		// Casting requires mContext to be a ConversationActivity; the dialog is not shown while
		// that activity is finishing.
		if (! ((ConversationActivity) mContext).isFinishing())
			alert.show();
	}
	
	/**
	 * Attached only to received-layout balloons, whose tag holds the bound position, so the
	 * position cast here is always the one set in getView.
	 */
	private View.OnClickListener mFacebookOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mContext != null) {
				Intent facebook = new Intent(mContext, FacebookFeedActivity.class);
				int position = (Integer) view.getTag();
				Message msg = mListMessage.get(position);

				facebook.putExtra("image_link", msg.getIconUrlForFacebook());
				facebook.putExtra("nickname", msg.nickname);
				facebook.putExtra("name", msg.text);
				facebook.putExtra("share_type", 0);
				mContext.startActivity(facebook);
			}
		}
	};
	
	/**
	 * Worker that fills the MMS queue's entries by loading thumbnails into each Message, then
	 * hands the display step back through mHandler.
	 */
	private class LoadMMSThread extends Thread {
		/**
		 * Created during construction, so posted runnables run on the thread that called
		 * startMMSDownloader; that thread needs a Looper.
		 */
		private Handler mHandler = new Handler();
		
		private Queue<QueueElement> queue = new LinkedList<ConversationAdapter.LoadMMSThread.QueueElement>();
		
		/**
		 * Set on this thread only, so restarting the downloader does not revive an older thread.
		 */
		private boolean stopped;

		public LoadMMSThread() {
			
		}
		
		/**
		 * Wakes any thread waiting on the queue so it can re-check the stop flags.
		 */
		public void stopTheThread() {
			synchronized (queue) {
				queue.notifyAll();
			}
		}
		
		/**
		 * Called from getView; notify wakes the worker if it is waiting on an empty queue.
		 */
		public void add(int index, MessageItemTag tag, Message message) {
			synchronized(queue) {
				queue.add(new QueueElement(index, tag, message));
				queue.notify();
			}
		}
		
		public void run() {
			while (!isInterrupted()) {
				QueueElement el;
				
				synchronized(queue) {
					// Waits while there is nothing to do and no stop requested; a stop request
					// ends run even when entries remain queued.
					while (queue.isEmpty() & !stopThreadMMS & !stopped) {
						try {
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (stopThreadMMS || stopped)
						break;
					// Polling happens under the lock, but the loading below runs outside it so
					// getView can keep adding.
					el = queue.poll();
				}
				final QueueElement e = el;
				if (e != null) {
					if (e.message.isVideo()) {
						e.message.loadThumbVideoMessage(Utils.getExternalCacheDirWithReflection(mContext), mContext);
					} else {
						e.message.loadThumbImageMessage(Utils.getExternalCacheDirWithReflection(mContext), mContext);
					}
					// Skips posting when the holder was rebound to another position during the
					// load; the check repeats in the runnable because the holder can be rebound
					// again before it runs.
					if (e.index == e.tag.index) {
						mHandler.post(new Runnable() {
							public void run() {
								if (e.index != e.tag.index)
									return;
								Bitmap b;
								if (e.message.isVideo()) {
									b = e.message.getThumbVideoMessage();
								} else {
									b = e.message.getThumbImageMessage();
								}
								if (b != null) {
									Bitmap r = BitmapUtils.getRoundedCornerBitmap(b,null,null,null,mContext.getResources());
									b.recycle();
									e.tag.mms.setImageBitmap(r);
									e.tag.mms.invalidate();
								}
							}
						});
					}
				}
			}
		}
		
		private class QueueElement {
			public MessageItemTag tag;
			public int index;
			public Message message;
			public QueueElement(int i, MessageItemTag t, Message m) {
				index = i;
				tag = t;
				message = m;
			}
		}
	}
	
	/**
	 * Same queue, wait and stop scheme as LoadMMSThread, for gift icons stored as bytes in the app
	 * cache directory.
	 */
	private class LoadGiftThread extends Thread {

		private Handler mHandler = new Handler();
		
		private Queue<QueueElement> queue = new LinkedList<ConversationAdapter.LoadGiftThread.QueueElement>();
		
		/**
		 * Set on this thread only, so restarting the downloader does not revive an older thread.
		 */
		private boolean stopped;

		public LoadGiftThread() {
			
		}
		
		public void stopTheThread() {
			synchronized (queue) {
				queue.notifyAll();
			}
		}
		
		public void add(int index, MessageItemTag tag, Message message) {
			synchronized(queue) {
				queue.add(new QueueElement(index, tag, message));
				queue.notify();
			}
		}
		
		public void run() {
			while (!isInterrupted()) {
				QueueElement el;
				
				synchronized(queue) {
					while (queue.isEmpty() & !stopThreadGift & !stopped) {
						try {
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (stopThreadGift || stopped)
						break;
					el = queue.poll();
				}
				final QueueElement e = el;
				if (e != null) {
					final String iconUrl = e.message.getIconUrl(mContext);
					// Downloads only when the icon is not already cached, so repeated requests for
					// one icon fetch it once.
					if (!e.message.hasIcon(mContext.getCacheDir().getAbsolutePath(), iconUrl)) {
						e.message.loadIcon(mContext.getCacheDir().getAbsolutePath(), iconUrl, mContext);
					}

					if (e.index == e.tag.index) {
						mHandler.post(new Runnable() {
							public void run() {
								if (e.index != e.tag.index)
									return;
								byte[] b = e.message.getIcon(mContext.getCacheDir().getAbsolutePath(), iconUrl);
								if (b != null) {
									Bitmap r;
									try {
										// Decoding failures abort the update and leave the current
										// image in place.
										r = BitmapFactory.decodeByteArray(b, 0, b.length);
									} catch (Exception e1) {
										System.gc();
										return;
									}
									e.tag.gift.setImageBitmap(r);
									e.tag.gift.invalidate();
								}
							}
						});
					}
				}
			}
		}
		
		private class QueueElement {
			public MessageItemTag tag;
			public int index;
			public Message message;
			public QueueElement(int i, MessageItemTag t, Message m) {
				index = i;
				tag = t;
				message = m;
			}
		}
	}
	
	/**
	 * Synchronized on the adapter; invalidating makes the ListView rebind all rows, including ones
	 * whose positions moved.
	 */
	public synchronized void addAll(Collection<Message> elements) {
		mListMessage.addAll(elements);
		notifyDataSetInvalidated();
	}
	
	public synchronized void clear() {
		mListMessage.clear();
		notifyDataSetInvalidated();
		// Dropping the partner avatar makes the next bind rebuild it, picking up a new thumbnail
		// url or presence state.
		mYourProfileImage = null;
	}
}
