/*
 * Handles taps on ClickableSpans itself when the text is a SpannedString. On touch down it finds
 * the spans under the finger. It keeps them while the finger stays within THRESHOLD pixels, then
 * calls the first span's onClick on touch up. Other text, and gestures with no span, go to the
 * TextView.
 */
package com.dortaza.weism.widget;

import android.content.Context;
import android.text.Layout;
import android.text.SpannedString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkableTextView extends TextView {
	private static final String TAG="LinkableTextView";
	/**
	 * Event coordinates are in pixels, so a finger may drift up to 5 px on either axis before the
	 * link click is dropped.
	 */
	private static final int THRESHOLD = 5;
	
	private int mDownY = 0;
	private int mDownX = 0;
	private ClickableSpan [] mSpans;
	public LinkableTextView(Context context) {
		this(context, null);
	}
	public LinkableTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LinkableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Turns view coordinates into layout coordinates by removing total padding and adding scroll.
	 * Example: x 40, total left padding 10, scrollX 0 gives 30. It then looks up the character
	 * offset there and returns the spans covering it.
	 */
	private ClickableSpan[] getSpans(int x, int y) {
		CharSequence buffer = getText();

		x -= getTotalPaddingLeft();
		y -= getTotalPaddingTop();

		x += getScrollX();
		y += getScrollY();

		Layout layout = getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		SpannedString spannedString = (SpannedString) buffer;
		ClickableSpan[] links = spannedString.getSpans(off, off, ClickableSpan.class);
		return links;

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result;
		CharSequence buffer = getText();
		// A SpannableString is not a SpannedString, so spans in one are left to TextView's own
		// handling.
		if (!(buffer instanceof SpannedString)) {
			result = super.onTouchEvent(event);
			return result;
		}
		int index = event.getActionIndex();
		int action = event.getActionMasked();
		int pointerId = event.getPointerId(index);
		if (pointerId == -1) {
			result = super.onTouchEvent(event);
			return result;
		}
		int x;
		int y;
		// If the pointer index cannot be read, the event goes to TextView unchanged.
		try {
			x = (int) event.getX(index);
			y = (int) event.getY(index);
		} catch (Exception e) {
			result = super.onTouchEvent(event);
			return result;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			ClickableSpan[] spans = getSpans(x, y);
			if (spans.length > 0) {
				mSpans = spans;
			} else {
				mSpans = null;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			// moving too far from the down point cancels the link click
			if (Math.abs(x - mDownX) > THRESHOLD || Math.abs(y - mDownY) > THRESHOLD) {
				mSpans = null;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mSpans = null;
			break;
		}

		// While a span is tracked, the view claims every event by returning true, though TextView
		// still sees the down and move events.
		if (mSpans == null) {
			result = super.onTouchEvent(event);
			return result;
		} else {
			if (MotionEvent.ACTION_UP == action) {
				// When spans overlap, only the first one gets the click. Clearing mSpans
				// afterwards stops a repeat.
				mSpans[0].onClick(this);
				mSpans = null;
			} else {
				result = super.onTouchEvent(event);
			}
			return true;
		}
	}
}
