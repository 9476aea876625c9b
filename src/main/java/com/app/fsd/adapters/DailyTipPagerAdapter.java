/*
 * Pager adapter with two page layouts. The first constructor brackets one tip with FinishViews,
 * giving finish, tip, its products, finish, and sets the start position to the tip page or to the
 * page of the requested product. The second constructor lays out every tip in a list, each
 * followed by its products, with no FinishViews, and starts on the page of the tip whose id
 * matches. The caller reads getStartPosition to choose the first page. destroyViews releases
 * images and empties the pager.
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
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Product;
import com.app.fsd.entities.ProductList;
import com.app.fsd.ui.DailyTipView;
import com.app.fsd.ui.FinishView;
import com.app.fsd.ui.ProductView;

import java.util.ArrayList;

public class DailyTipPagerAdapter extends PagerAdapter {

    private ArrayList<LinearLayout> views;
    /**
     * Index of the page to show first. It stays 0 when nothing matches.
     */
    private int startPosition = 0;
    private DailyTip dailyTip = null;
    /**
     * Kept only by the list constructor. The other constructor sets it to null.
     */
    private DailyTipList list = null;

    public DailyTipPagerAdapter(Context context, DailyTip dailyTip, int productId, DisplayMetrics metrics) {
        this.dailyTip = dailyTip;
        this.list = null;
        this.views = new ArrayList<LinearLayout>();        
        FinishView fView = new FinishView(context);
        this.views.add(fView);        
        // Points at the leading FinishView until a match is found.
        this.startPosition = 0;
        
        DailyTipView dView = new DailyTipView(context, dailyTip, metrics, true);
        this.views.add(dView);
        dView.setupImage();
        
        if (productId == 0) {
            // The field was just assigned from this argument, so this holds whenever productId is
            // 0, and the start becomes 1, the tip page.
            if (this.dailyTip.getId() == dailyTip.getId()) {
                this.startPosition = views.size() - 1;
            }
        }
        
        ProductList plist = dailyTip.getProducts();
        for (int p = 0; p < plist.size(); p++) {
             Product product = plist.get(p);
             if (product != null) {
                 ProductView pView = new ProductView(context, product, metrics, true);
                 this.views.add(pView);
                 pView.setupImage();
                 // For example, products A(id 7) and B(id 9) with productId 9 give pages finish,
                 // tip, A, B, finish, with start 3. An unmatched id leaves the start at 0, the
                 // leading FinishView.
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
    
    public DailyTipPagerAdapter(Context context, DailyTip dailyTip, DailyTipList list, DisplayMetrics metrics) {
        this.dailyTip = dailyTip;
        this.list = list;
        this.views = new ArrayList<LinearLayout>();
        this.startPosition = 0;
        // For example, tips T1 with two products and T2 with one, with dailyTip T2, give pages T1,
        // p, p, T2, p and start 3.
        for (int index = 0; index < this.list.size(); index++) {
            DailyTip dt = this.list.get(index);
            DailyTipView dView = new DailyTipView(context, dt, metrics, true);
            this.views.add(dView);
            if (dt.getId() == this.dailyTip.getId()) {
                this.startPosition = views.size() - 1;
                // Only the matching tip loads its image here. Product pages in this mode get no
                // setupImage call.
                dView.setupImage();
            }
            
            ProductList plist = dt.getProducts();
            for (int p = 0; p < plist.size(); p++) {
                 Product product = plist.get(p);
                 if (product != null) {
                     ProductView pView = new ProductView(context, product, metrics, true);
                     this.views.add(pView);
                 }
            }
        }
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
            // Afterwards getCount is 0 and instantiateItem returns null.
            this.views = null;
        }
    }
    
    public int getStartPosition() {
        return this.startPosition;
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
        // After every update pass it reports the start position with the tip object, not the page
        // currently shown.
        setPrimaryItem((ViewPager)arg0, startPosition, this.dailyTip);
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
        // position must lie within 0..getCount()-1.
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
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View arg0) {
    }

}
