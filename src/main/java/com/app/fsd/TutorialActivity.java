/*
 * Runs a swipeable tutorial in a ViewPager with Back/Skip and Next buttons and four bullet
 * indicators, then hands off to the intro or the daily tip list. Each page change redraws the
 * bullets and the label of the first button through setupPageBullet. Pressing Skip on the first
 * page, pressing Next on the last page, or swiping toward a FinishView page finishes the tutorial
 * and calls startNextActivity. onPause and onDestroy release the adapter's views and detach it,
 * and pausing also finishes the activity.
 */
package com.app.fsd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.app.fsd.adapters.TutorialPagerAdapter;
import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.ui.FinishView;
import com.app.fsd.utils.FSDDate;
import com.flurry.android.FlurryAgent;

public class TutorialActivity extends BaseWindow {
	@SuppressWarnings("unused")
	private final static String LOG_TAG = "FSD::TutorialActivity";
	
	private ViewPager viewPager;
	private Button btnPrev;
	private Button btnNext;
	
	private ImageView ivStep1;
	private ImageView ivStep2;
	private ImageView ivStep3;
	private ImageView ivStep4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		viewPager = (ViewPager)findViewById(R.id.tutorialViewPager);
		btnPrev = (Button)findViewById(R.id.tutorialBtnPrev);
		btnNext = (Button)findViewById(R.id.tutorialBtnNext);
		
		ivStep1 = (ImageView)findViewById(R.id.tutorialIv1);
		ivStep2 = (ImageView)findViewById(R.id.tutorialIv2);
		ivStep3 = (ImageView)findViewById(R.id.tutorialIv3);
		ivStep4 = (ImageView)findViewById(R.id.tutorialIv4);
		
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				int current = viewPager.getCurrentItem();
				setupPageBullet(current);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				final TutorialPagerAdapter adapter = (TutorialPagerAdapter)viewPager.getAdapter();
				int next = position + 1;
				if(next < adapter.getCount()){
					View view = adapter.getPageView(next);
					// Past 5 pixels of scrolling toward a FinishView page, the controls are hidden
					// and the tutorial ends; the isFinishing check stops the repeated scroll
					// callbacks from launching the next screen again.
					if(view instanceof FinishView && positionOffsetPixels > 5 && !isFinishing()){
						btnPrev.setVisibility(View.INVISIBLE);
						btnNext.setVisibility(View.INVISIBLE);
						ivStep1.setVisibility(View.INVISIBLE);
						ivStep2.setVisibility(View.INVISIBLE);
						ivStep3.setVisibility(View.INVISIBLE);
						ivStep4.setVisibility(View.INVISIBLE);
						finish();
						startNextActivity();
					}
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {	}
		});
		
		btnPrev.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				int current = viewPager.getCurrentItem();
				// On the first page this button is labelled Skip and ends the tutorial.
				if(current == 0){
					finish();
					startNextActivity();
				}
				else if(current != 0){
					viewPager.setCurrentItem(current - 1);
				}
			}
			
		});
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int current = viewPager.getCurrentItem();
				
				// On the last page Next ends the tutorial instead of moving the pager.
				if(current == viewPager.getAdapter().getCount() - 1){
					finish();
					startNextActivity();
				}
				else if(current + 1 < viewPager.getAdapter().getCount()){
					viewPager.setCurrentItem(current + 1);
				}
			}
			
		});
		
		// Bullets and the Skip label are set for page 0 before the adapter is attached.
		setupPageBullet(0);
		
		TutorialPagerAdapter adapter = new TutorialPagerAdapter(this);
		viewPager.setAdapter(adapter);
	}

	@SuppressWarnings("deprecation")
	private void startNextActivity() {
    	// Uses the first daily tip only; if it belongs to today, IntroActivity opens with
    	// CLEAR_TOP and no transition animation, otherwise the code falls through to the daily tip
    	// list.
    	if(DailyTipList.instance != null && DailyTipList.instance.size() != 0){
			DailyTip lastDailyTip = DailyTipList.instance.get(0);
			if (FSDDate.isDailyTipForCurrentDate(lastDailyTip.getDayOfDaily())){
				Intent intent = new Intent(this, IntroActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
	    		return;
	    	}
    	}
		Intent intent = new Intent(this, DailyTipListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Bullets 1–4 light up for pages 1–4, and page 0 lights none. Example: pageIndex 2 lights only
	 * ivStep2, and the first button reads Back.
	 */
	private void setupPageBullet(int pageIndex) {
		ivStep1.setImageResource(pageIndex == 1 ? R.drawable.ic_pager_bullet_p : R.drawable.ic_pager_bullet);
		ivStep2.setImageResource(pageIndex == 2 ? R.drawable.ic_pager_bullet_p : R.drawable.ic_pager_bullet);
		ivStep3.setImageResource(pageIndex == 3 ? R.drawable.ic_pager_bullet_p : R.drawable.ic_pager_bullet);
		ivStep4.setImageResource(pageIndex == 4 ? R.drawable.ic_pager_bullet_p : R.drawable.ic_pager_bullet);
		
		if(pageIndex == 0){
			btnPrev.setText("Skip");
			btnPrev.setBackgroundResource(R.drawable.tutorial_pager_skip_button_bg_states);
		}
		else{
			btnPrev.setText("Back");
			btnPrev.setBackgroundResource(R.drawable.tutorial_pager_prev_button_bg_states);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	protected void onDestroy() {
		if(viewPager != null){
			final TutorialPagerAdapter adapter = (TutorialPagerAdapter)viewPager.getAdapter();
			if( adapter != null ){
				adapter.destroyViews();
			}
			viewPager.destroyDrawingCache();
			viewPager.setAdapter(null);
		}
		super.onDestroy();
	}
	@Override
	public void onPause() {
		// The adapter's views are released and the adapter is detached before finishing, so the
		// tutorial cannot be resumed.
		if(viewPager != null){
			final TutorialPagerAdapter adapter = (TutorialPagerAdapter)viewPager.getAdapter();
			if( adapter != null ){
				adapter.destroyViews();
			}
			viewPager.destroyDrawingCache();
			viewPager.setAdapter(null);
		}
		super.onPause();
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, ApplicationSettings.instance.flurryApiKey);
		/* Flurry Setup */
		FlurryAgent.logEvent("Tutorial Screen");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
