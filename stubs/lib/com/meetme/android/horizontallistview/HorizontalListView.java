/*
 * Stand-in for com.meetme.android.horizontallistview.HorizontalListView, which no registry serves.
 * Only the members the app calls, written from its callers: an AdapterView that lays one child per
 * adapter item out in a row, scrolls it sideways by dragging and reports item clicks.
 */
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /** Width of the whole row, paddings included. */
    private int mContentWidth;
    private boolean mScrolling;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only taps and drags are handled here, so the row stops where the finger lifts; the
        // library's widget also handles flings and keeps scrolling at the fling's speed.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mScrolling && Math.abs(distanceX) > Math.abs(distanceY)) {
                    mScrolling = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mScrolling) {
                    scrollToClamped(getScrollX() + (int) distanceX);
                }
                return mScrolling;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int x = (int) e.getX() + getScrollX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) {
                        // Children are made for every item, so child i shows item i.
                        performItemClick(child, i, mAdapter.getItemId(i));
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
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        scrollTo(0, 0);
        fillChildren();
    }

    @Override
    public View getSelectedView() {
        // Always null in this stub, so no child is ever reported as selected; the library's widget
        // returns the child of the selected item.
        return null;
    }

    /** Scrolls the item at position to the start of the row. */
    @Override
    public void setSelection(int position) {
        scrollToClamped(getChildAt(position).getLeft() - getPaddingLeft());
    }

    /** Makes one child per adapter item right away, so they can be looked at before layout. */
    private void fillChildren() {
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // convertView is always null here, so every data change builds a new view for every
            // item; the library's widget builds only the visible children and passes views
            // scrolled out of sight back for reuse.
            View child = mAdapter.getView(i, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(child, -1, params, true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int childHeightSpec = heightMode == MeasureSpec.EXACTLY
                              ? MeasureSpec.makeMeasureSpec(Math.max(0, height - verticalPadding), MeasureSpec.EXACTLY)
                              : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getLayoutParams().width;
            int childWidthSpec = width >= 0
                                 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                                 : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            int wanted = maxChildHeight + verticalPadding;
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        mContentWidth = x + getPaddingRight();
        scrollToClamped(getScrollX());
    }

    /** Scrolls to x, kept between the row's start and its end against the right edge. */
    private void scrollToClamped(int x) {
        int max = Math.max(0, mContentWidth - getWidth());
        scrollTo(Math.max(0, Math.min(x, max)), 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mScrolling = false;
        }
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** Once the row scrolls, the children get no more of the gesture. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }
}
