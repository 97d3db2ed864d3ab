/*
 * Remembers where a ListView was scrolled and scrolls it back later: saveListScrollState records
 * the first visible position and its pixel offset, and restoreListScrollState replays them through
 * setSelectionFromTop. Restore does nothing until a save has run with a list view set, since the
 * index starts at -1, or when an AdditionalCriteria refuses.
 */
package com.valrato.android.shopapp.ui.widgets;

import android.view.View;
import android.widget.ListView;

public class ListViewScrollStateSaver {
	// members
	private ListView listView = null;
	private int savedScrollStateIndex = -1;
	private int savedScrollStateMargin = -1;
	AdditionalCriteria additionalCriteria;

	// construct
	public ListViewScrollStateSaver() {
		this(/*additionalCriteria*/null);
	}

	public ListViewScrollStateSaver(AdditionalCriteria additionalCriteria) {
		this.additionalCriteria = additionalCriteria;
	}

	// functional
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void saveListScrollState() {
		if (this.listView != null) {

			this.savedScrollStateIndex = this.listView.getFirstVisiblePosition();

			// Get offset of the first visible child
			final View child = this.listView.getChildAt(0);
			// The offset is the first row's top measured from the padding, negative when the row
			// is partly scrolled off: top -30 with padding 10 saves -40. With no children it is 0.
			this.savedScrollStateMargin = (child == null) ? 0 : (child.getTop() - this.listView.getPaddingTop());
		}
	}


	public void restoreListScrollState() {
		// Nothing saved yet, or no list view set
		if (this.savedScrollStateIndex < 0 || this.listView == null)
			return;
		else if (this.additionalCriteria != null && !this.additionalCriteria.isValidForRestore())
			return;

		this.listView.setSelectionFromTop(this.savedScrollStateIndex,
		                                  this.savedScrollStateMargin);
	}

	// interface
	public interface AdditionalCriteria {
		public boolean isValidForRestore();
	}
}
