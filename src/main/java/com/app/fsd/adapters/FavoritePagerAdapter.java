/*
 * Pager adapter for favorites with two modes: a tip followed by its products and bracketed by
 * FinishViews, or a single product followed by one FinishView. startPosition marks the page the
 * caller should open first, and finishUpdate passes it with the tip after every update pass. Pages
 * are built once, added and removed by the ViewPager as identity keys, and released by
 * destroyViews. instantiateItem and getPageView also return null when the list is empty.
 */
package com.app.fsd.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.Product;
import com.app.fsd.entities.ProductList;
import com.app.fsd.ui.DailyTipView;
import com.app.fsd.ui.FinishView;
import com.app.fsd.ui.ProductView;

import java.util.ArrayList;

public class FavoritePagerAdapter extends PagerAdapter {

    private ArrayList<LinearLayout> views;
    private int startPosition = 0;
    private DailyTip dailyTip = null;
    
    public FavoritePagerAdapter(Context context, DailyTip dailyTip, int productId, DisplayMetrics metrics) {
        this.dailyTip = dailyTip;
        this.views = new ArrayList<LinearLayout>();        
        FinishView fView = new FinishView(context);
        this.views.add(fView);        
        // Defaults to 1, the tip page, so an unmatched productId opens on the tip rather than on
        // the leading FinishView.
        this.startPosition = 1;
        
        DailyTipView dView = new DailyTipView(context, dailyTip, metrics, true);
        this.views.add(dView);
        
        if (productId == 0) {
            // The field was just assigned from this argument, so the check holds. The tip's image
            // is set up only when no product was requested.
            if (this.dailyTip.getId() == dailyTip.getId()) {
                this.startPosition = views.size() - 1;
                dView.setupImage();
            }
        }
        
        ProductList plist = dailyTip.getProducts();
        for (int p = 0; p < plist.size(); p++) {
             Product product = plist.get(p);
             if (product != null) {
                 ProductView pView = new ProductView(context, product, metrics, true);
                 this.views.add(pView);
                 pView.setupImage();
                 // For example, products A(id 4) and B(id 5) with productId 4 give pages finish,
                 // tip, A, B, finish, with start 2.
                 if (productId != 0) {
                     if (productId == product.getId()) {
                         this.startPosition = views.size() - 1;
                     } 
                 }                 
             }
        }        
        
        FinishView fView1 = new FinishView(context);
        this.views.add(fView1);
    }
    
    /**
     * Product mode gives two pages, the product and then a FinishView, with start 0. dailyTip
     * stays null, so finishUpdate passes null as the object.
     */
    public FavoritePagerAdapter(Context context, Product product, DisplayMetrics metrics) {
        this.dailyTip = null;
        this.views = new ArrayList<LinearLayout>();
        this.startPosition = 0;
                             
        ProductView pView = new ProductView(context, product, metrics, true);
        this.views.add(pView);        
        // The size is 1 here, so the start is 0.
        this.startPosition = this.views.size() - 1;
        pView.setupImage();
        
        FinishView fView1 = new FinishView(context);
        this.views.add(fView1);
    }

    public void destroyViews() {
        if (this.views != null) {
            for (View view : this.views) {
                if (view instanceof DailyTipView) {
                    ((DailyTipView)view).destroy();
                }
                if (view instanceof ProductView) {
                    ((ProductView)view).destroy();
                }
                view.destroyDrawingCache();
            }
            this.views.clear();
            this.views = null;
        }
    }
    
    public int getStartPosition() {
        return this.startPosition;
    }
    
    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((LinearLayout) view);
    }

    @Override
    public void finishUpdate(View arg0) {
        setPrimaryItem((ViewPager)arg0, this.startPosition, this.dailyTip);
    }

    @Override
    public int getCount() {
        if (this.views == null) {
            return 0;
        } else {
            return this.views.size();
        }
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        View myView = null;
        // Also guards an empty list. In that case the pager receives null instead of a lookup that
        // would throw.
        if (this.views == null || this.views.size() == 0) {
            return myView;
        }
        myView = this.views.get(position);
        ((ViewPager) collection).addView(myView);
        return myView;
    }
    
    public View getPageView(int position) {
        if (this.views == null || this.views.size() == 0) {
            return null;
        } else {
            return this.views.get(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is its own key object, so identity is enough.
        return view == object;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View arg0) {
    }

}
