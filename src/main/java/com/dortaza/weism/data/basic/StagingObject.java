package com.dortaza.weism.data.basic;

import java.util.ArrayList;
import java.util.List;

/**
 * An object loaded in stages. Its level tells how much of it is known (subclasses name the levels,
 * e.g. ID, TITLE, CONTENT); complete() fetches it up to a level. Only one fetch is in flight at a
 * time, and every listener that asks during it is called once when it finishes.
 */
public abstract class StagingObject {
	public interface StagingListener {
		void onComplete(long seq, Status status, StagingObject object);
	}

	private int mLevel = 0;

	private final List<StagingListener> mListeners = new ArrayList<StagingListener>();
	private boolean mFetching = false;
	private long mPending = 0;

	public int level() {
		return mLevel;
	}

	/**
	 * Raises the level; a lower level keeps the current one.
	 */
	protected void update_(int level) {
		if (level > mLevel) {
			mLevel = level;
		}
		updated_();
	}

	/**
	 * Marks a change that does not raise the level. Views read the fields again on their next
	 * fill, so nothing more is kept here.
	 */
	protected void updated_() {
	}

	public long complete(int level, StagingListener listener) {
		return complete(level, listener, false);
	}

	/**
	 * Fetches the object unless it is already at level (force fetches anyway). Returns the seq of
	 * the fetch, or 0 when the listener was called at once. The listener gets this object.
	 */
	public long complete(int level, StagingListener listener, boolean force) {
		boolean start = false;
		synchronized (mListeners) {
			if (force || mLevel < level) {
				if (listener != null && !mListeners.contains(listener)) {
					mListeners.add(listener);
				}
				if (!mFetching) {
					mFetching = true;
					mPending = 0;
					start = true;
				}
			} else {
				listener = null;
			}
		}
		if (!start) {
			if (listener == null) {
				return 0;
			}
			return mPending;
		}
		// fetch may finish at once and call onFetch before it returns.
		long seq = fetch(level);
		synchronized (mListeners) {
			if (mFetching) {
				mPending = seq;
			}
		}
		return seq;
	}

	/**
	 * Starts loading up to level and returns the request seq; the subclass calls onFetch when done.
	 */
	protected abstract long fetch(int level);

	/**
	 * Merges fresh into this object on success (fresh may be null or this object), then calls
	 * every waiting listener outside the lock.
	 */
	protected void onFetch(long seq, Status status, StagingObject fresh) {
		if (status == Status.STATUS_OK) {
			update(fresh);
		}
		List<StagingListener> listeners;
		synchronized (mListeners) {
			listeners = new ArrayList<StagingListener>(mListeners);
			mListeners.clear();
			mFetching = false;
			mPending = 0;
		}
		for (StagingListener listener : listeners) {
			listener.onComplete(seq, status, this);
		}
	}

	/**
	 * Takes over the values of a fresher copy. Values bound to a level are taken only when the copy
	 * is at least at this object's level.
	 */
	public void update(StagingObject fresh) {
		if (fresh == null || fresh == this) {
			return;
		}
		updateUnLeveled(fresh);
		if (fresh.mLevel >= mLevel) {
			updateLeveled(fresh);
			update_(fresh.mLevel);
		}
		updated_();
	}

	protected void updateUnLeveled(StagingObject fresh) {
	}

	protected void updateLeveled(StagingObject fresh) {
	}
}
