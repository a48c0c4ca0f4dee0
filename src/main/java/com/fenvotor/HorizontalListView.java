/*
 * An AdapterView that lays its adapter's items out in one horizontal row, scrolled by a
 * GestureDetector. A scroll only adds to mScrollX and requests layout. onLayout then rebuilds
 * every item view from the adapter, clamps the offset to the row's length, and attaches only the
 * items that overlap the view. mFirst holds the adapter position of the first attached child,
 * which taps and getSelectedView use to turn a child index into a position. Data set changes also
 * trigger a full relayout.
 */
package com.fenvotor;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * The strip of saved stickers: its adapter's items in one row that a finger scrolls sideways. A
 * tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Pixels the row is shifted left; onLayout clamps this to between 0 and the row length minus
	 * the width.
	 */
	private int mScrollX = 0;
	private int mFirst = 0;
	/**
	 * Adapter position marked by setSelection; -1 means none.
	 */
	private int mSelection = -1;
	private GestureDetector mGesture;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector receive the rest of the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the row moves toward later
				// items.
				mScrollX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Child index i holds adapter position mFirst + i, because onLayout attaches
					// the visible items in order.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, mFirst + i, mAdapter.getItemId(mFirst + i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
		// A new adapter starts at the beginning of the row.
		mScrollX = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// Null when nothing is selected or the selected item lies before the first attached child.
		// A position past the last child gives whatever getChildAt returns for that index.
		return (mSelection >= mFirst) ? getChildAt(mSelection - mFirst) : null;
	}

	/**
	 * Marks the item at this position as the selected one; the strip stays where it is.
	 */
	@Override
	public void setSelection(int position) {
		mSelection = position;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	/**
	 * Measures every item for the row's length, and keeps as children only those that show.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Children are rebuilt on every layout with no convertView reuse, so each pass asks the
		// adapter for all count views.
		removeAllViewsInLayout();
		if (mAdapter == null) return;
		int width = right - left, height = bottom - top, count = mAdapter.getCount();
		View[] views = new View[count];
		// x[i] is the left edge of item i in row coordinates, and x[count] is the full length of
		// the row. For example, widths 100, 150 and 80 give 0, 100, 250 and 330.
		int[] x = new int[count + 1];
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			child.setLayoutParams(lp);
			// A fixed lp.width is applied exactly; otherwise the item picks its own width.
			child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, lp.height));
			views[i] = child;
			x[i + 1] = x[i] + child.getMeasuredWidth();
		}
		// Example: a row of 330 in a view of 200 clamps mScrollX to 0..130. When the row is
		// narrower than the view the upper bound is negative, and max makes it 0.
		mScrollX = Math.max(0, Math.min(mScrollX, x[count] - width));
		mFirst = -1;
		for (int i = 0; i < count; i++) {
			// An item shows when any part of it overlaps [mScrollX, mScrollX + width). With
			// mScrollX at 120 and a width of 200, item 1 (100 to 250) shows and item 0 (0 to 100)
			// does not.
			if (x[i + 1] > mScrollX && x[i] < mScrollX + width) {
				if (mFirst < 0) mFirst = i;
				addViewInLayout(views[i], -1, views[i].getLayoutParams(), true);
				// Each left edge is shifted by the scroll offset; the height is the item's
				// measured height.
				views[i].layout(x[i] - mScrollX, 0, x[i + 1] - mScrollX, views[i].getMeasuredHeight());
			}
		}
		// When no item is visible, mFirst falls back to 0.
		if (mFirst < 0) mFirst = 0;
	}
}
