/*
 * Base for the app's fragments: binds each fragment to its hosting TwiceActivity and keeps an
 * action bar target across state saves. The target is saved by name in onSaveInstanceState and
 * looked up again through the navigation manager in onCreateView. Subclasses choose their layout
 * through getLayoutId. Before the view is destroyed, the soft keyboard is hidden, falling back to
 * the window token recorded at inflation when the view has no token.
 */
package com.valrato.android.shopapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.ui.actionbar.ActionBarTarget;

public abstract class TwiceFragment extends Fragment {
    private TwiceActivity twiceActivity = null;
    protected ActionBarTarget actionBarTarget = null;
    private IBinder lastWindowToken = null;

    /**
     * Holds the target's name, not the target itself; onCreateView resolves it back into a target.
     */
    protected static final String BUNDLE_KEY_ACTION_BAR_TARGET = "bundle_action_bar_target";

    public abstract int getLayoutId();

    public void setActionBarTarget(ActionBarTarget actionBarTarget) {
        this.actionBarTarget = actionBarTarget;
    }

    public ActionBarTarget getActionBarTarget() {
        return actionBarTarget;
    }

    /**
     * The base class never skips a new target; subclasses may override this.
     */
    public boolean skipNewActionBarTarget(ActionBarTarget actionBarTarget) {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a TwiceActivity.
        twiceActivity = (TwiceActivity)activity;
    }

    public TwiceActivity getTwiceActivity() {
        // Checks that the cached activity still matches the attached one and has not been flagged
        // as destroyed.
        AppLog.assertTrue(getActivity() == null || getActivity() == twiceActivity);
        AppLog.assertTrue(twiceActivity == null || ! twiceActivity.destroyed);
        return twiceActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = null;

        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_ACTION_BAR_TARGET)) {
            actionBarTarget = getTwiceActivity().getUIManager().getNavigationManager().getTarget(savedInstanceState.getString(BUNDLE_KEY_ACTION_BAR_TARGET));
        }

        // A layout id of zero means no layout to inflate, so the platform default view is used and
        // lastWindowToken stays unchanged.
        if (getLayoutId() == 0) {
            root = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            root = inflater.inflate(getLayoutId(), container, false);

            lastWindowToken = root.getWindowToken();
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (actionBarTarget != null) {
            // Stores the name field of the target's JSON so the target can be looked up again
            // after re-creation.
            outState.putString(BUNDLE_KEY_ACTION_BAR_TARGET, actionBarTarget.json.get("name").asText());
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getTwiceActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Prefers the live view's token; the token from inflation is used only when the view
            // is gone or not attached.
            if (getView() != null && getView().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            } else if (lastWindowToken != null) {
                imm.hideSoftInputFromWindow(lastWindowToken, 0);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before super so getView can still supply the current window token.
        hideSoftKeyboard();
        super.onDestroyView();
    }
}
