/*
 * Receives push messages and turns them into status-bar notifications. onMessage reloads the daily
 * tip list, checks that a referenced tip exists (fetching that tip alone if the list lacks it),
 * and only then posts a notification. A message without a tip id is notified as soon as the reload
 * ends, whatever its outcome. getNotificationActivity picks the screen a notification opens, and
 * onRegistered passes the new registration id on as a broadcast.
 */
package com.app.fsd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.utils.FSDDate;
import com.app.fsd.utils.FetchHandler;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	
    /**
     * Action and extra key of the broadcast sent from onRegistered, for receivers elsewhere in the
     * app.
     */
    public static final String FIELD_REGISTRATION_ID = "gcm_registration_id";
    public static final String ACTION_ON_REGISTERED = "com.app.fsd.ON_REGISTERED";
	private static final String LOG_TAG = "FSD::GCMIntentService";
    
    @Override
	protected void onError(Context context, String errorId) {
		Log.i(LOG_TAG, "GCMIntentService onError called: " + errorId);
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
	  	Bundle extras = intent.getExtras();
        final String message = extras.getString("message");
         
        String dailyTipIdString = extras.getString("daily_tip_id");
        int dailyTipId = 0;
        
        // A missing or empty "daily_tip_id" leaves the id at 0, which means the message refers to
        // no particular tip.
        if (dailyTipIdString != null && dailyTipIdString.length() != 0)
        	dailyTipId = Integer.parseInt(dailyTipIdString);
        
        // Final copy so the anonymous fetch handlers below can read the id.
        final int dailyTipId_ = dailyTipId;
        
        Log.i(LOG_TAG, "GCMIntentService onMessage called");
		Log.i(LOG_TAG, "Message is: " + message);
		intent.putExtra("EXIT", false);

		// The notification is posted from the reload's completion callback, so the list is
		// refreshed before any lookup; the success flag is not checked.
		DailyTipList.instance.Load(context, true, new FetchHandler() {
			@Override public void onStart() {}
			@Override public void onEnd(boolean success, Object object) {
				if (dailyTipId_ != 0)
		        {
		        	DailyTip dayliTip = DailyTipList.instance.getDailyTipById(dailyTipId_);
			        if (dayliTip == null) {
				        // A tip absent from the reloaded list is fetched alone; if it still cannot
				        // be found, no notification is posted.
				        DailyTipList.instance.LoadDayliTyp(context, new FetchHandler() {
							@Override public void onStart() {}
							@Override
							public void onEnd(boolean success, Object object) {
								DailyTip dayliTip = DailyTipList.instance.getDailyTipById(dailyTipId_);
						        if (dayliTip != null)
						        	generateNotification(context, message, dailyTipId_); //if dayliTip was found
							}
				        }, dailyTipId_);
			        } else
			        	generateNotification(context, message, dailyTipId_);
		        }
		        else
		        	generateNotification(context, message, dailyTipId_);
			}
		});
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(LOG_TAG, "GCMIntentService onRegistered called");
		Log.i(LOG_TAG, "Registration id is: " + registrationId);

        Intent intent = new Intent(ACTION_ON_REGISTERED);
        intent.putExtra(FIELD_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(LOG_TAG, "GCMIntentService onUnregistered called");
		Log.i(LOG_TAG, "Registration id is: " + registrationId);
	}
	
	private static void generateNotification(Context context, String message, int dailyTipId) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
         
        // A notification with a tip id opens DailyTipActivity for that tip. Without an id it opens
        // IntroActivity when the first listed tip is for today, and DailyTipListActivity
        // otherwise.
        Intent notificationIntent = getNotificationActivity(context, dailyTipId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
         
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so tapping opens the most recent target.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 
        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message).setWhen(when)
                .setContentTitle(title).setContentText(message).setContentIntent(intent).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;         
        notification.defaults |= Notification.DEFAULT_SOUND;
        // Every notification uses id 0, so a new message replaces the previous one in the status
        // bar.
        notificationManager.notify(0, notification);     
    }
	
	private static Intent getNotificationActivity(Context context, int dailyTipId) {
		
		if (dailyTipId != 0) {
			Intent intent = new Intent(context, DailyTipActivity.class);
			intent.putExtra("dailyTipId", dailyTipId);
			return intent;
		}
		else if (DailyTipList.instance != null && DailyTipList.instance.size() != 0) {
            DailyTip dtip = DailyTipList.instance.get(0);
	
            if(FSDDate.isDailyTipForCurrentDate(dtip.getDayOfDaily())) {
            	return new Intent(context, IntroActivity.class);
            }
		}
		return new Intent(context, DailyTipListActivity.class);
	} 
}
