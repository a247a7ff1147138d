/*
 * Measures a GridView normally, except when the parent leaves the height UNSPECIFIED. In that case
 * the height spec becomes a large AT_MOST bound before the GridView measures itself.
 */
package com.dortaza.weism.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.dortaza.weism.util.Log;

public class AdapterGridView extends GridView {
	private static final String TAG = AdapterGridView.class.getCanonicalName();

	public AdapterGridView(Context context) {
		super(context);
	}
	public AdapterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AdapterGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.i(TAG, "onMeasure: " + getWidth() + ", " + getMeasuredWidth());
		Log.i(TAG, "onMeasure: " + getHeight() + ", " + getMeasuredHeight());
		Log.i(TAG, "onMeasure:" + View.MeasureSpec.toString(widthMeasureSpec) + ", " + View.MeasureSpec.toString(heightMeasureSpec));
		// The platform GridView sizes itself to roughly one row under an UNSPECIFIED height, so
		// that mode is swapped. The cap of 1000000 fits in the MeasureSpec size bits, and the grid
		// then takes only the height its rows need up to that cap.
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode == View.MeasureSpec.UNSPECIFIED) {
			// let the grid grow to show all of its rows
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(1000000, View.MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
