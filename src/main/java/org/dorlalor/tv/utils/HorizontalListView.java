/*
 * A minimal AdapterView that rebuilds every child from the adapter whenever the layout or the data
 * changes. Each child is measured at its natural width and the list's full height, then placed
 * directly to the right of the previous one. A GestureDetector turns a single tap into
 * performItemClick for the child under the tap's x position. No selection is kept.
 */
package org.dorlalor.tv.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays its adapter's views out in one row, left to right, each as tall as the list. A tap on an
 * item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Starts true so that the first layout pass builds the children even if the size never
     * changes.
     */
    private boolean mDataChanged = true;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Marks the data as stale and asks for a new layout, which rebuilds every child in
            // onLayout.
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled like a change: all children are rebuilt from the adapter.
            onChanged();
        }
    };

    private final GestureDetector mGestureDetector;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouchEvent return true for it, which the
                // platform needs before it sends the rest of the gesture; without it,
                // onSingleTapUp would never fire.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // The tap is matched by x only, with the right edge exclusive, so a tap
                    // exactly on a boundary goes to the child on the right.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        // The child index serves as the adapter position, which holds because
                        // onLayout adds one child per adapter item, in order.
                        return performItemClick(child, i, mAdapter.getItemId(i));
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
        // The old adapter is unregistered first so that its later changes no longer trigger a
        // relayout of this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Forces a rebuild for the new adapter even if the view keeps the same size.
        mDataObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout pass with neither a size change nor new data keeps the existing children.
        if (mAdapter == null || !(changed || mDataChanged)) {
            return;
        }
        mDataChanged = false;
        // All children are dropped and fresh views are requested with no convertView, so every
        // rebuild inflates new views.
        removeAllViewsInLayout();
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // A child with no layout params wraps its width and fills the height.
                params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
            // The width is measured unconstrained and the height is fixed to the list's height.
            // For example, children 100 and 150 wide in an 80-tall list are placed at x 0 to 100
            // and 100 to 250.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, 0, x + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector; taps reach the item listener through
        // onSingleTapUp above.
        return mGestureDetector.onTouchEvent(event);
    }
}
