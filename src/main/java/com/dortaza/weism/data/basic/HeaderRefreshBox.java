package com.dortaza.weism.data.basic;

import java.util.List;

/**
 * Page box whose head is refreshed in place: prepend reloads the header page and replaces the
 * list, append adds the following pages at the tail.
 */
public abstract class HeaderRefreshBox<V> extends PageBox<V> {

	public HeaderRefreshBox(Type type, String id, String name, int first) {
		super(type, id, name, first);
	}

	public HeaderRefreshBox(Type type, String id, String name, int first, int from, int to) {
		super(type, id, name, first, from, to);
	}

	/**
	 * A full page moves last on to it; a shorter one is the last page.
	 */
	@Override
	protected void append(List<? extends V> items, int page) {
		if (items == null) {
			return;
		}
		list().addAll(items);
		if (items.size() < getPageSize()) {
			isEnd = true;
		} else {
			isEnd = false;
			setLast(page);
		}
	}

	/**
	 * The refreshed page becomes the whole list; first and last are both that page.
	 */
	@Override
	protected void prepend(List<? extends V> items, int page) {
		if (items == null) {
			return;
		}
		list().clear();
		list().addAll(items);
		setFirst(page);
		setLast(page);
		isEnd = items.size() < getPageSize();
	}
}
