/*
 * Shows one daily tip and its related pages in a swipeable pager. It keeps the share and favorites
 * toolbar pointed at whichever page is visible, and it shows or hides the previous and next arrow
 * buttons based on the page position. Every onResume builds a new adapter from the intent extras,
 * and every onPause and onDestroy tears it down. onPageSelected writes the visible page back into
 * the intent, so the rebuilt pager reopens on that page. Reaching a FinishView page closes the
 * activity, and so does a scroll callback at position 0, which closes it with no exit animation.
 */
package com.app.fsd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import com.app.fsd.adapters.DailyTipPagerAdapter;
import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Favorites;
import com.app.fsd.entities.Product;
import com.app.fsd.entities.ShareEntity;
import com.app.fsd.ui.DailyTipView;
import com.app.fsd.ui.FinishView;
import com.app.fsd.ui.ProductView;
import com.app.fsd.ui.SocialToolbar;
import com.app.fsd.ui.Toolbar;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class DailyTipActivity extends BaseWindow {
	
	private static final String LOG_TAG = "FSD::DailyTipActivity";	
	
	/**
	 * Filled once in onCreate from the default display and passed to every adapter built in
	 * onResume.
	 */
	private DisplayMetrics metrics;	
	
	private Toolbar mainToolbar;
	private SocialToolbar socialToolbar;		
	private ViewPager viewPagerDailyTip;
	private Button btnPrevDailyTip;
	private Button btnNextDailyTip;
	
	/**
	 * One decelerating fade from transparent to opaque over 1000 ms, shared by both arrow buttons.
	 */
	private Animation fadeIn;
	
	/**
	 * Read from the extras on each onResume. An extra that is missing gives 0.
	 */
	private int dailyTipId = 0;
	private int productId = 0;
	/**
	 * Chooses which DailyTipList onResume searches. It falls back to "tabHome" when the extra is
	 * missing.
	 */
	private String sourceTab = "tabHome";
	
	/**
	 * Entity of the visible page, handed to the social toolbar for sharing and the favorites
	 * check.
	 */
	private ShareEntity shareEntity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_tip);	
		titleText.setText("");
		titleLeftButton.setVisibility(View.VISIBLE);
		
		mainToolbar = (Toolbar) findViewById(R.id.mainToolbar);
		socialToolbar = (SocialToolbar) findViewById(R.id.socialToolbar);		
		viewPagerDailyTip = (ViewPager) findViewById(R.id.viewPagerDailyTip);
		btnPrevDailyTip = (Button) findViewById(R.id.btnPrevDailyTip);
		btnNextDailyTip = (Button) findViewById(R.id.btnNextDailyTip);
		
		fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(1000);
		
		metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);    
        
		viewPagerDailyTip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {				
				int current = viewPagerDailyTip.getCurrentItem();
				
				DailyTipPagerAdapter adapter = (DailyTipPagerAdapter)viewPagerDailyTip.getAdapter();				
				
				// recalculate which page is currently visible 
				View view = adapter.getPageView(current);				
				if (view instanceof DailyTipView) {
					DailyTipView dtView = (DailyTipView)view;
					DailyTip currentVidibleDailyTip = dtView.getDailyTip();
					// If the page is neither a DailyTipView nor a ProductView, shareEntity keeps
					// its previous value, so the toolbar keeps showing the last entity.
					shareEntity = new ShareEntity(currentVidibleDailyTip);
				}
				else if (view instanceof ProductView) {
					ProductView pView = (ProductView)view;
					Product p = pView.getProduct();
					shareEntity = new ShareEntity(p);
				}				
				socialToolbar.setShareEntity(shareEntity);					
				socialToolbar.setIsInFavorites(Favorites.instance.contains(shareEntity), false);
				
				// set the currentPage param to the current position
				getIntent().putExtra("currentPage", current);
				
				// The last page is checked first. With 5 pages, page 4 shows only prev, page 0
				// shows only next, and pages 1 to 3 show both. With a single page, only prev
				// shows.
				if (current >= (adapter.getCount() - 1)) {
					btnPrevDailyTip.setVisibility(View.VISIBLE);
					btnNextDailyTip.setVisibility(View.INVISIBLE);
				}
				else {
					if (current == 0) {
						btnPrevDailyTip.setVisibility(View.INVISIBLE);
						btnNextDailyTip.setVisibility(View.VISIBLE);
					}
					else {
						btnPrevDailyTip.setVisibility(View.VISIBLE);
						btnNextDailyTip.setVisibility(View.VISIBLE);
					}					
				}
				// The fade plays only on buttons that are visible after the rule above runs.
				if (btnPrevDailyTip.getVisibility() == View.VISIBLE) {
					btnPrevDailyTip.startAnimation(fadeIn);
				}
				if (btnNextDailyTip.getVisibility() == View.VISIBLE) {
					btnNextDailyTip.startAnimation(fadeIn);
				}				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				DailyTipPagerAdapter adapter = (DailyTipPagerAdapter)viewPagerDailyTip.getAdapter();
				
				// Calls setupImage on the neighbour pages at position+1 and position-1 during the
				// scroll, so their images are set up before they slide in.
				int nextPosition = position + 1;
				if (nextPosition < adapter.getCount()) {
					View view = adapter.getPageView(nextPosition);
					// The FinishView page ends the sequence. Once the scroll is more than 5 pixels
					// toward it, both arrows are hidden and the activity closes.
					if (view instanceof FinishView && positionOffsetPixels > 5) {
						btnPrevDailyTip.setVisibility(View.INVISIBLE);
						btnNextDailyTip.setVisibility(View.INVISIBLE);
						
						// the tag marks that finishing has already started
						Object tag = viewPagerDailyTip.getTag();
						// onPageScrolled fires many times during one drag. The tag lets only the
						// first call reach finish().
						if (tag != null)
							return;
						viewPagerDailyTip.setTag(true);
						
						// it is the end of the daily tips
						DailyTipActivity.this.finish();
						return;						
					}
					if (view instanceof ProductView) {
						ProductView pView = (ProductView) view;
						pView.setupImage();
					}
					if (view instanceof DailyTipView) {
						DailyTipView dView = (DailyTipView) view;
						dView.setupImage();
					}					
				}
				
				int prevPosition = position - 1;
				if (prevPosition >= 0) {
					View view = adapter.getPageView(prevPosition);
					
					if (view instanceof ProductView) {
						ProductView pView = (ProductView) view;
						pView.setupImage();
					}
					if (view instanceof DailyTipView) {
						DailyTipView dView = (DailyTipView) view;
						dView.setupImage();
					}							
				}
				
				// At position 0, prevPosition is -1, so the activity closes.
				// overridePendingTransition(0, 0) removes the exit animation. This branch has no
				// tag guard.
				if (prevPosition < 0) {
					btnPrevDailyTip.setVisibility(View.INVISIBLE);
					btnNextDailyTip.setVisibility(View.INVISIBLE);
					
					DailyTipActivity.this.finish();
					overridePendingTransition(0, 0);
					
					return;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// 0 - page in normal state, 1 - page is scrolling, 2 - page is scrolling but user finished dragging
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					// user started swiping
					btnPrevDailyTip.setVisibility(View.INVISIBLE);
					btnNextDailyTip.setVisibility(View.INVISIBLE);
				}
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					int current = viewPagerDailyTip.getCurrentItem();
					DailyTipPagerAdapter adapter = (DailyTipPagerAdapter)viewPagerDailyTip.getAdapter();		
					if (current >= (adapter.getCount() - 1)) {
						btnPrevDailyTip.setVisibility(View.VISIBLE);
						btnNextDailyTip.setVisibility(View.INVISIBLE);
					}
					else {
						if (current == 0) {
							btnPrevDailyTip.setVisibility(View.INVISIBLE);
							btnNextDailyTip.setVisibility(View.VISIBLE);
						}
						else {
							btnPrevDailyTip.setVisibility(View.VISIBLE);
							btnNextDailyTip.setVisibility(View.VISIBLE);
						}					
					}
				}					
			}			
		});
        
        // Previous button
        btnPrevDailyTip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				int current = viewPagerDailyTip.getCurrentItem();
				// No-op on the first page.
				if (current == 0)
					return;
				
				viewPagerDailyTip.setCurrentItem(current - 1);
			}
		});  
        
        // Next button
        btnNextDailyTip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				int current = viewPagerDailyTip.getCurrentItem();
				int nextPosition = current + 1;
				// Stops setCurrentItem from going past the last page. For example, with 5 pages,
				// current 4 gives nextPosition 5 and the method returns.
				if (nextPosition >= viewPagerDailyTip.getAdapter().getCount())
					return;
				
				viewPagerDailyTip.setCurrentItem(current + 1);
			}
		});        
	}
	
	@Override
	protected void onDestroy() {
		// Frees the adapter's page views and the pager's drawing cache, detaches the adapter, then
		// requests garbage collection before the superclass runs.
		if (viewPagerDailyTip != null) {
			DailyTipPagerAdapter adapter = (DailyTipPagerAdapter)viewPagerDailyTip.getAdapter();	
			if (adapter != null) {
				adapter.destroyViews();
			}
			viewPagerDailyTip.destroyDrawingCache();
		}		
		viewPagerDailyTip.setAdapter(null);
		System.gc();
		super.onDestroy();
	}	
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads getIntent(), so replacing the intent makes a re-delivered activity load
        // the new extras.
        setIntent(intent);
    }	
	
	@Override
	public void onResume() {
		super.onResume();		
		FlurryAgent.onPageView();
		// Runs on every resume, including returns from the background.
		ApplicationSettings.instance.setDailyTipViewCounter();	
		
		mainToolbar.clearSelection();
		Bundle extras = getIntent().getExtras();

		// Without extras there is no tip to load, so the activity closes.
		if (extras == null) {
			Log.e(LOG_TAG, "Extras is null");
			finish();
		} else {
			
			// set selection on the toolbar item
			dailyTipId = extras.getInt("dailyTipId");
			productId = extras.getInt("productId");
			sourceTab = extras.getString("sourceTab");
			mainToolbar.setSelected(sourceTab, true, true);   
			
			// A missing sourceTab means the home list is searched.
			if (sourceTab == null)
				sourceTab = "tabHome";

			DailyTip dailyTip = null;			
			// The comparison ignores case. Only "tabCategories" selects the category list, and
			// every other value uses the main list.
			if (sourceTab.equalsIgnoreCase("tabCategories"))
				dailyTip = DailyTipList.instanceInCategory.getDailyTipById(dailyTipId);
			else
				dailyTip = DailyTipList.instance.getDailyTipById(dailyTipId);			
			// An unknown id closes the activity before any adapter is attached.
			if (dailyTip == null) {
				Log.e(LOG_TAG, "Cannot find requested DailyTip!");
				finish();
			} else {
				
				// share it
				shareEntity = new ShareEntity(dailyTip);
				socialToolbar.setShareEntity(shareEntity);
				
				// log the event
				Map<String, String> map = new HashMap<String, String>();
				map.put("Name", dailyTip.getHeadline());
				FlurryAgent.logEvent("DailyTip Screen", map);

				// setup isInFavorites status
				socialToolbar.setIsInFavorites(Favorites.instance.contains(shareEntity), false);
				
				// setup ViewPager				
				DailyTipPagerAdapter adapter = new DailyTipPagerAdapter(this, dailyTip, productId, metrics);			
		        viewPagerDailyTip.setAdapter(adapter);		        
		        int position = adapter.getStartPosition();		        
				// The page saved by onPageSelected overrides the start position. Its image is set
				// up here because no scroll event will preload it.
				Object currentPage = extras.get("currentPage");				
				if (currentPage != null) {
					position = (Integer) currentPage;
					View view = adapter.getPageView(position);
					if (view instanceof ProductView) {
						ProductView pView = (ProductView) view;
						pView.setupImage();
					}
					if (view instanceof DailyTipView) {
						DailyTipView dView = (DailyTipView) view;
						dView.setupImage();
					}
				}
				viewPagerDailyTip.setCurrentItem(position);
				
				// hide left arrow button if this is the first item
				if (position == 0) {
					btnPrevDailyTip.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		// Same teardown as onDestroy, so page views are released whenever the activity leaves the
		// foreground. onResume rebuilds them.
		if (viewPagerDailyTip != null) {
			DailyTipPagerAdapter adapter = (DailyTipPagerAdapter)viewPagerDailyTip.getAdapter();	
			if (adapter != null) {
				adapter.destroyViews();
			}
			viewPagerDailyTip.destroyDrawingCache();
		}
		viewPagerDailyTip.setAdapter(null);
		super.onPause();
		System.gc();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The analytics session opened here is closed in onStop, so sessions follow the activity's
		// visible lifetime.
		FlurryAgent.onStartSession(this, ApplicationSettings.instance.flurryApiKey);		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
