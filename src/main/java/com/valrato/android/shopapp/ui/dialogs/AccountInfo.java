/*
 * Shows the signed-in account's email and store credit, and re-renders whenever the account model
 * reports a change. The page registers as a listener on the account model in onStart and
 * unregisters in onDestroyView. Each render goes through setupWindow. If the account is not signed
 * in, setupWindow switches to the sign-out page instead of drawing anything.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.model.AccountModel;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * Displays information about the signed-in account.
 */
public class AccountInfo extends PageFragment implements ModelListener {

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_account_info;
    }

    /**
     * Bound in onCreateView; setupWindow writes them, so it must not run before the view exists.
     */
    TwiceTextView emailAddress;    
    TwiceTextView storeCredit;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        emailAddress = (TwiceTextView)view.findViewById(R.id.ui_dialogs_account_info_email);
        storeCredit = (TwiceTextView)view.findViewById(R.id.ui_dialogs_account_info_store_credit);
        return view;
    }

    
    @Override
    public void onStart() {
        super.onStart();
        // Registration pairs with the removal in onDestroyView; the first render happens right
        // after it.
        getTwiceActivity().getBackendManager().getAccountModel().addListener(this);
        setupWindow(getContentsFragment());
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getTwiceActivity().getBackendManager().getAccountModel().removeListener(this);
    }
    
    protected void setupWindow(final ContentsFragment contentsFragment) {
        // Shared by the not-signed-in case and the next button, which is labelled as the sign-out
        // action.
        final Runnable changePageToSignOut = new Runnable() {
            public void run() {
                getContentsFragment().changePageTo(SignOutModalScreen.class);
            }};
        
        // Returning early leaves the buttons, title and fields untouched, because the page is
        // being replaced.
        if (!getTwiceActivity().getBackendManager().getAccountModel().isSignedIn()) {                
            // if we're not signed in, push the sign-out modal page thing.
            changePageToSignOut.run();
            return;
        }
                    
        contentsFragment.getBackButton().setButtonState(BackButtonState.XBUTTON);
        // setup the sign out button.
        contentsFragment.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.sign_out_string));
        contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
        
        contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.account_status_modal_title));
        
        contentsFragment.getNextButton().setActionOnClick(changePageToSignOut);
        
        
        // get the account model.
        AccountModel accountModel = getTwiceActivity().getBackendManager().getAccountModel();
        // toDisplayText receives the raw signed-in email.
        emailAddress.setText(StringUtils.toDisplayText(accountModel.getSignedInEmail()));
        
        String storeCreditAmount = accountModel.getStoreCreditText();
        // A null credit text is shown as a loading placeholder; a later model change re-renders it
        // with the value.
        if (storeCreditAmount == null) {
            storeCredit.setText("Loading...");
        } else {
            storeCredit.setText(storeCreditAmount);
        }
    }

    @Override
    public void onModelChange(final Model model, final ModelEvent event) {
        // Only account model events trigger a refresh; events from any other model are ignored.
        if (model instanceof AccountModel) {
            // refresh the window with the updated account.
            UIRun.runOnUiThread(new Runnable() {
                public void run() {
                    setupWindow(getContentsFragment());
                }});
        }
    }

}
