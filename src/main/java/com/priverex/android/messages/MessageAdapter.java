/*
 * Backs a list of message conversations with a Vector of Message objects and renders each row
 * through a cached view-holder tag: the sender thumbnail with online and flirt overlays, a date,
 * an unread count, and either a text preview or an icon for the last message. Thumbnails and icons
 * that are not cached yet are queued to two background loader threads, which fetch them and post
 * results back through a Handler; a row's tag index is compared with the queued position, so
 * results for a row that has since been recycled are dropped. Edit mode shows checkboxes, stores
 * selection on each Message's selected flag, and keeps a static count that drives the host
 * activity's edit menu. Delete and mark-as-read run as AsyncTasks that send the selected sender
 * ids to the server, then refresh the list and toggle edit mode. Until startThumbDownloader and
 * startGiftDownloader are called, the loaders are null and getView queues nothing.
 */
package com.priverex.android.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverex.android.Profile;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.profile.ProfileActivity;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {

	private Vector<Message> mListMessage;
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	/**
	 * Static, so all adapter instances share it, and each constructor resets it to 0. Checkbox
	 * clicks add or subtract one, setAllSelected sets it to the list size or 0, and the delete and
	 * mark-as-read tasks set it back to 0.
	 */
	private static int totalItemSelected = 0;
	private boolean mEditMode = false;
	/**
	 * Holds the state of the toggling setAllSelected(); any single checkbox click clears it, so
	 * the next toggle selects everything again.
	 */
	private boolean mSelectAll = false;
	protected Resources mResources;

	private LoadThumbThread loaderThumb = null;
	private LoadGiftThread loaderGift = null;
	/**
	 * Read by each loader's run loop while it holds its queue lock; once set, a woken loader
	 * returns and leaves any pending queue entries unprocessed.
	 */
	private boolean stopThreadThumb;
	private boolean stopThreadGift;
	
	public MessageAdapter(LayoutInflater layoutInflater, Context context, Resources mResources) {
		mContext = context;
		mListMessage = new Vector<Message>();
		mLayoutInflater = layoutInflater;
		
		loaderThumb = null;
		loaderGift = null;
		
		totalItemSelected = 0;
		mEditMode = false;
		mSelectAll = false;
		this.mResources = mResources;
	}

	/**
	 * The stop flag is cleared before the thread starts, so the new loader does not return on its
	 * first check. The loader's Handler is built in a field initializer on the calling thread, and
	 * Android's no-argument Handler needs a Looper on that thread, so call this from the UI
	 * thread.
	 */
	public void startThumbDownloader() {
		stopThreadThumb = false;
		loaderThumb = new LoadThumbThread();
		loaderThumb.setName("MessageAdapter Thumb downloader");
		loaderThumb.start();
	}
	
	/**
	 * The flag is set before notifyAll so a loader blocked in wait sees it when it wakes; a loader
	 * busy with a download finishes that element before it checks the flag.
	 */
	public void stopThumbDownloader() {
		stopThreadThumb = true;
		if (loaderThumb != null) {
			loaderThumb.stopTheThread();
		}
	}
	
	public void startGiftDownloader() {
		stopThreadGift = false;
		loaderGift = new LoadGiftThread();
		loaderGift.setName("MessageAdapter Thumb downloader");
		loaderGift.start();
	}
	
	public void stopGiftDownloader() {
		stopThreadGift = true;
		if (loaderGift != null) {
			loaderGift.stopTheThread();
		}
	}
	
	@Override
	public int getCount() {
		return mListMessage.size();
	}

	@Override
	public Object getItem(int position) {
		return mListMessage.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageItemTag message = null;
		
		// The first inflation of a row looks up its child views once and stores them in a
		// MessageItemTag set as the view's tag; recycled rows reuse that tag and skip the lookups.
		if (convertView == null) {
			// USE A HOLDER PATTERN
			message = new MessageItemTag();
			convertView = mLayoutInflater.inflate(R.layout.message_list_item, null);
			message.nick = (TextView) convertView.findViewById(R.id.MessageProfileNickName);
			message.photo = (ImageView) convertView.findViewById(R.id.MessageProfileImage);
			message.kiss = (ImageView) convertView.findViewById(R.id.KissMessageImageView);
			message.lastMessage = (TextView) convertView.findViewById(R.id.LastMessageTextView);
			message.date = (TextView) convertView.findViewById(R.id.LastMessageDateTextView);
			message.newMessage = (ImageView) convertView.findViewById(R.id.NewMessageImageView);
			message.checkBox = (CheckBox) convertView.findViewById(R.id.EditMessageCheckBox);
			message.messageUnread = (TextView) convertView.findViewById(R.id.NotificationNumberTextView);

			convertView.setTag(message);
		} else {
			message = (MessageItemTag) convertView.getTag();
		}
		
		if(mEditMode) {
			message.checkBox.setVisibility(View.VISIBLE);
		} else {
			message.checkBox.setVisibility(View.GONE);
		}
		
		// Records which position this row now shows. The loaders compare it with the position they
		// queued and drop results once the row has been rebound to another position.
		message.index = position;
		Message m = mListMessage.elementAt(position);
		
		// Any failure while formatting the timestamp leaves the date blank and does not break the
		// row.
		try {
			message.date.setText(Utils.formatDate(mContext, m.timestamp));
		} catch (Exception e2) {
			message.date.setText("");
		}
		if (m.messageUnread > 0) {
			message.messageUnread.setText("" + m.messageUnread);
			message.messageUnread.setVisibility(View.VISIBLE);
		} else {
			message.messageUnread.setVisibility(View.GONE);
		}
		
		message.nick.setText(m.nickname);
		
		// Previews longer than 46 characters are cut to 43 characters plus "...", so the result is
		// at most 46. A 50-character text becomes 43 + 3 = 46 characters; a text of exactly 46 is
		// shown whole.
		String preview = m.text;
		if (preview.length() > 46) {
			preview = preview.substring(0, 43) + "...";
		}

		message.lastMessage.setText(preview);
		
		if (m.isNew) {
			message.newMessage.setVisibility(View.VISIBLE);
		} else {
			message.newMessage.setVisibility(View.INVISIBLE);
		}
		
		// With no cached thumbnail, the row is queued to the thumb loader and shows the default
		// profile drawable from the else branch until the loader posts a result.
		Bitmap b = m.getThumb(m.thumbnail);
		
		if (b == null && loaderThumb != null) {
			loaderThumb.add(position, message, m);
		}
		
		if (b != null) {

			Bitmap flirt = null;
			Bitmap online = null;

			// Linear search of the cached profiles for the sender. When there is no match, i ends
			// equal to size, tmp stays null and no heart overlay is drawn.
			int i = 0;
			while (i < ProfilesHolder.getInstance().getProfiles().size() && !(ProfilesHolder.getInstance().getProfiles().elementAt(i).absoluteProfileId.equals(m.senderAbsoluteProfileId))) i++;
			
			Profile tmp = null;
			if (i < ProfilesHolder.getInstance().getProfiles().size()) {
				tmp = ProfilesHolder.getInstance().getProfiles().elementAt(i);
				if (ProfilesHolder.getInstance().getProfiles().elementAt(i).hasFlirt) {
					flirt = BitmapFactory.decodeResource(mResources, R.drawable.heart);
				}
			}

			if ((tmp != null) && tmp.hasFlirt) {
				flirt = BitmapFactory.decodeResource(mResources, R.drawable.heart);
			}
			if (m.isPartnerOnline) {
				online = BitmapFactory.decodeResource(mResources,
						R.drawable.big_presence_online);
			}

			// Composites the thumbnail with the overlays, then recycles the source. The row's
			// previous composite is recycled only after the ImageView holds the new one, so the
			// holder keeps exactly one photo bitmap.
			Bitmap r = BitmapUtils.getRoundedCornerBitmap(b, null, online, flirt, mContext.getResources());

			b.recycle();
			
			message.photo.setImageBitmap(r);
			if (message.photoBitmap != null) {
				message.photoBitmap.recycle();
			}
			message.photoBitmap = r;
		} else {
			message.photo.setImageBitmap(null);
			message.photo.setImageResource(R.drawable.all_profile);
		}
		
		// The type of the last message picks the row's right-hand content. Multimedia shows the
		// gallery icon and text shows the preview. A bomb shows its icon only when align is
		// "LEFT". Every other case, including a bomb with any other align, shows a small icon read
		// from the cache directory and queues a download when it is missing.
		if (m.lastIsMultimedia()) {
			message.kiss.setImageBitmap(null);
			message.kiss.setBackgroundResource(R.drawable.ic_menu_gallery);
			message.kiss.setVisibility(View.VISIBLE);
			message.lastMessage.setVisibility(View.GONE);
		} else if (m.lastIsText()) {
			message.kiss.setVisibility(View.GONE);
			message.lastMessage.setVisibility(View.VISIBLE);
		} else if (m.lastIsBomb() && m.align.equals("LEFT")) {
			
			message.kiss.setVisibility(View.VISIBLE);
			message.kiss.setImageBitmap(null);
			message.kiss.setBackgroundResource(R.drawable.bomb);
			message.lastMessage.setVisibility(View.GONE);
		} else {
			message.kiss.setVisibility(View.VISIBLE);
			message.lastMessage.setVisibility(View.GONE);
			
			byte[] icon = m.getIcon(mContext.getCacheDir().getAbsolutePath(), m.getIconUrlLittle(mContext));
			if (icon == null && loaderGift != null) {
				loaderGift.add(position, message, m);
			}

			b = null;
			// When icon is null, icon.length throws, the exception is caught and b stays null, so
			// the image is cleared until the gift loader posts one.
			try {
				b = BitmapFactory.decodeByteArray(icon, 0, icon.length);
			} catch (Exception e2) {
				System.gc();
			}

			message.kiss.setBackgroundColor(0);
			message.kiss.setImageBitmap(b);
			message.kiss.invalidate();

			if (message.kissBitmap != null) {
				message.kissBitmap.recycle();
			}

			message.kissBitmap = b;
		}
	
		// The listener is reinstalled on every bind, so a recycled row opens the profile of the
		// sender it now shows. Taps are ignored in edit mode.
		final String apid = m.senderAbsoluteProfileId;
		message.photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mEditMode) {				
					final Intent i = new Intent(mContext, ProfileActivity.class);
					i.putExtra("absoluteProfileId", apid);
					mContext.startActivity(i);
				}
			}
		});
		
		final Message msg = m; 
		if(m.selected) {
			message.checkBox.setChecked(true);
		} else {
			message.checkBox.setChecked(false);
		}
		
		// Each click updates the Message flag and the shared count. The edit menu stays visible
		// while the count is above zero, and unchecking also calls updateBottomBar(false).
		message.checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelectAll = false;
				if (((CheckBox) v).isChecked()) {
					msg.selected = true;
					totalItemSelected++;
				} else {
					((MessagesListViewActivity) mContext).updateBottomBar(false);
					msg.selected = false;
					totalItemSelected--;
				}
				
				if (totalItemSelected > 0) {
					((MessagesListViewActivity) mContext).setVisibleEditMessageMenu(true);					
				} else {
					((MessagesListViewActivity) mContext).setVisibleEditMessageMenu(false);
				}				
			}
		});
		
		return convertView;
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	/**
	 * Appends to the current list rather than replacing it, then clears selection on every item,
	 * old and new, resets the count and hides the edit menu.
	 */
	synchronized public void addAll(Collection<Message> messages) {
		mListMessage.addAll(messages);
		Iterator<Message> it = mListMessage.iterator();
		while (it.hasNext()) {
			it.next().selected = false;
		}
		totalItemSelected = 0;
		((MessagesListViewActivity) mContext).setVisibleEditMessageMenu(false);
		
		notifyDataSetInvalidated();
	}

	synchronized public void clear() {
		mListMessage.clear();
		notifyDataSetInvalidated();
	}

	/**
	 * Toggles edit mode. Leaving it hides the edit menu, but the selected flags on the messages
	 * are left as they are.
	 */
	synchronized public void switchEditMode() {
		mEditMode = !mEditMode;

		if (!mEditMode) {
			((MessagesListViewActivity) mContext).setVisibleEditMessageMenu(false);
		}

		notifyDataSetInvalidated();
	}

	/**
	 * The toggling variant: it returns the new select-all state, and selecting all sets the count
	 * to the list size.
	 */
	synchronized public boolean setAllSelected() {
		mSelectAll = !mSelectAll;
		Iterator<Message> it = mListMessage.iterator();
		while (it.hasNext()) {
			Message m = it.next();
			if (mSelectAll) {
				m.selected = true;
			} else {
				m.selected = false;
			}
		}
		if (mSelectAll) {
			totalItemSelected = mListMessage.size();
		} else {
			totalItemSelected = 0;
			((MessagesListViewActivity) mContext).setVisibleEditMessageMenu(false);
		}
		
		notifyDataSetInvalidated();
		return mSelectAll;
	}
	
	/**
	 * Same as the toggle above, but sets an explicit state and returns nothing.
	 */
	synchronized public void setAllSelected(boolean allSelected) {
		mSelectAll = allSelected;
		Iterator<Message> it = mListMessage.iterator();
		while (it.hasNext()) {
			Message m = it.next();
			if (mSelectAll) {
				m.selected = true;
			} else {
				m.selected = false;
			}
		}
		if (mSelectAll) {
			totalItemSelected = mListMessage.size();
		} else {
			totalItemSelected = 0;
			((MessagesListViewActivity) mContext).setVisibleEditMessageMenu(false);
		}
		
		notifyDataSetInvalidated();
	}
	
		
	/**
	 * In the background, splits the list: selected messages contribute their sender ids to the
	 * request, and unselected ones are collected in tmpMsgs, which replaces the list on the UI
	 * thread.
	 */
	private class DeleteMessagesAsyncTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog pd;
		private Vector<Message> tmpMsgs;

		@Override
		protected void onPreExecute() {
			if (!((MessagesListViewActivity) mContext).isFinishing()) {
				pd = ProgressDialog.show((MessagesListViewActivity) mContext,
						"", mContext.getString(R.string.please_wait));
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			final Vector<String> apids = new Vector<String>();
			Iterator<Message> it = mListMessage.iterator();

			tmpMsgs = new Vector<Message>();
			while (it.hasNext()) {
				Message message = it.next();
				if (message.selected) {
					apids.add(message.senderAbsoluteProfileId);
					message.selected = false;
					message.isNew = false;
				} else {
					tmpMsgs.add(message);
				}
			}
			try {
				// IO and URL failures are only printed and leave result null, and onPostExecute
				// still drops the selected messages from the local list.
				result = Requests.doREMOVE_CONVERSATIONSRequest(apids, mContext);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			totalItemSelected = 0;
			return (result);
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed only while the activity is not finishing.
			if (!((Activity) mContext).isFinishing()) {
				pd.dismiss();
			}
			// The list is replaced by the unselected messages, on the UI thread, even when the
			// request failed and result is null.
			mListMessage = tmpMsgs;
			if (result != null) {
				try {
					// A non-null response is parsed as JSON and handed to Utils.manageError; a
					// response that fails to parse is ignored.
					final JSONObject r = new JSONObject(result);
					if (r != null) {
						Utils.manageError(r, mContext);
					}
				} catch (JSONException e1) {
				}
			}

			((MessagesListViewActivity) mContext).setVisibleEditMessageMenu(false);
			notifyDataSetInvalidated();
			((MessagesListViewActivity) mContext).updateMessage();
			// switchEditMode toggles rather than sets, so the adapter leaves edit mode only if it
			// was in edit mode when the task finished.
			switchEditMode();
		}
	}

	synchronized public void deleteSelectedMessages() {
		new DeleteMessagesAsyncTask().execute(new Void[] {null});
	}
	
	/**
	 * Works like the delete task but keeps every message. Selected ones have selected and isNew
	 * cleared locally before the request is sent, whatever the server answers.
	 */
	private class MarkAsReadMessagesAsyncTask extends
			AsyncTask<Void, Void, String> {

		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			if (!((MessagesListViewActivity) mContext).isFinishing()) {
				pd = ProgressDialog.show((MessagesListViewActivity) mContext,
						"", mContext.getString(R.string.please_wait));
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String rsp = null;

			final Vector<String> absoluteProfileIds = new Vector<String>();
			Iterator<Message> it = mListMessage.iterator();
			while (it.hasNext()) {
				Message message = it.next();
				if (message.selected) {
					absoluteProfileIds.add(message.senderAbsoluteProfileId);
					message.selected = false;
					message.isNew = false;
				} 
			}

			try {
				rsp = Requests.doMARK_CONVERSATIONS_AS_READ(absoluteProfileIds,
						mContext);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return rsp;
		}

		@Override
		protected void onPostExecute(String result) {
			// The count is cleared on the UI thread before the menu is hidden and the list is
			// refreshed.
			totalItemSelected = 0;
			if (!((Activity) mContext).isFinishing()) {
				pd.dismiss();
			}

			if (result != null) {
				try {
					final JSONObject rsp = new JSONObject(result);
					if (rsp != null) {
						Utils.manageError(rsp, mContext);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			((MessagesListViewActivity) mContext).setVisibleEditMessageMenu(false);
			notifyDataSetInvalidated();
			((MessagesListViewActivity) mContext).updateMessage();
			((MessagesListViewActivity) mContext).updateBottomBar(false);
			switchEditMode();
		}
	}

	synchronized public void markAsReadSelectedMessages() {
		new MarkAsReadMessagesAsyncTask().execute(new Void[] {null});
	}
	
	/**
	 * A producer-consumer pair over queue: getView enqueues rows on the UI thread, and run takes
	 * them one at a time, loads the thumbnail and posts the drawing back through mHandler.
	 */
	private class LoadThumbThread extends Thread {
		
		private Queue<LoadThumbThread.QueueElement> queue = new LinkedList<QueueElement>();
		private Handler mHandler = new Handler();
		
		public LoadThumbThread() {
			super();
		}
		
		public void stopTheThread() {
			synchronized (queue) {
				queue.notifyAll();
			}
		}
		
		/**
		 * notify wakes a single waiter, and this thread is the only one that waits on queue.
		 */
		public void add(int i, MessageItemTag m, Message msg) {
			synchronized (queue) {
				queue.add(new QueueElement(i, m, msg));
				queue.notify();
			}
		}
		
		/**
		 * Waits while the queue is empty and the stop flag is clear, returns as soon as the flag
		 * is set, and otherwise polls one element outside the wait loop.
		 */
		public void run() {
			while (!isInterrupted()) {
				LoadThumbThread.QueueElement el = null;
				
				synchronized (queue) {
					while(queue.isEmpty() & !stopThreadThumb) {
						try {
							queue.wait();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					if (stopThreadThumb) {
						return;
					}
					el = queue.poll();
				}
				
				final LoadThumbThread.QueueElement e = el;
				if (e != null) {
					// The download runs on this thread into the external cache. The profile fetch
					// and overlay decoding happen only if the row still shows the queued position.
					e.message.loadThumb(Utils.getExternalCacheDirWithReflection(mContext), mContext, e.message.thumbnail);
					if (e.index == e.tag.index) {
						final Bitmap b = e.message.getThumb(e.message.thumbnail);
						
						boolean isFlirt = false;
						boolean isOnLine = false;

						if (b != null) {
							Profile tmp = null;
							JSONObject obj = null;
							try {
								// Fetches the sender's profile for its online and flirt status.
								// The result replaces the matching entry in ProfilesHolder's
								// friends list, found by absoluteProfileId, or is appended;
								// nothing is stored when that list is null.
								obj = Requests.doGET_PROFILERequest(e.message.senderAbsoluteProfileId, mContext);
							} catch (MalformedURLException e1) {
								e1.printStackTrace();
							}
							if (obj != null) {
								tmp = new Profile(obj);

								int j = 0, size = 0;
								if (ProfilesHolder.getInstance().getFriends() != null) {
									size = ProfilesHolder.getInstance().getFriends().size();
									while (j < size && !(ProfilesHolder.getInstance().getFriends().elementAt(j).absoluteProfileId.equals(tmp.absoluteProfileId))) j++;
								}
								if (j < size) {
									ProfilesHolder.getInstance().getFriends().remove(j);
									ProfilesHolder.getInstance().getFriends().add(j, tmp);
								} else if (ProfilesHolder.getInstance().getFriends() != null) {
									ProfilesHolder.getInstance().getFriends().add(tmp);
								}
							}

							if (tmp != null) {
								if (tmp.pstatus.isOnline) {
									isOnLine = true;
								}

								if (tmp.hasFlirt) {
									isFlirt = true;
								}
							}
						}
						
						Bitmap online = null;
						if (isOnLine) {
							online = BitmapFactory.decodeResource(mResources, R.drawable.big_presence_online);
						}

						Bitmap flirt = null;
						if (isFlirt) {
							flirt = BitmapFactory.decodeResource(mResources, R.drawable.heart);
						}
						
						final Bitmap onlineBitmap = online;
						final Bitmap flirtBitmap = flirt;
						
						// The Runnable runs on the Handler's thread and checks the index again,
						// because the row may have been rebound after the check above; in that
						// case the bitmap is recycled unused. An OutOfMemoryError leaves r null,
						// which clears the photo.
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Bitmap r = null;
								if (b != null) {
									if (e.index != e.tag.index) {
										b.recycle();
										return;
									}
									try {
										r = BitmapUtils.getRoundedCornerBitmap(b, null, onlineBitmap, flirtBitmap, mContext.getResources());
									} catch (OutOfMemoryError e2) {
										System.gc();
									}
									b.recycle();
									e.tag.photo.setImageBitmap(r);
									e.tag.photo.invalidate();
								}
							}
							
						});
					}
				}
			}
		}
		
		
		/**
		 * Holds the position at enqueue time, the row holder to update, and the message to load
		 * for.
		 */
		private class QueueElement {
			
			public int index;
			public MessageItemTag tag;
			public Message message;
			
			public QueueElement(int i, MessageItemTag m, Message msg) {
				super();
				index = i;
				tag = m;
				message = msg;
			}
		}
	}
	
	/**
	 * Uses the same queue, wait and stop scheme as the thumb loader, but for small message icons
	 * stored in the app's internal cache directory.
	 */
	private class LoadGiftThread extends Thread {
		
		private Queue<LoadGiftThread.QueueElement> queue = new LinkedList<QueueElement>();
		private Handler mHandler = new Handler();
		
		public LoadGiftThread() {
			super();
		}
		
		public void stopTheThread() {
			synchronized (queue) {
				queue.notifyAll();
			}
		}
		
		public void add(int i, MessageItemTag m, Message msg) {
			synchronized (queue) {
				queue.add(new QueueElement(i, m, msg));
				queue.notify();
			}
		}
		
		public void run() {
			while (!isInterrupted()) {
				LoadGiftThread.QueueElement el = null;
				
				synchronized (queue) {
					while(queue.isEmpty() & !stopThreadGift) {
						try {
							queue.wait();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					if (stopThreadGift) {
						return;
					}
					el = queue.poll();
				}
				
				final LoadGiftThread.QueueElement e = el;
				if (e != null) {
					final String iconUrl = e.message.getIconUrlLittle(mContext);
					// The icon is downloaded only if it is not cached already, so duplicate queue
					// entries for one icon do not fetch it twice.
					if (!e.message.hasIcon(mContext.getCacheDir().getAbsolutePath(), iconUrl)) {
						e.message.loadIcon(mContext.getCacheDir().getAbsolutePath(), iconUrl, mContext);
					}
					if (e.index == e.tag.index) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if (e.index != e.tag.index)
									return;
								Bitmap b = null;
								// Reads the icon back from the cache on the Handler's thread; if
								// it is still missing, the row keeps its current image.
								byte[] icon = e.message.getIcon(mContext.getCacheDir().getAbsolutePath(), iconUrl);
								
								if (icon != null) {
									try {
										b = BitmapFactory.decodeByteArray(icon, 0, icon.length);
									} catch (Exception e1) {
										System.gc();
										return;
									}
									e.tag.kiss.setImageBitmap(b);
									e.tag.kiss.invalidate();
									if (e.tag.kissBitmap != null) {
										e.tag.kissBitmap.recycle();
									}
									e.tag.kissBitmap = b;
								}
							}
						});
					}
				}
			}
		}
		
		
		private class QueueElement {
			
			public int index;
			public MessageItemTag tag;
			public Message message;
			
			public QueueElement(int i, MessageItemTag m, Message msg) {
				super();
				index = i;
				tag = m;
				message = msg;
			}
		}
	}
	
	/**
	 * The view holder stored as each row's tag. photoBitmap and kissBitmap keep the last bitmaps
	 * set on the row so they can be recycled when they are replaced.
	 */
	public class MessageItemTag {
		public int index;
		public TextView lastMessage;
		public TextView nick;
		public TextView date;
		public ImageView photo;
		public ImageView kiss;
		public Bitmap photoBitmap;
		public Bitmap kissBitmap;
		public ImageView newMessage;
		public CheckBox checkBox;
		public TextView messageUnread;		
	}

}
