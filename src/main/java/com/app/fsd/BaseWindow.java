/*
 * Requests the custom title feature in onCreate, and on every setContentView installs the title
 * layout and binds its four views to the protected fields for subclasses. Subclasses must call
 * super.onCreate before their own setContentView, because a window feature has to be requested
 * before any content is set.
 */
package com.app.fsd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Activity with the app's custom title bar (R.layout.titlebar). The title views are ready for
 * subclasses right after their setContentView; the left and right buttons start hidden, and the
 * left one goes back.
 */
public class BaseWindow extends Activity {

	protected TextView titleText;
	protected ImageButton titleLeftButton;
	protected ImageButton titleRightButton;
	protected ImageButton titleIconButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android accepts window features only before content is added, which is why this sits
		// here and not in setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		titleText = (TextView) findViewById(R.id.header_text);
		titleLeftButton = (ImageButton) findViewById(R.id.header_left_btn);
		titleRightButton = (ImageButton) findViewById(R.id.header_right_btn);
		titleIconButton = (ImageButton) findViewById(R.id.header_icon_btn);

		// Screens that need one of these buttons make it visible again after this call, as
		// CategoryListActivity does with the left one.
		titleLeftButton.setVisibility(View.GONE);
		titleRightButton.setVisibility(View.GONE);

		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
