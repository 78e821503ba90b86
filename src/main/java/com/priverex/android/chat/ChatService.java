/*
 * Bound service that runs one background thread to carry out chat actions and report their results
 * to a single listener. Callers bind, get the service through MyBinder, set a listener and enqueue
 * ChatWork items. The worker takes one queued action per cycle. When the queue is empty after a
 * timed wait, it polls the current room for messages. The worker and the service methods share the
 * queue, currentRoom and currentToken; a room is created by doNext and later refreshed through
 * mergeRooms.
 */
package com.priverex.android.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.priverex.android.Requests;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Service for doing async stuff on the chat
 */
public class ChatService extends Service {

	/**
	 * The single background thread; its monitor is also the lock for the wait/notify handshake
	 * with enqueueAction and onDestroy.
	 */
	private ChatThreadWorker worker;
	/**
	 * Null means no room is open; the worker polls only while this is set.
	 */
	private ChatRoom currentRoom;
	/**
	 * Action codes carried in ChatWork.code and dispatched by the worker's switch; the same code
	 * is passed back as the first argument of onError.
	 */
	public static final int DONEXT = 0;
	public static final int DOGET = 1;
	public static final int DOSEND = 2;
	public static final int DOEXIT = 3;
	public static final int DOKICK = 5;
	/**
	 * FIFO queue: added at the end, taken from index 0.
	 */
	private Vector<ChatWork> worksToDo;
	private ChatStatesListener listener;
	/**
	 * Keeps the worker loop running; cleared only in onDestroy.
	 */
	private boolean threadGoOn;
	private MyBinder binder;

	/**
	 * Snapshot of the session token, compared during polling to detect a login change.
	 */
	private String currentToken;
	
	public static final int DISCONNECTED = 1;
	public static final int KICKED = 0;
	/**
	 * Milliseconds the idle worker waits before polling. It is static, so it is shared by every
	 * instance, and setListener rewrites it.
	 */
	private static int WAITTIME=30000;

	/**
	 * Interface for callbacks
	 *
	 */
	public interface ChatStatesListener{
		public void onChatRoomChanged(ChatRoom cr);
		public void onMessageSent(ChatRoom cr);
		public void onExitDone();
		public void onUserKicked(String nickname);
		/**
		 * code is the ChatWork code (DOEXIT for exits); servCode and servMess come from the server
		 * or are empty when nothing usable came back.
		 */
		public void onError(int code,String servCode,String servMess);
	}
	
	/**
	 * Binder to be returned to callers
	 */
	public class MyBinder extends Binder{
		public ChatService getChatService(){
			return ChatService.this;
		}
	}
	
	/**
	 * Set the Listener
	 * 
	 * @param listener
	 */
	public void setListener(ChatStatesListener listener){
		// Exact class match, so a subclass of ChatActivity or a null listener gets the 30000 ms
		// interval.
		if(listener!=null&&listener.getClass().equals(ChatActivity.class))
			WAITTIME=2000;
		else WAITTIME=30000;
		this.listener=listener;
	}
	
	/**
	 * remove the listener (no callbacks)
	 */
	public void removeListener(){
		listener=null;
	}

	public ChatRoom getChatRoom(){
		return currentRoom;
	}
	
	public void resetChatRoom(){
		currentRoom=null;
	}

	/**
	 * Enqueue an action on the chat
	 * 
	 * @param cw - The action to queue for execution
	 * 
	 */

	public void enqueueAction(ChatWork cw){
		// Dropping pending work and the old room keeps the worker from polling or acting on the
		// previous room before the new one arrives.
		if(cw.code==DONEXT){//Action needs to reset everything
			worksToDo.removeAllElements();
			currentRoom=null; //Clear current info
		}
		worksToDo.add(cw);
		// notify must be called while holding the worker's monitor, and it cuts short the worker's
		// timed wait.
		synchronized (worker) {
			worker.notify();
		}
	}

	public void onCreate(){
		super.onCreate();
		binder= new MyBinder();
		worksToDo = new Vector<ChatWork>();
		threadGoOn=true;
		currentToken = getSharedPreferences("FlirtMapPref", 0).getString("SESSIONTOKEN", "");
		worker = new ChatThreadWorker();
		// Started last, because run reads the queue, flag and token set above.
		worker.start();
	}
	
	public void onDestroy(){
		binder=null;
		// Clearing the flag and waking the worker lets the loop end after its current cycle
		// instead of after a full wait.
		threadGoOn=false;
		synchronized (worker) {
			worker.notify();
		}
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * For DOGET, param is a message id as text; for DOSEND, param and text go to the send request;
	 * the other actions take param as given.
	 */
	public static class ChatWork{
		public int code;
		public String param;
		public String text;
		public ChatWork(int code,String param,String text){
			this.code=code;
			this.param=param;
			this.text=text;
		}
	}

	/**
	 * Thread that does the work for the chat service
	 */
	private class ChatThreadWorker extends Thread{

		public void run(){
			ChatWork currWork;
			while(threadGoOn){
				try{
					synchronized (this) {
						// Waits only when idle; it wakes on a timeout or a notify.
						if(worksToDo.isEmpty()&&threadGoOn)
							this.wait(WAITTIME);
					}
				}
				catch(Exception e){}
				// Still empty means the wait timed out with no new action, so this cycle is a
				// poll.
				if(worksToDo.isEmpty()&&threadGoOn){
					//Check if sessiontoken changed, this means the user logged on/off
					String t=getSharedPreferences("FlirtMapPref", 0).getString("SESSIONTOKEN", "");
					// A changed token with an open room closes the room through doExit.
					if(!currentToken.equals(t)&&(currentRoom!=null)){
						currentToken=t;
						currentRoom=null;
						doExit();
					}	
					if(currentRoom!=null){
						Log.e("CHATSERVICE","DOINGGET");
						if(currentRoom!=null){
							// Polls with the last known message id as the param.
							doGet(new ChatWork(DOGET,""+currentRoom.getLastMessageId(),""));
						}
					}
				}
				//One queued action per cycle
				if(worksToDo.size()>0){
					currWork =worksToDo.remove(0);
					switch(currWork.code){
					// Clears again, since actions may have been enqueued after enqueueAction's
					// reset.
					case DONEXT:
						currentRoom=null;
						worksToDo.removeAllElements();
						doNext(currWork);
						break;
					case DOEXIT:
						doExit();
						break;
					case DOGET:
						doGet(currWork);
						break;
					case DOSEND:
						doSend(currWork);
						break;
					case DOKICK:
						doKick(currWork);
						break;
					}
				}
			}
		}
		
		private void closeRoom(){
			currentRoom=null;
			worksToDo.removeAllElements();
		}
		
		/**
		 * Returns true when the merged room's message or user count differs from the previous
		 * room. Example: the old room has 10 messages and 3 users, and the fetch brings 2 messages
		 * and 3 users; the merged room has 12 messages, so the result is true. With no room open,
		 * both counts start at 0.
		 */
		private boolean mergeRooms(ChatRoom cr){
			boolean done=false;
			int currSize=0;
			int currUsers=0;
			if(currentRoom!=null){
				currSize=currentRoom.messages.size();
				currUsers=currentRoom.users.size();
				//Merge current messages with the fresh ones
				cr.messages.addAll(0,currentRoom.messages);
			}
			cr.orderMessages();
			currentRoom=cr;
			// Users come only from the fresh room, while messages are old plus new.
			if(cr.messages.size()!=currSize||cr.users.size()!=currUsers) done=true;
			return done;
		}
		
		/**
		 * Fetches messages using w.param and merges them as doGet does; exceptions are only
		 * logged, with no onError.
		 */
		private void doKick(ChatWork w){
			try{
				ChatRoom cr = new ChatRoom(Requests.doChatGetMessages(w.param, getApplicationContext()));
				boolean done=mergeRooms(cr);
				
				// An empty server code means success; the listener hears about a change only if
				// mergeRooms reported one.
				if(listener!=null&&cr.code.equals("")){
					if(done) listener.onChatRoomChanged(currentRoom);
				}
				else if(listener!=null) listener.onError(w.code,cr.code,cr.message);
			}
			catch(Exception e){
				Log.e("ERROR KICKING",e.toString());
			}
		}
		
		/**
		 * Sends the text and merges the returned room; onMessageSent fires only when the counts
		 * changed.
		 */
		private void doSend(ChatWork w){
			JSONObject json=null;
			try{
				json = Requests.doChatSendMessages(w.param,w.text, getApplicationContext());
				ChatRoom cr = new ChatRoom(json);
				boolean done=mergeRooms(cr);
				if(listener!=null&&cr.code.equals("")){
					if(done) listener.onMessageSent(currentRoom);
				}
				else if(listener!=null) listener.onError(w.code,cr.code,cr.message);
			}
			catch(Exception e){
				Log.e("ERROR GETTING MESSAGES THE ROOM",e.toString());
				// A local copy of the listener, so a concurrent removeListener cannot null it
				// between the check and the call.
				ChatStatesListener l=listener;
				if(l!=null)
					{
					// If a response arrived but parsing it failed, its code and message are
					// forwarded.
					if(json!=null) l.onError(w.code,json.optString("code"),json.optString("message"));
					else 	l.onError(w.code,"","");}
			}
		}
			
		private void doGet(ChatWork w){
			JSONObject json=null;
			try{
				json = Requests.doChatGetMessages(w.param, getApplicationContext());
				ChatRoom cr = new ChatRoom(json);
				boolean done=mergeRooms(cr);
				
				if(listener!=null&&cr.code.equals("")){
					if(done) listener.onChatRoomChanged(currentRoom);
				}
				else if(listener!=null) listener.onError(w.code,cr.code,cr.message);
			}
			catch(Exception e){
				Log.e("ERROR GETTING MESSAGES THE ROOM",e.toString());
				ChatStatesListener l=listener;
				if(l!=null){					
					if(json!=null)l.onError(w.code,json.optString("code"),json.optString("message"));
					else 	l.onError(w.code,"","");
				}
			}
		}
		
		/**
		 * Calls the server's next request with true, clears the room and tells the listener; on
		 * failure it reports onError with DOEXIT.
		 */
		private void doExit(){
			try{
				Requests.doChatNext(true, getApplicationContext());
				currentRoom=null;
				if(listener!=null)
					listener.onExitDone();
				// Also drops any queued actions.
				closeRoom();
			}
			catch(Exception e){
				Log.e("ERROR EXITING THE ROOM",e.toString());
				ChatStatesListener l=listener;
				if(l!=null)
					l.onError(DOEXIT,"","");}
		}
		
		
		/**
		 * Replaces the room without merging, so on success onChatRoomChanged always fires.
		 */
		private void doNext(ChatWork w){
			JSONObject json=null;
			try{
				 json = Requests.doChatNext(false, getApplicationContext());
				 Log.e("json",json.toString());
				ChatRoom cr = new ChatRoom(json);
				String t=getSharedPreferences("FlirtMapPref", 0).getString("SESSIONTOKEN", "");
				// Refreshing the token here keeps the next poll from treating the new room as a
				// login change.
				currentToken=t;
				currentRoom=cr;
				if(listener!=null&&cr.code.equals("")){
					listener.onChatRoomChanged(cr);
				}
				else if(listener!=null) listener.onError(w.code,cr.code,cr.message);
			}
			catch(Exception e){
				Log.e("ERROR GETTING THE ROOM",e.toString());
				ChatStatesListener l=listener;
				if(l!=null)
					{
					if(json!=null) l.onError(w.code,json.optString("code"),json.optString("message"));
					else 	l.onError(w.code,"","");}
			}
		}
	}
}
