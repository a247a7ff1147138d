package com.dortaza.weism.data.basic;

import java.util.List;

/**
 * Box loaded page by page. Pages run from 'from' to 'to'; the loaded ones run from first to last,
 * and last is first - 1 while none is loaded yet. append() loads next(), prepend() loads prev().
 */
public abstract class PageBox<V> extends BaseBox<V> {
	private int mFirst;
	private int mLast;
	private int mFrom;
	private int mTo;

	public PageBox(Type type, String id, String name, int first) {
		this(type, id, name, first, first, Integer.MAX_VALUE);
	}

	public PageBox(Type type, String id, String name, int first, int from, int to) {
		super(type, id, name);
		mFrom = from;
		mTo = to;
		mFirst = first;
		mLast = first - 1;
	}

	public int first() {
		return mFirst;
	}

	public int last() {
		return mLast;
	}

	public void setFirst(int page) {
		mFirst = page;
	}

	/**
	 * A page below from - 1 (e.g. -1 for boxes that start at 1) means the last page is not known:
	 * the next append then asks for page 'to', which the server answers with its last page.
	 */
	public void setLast(int page) {
		mLast = page;
	}

	/**
	 * The page the next append loads: the one after last, at most 'to'.
	 */
	public int next() {
		if (mLast < mFrom - 1) {
			return mTo;
		}
		return Math.min(mLast + 1, mTo);
	}

	/**
	 * The page the next prepend loads: the one before first, at least 'from'.
	 */
	public int prev() {
		return Math.max(mFirst - 1, mFrom);
	}

	@Override
	public boolean supportLoadMore() {
		return true;
	}

	protected abstract int getPageSize();

	/**
	 * Stores a fetched page at the tail.
	 */
	protected abstract void append(List<? extends V> items, int page);

	/**
	 * Stores a fetched page at the head.
	 */
	protected abstract void prepend(List<? extends V> items, int page);
}
