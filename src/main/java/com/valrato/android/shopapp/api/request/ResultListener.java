/*
 * Callback interface that hands a single ShopItem to its listener.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.search.ShopItem;

public interface ResultListener
{
  void onResult(ShopItem item);
}
