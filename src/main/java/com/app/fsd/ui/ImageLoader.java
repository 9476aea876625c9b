/*
 * Loads images from urls into ImageViews in three levels: an optional shared memory cache, a
 * shared file cache, and the network. DisplayImage either shows a cached bitmap at once, or shows
 * a placeholder and queues a PhotosLoader on this instance's five-thread pool. The worker calls
 * getBitmap, which tries the file cache and otherwise downloads, downscales, writes a JPEG to the
 * cache file and decodes it back. It then caches the result in memory if asked and posts a
 * BitmapDisplayer to the handler. The displayer applies the bitmap only if the view is still
 * mapped to that url in imageViews.
 */
package com.app.fsd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.app.fsd.R;
import com.app.fsd.utils.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader
{
    private static final String LOG_TAG = "FSD::ImageLoader";

    /**
     * Keys take the form maxHeight + "_" + url.hashCode(), e.g. "0_12345" when maxHeight is 0. The
     * map is used only when useMemoryCache is true. The worker threads fill it, so it is
     * synchronized.
     */
    private static Map<String, Bitmap> memoryCache = Collections
            .synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * Static and shared by every loader; it is created once, from the first context given.
     */
    private static FileCache fileCache;

    /**
     * Each loader instance creates its own fixed pool of five worker threads.
     */
    private ExecutorService executorService;

    /**
     * The loading drawable is read once and shared by all loaders as the placeholder.
     */
    private static Drawable stubDrawable = null;

    /**
     * A Handler made with no arguments uses the looper of the constructing thread, so loaders
     * built on the main thread deliver results there.
     */
    private Handler handler = new Handler();

    /**
     * Read only when a downloaded image is resized before being stored in the file cache.
     */
    private DisplayMetrics metrics = null;

    /**
     * The url each view was given last, so a late result for a reused view is not shown.
     */
    private Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();

    public ImageLoader(Context context, DisplayMetrics metrics)
    {
        this.metrics = metrics;

        if (fileCache == null)
        {
            fileCache = new FileCache(context);
        }

        executorService = Executors.newFixedThreadPool(5);

        if (stubDrawable == null)
        {
            stubDrawable = context.getResources().getDrawable(R.drawable.loading);
        }
    }

    /**
     * A maxHeight of 0 keeps the decoded size; any other value scales the image to exactly that
     * height.
     */
    public void DisplayImage(String url, ImageView imageView, boolean useMemoryCache, int maxHeight)
    {
        Bitmap bitmap = null;

        // A null url returns at once and leaves the view as it was.
        if (url == null)
        {
            return;
        }

        // Recorded before any load, so a result that arrives later for an older url is dropped.
        imageViews.put(imageView, url);

        if (useMemoryCache)
        {
            // Because maxHeight is part of the key, the same url at different heights is cached
            // separately.
            String key = maxHeight + "_" + url.hashCode();

            bitmap = memoryCache.get(key);

            if (bitmap != null)
            {
                Log.d(LOG_TAG, "Image loaded from memory cache, key :" + key);
            }
            else
            {
                Log.d(LOG_TAG, "Image not found in memory cache, key :" + key + ", cahe size :"
                        + memoryCache.size());
            }
        }

        // A recycled cached bitmap counts as a miss and is loaded again.
        if (bitmap != null && !bitmap.isRecycled())
        {
            imageView.setDrawingCacheEnabled(true);

            imageView.setScaleType(ScaleType.FIT_CENTER);
            imageView.setImageBitmap(bitmap);

            // Shared memory-cache bitmaps are not tagged, because owning views recycle only tagged
            // bitmaps.
            if (!useMemoryCache)
            {
                imageView.setTag(bitmap);
            }

            imageView.invalidate();
        }
        else
        {
            // The load runs on a pool thread and its result arrives later through the handler;
            // meanwhile the placeholder is shown.
            queuePhoto(url, imageView, useMemoryCache, maxHeight);

            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            imageView.setImageDrawable(stubDrawable);

            Object tag = imageView.getTag();

            if (tag != null && tag instanceof Bitmap)
            {
                ((Bitmap) tag).recycle();
                imageView.setTag(null);
            }

            imageView.invalidate();
        }
    }

    public void DisplayImage(String url, ImageView imageView, boolean useMemoryCache)
    {
        DisplayImage(url, imageView, useMemoryCache, 0);
    }

    private void queuePhoto(String url, ImageView imageView, boolean useMemoryCache, int maxHeight)
    {
        PhotoToLoad p = new PhotoToLoad(url, imageView, useMemoryCache, maxHeight);
        executorService.submit(new PhotosLoader(p));
    }

    /**
     * Runs on worker threads and returns null on any failure.
     */
    public Bitmap getBitmap(String url, int maxHeight)
    {
        File f = fileCache.getFile(url);

        // from file cache
        Bitmap b = decodeFile(f, maxHeight);

        if (b != null)
        {
            Log.w(LOG_TAG, "Load image from file cache");

            return b;
        }

        // from web
        try
        {
            Log.w(LOG_TAG, "Load image from web");

            Bitmap bitmap = null;

            URL imageUrl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();

            // Connect and read timeouts of 30000 ms each.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);

            InputStream is = conn.getInputStream();

            // The cache file is opened for writing before decoding, so a failed download can leave
            // it empty or partly written.
            OutputStream os = new FileOutputStream(f);

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeStream(is, null, options);

            // For a screen 800 px high: 800 / 2 - 800 / 10 = 400 - 80 = 320 px, about 40% of the
            // screen height.
            int mHeight = (metrics.heightPixels / 2) - (metrics.heightPixels / 10);

            // Taller images are scaled down to that height with the width kept in proportion;
            // shorter ones are stored unscaled.
            if (bitmap.getHeight() > mHeight)
            {
                int width = calculateNewWidth(bitmap, mHeight);

                bitmap = Bitmap.createScaledBitmap(bitmap, width, mHeight, true);
            }

            // Stored as JPEG at quality 65 whatever the source format was.
            bitmap.compress(CompressFormat.JPEG, 65, os);

            os.close();
            is.close();
            conn.disconnect();

            // The in-memory copy is freed, and the returned bitmap is decoded again from the file
            // so that it applies maxHeight just as a cache hit would.
            bitmap.recycle();
            bitmap = null;

            return decodeFile(f, maxHeight);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            // On OutOfMemoryError the shared memory cache is emptied to free space. Its bitmaps
            // are not recycled, since views may still show them.
            if (ex instanceof OutOfMemoryError)
            {
                memoryCache.clear();
                System.gc();
            }

            return null;
        }
    }

    /**
     * A missing file returns null without logging, since it is the normal cache miss.
     */
    private Bitmap decodeFile(File f, int maxHeight)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();

            FileInputStream stream = new FileInputStream(f);

            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);

            stream.close();

            // A non-zero maxHeight scales to exactly that height, enlarging small images as well.
            if (maxHeight != 0 && bitmap != null)
            {
                int width = calculateNewWidth(bitmap, maxHeight);

                bitmap = Bitmap.createScaledBitmap(bitmap, width, maxHeight, true);
            }

            return bitmap;
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            if (ex instanceof OutOfMemoryError)
            {
                memoryCache.clear();
                System.gc();
            }

            return null;
        }
    }

    /**
     * Keeps the aspect ratio with integer math: a 600x400 bitmap at height 200 gives 600 * 200 /
     * 400 = 300; fractions are truncated.
     */
    public static int calculateNewWidth(Bitmap bmp, int reqHeight)
    {
        int srcWidth = bmp.getWidth();
        int srcHeight = bmp.getHeight();

        return (srcWidth * reqHeight) / srcHeight;
    }

    private static void clearMemoryCache()
    {
        // Iterating a synchronizedMap needs a manual lock on the map, so workers cannot add
        // entries during the loop.
        synchronized (memoryCache)
        {
            Iterator<Bitmap> it = memoryCache.values().iterator();

            while (it.hasNext())
            {
                Bitmap b = it.next();

                // Unlike the out-of-memory path in getBitmap, this recycles every cached bitmap,
                // so views still showing them must not draw them again.
                if (b != null && !b.isRecycled())
                {
                    b.recycle();
                }
            }
            memoryCache.clear();
        }
    }

    /**
     * Empties both levels, so the next request for any url goes to the network.
     */
    public static void clearCache()
    {
        clearMemoryCache();
        FileCache.clear();
    }

    /**
     * Carries the inputs of one request from DisplayImage to the worker and then to the displayer.
     */
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        public boolean useMemoryCache = true;
        public int maxHeight = 0;

        public PhotoToLoad(String u, ImageView i, boolean useMemoryCache, int maxHeight)
        {
            url = u;
            imageView = i;
            this.useMemoryCache = useMemoryCache;
            this.maxHeight = maxHeight;
        }
    }

    class PhotosLoader implements Runnable
    {
        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad)
        {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run()
        {
            try
            {
                // A null or empty url posts no displayer, so the view keeps its placeholder.
                if (photoToLoad.url != null && photoToLoad.url.length() != 0)
                {
                    Bitmap bmp = getBitmap(photoToLoad.url, photoToLoad.maxHeight);

                    if (photoToLoad.useMemoryCache)
                    {
                        String key = photoToLoad.maxHeight + "_" + photoToLoad.url.hashCode();
                        // A failed load stores null here, which DisplayImage treats as a miss.
                        memoryCache.put(key, bmp);
                        Log.d(LOG_TAG, "Add image to memory cache, key : " + key);
                    }

                    BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
                    // View changes are made on the handler's thread, not on this worker thread.
                    handler.post(bd);
                }
            }
            catch (Throwable th)
            {
                th.printStackTrace();
            }
        }
    }

    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public BitmapDisplayer(Bitmap b, PhotoToLoad p)
        {
            bitmap = b;
            photoToLoad = p;
        }

        public void run()
        {
            // A view given another url since this load began keeps its newer image.
            if (!photoToLoad.url.equals(imageViews.get(photoToLoad.imageView)))
            {
                return;
            }

            // A failed load puts the placeholder back, centred without scaling.
            if (bitmap != null)
            {
                photoToLoad.imageView.setScaleType(ScaleType.FIT_CENTER);
                photoToLoad.imageView.setImageBitmap(bitmap);

                // Only bitmaps outside the shared memory cache are tagged for their owner to
                // recycle.
                if (!photoToLoad.useMemoryCache)
                {
                    photoToLoad.imageView.setTag(bitmap);
                }
                photoToLoad.imageView.invalidate();
            }
            else
            {
                photoToLoad.imageView.setScaleType(ScaleType.CENTER_INSIDE);
                photoToLoad.imageView.setImageDrawable(stubDrawable);
                photoToLoad.imageView.invalidate();
            }
        }
    }
}
