/*
 * Sends text, and optionally an image file, through ACTION_SEND to an installed app chosen by a
 * name fragment. Each method queries the PackageManager of the constructor's Activity for
 * ACTION_SEND handlers and keeps those whose lowercased package or activity name contains the
 * fragment. shareEmail and share start the first match themselves; find returns the matching
 * intents and findScalar picks one. share falls back to a system chooser when nothing matches.
 */
package com.app.fsd.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Sharing {

	private static final String LOG_TAG = "FSD::SocialNetworkSharing";
	
	private Activity activity;
	
	public Sharing(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Candidates come from an image/jpeg query, but the intent that is started is retyped
	 * text/plain. The fragment itself is not lowercased, so "Mail" never matches. Returns true
	 * once the first match is started, false when nothing resolves or nothing matches.
	 */
	public boolean shareEmail(String type, String subject, String message, File image) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		boolean found = false;
		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> resInfo = packageManager.queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains(type) ||
				    info.activityInfo.name.toLowerCase().contains(type) ) {
					share.setPackage(info.activityInfo.packageName);
					share.putExtra(Intent.EXTRA_EMAIL,   new String[]{"@"});
					share.putExtra(Intent.EXTRA_SUBJECT, subject );
					share.putExtra(Intent.EXTRA_TEXT,    Html.fromHtml( message ) );
					share.setType("text/plain");
					if(image!=null) {
						Uri imageUri =  Uri.fromFile(image);
						share.putExtra(Intent.EXTRA_STREAM, imageUri);
					}
					activity.startActivity(share);
					return true;
				}
			}

			if(!found) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * The query has no MIME type; each returned intent is text/plain, pinned to one matching
	 * package, and carries no extras. Returns null when nothing handles ACTION_SEND or an
	 * exception is caught, but an empty list when handlers exist and none match.
	 */
	public List<Intent> find(String nameApp) {
		try {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()){
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND); 
					targetedShare.setType("text/plain"); 
					if (info.activityInfo.packageName.toLowerCase().contains(nameApp) || 
							info.activityInfo.name.toLowerCase().contains(nameApp)){
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}
			}else{
				targetedShareIntents = null;
			}
			return targetedShareIntents;
		}catch(Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Turns both the null and the empty result of find into null; otherwise returns the first
	 * match in query order.
	 */
	public Intent findScalar(String nameApp) {
		List<Intent> intentList = find(nameApp);
		if(intentList==null || intentList.size()==0)
			return null;
		return intentList.get(0);
	}
	
	/**
	 * Only the first match is started. Returns true even when no activity resolved and nothing was
	 * started; returns false only after a caught exception.
	 */
	public boolean share(String nameApp, File imagePath, String textToShare) {
		try {

			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);

			share.setType("image/*");
			share.putExtra(Intent.EXTRA_TEXT, textToShare);

			List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);

			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND); 
		            targetedShare.setType("image/*");
					targetedShare.putExtra(Intent.EXTRA_TEXT, textToShare);
					targetedShare.putExtra("Caption", textToShare);
					if (info.activityInfo.packageName.toLowerCase().contains(nameApp) || 
							info.activityInfo.name.toLowerCase().contains(nameApp)){
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}

				if(targetedShareIntents.size()!=0) {
					Intent singleIntent = targetedShareIntents.get(0);
					singleIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
					singleIntent.putExtra("Caption", textToShare);
					if(imagePath!=null) {
						Uri uri = Uri.fromFile(imagePath);
						singleIntent.putExtra(Intent.EXTRA_STREAM, uri);
					}
					activity.startActivity(singleIntent);
				}
				else {
					Intent genericShareIntent = share;
					genericShareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
					genericShareIntent.putExtra("Caption", textToShare);
					if(imagePath!=null) {
						Uri uri = Uri.fromFile(imagePath);
						genericShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					}
					Intent chooserIntent = Intent.createChooser(genericShareIntent, "Select app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
					activity.startActivity(chooserIntent);	
				}
			}
			return true;
		}catch(Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return false;
	}
	
}
