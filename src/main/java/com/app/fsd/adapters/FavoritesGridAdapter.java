/*
 * Supplies a grid with one image tile per shared item, loading each tile's illustration through an
 * ImageLoader built once from the application context and the given display metrics. The list is
 * held by the same reference the caller passed, so clear() empties the caller's list as well.
 */
package com.app.fsd.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.fsd.entities.ShareEntity;
import com.app.fsd.ui.ImageLoader;

import java.util.ArrayList;

public class FavoritesGridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ShareEntity> list;
	public ImageLoader imageLoader; 
		
	public FavoritesGridAdapter(Context context, ArrayList<ShareEntity> list, DisplayMetrics metrics) {
        this.context = context;
        this.list= list;
        
        imageLoader = new ImageLoader(this.context.getApplicationContext(), metrics);
        
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public ShareEntity getItem(int index) {
		// Returns null only for an empty list; an index outside a non-empty list still throws from
		// ArrayList.get.
		return (list == null || list.size() == 0)?null:list.get(index);
	}
	
	@Override
	public long getItemId(int index) {
        ShareEntity item = getItem(index);
        // Falls back to id 0 when the list is empty or the item is null.
        return (list == null || list.size() == 0)? 0:item != null ? item.getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ShareEntity item = getItem(position);

        // With no item, convertView is returned untouched, which may be null.
        if(item!=null) {
	        if(convertView == null) {
	            // if it's not recycled, allocate new View
	            convertView = new ImageView(parent.getContext());
	            
	            convertView.setPadding(10, 10, 10, 10);
	            
	        }
	
	        // Requests a 120 dp square in pixels, so at density 2.0 the loader is asked for 240
	        // px.
	        int imgSize = (int)(120 * convertView.getContext().getResources().getDisplayMetrics().density);
	
	        String ilustration = item.getIlustration();
	        imageLoader.DisplayImage(ilustration, (ImageView) convertView, true, imgSize);
	        
        }

        // Return the completed view to render on screen
        return convertView;
    }
	
	public void clear() {
		list.clear();
	}
	
}
