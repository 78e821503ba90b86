/*
 * ServiceConnection that keeps the bound ChatService and, on connect, enqueues a DONEXT so a room
 * is requested when the service has none.
 */
package com.priverex.android.chat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Class that connects to the chat service
 */
public class ChatServiceConnection implements ServiceConnection{
	
	private ChatService serv;
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be the ChatService's MyBinder, which holds only when the service runs in
		// the same process.
		serv=((ChatService.MyBinder)service).getChatService();
		ChatRoom cr=serv.getChatRoom();
		if(cr==null) serv.enqueueAction(new ChatService.ChatWork(ChatService.DONEXT,"",""));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		serv=null;		
	}
	
	public ChatService getChatService(){
		return serv;
	}

}
