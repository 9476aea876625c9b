/*
 * Shows a product's e-shop page in a WebView that is built in code and placed in a frame
 * container, with a custom title bar (back, share) and a toolbar (refresh, back, forward).
 * onCreate finds the product by the "productId" extra, in the daily tip list or in favorites, and
 * sets up the WebView. It also attaches clients that show a progress dialog while a page loads and
 * that set the forward and back buttons after each page finishes. Share opens a dialog built by
 * startCustomChooser, which lists matching installed apps plus a copy-link row. The activity
 * finishes whenever it is paused, tears the WebView down in onDestroy, and opens and closes a
 * Flurry session in onStart and onStop.
 */
package com.app.fsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Favorites;
import com.app.fsd.entities.Product;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductWebActivity extends Activity {
	
	private final static String LOG_TAG = "FSD::ProductWebActivity";
	
	private Product product = null;
	private int productId;
	boolean loadingFinished = true;
	
	private WebView wvProductEshop;
	private FrameLayout flWebContainer;
	
    protected Button titleBackButton;
    protected Button titleShareButton;
	
	protected Button btnRefresh;
	protected Button btnPrev;
    protected Button btnNext;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_product_web);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.webtitlebar);
		
		titleBackButton = (Button) this.findViewById(R.id.webheader_back_btn);
		titleShareButton = (Button) this.findViewById(R.id.webheader_share_btn);
		
		btnRefresh = (Button)this.findViewById(R.id.btnWebRefresh);
		btnPrev = (Button)this.findViewById(R.id.btnWebPrev);
		btnNext = (Button)this.findViewById(R.id.btnWebNext);
		
		flWebContainer = (FrameLayout)this.findViewById(R.id.flWebContainer);

		// Created in code rather than inflated, so onDestroy can remove it from flWebContainer and
		// destroy it.
		wvProductEshop = new WebView(this.getApplicationContext());
		flWebContainer.addView(wvProductEshop);

		Bundle extras = getIntent().getExtras();
		if (extras == null) { Log.e(LOG_TAG, "Extras is null"); }
		else {
			productId = extras.getInt("productId");
			product = DailyTipList.instance.getProductById(productId);
			// Favorites is checked when the daily list has no match or when the "formFav" extra is
			// true; in the second case its result replaces the daily one, even if that result is
			// null.
			if(product == null || extras.getBoolean("formFav",  false)) {
				product = Favorites.instance.getProductById(productId);
			}
			// With no product, no listeners are attached and no page loads; onResume still
			// disables both navigation buttons.
			if(product == null) { Log.e(LOG_TAG, "Cannot find requested Product!"); }
			else {
				
				wvProductEshop.getSettings().setJavaScriptEnabled(true);
				wvProductEshop.getSettings().setLoadWithOverviewMode(true);
				wvProductEshop.getSettings().setUseWideViewPort(true);
				wvProductEshop.getSettings().setBuiltInZoomControls(true);
				wvProductEshop.getSettings().setSupportZoom(true);
				wvProductEshop.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				wvProductEshop.setScrollbarFadingEnabled(true);
				// Every load goes to the network and ignores the WebView cache.
				wvProductEshop.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				
				wvProductEshop.setWebChromeClient(new WebChromeClient() 
				{
				    @Override
				    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				        // The default alert handling runs first; then the page is cleared and
				        // loading stops.
				        boolean ret = super.onJsAlert(view, url, message, result);
						wvProductEshop.clearView();
						wvProductEshop.stopLoading();
						wvProductEshop.loadUrl("");
				        return ret;
				    }
				});
				
				final ProductWebActivity activity = this;
				wvProductEshop.setWebViewClient(new WebViewClient()
				{

					// The last event seen decides whether onPageFinished may dismiss the dialog: a
					// redirect after onPageStarted leaves it showing until a later start is
					// followed by a finish.
					private final int PAGE_STARTED = 1;
					private final int PAGE_REDIRECTED = 2;
					private int webViewPreviousState;
					ProgressDialog progressDialog = null;

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Each link loads inside this WebView instead of going to another app;
						// returning true tells the WebView the URL was handled here.
						webViewPreviousState = PAGE_REDIRECTED;
						view.loadUrl(url);  
						return true;
					}  

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						webViewPreviousState = PAGE_STARTED;
						// A new dialog is shown only when none is visible, so back-to-back starts
						// reuse one dialog.
						if ((progressDialog == null) || (!progressDialog.isShowing()))
							progressDialog = ProgressDialog.show(activity,
									"", getResources().getText(R.string.please_wait));  
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						if (webViewPreviousState == PAGE_STARTED) {
							if (progressDialog != null && progressDialog.isShowing()) 
								progressDialog.dismiss();
						} 
						
						if(product != null){
							String baseUrl = product.getEshopUrl();
							String historyUrl = "";
							WebBackForwardList mWebBackForwardList = view.copyBackForwardList();
							if(mWebBackForwardList != null){
								// historyUrl is the entry just before the current one, or stays
								// empty on the first entry.
								int index = mWebBackForwardList.getCurrentIndex() - 1;
								if(index >= 0) {
									historyUrl = mWebBackForwardList.getItemAtIndex(index).getUrl();
								}
								
							}
							btnNext.setEnabled(wvProductEshop.canGoForward());
							// Back is enabled only when history exists and the previous entry is
							// not the product's start URL. Example: history [eshopUrl, pageA] at
							// index 1 gives historyUrl == eshopUrl, so Back is disabled on pageA.
							btnPrev.setEnabled(wvProductEshop.canGoBack() && baseUrl != null && !baseUrl.equals(historyUrl));
						}

					}
				});
				
		    	titleBackButton.setOnClickListener(new Button.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	finish();
	                }
	            });

		    	titleShareButton.setOnClickListener(new Button.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	String url = getCurrentProductURL();
	                	// The shared link is the product's start URL from getCurrentProductURL,
	                	// not the page currently shown; with no URL the button does nothing.
	                	if(url != null && url.length() != 0){
	                		// Each string is a group of alternative name fragments separated by
	                		// ';'; the browser group becomes a VIEW action and the others become
	                		// SEND.
	                		startCustomChooser(new String[]{ "sms;mms", "gmail;email", "browser", "copy_to_clipboard"}, Uri.parse(url));
	                	}
	                }
	            });

		    	btnRefresh.setOnClickListener(new Button.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	wvProductEshop.reload();
	                }
	            });
		    	btnPrev.setOnClickListener(new Button.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	wvProductEshop.goBack();
	                }
	            });
		    	btnNext.setOnClickListener(new Button.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	wvProductEshop.goForward();
	                }
	            });
				
				String url = product.getEshopUrl();
				// A null or empty URL loads nothing, but the Flurry event below is still logged
				// with that value.
				if(url != null && url.length() != 0){
					wvProductEshop.loadUrl(url);
				}
		         
				/* Flurry Setup */
		    	FlurryAgent.onPageView();
		        Map<String, String> flurryParams = new HashMap<String, String>();
		        flurryParams.put("Url", url);
		        FlurryAgent.logEvent("Eshop Screen", flurryParams);
			}
		}
	}
	
	/**
	 * Returns null when there is no product or its URL is null or empty, so callers only need a
	 * null check.
	 */
	private String getCurrentProductURL(){
		String url = null;
    	if(product == null) return null;
		url = product.getEshopUrl();
    	if(url == null || url.length() == 0) return null;
    	return url;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Both navigation buttons stay disabled until the first onPageFinished sets them from the
		// WebView history.
		btnNext.setEnabled(false);
		btnPrev.setEnabled(false);
	}
	
	public void onPause(){
		super.onPause();
		// Leaving the screen for any reason, including starting a share target, ends this
		// activity.
		finish();
	}
	
	public void onDestroy(){
		// The WebView is detached from its container before destroy, and the field is set to null
		// so the cleanup block is skipped if reached again.
		flWebContainer.removeAllViews();
		if(wvProductEshop != null){
	    	wvProductEshop.setFocusable(true);
	    	wvProductEshop.removeAllViews();
	    	wvProductEshop.clearHistory();
			wvProductEshop.destroy();
			wvProductEshop = null;
		}		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with an empty menu inflates nothing.
		return true;
	}
	
	/**
	 * Gathers candidate apps from three queries (VIEW of the URI, SEND of plain text, SENDTO of an
	 * sms URI) and matches each requested name group to one app. It shows them with a copy-link
	 * row in a dialog; picking a row starts that app explicitly, or copies the link, and then
	 * finishes the activity.
	 */
	public void startCustomChooser(String[] appNames, final Uri uri)
	{
	  // Building hashmap with query result
	  HashMap<String, ResolveInfo> hashResInfos = new HashMap<String, ResolveInfo>();

	  // BROWSER
	  PackageManager pm = getPackageManager();
	  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	  List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY );
	  for (ResolveInfo resInfo : resInfos) 
	  {
	   // One entry is kept per package, and the first query that lists it wins; a browser found by
	   // the VIEW query keeps that activity, not its SEND activity.
	   if( !hashResInfos.containsKey(resInfo.activityInfo.packageName) )
	    hashResInfos.put(resInfo.activityInfo.packageName, resInfo);
	  }

	  // SHARE
	  Intent sendIntent = new Intent(Intent.ACTION_SEND);
	  sendIntent.setType("text/plain");
	  sendIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
	  resInfos = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY );
	  for (ResolveInfo resInfo : resInfos) 
	  {
	   if( !hashResInfos.containsKey(resInfo.activityInfo.packageName) )
	    hashResInfos.put(resInfo.activityInfo.packageName, resInfo);
	  }

	  // SMS/MMS
	  Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms","", null));
	  resInfos = pm.queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY );
	  for (ResolveInfo resInfo : resInfos) 
	  {
	   if( !hashResInfos.containsKey(resInfo.activityInfo.packageName) )
	    hashResInfos.put(resInfo.activityInfo.packageName, resInfo);
	  }

	  class ListItem
	  {
	    public final String name;
	    public final Drawable icon;
	    public final String packageName;
	    public final String packageClassName;
	    public final String action;
	    public final String textData;
	    
	    public ListItem(String text, Drawable icon, String packageName, String packageClassName, String action, String textData) {
	      this.name = text;
	      this.icon = icon;
	      this.packageName = packageName;
	      this.packageClassName = packageClassName;
	      this.action = action;
	      this.textData = textData;
	    }
	    
	    @Override
	    public String toString() {
	      return name;
	    }    
	  }
	  
	  // Pick the first matching app for each requested name group
	  HashMap<String, ListItem> hashItems = new HashMap<String, ListItem>();
	  for(String appName : appNames){
		  // Repeated group strings are skipped, so each group yields at most one item.
		  if(hashItems.containsKey(appName)) continue;
		  String action;
		  // Any group containing "browser" opens the URL; every other group sends it as text.
		  if( appName.contains("browser") ) action = Intent.ACTION_VIEW;
		  else action = Intent.ACTION_SEND;
		  
		  String[] names = appName.split(";");
		  for( String name : names )
		  {
		   // Fragments are tried in their listed order, and the first fragment that matches an app
		   // stops the search. Example: for "gmail;email", an app matching "gmail" is used, and
		   // "email" is tried only if none matches.
		   if(hashItems.containsKey(appName)) break;
		   for( ResolveInfo resInfo : hashResInfos.values() )
		   {
		    // Need to filter out some applications
		    String packageName = resInfo.activityInfo.packageName;
		    String packageClassName = resInfo.activityInfo.name;
		    Log.i(LOG_TAG, packageName + ", " + packageClassName);
		    // Matching is a substring test on the lowercased package or activity class name; with
		    // several matches, the one taken depends on HashMap iteration order.
		    if(packageName.toLowerCase().contains(name) || packageClassName.toLowerCase().contains(name))
		    {
		     CharSequence label = resInfo.loadLabel(pm);
		     Drawable icon = resInfo.loadIcon(pm);
		     ListItem item = new ListItem(label.toString(), icon, packageName, packageClassName, action, uri.toString());
		     hashItems.put(appName, item);
		     break;
		    }
		   }
		  }
	  }
	  
	  // Row order follows the map's iteration, not appNames; the copy-link row is always appended
	  // last.
	  ArrayList<ListItem> items = new ArrayList<ListItem>();
	  for(ListItem item : hashItems.values()) { items.add(item); }
	  // The packageName "COPY_LINK" marks this row for the click handler in place of a real
	  // component.
	  ListItem liCopyLink = new ListItem("Copy link", getResources().getDrawable(R.drawable.ic_copy_to_clipboard), "COPY_LINK", "", "", uri.toString());
	  items.add(liCopyLink);
	  
	  ListAdapter adapter = new ArrayAdapter<ListItem>(
	                                                                               this, 
	                                                                               android.R.layout.select_dialog_item,
	                                                                               android.R.id.text1, 
	                                                                               items)
	  {    
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	      ListItem item = items.get(position);
	      View v = super.getView(position, convertView, parent);
	      TextView tv = ((TextView)v.findViewById(android.R.id.text1));
	      // Icon size and padding are converted from dp to pixels. Example: density 2.0 gives a 64
	      // px icon and 10 px padding.
	      int dpS = (int) (32 * getResources().getDisplayMetrics().density);
	      item.icon.setBounds(0, 0, dpS, dpS);
	      tv.setCompoundDrawables(item.icon, null, null, null);
	      int dp5 = (int) (5 * getResources().getDisplayMetrics().density);
	      tv.setCompoundDrawablePadding(dp5);
	      return v;
	    }
	  };
	  
	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  
	  builder.setTitle("Share");
	  // Cancelling only closes the dialog; the activity stays open.
	  builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	      public void onCancel(DialogInterface dialog) {
	      }
	  });
	  builder.setAdapter(
	   adapter,
	   new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	      
	      dialog.dismiss();
	      
	      // items is the adapter's own list, so `which` indexes the tapped row.
	      ListItem item = items.get(which);
	      
	      // Copying puts the URL text on the clipboard and then closes the activity.
	      if(item.packageName.equals("COPY_LINK")){
	    	  ClipboardManager clipboard = (ClipboardManager) ProductWebActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
	    	  clipboard.setText(item.textData);   	  
	    	  ProductWebActivity.this.finish();
	      }
	      else {
	      
	    	  Intent intent = new Intent(item.action);
		      // Comparing references works because action was assigned from these same Intent
		      // constants when the item was built.
		      if(item.action == Intent.ACTION_SEND){
			      intent.setType("text/plain");
			      intent.putExtra(Intent.EXTRA_TEXT, item.textData);
		      }
		      else{
		    	  // The VIEW case is rebuilt so the URL travels as the intent's data rather than
		    	  // as an extra.
		    	  intent = new Intent(item.action, Uri.parse(item.textData));
		      }
		      // The chosen activity is targeted directly, so no system chooser appears.
		      intent.setClassName(item.packageName, item.packageClassName);
		      
		      startActivity(intent);
		      ProductWebActivity.this.finish();
	      }
	    }
	  });
	  
	  AlertDialog alert = builder.create();
	  alert.show();
	  
	}
	
	@Override
	public void onBackPressed() {
		// Finishing before the default handling closes the activity even though the WebView may
		// have back history.
		finish();
		super.onBackPressed();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so a session spans the time the screen is visible.
		FlurryAgent.onStartSession(this, ApplicationSettings.instance.flurryApiKey);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
