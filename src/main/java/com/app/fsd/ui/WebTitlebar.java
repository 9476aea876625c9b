/*
 * Renders a web-page header bar from the webtitlebar layout, with a back button and a share button
 * kept in protected fields. Both constructors inflate the layout and look up these buttons,
 * attaching no listeners.
 */
package com.app.fsd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.app.fsd.R;

public class WebTitlebar extends RelativeLayout {
	protected Button titleBackButton;
	protected Button titleShareButton;
	
	public WebTitlebar(Context context) {
		super(context);
		initialize();
	}

	public WebTitlebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void initialize() {

		// Inflate the view.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.webtitlebar, this);

		titleBackButton = (Button) findViewById(R.id.webheader_back_btn);
		titleShareButton = (Button) findViewById(R.id.webheader_share_btn);
		
	}
}
