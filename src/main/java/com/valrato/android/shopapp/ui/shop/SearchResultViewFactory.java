/*
 * Builds and refills search-result grid cells. createSearchResultView inflates the cell layout,
 * looks up its image, brand, size, price, struck-through MSRP and bottom spacer once, and stores
 * them in a holder attached as the view's tag. resetViewForItem reads that holder back and
 * rewrites texts and image preferences only when the bound item or displayed image differs. It
 * always recomputes the first-row top margin and the last-row bottom height. Views handed to
 * resetViewForItem must therefore come from createSearchResultView.
 */
package com.valrato.android.shopapp.ui.shop;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.image.PhotoPrefs;
import com.valrato.android.shopapp.image.PhotoPrefsFactory;
import com.valrato.android.shopapp.image.ThumbnailManager;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.widgets.StoreItemImageView;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class SearchResultViewFactory
{
    LayoutInflater inflater;
    ThumbnailManager thumbnailManager;

    public SearchResultViewFactory(LayoutInflater inflater, ThumbnailManager thumbnailManager)
    {
        super();
        this.inflater = inflater;
        this.thumbnailManager = thumbnailManager;
    }
    
    public View createSearchResultView()
    {
        // With a null parent, LayoutInflater.inflate returns the inflated layout root unattached,
        // which is what the adapter needs for a new cell.
        return createSearchResultView(null);
    }

    public View createSearchResultView(ViewGroup parent)
    {
        View root = inflater.inflate(R.layout.ui_shop_search_result_view, parent);

        final SearchResultViewHolder holder = new SearchResultViewHolder();
        // A null item means nothing is bound yet, so the first resetViewForItem call always fills
        // the cell.
        holder.item = null;
        holder.iView = (StoreItemImageView) root.findViewById(R.id.search_result_view_image);
        holder.iView.setPhotoManager(thumbnailManager);
        holder.iView.setHrColor(root.getResources().getColor(R.color.twice_gray_border));

        holder.brand = (TwiceTextView) root.findViewById(R.id.search_result_view_brand);
        holder.size = (TwiceTextView) root.findViewById(R.id.search_result_view_size);
        holder.listPrice = (TwiceTextView) root.findViewById(R.id.search_result_view_list_price);
        holder.msrp = (TwiceTextView) root.findViewById(R.id.search_result_view_msrp);
        // ORing in the flag keeps the existing paint flags and adds strike-through to the MSRP
        // text.
        holder.msrp.setPaintFlags(holder.msrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.bottom = root.findViewById(R.id.search_result_bottom);
        // The holder rides on the tag so recycled cells skip repeated findViewById lookups.
        root.setTag(holder);

        return root;
    }

    public View resetViewForItem(View view, ShopItem item)
    {
        // Defaults to neither first nor last row, giving a zero top margin and zero bottom minimum
        // height.
        return resetViewForItem(view, item, false, false);
    }

    public View resetViewForItem(View view, final ShopItem item, boolean firstRow, boolean lastRow)
    {
        // Preconditions: the view was built by createSearchResultView, so its tag is a holder, and
        // the item is not null.
        AppLog.assertTrue(view.getTag() != null && view.getTag() instanceof  SearchResultViewHolder);
        SearchResultViewHolder holder = (SearchResultViewHolder)view.getTag();
        AppLog.assertTrue(holder != null);
        AppLog.assertTrue(item != null);

        // Both checks compare references, so rebinding is skipped only when the holder and the
        // image view already show this exact item object.
        if(holder.item != item || holder.iView.getDisplayedItem() != item)
        {
            holder.item = item;
            holder.brand.setText(item.getBrand().getDispName());
            // Items without meaningful size data hide the size label entirely instead of showing
            // an empty one.
            if(item.hasMeaningfulSizeData())
            {
                holder.size.setVisibility(View.VISIBLE);
                holder.size.setText(item.getSize().getDispName());
            } else
            {
                holder.size.setVisibility(View.GONE);
            }
            holder.listPrice.setText(item.getPriceText());
            holder.msrp.setText(item.getEstimatedMsrpText());

            // The image view receives a factory, and each generatePrefs call builds fresh
            // PhotoPrefs for this item.
            holder.iView.setDisplayPrefsFactory(new PhotoPrefsFactory()
            {
                @Override public PhotoPrefs generatePrefs()
                {
                    return new PhotoPrefs(item);
                }
            });
        }
        LinearLayout.LayoutParams imparams = (LinearLayout.LayoutParams) holder.iView.getLayoutParams();
        // Recycled cells move between rows, even with the same item, so the margin is reset to 0
        // outside the first row.
        imparams.topMargin = firstRow ? holder.iView.getResources().getDimensionPixelOffset(R.dimen.ui_shop_search_result_view_first_row_padding_top) : 0;
        // Setting the params back applies the changed margin to the layout.
        holder.iView.setLayoutParams(imparams);

        // Only last-row cells get extra bottom space, through the spacer's minimum height; every
        // other cell is reset to 0.
        holder.bottom.setMinimumHeight(lastRow ? holder.bottom.getResources().getDimensionPixelOffset(R.dimen.ui_shop_search_result_view_vertical_padding) : 0);

        return view;
    }

    /**
     * The holder stores the bound item and the child views, as looked up once per inflated cell.
     */
    class SearchResultViewHolder
    {
        View bottom;
        ShopItem item;
        StoreItemImageView iView;
        TwiceTextView brand, size,
                listPrice, msrp;
    }
}
