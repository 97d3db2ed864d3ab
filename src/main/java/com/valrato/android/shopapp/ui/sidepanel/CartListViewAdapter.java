/*
 * Serves the cart rows straight from CartFragment.visibleItems and binds each row in getView from
 * scratch: margins by position, a tap that opens the item's details, the photo loader and its
 * prefs, name, brand, size or generic name, the remove control and the price. forceEmpty overrides
 * the list for getCount and getItem only. Every binding goes through fragment.getTwiceActivity()
 * or getActivity(), so rows are requested only while the fragment has its activity.
 */
package com.valrato.android.shopapp.ui.sidepanel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.image.PhotoPrefs;
import com.valrato.android.shopapp.image.PhotoPrefsFactory;
import com.valrato.android.shopapp.image.PhotoSizeType;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.shop.StoreItemPhotoAngle;
import com.valrato.android.shopapp.ui.widgets.StoreItemImageView;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * Adapter supplying the row views for the cart ListView within the
 * CartFragment class.
 */
public class CartListViewAdapter extends BaseAdapter {
  /**
   * Reads fragment.visibleItems directly, with no copy. The fragment must call
   * notifyDataSetChanged after changing it.
   */
  final CartFragment fragment;
  /**
   * Off by default, so the fragment's items show until setForceEmpty(true).
   */
  boolean forceEmpty = false;

  public CartListViewAdapter(CartFragment fragment) {
    this.fragment = fragment;
  }

  /**
   * Hides every row without clearing the fragment's list. Used while the cart is stale.
   */
  public void setForceEmpty(boolean forceEmpty) {
    this.forceEmpty = forceEmpty;
  }

  @Override
  public int getCount() {
    return forceEmpty ? 0 : fragment.visibleItems.size();
  }

  @Override
  public ShopItem getItem(int i) {
    // Null while forced empty, matching a count of 0.
    return forceEmpty ? null : fragment.visibleItems.get(i);
  }

  @Override
  public long getItemId(int i) {
    // The id is the position, so ids change when rows shift.
    return i;
  }

  @Override
  public View getView(final int i, View view, ViewGroup viewGroup) {
    // getCount is 0 while forceEmpty is set, so no row should be requested then.
    AppLog.assertTrue(!forceEmpty);
    // Positions outside 0 to getCount() - 1 fail at once instead of reading past the list.
    if (i < 0 || i >= getCount()) {
      throw new IllegalStateException("Attempt to adapt brand of range: " + i
          + "(" + getCount() + ")");
    }
    View hostView = view;
    if (null == view) {
      LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
      // Passing the parent with attachToRoot false gives the row its layout parameters while
      // leaving attachment to the ListView.
      hostView = inflater.inflate(R.layout.ui_sidepanel_cart_item_row,
          viewGroup, false);
    }
    final View containerLayout = hostView
        .findViewById(R.id.ui_sidepanel_cart_list_view_row_container);
    // The container's parent must be a LinearLayout, or this cast fails.
    LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) containerLayout
        .getLayoutParams();
    // The first row gets a top margin and the last a bottom margin. A single row gets both. Others
    // get 0, which must be set because recycled rows keep old margins.
    if (i == 0) {
      containerParams.topMargin = fragment.getTwiceActivity()
          .getResources()
          .getDimensionPixelOffset(
              R.dimen.ui_sidepanel_cart_list_view_row_vertical_margin);
    } else {
      containerParams.topMargin = 0;
    }
    // For three rows, row 0 gets only a top margin, row 2 only a bottom margin and row 1 none;
    // with one row, position 0 is both first and last.
    if (i == getCount() - 1) {
      containerParams.bottomMargin = fragment.getTwiceActivity()
          .getResources()
          .getDimensionPixelOffset(
              R.dimen.ui_sidepanel_cart_list_view_row_vertical_margin);
    } else {
      containerParams.bottomMargin = 0;
    }
    // Non-null here, since forceEmpty is off and the position was checked.
    final ShopItem item = getItem(i);

    // Handlers and photo prefs are rebound on every call, because a recycled view may have shown a
    // different item.
    StandardTapHandler.handle(
        hostView.findViewById(R.id.ui_sidepanel_cart_list_view_row_details),
        new Runnable() {
          @Override
          public void run() {
            // item is captured per bind, so a tap opens the item the row showed when it was last
            // bound.
            fragment.getTwiceActivity().getUIManager().getSidepanelFlowManager()
                .showItemDetails(item);
          }
        });

    StoreItemImageView imageView = (StoreItemImageView) hostView
        .findViewById(R.id.ui_sidepanel_cart_list_view_row_image);
    imageView
        .setPhotoManager(fragment.getTwiceActivity().getBackendManager().getPhotoLoader());
    imageView.setDisplayPrefsFactory(new PhotoPrefsFactory() {
      @Override
      public PhotoPrefs generatePrefs() {
        // A new PhotoPrefs is made on every generatePrefs call, each tied to this row's item.
        return new PhotoPrefs(item) {
          @Override
          public StoreItemPhotoAngle getPhotoAngle() {
            // The cart thumbnail angle is used only at W85 size for items that have cart thumbs.
            // Every other case keeps the default angle.
            if (getStoreItemPhotoSizeType() != PhotoSizeType.W85
                || (getStoreItem() == null || !getStoreItem()
                    .getPhotoHasCartThumbs())) {
              return super.getPhotoAngle();
            }
            return StoreItemPhotoAngle.CART;
          }
        };
      }
    });

    TwiceTextView nameView = (TwiceTextView) hostView
        .findViewById(R.id.ui_sidepanel_cart_list_view_row_item_name);
    nameView.setText(item.getName());

    TwiceTextView brandDescription = (TwiceTextView) hostView
        .findViewById(R.id.ui_sidepanel_cart_list_view_row_item_brand);
    // Every cart item needs a brand here; getDispName is called on it directly.
    brandDescription.setText(item.getBrand().getDispName());

    TwiceTextView sizeView = (TwiceTextView) hostView
        .findViewById(R.id.ui_sidepanel_cart_list_view_row_item_size);
    if (item.hasMeaningfulSizeData()) {
      sizeView.setText(item.getSize().getDispName());
    } else {
      // Capitalises the first letter of the generic name, e.g. "dress" becomes "Dress".
      sizeView
          .setText(Character.toUpperCase(item.getGenericName().charAt(0))
              + item.getGenericName().substring(1));
    }

    LinearLayout removeDetails = (LinearLayout) hostView
        .findViewById(R.id.ui_sidepanel_cart_list_view_row_action);
    // The remove control is managed again on every bind with the current item and the activity's
    // cart model, so a recycled row does not act on its earlier item.
    RemoveButtonController.manage(removeDetails, item, fragment.getTwiceActivity()
        .getBackendManager().getCartModel());

    TwiceTextView costView = (TwiceTextView) hostView
        .findViewById(R.id.ui_sidepanel_cart_list_view_row_action_cost);
    costView.setText(item.getPriceText());

    return hostView;
  }
}
