/*
 * Fills the shared order-success screen with the shipping-label confirmation message and icon.
 */
package com.valrato.android.shopapp.ui.sell;

import com.valrato.android.R;

public class SellOrderRequestLabelSuccessScreen extends AbstractSellOrderRequestSuccessScreen {

    @Override
    public void setupUI() {
        text.setText(getResources().getString(R.string.ui_dialogs_sell_order_req_success_label_message));
        image.setImageResource(R.drawable.shipping_label_conf_icon);
    }

}
