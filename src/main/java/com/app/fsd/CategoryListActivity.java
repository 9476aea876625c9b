/*
 * Fills the cells of a layout table with the names of the DailyTip.Category constants, and makes
 * each cell open DailyTipListActivity with that name as the category extra. It also opens an
 * analytics session with the configured key on start and closes it on stop.
 */
package com.app.fsd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.app.fsd.entities.DailyTip;
import com.flurry.android.FlurryAgent;

/**
 * Lists the daily tip categories. A tap opens the tip list of that category.
 */
public class CategoryListActivity extends BaseWindow {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_list);

		titleText.setText(getResources().getText(R.string.title_activity_category_list));
		titleLeftButton.setVisibility(View.VISIBLE);

		// The table's cells, row by row, get the categories in their declared order.
		TableLayout categoryTable = (TableLayout) findViewById(R.id.categoryTable);
		DailyTip.Category[] categories = DailyTip.Category.values();
		int index = 0;
		for (int r = 0; r < categoryTable.getChildCount(); r++) {
			TableRow row = (TableRow) categoryTable.getChildAt(r);
			// The index check stops once the categories run out, so extra cells keep their layout
			// text and get no listener. Categories beyond the number of cells are never shown.
			for (int c = 0; c < row.getChildCount() && index < categories.length; c++) {
				// The name is copied into a final local so each listener keeps its own cell's
				// category, not the loop's last value.
				final String category = categories[index++].name();
				TextView cell = (TextView) row.getChildAt(c);
				cell.setText(category);
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CategoryListActivity.this, DailyTipListActivity.class);
						// With CLEAR_TOP and SINGLE_TOP, a tip list already on top is reused and
						// receives the new category through onNewIntent instead of a second copy
						// being stacked.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("category", category);
						startActivity(intent);
					}
				});
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, ApplicationSettings.instance.flurryApiKey);
		FlurryAgent.logEvent("Category List Screen");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
