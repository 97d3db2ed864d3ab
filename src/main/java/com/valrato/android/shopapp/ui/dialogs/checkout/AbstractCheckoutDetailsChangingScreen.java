package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.valrato.android.R;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.model.AccountChangedEvent;
import com.valrato.android.shopapp.model.AccountModel;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.CheckoutDetailsEvent;
import com.valrato.android.shopapp.model.CheckoutDetailsUpdate;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.model.UpdateSource;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;

import java.util.regex.Pattern;

/**
 * Base for pages that edit checkout details. While resumed it listens to the account and
 * checkout-details models. A save runs doAttemptSave, then attemptToSave, and must end in
 * onSaveSuccessful or onSaveFailure.
 */
public abstract class AbstractCheckoutDetailsChangingScreen extends PageFragment implements ModelListener {
    protected static final Pattern emailFieldChecker = Pattern.compile(
                 "[a-zA-Z0-9!#$%&'*+/=?^_`{|}-]+(\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}-]+)*@[a-zA-Z0-9!#$%&'*+/=?^_`{|}-]+\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}-]+(\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}-]+)*");

    /**
     * Passes any value with at least one ASCII letter or digit. "." does not cross line breaks, so
     * a value spanning lines does not match.
     */
    protected static final Pattern addressFieldChecker = Pattern.compile(".*[a-zA-Z0-9].*");

    /**
     * Exactly five ASCII digits: "02139" passes, while "2139" and "02139-1234" fail.
     */
    protected static final Pattern zipFieldChecker = Pattern.compile("^[0-9][0-9][0-9][0-9][0-9]$");

    protected View root = null;

    protected CheckoutDetailsUpdate updateTransaction = null;

    // while is set, we're mid-save
    public boolean ignoreInputs = false;

    // the window we're in
    ContentsFragment window = null;

    public final Runnable doAttemptSave = new Runnable() {
        @Override
        public void run() {
            // Drops taps while a save is running, and while the failsafe view is shown because
            // setup failed.
            if(ignoreInputs || !setupWasSuccessful) {
                return;
            }
            // Set before the button throbs, so a second tap cannot start a second save. Only
            // onSaveSuccessful and onSaveFailure clear it; if attemptToSave reaches neither,
            // saving stays locked.
            ignoreInputs = true;

            if(window != null) {
                window.getNextButton().setButtonState(NextButtonFragment.NextButtonState.THROBBING);
            }

            attemptToSave();
        }
    };

    /**
     * If setupView() finished successfully, this is set to true.  Save attempts are
     * ignored until it is.
     */
    boolean setupWasSuccessful = false;

    /**
     * @return the expected type of back button
     */
    public BackButtonFragment.BackButtonState backButtonType() {
        return BackButtonFragment.BackButtonState.XBUTTON;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Late callbacks check root and skip view work once it is null.
        root = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the addListener calls in onResume, so model events arrive only while this
        // page is resumed.
        getTwiceActivity()
                .getBackendManager()
                .getAccountModel()
                .removeListener(this);

        getTwiceActivity()
                .getBackendManager()
                .getCheckoutDetailsFor(false)
                .removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        // Each new view starts with no pending update.
        updateTransaction = null;

        root = super.onCreateView(inflater, container, data);
        return root;
    }

    /**
     * @return true if this screen is designed to be shown in a frame screen, false otherwise
     */
    public boolean designedForFrameFragment() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Non-frame screens leave window null, and every next-button update is then skipped.
        if(designedForFrameFragment()) {
            window = getContentsFragment();

            window.getBackButton().setButtonState(backButtonType());
            window.getNextButton().setNextButtonText(
                    getTwiceActivity().getResources().getString(R.string.ui_dialogs_shipping_billing_save)
            );
            window.getNextButton().setButtonState(NextButtonFragment.NextButtonState.TEXT);
            window.setTitle(getWindowTitle());
            window.getNextButton().setActionOnClick(doAttemptSave);

            // keep the soft keyboard visible while this dialog is shown
            try {
                // Throws if this page is not hosted in a dialog. The failure is only logged, so
                // the rest of onResume still runs.
                window.getFrameFragment().getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            } catch(Exception e) {
                AppLog.dumpThrowable(e);
            }

        }

        getTwiceActivity()
                .getBackendManager()
                .getAccountModel()
                .addListener(this);

        getTwiceActivity()
                .getBackendManager()
                .getCheckoutDetailsFor(false)
                .addListener(this);

        // Listeners are already registered, so a model change arriving before this runs triggers
        // its own setup as well.
        UIRun.postToView(root, new Runnable() {
            @Override
            public void run() {
                doSetupView(false);
            }
        });
    }

    /**
     * Apply the correct font, etc to each edit text.
     * @param whichText reference to the EditText we're manipulating
     */
    protected void forEveryEditText(EditText whichText) {
        whichText.setTypeface(getTwiceActivity().getUIManager().getTwiceFont());
        UIManager.standardLastEditTextSoftKeyboardHandler(whichText, doAttemptSave);
    }

    /**
     * Fill the given field with the given string (if the string is null, will set to
     * empty string)
     * @param target the target edit text
     * @param toFill the string to set
     * @param force true to always set, false to only fill the field if it's empty
     */
    protected void maybeFillFieldWith(EditText target, String toFill, boolean force) {
        // Empty text counts as unfilled. With force set, text the user typed is overwritten.
        if(target.getText() == null || target.getText().length() <= 0 || force) {
            target.setText(StringUtils.nullToEmpty(toFill));
        }
    }

    /**
     * This is what we'd basically write if we were javascript-ing it.  Grab
     * the form string.
     * @param id id of field in the current view
     * @return contents of the field
     */
    protected String genericGetFormString(int id) {
        // Valid only while root is set. The id must name an EditText or the cast fails.
        EditText target = (EditText) root.findViewById(id);
        return target.getText().toString();
    }

    /**
     * Ensure the contents of the field are valid by running the regular expression
     * "checker" against it.  Shows an error message if it doesn't match.
     * @param checker matches a valid field
     * @param fieldId id of the field in the current view
     * @param fieldName name of the field, in a nice simple form for the error message
     * @return validated field, null if validation failed
     */
    protected final String validateOneField(Pattern checker, int fieldId, String fieldName) {
        String value = getFormString(fieldId);

        // On mismatch the user sees a message and null is returned, so callers must check for
        // null.
        if(!checker.matcher(value).matches()) {
            getTwiceActivity().showMessage("Please provide a valid \"" + fieldName + "\"");
            value = null;
        }

        return value;
    }

    /**
     * Override and call onSaveSuccessful if you need to do additional validation before this is
     * "accepted". Base class just calls that function directly.  This is also the place to do
     * extra cleaning up right before the save is attempted.
     */
    protected void doAsyncValidationThenCallBack() {
        // An override must eventually call onSaveSuccessful or onSaveFailure, or ignoreInputs
        // stays set.
        onSaveSuccessful();
    }

    /**
     * Take the fields and try to save them.
     */
    protected abstract void attemptToSave();


    /**
     * Called when a save attempt has finished.
     * @param success true if the save succeeded, false otherwise
     */
    protected void onSaveAttemptFinished(boolean success) {
        // nothing by default
    }

    /**
     * Call when the save succeeded.  Stores the form in the checkout settings and
     * hides the window.
     */
    protected final void onSaveSuccessful() {
        // Unlocks input first, then persists and notifies. Persisting happens even if the view is
        // gone; only the button and dismissal need root.
        ignoreInputs = false;
        onSaveToCheckoutSettings();
        onSaveAttemptFinished(true);
        if (root != null) {
            changeNextButtonStateTo(NextButtonFragment.NextButtonState.HIDDEN);
            if (designedForFrameFragment()) {
                getTwiceActivity().getUIManager().
                        getDialogsManager().requestHide(getTypeForDismissal());
            }
        }
    }

    /**
     * Called when the save is a failure (or validation fails)
     */
    protected final void onSaveFailure() {
        // Restores the text button so the user can try again.
        ignoreInputs = false;
        onSaveAttemptFinished(false);
        if (root != null) {
            changeNextButtonStateTo(NextButtonFragment.NextButtonState.TEXT);
        }
    }

    /*
     * Psst, also, delegate setupView to doSetupView, which does the replace-if-failed business.
     */

    /**
     * This is called to create our display view in its complete form.  Returns
     * false if setup failed, true if setup was successful.
     */
    protected abstract boolean setupView(boolean isRefresh);

    /**
     * Set up a backup view to replace the root view if we can't load it because,
     * for example, checkout details haven't been set up yet.
     */
    protected abstract void setupFailsafeView();

    private void changeNextButtonStateTo(final NextButtonFragment.NextButtonState state) {
        // Save results may arrive off the UI thread, so the button change is posted there.
        UIRun.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (window != null) {
                    window.getNextButton().setButtonState(state);
                }
            }
        });
    }

    /**
     * The title for this window
     * @return the target title
     */
    protected abstract String getWindowTitle();

    /**
     * Retrieve text from the specified id/field.
     * @param id id in current view w/edit text
     * @return String shown
     */
    protected abstract String getFormString(int id);

    /**
     * Called to batch all the information set by the form in the
     * checkout settings.
     */
    protected abstract void onSaveToCheckoutSettings(); // (success on user save)

    /**
     * @return the dialog type that should cause this to be hidden
     */
    public abstract DialogsManager.DialogType getTypeForDismissal();

    /* --------------------------------------- setupView() helpers ----------- */

    /**
     * Set up the view if it might be unstable.  (If the view couldn't be set up,
     * set up the failsafe version).
     * @param postSetup pass through value setupView gives you
     */
    protected final void doSetupView(boolean postSetup) {
        // Indeterminate details skip setupView and go straight to the failsafe view. This also
        // blocks saving through setupWasSuccessful.
        if(getTwiceActivity().getBackendManager().getCheckoutDetailsFor(false).isIndeterminate()) {
            setupWasSuccessful = false;
        } else {
            setupWasSuccessful = setupView(postSetup);
        }

        if(!setupWasSuccessful) {
            setupFailsafeView();
        }
    }

    /* ----------------------------------------- Model Events -------------- */

    @Override
    public void onModelChange(Model which, ModelEvent e) {
        // Reacts only to account events of type 1001 or 1002, and to checkout-detail changes not
        // tagged UpdateSource.UI, so UI-sourced updates do not rebuild the form. Any
        // checkout-details event is assumed to be a CheckoutDetailsEvent.
        if ((which instanceof AccountModel && (e.getType() == AccountChangedEvent.TYPE_SIGN_IN_STATE_CHANGED || e.getType() == AccountChangedEvent.TYPE_ACCOUNT_CHANGED))
                || (which instanceof CheckoutDetails && ((CheckoutDetailsEvent)e).getSource() != UpdateSource.UI)) {
            UIRun.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view may be destroyed before this runnable runs.
                    if (root != null) {
                        doSetupView(true);
                    }
                }
            });
        }
    }

}
