/*
 * Base for a list of items loaded page by page at either end, with at most one fetch in flight.
 * append and prepend register the listener and, when nothing is pending, ask the subclass to start
 * a fetch that returns a sequence number. Later callers in the same direction join that fetch and
 * get the same number. When the subclass calls onAppend or onPrepend, all waiting listeners are
 * notified. A call in the opposite direction while a fetch is pending is answered at once with
 * STATUS_UNSUPPORTED_ARGS and sequence 0.
 */
package com.dortaza.weism.data.basic;

import com.dortaza.weism.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBox<V> implements Box<V> {
	private Type type;
	private String id;
	private String name;

	protected boolean isEnd;
	private List<V> list;
	
	private List<OnBoxActionListener> mListeners;
	
	// Distinguish between normal and drop mode: add items to tail or head. 
	private int direction;
	private static final int DIR_APPEND = 0; // Normal mode, append to tail
	private static final int DIR_PREPEND = 1; // Drop mode, prepend to head
	
	/**
	 * Sequence number of the fetch in progress, or 0 when idle; it is read and written under mLock
	 * together with mListeners.
	 */
	private Long mPending;
	private final Object mLock = new Object();

	public BaseBox(Type type, String id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
		list = new ArrayList<V>();
		mPending = 0L;
		isEnd = false;
		direction = DIR_APPEND;
		mListeners = new ArrayList<OnBoxActionListener>();
	}

	@Override
	public Type type() {
		return type;
	}
	
	@Override
	public String toString() {
		return name;
	}

	@Override
	public String boxId() {
		return id;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public List<V> list() {
		// Returns the backing list itself, so changes made by callers or by delete are visible
		// here.
		return list;
	}

	@Override
	public boolean isEnd() {
		return isEnd;
	}

	@Override
	public long append(OnBoxActionListener listener) {
		return handle(DIR_APPEND, listener);
	}
	
	@Override
	public long prepend(OnBoxActionListener listener) {
		return handle(DIR_PREPEND, listener);
	}
	
	private long handle(int direction, OnBoxActionListener listener) {
		long ret = 0;
		synchronized (mLock) {
			// There is pending action of other direction.
			if (mPending != 0 && direction != this.direction) {
				Log.d(this.getClass().getCanonicalName(), "pending=" + mPending + ", this.direction=" + this.direction + ", direction=" + direction);
			} else {
				if (!mListeners.contains(listener)) {
					mListeners.add(listener);
				}
				// If fetch returns 0, nothing counts as pending, so the next call starts another
				// fetch and this listener stays registered.
				if (mPending == 0) {
					mPending = fetch(direction);
				}
				ret = mPending;
				return ret;
			}
		}
		// Reached only by a rejected opposite-direction call; the callback runs after the lock is
		// released.
		callback(direction, listener);
		return ret;
	}

	private void callback(int direction, OnBoxActionListener listener) {
		callback(direction, 0, Status.STATUS_UNSUPPORTED_ARGS, listener);
	}
	
	private void callback(int direction, long seq, Status status, OnBoxActionListener listener) {
		if (direction == DIR_APPEND) {
			listener.onBoxAppend(seq, status, this);
		} else {
			listener.onBoxPrepend(seq, status, this);
		}
	}
	
	@Override
	public boolean delete(V item) {
		return list.remove(item);
	}

	// Direction can be DIR_APPEND or DIR_PREPEND
	private long fetch(int direction) {
		this.direction = direction;
		long ret = 0;
		if (this.direction == DIR_APPEND) {
			ret = this.append();
		} else {
			ret = this.prepend();
		}
		return ret;
	}

	protected void onAppend(long seq, Status status) {
		onFetch(DIR_APPEND, seq, status);
	}

	protected void onPrepend(long seq, Status status) {
		onFetch(DIR_PREPEND, seq, status);
	}

	private void onFetch(int direction, long seq, Status status) { 
		Log.d(this.getClass().getCanonicalName(), "onFetch pending=" + mPending);
		List<OnBoxActionListener> listeners;
		synchronized (mLock) {
			listeners = mListeners;
			// A fresh list is swapped in, so listeners that register during the callbacks below
			// wait for the next fetch instead of being notified now.
			mListeners = new ArrayList<OnBoxActionListener>();
			mPending = 0L;
		}
		if (listeners != null) {
			for (OnBoxActionListener lis : listeners) {
				callback(direction, seq, status, lis);
			}
		}
	}

	@Override
	public V next(V cur) {
		// Looks items up by equals and uses the first match; for [a,b,c], both next(c) and next of
		// an absent item give null.
		int p = list.indexOf(cur);
		if (p >= 0 && p < list.size() - 1) {
			return list.get(p + 1);
		}
		return null;
	}

	@Override
	public V prev(V cur) {
		int p = list.indexOf(cur);
		if (p > 0) {
			return list.get(p - 1);
		}
		return null;
	}
	
	protected abstract long append();

	protected abstract long prepend();
}
