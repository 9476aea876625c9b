/*
 * Shows each daily tip as a list row with its illustration and up to five product thumbnails, all
 * loaded through one shared ImageLoader at a height derived from screen density. A tap on the tip
 * image or on a thumbnail reaches the registered listener with the tip and a product id, 0 for the
 * tip image. Rows are recycled through convertView, so every binding resets each slot's bitmap and
 * visibility. The backing list can change through addItem and clear.
 */
package com.app.fsd.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.fsd.R;
import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Product;
import com.app.fsd.entities.ProductList;
import com.app.fsd.ui.ImageLoader;

public class DailyTipListAdapter extends BaseAdapter {

    /**
     * productId is 0 when the tip illustration was tapped. Otherwise it is the tapped product's
     * id.
     */
    public interface OnDailyTipItemClickListener {
        public void onDailyTipItemClick(DailyTip dailyTip, int productId);
    }

    private Context context;
    private DailyTipList list = null;
    public ImageLoader imageLoader;
    /**
     * May stay null. The click handlers read it at click time, so a listener set after the rows
     * are bound still receives clicks.
     */
    private OnDailyTipItemClickListener onDailyTipItemClickHandler;    

    public DailyTipListAdapter(Context aContext, DailyTipList aList, DisplayMetrics metrics) {
        context = aContext;
        list = aList;
        imageLoader = new ImageLoader(context.getApplicationContext(), metrics);
    }

    public void setOnDailyTipItemClickListener(OnDailyTipItemClickListener eventListener) {
        onDailyTipItemClickHandler = eventListener;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public DailyTip getItem(int position) {
        // Null for a null or empty list. Otherwise it is the element at position, which may itself
        // be null.
        return list == null || list.size() == 0 ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (list == null || list.size() == 0) {
            return 0;
        } else {
            DailyTip dt = list.get(position);
            // A null entry reports id 0.
            return dt == null ? 0 : dt.getId();
        }
    }
    
    public DailyTip getDailyTip(int id) {
        if (list == null || list.size() == 0) {
            return null;
        } else {
            return list.getDailyTipById(id);
        }        
    }
    
    public void addItem(DailyTip dt) {
        // addItem and clear need a non-null list. Neither one notifies observers, so the list view
        // sees the change only after notifyDataSetChanged.
        this.list.add(dt);
    }

    public void clear() {
        this.list.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {        
        final DailyTip dt = getItem(position);
        if (dt == null) {
            // A null tip returns convertView untouched, and that may be null for a new row.
            return convertView;
        }

        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dily_tip_list, parent, false);            
        }

        // Thumbnail height: 120 dp in pixels, less a fifth. At density 2.0 that is 240 px minus
        // 48, giving 192 px.
        float dp = 120f;
        float scale = convertView.getContext().getResources().getDisplayMetrics().density;

        int height = (int) (dp * scale);
        height = height - (height / 5);
        
        ImageView ivDailyTip = (ImageView) convertView.findViewById(R.id.ivDtlDailyTip);
        ImageView ivProduct1 =  (ImageView)convertView.findViewById(R.id.ivDtlProduct1);
        ImageView ivProduct2 =  (ImageView)convertView.findViewById(R.id.ivDtlProduct2);
        ImageView ivProduct3 =  (ImageView)convertView.findViewById(R.id.ivDtlProduct3);
        ImageView ivProduct4 =  (ImageView)convertView.findViewById(R.id.ivDtlProduct4);
        ImageView ivProduct5 =  (ImageView)convertView.findViewById(R.id.ivDtlProduct5);
        ImageView ivIsNew = (ImageView) convertView.findViewById(R.id.ivDailyTipIsNew);
                        
        // Set on every bind because a recycled row may still show another tip's badge.
        ivIsNew.setVisibility(dt.isNew() ? View.VISIBLE : View.GONE);
        
        // Clearing first keeps a recycled row from showing the previous tip's picture while the
        // new one loads.
        ivDailyTip.setImageBitmap(null);

        String imageUrl = dt.getIlustration();
        imageLoader.DisplayImage(imageUrl, ivDailyTip, true, height);
        
        ProductList list = dt.getProducts();
        // With no products, all five thumbnail slots are hidden.
        if (list.size() == 0) {
            ivProduct1.setVisibility(View.GONE);
            ivProduct2.setVisibility(View.GONE);
            ivProduct3.setVisibility(View.GONE);
            ivProduct4.setVisibility(View.GONE);
            ivProduct5.setVisibility(View.GONE);
        } else {
            // The first product is read without a null check, unlike the pager adapters, which
            // skip null products.
            final Product p1 = list.get(0);
            String imageUrl1 = p1.getIlustration();
            ivProduct1.setImageBitmap(null);
            
            // A product with a null or empty illustration URL has its slot hidden rather than left
            // blank.
            if (imageUrl1 == null || imageUrl1.length() == 0) {
                ivProduct1.setImageBitmap(null);
                ivProduct1.setVisibility(View.GONE);
            } else {

                ivProduct1.setImageBitmap(null);
                imageLoader.DisplayImage(imageUrl1, ivProduct1, true, height);
                ivProduct1.setVisibility(View.VISIBLE);
                ivProduct1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onDailyTipItemClickHandler != null) {
                            onDailyTipItemClickHandler.onDailyTipItemClick(dt, p1.getId());
                        }
                    }
                });
            }

            // Slots 2 to 5 repeat slot 1's steps for the next index. A list shorter than the slot
            // number hides that slot. For example, three products fill slots 1 to 3 and hide 4 and
            // 5. Products past the fifth are never shown.
            if (list.size() >= 2 ) {
                final Product p2 = list.get(1);
                imageUrl1 = p2.getIlustration();
                ivProduct2.setImageBitmap(null);
                
                if (imageUrl1 == null || imageUrl1.length() == 0) {
                    ivProduct2.setImageBitmap(null);
                    ivProduct2.setVisibility(View.GONE);
                } else {

                    ivProduct2.setImageBitmap(null);
                    imageLoader.DisplayImage(imageUrl1, ivProduct2, true, height);
                    ivProduct2.setVisibility(View.VISIBLE);
                    ivProduct2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onDailyTipItemClickHandler != null) {
                                onDailyTipItemClickHandler.onDailyTipItemClick(dt, p2.getId());
                            }
                        }
                    });                    
                }  
            } else {
                // Reset explicitly so a recycled row that had a second product does not keep
                // showing it.
                ivProduct2.setImageBitmap(null);
                ivProduct2.setVisibility(View.GONE);
            }             
            
            if (list.size() >= 3) {                
                final Product p3 = list.get(2);
                imageUrl1 = p3.getIlustration();
                ivProduct3.setImageBitmap(null);
                
                if (imageUrl1 == null || imageUrl1.length() == 0) {
                    ivProduct3.setImageBitmap(null);
                    ivProduct3.setVisibility(View.GONE);
                } else {

                    ivProduct3.setImageBitmap(null);
                    imageLoader.DisplayImage(imageUrl1, ivProduct3, true, height);
                    ivProduct3.setVisibility(View.VISIBLE);
                    ivProduct3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onDailyTipItemClickHandler != null) {
                                onDailyTipItemClickHandler.onDailyTipItemClick(dt, p3.getId());
                            }
                        }
                    });                    
                }                
            } else {
                ivProduct3.setImageBitmap(null);
                ivProduct3.setVisibility(View.GONE);
            }
            
            // Same steps as slot 3, for index 3.
            if (list.size() >= 4) {
                final Product p4 = list.get(3);
                imageUrl1 = p4.getIlustration();
                ivProduct4.setImageBitmap(null);
                
                if (imageUrl1 == null || imageUrl1.length() == 0) {
                    ivProduct4.setImageBitmap(null);
                    ivProduct4.setVisibility(View.GONE);
                } else {

                    imageLoader.DisplayImage(imageUrl1, ivProduct4, true, height);
                    ivProduct4.setVisibility(View.VISIBLE);
                    ivProduct4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onDailyTipItemClickHandler != null) {
                                onDailyTipItemClickHandler.onDailyTipItemClick(dt, p4.getId());
                            }
                        }
                    });                    
                }                
            } else {
                ivProduct4.setImageBitmap(null);
                ivProduct4.setVisibility(View.GONE);
            }
                        
            // Same steps for index 4, the last slot shown.
            if (list.size() >= 5) {
                final Product p5 = list.get(4);
                imageUrl1 = p5.getIlustration();
                ivProduct5.setImageBitmap(null);
                
                if (imageUrl1 == null || imageUrl1.length() == 0) {
                    ivProduct5.setImageBitmap(null);
                    ivProduct5.setVisibility(View.GONE);
                } else {

                    imageLoader.DisplayImage(imageUrl1, ivProduct5, true, height);
                    ivProduct5.setVisibility(View.VISIBLE);
                    ivProduct5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onDailyTipItemClickHandler != null) {
                                onDailyTipItemClickHandler.onDailyTipItemClick(dt, p5.getId());
                            }
                        }
                    });                    
                }                
            } else {
                // Hidden when the tip has fewer than five products.
                ivProduct5.setImageBitmap(null);
                ivProduct5.setVisibility(View.GONE);
            }              
        }        
        
        // The illustration tap passes product id 0 so the listener can tell it apart from a
        // product tap.
        ivDailyTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDailyTipItemClickHandler != null) {
                    onDailyTipItemClickHandler.onDailyTipItemClick(dt, 0);
                }
            }
        });
        
        // The same view is returned whether it was inflated or recycled.
        return convertView;
    }
}
