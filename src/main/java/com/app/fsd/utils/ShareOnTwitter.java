/*
 * Opens TweetToTwitterActivity with the message and image passed as the "message" and "image"
 * extras. The Twitter consumer key, consumer secret and callback URL are read from
 * ApplicationSettings when the class loads.
 */
package com.app.fsd.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.app.fsd.ApplicationSettings;

public class ShareOnTwitter {

	private static final String LOG_TAG = "FSD::ShareOnTwitter";
	
	// Constants
	public static int TWITTER_AUTH;
	public static final String CONSUMER_KEY = ApplicationSettings.instance.twitterConsumerKey;
	public static final String CONSUMER_SECRET = ApplicationSettings.instance.twitterConsumerSecret;
	public static final String CALLBACK_URL = ApplicationSettings.instance.twitterCallbackUrl;
	
	private Activity activity = null;
	
	private String messageToPost = null;
	private String imageToPost = null;
	
	@SuppressLint("NewApi")
	public ShareOnTwitter(final Activity activity, final String messageToPost, final String imageToPost) {
		
		this.activity = activity;
		
		this.messageToPost = messageToPost;
		this.imageToPost = imageToPost;
		
		// allow network operations on the main thread
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		      // On API levels above Gingerbread, the current thread's policy is replaced with one
		      // that permits everything, so network access on that thread is no longer flagged.
		      // This lasts for the whole thread, beyond this object.
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		 }
	}
	
	public void share() {
		// TweetToTwitterActivity receives the message and image under these extra keys.
		Intent i = new Intent(this.activity, TweetToTwitterActivity.class);
		i.putExtra("message", messageToPost);
		i.putExtra("image", imageToPost);
		this.activity.startActivity(i);
	}
}
