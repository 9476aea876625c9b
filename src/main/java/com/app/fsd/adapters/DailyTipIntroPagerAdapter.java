/*
 * Pager adapter whose pages are built once in the constructor: the tip's page, one page per
 * non-null product in list order, then a FinishView. The ViewPager adds and removes these prebuilt
 * views in instantiateItem and destroyItem, and each view is its own key object, which is why
 * isViewFromObject compares by identity. Once destroyViews runs, getCount is 0 and instantiateItem
 * returns null.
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

public class DailyTipIntroPagerAdapter extends PagerAdapter {
    
    /**
     * Page views in pager order. Null after destroyViews.
     */
    private ArrayList<LinearLayout> views;
    private DailyTip dailyTip = null;

    public DailyTipIntroPagerAdapter(Context context, DailyTip dailyTip, DisplayMetrics metrics) {
        this.dailyTip = dailyTip;
        this.views = new ArrayList<LinearLayout>();
        DailyTipView dView = new DailyTipView(context, this.dailyTip, metrics, true);
        this.views.add(dView);
        // Images are set up eagerly for every page as it is built.
        dView.setupImage();
        
        ProductList plist = this.dailyTip.getProducts();
        // For example, products [A, null, B] give four pages: tip, A, B, finish.
        for (int p = 0; p < plist.size(); p++) {
             Product product = plist.get(p);
             if (product != null) {
                 ProductView pView = new ProductView(context, product, metrics, true);
                 this.views.add(pView);
                 pView.setupImage();
             }
        }
        
        FinishView fView = new FinishView(context);
        this.views.add(fView);        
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
                // Every page, FinishView included, drops its drawing cache. Only tip and product
                // pages have destroy() called on them.
                view.destroyDrawingCache();
            }
            this.views.clear();
            // Nulling the list is what makes getCount and instantiateItem report an empty pager
            // afterwards.
            this.views = null;
        }
    }
    
    public DailyTip getDailyTip() {
        return this.dailyTip;
    }    

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((LinearLayout) view);
    }

    @Override
    public void finishUpdate(View arg0) {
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
        if (this.views == null) {
            return myView;
        }
        // position must be in 0..getCount()-1, or the list lookup throws.
        myView = this.views.get(position);
        ((ViewPager) collection).addView(myView);
        return myView;
    }
    
    public View getPageView(int position) {
        if (this.views == null) {
            return null;
        } else {
            return this.views.get(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() 
    {
        // Nothing is saved, and restoreState ignores whatever it is given.
        return null;
    }

    @Override
    public void startUpdate(View arg0) {
    }
}
