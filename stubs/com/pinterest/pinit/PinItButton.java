// Stand-in for the Pinterest Pin It SDK's PinItButton: a tap opens Pinterest's pin-create page for the
// set URL, image and description in the browser.
package com.pinterest.pinit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PinItButton extends ImageButton {

	private static final String LOG_TAG = "FSD::PinItButton";
	private static final String PIN_CREATE_URL = "https://www.pinterest.com/pin/create/button/";

	private static String partnerId = null;
	private static boolean debugMode = false;

	private String url = null;
	private String imageUrl = null;
	private String description = null;

	public PinItButton(Context context) {
		super(context);
		init();
	}

	public PinItButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public static void setPartnerId(String id) {
		partnerId = id;
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private void init() {
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pin();
			}
		});
	}

	private void pin() {
		String link = PIN_CREATE_URL + "?url=" + encode(url) + "&media=" + encode(imageUrl) + "&description=" + encode(description);
		if (debugMode) {
			Log.d(LOG_TAG, "Pin (partner " + partnerId + "): " + link);
		}
		try {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "No app to open " + link);
		}
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
