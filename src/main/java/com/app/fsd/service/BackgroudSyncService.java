/*
 * Runs a repeating background timer that, when the device is online, refreshes the daily tip list
 * from the web and downloads the about text into the app settings. Each onStart reads an optional
 * "syncInterval" extra, cancels any earlier timer and schedules a new one, so repeated starts
 * replace the schedule instead of stacking it. The first run waits 45 seconds, and later runs
 * follow every sync interval. The static isStarted flag is set on start and cleared in onDestroy,
 * which also cancels the timer. Both downloads run one after the other on the single thread of
 * java.util.Timer, never on the main thread.
 */
package com.app.fsd.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.app.fsd.ApplicationSettings;
import com.app.fsd.InternetConnectionStatus;
import com.app.fsd.WebClient;
import com.app.fsd.WebResponse;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.utils.FetchHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroudSyncService extends Service
{
    /**
     * Other classes can read this; it is true from the first onStart until onDestroy.
     */
    public static boolean isStarted = false;

    private static final String LOG_TAG = "FSD::BackgroudSyncService";

    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes. A "syncInterval" extra replaces this value.
     */
    private int syncInterval = 1000 * 60 * 5;
    /**
     * Delay before the first run: 1000 * 45 = 45000 ms, whatever the sync interval is.
     */
    private int delayInterval = 1000 * 45;

    /**
     * Null before the first start and after destroy; each onStart replaces it.
     */
    private Timer serviceTimer = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onDestroy()
    {
        if (serviceTimer != null)
        {
            // Cancel stops future runs, purge drops the cancelled tasks, and clearing the field
            // lets a later onStart begin from an empty state.
            serviceTimer.cancel();
            serviceTimer.purge();
            serviceTimer = null;
        }

        isStarted = false;
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
        if (intent != null)
        {
            Bundle extras = intent.getExtras();

            if (extras != null)
            {
                // When the extra is missing, the current value is kept, so an interval passed once
                // stays in effect for later starts of this instance.
                syncInterval = extras.getInt("syncInterval", syncInterval);
            }
        }

        // The old timer is cancelled first so that two timers never sync in parallel; a cancelled
        // Timer cannot schedule again, so a new one is always created.
        if (serviceTimer != null)
        {
            serviceTimer.cancel();
        }
        serviceTimer = new Timer();

        serviceTimer.schedule(new TimerTask()
        {
            public void run()
            {
                // When offline, the whole cycle is skipped and the next try comes one interval
                // later.
                if (InternetConnectionStatus.getInstance(getApplicationContext())
                        .isOnline(getApplicationContext()))
                {
                    downloadNewData();
                    downloadAboutData();

                    System.gc();
                }
            }
        }, delayInterval, syncInterval);

        isStarted = true;
    }

    private void downloadNewData()
    {
        // Only refreshes a list that already holds tips; an empty list is never filled from here.
        if (DailyTipList.instance.size() != 0)
        {
            // Both callbacks are empty, so the outcome of the update is ignored by this service.
            DailyTipList.instance.UpdateFromWeb(getApplicationContext(), new FetchHandler()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onEnd(boolean success, Object data)
                {
                }
            });
        }
    }

    private void downloadAboutData()
    {
        // A null response ends the method without logging or changing the stored text.
        WebResponse r = WebClient.executeHttpGet(ApplicationSettings.instance
                .getAboutDataUrl(), null);

        if (r != null)
        {
            StatusLine status = r.getStatusLine();

            // Any status other than 200 logs the code and body and leaves the saved about text
            // unchanged.
            if (status.getStatusCode() != HttpStatus.SC_OK)
            {
                Log.e(LOG_TAG, "Status: " + status.getStatusCode());

                String responseString = r.getData();
                Log.e(LOG_TAG, "Message: " + responseString);
            }
            else
            {
                String jsonString = r.getData();

                if (jsonString != null && jsonString.length() != 0)
                {
                    try
                    {
                        JSONObject json = new JSONObject(jsonString);
                        // A missing "about_us" key throws JSONException, which is logged below.
                        String abutUs = (String) json.get("about_us");

                        // An empty text keeps the previously saved about text.
                        if (abutUs.length() != 0)
                        {
                            ApplicationSettings.instance.aboutText = abutUs;
                            // Persists the settings so the new text outlives the process.
                            ApplicationSettings.instance.Save(getApplicationContext());
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e(LOG_TAG, "Message: ", e);
                    }
                }
            }
        }
    }
}
