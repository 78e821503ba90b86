/*
 * Builds a chat room from its JSON object: metadata, message list, user list and optional owner.
 * Messages are parsed one by one, and any that fail are skipped. The list is then sorted by
 * message id so consumers can index it in order. getLastMessageId reports the highest id present.
 */
package com.priverex.android.chat;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom {
	public Date creationDate;
	public int totAvailableUsers;
	public Vector<ChatMessage> messages;
	public int guest;
	public int roomId;
	public String code;
	public String message;
	public String roomName; 
	public Vector<ChatUser> users;
	public ChatUser owner;
	
	public ChatRoom(JSONObject room) throws JSONException {
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			String creation=room.getString("creationDate");
			this.creationDate=format.parse(creation);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.totAvailableUsers=room.getInt("totAvailableUsers");
		JSONArray mess=room.getJSONArray("messages");
		this.messages=new Vector<ChatMessage>(mess.length());
		for(int i=0; i < mess.length(); i++){
			// A malformed message is logged and skipped, so messages may be shorter than the JSON
			// array; a malformed user instead throws out of the constructor.
			try {
				this.messages.add(new ChatMessage(mess.getJSONObject(i)));
			} catch (JSONException e) {
				Log.e("CHATROOM", "CREATION OF MESSAGE "+i+" FAILED "+e.toString());
			}
		}
		this.guest=room.getInt("guest");
		this.roomId=room.getInt("roomId");
		// optString keeps code and message non-null when the keys are absent.
		this.code=room.optString("code");
		this.message=room.optString("message");
		JSONArray u=room.getJSONArray("users");
		this.users=new Vector<ChatUser>(u.length());
		for(int i=0; i < u.length(); i++){
			this.users.add(new ChatUser(u.getJSONObject(i)));
		}
		// owner is null when the JSON has no owner object.
		JSONObject o=room.optJSONObject("owner");
		if(o!=null){
			owner=new ChatUser(o);
		}else{
			owner=null;
		}
		// Sorting runs last, so messages is ordered as soon as construction returns.
		orderMessages();
	}
	
	/**
	 * Orders by absolute messageId, ascending; the sign is ignored, so ids -5 and 3 sort as 3, -5
	 * and equal magnitudes compare as 0.
	 */
	class Comparer implements Comparator{
		public int compare(Object o1, Object o2) {
			int c1Id=((ChatMessage)o1).messageId;
			int c2Id=((ChatMessage)o2).messageId;
			if(Math.abs(c1Id)-Math.abs(c2Id)>0){
				return 1;
			}else if(Math.abs(c1Id)-Math.abs(c2Id)<0){
				return -1;
			}else{
				return 0;
			}
		}
	}
	
	
	public void orderMessages(){
		Collections.sort(messages,new Comparer());
	}
	
	/**
	 * Returns the largest messageId as text, starting from 0, so an empty room or all-negative ids
	 * give "0"; it scans every element because the sort order is by magnitude.
	 */
	public String getLastMessageId(){
		int max=0;
		for(int i=0; i < messages.size(); i++){
			if(messages.elementAt(i).messageId>max){
				max=messages.elementAt(i).messageId;
			}
		}
		return max+"";
	}
	
}
