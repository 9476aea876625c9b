/*
 * Shows an intro pager built from the newest daily tip, with previous/next buttons and a social
 * toolbar that follows the tip or product on screen. While the pager scrolls, its listener
 * prepares images on the neighbouring pages. When a page is selected, it updates the toolbar's
 * share entity and favorite state and sets which buttons are shown. Swiping toward a FinishView
 * page, or pressing next on the last page, ends this activity and opens DailyTipListActivity.
 * Pausing releases the adapter's views and finishes, so the intro is never resumed, and
 * onStart/onStop bracket an analytics session.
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

import com.app.fsd.adapters.DailyTipIntroPagerAdapter;
import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Favorites;
import com.app.fsd.entities.Product;
import com.app.fsd.entities.ShareEntity;
import com.app.fsd.ui.DailyTipView;
import com.app.fsd.ui.FinishView;
import com.app.fsd.ui.ProductView;
import com.app.fsd.ui.SocialToolbar;
import com.flurry.android.FlurryAgent;

public class IntroActivity extends BaseWindow {

	private static final String LOG_TAG = "FSD::IntroActivity";

	private ViewPager viewPagerDailyTip;
	private Button btnPrevDailyTip;
	private Button btnNextDailyTip;

	private SocialToolbar socialToolbar;

	private Animation fadeIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		titleText.setText("");
		titleRightButton.setVisibility(View.GONE);
		titleIconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});

		socialToolbar = (SocialToolbar) findViewById(R.id.introSocialToolbar);

		viewPagerDailyTip = (ViewPager) findViewById(R.id.viewPagerIntroDailyTip);
		btnPrevDailyTip = (Button) findViewById(R.id.btnPrevIntroDailyTip);
		btnNextDailyTip = (Button) findViewById(R.id.btnNextIntroDailyTip);

		// The starting state matches page 0: there is nothing before it, so only next is shown.
		btnPrevDailyTip.setVisibility(View.INVISIBLE);
		btnNextDailyTip.setVisibility(View.VISIBLE);

		// One shared one-second fade from alpha 0 to 1, slowing as it ends, replayed on whichever
		// buttons stay visible after each page selection.
		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(1000);

		viewPagerDailyTip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				DailyTipIntroPagerAdapter adapter = (DailyTipIntroPagerAdapter) viewPagerDailyTip.getAdapter();

				// Here position is the left-hand page of the drag, so position + 1 is the page
				// sliding in; the bound check keeps the index inside the adapter.
				if (position + 1 < adapter.getCount()) {

					View page = adapter.getPageView(position + 1);
					// The more-than-5-pixel threshold needs the finish page to have actually come
					// into view, so a tiny jitter at rest does not leave the intro.
					if (page instanceof FinishView && (positionOffsetPixels > 5)) {

						btnPrevDailyTip.setVisibility(View.INVISIBLE);
						btnNextDailyTip.setVisibility(View.INVISIBLE);

						// onPageScrolled fires many times during one drag, so the pager tag
						// records that the jump already happened; without it, finish and
						// startActivity would run once per callback.
						if (viewPagerDailyTip.getTag() != null) {
							return;
						}

						viewPagerDailyTip.setTag(true);
						finish();
						Intent intent = new Intent(IntroActivity.this, DailyTipListActivity.class);
						startActivity(intent);
						return;
					}
				}

				// Both neighbours of the left-hand page get their images set up on every scroll
				// callback, so they are ready before they slide in.
				if (position + 1 < adapter.getCount()) {

					View view = adapter.getPageView(position + 1);
					if (view instanceof ProductView) {
						ProductView pView = (ProductView) view;
						pView.setupImage();
					}

					if (view instanceof DailyTipView) {
						DailyTipView dView = (DailyTipView) view;
						dView.setupImage();
					}
				}

				// Example: dragging from page 2 sets up page 3 in the block above and page 1 here.
				if (position - 1 >= 0) {

					View view = adapter.getPageView(position - 1);
					if (view instanceof ProductView) {
						ProductView pView = (ProductView) view;
						pView.setupImage();
					}

					if (view instanceof DailyTipView) {
						DailyTipView dView = (DailyTipView) view;
						dView.setupImage();
					}
				}
			}

			@Override
			public void onPageSelected(int position) {

				int currentTab = viewPagerDailyTip.getCurrentItem();
				DailyTipIntroPagerAdapter adapter = (DailyTipIntroPagerAdapter) viewPagerDailyTip.getAdapter();

				ShareEntity shareEntity = null;
				View currentView = adapter.getPageView(currentTab);
				if (currentView instanceof DailyTipView) {
					DailyTipView dtView = (DailyTipView) currentView;
					DailyTip currentVidibleDailyTip = dtView.getDailyTip();
					shareEntity = new ShareEntity(currentVidibleDailyTip);
				} else if (currentView instanceof ProductView) {
					ProductView pView = (ProductView) currentView;
					Product p = pView.getProduct();
					shareEntity = new ShareEntity(p);
				}

				// The finish page has no entity, so the toolbar keeps the last one.
				if (shareEntity != null) {
					socialToolbar.setShareEntity(shareEntity);
					socialToolbar.setIsInFavorites(Favorites.instance.contains(shareEntity), false);
				}

				// With a count of 4, index 3 hides both buttons, index 0 shows only next, and
				// indices 1 and 2 show both. With a count of 1, index 0 falls into this first
				// branch, so both buttons stay hidden.
				if (currentTab >= adapter.getCount() - 1) {
					btnPrevDailyTip.setVisibility(View.INVISIBLE);
					btnNextDailyTip.setVisibility(View.INVISIBLE);
				} else if (currentTab == 0) {
					btnPrevDailyTip.setVisibility(View.INVISIBLE);
					btnNextDailyTip.setVisibility(View.VISIBLE);
				} else {
					btnPrevDailyTip.setVisibility(View.VISIBLE);
					btnNextDailyTip.setVisibility(View.VISIBLE);
				}

				// The same animation object is started on both buttons when both are visible.
				if (btnPrevDailyTip.getVisibility() == View.VISIBLE) {
					btnPrevDailyTip.startAnimation(fadeIn);
				}

				if (btnNextDailyTip.getVisibility() == View.VISIBLE) {
					btnNextDailyTip.startAnimation(fadeIn);
				}
			}
		});

		btnPrevDailyTip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int currentTab = viewPagerDailyTip.getCurrentItem();

				if (currentTab != 0) {
					viewPagerDailyTip.setCurrentItem(currentTab - 1);
					btnPrevDailyTip.setVisibility(View.VISIBLE);
				} else {
					btnPrevDailyTip.setVisibility(View.INVISIBLE);
				}
			}
		});

		btnNextDailyTip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int currentTab = viewPagerDailyTip.getCurrentItem();

				// For example, with 3 pages and the current index 2, 3 is not below 3, so the
				// click opens the list and finishes instead of paging.
				if (currentTab + 1 < viewPagerDailyTip.getAdapter().getCount()) {
					viewPagerDailyTip.setCurrentItem(currentTab + 1);
					btnNextDailyTip.setVisibility(View.VISIBLE);
				} else {
					Intent intent = new Intent(IntroActivity.this, DailyTipListActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});

		// With no tips, the activity finishes without setting an adapter, so the toolbar never
		// gets an entity.
		if (DailyTipList.instance.size() == 0) {
			Log.e(LOG_TAG, "No daily tip available for intro!");
			finish();
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Only the first tip (index 0) is handed to the adapter, which builds the pages from
			// it and the display metrics.
			DailyTip dailyTip = DailyTipList.instance.get(0);

			DailyTipIntroPagerAdapter adapter = new DailyTipIntroPagerAdapter(this, dailyTip, metrics);
			viewPagerDailyTip.setAdapter(adapter);

			// The toolbar gets its first entity here because the listener above only updates it
			// when the selection changes.
			ShareEntity shareEntity = new ShareEntity(dailyTip);
			socialToolbar.setShareEntity(shareEntity);
			socialToolbar.setIsInFavorites(Favorites.instance.contains(shareEntity), false);
		}
	}

	@Override
	protected void onDestroy() {
		// onPause has usually already set the adapter to null, so the adapter is checked before
		// its views are released.
		if (viewPagerDailyTip != null) {
			DailyTipIntroPagerAdapter adapter = (DailyTipIntroPagerAdapter) viewPagerDailyTip.getAdapter();
			if (adapter != null) {
				adapter.destroyViews();
			}
			viewPagerDailyTip.destroyDrawingCache();
			viewPagerDailyTip.setAdapter(null);
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Leaving the screen for any reason tears the pager down and finishes the intro.
		if (viewPagerDailyTip != null) {
			DailyTipIntroPagerAdapter adapter = (DailyTipIntroPagerAdapter) viewPagerDailyTip.getAdapter();
			if (adapter != null) {
				adapter.destroyViews();
			}

			viewPagerDailyTip.destroyDrawingCache();
			viewPagerDailyTip.setAdapter(null);
		}

		super.onPause();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each start opens an analytics session with the key from ApplicationSettings and logs one
		// event for this screen.
		FlurryAgent.onStartSession(this, ApplicationSettings.instance.flurryApiKey);
		FlurryAgent.logEvent("Intro Screen");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
}
