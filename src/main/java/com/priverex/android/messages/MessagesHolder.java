/*
 * Keeps the app's message lists and the ice-breaker list in memory and refreshes them from the
 * server through Requests. Each update method fills a GetMessagesParams and starts one AsyncTask.
 * That task's doInBackground swaps the matching public vector for a freshly fetched one, and its
 * onPostExecute hands that vector to every registered listener. A single instance lives in a
 * static field, and building it starts a plain thread that fills the static ice-breaker vector.
 * getIceBreakers can also fill that vector on the caller's thread, under the same instance lock.
 */
package com.priverex.android.messages;

import android.content.Context;
import android.os.AsyncTask;

import com.priverex.android.Requests;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagesHolder {

	/**
	 * Each task assigns a new vector to these fields rather than changing the old one, so a
	 * reference kept from an earlier callback keeps its old contents.
	 */
	public Vector<Message> mAllMessages = new Vector<Message>();
	public Vector<Message> mWithPhotoMessages = new Vector<Message>();
	public Vector<Message> mOnlyGiftMessage = new Vector<Message>();
	public Vector<Message> mOnlyRepliedMessage = new Vector<Message>();
	public Vector<Message> mConversation = new Vector<Message>();
	private List<OnMessagesHolderListener> mListeners = (List<OnMessagesHolderListener>) new ArrayList();
	public Vector<NotificationDetails> mNotificationDetails;
	
	/**
	 * Equal listeners are not added twice, so each is called at most once per update.
	 */
	public void addOnMessagesHolderListener(OnMessagesHolderListener aL) {
		if (!mListeners.contains(aL)) mListeners.add(aL);
	}
	
	public void removeOnMessagesHolderListener(OnMessagesHolderListener aL) {
		mListeners.remove(aL);
	}
	
	/**
	 * Only getInstance builds the holder. The ice-breaker fetch starts before the constructor
	 * returns, so the vector may still be empty right after creation.
	 */
	private MessagesHolder(Context c) {
		mIceBreakers = new Vector<IceBreaker>();
		mNotificationDetails = new Vector<NotificationDetails>();
		mNewMessageSent = false;
		new GetIceBreakersAsyncTask(c).start();
	}
	
	/**
	 * Reset to false when the single instance is built.
	 */
	public static boolean mNewMessageSent;
	
	/**
	 * Once the ice-breaker vector exists, every call empties it, so the next getIceBreakers
	 * fetches again. On the very first call it is still null, so clearing is skipped and the
	 * constructor creates it. The context is used only when the instance is first built.
	 */
	public static MessagesHolder getInstance(Context c) {
		if (mIceBreakers!=null)  mIceBreakers.removeAllElements();
		if (mMessagesHolder==null) mMessagesHolder = new MessagesHolder(c);
		return mMessagesHolder;
	}

	class GetAllMessagesAsyncTask extends AsyncTask<MessagesHolder.GetMessagesParams, Void, Void> {

		@Override
		protected Void doInBackground(GetMessagesParams... params) {
			mAllMessages = getMessagesRequest(params[0].direction,params[0].onlyphoto,false,params[0].c);
			
			return null;
		}
		
		protected void onPostExecute(Void result) {			
			// AsyncTask runs onPostExecute on the main thread, so listeners may update views here.
			for (OnMessagesHolderListener l : mListeners) l.onGetAllMessagesHolderUpdate(mAllMessages);
		}

	}

	class GetPhotoMessagesAsyncTask extends AsyncTask<GetMessagesParams, Void, Void> {

		@Override
		protected Void doInBackground(GetMessagesParams... params) {
			mWithPhotoMessages = getMessagesRequest(params[0].direction,params[0].onlyphoto,false,params[0].c);
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			for (OnMessagesHolderListener l : mListeners) l.onGetWithPhotoMessagesHolderUpdate(mWithPhotoMessages);
		}

	}

	class GetOnlyGiftMessagesAsyncTask extends AsyncTask<GetMessagesParams, Void, Void> {

		@Override
		protected Void doInBackground(GetMessagesParams... params) {
			Vector<Message> tmp = getMessagesRequest(params[0].direction,params[0].onlyphoto,false,params[0].c);
			mOnlyGiftMessage = new Vector<Message>();		

			
			// Keeps only messages whose last entry is none of bomb, multimedia or text. The server
			// query is the same one used for all messages, so this filter alone decides the gift
			// list.
			for (Message m : tmp) {
				if (!m.lastIsBomb()
					&& !m.lastIsMultimedia()
					&& !m.lastIsText()
					&& mOnlyGiftMessage!=null
					) mOnlyGiftMessage.add(m);
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			for (OnMessagesHolderListener l : mListeners) l.onGetOnlyGiftMessagesHolderUpdate(mOnlyGiftMessage);
		}

	}

	class GetRepliedMessageSyncTask extends AsyncTask<GetMessagesParams, Void, Void> {

		@Override
		protected Void doInBackground(GetMessagesParams... params) {
			// Differs from the all-messages task only in passing true for onlyReplied.
			mOnlyRepliedMessage = getMessagesRequest(params[0].direction,params[0].onlyphoto,true,params[0].c);
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			for (OnMessagesHolderListener l : mListeners) l.onGetOnlyRepliedMessagesHolderUpdate(mOnlyRepliedMessage);
		}

	}

	class GetConversationAsyncTask extends AsyncTask<String, Void, Void> {

		private Context c; 
		
		/** The APID of the interlocutor **/
		String InterlocutorApid;
		
		public GetConversationAsyncTask(Context context) {
			c = context;
		}

		@Override
		protected Void doInBackground(String... params) {
			mConversation = getConversationRequest(params[0],this.c);
			// Recorded after the fetch and read by onPostExecute, which hands it to listeners with
			// the conversation.
			InterlocutorApid = params[0];
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			for (OnMessagesHolderListener l : mListeners) l.onGetConversationMessagesHolderUpdate(mConversation,InterlocutorApid);
		}

	}

	private static MessagesHolder mMessagesHolder;
	
	/**
	 * A plain Thread, not an AsyncTask, so it reports to no listener. Any request or parse failure
	 * is printed and leaves the list as it was.
	 */
	class GetIceBreakersAsyncTask extends Thread {
		
		private Context c; 

		public GetIceBreakersAsyncTask(Context context) {
			this.c = context;
		}

		public void run() {
			
			try {
				JSONArray j = Requests.doGET_ICE_BREAKERSRequest(c);
				
				// A list that getIceBreakers filled meanwhile is not filled twice.
				synchronized (MessagesHolder.this) {
					if (j!=null && mIceBreakers.isEmpty()) {
						for (int i=0;i<j.length();i++) {
							mIceBreakers.add(new IceBreaker(j.getJSONObject(i)));
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
	}
	
	private static Vector<IceBreaker> mIceBreakers = null;
	
	/**
	 * Fetches on the calling thread when the list is empty, one caller at a time, so that the
	 * background fetch adds nothing to a list filled here. Returns the shared static vector
	 * itself, not a copy.
	 */
	public synchronized Vector<IceBreaker> getIceBreakers(Context c) {
		
		// Fetches only when the vector is null or empty, so repeated calls reuse the list until
		// getInstance clears it.
		if (mIceBreakers==null || mIceBreakers.size()==0) {
		
			try {
				JSONArray j = Requests.doGET_ICE_BREAKERSRequest(c);
				
				if (j!=null) {
					for (int i=0;i<j.length();i++) {
						mIceBreakers.add(new IceBreaker(j.getJSONObject(i)));
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return mIceBreakers;
	}

	/**
	 * All four list updates send direction "LEFT". They differ in the onlyphoto flag and in which
	 * task receives the result.
	 */
	public void updateAllMessages(Context c)  {
		GetMessagesParams g = new GetMessagesParams();
		g.direction = "LEFT";
		g.onlyphoto = false;
		g.c = c;
		
		new GetAllMessagesAsyncTask().execute(g);
	}
		
	public void updateMessagesWithPhoto(Context c)  {
		GetMessagesParams g = new GetMessagesParams();
		g.direction = "LEFT";
		g.onlyphoto = true;
		g.c = c;
		
		new GetPhotoMessagesAsyncTask().execute(g);
	}
	
	/**
	 * Sends onlyphoto false, like the all-messages update, and relies on the client-side filter in
	 * GetOnlyGiftMessagesAsyncTask.
	 */
	public void updateMessagesWithGift(Context c)  {
		GetMessagesParams g = new GetMessagesParams();
		g.direction = "LEFT";
		g.onlyphoto = false;
		g.c = c;
		
		new GetOnlyGiftMessagesAsyncTask().execute(g);
	}
	
	public void updateMessagesOnlyReplied(Context c)  {
		GetMessagesParams g = new GetMessagesParams();
		g.direction = "LEFT";
		g.onlyphoto = false;
		g.c = c;
		
		new GetRepliedMessageSyncTask().execute(g);
	}
	
	public void updateConversation(String partnerAGID, Context c) {
		new GetConversationAsyncTask(c).execute(partnerAGID);
	}
	
	public static class GetMessagesParams {
		public String direction;
		public boolean onlyphoto;
		public boolean onlygift;
		public Context c;
	}
	
	/**
	 * Return a vector containing all the last messages
	 */
	
	private Vector<Message> getMessagesRequest(String direction,boolean onlyWithPhoto,boolean onlyReplied,Context c)  {
		// Passes the fixed values 80 and 0 for every list. A failed request yields an empty
		// vector, not null. Entries that fail to parse are skipped one at a time, so the result
		// can be shorter than the server array.
		Vector<Message> m = new Vector<Message>();

		JSONArray j = null;
		try {
			j = Requests.doGET_MESSAGESRequest(direction,onlyWithPhoto,80,0,onlyReplied,c);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		

		if (j!=null) {
			for (int i=0;i<j.length();i++) {
				try {
					Message msg = new Message(j.getJSONObject(i));
					m.add(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return m;
		}

		return m;
	}
	/**
	 * Get the messages exchanged with the user with the received id
	 */
	private Vector<Message> getConversationRequest(String PartnerId, Context c) {
		// Follows the same pattern as getMessagesRequest: empty on request failure, with
		// unparsable entries dropped one by one.
		Vector<Message> m = new Vector<Message>();
		JSONArray j = null;
		
		try {
			j = Requests.doGET_CONVERSATIONRequest(PartnerId,c);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
				
		if (m!=null && j!=null) {
			for (int i=0;i<j.length();i++) {
				try {
					m.add(new Message(j.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return m;
		}

		return m;
	}
	
	/**
	 * Each callback pairs with exactly one task and receives that task's new vector.
	 */
	public static interface OnMessagesHolderListener {
		public void onGetAllMessagesHolderUpdate(Vector<Message> mAllMsgs);
		public void onGetWithPhotoMessagesHolderUpdate(Vector<Message> mPhotoMsgs);
		public void onGetOnlyGiftMessagesHolderUpdate(Vector<Message> mGiftMsgs);
		public void onGetOnlyRepliedMessagesHolderUpdate(Vector<Message> mRepliedMsgs);
		public void onGetConversationMessagesHolderUpdate(Vector<Message> mConversation, String InterlocutorApid);
	}

}
