// Stand-in for the Facebook Android SDK 3 Response: carries the error of a stand-in Request, if any.
package com.facebook;

public class Response {

	private final FacebookException error;

	Response(FacebookException error) {
		this.error = error;
	}

	public FacebookException getError() {
		return error;
	}
}
