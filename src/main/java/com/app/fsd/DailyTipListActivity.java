/*
 * Shows a scrolling list of daily tips, either every tip or only those in the category named by
 * the intent's "category" extra. On every resume, unless the device is offline with an empty
 * DailyTipList.instance, it sets the toolbar tab and title, logs a Flurry event and reloads
 * through the shared DailyTipList.instance. Each FetchHandler callback shows a progress dialog,
 * refills the adapter and then decides whether the list, the connection-error table and the
 * load-more row are visible. The load-more row and the try-again button reuse the same loading
 * paths. The adapter is emptied on pause and destroy, so each onResume rebuilds the list.
 */
package com.app.fsd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fsd.adapters.DailyTipListAdapter;
import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.ui.Toolbar;
import com.app.fsd.utils.FetchHandler;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class DailyTipListActivity extends BaseWindow {
	/**
	 * Read when a tip is tapped and forwarded to DailyTipActivity, so it reflects the tab chosen
	 * by the most recent onResume.
	 */
	private String sourceTab = "tabHome";
	private static final String LOG_TAG = "FSD::DailyTipListActivity";
	/**
	 * Shown only when offline while DailyTipList.instance holds no items; every successful load
	 * hides it again.
	 */
	private TableLayout tblConnectionErron;
	private Toolbar mainToolbar;
	private Button btnTryAgain;
	private RelativeLayout rlLoadMore;
	private ListView listView;
	private DisplayMetrics metrics;
	private TextView tvEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_tip_list);

		Log.i(LOG_TAG, "onCreate");
		titleText.setText("");

		// Show left side title button
		titleLeftButton.setVisibility(View.VISIBLE);

		mainToolbar = (Toolbar) findViewById(R.id.mainToolbar);
		tvEmpty = (TextView) findViewById(R.id.tvDailyTipsEmpty);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		listView = (ListView) findViewById(R.id.dtlListView);
		// The adapter starts with an empty DailyTipList; updateAdapterFromDailyTipList fills it
		// once a fetch succeeds.
		DailyTipListAdapter adapter = new DailyTipListAdapter(DailyTipListActivity.this, new DailyTipList(), metrics);
		listView.setAdapter(adapter);

		adapter.setOnDailyTipItemClickListener(new DailyTipListAdapter.OnDailyTipItemClickListener() {
			@Override
			public void onDailyTipItemClick(DailyTip dailyTip, int productId) {
				// Open the selected daily tip
				Intent intent = new Intent(DailyTipListActivity.this, DailyTipActivity.class);
				// CLEAR_TOP makes an existing DailyTipActivity in the task take this intent
				// instead of stacking a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("dailyTipId", dailyTip.getId());
				intent.putExtra("productId", productId);
				intent.putExtra("sourceTab", sourceTab);
				DailyTipListActivity.this.startActivity(intent);
			}
		});

		rlLoadMore = (RelativeLayout) findViewById(R.id.rlLoadMore);
		// Stays hidden until a load's onEnd finds that the list can read more.
		rlLoadMore.setVisibility(RelativeLayout.INVISIBLE);

		rlLoadMore.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The empty check uses DailyTipList.instance in both modes; when offline with
				// cached items the toast still appears and loading goes ahead.
				if(!InternetConnectionStatus.getInstance(DailyTipListActivity.this).isOnline(DailyTipListActivity.this)){
					runOnUiThread(new Runnable() {
						@Override public void run() {
							Toast.makeText(DailyTipListActivity.this, getResources().getText(R.string.message_internetconnection_problem), Toast.LENGTH_SHORT).show();
						}
					});
					if(DailyTipList.instance.size() == 0){
						rlLoadMore.setVisibility(RelativeLayout.INVISIBLE);
						tblConnectionErron.setVisibility(TableLayout.VISIBLE);
						return;
					}
				}
				// Hide the button and load more data
				Animation animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setDuration(1000);

				rlLoadMore.startAnimation(animation);
				String category = getCategory();
				loadMoreData(category);
			}
		});

		// The click listeners above use this field only when clicked, which is after this
		// assignment.
		tblConnectionErron = (TableLayout) findViewById(R.id.tblConnectionError);
		btnTryAgain = (Button) findViewById(R.id.btnTryAgain);
		tblConnectionErron.setVisibility(TableLayout.GONE);

		btnTryAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list stays hidden until a successful onEnd shows it again.
				listView.setVisibility(View.GONE);
				if (!InternetConnectionStatus.getInstance(DailyTipListActivity.this)
						.isOnline(DailyTipListActivity.this)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DailyTipListActivity.this,
									getResources().getText(R.string.message_internetconnection_problem),
									Toast.LENGTH_SHORT).show();
						}
					});
					if (DailyTipList.instance.size() == 0) {
						rlLoadMore.setVisibility(RelativeLayout.INVISIBLE);
						tblConnectionErron.setVisibility(TableLayout.VISIBLE);
						return;
					}
				}
				// if data is load successfull then hide erron table layout and show listview
				String category = getCategory();
				loadData(category);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Mirrors onPause so the adapter holds no tips once the screen is gone.
		DailyTipListAdapter adapter = (DailyTipListAdapter) listView.getAdapter();
		if (adapter != null) {
			adapter.clear();
			listView.destroyDrawingCache();
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Without setIntent, getCategory would keep reading the first intent's extras on the next
		// onResume.
		setIntent(intent);
	}

	@Override
	public void onPause() {
		// Clearing here is why onResume must reload the data every time.
		DailyTipListAdapter adapter = (DailyTipListAdapter) listView.getAdapter();
		if (adapter != null) {
			adapter.clear();
			listView.destroyDrawingCache();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i(LOG_TAG, "onResume");
		super.onResume();
		// Both views start hidden so that nothing stale shows while the fetch runs.
		listView.setVisibility(View.GONE);
		tblConnectionErron.setVisibility(TableLayout.GONE);
		if (!InternetConnectionStatus.getInstance(DailyTipListActivity.this)
				.isOnline(DailyTipListActivity.this)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(DailyTipListActivity.this,
							getResources().getText(R.string.message_internetconnection_problem),
							Toast.LENGTH_SHORT).show();
				}
			});
			if (DailyTipList.instance.size() == 0) {
				rlLoadMore.setVisibility(RelativeLayout.INVISIBLE);
				tblConnectionErron.setVisibility(TableLayout.VISIBLE);
				return;
			}
		}

		// The selection is cleared first so that only one tab ends up selected.
		mainToolbar.clearSelection();

		String category = getCategory();
		// An empty "category" extra still counts as non-null here: tab "tabCategories" with an
		// empty title, while loadData treats "" like null and takes the all-tips path.
		if (category != null) {
			sourceTab = "tabCategories";
			mainToolbar.setSelected(sourceTab, true, true);
			titleText.setText(category);
		} else {
			sourceTab = "tabHome";
			mainToolbar.setSelected(sourceTab, true);
			titleText.setText("");
		}

		// One page view plus one named event per resume; category screens also attach the category
		// name.
		FlurryAgent.onPageView();

		if (category != null) {
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("Category", category);
			FlurryAgent.logEvent("Categories Screen", flurryParams);

		} else {
			FlurryAgent.logEvent("Home Screen");
		}

		// Load data and update the screen
		loadData(category);
	}

	/**
	 * Returns null when there are no extras or no "category" key; it is read again on each call,
	 * so it follows setIntent.
	 */
	private String getCategory() {
		String category = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			category = extras.getString("category");
		}
		return category;
	}

	private void loadData(final String category) {
		tvEmpty.setVisibility(View.GONE);
		// A null or empty category loads the whole list; anything else goes through
		// LoadInCategory.
		if ((category == null) || (category.length() == 0)) {
			DailyTipList.instance.Load(this, false, new FetchHandler() {
				// Each handler owns its own dialog, built with the activity context because a
				// dialog needs a window.
				private ProgressDialog pDialog = new ProgressDialog(DailyTipListActivity.this);

				@Override
				public void onStart() {
					// Show loading animation
					pDialog.setMessage(getResources().getText(R.string.please_wait));
					pDialog.show();
				}

				@Override
				public void onEnd(boolean success, Object object) {
					if (success) {
						// Category here is null or "": null adds every tip, while "" takes the
						// filter branch and keeps only tips whose category is empty.
						updateAdapterFromDailyTipList(category, DailyTipList.instance);
						tblConnectionErron.setVisibility(TableLayout.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					if (pDialog.isShowing()) {
						pDialog.dismiss();
					}

					if (DailyTipList.instance.canReadMore()) {
						// Always true in this branch, so the row appears whenever canReadMore is
						// true.
						if ((category == null) || (category.length() == 0)) {
							rlLoadMore.setVisibility(RelativeLayout.VISIBLE);
						} else {
							rlLoadMore.setVisibility(RelativeLayout.INVISIBLE);
						}
					} else {
						rlLoadMore.setVisibility(RelativeLayout.INVISIBLE);
					}
				}
			});
		} else {
			DailyTipList.instance.LoadInCategory(this, new FetchHandler() {
				private ProgressDialog pDialog = new ProgressDialog(DailyTipListActivity.this);

				@Override
				public void onStart() {
					// Show loading animation
					pDialog.setMessage(getResources().getText(R.string.please_wait));
					pDialog.show();
				}

				@Override
				public void onEnd(boolean success, Object object) {
					if (success) {
						// The category is passed again, so the adapter shows only
						// instanceInCategory tips whose category matches.
						updateAdapterFromDailyTipList(category, DailyTipList.instanceInCategory);
						tblConnectionErron.setVisibility(TableLayout.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					if (pDialog.isShowing()) {
						pDialog.dismiss();
					}

					// An empty result hides load-more even if canReadMore is true.
					if (DailyTipList.instanceInCategory.size() != 0 && DailyTipList.instanceInCategory.canReadMore()) {
						rlLoadMore.setVisibility(RelativeLayout.VISIBLE);
					} else {
						rlLoadMore.setVisibility(RelativeLayout.INVISIBLE);
					}

					// Check do we have any data or not
					if (DailyTipList.instanceInCategory.size() == 0) {
						// Built from the category name; the next loadData call hides it again
						// first.
						tvEmpty.setText("No daily tips in category " + category);
						tvEmpty.setVisibility(View.VISIBLE);
					}
				}
			}, category);
		}
	}

	private void loadMoreData(final String category) {
		if ((category == null) || (category.length() == 0)) {
			// The fetch gets the application context, while the dialog still uses the activity.
			DailyTipList.instance.LoadMoreFromWeb(getApplicationContext(), new FetchHandler() {
				private ProgressDialog pDialog = new ProgressDialog(DailyTipListActivity.this);

				@Override
				public void onStart() {
					// Show loading animation
					pDialog.setMessage(getResources().getText(R.string.please_wait));
					pDialog.show();
				}

				@Override
				public void onEnd(boolean success, Object object) {
					if (success) {
						// A null category adds every tip of the list without filtering.
						updateAdapterFromDailyTipList(null, DailyTipList.instance);
						tblConnectionErron.setVisibility(TableLayout.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					if (pDialog.isShowing()) {
						pDialog.dismiss();
					}

					// Update load more button spot
					if (DailyTipList.instance.canReadMore()) {
						rlLoadMore.setVisibility(RelativeLayout.VISIBLE);
					} else {
						rlLoadMore.setVisibility(RelativeLayout.INVISIBLE);
					}
				}
			});
		} else {
			// Called on DailyTipList.instance, yet the adapter and the load-more check below read
			// instanceInCategory.
			DailyTipList.instance.LoadMoreInCategoryFromWeb(getApplicationContext(), new FetchHandler() {
				private ProgressDialog pDialog = new ProgressDialog(DailyTipListActivity.this);

				@Override
				public void onStart() {
					// Show loading animation
					pDialog.setMessage(getResources().getText(R.string.please_wait));
					pDialog.show();
				}

				@Override
				public void onEnd(boolean success, Object object) {
					if (success) {
						updateAdapterFromDailyTipList(null, DailyTipList.instanceInCategory);
						tblConnectionErron.setVisibility(TableLayout.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					if (pDialog.isShowing()) {
						pDialog.dismiss();
					}
					// Update load more button spot
					if (DailyTipList.instanceInCategory.canReadMore()) {
						rlLoadMore.setVisibility(RelativeLayout.VISIBLE);
					} else {
						rlLoadMore.setVisibility(RelativeLayout.INVISIBLE);
					}
				}
			}, category);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Rebuilds the adapter from scratch; with a non-null category each tip must have a non-null
	 * category, or equalsIgnoreCase would throw a NullPointerException.
	 */
	private void updateAdapterFromDailyTipList(final String category, final DailyTipList dtList) {
		final DailyTipListAdapter adapter = (DailyTipListAdapter) listView.getAdapter();
		
		if (category != null) {
			adapter.clear();
			// Sort out only items that are in category
			for (int i = 0; i < dtList.size(); i++) {
				DailyTip dt = dtList.get(i);
				if (dt.getCategory().equalsIgnoreCase(category))
					adapter.addItem(dt);
			}
		} else {
			adapter.clear();
			// Add all daily tip items
			for (int i = 0; i < dtList.size(); i++) {
				DailyTip dt = dtList.get(i);
				adapter.addItem(dt);
			}
		}

		// notifyDataSetChanged must run on the UI thread; runOnUiThread runs it at once when
		// already there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// The Flurry session is opened here and closed in onStop, so one session spans each
		// visible period.
		FlurryAgent.onStartSession(this, ApplicationSettings.instance.flurryApiKey);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
