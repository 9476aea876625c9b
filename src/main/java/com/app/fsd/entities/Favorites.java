/*
 * Keeps the user's saved products and daily tips in memory in one shared instance and mirrors them
 * to a JSON file in the app's private "Data" directory. Each add that changes the lists, and each
 * remove, rewrites the whole file through Save. Load clears memory and rebuilds it from the file,
 * writing an empty file first when none exists. Duplicates are detected by id; lookups by hash
 * code match the identity hash of the exact instances held here. Until Load runs, both lists are
 * empty.
 */
package com.app.fsd.entities;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favorites {
	/**
	 * The shared store; its lists stay empty until Load runs.
	 */
	public static Favorites instance = new Favorites();
	
	/**
	 * Cached on the first getFilePath call, so later calls use that directory whatever context
	 * they pass.
	 */
	private static File privateDir = null;
	private static String favoritesFileName = "favorites.dat";
	
	private JSONObject jsonObj = null;
	private ProductList products = new ProductList();
	private DailyTipList dailyTips = new DailyTipList();
	
	// Favorites util functions
	
	public static String getFilePath(Context context)
	{
		if (privateDir == null)
		{
			privateDir = context.getDir("Data", Context.MODE_PRIVATE);
		}
		String location = privateDir.getAbsolutePath();
		// Adds a separator only when one is missing, so the result is always
		// "<dir>/favorites.dat".
		if (!location.endsWith(File.separator))
			location += File.separator;
		return location + favoritesFileName;
	}

	public void add(ShareEntity shareEntity, Context context) {
		if (shareEntity != null) {
			// A ShareEntity built by its constructors holds only one of the two, so at most one
			// branch runs.
			if ( shareEntity.getProduct() != null )
				add( shareEntity.getProduct(), context);
			if ( shareEntity.getDailyTip() != null )
				add( shareEntity.getDailyTip(), context);
		}
	}

	public void add(Product product, Context context) {
		// Matching is by id: adding a second object with the same id neither changes the list nor
		// rewrites the file.
		if ( !contains( product ) ) {
			products.add(product);
			Save(context);
		}
	}

	public void add(DailyTip dailyTyp, Context context) {
		if ( !contains( dailyTyp ) ) {
			dailyTips.add(dailyTyp);
			Save(context);
		}
	}
	
	public boolean contains(ShareEntity shareEntity) {
		boolean contains = false;
		if (shareEntity != null) {
			// The product is checked first; the tip is checked only when there is no product.
			if ( shareEntity.getProduct() != null )
				contains = contains( shareEntity.getProduct() );
			else if ( shareEntity.getDailyTip() != null )
				contains = contains( shareEntity.getDailyTip() );
		}
		return contains;
	}
	
	public boolean contains(Product product) {
		boolean contains = false;
		for (int i = 0; i < products.size(); i++) {
			Product p = products.get(i);
			if ( p.getId() == product.getId() ) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	public boolean contains(DailyTip dailyTip) {
		boolean contains = false;
		for (int i = 0; i < dailyTips.size(); i++) {
			DailyTip d = dailyTips.get(i);
			if ( d.getId() == dailyTip.getId() ) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	public void remove(ShareEntity shareEntity, Context context) {
		if (shareEntity != null) {
			if ( shareEntity.getDailyTip() != null )
				remove( shareEntity.getDailyTip(), context);
			if ( shareEntity.getProduct() != null )
				remove( shareEntity.getProduct(), context);
		}
	}
	
	public void remove(Product product, Context context) {
		// Save runs whether or not the list actually changed.
		products.remove(product);
		Save(context);
	}
	
	public void remove(DailyTip dailyTip, Context context) {
		dailyTips.remove(dailyTip);
		Save(context);
	}
	
	public Product getProductById( int productId) {
		return products.getProductById( productId );
	}
	
	public DailyTip getDailyTipById( int dailyTipId ) {
		return dailyTips.getDailyTipById( dailyTipId );
	}
	
	public ProductList getProducts() {
		return products;
	}
	
	/**
	 * Neither DailyTip nor Product overrides hashCode, so this matches ShareEntity.getId only for
	 * the same instances held here, not for copies. Tips are searched before products, and each
	 * call returns a new wrapper.
	 */
	public ShareEntity getShareEntityByHashCode( int hashCode ) {
		// search for daily tip
		for (int d=0; d< dailyTips.size(); d++) {
			DailyTip dailyTip = dailyTips.get(d);
			if (dailyTip.hashCode() == hashCode) {
				return new ShareEntity(dailyTip);
			}
		}
		for (int p=0; p< products.size(); p++) {
			Product product = products.get(p);
			if (product.hashCode() == hashCode) {
				return new ShareEntity(product);
			}
		}
		
		return null;
	}
	
	/**
	 * Daily tips come first, then products, each wrapped in a new ShareEntity.
	 */
	public ArrayList<ShareEntity> getShareEntities() {
		ArrayList<ShareEntity> list = new ArrayList<ShareEntity>();
		for (int d=0; d < dailyTips.size(); d++) {
			DailyTip dailyTip = dailyTips.get(d);
			list.add( new ShareEntity(dailyTip) );
		}
		
		for (int p=0; p < products.size(); p++) {
			Product product = products.get(p);
			list.add( new ShareEntity(product) );
		}
		
		return list;
	}
	
	public void Load(Context context) {
		// Clearing first means any read or parse failure below leaves the affected lists empty
		// rather than stale.
		products.clear();
		dailyTips.clear();
		File file = new File(getFilePath(context));
		if (!file.exists()) {
			// The lists were just cleared, so this writes empty products and dailyTips arrays.
			Save(context);
		}
		else {
			try {
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				StringBuilder json = new StringBuilder();
				String thisLine;
				while ((thisLine = br.readLine()) != null) {
					// readLine strips line endings, so each one is added back.
					json.append(thisLine + "\n");
				}
				br.close();

				try {
					// creating new JSON Object from JSON String
					jsonObj = new JSONObject(json.toString());

				} catch (JSONException e) {
					// On a parse error jsonObj becomes null, the block below is skipped, and both
					// lists stay empty.
					Log.e("Favorites JSON Parser", "Error parsing data " + e.toString());
					jsonObj = null;
				}

				if ( jsonObj != null ) {
					// Getting data JSON Array nodes
					JSONArray jsonProducts = jsonObj.getJSONArray("products");

					for (int p = 0; p < jsonProducts.length(); p++) {
						JSONObject jsonProduct = jsonProducts.getJSONObject(p);

						int id = jsonProduct.getInt("id");
						String name = jsonProduct.getString("name");
						String description = jsonProduct.getString("description");
						int dailytipid = jsonProduct.getInt("dailytipid");
						String ilustration = jsonProduct.getString("ilustration");
						String ilustrationThumb = jsonProduct.getString("ilustrationthumb");
						Double price = jsonProduct.getDouble("price");
						String eshopurl = jsonProduct.getString("eshopurl");
						String createdAt = jsonProduct.getString("createdat");
						
						Product product = new Product(id, dailytipid, name, description, ilustration, ilustrationThumb, price, eshopurl, createdAt);
						products.add(product);
					}
					
					// Getting data JSON Array nodes
					JSONArray jsonDailyTips = jsonObj.getJSONArray("dailyTips");
					
					for (int p = 0; p < jsonDailyTips.length(); p++) {
						JSONObject jsonDailyTip = jsonDailyTips.getJSONObject(p);
						
						int id = jsonDailyTip.getInt("id");
						String headline = jsonDailyTip.getString("headline");
						String description = jsonDailyTip.getString("description");
						String category = jsonDailyTip.getString("category");
						String ilustration = jsonDailyTip.getString("ilustration");
						String ilustrationThumb = jsonDailyTip.getString("ilustrationthumb");
						String dayOfDaily = jsonDailyTip.getString("dayOfDaily");
						// The "url" key carries the Pinterest URL, matching the key Save writes.
						String pinterestUrl = jsonDailyTip.getString("url");
						String updatedAt = jsonDailyTip.getString("updatedat");
						String createdAt = jsonDailyTip.getString("createdat");

						// Reloaded tips get isLast false, isNew false and an empty product list,
						// because those fields are not stored in the file.
						DailyTip dailyTip = new DailyTip(id, headline, description, ilustration, ilustrationThumb, dayOfDaily, category, false, pinterestUrl, updatedAt, createdAt);
						dailyTips.add(dailyTip);
					}
				}	

			}
			catch (FileNotFoundException ex) {
				Log.e("Favorites load", "FileNotFoundException", ex);
			}
			catch (IOException ex) {
				Log.e("Favorites load", "I/O Exception", ex);
			}
			catch (JSONException ex) {
				Log.e("Favorites load", "JSONException" + ex.toString());
			}
		}
	}

	public void Save(Context context) {
		try {
			// Rebuilt from scratch on every save, so the file always mirrors the current lists
			// exactly.
			jsonObj = new JSONObject();

			JSONArray jsonProducts = new JSONArray();
			for (int p = 0; p < products.size(); p++) {
				Product product = products.get(p);
				JSONObject jsonProduct = new JSONObject();
				jsonProduct.put("id", product.getId());
				jsonProduct.put("name", product.getName());
				jsonProduct.put("description", product.getDescription());
				jsonProduct.put("dailytipid", product.getDailyTipId());
				jsonProduct.put("ilustration", product.getIlustration());
				jsonProduct.put("ilustrationthumb", product.getIlustrationThumb());
				// A null price is written as 0, so after a reload it comes back as 0.0.
				jsonProduct.put("price", product.getPrice() != null ? product.getPrice() : 0d);
				jsonProduct.put("eshopurl", product.getEshopUrl());
				jsonProduct.put("createdat", product.getCreatedAt());
				jsonProducts.put(jsonProduct);
			}
			jsonObj.put( "products", jsonProducts );
			
			JSONArray jsonDailyTips = new JSONArray();
			for (int p = 0; p < dailyTips.size(); p++) {
				DailyTip dailyTip = dailyTips.get(p);
				JSONObject jsonDailyTip = new JSONObject();
				jsonDailyTip.put("id", dailyTip.getId());
				jsonDailyTip.put("headline", dailyTip.getHeadline());
				jsonDailyTip.put("description", dailyTip.getDescription());
				jsonDailyTip.put("ilustration", dailyTip.getIlustration());
				jsonDailyTip.put("ilustrationthumb", dailyTip.getIlustrationThumb());
				jsonDailyTip.put("category", dailyTip.getCategory());
				jsonDailyTip.put("dayOfDaily", dailyTip.getDayOfDaily());
				jsonDailyTip.put("url", dailyTip.getPinterestUrl());
				jsonDailyTip.put("updatedat", dailyTip.getUpdatedAt());
				jsonDailyTip.put("createdat", dailyTip.getCreatedAt());
				jsonDailyTips.put(jsonDailyTip);
			}
			jsonObj.put( "dailyTips", jsonDailyTips );
			
            // Append is false, so the whole file is replaced on every save.
            FileWriter file = new FileWriter(getFilePath(context), false);
            file.write(jsonObj.toString());
            file.flush();
            file.close();
	            
		} catch (IOException ex) {
			Log.e("Favorites save", "I/O Exception", ex);
		} catch (JSONException ex) {
			Log.e("Favorites save", "JSONException", ex);
		}
	}
	
}
