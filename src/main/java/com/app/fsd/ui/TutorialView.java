/*
 * Shows one tutorial page as HTML-formatted text with an optional icon from the view_tutorial
 * layout. Values are set before initialize, which inflates the layout and calls setupView.
 */
package com.app.fsd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fsd.R;

public class TutorialView extends LinearLayout {
	/**
	 * A value of 0 means there is no icon; the XML constructor always leaves it at 0 and the text
	 * empty.
	 */
	private int resId = 0;
	private String text = "";
	
	private ImageView imageView;
	private TextView tvDescription;
	
	public TutorialView(Context context, String text, int icon) { 
		super(context);
		this.text = text;
		this.resId = icon;
		initialize();
	}

	public TutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void initialize() {
		
		// Inflate the view.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_tutorial, this);

		imageView = (ImageView) findViewById(R.id.ivTutorialImage);
		tvDescription = (TextView) findViewById(R.id.tvTutorialDescription);
		
		setupView();
	}
	
	/**
	 * The image stays GONE unless resId is non-zero. The text passes through Html.fromHtml, so
	 * markup such as <b> is rendered.
	 */
	public void setupView() {
		imageView.setVisibility(View.GONE);
		
		if (resId != 0) {
			imageView.setImageResource(resId);
			imageView.setVisibility(View.VISIBLE);
		}
		
		tvDescription.setText(Html.fromHtml(text));
	}
	
	
	/**
	 * The image is cleared before a Bitmap in the tag is recycled, so the view never draws a
	 * recycled bitmap. The children are then detached.
	 */
	public void destroy() {
		Object tag = imageView.getTag();
		imageView.setImageBitmap(null);
		
		if(tag != null && tag instanceof Bitmap){
			Bitmap image = (Bitmap)tag;
			image.recycle();
			imageView.setTag(null);
		}
		
		detachAllViewsFromParent();
		destroyDrawingCache();
	}
}
