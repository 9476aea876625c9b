/*
 * Posts a photo with a text caption to the user's Facebook photos through the Facebook SDK. The
 * constructor restores a saved token and expiry from private preferences. share uploads straight
 * away when that session is valid; otherwise it opens the login dialog, whose completion saves the
 * new credentials and then uploads. Uploads run in PostToWallTask off the UI thread and report
 * through FetchHandler, which shows a toast. A rejected token sends the user back to login once.
 * getUserInfo fetches the "me" profile the same way.
 */
package com.app.fsd.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.app.fsd.ApplicationSettings;
import com.app.fsd.R;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import org.json.JSONObject;

public class ShareOnFacebook {

	// The user's credentials are stored in the preferences with the key "facebook-credentials".
		private static final String KEY = "facebook-credentials";

		// The access token is saved as "fb_access_token" in the credentials preferences.
		private static final String TOKEN = "fb_access_token";

		// As with the access token, we also store it's expiration date.
		// The expiration date is as well saved as "fb_expires_in" in the credentials preferences.
		private static final String EXPIRES = "fb_expires_in";

		/**
		 * Read once, when the class loads, from ApplicationSettings.instance.
		 */
		private static final String APP_ID = ApplicationSettings.instance.facebookAppId;

		/**
		 * Requested every time the login dialog is shown.
		 */
		private static final String[] PERMISSIONS =
			new String[] {"publish_stream", "email", "read_friendlists"};

	private static final String LOG_TAG = "FSD::ShareOnFacebook";
	
	private Activity activity = null;
	private Facebook facebook = null;
	
	private String message = null;
	private String caption = null;
	private String description = null;
	private String linkName = null;
	private String link = null;
	private String imageUrl = null;
	/**
	 * When this is non-null, these bytes are uploaded instead of imageUrl.
	 */
	private byte[] imageData = null;
	
	public ShareOnFacebook(final Activity activity, final String message, final String caption, final String description,
			final String link, final String linkName, final String imageUrl, final byte[] imageData) {
		
		this.activity = activity;
		
		this.message = message;
		this.caption = caption;
		this.description = description;
		this.link = link;
		this.linkName = linkName;
		this.imageUrl = imageUrl;
		this.imageData = imageData;
		
		this.facebook = new Facebook(APP_ID);
		// Loads the stored token so that share can skip the login dialog while the token is still
		// valid.
		restoreCredentials(this.facebook);
	}
	
	public void share() {

		if (!this.facebook.isSessionValid()) {
			loginAndPostToWall();
		}
		else {
			
			// request handler
			final FetchHandler handler = new FetchHandler() {
				@Override
				public void onStart() {
				}
				
				@Override
				public void onEnd(final boolean res, final Object obj) {
					// PostToWallTask passes a non-empty obj only for an OAuthException response.
					// So a rejected token leads to a fresh login, after which LoginDialogListener
					// retries the post.
					if (obj == null || obj.toString().length() == 0)
					{
						CharSequence strMsg = res ?
								getResourceText(R.string.message_productsharedonfacebook) :
								getResourceText(R.string.message_productsharedonfacebook_failed);
						showToast(strMsg.toString());
					}
					else
						loginAndPostToWall();
		        }
			};
			
			// execute the task with callback
			new PostToWallTask(this.activity, handler).execute();
		}
	}
	
	private boolean saveCredentials(Facebook facebook) {
		// Uses the private preferences file named by KEY; commit writes synchronously and reports
		// whether the write succeeded.
		SharedPreferences.Editor editor = this.activity.getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());
		return editor.commit();
	}
	
	private boolean restoreCredentials(Facebook facebook) {
		SharedPreferences sharedPreferences = this.activity.getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// When nothing was saved, the values fall back to a null token and zero expiry.
		facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
		facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
		return facebook.isSessionValid();
	}
	
	@SuppressWarnings("deprecation")
	private void loginAndPostToWall() {
		// The result arrives asynchronously in LoginDialogListener rather than as a return value.
		this.facebook.authorize(this.activity, PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
	}
	
	// to share one image and a status message 
	private String postToWall(final String message, final String caption, final String description, 
			final String link, final String linkName, final String imageUrl, final byte[] imageData) {
		
		String response = null;
		Bundle parameters = new Bundle();
		
		// The visible text is sent as the name parameter: message, description and link joined by
		// CRLF.
		parameters.putString("name", message + "\r\n" + description + "\r\n" + link);
		
		// Raw bytes take precedence; otherwise the picture parameter carries the image URL string.
		if (imageData != null)
			parameters.putByteArray("picture", imageData);
		else
			parameters.putString("picture", imageUrl);
	
		try {
			
			// The reply to this request is discarded, and only the me/photos POST response is
			// returned.
			this.facebook.request("me");
			
			// This call blocks the calling thread, which here is the AsyncTask worker. Any
			// exception leaves response null.
			response = this.facebook.request("me/photos", parameters, "POST");
			
			Log.d(LOG_TAG, "got response: " + response);
		}
		catch (Exception e) {
			// The catch runs on the worker thread, so the toast is posted to the UI thread.
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					showToast("Failed to post to wall!");
				}
			});
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Shows a progress dialog during the upload, then maps the raw response text to
	 * handler.onEnd(success, obj) on the UI thread.
	 */
	private final class PostToWallTask extends AsyncTask<String, Void, String> {

		private ProgressDialog pDialog = null;
		private Activity activity = null;
		private FetchHandler handler = null;

	    public PostToWallTask(final Activity activity, final FetchHandler handler) {
	    	this.activity = activity;
	    	this.handler = handler;
	    	this.pDialog = new ProgressDialog(this.activity);	
	    }
	    
		@Override
		protected void onPreExecute() {
			this.pDialog.setMessage(this.activity.getResources().getText(R.string.please_wait));
			this.pDialog.show();
		}
		
	    /**
	     * Reads the outer instance's share fields, so the urls argument plays no part.
	     */
	    protected String doInBackground(String... urls) {
	    	return postToWall(message, caption, description, link, linkName, imageUrl, imageData);
	    }

	    protected void onPostExecute(String response) {
	    	// close pDialog
			if (this.pDialog.isShowing())
				this.pDialog.dismiss();

			// the request failed and left no response
			if (response == null) {
				if (this.handler != null)
					handler.onEnd(false, null);
				return;
			}
			
			// Failure with the "OAuthException" marker lets the caller tell an expired or rejected
			// token apart from other failures.
			if (response.contains("OAuthException")) {
				if (this.handler != null)
					handler.onEnd(false, "OAuthException");
			}
			else {
				try {
					JSONObject objResponse = Util.parseJson(response);
					// A post counts as successful only when the parsed JSON has a non-null id, as
					// in {"id":"123"}.
					if (!objResponse.isNull("id")) {
						handler.onEnd(true, null);
					}
					else {
						if (this.handler != null)
							handler.onEnd(false, null);
					}
				}
				// callback - error
				catch (FacebookError e) {
					Log.e(LOG_TAG, e.getMessage(), e);
					if (this.handler != null)
						handler.onEnd(false, null);
				}
				catch (Exception e) {
					showToast("Failed to post to wall!");
					if (this.handler != null)
						handler.onEnd(false, null);
					e.printStackTrace();
				}
			}
	    }
	}
	
	/**
	 * Calls onStart before the request. It then reports onEnd(true, json) when the "me" reply
	 * parsed, and onEnd(false, null) when it did not.
	 */
	private final class GetUserInfoTask extends AsyncTask<String, Void, JSONObject> {

		private Activity activity = null;
		private FetchHandler handler = null;

	    public GetUserInfoTask(final Activity activity, final FetchHandler handler) {
	    	this.activity = activity;
	    	this.handler = handler;
	    }
	    
		@Override
		protected void onPreExecute() {
			if (this.handler != null)
				this.handler.onStart();
		}
		
	    protected JSONObject doInBackground(String... urls) {
	    	JSONObject json = null;
	    	try {
	    		String userInfo = facebook.request("me");
				Log.d(LOG_TAG, "got response: " + userInfo);
				json = Util.parseJson(userInfo);
				
				Log.i(LOG_TAG, json.toString());
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			}

	    	return json;
	    }

	    protected void onPostExecute(JSONObject userInfo) {
	    	if (this.handler != null)
				this.handler.onEnd((userInfo != null), userInfo);
	    }
	}
	
	/**
	 * The handler may be null, and its callbacks run on the UI thread.
	 */
	public void getUserInfo(FetchHandler handler) {
		// execute the task with callback
		new GetUserInfoTask(this.activity, handler).execute();
	}
	
	class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {

			// Saving first means later instances restore this token in their constructor.
			saveCredentials(ShareOnFacebook.this.facebook);
			
			// request handler
			final FetchHandler handler = new FetchHandler() {
				@Override
				public void onStart() {
				}
				
				@Override
				public void onEnd(final boolean res, final Object obj) {
					// Unlike the handler in share, this one never starts another login, so a
					// repeated OAuth failure only shows the failure message instead of looping.
					CharSequence strMsg = res ?
							getResourceText(R.string.message_productsharedonfacebook) :
							getResourceText(R.string.message_productsharedonfacebook_failed);
					showToast(strMsg.toString());
				}
			};

			// execute the task with callback
			new PostToWallTask(ShareOnFacebook.this.activity, handler).execute();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			showToast("Authentication with Facebook failed!");
		}

		@Override
		public void onError(DialogError error) {
			showToast("Authentication with Facebook failed!");
		}

		@Override
		public void onCancel() {
			showToast("Authentication with Facebook cancelled!");
		}
	}

	private CharSequence getResourceText(final int id) {
		// Resolves a string resource through the activity's base context.
		return this.activity.getBaseContext().getResources().getText(id);
	}
	
	private void showToast(String message) {
		Toast.makeText(this.activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
}
