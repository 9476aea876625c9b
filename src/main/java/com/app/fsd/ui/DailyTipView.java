/*
 * Shows one daily tip's headline, description and illustration inside the inflated view_dailytip
 * layout. The text is set at once and a loading placeholder is shown. The image is fetched only
 * when setupImage is called, through this view's own ImageLoader with the memory cache off, so the
 * loaded bitmap is kept in the image view's tag. destroy and setDailyTip recycle that tagged
 * bitmap. The first constructor can also clear the tip's "new" mark and persist the change through
 * ApplicationSettings.
 */
package com.app.fsd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fsd.ApplicationSettings;
import com.app.fsd.R;
import com.app.fsd.entities.DailyTip;

public class DailyTipView extends LinearLayout
{
    private DailyTip dailyTip;
    private ImageView ivDailyTip;
    private TextView tvHeadline;
    private TextView tvDescription;

    /**
     * Each view owns its loader; destroy sets it to null, so setupImage must not run after
     * destroy.
     */
    public ImageLoader imageLoader;

    public DailyTipView(Context context, DailyTip dailyTip, DisplayMetrics metrics,
            boolean clearNewFlag)
    {
        super(context);

        imageLoader = new ImageLoader(context.getApplicationContext(), metrics);

        this.dailyTip = dailyTip;

        // Settings are loaded before the change so that the save below writes the stored settings
        // with only this tip's id removed.
        if (clearNewFlag && this.dailyTip.isNew())
        {
            ApplicationSettings.instance.Load(getContext());

            this.dailyTip.setIsNew(false);
            ApplicationSettings.instance.newDailyTips.remove(this.dailyTip.getId());

            ApplicationSettings.instance.Save(getContext());
        }

        initialize();
    }

    /**
     * Layout-inflation constructor: there is no tip and no display metrics, so only the
     * placeholder image is shown until setDailyTip is called.
     */
    public DailyTipView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        imageLoader = new ImageLoader(context.getApplicationContext(), null);

        initialize();
    }

    public void destroy()
    {
        Object tag = ivDailyTip.getTag();

        // The drawing-cache bitmap is built and recycled along with the tagged bitmap to free the
        // memory of both.
        ivDailyTip.buildDrawingCache();
        Bitmap b = ivDailyTip.getDrawingCache();

        if (b != null)
        {
            b.recycle();
        }

        ivDailyTip.setImageBitmap(null);

        // The tag holds a bitmap only when the image was loaded without the memory cache, as
        // setupImage does.
        if (tag != null && tag instanceof Bitmap)
        {
            ((Bitmap) tag).recycle();
            ivDailyTip.setTag(null);
        }

        imageLoader = null;

        detachAllViewsFromParent();

        destroyDrawingCache();
    }

    protected void initialize()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this layout adds the layout's children directly to this view.
        inflater.inflate(R.layout.view_dailytip, this);

        ivDailyTip = (ImageView) findViewById(R.id.ivDailyTip);
        tvHeadline = (TextView) findViewById(R.id.tvDailyTipHeadline);
        tvDescription = (TextView) findViewById(R.id.tvDailyTipDescription);

        setupView();
    }

    public DailyTip getDailyTip()
    {
        return dailyTip;
    }

    public void setDailyTip(DailyTip dailyTip)
    {
        this.dailyTip = dailyTip;
        setupView();

        // The placeholder has replaced the previous tip's bitmap, so it is recycled and
        // setupImage loads the new image.
        Object tag = ivDailyTip.getTag();

        if (tag instanceof Bitmap)
        {
            ((Bitmap) tag).recycle();
        }
    }

    public void setupView()
    {
        // The placeholder is reset on every call so that the previous tip's image does not stay on
        // screen.
        ivDailyTip.setImageResource(R.drawable.loading);

        if (dailyTip != null)
        {
            tvHeadline.setText(dailyTip.getHeadline());
            tvDescription.setText(dailyTip.getDescription());
        }
    }

    public void setupImage()
    {
        if (dailyTip != null)
        {
            Object tag = ivDailyTip.getTag();

            // A live tagged bitmap means the image is already shown, so nothing is reloaded; a
            // missing or recycled one leads to a new load.
            if (tag != null && tag instanceof Bitmap)
            {
                Bitmap b = (Bitmap) tag;

                if (!b.isRecycled())
                {
                    return;
                }
            }

            String imageUrl = dailyTip.getIlustration();
            // With the memory cache off, the loader stores the bitmap in the view's tag, which
            // destroy and setDailyTip recycle.
            imageLoader.DisplayImage(imageUrl, ivDailyTip, false);
        }
    }
}
