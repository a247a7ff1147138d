package com.dortaza.weism.data.basic;

import java.util.List;

/**
 * Box whose whole content is one page, replaced on every refresh. It is always at its end.
 */
public abstract class OnePageRefreshBox<V> extends PageBox<V> {
	private static final int PAGE_ONLY = 1;

	public OnePageRefreshBox(Type type, String id, String name) {
		super(type, id, name, PAGE_ONLY, PAGE_ONLY, PAGE_ONLY);
		isEnd = true;
	}

	/**
	 * There is no further page: the listeners get STATUS_UNSUPPORTED_METHOD at once.
	 */
	@Override
	protected long append() {
		onAppend(0, Status.STATUS_UNSUPPORTED_METHOD);
		return 0;
	}

	@Override
	protected void append(List<? extends V> items, int page) {
	}

	/**
	 * Replaces the list; a null page leaves it empty.
	 */
	@Override
	protected void prepend(List<? extends V> items, int page) {
		list().clear();
		if (items != null) {
			list().addAll(items);
		}
		setLast(first());
	}

	@Override
	protected int getPageSize() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean supportLoadMore() {
		return false;
	}
}
