/*
 * Inflates the three tab buttons into this horizontal layout, and wires each one to start its
 * screen's activity. It keeps tabHome's original text colours as the unselected look for every
 * tab. Tabs are marked by their id name: setSelected resolves the name to a view id at run time,
 * so the layout attribute tab_id and callers pass strings such as tabCategories. clearSelection
 * returns all three tabs to the plain, clickable state.
 */
package com.app.fsd.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.app.fsd.CategoryListActivity;
import com.app.fsd.DailyTipListActivity;
import com.app.fsd.FavoriteListActivity;
import com.app.fsd.R;

/**
 * The tab bar: Home, Categories and Favorites. A tab opens its screen, reusing a running one. The
 * attribute tab_id names a tab that starts selected.
 */
public class Toolbar extends LinearLayout {

	private Button tabHome;
	private Button tabCategories;
	private Button tabFavorites;
	private ColorStateList tabTextColors;

	public Toolbar(final Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.toolbar, this);

		tabHome = (Button) findViewById(R.id.tabHome);
		tabCategories = (Button) findViewById(R.id.tabCategories);
		tabFavorites = (Button) findViewById(R.id.tabFavorites);
		// Captured before any selection changes the colours, so it holds the layout's default and
		// can be restored later.
		tabTextColors = tabHome.getTextColors();

		tabHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openTab(DailyTipListActivity.class);
			}
		});
		tabCategories.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openTab(CategoryListActivity.class);
			}
		});
		tabFavorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openTab(FavoriteListActivity.class);
			}
		});

		// Index 0 is tab_id, the id name of the preselected tab, e.g. "tabHome".
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Toolbar);
		String tab = a.getString(R.styleable.Toolbar_tab_id);
		a.recycle();
		// Without the attribute no tab is marked, and all tabs stay clickable.
		if (tab != null)
			setSelected(tab, true);
	}

	private void openTab(Class<?> activityClass) {
		Intent intent = new Intent(getContext(), activityClass);
		// A running screen is brought back and gets the new intent through onNewIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getContext().startActivity(intent);
	}

	public void clearSelection() {
		Button[] tabs = { tabHome, tabCategories, tabFavorites };
		for (Button tab : tabs) {
			tab.setBackgroundResource(R.drawable.toolbar_item_states);
			tab.setTextColor(tabTextColors);
			tab.setClickable(true);
		}
	}

	/**
	 * The screen's own tab, selected, does not react to taps.
	 */
	public void setSelected(String tab, boolean selected) {
		// setSelected("tabHome", true) greys the tab and makes it ignore taps, while
		// setSelected("tabHome", false) restores its look and makes it clickable again.
		setSelected(tab, selected, !selected);
	}

	/**
	 * Marks a tab; clickable keeps it reacting to taps, for screens where that tab leads back.
	 */
	public void setSelected(String tab, boolean selected, boolean clickable) {
		// getIdentifier returns 0 for a name with no matching id. The check below then makes the
		// call do nothing instead of looking up id 0.
		int tabId = getResources().getIdentifier("com.app.fsd:id/" + tab, null, null);
		Button button = (tab == null || tabId == 0) ? null : (Button) findViewById(tabId);
		if (button == null)
			return;

		if (selected) {
			button.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
			button.setTextColor(getResources().getColor(R.color.ToolBarItemSelectedColor));
		} else {
			button.setBackgroundResource(R.drawable.toolbar_item_states);
			button.setTextColor(tabTextColors);
		}
		// Clickability is set separately from the look, so a tab can appear selected and still
		// react to taps.
		button.setClickable(clickable);
	}
}
