/*
 * Lists the saved favorites in a grid, and shows a placeholder text instead when there are none.
 * Tapping a cell opens FavoriteActivity with the entry's daily tip and product ids. A long press
 * asks for confirmation, removes the entry from Favorites and rebuilds the grid from the updated
 * list. onResume reloads Favorites from storage and sets a fresh adapter, and onPause clears the
 * adapter, so the grid is rebuilt each time the screen returns. onStart and onStop open and close
 * an analytics session.
 */
package com.app.fsd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.app.fsd.adapters.FavoritesGridAdapter;
import com.app.fsd.entities.Favorites;
import com.app.fsd.entities.ShareEntity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class FavoriteListActivity extends BaseWindow {

    private GridView gridView;
    private TextView tvNodata;
    private DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_list);

        // Display size is measured once and passed to every grid adapter created later.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        titleText.setText("");
        titleLeftButton.setVisibility(View.VISIBLE);

        tvNodata = (TextView)findViewById(R.id.tvFavoritesEmpty);
        gridView = (GridView)findViewById(R.id.gridViewFavorites);
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ShareEntity shareEntity = ((FavoritesGridAdapter)gridView.getAdapter()).getItem(position);

                Intent intent = new Intent(FavoriteListActivity.this, FavoriteActivity.class);
                // If a FavoriteActivity already exists in the task, the activities above it are
                // cleared instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // For a product entry the tip id comes from the product's own dailyTipId, so
                // FavoriteActivity can still try its daily-tip lookup first.
                int dailyTipId = 0;
                if(shareEntity.getDailyTip() != null) {
                    dailyTipId = shareEntity.getDailyTip().getId();
                } else {
                    dailyTipId = shareEntity.getProduct().getDailyTipId();
                }

                // Stays 0 for tip-only entries; FavoriteActivity then falls back to the product
                // lookup only if no tip is found.
                int productId = 0;
                if(shareEntity.getProduct() != null) {
                    productId = shareEntity.getProduct().getId();
                }

                intent.putExtra("dailyTipId", dailyTipId);
                intent.putExtra("productId", productId);
                startActivity(intent);
            }
        });

        gridView.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                AlertDialog alertDialog = new AlertDialog.Builder(FavoriteListActivity.this).create();
                alertDialog.setTitle(getBaseContext().getResources().getText(R.string.title_question));
                alertDialog.setMessage("Do you want to delete this product?");

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getBaseContext().getResources().getText(R.string.btn_Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before the removal, so the grid is rebuilt with the
                        // dialog already gone.
                        dialog.cancel();

                        ShareEntity shareEntity = ((FavoritesGridAdapter)gridView.getAdapter()).getItem(position);
                        // The entry is looked up again by position from the current adapter at the
                        // moment of confirmation.
                        Favorites.instance.remove(shareEntity, FavoriteListActivity.this.getApplicationContext());

                        if (gridView.getAdapter() != null) {
                            ((FavoritesGridAdapter)gridView.getAdapter()).clear();
                        }

                        // A new adapter over the updated favorites list replaces the cleared one,
                        // so the removed cell disappears.
                        gridView.setAdapter(new FavoritesGridAdapter(getApplicationContext(),
                                Favorites.instance.getShareEntities(), metrics));
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getBaseContext().getResources().getText(R.string.btn_No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.show();

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Favorites Screen");

        // Favorites are reloaded from storage on every resume, so removals made on other screens
        // show up here.
        Favorites.instance.Load(getApplicationContext());

        if (gridView.getAdapter() != null) {
            FavoritesGridAdapter adapter = (FavoritesGridAdapter)gridView.getAdapter();
            adapter.clear();
        }

        ArrayList<ShareEntity> list = Favorites.instance.getShareEntities();

        // An empty list shows the placeholder and hides the grid; otherwise the grid gets a new
        // adapter.
        if (list.size() == 0){
            tvNodata.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
        } else {
            tvNodata.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
            gridView.setAdapter(new FavoritesGridAdapter(this, Favorites.instance.getShareEntities(), metrics));
        }
    }

    @Override
    public void onPause() {
        // Clearing the adapter on pause pairs with onResume, which always builds a new one.
        FavoritesGridAdapter adapter = (FavoritesGridAdapter)gridView.getAdapter();
        if (adapter != null)
            adapter.clear();

        gridView.destroyDrawingCache();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each visible period of this screen opens an analytics session, and onStop closes it.
        FlurryAgent.onStartSession(this, ApplicationSettings.instance.flurryApiKey);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
