// Stand-in for the Facebook Android SDK 3 GraphUser: a user known by id.
package com.facebook.model;

public interface GraphUser {
	String getId();
}
