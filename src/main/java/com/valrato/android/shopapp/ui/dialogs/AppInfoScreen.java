/*
 * Shows the app name with its installed version, and two underlined links that open the terms and
 * privacy pages in a browser. The text and tap handlers are set up once in onCreateView. onStart
 * then configures the shared window: a close button, no next button and a title.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.config.AppConfig;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class AppInfoScreen extends PageFragment {
    
    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_app_info;
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // get the app details.
        TwiceTextView tv = (TwiceTextView)view.findViewById(R.id.ui_dialogs_app_info_app_details);
        
        StringBuilder str = new StringBuilder();
        str.append(getTwiceActivity().getResources().getString(R.string.app_name));
        
        
        
        // Stays null if the package lookup throws, in which case only the app name is shown.
        String versionName = null;
        try {
            // Flag 0 asks for the package info without extra sections; only versionName is read.
            versionName = getTwiceActivity().getPackageManager().getPackageInfo(getTwiceActivity().getPackageName(), 0).versionName;          
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }

            
        // For example a version name of 2.1 gives the text "<app name> version 2.1".
        if (versionName != null) {
            str.append(" version ");
            str.append(versionName);
        }
        tv.setText(str.toString());
        
        // The order matters: index 0 is matched to the terms address and any other entry to the
        // privacy address.
        final TwiceTextView links[] = { 
                (TwiceTextView)view.findViewById(R.id.ui_dialogs_app_info_terms),
                (TwiceTextView)view.findViewById(R.id.ui_dialogs_app_info_privacy) };
        
        for (final TwiceTextView textView : links) {
            // Underline the text and make it clickable.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            StandardTapHandler.handle(textView, new Runnable() {
                public void run() {
                    final String url;
                    // Compared by reference against the first array entry to tell which link was
                    // tapped.
                    if (textView == links[0]) {
                        url = AppConfig.getInstance().getTermsUrl();
                    } else {
                        url = AppConfig.getInstance().getPrivacyUrl();
                    }
                    // The address is read from the app config at tap time, not when the view is
                    // built.
                    final Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getTwiceActivity().startActivity(launchBrowser);                    
                }});            
        }
        
        return view;
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
        
        // setup the window..
        ContentsFragment contentsFragment = getContentsFragment();
        contentsFragment.getBackButton().setButtonState(BackButtonState.XBUTTON);
        // Hiding the next button leaves the close button as the only way out of the page.
        contentsFragment.getNextButton().setButtonState(NextButtonState.HIDDEN);
        contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.app_info_title));
    }
}
