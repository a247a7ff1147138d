/*
 * Keeps a list in several sort orders with a text filter on top of the current order. Each order's
 * sorted copy of the original list is built on first use and cached, while the default order
 * reuses the original list itself. mCurrentValues holds the full list in the active order, and
 * mItems is what the view shows: either that list or the last filter result. setOrder and
 * resetData re-derive mItems, and the filter's publish step replaces it.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class OrderableAdapter<T> extends ArrayAdapter<T> implements Filterable {

	private List<T> mOriginalValues;
	private List<T> mItems;

	private List<T> mOrderedValues[];

	private List<T> mCurrentValues;

	private int mOrder;
	private int mDefOrder;

	private CharSequence mConstraint;

	private int[] mOrders;

	private Filter sFilter = null;

	public OrderableAdapter(Context context, int textViewResourceId,
			List<T> objects, int defOrder, int[] orders) {
		super(context, textViewResourceId, objects);
		mOriginalValues = objects;
		mItems = objects;
		mCurrentValues = mOriginalValues;
		mOrder = defOrder;
		mOrderedValues = new List[orders.length];
		mDefOrder = defOrder;

		mOrders = orders;
		initValues();
		// mOrder was set to defOrder just above, so this call returns without sorting and the
		// adapter starts by showing the caller's list as given.
		setOrder(defOrder);
	}

	private void initValues() {
		final int[] orders = mOrders;
		final int defOrder = mDefOrder;
		for (int i = 0; i < orders.length; ++i) {
			// Only slots whose order equals the default point at the original list. The rest stay
			// null until resetValues sorts a copy for them.
			mOrderedValues[i] = (orders[i] == defOrder ? mOriginalValues : null);
		}
	}

	/**
	 * Drops every cached sorted copy, then rebuilds the active order from mOriginalValues, so
	 * changes to that list take effect.
	 */
	public void resetData() {
		initValues();
		resetValues();
		super.notifyDataSetChanged();
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		if (mOrder != order) {
			mOrder = order;
			resetValues();
			super.notifyDataSetChanged();
		}
	}

	private void resetValues() {
		// A filter result is in effect when mItems is a different object from mCurrentValues.
		boolean sortItems = (mCurrentValues != mItems);
		final int order = mOrder;
		final Comparator<T> comparator = getComparator(order);
		if (mOrderedValues[order] == null) {
			mOrderedValues[order] = new ArrayList<T>(mOriginalValues);
			if (comparator != null) {
				Collections.sort(mOrderedValues[order], comparator);
			}
		}
		mCurrentValues = mOrderedValues[order];

		// With a filter active, the shown subset is re-sorted in place. With no comparator, the
		// stored constraint is run again against the new order.
		if (sortItems) {
			if (comparator != null) {
				Collections.sort(mItems, comparator);
			} else {
				getFilter().filter(mConstraint);
			}
		} else {
			mItems = mCurrentValues;
		}

	}

    @Override
	public int getCount() {
		return mItems.size();
	}

    @Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	protected List<T> getCurrentItems() {
		return mCurrentValues;
	}

	protected abstract Comparator<T> getComparator(int order);

    @Override
	public Filter getFilter() {

		if (sFilter == null) {
			sFilter = new Filter() {

				@SuppressWarnings("unchecked")
                @Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {

					mItems = (List<T>) results.values;
					notifyDataSetChanged();

				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					// Saved so resetValues can re-run the same filter after an order change.
					mConstraint = constraint;

					FilterResults results = new FilterResults();

					// Example: constraint "Ab" becomes "ab", and each item for which match(item,
					// "ab") is true is kept. A null or empty constraint returns mCurrentValues
					// itself, which resetValues then treats as no filter.
					if (constraint != null && constraint.length() != 0) {

						List<T> values = new ArrayList<T>();
						String comp = constraint.toString().toLowerCase();

						for (T data : mCurrentValues) {
							if (match(data, comp))
								values.add(data);
						}
						results.count = values.size();
						results.values = values;

					} else {
						results.count = mCurrentValues.size();
						results.values = mCurrentValues;
					}

					return results;

				}
			};
		}
		return sFilter;
	}

	protected abstract boolean match(T data, String comp);
}
