/*
 * Holds the JSON text of daily tips, either given directly or read from a private data file, and
 * can write it back with Save. parseDailyTips turns that text into DailyTip objects with their
 * products attached. Image paths in the JSON are relative and get serverUrl prefixed. For each
 * image, the variant matching the screen height is chosen. The data file location is resolved once
 * from the first Context given and then cached for all instances.
 */
package com.app.fsd.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.app.fsd.entities.DailyTip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FSDJSON {

	private static final String LOG_TAG = "FSD::FSDJSON";
	
	/**
	 * Raw JSON array text. It is null when the cached file was missing or unreadable, and
	 * parseDailyTips then returns an empty list.
	 */
	private String json = null;
	
	/**
	 * Prefix that getFullUrl puts before every relative image path.
	 */
	private String serverUrl = null;
	
	/**
	 * Only its y value is used, to choose the image size; a null value keeps each image's default
	 * url.
	 */
	private Point screenSize = null;
	
	private static String dataFileName = "dailytips.dat";
	
	/**
	 * Static, so the directory from the first Context passed to getFilePath is reused by every
	 * later call.
	 */
	private static File privateDir = null;
	
	public FSDJSON(final String json, final String serverUrl, final Point screenSize) {
		this.json = json;
		this.serverUrl = serverUrl;
		this.screenSize = screenSize;
	}
	
	public FSDJSON(final Context context, final String serverUrl, final Point screenSize) {
		this.json = null;
		
		try {
			// When the file does not exist, json stays null rather than empty.
			File f = new File(FSDJSON.getFilePath(context));
			if (f.exists()) {
				FileReader fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				StringBuilder json = new StringBuilder();
				String thisLine;
				while ((thisLine = br.readLine()) != null) { // while loop begins here
					// readLine strips line endings, so a newline is appended again after each
					// line.
					json.append(thisLine + "\n");
				} // end while
				br.close();
				this.json = json.toString();
			}
		}
		catch (Exception e) { //catch exception if any
			// Any read failure leaves json null instead of holding partial text.
			Log.e(FSDJSON.LOG_TAG, e.getMessage());
			this.json = null;
		}
		
		this.serverUrl = serverUrl;
		this.screenSize = screenSize;
	}
	
	public void Save(final Context context) {
		try {
		    FileWriter file = new FileWriter(FSDJSON.getFilePath(context), false);
		    
		    // The writer was opened with append false, so the held text replaces the whole
		    // previous file.
		    file.write(this.json);
		 
		    file.flush();
		    file.close();
		 
		} catch (IOException e) {
		    Log.e(FSDJSON.LOG_TAG, "I/O Exception", e);
		}
	}
	
	public static String getFilePath(final Context context) {
		
		// Lazily resolves the private "Data" directory on the first call.
		if (FSDJSON.privateDir == null)
			FSDJSON.privateDir = context.getDir("Data", Context.MODE_PRIVATE);
		
		String location = FSDJSON.privateDir.getAbsolutePath();
		// Adds a separator only when one is missing, so the file name is never joined twice or
		// without a slash.
		if (!location.endsWith(File.separator)) {
			location += File.separator;
		}
		
		return location + FSDJSON.dataFileName;
	}
	
	public ArrayList<DailyTip> parseDailyTips() {

		final ArrayList<DailyTip> listDailyTips = new ArrayList<DailyTip>();
		if (this.json == null || this.json.length() == 0)
			return listDailyTips;
		
		try {
			
			JSONArray mainArray = new JSONArray(this.json);
			
			for (int i = 0; i < mainArray.length(); i++) {
				
				JSONObject objDailyTip = mainArray.getJSONObject(i);
				
				// getInt and getString throw JSONException when a key is missing. That ends the
				// loop, so the returned list holds only the tips before the failing element.
				int id = objDailyTip.getInt("id");
				
				boolean isLast = false;
				// is_last is optional. Its text form goes through Boolean.valueOf, so true or
				// "TRUE" gives true and anything else gives false.
				if (objDailyTip.has("is_last"))
					isLast = toBoolean(objDailyTip.get("is_last"));
				
				String category = objDailyTip.getString("category");
				
				String headline = objDailyTip.getString("headline");
				String description = objDailyTip.getString("description");
				
				String dayOfDaily = objDailyTip.getString("time_of_tip");
				String pinterestUrl = objDailyTip.getString("url");
				String updatedAt = objDailyTip.getString("updated_at");
				String createdAt = objDailyTip.getString("created_at");
				
				JSONObject objIlustration = objDailyTip.getJSONObject("daily_tip_image");
				// The screen-sized url is used for the main illustration, and the thumb always
				// comes from the same image object's thumb entry.
				String ilustration = getUrlByScreenSize(this.screenSize, objIlustration);
				
				JSONObject objIlustrationThumb = objIlustration.getJSONObject("thumb");
				String ilustrationThumb = getFullUrl(objIlustrationThumb.getString("url"));
				
				final DailyTip dailyTip = new DailyTip(	id, headline, description, ilustration, ilustrationThumb, 
														dayOfDaily, category, isLast, pinterestUrl, 
														updatedAt, createdAt);
				
				final JSONArray objProducts = objDailyTip.getJSONArray("products");
				for (int p = 0; p < objProducts.length(); p++) {
					final JSONObject objProduct = objProducts.getJSONObject(p);
				
					// The tip's local variables are reused for product fields. The tip was already
					// built, so reassigning them does not change it.
					id = objProduct.getInt("id");
					String name = objProduct.getString("name");
					description = objProduct.getString("description");
					int dailyTipId = objProduct.getInt("daily_tip_id");
					createdAt = objProduct.getString("created_at");
					
					Double price = toDouble(objProduct.get("price"));
					String eshopURL = objProduct.getString("eshop_url");
					
					objIlustration = objProduct.getJSONObject("product_image");
					ilustration = getUrlByScreenSize(this.screenSize, objIlustration);
					
					objIlustrationThumb = objIlustration.getJSONObject("thumb");
					ilustrationThumb = getFullUrl(objIlustrationThumb.getString("url"));
					
					dailyTip.addProduct(id, dailyTipId, name, description, 
							ilustration, ilustrationThumb, 
							price, eshopURL, 
							createdAt);
				}
				
				listDailyTips.add(dailyTip);
			}
		} catch (JSONException e) {
			Log.e("FSDJSON", "parseDailyTips:" + e.toString());
			e.printStackTrace();
		}
		
		return listDailyTips;
	}
	
	private String getFullUrl(final String url) {
		// org.json returns the text "null" for a JSON null, so that case is treated like a missing
		// path and gives null with no server prefix.
		if (url == null || url.length() == 0 || url.equals("null"))
			return null;
		
		return this.serverUrl + url;
	}
	
	private Double toDouble(final Object obj) {
		if (obj == null)
			return 0d;
		
		Double d = 0d;
		try {
			// Parsing the text form accepts both numbers and numeric strings; for example, "12.5"
			// gives 12.5.
			d = Double.valueOf(obj.toString());
		}
		catch (Exception e) {
			d = 0d;
		}
		return d;
	}
	
	private Boolean toBoolean(final Object obj) {
		if (obj == null)
			return false;
		
		Boolean b = false;
		try {
			b = Boolean.valueOf(obj.toString());
		}
		catch (Exception e) {
			b = false;
		}
		return b;
	}
	
	private String getUrlByScreenSize(final Point screenSize, final JSONObject objIlustration) throws JSONException {
		String ilustration = getFullUrl(objIlustration.getString("url"));
		// Buckets by screen height. For example, y = 800 selects wvga800 and y = 855 selects wxga.
		if (screenSize != null) {
			
			/*
			 * device_type hvga (<= 480px)
			 * device_type wvga800 (481 to 800px)
			 * device_type wvga854 (801 to 854px)
			 * device_type wxga (>854px)
			 */
			
			String sizeKey = "";
			
			// hvga (<= 480px)
			if (screenSize.y <= 480)
				sizeKey = "hvga";
			
			// wvga800 (481 to 800px)
			if (screenSize.y > 480 && screenSize.y <= 800)
				sizeKey = "wvga800";
			
			// wvga854 (801 to 854px)
			if (screenSize.y > 800 && screenSize.y <= 854)
				sizeKey = "wvga854";
			
			// wxga (>854px)
			if (screenSize.y > 854)
				sizeKey = "wxga";
			
			// The four ranges cover every int value of y, so a key is always chosen once
			// screenSize is non-null.
			if (sizeKey != null && sizeKey.length() != 0) {
				
				// A missing size entry throws JSONException out to parseDailyTips. A size url that
				// is empty or "null" keeps the default url.
				String currIlustration = getFullUrl(objIlustration.getJSONObject(sizeKey).getString("url"));
				if (currIlustration != null && currIlustration.length() != 0)
					ilustration = currIlustration;
			}
		}
		return ilustration;
	}
}
