/*
 * Shows a swipeable pager of favorite daily tips and products, opened with "dailyTipId" and
 * "productId" extras. onResume finds the requested entry, builds a new FavoritePagerAdapter and
 * restores the saved page. onPause destroys the adapter's views, so the pager is rebuilt on every
 * resume. The page-change listener keeps the share entity, the favorite state and the prev/next
 * buttons in step with the visible page, prepares images of neighbouring pages, and closes the
 * activity when the user drags toward a FinishView. The current page index is written back into
 * the activity's own intent so the next onResume can return to it.
 */
package com.app.fsd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import com.app.fsd.adapters.FavoritePagerAdapter;
import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Favorites;
import com.app.fsd.entities.Product;
import com.app.fsd.entities.ShareEntity;
import com.app.fsd.ui.DailyTipView;
import com.app.fsd.ui.FinishView;
import com.app.fsd.ui.ProductView;
import com.app.fsd.ui.SocialToolbar;
import com.app.fsd.ui.Toolbar;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FavoriteActivity extends BaseWindow {

    private static final String LOG_TAG = "FSD::DailyTipActivity";

    // Layout objects
    private Toolbar mainToolbar;
    private SocialToolbar socialToolbar;

    private ViewPager viewPagerDailyTip;
    private Button btnPrevDailyTip;
    private Button btnNextDailyTip;

    /**
     * One animation instance shared by both navigation buttons; it is configured in onCreate and
     * started whenever a button becomes visible after a page change.
     */
    private Animation fadeIn;

    /**
     * Entity of the page currently shown, handed to the social toolbar for sharing and favorite
     * toggling; it is replaced on each page selection and in onResume.
     */
    private ShareEntity shareEntity = null;
    /**
     * Both ids are read from the intent extras in onResume; productId is also passed to the
     * adapter when the pager is built around a daily tip.
     */
    private int dailyTipId = 0;
    private int productId = 0;

    /**
     * Filled once in onCreate from the default display and passed to every adapter that onResume
     * creates.
     */
    private DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_tip);

        titleText.setText("");
        titleLeftButton.setVisibility(View.VISIBLE);

        // Get layout objects
        mainToolbar = (Toolbar) findViewById(R.id.mainToolbar);
        socialToolbar = (SocialToolbar) findViewById(R.id.socialToolbar);

        viewPagerDailyTip = (ViewPager) findViewById(R.id.viewPagerDailyTip);
        btnPrevDailyTip = (Button) findViewById(R.id.btnPrevDailyTip);
        btnNextDailyTip = (Button) findViewById(R.id.btnNextDailyTip);

        // Fades from fully transparent to opaque over 1000 ms, slowing toward the end.
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        viewPagerDailyTip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int current = viewPagerDailyTip.getCurrentItem();
                FavoritePagerAdapter adapter = (FavoritePagerAdapter) viewPagerDailyTip.getAdapter();

                // The adapter's page view tells whether the page is a tip or a product; for any
                // other view type shareEntity keeps its previous value, so the toolbar still shows
                // the last tip or product.
                View view = adapter.getPageView(current);

                if (view instanceof DailyTipView) {
                    DailyTipView dtView = (DailyTipView) view;
                    DailyTip currentVidibleDailyTip = dtView.getDailyTip();
                    shareEntity = new ShareEntity(currentVidibleDailyTip);
                } else if(view instanceof ProductView) {
                    ProductView pView = (ProductView) view;
                    Product p = pView.getProduct();
                    shareEntity = new ShareEntity(p);
                }

                socialToolbar.setShareEntity(shareEntity);
                socialToolbar.setIsInFavorites(Favorites.instance.contains(shareEntity), false);

                // With 5 pages, current 4 shows only prev, current 0 shows only next, and current
                // 2 shows both. The last-page test comes first, so a single-page pager (current 0,
                // count 1) takes the first branch.
                if (current >= adapter.getCount() - 1) {
                    btnPrevDailyTip.setVisibility(View.VISIBLE);
                    btnNextDailyTip.setVisibility(View.INVISIBLE);
                } else if (current == 0) {
                    btnPrevDailyTip.setVisibility(View.INVISIBLE);
                    btnNextDailyTip.setVisibility(View.VISIBLE);
                } else {
                    btnPrevDailyTip.setVisibility(View.VISIBLE);
                    btnNextDailyTip.setVisibility(View.VISIBLE);
                }

                // Only buttons left visible by the branch above are faded in, so a hidden button
                // is never animated.
                if (btnPrevDailyTip.getVisibility() == View.VISIBLE) {
                    btnPrevDailyTip.startAnimation(fadeIn);
                }

                if (btnNextDailyTip.getVisibility() == View.VISIBLE) {
                    btnNextDailyTip.startAnimation(fadeIn);
                }

                // Stored in this activity's own intent because onResume reads "currentPage" from
                // it to restore the page after the adapter is rebuilt.
                FavoriteActivity.this.getIntent().putExtra("currentPage", current);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                FavoritePagerAdapter adapter = (FavoritePagerAdapter) viewPagerDailyTip.getAdapter();
                // Guards the neighbour lookup so getPageView is only asked for indices inside the
                // adapter's range.
                if (position + 1 < adapter.getCount()) {
                    View view = adapter.getPageView(position + 1);
                    // Dragging more than 5 pixels toward a FinishView closes the activity; the
                    // small threshold ignores offsets that are nearly zero.
                    if (view instanceof FinishView && positionOffsetPixels > 5) {
                        btnPrevDailyTip.setVisibility(View.INVISIBLE);
                        btnNextDailyTip.setVisibility(View.INVISIBLE);

                        // HACK: check to finish only once
                        if (viewPagerDailyTip.getTag() != null)
                            return;

                        viewPagerDailyTip.setTag(Boolean.TRUE);
                        FavoriteActivity.this.finish();
                        return;
                    }

                    // Prepares the image of the page about to come into view; onResume only does
                    // this for a restored page.
                    if(view instanceof ProductView) {
                        ProductView pView = (ProductView) view;
                        pView.setupImage();
                    }

                    if(view instanceof DailyTipView) {
                        DailyTipView dView = (DailyTipView) view;
                        dView.setupImage();
                    }

                }

                // The page before the current position gets the same image setup, so both
                // neighbours are ready whichever way the user swipes.
                if (position - 1 >= 0) {
                    View view = adapter.getPageView(position - 1);

                    if(view instanceof ProductView) {
                        ProductView pView = (ProductView) view;
                        pView.setupImage();
                    }

                    if(view instanceof DailyTipView) {
                        DailyTipView dView = (DailyTipView) view;
                        dView.setupImage();
                    }
                }

                // Any scroll callback while position is 0 hides both buttons and finishes the
                // activity with no transition animation, because there is no earlier page.
                if (position - 1 < 0) {
                    btnPrevDailyTip.setVisibility(View.INVISIBLE);
                    btnNextDailyTip.setVisibility(View.INVISIBLE);
                    FavoriteActivity.this.finish();
                    FavoriteActivity.this.overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Buttons stay hidden for the whole drag and are shown again when the pager
                // settles, using the same rules as onPageSelected.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    btnPrevDailyTip.setVisibility(View.INVISIBLE);
                    btnNextDailyTip.setVisibility(View.INVISIBLE);
                }

                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Same button visibility logic as in onPageSelected(int position)
                    int current = viewPagerDailyTip.getCurrentItem();
                    FavoritePagerAdapter adapter = (FavoritePagerAdapter) viewPagerDailyTip.getAdapter();
                    if (current >= adapter.getCount() - 1) {
                        btnPrevDailyTip.setVisibility(View.VISIBLE);
                        btnNextDailyTip.setVisibility(View.INVISIBLE);
                    } else if (current == 0) {
                        btnPrevDailyTip.setVisibility(View.INVISIBLE);
                        btnNextDailyTip.setVisibility(View.VISIBLE);
                    } else {
                        btnPrevDailyTip.setVisibility(View.VISIBLE);
                        btnNextDailyTip.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        btnPrevDailyTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = viewPagerDailyTip.getCurrentItem();
                // Bounds checks keep setCurrentItem from being called with an index before the
                // first or after the last page.
                if (current != 0)
                    viewPagerDailyTip.setCurrentItem(current - 1);
            }
        });

        btnNextDailyTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = viewPagerDailyTip.getCurrentItem();
                if (current + 1 < viewPagerDailyTip.getAdapter().getCount())
                    viewPagerDailyTip.setCurrentItem(current + 1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Null checks are needed because onResume returns before setting an adapter when the
        // intent has no extras.
        if(viewPagerDailyTip != null) {
            FavoritePagerAdapter adapter = (FavoritePagerAdapter) viewPagerDailyTip.getAdapter();
            if(adapter != null) {
                adapter.destroyViews();
            }

            viewPagerDailyTip.destroyDrawingCache();
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the onResume that follows reads the new ids and page
        // instead of those from the first launch.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        // Page views are released on every pause; onResume then creates a new adapter, so pages
        // are built again each time the screen returns.
        if(viewPagerDailyTip != null) {
            FavoritePagerAdapter adapter = (FavoritePagerAdapter) viewPagerDailyTip.getAdapter();
            if(adapter != null) {
                adapter.destroyViews();
            }

            viewPagerDailyTip.destroyDrawingCache();
        }

        super.onPause();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();

        ApplicationSettings.instance.setDailyTipViewCounter();

        mainToolbar.setSelected("tabFavorites", true, true);

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded: the pager keeps no adapter and the screen stays empty.
        if (extras == null) {
            Log.e(LOG_TAG, "Extras is null");
            return;
        }

        dailyTipId = extras.getInt("dailyTipId");
        productId = extras.getInt("productId");

        DailyTip dailyTip = null;
        Product product = null;

        // Lookup order: the loaded daily tip list first, then favorite tips, and only if both fail
        // a favorite product with productId.
        dailyTip = DailyTipList.instance.getDailyTipById(dailyTipId);

        if(dailyTip != null) {
            shareEntity = new ShareEntity(dailyTip);
        } else {
            dailyTip = Favorites.instance.getDailyTipById(dailyTipId);

            if(dailyTip == null) {
                product = Favorites.instance.getProductById(productId);
                shareEntity = new ShareEntity(product);
            } else {
                shareEntity = new ShareEntity(dailyTip);
            }
        }

        // If neither a tip nor a product was found, the activity closes before any analytics event
        // or adapter is created.
        if (dailyTip == null && product == null) {
            Log.e(LOG_TAG, "Cannot find requested DailyTip!");
            finish();
            return;
        } else {
            FlurryAgent.onPageView();

            Map<String,String> flurryParams = new HashMap<String, String>();
            flurryParams.put("Name", shareEntity.getName());
            FlurryAgent.logEvent("Favorite Screen", flurryParams);
        }

        socialToolbar.setShareEntity(shareEntity);
        socialToolbar.setIsInFavorites(Favorites.instance.contains(shareEntity), false);

        FavoritePagerAdapter adapter;
        // A found tip builds the pager around the tip together with productId; otherwise it is
        // built around the product alone.
        if(dailyTip != null) {
            adapter = new FavoritePagerAdapter(this, dailyTip, productId, metrics);
        } else {
            adapter = new FavoritePagerAdapter(this, product, metrics);
        }

        viewPagerDailyTip.setAdapter(adapter);

        // The adapter's start position is used unless a page index was saved by onPageSelected. A
        // restored page has its image prepared here, because onPageScrolled only prepares pages
        // next to the current one.
        int position = adapter.getStartPosition();
        Object currentPage = extras.get("currentPage");
        if (currentPage != null) {
            position = (Integer) currentPage;
            View view = adapter.getPageView(position);

            if(view instanceof ProductView) {
                ProductView pView = (ProductView) view;
                pView.setupImage();
            }

            if(view instanceof DailyTipView) {
                DailyTipView dView = (DailyTipView) view;
                dView.setupImage();
            }
        }

        viewPagerDailyTip.setCurrentItem(position);
        // Only the prev button is hidden at the first page; next keeps the visibility it already
        // had.
        if (position == 0)
            btnPrevDailyTip.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

}
