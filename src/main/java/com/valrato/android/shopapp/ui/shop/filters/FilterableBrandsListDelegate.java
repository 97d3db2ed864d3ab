/*
 * The constructor joins a search box, a list view and a scroll saver: typing updates searchText
 * and calls applyFilter, which rebuilds shownBrands from brands and notifies the adapter that the
 * list reads. brands, searchText and the scroll saver are handed on to the next delegate, so the
 * owner calls onOwnerDestroyingView on the old one before the view is re-created, or its scroll
 * position is not saved.
 */
package com.valrato.android.shopapp.ui.shop.filters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.widgets.ListViewScrollStateSaver;
import com.valrato.android.shopapp.ui.widgets.SandwhichedListView;
import com.valrato.android.shopapp.ui.widgets.TwiceSearchView;
import com.valrato.autogen.shopsearch.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fills a list with the brand values whose name contains the text of a search box, one row per
 * value from the owner's factory. The owner shows its own empty, loading and count views. A
 * delegate made for a re-created view takes over the previous one's values, search text and
 * scroll position.
 */
public class FilterableBrandsListDelegate {

    /**
     * recycled is the row view the list offers for reuse, or null when it has none; the result is
     * the row shown.
     */
    public interface BrandsViewFactory {
        View generateViewForBrand(Values value, View recycled);
    }

    final TwiceFragment owner;
    final BrandsViewFactory factory;

    // Every value given by setBrandsData, and the ones passing the current search text.
    List<Values> brands = new ArrayList<Values>();
    /**
     * Final and refilled in place, because the adapter reads this very list for its count and
     * rows.
     */
    final List<Values> shownBrands = new ArrayList<Values>();
    String searchText = "";
    /**
     * One saver is passed from delegate to delegate, so the position survives view re-creation.
     */
    final ListViewScrollStateSaver scrollStateSaver;

    final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return shownBrands.size();
        }

        @Override
        public Values getItem(int i) {
            return shownBrands.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Position ids, so an item's id changes whenever the filter changes the rows before
            // it.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return factory.generateViewForBrand(getItem(i), view);
        }
    };

    public FilterableBrandsListDelegate(TwiceFragment owner, SandwhichedListView listView, TwiceSearchView searchView,
                                        BrandsViewFactory factory, FilterableBrandsListDelegate previousOrNull) {
        this.owner = owner;
        this.factory = factory;
        if (previousOrNull != null) {
            // The previous delegate's list object itself is taken, not a copy.
            brands = previousOrNull.brands;
            searchText = previousOrNull.searchText;
            scrollStateSaver = previousOrNull.scrollStateSaver;
        } else {
            scrollStateSaver = new ListViewScrollStateSaver();
        }

        // The text is set before the watcher is added, so restoring it does not filter twice.
        searchView.getEditText().setText(searchText);
        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                searchText = s.toString();
                applyFilter();
            }
        });
        // The search key only closes the keyboard; the list already follows the text.
        UIManager.standardLastEditTextSoftKeyboardHandler(searchView.getEditText(), new Runnable() {
            @Override public void run() {
                FilterableBrandsListDelegate.this.owner.hideSoftKeyboard();
            }
        });

        // Order matters: the adapter is set and the saver attached, rows are filled by
        // applyFilter, and only then is the saved position restored against those rows.
        listView.setAdapter(adapter);
        scrollStateSaver.setListView(listView);
        applyFilter();
        scrollStateSaver.restoreListScrollState();
    }

    /**
     * A null list shows no rows.
     */
    public void setBrandsData(List<Values> data) {
        // The given list is kept rather than copied, so later changes to it show at the next
        // applyFilter.
        brands = data == null ? new ArrayList<Values>() : data;
        applyFilter();
    }

    /**
     * Blank text shows every value. Otherwise a value is shown when its canName or lower-cased
     * dispName contains the lower-cased, trimmed text.
     */
    final void applyFilter() {
        String text = searchText.trim().toLowerCase();
        // For example "  Nike " becomes "nike" and the pattern .*\Qnike\E.*; Pattern.quote makes
        // characters such as "." or "+" match literally, and blank text gives a null filter.
        Pattern filter = text.length() == 0 ? null : Pattern.compile(".*" + Pattern.quote(text) + ".*");
        shownBrands.clear();
        for (Values value : brands) {
            if (!value.failsFilter(filter)) {
                shownBrands.add(value);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the scroll position for the next delegate and lets go of the list view.
     */
    public void onOwnerDestroyingView() {
        // Saving must come first; once the list view is set to null there is nothing to read the
        // position from.
        scrollStateSaver.saveListScrollState();
        scrollStateSaver.setListView(null);
    }
}
