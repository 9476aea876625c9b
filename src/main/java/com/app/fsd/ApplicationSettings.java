/*
 * Holds one shared settings object, whose server URL builds the API endpoints and whose about
 * text, view counter and new-tip list persist as one JSON object in a file. Load reads that file
 * into the fields. When no file exists yet, Load writes the current values with Save instead, so a
 * first launch leaves a file behind. Save always rewrites the whole file from the fields. Server
 * address, service keys and screen size are never written and come from the field initialisers on
 * each run.
 */
package com.app.fsd;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings: server addresses, keys of outside services and the state kept between
 * launches (about text, new daily tips, tip view counter), saved as JSON in the private "Data"
 * directory.
 */
public class ApplicationSettings {

	private static final String LOG_TAG = "FSD::ApplicationSettings";

	/**
	 * One object shared by the whole app; the tests build extra instances only to read back what
	 * was saved.
	 */
	public static ApplicationSettings instance = new ApplicationSettings();

	/**
	 * Partner id handed to the Pin It button.
	 */
	public static String fsdPinterestId = "fsd";

	/**
	 * Name of the file inside the private Data directory; getFile joins the two.
	 */
	private static String settingsFileName = "settings.dat";

	/**
	 * The app's server. The default is the stub server of stubs/ on this machine; a run may point
	 * it elsewhere with -Dfsd.server.url.
	 */
	public String serverUrl = System.getProperty("fsd.server.url", "http://127.0.0.1:8089");

	/**
	 * Period of the background sync in milliseconds, 1000 * 60 * 5 = five minutes.
	 */
	public int serviceSyncInterval = 1000 * 60 * 5;

	// Keys of outside services; no real key is known here.
	public String gcmSenserId = "fsd-gcm-sender";
	public String flurryApiKey = "fsd-flurry-key";
	public String facebookAppId = "fsd-facebook-app";
	public String twitterConsumerKey = "fsd-twitter-key";
	public String twitterConsumerSecret = "fsd-twitter-secret";
	public String twitterCallbackUrl = "oob";

	// The app's own social pages, linked in shared e-mails.
	public String fsdFacebook = "https://www.facebook.com/StyleFinderApp";
	public String fsdTwitter = "https://twitter.com/StyleFinderApp";
	public String fsdPinterest = "https://www.pinterest.com/StyleFinderApp";

	public String aboutText = "";

	public NewDailyTips newDailyTips = new NewDailyTips();

	private int dailyTipViewCounter = 0;

	/**
	 * Null until setScreenSize is first called; getScreenSize returns it as is.
	 */
	private Point screenSize = null;

	/**
	 * Ids of the daily tips marked new on the day dateId (FSDDate.nowToShortDateString).
	 */
	public static class NewDailyTips {
		public String dateId = "";
		public ArrayList<Integer> list = new ArrayList<Integer>();

		/**
		 * Duplicates are skipped, so each id appears at most once as long as ids enter only
		 * through this method.
		 */
		public void addNewDailyTip(int id) {
			if (!isDailyTipNew(id))
				list.add(id);
		}

		public boolean isDailyTipNew(int id) {
			return list.contains(id);
		}

		public void remove(int id) {
			// Integer.valueOf makes this remove the element equal to id. Passing the bare int
			// would pick the List.remove(int index) overload and remove by position instead.
			list.remove(Integer.valueOf(id));
		}
	}

	public void setScreenSize(int width, int height) {
		screenSize = new Point(width, height);
	}

	public Point getScreenSize() {
		return screenSize;
	}

	public void setDailyTipViewCounter() {
		dailyTipViewCounter++;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Paths are appended straight to serverUrl, so a serverUrl ending in a slash gives a double
	 * slash.
	 */
	public String getDailyTipsUrl() {
		return serverUrl + "/api/daily_tips";
	}

	/**
	 * One tip, answered as a single JSON object.
	 */
	public String getDailyTipsUrl(int id) {
		return getDailyTipsUrl() + "/" + id;
	}

	public String getAboutDataUrl() {
		return serverUrl + "/api/about";
	}

	public String getRegisterUrl() {
		return serverUrl + "/api/devices";
	}

	public String getUserInfoUrl() {
		return serverUrl + "/api/users";
	}

	private static File getFile(Context context) {
		// getDir creates the Data directory when it is missing, so only the file itself can be
		// absent.
		return new File(context.getDir("Data", Context.MODE_PRIVATE), settingsFileName);
	}

	public boolean exist(Context context) {
		return getFile(context).exists();
	}

	/**
	 * Saves the current values when nothing was saved yet; keeps them when the file cannot be read.
	 */
	public void Load(Context context) {
		File file = getFile(context);
		if (!file.exists()) {
			Save(context);
			return;
		}

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			StringBuilder json = new StringBuilder();
			String thisLine;
			while ((thisLine = br.readLine()) != null) {
				json.append(thisLine + "\n");
			}
			br.close();

			// Every key read below must be present. A missing one throws JSONException, which is
			// logged, and the fields assigned before it keep their new values.
			JSONObject jsonObj = new JSONObject(json.toString());
			aboutText = jsonObj.getString("aboutText");
			dailyTipViewCounter = jsonObj.getInt("dailyTipViewCounter");

			JSONObject jsonNew = jsonObj.getJSONObject("newDailyTips");
			newDailyTips.dateId = jsonNew.getString("dateId");
			// Clearing first keeps ids from an earlier Load or addNewDailyTip out of the result,
			// so the saved list replaces the one in memory: saved [3, 7] with [5] in memory gives
			// [3, 7].
			newDailyTips.list.clear();
			JSONArray jsonIds = jsonNew.getJSONArray("list");
			for (int i = 0; i < jsonIds.length(); i++) {
				newDailyTips.list.add(jsonIds.getInt(i));
			}
		} catch (IOException ex) {
			Log.e(LOG_TAG, "I/O Exception", ex);
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "JSONException", ex);
		}
	}

	public void Save(Context context) {
		try {
			JSONObject jsonNew = new JSONObject();
			jsonNew.put("dateId", newDailyTips.dateId);
			jsonNew.put("list", new JSONArray(newDailyTips.list));

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("aboutText", aboutText);
			jsonObj.put("dailyTipViewCounter", dailyTipViewCounter);
			jsonObj.put("newDailyTips", jsonNew);

			// false opens the file for overwriting, so each Save replaces the previous JSON
			// instead of appending to it.
			FileWriter file = new FileWriter(getFile(context), false);
			file.write(jsonObj.toString());
			file.flush();
			file.close();
		} catch (IOException ex) {
			Log.e(LOG_TAG, "I/O Exception", ex);
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "JSONException", ex);
		}
	}
}
