/*
 * Builds a fixed set of six pager pages at construction: five tutorial pages, each with
 * HTML-styled text and an image argument, and then a finish page. The pager attaches and detaches
 * these pre-built views rather than creating new ones. After destroyViews runs, the list is null,
 * so getCount reports 0 and instantiateItem and getPageView return null. No pager state is saved
 * or restored.
 */
package com.app.fsd.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.app.fsd.R;
import com.app.fsd.ui.DailyTipView;
import com.app.fsd.ui.FinishView;
import com.app.fsd.ui.ProductView;
import com.app.fsd.ui.TutorialView;

import java.util.ArrayList;
import java.util.Iterator;

public class TutorialPagerAdapter extends PagerAdapter {
	private ArrayList<LinearLayout> views = new ArrayList<LinearLayout>();
	
    public TutorialPagerAdapter(Context context){

    	// The first page passes 0 where the other tutorial pages pass a drawable resource.
    	TutorialView tView0 = new TutorialView(context, "A few <b>quick tips</b> for you...", 0);
    	views.add(tView0);
    	tView0.setupView();

    	TutorialView tView1 = new TutorialView(context, "<b>Swipe left</b> to see the daily <br/>products. Use the heart icon <br/>to save wish list.", R.drawable.tutorial_1);
    	views.add(tView1);
    	tView1.setupView();

    	TutorialView tView2 = new TutorialView(context, "Want to shop, zoom <br/>or see more details? <br/><b>Tap</b> the product!", R.drawable.tutorial_2);
    	views.add(tView2);
    	tView2.setupView();

    	TutorialView tView3 = new TutorialView(context, "<b>Navigate</b> with the arrows <br/>below or click the back arrow <br/>to return to the app.", R.drawable.tutorial_3);
    	views.add(tView3);
    	tView3.setupView();

    	TutorialView tView4 = new TutorialView(context, "Want to shop from home? <br/>Click the <b>mail icon</b> to email <br/>it to yourself or a friend.", R.drawable.tutorial_4);
    	views.add(tView4);
    	tView4.setupView();
    	
    	// The finish page is added without a setupView call, unlike the tutorial pages.
    	FinishView fView = new FinishView(context);
    	views.add(fView);
    	
    }

    // Destroys all pages and releases the list
    public void destroyViews() {
    	if ( views != null ) {
    		Iterator<LinearLayout> iter = views.iterator();
	    	
	   		while (iter.hasNext()) {
	   			View view = iter.next();

	    		// Each page type has its own destroy method, so the checks are made per type; a
	    		// page that matches none of them only has its drawing cache dropped.
	    		if (view instanceof DailyTipView)
	    			((DailyTipView) view).destroy();
	    		if (view instanceof ProductView)
	    			((ProductView) view).destroy();
	    		if (view instanceof TutorialView)
	    			((TutorialView) view).destroy();
	    		view.destroyDrawingCache();
	    	}
	    	views.clear();
	    	// Nulling the list makes the null checks in getCount, instantiateItem and getPageView
	    	// treat the adapter as empty.
	    	views = null;
    	}
    }
    
    /**
     * Only detaches the view from the pager; it stays in the list, so instantiateItem can add it
     * again later.
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((LinearLayout)view);
    }

    @Override
    public void finishUpdate(View arg0) {}

    @Override
    public int getCount() {
    	return (views==null)?0:views.size();
    }

    @Override
    public Object instantiateItem(View view, int page) {
    	
    	View myView = null;
    	if (views != null && views.size() != 0) {
    		myView = views.get(page);
    		((ViewPager) view).addView(myView);
    	}
        return myView;
    }

    /**
     * The object returned by instantiateItem is the page view itself, so an identity comparison is
     * enough.
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {}

    /**
     * Nothing is saved, and restoreState ignores whatever it is given.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View arg0) {}

    public View getPageView(int page) {
    	
    	return (views==null || views.size()==0)?null:views.get(page);
    }
}
