/*
 * Builds a Vector of Message objects from a JSON array, one per element, in array order.
 */
package com.priverex.android.messages;

import java.text.SimpleDateFormat;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class Conversation {

	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	public Vector<Message> mConversation = new Vector<Message>();

	public Conversation(JSONArray conversation) {
		for (int i = 0; i < conversation.length(); i++) {
			try {
				// An element that raises JSONException is printed and skipped.
				mConversation.add(new Message(conversation.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
