/*
 * Adds an unread counter to a header-refreshing box and shows the count in red brackets after the
 * box name.
 */
package com.dortaza.weism.data.basic;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

public abstract class BaseInfoBox<T> extends HeaderRefreshBox<T> implements
		InfoBox {
	private int mUnreads;

	public BaseInfoBox(Type type, String id, String name, int maxStep) {
		super(type, id, name, maxStep);
		mUnreads = 0;
	}

	public BaseInfoBox(Type type, String id, String name, int maxStep, int from,
			int to) {
		super(type, id, name, maxStep, from, to);
		mUnreads = 0;
	}

	@Override
	public int unreads() {
		return mUnreads;
	}

	@Override
	public void setUnreads(int unreads) {
		mUnreads = unreads;
	}

	@Override
	public CharSequence getDisplayLine() {
		CharSequence sdesc = name();
		if (mUnreads > 0) {
			String s = "*";
			// Integer.MAX_VALUE is shown as "(*)" rather than a number; a count of 5 shows the
			// name followed by "(5)", and zero or a negative count adds nothing.
			if (mUnreads != Integer.MAX_VALUE) {
				s = String.valueOf(mUnreads);
			}
			Spannable span = new SpannableString("(" + s
					+ ")");
			span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sdesc = TextUtils.concat(sdesc, span);
		}
		return sdesc;
	}

	@Override
	public boolean isCompact() {
		return false;
	}
}
