/*
 * Picks the images folder on each constructor call and names each cached file after its URL, so
 * callers get a File to read or write. The folder is held in a static field, which all instances
 * and the static clear share.
 */
package com.app.fsd.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Folder of cached image files, one file per URL. It is on external storage when that is mounted,
 * else in the app's cache folder.
 */
public class FileCache {

	private static final String LOG_TAG = "FSD::FileCache";

	/**
	 * Set by the latest constructor; clear() empties it.
	 */
	private static File cacheDir = null;

	public FileCache(Context context) {
		// A null external directory also falls back to the internal cache.
		File dir = hasSDCardMounted() ? context.getExternalCacheDir() : null;
		if (dir == null)
			dir = context.getCacheDir();

		cacheDir = new File(dir, "images");
		if (!cacheDir.exists() && !cacheDir.mkdirs())
			Log.e(LOG_TAG, "Cannot create " + cacheDir);
	}

	public boolean hasSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Megabytes held by the cached files, rounded down.
	 */
	public long getSize() {
		long size = 0;
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.length();
			}
		}
		// Only files directly inside the folder count; 3,500,000 bytes give 3.
		return size / (1024 * 1024);
	}

	/**
	 * The file is named after the URL's hash code.
	 */
	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public static void clear() {
		// Does nothing before any FileCache has been built.
		if (cacheDir == null)
			return;

		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
