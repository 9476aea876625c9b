// Stand-in for the Facebook Android SDK's Facebook class. Sign-in is not rebuilt: authorize() gets a
// token from the Graph replacement of the project's stub server, and request() sends Graph calls to it
// over HTTP. GRAPH_URL (system property "facebook.graph.url") points at that server.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	public static final int FORCE_DIALOG_AUTH = -1;

	public static String GRAPH_URL = System.getProperty("facebook.graph.url", "http://127.0.0.1:8089/graph/");

	private static final String LOG_TAG = "FSD::Facebook";
	private static final int TIMEOUT = 60 * 1000; // milliseconds

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Gets a token on a background thread; the listener is called on the main thread.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		// The activity, permissions and activityCode are never used here, whereas the SDK hands
		// them to its sign-in activity or dialog.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					String response = send(GRAPH_URL + "oauth/access_token?client_id=" + URLEncoder.encode(appId, "UTF-8"), "GET", null);
					JSONObject json = Util.parseJson(response);
					String token = json.getString("access_token");
					long expiresIn = json.optLong("expires_in", 0);
					setAccessToken(token);
					setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);

					final Bundle values = new Bundle();
					values.putString("access_token", token);
					values.putString("expires_in", String.valueOf(expiresIn));
					handler.post(new Runnable() {
						public void run() {
							listener.onComplete(values);
						}
					});
				} catch (FacebookError e) {
					postFacebookError(handler, listener, e);
				} catch (JSONException e) {
					postFacebookError(handler, listener, new FacebookError(e.getMessage()));
				} catch (final IOException e) {
					Log.e(LOG_TAG, "authorize: " + e);
					handler.post(new Runnable() {
						public void run() {
							listener.onError(new DialogError(String.valueOf(e.getMessage())));
						}
					});
				}
			}
		}, "FacebookAuthorize").start();
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * Returns the response body, also for an error answer. GET sends the parameters in the query,
	 * POST as a form; byte[] values go Base64-encoded.
	 */
	@SuppressWarnings("deprecation")
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		StringBuilder query = new StringBuilder();
		Bundle parameters = new Bundle(params);
		// The token is added whenever one is set, even after it expired; the SDK adds it only
		// while isSessionValid() holds, and also adds format=json, which this stub never sends.
		if (accessToken != null) {
			parameters.putString("access_token", accessToken);
		}
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			String text = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : (value == null ? "" : value.toString());
			if (query.length() != 0) {
				query.append("&");
			}
			query.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(text, "UTF-8"));
		}

		String url = GRAPH_URL + graphPath;
		if ("POST".equals(httpMethod)) {
			return send(url, httpMethod, query.toString());
		}
		if (query.length() != 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		return send(url, httpMethod, null);
	}

	private static String send(String url, String method, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (form != null) {
				connection.setDoOutput(true);
				// The SDK posts multipart/form-data with byte[] values as binary parts; this stub
				// sends one URL-encoded form with Base64 text instead.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static void postFacebookError(Handler handler, final DialogListener listener, final FacebookError e) {
		Log.e(LOG_TAG, "authorize: " + e.getMessage());
		handler.post(new Runnable() {
			public void run() {
				listener.onFacebookError(e);
			}
		});
	}
}
