// Stand-in for the Facebook Android SDK's Util: parses a Graph response body.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Throws FacebookError when the body is "false" or carries an "error" object.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.trim().equals("false")) {
			throw new FacebookError("request failed");
		}
		// Unlike the SDK, a body of true is not turned into an object first, so here it throws
		// JSONException.
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			throw new FacebookError(error.optString("message", error.toString()));
		}
		return json;
	}
}
