/*
 * Footers added through addFooterView are each wrapped in a full-width frame and kept in a list
 * that setAdapter hands, by reference, to a wrapping adapter. Without footers, the given adapter
 * is set unchanged. The wrapper maps each grid position to the wrapped adapter, to a filler cell
 * or to a footer, using a column count that onMeasure updates after every measure pass. A change
 * of column count, or any change of the wrapped adapter, reaches the grid's observers, so
 * positions are worked out again.
 */
package com.dortaza.weism.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with footer views below its items, like ListView's. Each footer takes a whole row:
 * the last row of items is filled up with empty cells, a footer sits in the first cell of its row
 * and is stretched over the grid's width, the other cells of its row are empty. Positions below
 * the adapter's count are the adapter's own, so item clicks index its data directly.
 */
public class FooterGridView extends GridView {

	/**
	 * One footer: the view as given, the frame shown in its place, the object getItem returns for
	 * it, and whether isEnabled lets it be clicked.
	 */
	private static class FixedViewInfo {
		View view;
		ViewGroup viewContainer;
		Object data;
		boolean isSelectable;
	}

	private final ArrayList<FixedViewInfo> mFooterViewInfos = new ArrayList<FixedViewInfo>();

	public FooterGridView(Context context) {
		super(context);
	}

	public FooterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FooterGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Footers must be added before setAdapter.
	 */
	public void addFooterView(View v, Object data, boolean isSelectable) {
		FixedViewInfo info = new FixedViewInfo();
		// The frame, not v, is what the grid lays out, so v is measured over the grid's full
		// width.
		FrameLayout fl = new FullWidthFixedViewLayout(getContext());
		fl.addView(v);
		info.view = v;
		info.viewContainer = fl;
		info.data = data;
		info.isSelectable = isSelectable;
		mFooterViewInfos.add(info);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// With no footers the grid holds the caller's adapter itself, so getAdapter returns it.
		if (mFooterViewInfos.size() > 0) {
			FooterViewGridAdapter footerAdapter = new FooterViewGridAdapter(mFooterViewInfos, adapter);
			int numColumns = getNumColumns();
			// A count of 1 or less keeps the wrapper's default of 1 until the first measure sets
			// the real count.
			if (numColumns > 1) {
				footerAdapter.setNumColumns(numColumns);
			}
			super.setAdapter(footerAdapter);
		} else {
			super.setAdapter(adapter);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The column count is known only once measured
		ListAdapter adapter = getAdapter();
		if (adapter instanceof FooterViewGridAdapter) {
			((FooterViewGridAdapter) adapter).setNumColumns(getNumColumns());
		}
	}

	/**
	 * Measures its footer with the grid's width instead of the cell's.
	 */
	private class FullWidthFixedViewLayout extends FrameLayout {
		public FullWidthFixedViewLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// E.g. a grid 720 wide with 16 of padding on each side gives 688; the mode of the
			// cell's spec is kept.
			int targetWidth = FooterGridView.this.getMeasuredWidth()
					- FooterGridView.this.getPaddingLeft()
					- FooterGridView.this.getPaddingRight();
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth,
					MeasureSpec.getMode(widthMeasureSpec));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private static class FooterViewGridAdapter implements ListAdapter {
		private final DataSetObservable mDataSetObservable = new DataSetObservable();
		private final ListAdapter mAdapter;
		private final ArrayList<FixedViewInfo> mFooterViewInfos;
		private int mNumColumns = 1;

		public FooterViewGridAdapter(ArrayList<FixedViewInfo> footerViewInfos, ListAdapter adapter) {
			mAdapter = adapter;
			mFooterViewInfos = footerViewInfos;
		}

		public void setNumColumns(int numColumns) {
			// Counts below 1 are ignored, which keeps the divisions and remainders below from
			// dividing by zero.
			if (numColumns < 1) {
				return;
			}
			// Notifying only on a change stops each measure pass from asking for another layout.
			if (mNumColumns != numColumns) {
				mNumColumns = numColumns;
				notifyDataSetChanged();
			}
		}

		private int getAdapterCount() {
			return mAdapter != null ? mAdapter.getCount() : 0;
		}

		/**
		 * The adapter's items rounded up to whole rows.
		 */
		private int getPaddedCount() {
			int count = getAdapterCount();
			// E.g. 7 items in 3 columns: (7 + 2) / 3 * 3 = 9, so positions 7 and 8 are filler
			// cells; 0 items give 0.
			return (count + mNumColumns - 1) / mNumColumns * mNumColumns;
		}

		@Override
		public boolean isEmpty() {
			return getAdapterCount() == 0 && mFooterViewInfos.size() == 0;
		}

		@Override
		public int getCount() {
			// With 9 padded cells, 3 columns and 2 footers the count is 9 + 6 = 15.
			return getPaddedCount() + mFooterViewInfos.size() * mNumColumns;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int adapterCount = getAdapterCount();
			if (position < adapterCount) {
				return mAdapter.isEnabled(position);
			}
			// With the numbers above, position 9 gives 0 and position 12 gives 3, the first cells
			// of footer rows 0 and 1. Filler cells give a negative value or a nonzero remainder
			// and stay disabled.
			int footer = position - getPaddedCount();
			if (footer >= 0 && footer % mNumColumns == 0) {
				return mFooterViewInfos.get(footer / mNumColumns).isSelectable;
			}
			return false;
		}

		@Override
		public Object getItem(int position) {
			int adapterCount = getAdapterCount();
			if (position < adapterCount) {
				return mAdapter.getItem(position);
			}
			int footer = position - getPaddedCount();
			if (footer >= 0 && footer % mNumColumns == 0) {
				return mFooterViewInfos.get(footer / mNumColumns).data;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			if (position < getAdapterCount()) {
				return mAdapter.getItemId(position);
			}
			// Footers and filler cells have no id of their own.
			return -1;
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter != null && mAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int adapterCount = getAdapterCount();
			if (position < adapterCount) {
				return mAdapter.getView(position, convertView, parent);
			}
			int footer = position - getPaddedCount();
			if (footer >= 0) {
				// Position 10 gives 1, and 1 / 3 picks footer 0, so the empty cells of a footer
				// row copy that footer's height.
				ViewGroup container = mFooterViewInfos.get(footer / mNumColumns).viewContainer;
				if (footer % mNumColumns == 0) {
					return container;
				}
				// The rest of a footer row: as tall as the footer, never shown
				View empty = new View(parent.getContext());
				empty.setVisibility(View.INVISIBLE);
				// getHeight is 0 until the frame has been laid out once.
				empty.setMinimumHeight(container.getHeight());
				return empty;
			}
			// The rest of the last item row
			View empty = new View(parent.getContext());
			empty.setVisibility(View.INVISIBLE);
			return empty;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < getAdapterCount()) {
				return mAdapter.getItemViewType(position);
			}
			// Footers and filler cells take this negative type, which the list keeps out of view
			// recycling, so a footer's frame is never handed back as convertView.
			return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		}

		@Override
		public int getViewTypeCount() {
			// The footer type is left out of this count, as those views are never recycled.
			return mAdapter != null ? mAdapter.getViewTypeCount() : 1;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// The grid's observer hears both column changes from this wrapper and data changes of
			// the wrapped adapter.
			mDataSetObservable.registerObserver(observer);
			if (mAdapter != null) {
				mAdapter.registerDataSetObserver(observer);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.unregisterObserver(observer);
			if (mAdapter != null) {
				mAdapter.unregisterDataSetObserver(observer);
			}
		}

		public void notifyDataSetChanged() {
			mDataSetObservable.notifyChanged();
		}
	}
}
