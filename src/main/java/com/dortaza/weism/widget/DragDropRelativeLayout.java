/*
 * Lets children whose String tag starts with "dragView" be dragged sideways inside a
 * RelativeLayout, using a ViewDragHelper. Intercept and touch events both go to the helper, and
 * the helper asks the callback what to do. The callback records the top a view had when it was
 * first captured and holds the view at that top, so drags stay horizontal. It bounds the left edge
 * and, after each move, rewrites the child's rightMargin to match where it now sits.
 */
package com.dortaza.weism.widget;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dortaza.weism.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class DragDropRelativeLayout extends RelativeLayout {
	private static final String TAG = DragDropRelativeLayout.class.getCanonicalName();
	/**
	 * Created once in the three-argument constructor, which the other two constructors chain into.
	 */
	private final ViewDragHelper mDragHelper;

	public DragDropRelativeLayout(Context context) {
		this(context, null);
	}

	public DragDropRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragDropRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mDragHelper = ViewDragHelper.create(this, new DragHelperCallback());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.d(TAG, "onInterceptTouchEvent " + ev.toString());
		return mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent " + event.toString());
		mDragHelper.processTouchEvent(event);
		// Returning true, even for ACTION_DOWN, keeps the rest of the gesture coming here so the
		// helper can follow the drag.
		return true;
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {
		// original top of each captured view, keyed by its tag
		Map<String, Integer> mTop = new TreeMap<String, Integer>();
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			Log.d(TAG, "tryCaptureView view=" + child);
			// Views without a tag are never captured. A tag is expected to be a String because of
			// the cast below.
			if (child == null || child.getTag() == null) {
				return false;
			}
			Log.d(TAG, "tryCaptureView tag=" + child.getTag());
			if (((String)child.getTag()).startsWith("dragView")) {
				// Only the first capture records the top, so every later drag of the same view
				// stays pinned to that first value.
				if (!mTop.containsKey(child.getTag())) {
					mTop.put((String)child.getTag(), child.getTop());
				}
				return true;
			}
			return false;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left,
				int dx) {
			Log.d("DragLayout", "clampViewPositionHorizontal " + left + ","
					+ dx);
			LayoutParams layoutParams = (LayoutParams)child.getLayoutParams();
			int leftBound = getPaddingLeft();
			int rightBound = getWidth() - child.getWidth();
			// Example: layout width 500, child width 100, left padding 0. A left of -20 becomes 0,
			// and a left of 450 becomes 400.
			final int newLeft = Math.min(Math.max(left, leftBound), rightBound);
			return newLeft;
		}


		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			Log.d("DragLayout", "clampViewPositionVertical " + top + ","
					+ dy);
			// Capture always stores the tag first, so a dragged view has an entry here. Returning
			// it ignores all vertical movement.
			final int originalTop = mTop.get(child.getTag());
			Log.d(TAG, "clampViewPositionVertical original top=" + originalTop);
			return originalTop;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			// A range above zero lets the helper treat sideways motion as a drag, even over
			// children that consume touches.
			int hDragRange = getMeasuredWidth() - child.getMeasuredWidth();
			Log.d(TAG, "getViewHorizontalDragRange " + hDragRange);
			return hDragRange;
		}

		@Override
		public void onViewPositionChanged(View changedView,
				int left, int top, int dx, int dy) {
			LayoutParams params = (LayoutParams)changedView.getLayoutParams();
			Log.d(TAG, "onViewPositionChanged left=" + left);
			// Sets the gap between the child's right edge and the layout's right edge. Example:
			// width 500, left 150, child 100 gives 250.
			params.rightMargin = getWidth() - left - changedView.getWidth();
			changedView.setLayoutParams(params);
		}
	}

}
