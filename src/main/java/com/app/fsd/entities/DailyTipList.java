/*
 * Keeps an in-memory list of daily tips and fills it from a local cache and from the daily-tips
 * web endpoint. Two shared static lists exist: one for the main feed and one for a single
 * category. Public methods start AsyncTask subclasses. Each task calls handler.onStart, fetches
 * over HTTP in the background, then on the UI thread parses the JSON with FSDJSON and either
 * replaces or merges into the shared list before calling handler.onEnd with a success flag.
 * Merging marks a few unseen tips as new, records their ids in ApplicationSettings, and re-sorts
 * newest first. Paging asks the server for tips older than the oldest one held.
 */
package com.app.fsd.entities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.app.fsd.ApplicationSettings;
import com.app.fsd.InternetConnectionStatus;
import com.app.fsd.WebClient;
import com.app.fsd.WebResponse;
import com.app.fsd.utils.FSDDate;
import com.app.fsd.utils.FSDJSON;
import com.app.fsd.utils.FetchHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;

public class DailyTipList {
	
	private static final String LOG_TAG = "FSD::DailyTipList";
	
	/**
	 * Shared main-feed list. The tasks below write their results here by name, not into the object
	 * whose method started them.
	 */
	public static DailyTipList instance = new DailyTipList();
	/**
	 * Shared list for one category at a time. Only the category tasks read or write it.
	 */
	public static DailyTipList instanceInCategory = new DailyTipList();
	
	//list of all
	private ArrayList<DailyTip> list = null;
	
	/**
	 * Starts with an empty list, so size() and the loops below work before any load.
	 */
	public DailyTipList()
	{
		this.list = new ArrayList<DailyTip>();
	}
	
	/**
	 * With update false and tips already held, the handler gets onStart and then onEnd(true) at
	 * once and no request is made. Otherwise the work goes through the cache, then the network.
	 * The handler may be null, and then no callbacks happen.
	 */
	public void Load(Context context, boolean update, FetchHandler handler)
	{
		// An empty list means nothing is held yet, so the cache is read first, whatever update
		// says.
		if(this.list.size() == 0)
		{
			// At first, get the cached data
			FSDJSON jsdJson = new FSDJSON(context, ApplicationSettings.instance.getServerUrl(), ApplicationSettings.instance.getScreenSize());
			// The result replaces the list of this object. The tasks started below still merge
			// into DailyTipList.instance.
			this.list = jsdJson.parseDailyTips();
	
			// When offline, onEnd(false) is reported even if the cache has just filled the list.
			if (InternetConnectionStatus.getInstance(context).isOnline(context) == false)
			{
				if (handler != null)
				{
					handler.onStart();
					handler.onEnd(false, null);
				}
			}
			else if (this.list.size() != 0)
			{
				// If we already have, then use it and get new one
				UpdateDailyTipsTask task = new UpdateDailyTipsTask(context, handler);
				// Cached tips are shown first, and the update task merges fresh ones into them and
				// marks up to three unseen tips as new.
				task.execute();
			}
			else
			{
				// try to get daily tips
				GetDailyTipsTask task = new GetDailyTipsTask(context, handler, true);
				// With no cache, the full download replaces the list, and the true flag writes the
				// JSON back to the cache.
				task.execute();
			}
		}
		else
		{
			// Tips are already held, so only a merge-style update is done and the current list is
			// never replaced.
			if(update)
			{
				// Do load our daily tips.
				UpdateDailyTipsTask task = new UpdateDailyTipsTask(context, handler);
				task.execute();
			}
			else
			{
				if (handler != null)
				{
					handler.onStart();
					// Success is reported because the held tips are still usable, though nothing
					// was fetched.
					handler.onEnd(true, null);
				}
			}
		}	
	}
	
	/**
	 * Fetches one tip by id and merges it into the shared main list.
	 */
	public void LoadDayliTyp(Context context, FetchHandler handler, int dailyTipId)
	{
		// try to get a single daily tip
		GetDailyTipTask task = new GetDailyTipTask(context, handler);
		// AsyncTask takes String parameters, so the id is passed as text and parsed back in
		// doInBackground.
		task.execute(Integer.valueOf(dailyTipId).toString());
	}
	
	/**
	 * Same merge as UpdateDailyTipsTask.onPostExecute, but run on the calling thread. The HTTP
	 * request blocks, so the caller must not be the UI thread. When the list is empty, nothing is
	 * done and the handler gets no callback at all.
	 */
	public void UpdateFromWeb(Context context, FetchHandler handler)
	{
		// Only this object's size is checked, but the merge below writes into
		// DailyTipList.instance.
		if(this.list.size() != 0) // we already have data
		{
			if(handler != null)
			{
				handler.onStart();
			}
			
			String url = ApplicationSettings.instance.getDailyTipsUrl();
			List<NameValuePair> nameValuePairs = null;
			// A null parameter list means a plain GET on the base daily-tips URL.
			WebResponse response = WebClient.executeHttpGet(url, nameValuePairs);
			if(response == null)
			{
				Log.e(LOG_TAG, "HttpResponse is null");
				if(handler != null)
				{
					handler.onEnd(false, null);
				}
			}
			else
			{
				// Is data valid.
				StatusLine httpStatus = response.getStatusLine();
				if(httpStatus.getStatusCode() != HttpStatus.SC_OK)
				{
					Log.e(LOG_TAG, "Status: " + httpStatus.getStatusCode());
					String responseString = response.getData();
					Log.e(LOG_TAG, "Message: " + responseString);
					if(handler != null)
					{
						handler.onEnd(false, null);
					}
				}
				else
				{
					// Settings are reloaded before the saved new-tip ids and their date key are
					// read, so the merge sees the stored state and not a stale copy.
					ApplicationSettings.instance.Load(context);
					
					String jsonString = response.getData();
					// Is server returned normal response (new content)
					if(jsonString != null && jsonString.length() != 0)
					{
						FSDJSON fsdJSON = new FSDJSON(jsonString, ApplicationSettings.instance.getServerUrl(), ApplicationSettings.instance.getScreenSize());
						ArrayList<DailyTip> list = fsdJSON.parseDailyTips();
						Log.d(LOG_TAG, "UpdateDailyTipsTask:Received data lenght : " + ((list != null)? list.size() : 0));
						
						// = Does user already have daily tips updates today ?
						// -- if no, then rebuild the list of new daily tips
						// -- if yes, then mark existing daily tips that are in the saved list of new ones
						boolean rebuildNewDailyTips = false;
						// The saved date key and today's short date string are compared as text,
						// so any mismatch, including the first run, triggers a rebuild.
						if(!ApplicationSettings.instance.newDailyTips.dateId.equals(FSDDate.nowToShortDateString()))
						{
							// Current date do not equals with DateId, then update data;
							rebuildNewDailyTips = true;
						}
						
						if(rebuildNewDailyTips)
						{
							// clear old daily tips.
							ApplicationSettings.instance.newDailyTips.list.clear();
							ApplicationSettings.instance.newDailyTips.dateId = FSDDate.nowToShortDateString();
							int newCount = 0;
							// For example, with five unseen downloaded tips A to E: A, B and C are
							// each added at the front and flagged new, which counts up to 3. D and
							// E see newCount 3, which is greater than 2, so they are appended
							// unflagged. Tips already held do not count.
							for(int d = 0; d < list.size(); d++)
							{
								DailyTip dt = list.get(d);
								if(dt != null)
								{
									// update
									DailyTipList.instance.updateOrAdd(dt, (newCount > 2? false : true)); // push as new only 3 latest daily tips
									if(dt.isNew())
									{
										newCount++;
										ApplicationSettings.instance.newDailyTips.addNewDailyTip(dt.getId());
									}
								}
							}
						}
						else
						{
							// = keep the downloaded daily tips; a tip not in the list yet is marked new
							// while today's list of new ones holds fewer than 3
							for(int d = 0; d < list.size(); d++)
							{
								DailyTip dt = list.get(d);
								if(dt != null)
								{
									// The limit is re-checked for each tip. Once the saved list
									// reaches three ids, later unseen tips are appended as not
									// new.
									DailyTipList.instance.updateOrAdd(dt, ApplicationSettings.instance.newDailyTips.list.size() < 3);
									if(dt.isNew())
									{
										ApplicationSettings.instance.newDailyTips.addNewDailyTip(dt.getId());
									}
								}
							}
							// = set isNew for all existing daily tips from current saved list of new daily tips
							for(int d = 0; d < DailyTipList.instance.size(); d++)
							{
								// This re-applies the saved ids to every held tip, including tips
								// that were loaded from the cache before this merge.
								DailyTip dt = DailyTipList.instance.get(d);
								if(dt != null)
								{
									if(ApplicationSettings.instance.newDailyTips.isDailyTipNew(dt.getId()))
									{
										dt.setIsNew(true);
									}
								}
							}
						}
						// Settings and then the downloaded JSON are persisted, so the new-tip ids
						// and the cache reflect this merge.
						ApplicationSettings.instance.Save(context);
						fsdJSON.Save(context);
						
						// updateOrAdd puts new tips at the front and others at the end, so the
						// list is only in date order after this sort.
						DailyTipList.instance.sort();
						
						if(handler != null)
						{
							handler.onEnd(true, null);
						}
					}
					else
					{
						if(handler != null)
						{
							handler.onEnd(false, null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts paging only when this object holds tips, and the task reads and extends
	 * DailyTipList.instance. An empty list starts nothing and sends no callback.
	 */
	public void LoadMoreFromWeb(Context context, FetchHandler handler)
	{
		if(this.list.size() != 0)
		{
			LoadMoreDailyTipsTask task = new LoadMoreDailyTipsTask(context, handler);
			task.execute();			
		}
	}
	
	/**
	 * The size check is on this object, while the task pages through instanceInCategory using the
	 * given category.
	 */
	public void LoadMoreInCategoryFromWeb(Context context, FetchHandler handler, String category)
	{
		if(this.list.size() != 0)
		{
			LoadMoreDailyTipsInCategoryTask task = new LoadMoreDailyTipsInCategoryTask(context, handler, category);
			task.execute();			
		}
	}
	
	/**
	 * Always starts a fresh category download, and the task first empties instanceInCategory.
	 */
	public void LoadInCategory(Context context, FetchHandler handler, String category)
	{
		GetDailyTipsInCategoryTask task = new GetDailyTipsInCategoryTask(context, handler, category);
		task.execute();
	}
	
	
	/**
	 * Replaces the list reference as it is. Later calls use whatever list was passed in.
	 */
	public void setList(ArrayList<DailyTip> list)
	{
		this.list = list;
	}
	
	public void clear()
	{
		this.list.clear();
	}
	
	public void add(DailyTip dailyTip)
	{
		this.list.add(dailyTip);		
	}
	
	/**
	 * Tips are matched by id with a linear scan. A tip already held keeps its own object, and only
	 * its day and timestamps are copied from the incoming one. An unseen tip is inserted at index
	 * 0 and flagged new when markAsNew is set, and otherwise appended at the end.
	 */
	public void updateOrAdd(DailyTip dailyTip, boolean markAsNew)
	{
		int i = 0;
		boolean found = false;
		for(i = 0; i < this.list.size(); i++)
		{
			DailyTip dt = this.list.get(i);
			if(dt.getId() == dailyTip.getId())
			{
				found = true;
				break;
			}
		}
		if(found)
		{
			// The loop left i at the match because of the break. The incoming object is then
			// dropped, so its isNew and other fields do not reach the list.
			DailyTip dt = this.list.get(i);
			dt.setDayOfDaily(dailyTip.getDayOfDaily());
			dt.setUpdatedAt(dailyTip.getUpdatedAt());
			dt.setCreatedAt(dailyTip.getCreatedAt());
		}
		else
		{
			if(markAsNew)
			{
				// Add to the list, at the beginning.
				dailyTip.setIsNew(true);
				// Inserting at the front makes the list order depend on call order until sort()
				// runs.
				this.list.add(0, dailyTip);
			}
			else
			{
				this.list.add(dailyTip);
			}
		}
	}
	
	/**
	 * Removal is by id, not by reference. A null or unknown tip leaves the list unchanged.
	 */
	public void remove(DailyTip dailyTip)
	{
		if(dailyTip != null)
		{
			int i = this.getIndex(dailyTip);
			if(i >= 0)
			{
				this.list.remove(i);
			}
		}
	}
	
	/**
	 * Paging ends once any tip carries the last flag, which the load-more tasks set when the
	 * server returns no more tips. An empty list returns true.
	 */
	public boolean canReadMore()
	{
		boolean result = true;
		for(int i = 0; i < this.list.size(); i++)
		{
			DailyTip dailyTip = this.list.get(i);
			if(dailyTip.getIsLast())
			{
				result = false;
				break;
			}
		}
		return result;
	}
	
	public int size()
	{
		return this.list.size();
	}
	
	/**
	 * Returns null only for an empty list. A non-empty list with an index out of range throws from
	 * ArrayList.get.
	 */
	public DailyTip get(int index)
	{
		DailyTip result = null;
		if(this.list != null && this.list.size() != 0)
		{
			result = this.list.get(index);
		}
		return result;
	}
	
	/**
	 * Returns the first position whose id matches, or -1. getPrev and getNext use the same
	 * matching.
	 */
	public int getIndex(DailyTip curent)
	{
		int result = -1;
		for(int i = 0; i < this.list.size(); i++)
		{
			DailyTip dailyTip = this.list.get(i);
			if(dailyTip.getId() == curent.getId())
			{
				result = i;
				break;
			}
		}
		return result;
	}
	
	public DailyTip getDailyTipById(int id)
	{
		DailyTip result = null;
		for(int i = 0; i < this.list.size(); i++)
		{
			DailyTip dailyTip = this.list.get(i);
			if(dailyTip.getId() == id)
			{
				result = dailyTip;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns null when the tip is first in the list or is not found.
	 */
	public DailyTip getPrev(DailyTip curent)
	{
		DailyTip result = null;
		for(int i = 0; i < this.list.size(); i++)
		{
			DailyTip dailyTip = this.list.get(i);
			if(dailyTip.getId() == curent.getId())
			{
				if(i > 0) 
				{
					result = this.list.get(i - 1);
				}
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when the tip is last in the list or is not found.
	 */
	public DailyTip getNext(DailyTip curent)
	{
		DailyTip result = null;
		for(int i = 0; i < this.list.size(); i++)
		{
			DailyTip dailyTip = this.list.get(i);
			if(dailyTip.getId() == curent.getId())
			{
				if(i + 1 < this.list.size()) 
				{
					result = this.list.get(i + 1);
				}
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * After sort() the first element has the latest day, so this is the most recent date held. It
	 * is null when the list is empty.
	 */
	public String getLastDate()
	{
		String result = null;
		if(this.list != null && this.list.size() != 0)
		{
			result = this.list.get(0).getDayOfDaily();
		}
		return result;
	}
	
	/**
	 * Tips are searched in list order and the first product found with the id wins. Null tips and
	 * tips without products are skipped, and null is returned when there is no match.
	 */
	public Product getProductById(int productId)
	{
		for (int i = 0; i < this.list.size(); i++)
		{
			DailyTip dailyTip = this.list.get(i);
			if (dailyTip == null)
			{
				continue;
			}
			ProductList products = dailyTip.getProducts();
			if (products != null)
			{
				Product result = products.getProductById(productId);
				if (result != null)
				{
					return result;
				}
			}
		}
		
		return null;
	}
	
	/*
	 * getAllProducts
	 * Returns a list containing all the prodcuts associated with dailytips contained in the list.
	 */
	public ProductList getAllProducts()
	{
		// Each tip's ProductList is passed whole to add. Tips that are null or have no products
		// add nothing, so an empty list gives an empty ProductList.
		ProductList list = new ProductList();
		
		for( int i = 0; i < this.list.size(); ++i )
		{
			DailyTip dailyTip = this.list.get(i);
			if( dailyTip == null )
			{
				continue;
			}
			
			ProductList products = dailyTip.getProducts();
			if( products != null )
			{
				list.add( products );
			}
		}
		
		return list;
	}
	
    /**
     * First full download. The parsed result replaces DailyTipList.instance outright, with no
     * new-tip marking, and can also be written to the cache.
     */
    private final class GetDailyTipsTask extends AsyncTask<String, Void, WebResponse> {
    	private Context context = null;
    	private boolean saveAfterDownload = false;
    	private FetchHandler handler = null;
    	
    	public GetDailyTipsTask (Context context, FetchHandler handler, boolean saveAfterDownload)
    	{
    		this.context = context;
    		this.handler = handler;
    		this.saveAfterDownload = saveAfterDownload;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		if(handler != null)
    		{
    			handler.onStart();
    		}
    	}
    	
        /**
         * The params are ignored, and the request always goes to the base daily-tips URL without
         * parameters.
         */
        protected WebResponse doInBackground(String... params) 
        {
        	String url = ApplicationSettings.instance.getDailyTipsUrl();
        	List<NameValuePair> nameValuePairs = null;
			return WebClient.executeHttpGet(url, nameValuePairs);
        }
    	
    	@Override
    	protected void onPostExecute(WebResponse response) {
	        // Each error path ends with onEnd(false), so a handler that got onStart always
	        // receives exactly one onEnd.
	        if(response == null)
			{
				Log.e(LOG_TAG, "HttpResponse is null");
				if(handler != null)
				{
					handler.onEnd(false, null);
				}
			}
			else
			{
				// Is data valid.
				StatusLine httpStatus = response.getStatusLine();
				if(httpStatus.getStatusCode() != HttpStatus.SC_OK)
				{
					Log.e(LOG_TAG, "Status: " + httpStatus.getStatusCode());
					String responseString = response.getData();
					Log.e(LOG_TAG, "Message: " + responseString);
					if(handler != null)
					{
						handler.onEnd(false, null);
					}
				}
				else
				{
					String jsonString = response.getData();
					// Is server returned normal response (new content)
					if(jsonString != null && jsonString.length() != 0)
					{
						FSDJSON fsdJSON = new FSDJSON(jsonString, ApplicationSettings.instance.getServerUrl(), ApplicationSettings.instance.getScreenSize());
						// Replacing the list drops any tips held before, including their isNew and
						// isLast flags.
						DailyTipList.instance.setList(fsdJSON.parseDailyTips());
						DailyTipList.instance.sort();
						Log.d(LOG_TAG, jsonString);
						// Saving happens only after a successful, non-empty parse, so a failed
						// download never overwrites the cache.
						if(saveAfterDownload)
						{
							fsdJSON.Save(context);
						}
						
						if(handler != null)
						{
							handler.onEnd(true, null);
						}
					}
					else
					{
						if(handler != null)
						{
							handler.onEnd(false, null);
						}
					}
				}
			}
        }
    }
    
    /**
     * Fetches a single tip by id and merges it into DailyTipList.instance. The new-tip id may be
     * added to settings here, but it is not saved and the cache is not written.
     */
    public final class GetDailyTipTask extends AsyncTask<String, Void, WebResponse> {
    	private Context context = null;
    	private FetchHandler handler = null;
    	
    	public GetDailyTipTask (Context context, FetchHandler handler)
    	{
    		this.context = context;
    		this.handler = handler;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		if(handler != null)
    		{
    			handler.onStart();
    		}
    	}
    	
        protected WebResponse doInBackground(String... params) 
        {
            // Without an id, null is returned, which onPostExecute reports as onEnd(false).
            if (params.length == 0) 
            { 
            	return null;
            }
            int dailyTipId = Integer.parseInt(params[0]);
            
        	String url = ApplicationSettings.instance.getDailyTipsUrl(dailyTipId);
        	List<NameValuePair> nameValuePairs = null;
			return WebClient.executeHttpGet(url, nameValuePairs);
        }
    	
    	@Override
    	protected void onPostExecute(WebResponse response) {
	        if(response == null)
			{
				Log.e(LOG_TAG, "HttpResponse is null");
				if(handler != null)
				{
					handler.onEnd(false, null);
				}
			}
			else
			{
				// Is data valid.
				StatusLine httpStatus = response.getStatusLine();
				if(httpStatus.getStatusCode() != HttpStatus.SC_OK)
				{
					Log.e(LOG_TAG, "Status: " + httpStatus.getStatusCode());
					String responseString = response.getData();
					Log.e(LOG_TAG, "Message: " + responseString);
					if(handler != null)
					{
						handler.onEnd(false, null);
					}
				}
				else
				{
					// The settings are reloaded so the new-tip id below is added to the current
					// stored list.
					ApplicationSettings.instance.Load(context);
					String jsonString = response.getData();
					// Is server returned normal response (new content)
					if(jsonString != null && jsonString.length() != 0)
					{
						// single object is wrapped into an array for the list parser
						jsonString = "[" + jsonString + "]"; 
						
						FSDJSON fsdJSON = new FSDJSON(jsonString, ApplicationSettings.instance.getServerUrl(), ApplicationSettings.instance.getScreenSize());
						ArrayList<DailyTip> list = fsdJSON.parseDailyTips();
						Log.d(LOG_TAG, "UpdateDailyTipsTask:Received data lenght : " + ((list != null)? list.size() : 0));
						
						// -- update
						int newCount = 0;
						// The wrapped response parses to a single tip, so newCount stays at most 1
						// and an unseen tip is always added as new.
						for(int d = 0; d < list.size(); d++)
						{
							DailyTip dt = list.get(d);
							if(dt != null)
							{
								// update
								instance.updateOrAdd(dt, (newCount > 2? false : true)); // push as new only 3 latest daily tips
								if(dt.isNew())
								{
									newCount++;
									ApplicationSettings.instance.newDailyTips.addNewDailyTip(dt.getId());
								}
							}
						}
						
						// The sort is needed because an unseen tip was inserted at the front
						// regardless of its date.
						DailyTipList.instance.sort();
						
						if(handler != null)
						{
							handler.onEnd(true, null);
						}
					}
					else
					{
						if(handler != null)
						{
							handler.onEnd(false, null);
						}
					}
				}
			}
        }
    }
    
    /**
     * Downloads the tips of one category into instanceInCategory. It replaces that list outright
     * and does no new-tip marking or caching.
     */
    private final class GetDailyTipsInCategoryTask extends AsyncTask<String, Void, WebResponse> {
    	private Context context = null;
    	private String category = null;
    	private FetchHandler handler = null;
    	
    	public GetDailyTipsInCategoryTask (Context context, FetchHandler handler, String category)
    	{
    		this.context = context;
    		this.handler = handler;
    		this.category = category;
    	}
    	
    	/**
    	 * This runs on the UI thread before the request, so the category list is already empty
    	 * while loading and stays empty if the request fails.
    	 */
    	@Override
    	protected void onPreExecute() {
    		// remove old ones.
    		instanceInCategory.clear();
    		
    		if(handler != null)
    		{
    			handler.onStart();
    		}
    	}
    	
        protected WebResponse doInBackground(String... params) 
        {
        	String url = ApplicationSettings.instance.getDailyTipsUrl();
        	// The category is sent as the only query parameter on the base daily-tips URL.
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("category", this.category));
            
			return WebClient.executeHttpGet(url, nameValuePairs);
        }
    	
    	@Override
    	protected void onPostExecute(WebResponse response) {
	        if(response == null)
			{
				Log.e(LOG_TAG, "HttpResponse is null");
				if(handler != null)
				{
					handler.onEnd(false, null);
				}
			}
			else
			{
				// Is data valid.
				StatusLine httpStatus = response.getStatusLine();
				if(httpStatus.getStatusCode() != HttpStatus.SC_OK)
				{
					Log.e(LOG_TAG, "Status: " + httpStatus.getStatusCode());
					String responseString = response.getData();
					Log.e(LOG_TAG, "Message: " + responseString);
					if(handler != null)
					{
						handler.onEnd(false, null);
					}
				}
				else
				{
					String jsonString = response.getData();
					// Is server returned normal response (new content)
					if(jsonString != null && jsonString.length() != 0)
					{
						FSDJSON fsdJSON = new FSDJSON(jsonString, ApplicationSettings.instance.getServerUrl(), ApplicationSettings.instance.getScreenSize());
						// Sorting newest first lets the load-more task later take the oldest date
						// from the end.
						instanceInCategory.setList(fsdJSON.parseDailyTips());
						instanceInCategory.sort();
						Log.d(LOG_TAG, jsonString);
						
						if(handler != null)
						{
							handler.onEnd(true, null);
						}
					}
					else
					{
						if(handler != null)
						{
							handler.onEnd(false, null);
						}
					}
				}
			}
        }
    }
    
    /**
     * Pages a category backwards in time: it requests tips older than the oldest held in
     * instanceInCategory and appends them.
     */
    private final class LoadMoreDailyTipsInCategoryTask extends AsyncTask<String, Void, WebResponse> {
    	private Context context = null;
    	private FetchHandler handler = null;
    	private String category = null;
    	
    	public LoadMoreDailyTipsInCategoryTask (Context context, FetchHandler handler, String category)
    	{
    		this.context = context;
    		this.handler = handler;
    		this.category = category;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		if(handler != null)
    		{
    			handler.onStart();
    		}
    	}
    	
    	protected WebResponse doInBackground(String... params) 
        {
        	String url = ApplicationSettings.instance.getDailyTipsUrl();
        	List<NameValuePair> nameValuePairs = null;
        	// When the list is empty, no parameters are sent at all, so the request has neither a
        	// date limit nor a category filter.
        	if(instanceInCategory.size() != 0)
        	{
	        	// Sort all daily tips by date. And get the oldest one.
	        	@SuppressWarnings("unchecked")
				ArrayList<DailyTip> sortedList = (ArrayList<DailyTip>)instanceInCategory.list.clone();
	        	// Sorting a clone finds the oldest tip without reordering the shared list that the
	        	// UI may be showing.
	        	Collections.sort(sortedList, new Comparator<DailyTip>() {
	            	@Override
	            	public int compare(DailyTip lhs, DailyTip rhs) {
	            		Date d1 = FSDDate.fromString(lhs.getDayOfDaily());
	            		Date d2 = FSDDate.fromString(rhs.getDayOfDaily());
	            		return d2.getTime() < d1.getTime()? -1 : (d1.getTime() == d2.getTime()? 0 : 1);
	            	}
	    		});
	        	// The size is known to be at least 1 here, so the index is never negative.
	        	int lastIndex = sortedList.size() - 1;
	        	DailyTip lastDailyTip = sortedList.get(lastIndex); // get last
	        	
	        	// Because the sort was descending, the last item is the oldest one.
	        	nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("older_than", lastDailyTip.getDayOfDaily()));
	            // The category is added only on this non-empty path.
	            nameValuePairs.add(new BasicNameValuePair("category", this.category));
        	}
        	
			return WebClient.executeHttpGet(url, nameValuePairs);
        }	    	
    	
    	@Override
    	protected void onPostExecute(WebResponse response) {
	        if(response == null)
			{
				Log.e(LOG_TAG, "HttpResponse is null");
				if(handler != null)
				{
					handler.onEnd(false, null);
				}
			}
			else
			{
				// Is data valid.
				StatusLine httpStatus = response.getStatusLine();
				if(httpStatus.getStatusCode() != HttpStatus.SC_OK)
				{
					Log.e(LOG_TAG, "Status: " + httpStatus.getStatusCode());
					String responseString = response.getData();
					Log.e(LOG_TAG, "Message: " + responseString);
					if(handler != null)
					{
						Log.i("DailyTipList", "onEnd");
						handler.onEnd(false, null);
					}
				}
				else
				{
					ApplicationSettings.instance.Load(context);
					String jsonString = response.getData();
					// Is server returned normal response (new content)
					if(jsonString != null && jsonString.length() != 0)
					{
						FSDJSON fsdJSON = new FSDJSON(jsonString, ApplicationSettings.instance.getServerUrl(), ApplicationSettings.instance.getScreenSize());
						ArrayList<DailyTip> list = fsdJSON.parseDailyTips();
						Log.i(LOG_TAG, "LoadMoreDailyTipsTask:Received data lenght : " + ((list != null)? list.size() : 0));
						
						// Older tips go at the end with markAsNew false, so paging never flags
						// tips as new. Duplicates only get their dates refreshed.
						for(int d = 0; d < list.size(); d++)
						{
							DailyTip dt = list.get(d);
							if(dt != null)
							{
								// update
							    instanceInCategory.updateOrAdd(dt, false);
							}
						}
						// An empty page means the server has nothing older, so the last held tip
						// is flagged and canReadMore() then returns false.
						if(list.size() == 0)
						{
							// indicate on last day item that it is last
							if(instanceInCategory.size() != 0)
							{
								// This takes the last element in the list's current order. That is
								// the oldest tip only if the list is still sorted newest first.
								DailyTip dtLast = instanceInCategory.get(instanceInCategory.size() - 1);
								if(dtLast != null)
								{
									dtLast.setIsLast(true);
								}
							}
						}
						
						if(handler != null)
						{
							handler.onEnd(true, null);
						}
					}
					else
					{
						if(handler != null)
						{
							handler.onEnd(false, null);
						}
					}
				}
			}
        }
    }
    
    /**
     * Pages the main list backwards using the oldest held date, and appends the results to
     * DailyTipList.instance.
     */
    private final class LoadMoreDailyTipsTask extends AsyncTask<String, Void, WebResponse> {
    	private Context context = null;
    	private FetchHandler handler = null;
    	
    	public LoadMoreDailyTipsTask (Context context, FetchHandler handler)
    	{
    		this.context = context;
    		this.handler = handler;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		if(handler != null)
    		{
    			handler.onStart();
    		}
    	}
    	
    	protected WebResponse doInBackground(String... params) 
        {
        	String url = ApplicationSettings.instance.getDailyTipsUrl();
        	List<NameValuePair> nameValuePairs = null;
        	// An empty list sends a plain request with no older_than parameter, which fetches from
        	// the newest tips.
        	if(DailyTipList.instance.size() != 0)
        	{
	        	// Sort all daily tips by date. And get the oldest one.
	        	@SuppressWarnings("unchecked")
				ArrayList<DailyTip> sortedList = (ArrayList<DailyTip>)DailyTipList.instance.list.clone();
	        	Collections.sort(sortedList, new Comparator<DailyTip>() {
	            	@Override
	            	public int compare(DailyTip lhs, DailyTip rhs) {
	            		Date d1 = FSDDate.fromString(lhs.getDayOfDaily());
	            		Date d2 = FSDDate.fromString(rhs.getDayOfDaily());
	            		return d2.getTime() < d1.getTime()? -1 : (d1.getTime() == d2.getTime()? 0 : 1);
	            	}
	    		});
	        	int lastIndex = sortedList.size() - 1;
	        	DailyTip lastDailyTip = sortedList.get(lastIndex); // get last
	        	
	        	// Because the sort was descending, the last item is the oldest one.
	        	nameValuePairs = new ArrayList<NameValuePair>(1);
	            // For example, with held days from the 10th down to the 3rd, the descending clone
	            // ends with the 3rd, so that day's string is sent.
	            nameValuePairs.add(new BasicNameValuePair("older_than", lastDailyTip.getDayOfDaily()));
        	}
        	
			return WebClient.executeHttpGet(url, nameValuePairs);
        }	    	
    	
    	@Override
    	protected void onPostExecute(WebResponse response) {
	        if(response == null)
			{
				Log.e(LOG_TAG, "HttpResponse is null");
				if(handler != null)
				{
					handler.onEnd(false, null);
				}
			}
			else
			{
				// Is data valid.
				StatusLine httpStatus = response.getStatusLine();
				if(httpStatus.getStatusCode() != HttpStatus.SC_OK)
				{
					Log.e(LOG_TAG, "Status: " + httpStatus.getStatusCode());
					String responseString = response.getData();
					Log.e(LOG_TAG, "Message: " + responseString);
					if(handler != null)
					{
						Log.i("DailyTipList", "onEnd");
						handler.onEnd(false, null);
					}
				}
				else
				{
					ApplicationSettings.instance.Load(context);
					String jsonString = response.getData();
					// Is server returned normal response (new content)
					if(jsonString != null && jsonString.length() != 0)
					{
						FSDJSON fsdJSON = new FSDJSON(jsonString, ApplicationSettings.instance.getServerUrl(), ApplicationSettings.instance.getScreenSize());
						ArrayList<DailyTip> list = fsdJSON.parseDailyTips();
						Log.i(LOG_TAG, "LoadMoreDailyTipsTask:Received data lenght : " + ((list != null)? list.size() : 0));
						
						// Each page is appended with markAsNew false. A tip already held keeps its
						// position and gets only its dates copied.
						for(int d = 0; d < list.size(); d++)
						{
							DailyTip dt = list.get(d);
							if(dt != null)
							{
								// update
							    DailyTipList.instance.updateOrAdd(dt, false);
							}
						}
						// A response that parses to no tips marks the end of the feed on the last
						// held item.
						if(list.size() == 0)
						{
							// indicate on last day item that it is last
							if(DailyTipList.instance.size() != 0)
							{
								DailyTip dtLast = DailyTipList.instance.get(DailyTipList.instance.size() - 1);
								if(dtLast != null)
								{
									dtLast.setIsLast(true);
								}
							}
						}
						
						if(handler != null)
						{
							handler.onEnd(true, null);
						}
					}
					else
					{
						if(handler != null)
						{
							handler.onEnd(false, null);
						}
					}
				}
			}
        }
    }
    
    /**
     * Background counterpart of UpdateFromWeb. It fetches the latest tips, merges them into
     * DailyTipList.instance with once-per-day new-tip bookkeeping, persists the settings and the
     * cache, and sorts.
     */
    private final class UpdateDailyTipsTask extends AsyncTask<String, Void, WebResponse> {
    	private Context context = null;
    	private FetchHandler handler = null;
    	
    	public UpdateDailyTipsTask (Context context, FetchHandler handler)
    	{
    		this.context = context;
    		this.handler = handler;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		if(handler != null)
    		{
    			handler.onStart();
    		}
    	}
    	
        protected WebResponse doInBackground(String... params) 
        {
        	String url = ApplicationSettings.instance.getDailyTipsUrl();
        	List<NameValuePair> nameValuePairs = null;
			return WebClient.executeHttpGet(url, nameValuePairs);
        }
    	
    	@Override
    	protected void onPostExecute(WebResponse response) {
	        if(response == null)
			{
				Log.e(LOG_TAG, "HttpResponse is null");
				if(handler != null)
				{
					handler.onEnd(false, null);
				}
			}
			else
			{
				// Is data valid.
				StatusLine httpStatus = response.getStatusLine();
				if(httpStatus.getStatusCode() != HttpStatus.SC_OK)
				{
					Log.e(LOG_TAG, "Status: " + httpStatus.getStatusCode());
					String responseString = response.getData();
					Log.e(LOG_TAG, "Message: " + responseString);
					if(handler != null)
					{
						handler.onEnd(false, null);
					}
				}
				else
				{
					// Settings are reloaded on the UI thread after the download, so the new-tip
					// state read below is the stored one.
					ApplicationSettings.instance.Load(context);
					String jsonString = response.getData();
					// Is server returned normal response (new content)
					if(jsonString != null && jsonString.length() != 0)
					{
						FSDJSON fsdJSON = new FSDJSON(jsonString, ApplicationSettings.instance.getServerUrl(), ApplicationSettings.instance.getScreenSize());
						ArrayList<DailyTip> list = fsdJSON.parseDailyTips();
						Log.d(LOG_TAG, "UpdateDailyTipsTask:Received data lenght : " + ((list != null)? list.size() : 0));
						
						// = Does user already have daily tips updates today ?
						// -- if no, then rebuild the list of new daily tips
						// -- if yes, then mark existing daily tips that are in the saved list of new ones
						boolean rebuildNewDailyTips = false;
						// The new-tips set is rebuilt at most once per short date string. Later
						// updates on the same day take the else branch, which adds the downloaded
						// tips and re-applies the saved ids.
						if(!ApplicationSettings.instance.newDailyTips.dateId.equals(FSDDate.nowToShortDateString()))
						{
							// Current date do not equals with DateId, then update data;
							rebuildNewDailyTips = true;
						}
						
						if(rebuildNewDailyTips)
						{
							// clear old daily tips.
							ApplicationSettings.instance.newDailyTips.list.clear();
							ApplicationSettings.instance.newDailyTips.dateId = FSDDate.nowToShortDateString();
							int newCount = 0;
							// Downloaded tips are processed in server order, so the first three
							// unseen ones in the response are the ones flagged new. After sorting
							// they need not be the three newest by date.
							for(int d = 0; d < list.size(); d++)
							{
								DailyTip dt = list.get(d);
								if(dt != null)
								{
									// update
									DailyTipList.instance.updateOrAdd(dt, (newCount > 2? false : true)); // push as new only 3 latest daily tips
									if(dt.isNew())
									{
										newCount++;
										ApplicationSettings.instance.newDailyTips.addNewDailyTip(dt.getId());
									}
								}
							}
						}
						else
						{
							// = keep the downloaded daily tips; a tip not in the list yet is marked new
							// while today's list of new ones holds fewer than 3
							for(int d = 0; d < list.size(); d++)
							{
								DailyTip dt = list.get(d);
								if(dt != null)
								{
									// The size of the saved id list is read before this tip's id
									// is added, so at most three ids are added, counting the ones
									// saved earlier today.
									DailyTipList.instance.updateOrAdd(dt, ApplicationSettings.instance.newDailyTips.list.size() < 3);
									if(dt.isNew())
									{
										ApplicationSettings.instance.newDailyTips.addNewDailyTip(dt.getId());
									}
								}
							}
							// = set isNew for all existing daily tips from current saved list of new daily tips
							for(int d = 0; d < DailyTipList.instance.size(); d++)
							{
								// Tips that were added earlier today are re-flagged, so their new
								// state survives a list rebuilt from cache.
								DailyTip dt = DailyTipList.instance.get(d);
								if(dt != null)
								{
									if(ApplicationSettings.instance.newDailyTips.isDailyTipNew(dt.getId()))
									{
										dt.setIsNew(true);
									}
								}
							}
						}
						// The settings are saved first so the recorded ids and date key match the
						// cached JSON written next.
						ApplicationSettings.instance.Save(context);
						fsdJSON.Save(context);
						
						// Sorting is done last, after every insert and append, so the UI and
						// getLastDate see newest-first order.
						DailyTipList.instance.sort();
						
						if(handler != null)
						{
							handler.onEnd(true, null);
						}
					}
					else
					{
						if(handler != null)
						{
							handler.onEnd(false, null);
						}
					}
				}
			}
        }
    }
    
   // --- sort by day of daily tip, newest first
    	public void sort()
    	{
    		// Sorts in place with Collections.sort, a stable merge sort, so tips with equal days
    		// keep their current relative order. Each comparison parses both day strings through
    		// FSDDate.fromString.
    		Collections.sort(list, new Comparator<DailyTip>() {
        	@Override
        	public int compare(DailyTip lhs, DailyTip rhs) {
        		Date d1 = FSDDate.fromString(lhs.getDayOfDaily());
        		Date d2 = FSDDate.fromString(rhs.getDayOfDaily());
        		// The newer date compares as smaller. For example, with lhs on the 5th and rhs on
        		// the 2nd, d2 is earlier than d1, so the result is -1 and the 5th comes first.
        		return d2.getTime() < d1.getTime()? -1 : (d1.getTime() == d2.getTime()? 0 : 1);
        	}
    		});    	
    	}
}
