/*
 * Adds only a layout id of 0 to TwiceFragment, so everything else it does comes from that base
 * class.
 */
package com.valrato.android.shopapp.ui.sidepanel;

import com.valrato.android.shopapp.ui.TwiceFragment;

/**
 * The left-panel fragment for PanelType.SIDEBAR, created reflectively through the public
 * no-argument constructor. It has no layout of its own, so the panel shows no view.
 */
public class SidebarFragment extends TwiceFragment {

    @Override
    public int getLayoutId() {
        return 0;
    }
}
