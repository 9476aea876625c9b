/*
 * Shows one product's name, price and description inside the inflated view_product layout, and
 * loads its image only when setupImage is called. Images go through this view's own ImageLoader
 * with the memory cache off, so the loaded bitmap sits in the image view's tag and is recycled by
 * destroy and setProduct. Tapping the view opens ProductWebActivity with the product's id. The
 * first constructor can also clear the "new" mark of the daily tip the product belongs to, found
 * by its id, and persist that change through ApplicationSettings.
 */
package com.app.fsd.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fsd.ApplicationSettings;
import com.app.fsd.ProductWebActivity;
import com.app.fsd.R;
import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Product;

public class ProductView extends LinearLayout
{
    private Product product;
    private ImageView ivProduct;
    private TextView tvProductName;
    private TextView tvProductDescription;
    private TextView tvProductPrice;

    /**
     * Each view owns its loader; destroy sets it to null, so setupImage must not run after
     * destroy.
     */
    public ImageLoader imageLoader;

    public ProductView(Context context, Product product, DisplayMetrics metrics,
            boolean clearNewFlag)
    {
        super(context);

        imageLoader = new ImageLoader(context.getApplicationContext(), metrics);

        this.product = product;

        // The tip is looked up by the product's tip id; when it is not in the list the result is
        // null and no mark is cleared.
        DailyTip dailyTip = DailyTipList.instance.getDailyTipById(this.product.getDailyTipId());

        if (dailyTip != null && clearNewFlag && dailyTip.isNew())
        {
            // Settings are loaded before the change so that the save below writes the stored
            // settings with only this tip's id removed.
            ApplicationSettings.instance.Load(getContext());

            dailyTip.setIsNew(false);
            ApplicationSettings.instance.newDailyTips.remove(dailyTip.getId());

            ApplicationSettings.instance.Save(getContext());
        }
        initialize();
    }

    /**
     * Layout-inflation constructor: there is no product, so the texts stay empty and the image
     * stays the placeholder until setProduct is called.
     */
    public ProductView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        imageLoader = new ImageLoader(context.getApplicationContext(), null);
        initialize();
    }

    public void destroy()
    {
        Object tag = ivProduct.getTag();

        // Frees the image memory in the same steps as DailyTipView.destroy: the drawing-cache
        // bitmap, then the tagged bitmap, then the child views.
        ivProduct.buildDrawingCache();
        Bitmap b = ivProduct.getDrawingCache();

        if (b != null)
        {
            b.recycle();
        }

        ivProduct.setImageBitmap(null);

        if (tag != null && tag instanceof Bitmap)
        {
            ((Bitmap) tag).recycle();
            ivProduct.setTag(null);
        }

        imageLoader = null;

        detachAllViewsFromParent();

        destroyDrawingCache();
    }

    protected void initialize()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_product, this);

        ivProduct = (ImageView) findViewById(R.id.ivProduct);
        tvProductName = (TextView) findViewById(R.id.tvProductName);
        tvProductDescription = (TextView) findViewById(R.id.tvProductDescription);
        tvProductPrice = (TextView) findViewById(R.id.tvProductPrice);

        // The listener reads the product field at click time, so after setProduct it opens the
        // current product.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(v.getContext(), ProductWebActivity.class);

                // With CLEAR_TOP, an instance of the activity already in the task is brought to
                // the front, and the activities above it are closed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("productId", product.getId());
                intent.putExtra("formFav", false);

                v.getContext().startActivity(intent);
            }
        });

        setupView();
    }

    public void setProduct(Product product)
    {
        this.product = product;
        setupView();

        // The placeholder has replaced the previous product's bitmap, so it is recycled and
        // setupImage loads the new image.
        Object tag = ivProduct.getTag();

        if (tag instanceof Bitmap)
        {
            ((Bitmap) tag).recycle();
        }
    }

    public Product getProduct()
    {
        return product;
    }

    private void setupView()
    {
        // Every field is reset first so that no value of a previous product remains when the view
        // is reused.
        ivProduct.setImageResource(R.drawable.loading);

        tvProductName.setText("");
        tvProductDescription.setText("");
        tvProductPrice.setText("");

        if (product != null)
        {
            tvProductName.setText(product.getName());

            // The price is compared as a double, so 0.00 hides the price view, while 2.5 shows the
            // text from getPriceString.
            if (product.getPrice().doubleValue() == 0.0)
            {
                tvProductPrice.setVisibility(View.GONE);
            }
            else
            {
                tvProductPrice.setText(product.getPriceString());
                tvProductPrice.setVisibility(View.VISIBLE);
            }

            // The description is hidden by default and shown only when its text is not empty.
            tvProductDescription.setVisibility(View.GONE);

            if (product.getDescription().length() != 0)
            {
                tvProductDescription.setText(product.getDescription());
                tvProductDescription.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setupImage()
    {
        if (product != null)
        {
            Object tag = ivProduct.getTag();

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

            String imageUrl = product.getIlustration();
            // With the memory cache off, the loader stores the bitmap in the view's tag, which
            // destroy and setProduct recycle.
            imageLoader.DisplayImage(imageUrl, ivProduct, false);
        }
    }
}
