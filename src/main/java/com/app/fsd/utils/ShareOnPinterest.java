/*
 * Keeps an activity, a message and an image file, and on share hands them to Sharing with the
 * "pinterest" target.
 */
package com.app.fsd.utils;

import android.app.Activity;

import java.io.File;

public class ShareOnPinterest {

	private Activity activity = null;
	
	private String messageToPost = null;
	
	private File imageFile = null;
	
	public ShareOnPinterest(final Activity activity, final String messageToPost, final File imageFile) {
		this.activity = activity;
		
		this.messageToPost = messageToPost;
		this.imageFile = imageFile;
	}
	
	public void share() {
		final Sharing sharing = new Sharing(this.activity);
		sharing.share("pinterest", this.imageFile, this.messageToPost);
	}
}
