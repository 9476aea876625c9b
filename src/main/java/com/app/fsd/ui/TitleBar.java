/*
 * Renders a title bar from the titlebar layout, with a title text and three image buttons kept in
 * protected fields for subclasses. Both constructors call initialize, which inflates the layout
 * and hides the left and right buttons. The title and icon button keep whatever visibility the
 * layout gives them.
 */
package com.app.fsd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.fsd.R;

public class TitleBar extends RelativeLayout {
	
	protected TextView titleText;
	protected ImageButton titleLeftButton;
	protected ImageButton titleRightButton;
	protected ImageButton titleIconButton;
	
	public TitleBar(Context context) {
		super(context);
		initialize();
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	/**
	 * Subclasses may override initialize, but it runs from the superclass constructor, before a
	 * subclass's own field initializers.
	 */
	protected void initialize() {
		
		// Inflate the view.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.titlebar, this);

		titleText = (TextView) findViewById(R.id.header_text);
		titleLeftButton = (ImageButton) findViewById(R.id.header_left_btn);
		titleRightButton = (ImageButton) findViewById(R.id.header_right_btn);
		titleIconButton = (ImageButton) findViewById(R.id.header_icon_btn);
		
		titleLeftButton.setVisibility(View.GONE);
		titleRightButton.setVisibility(View.GONE);
		
	}
}
