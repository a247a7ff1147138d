/*
 * Extends ListView with a header row that the user drags down to start a refresh, and a footer row
 * tapped to load more; both report to the owner through listeners. onTouchEvent, onScroll and
 * onScrollStateChanged share mRefreshState and move it through tap, pull, release and refreshing.
 * onScroll flips the arrow and sets the text as the header comes into view, and the up event
 * decides whether to refresh or hide the header again. Hiding the header means selecting position
 * 1, the first row after the header. Only onRefreshComplete leaves REFRESHING and only
 * onAppendComplete clears mAppending, so the owner must call them to end each cycle.
 */
package com.dortaza.weism.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaza.weism.R;

/**
 * A ListView with a pull-to-refresh header (pull_to_refresh_header) as its first row and a
 * tap-to-append footer (pull_to_refresh_footer) as its last row. The header is scrolled out of
 * sight except while pulled or refreshing. The footer starts hidden; its owner shows it with
 * setFooterVisible. A message passed to the complete calls is a string resource, 0 for none: a
 * refresh shows it as a toast, an append shows it in the footer.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Header states: TAP_TO_REFRESH is the resting state, PULL_TO_REFRESH means dragged short of
	 * the threshold, RELEASE_TO_REFRESH means past it, and REFRESHING lasts until
	 * onRefreshComplete.
	 */
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * Called on a footer tap when no append is running, after the footer has switched to its
	 * appending look.
	 */
	public interface OnAppendListener {
		public void onAppend();
	}

	private OnRefreshListener mOnRefreshListener;
	private OnAppendListener mOnAppendListener;
	// The owner's scroll listener; the list itself stays the ListView's listener and forwards.
	private AbsListView.OnScrollListener mOnScrollListener;

	private View mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;

	private View mFooterView;
	private TextView mAppendText;
	private ProgressBar mAppendProgress;
	/**
	 * True from prepareForAppend until onAppendComplete; footer taps are ignored in between.
	 */
	private boolean mAppending;

	/**
	 * Last state given to onScrollStateChanged; onScroll reads it to tell a finger drag from a
	 * fling.
	 */
	private int mCurrentScrollState;
	private int mRefreshState;

	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;

	/**
	 * Measured once in init; the thresholds in onTouchEvent and onScroll compare the header's
	 * bottom against it.
	 */
	private int mRefreshViewHeight;
	/**
	 * The layout's top padding, restored whenever the header stops being stretched.
	 */
	private int mRefreshOriginalTopPadding;
	/**
	 * Y of the last down event; applyHeaderPadding measures the pull from here.
	 */
	private int mLastMotionY;
	/**
	 * Set when a fling reaches the header. While set, later fling callbacks keep jumping back to
	 * row 1. The next touch event or an idle scroll state clears it.
	 */
	private boolean mBounceHack;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Each constructor calls this after the superclass is set up. It builds the arrow animations,
	 * inflates the header and footer, and makes the list its own scroll listener.
	 */
	private void init(Context context) {
		// Half-turns about the arrow's centre over 250 ms; fill-after keeps the arrow turned once
		// the animation ends, and the reverse animation turns it back.
		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		LayoutInflater inflater = LayoutInflater.from(context);

		mRefreshView = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
		mRefreshViewImage.setMinimumHeight(50);
		// A tap on the header starts a refresh at once, unless one is running.
		mRefreshView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRefreshState != REFRESHING) {
					prepareForRefresh();
					onRefresh();
				}
			}
		});
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		mRefreshState = TAP_TO_REFRESH;
		addHeaderView(mRefreshView);

		// The footer sits in a frame, so hiding it leaves no empty row behind.
		FrameLayout footerFrame = new FrameLayout(context);
		// Passing the frame as root applies the footer's layout attributes as frame params; false
		// because it is added by hand below.
		mFooterView = inflater.inflate(R.layout.pull_to_refresh_footer, footerFrame, false);
		mAppendText = (TextView) mFooterView.findViewById(R.id.pull_to_refresh_append);
		mAppendProgress = (ProgressBar) mFooterView.findViewById(R.id.pull_to_append_progress);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mAppending) {
					prepareForAppend();
					onAppend();
				}
			}
		});
		mFooterView.setVisibility(View.GONE);
		footerFrame.addView(mFooterView);
		// Not selectable, so the list treats it as no item; the footer's own click listener still
		// handles taps.
		addFooterView(footerFrame, null, false);

		// super, because the overridden setOnScrollListener only stores the owner's listener; the
		// list keeps receiving scroll callbacks and forwards them.
		super.setOnScrollListener(this);

		// The header is not laid out yet, so it is measured by hand to know its full height before
		// any drag.
		measureView(mRefreshView);
		mRefreshViewHeight = mRefreshView.getMeasuredHeight();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Position 0 is the header; selecting 1 opens the list with the header scrolled out of
		// sight.
		setSelection(1);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// A new adapter resets the scroll, so the header is hidden again.
		setSelection(1);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void setOnAppendListener(OnAppendListener onAppendListener) {
		mOnAppendListener = onAppendListener;
	}

	/**
	 * Only the inner view is toggled; the frame stays in the list and has no height while its
	 * child is GONE.
	 */
	public void setFooterVisible(boolean visible) {
		mFooterView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
			mRefreshViewLastUpdated.setText(lastUpdated);
		} else {
			mRefreshViewLastUpdated.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int y = (int) event.getY();
		// Any touch ends a fling's hold on row 1.
		mBounceHack = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Turns the scroll bar back on if a stretched pull had turned it off.
			if (!isVerticalScrollBarEnabled()) {
				setVerticalScrollBarEnabled(true);
			}
			if (getFirstVisiblePosition() == 0 && mRefreshState != REFRESHING) {
				// Example with a 60-pixel header: onScroll switched to release once the bottom
				// reached 80, so letting go refreshes. Letting go in PULL state with the bottom at
				// 50 fails the state test; since 50 is below 60, the header is reset and hidden.
				if ((mRefreshView.getBottom() >= mRefreshViewHeight || mRefreshView.getTop() >= 0)
						&& mRefreshState == RELEASE_TO_REFRESH) {
					// Released far enough: refresh
					prepareForRefresh();
					onRefresh();
				} else if (mRefreshView.getBottom() < mRefreshViewHeight || mRefreshView.getTop() <= 0) {
					// Released too early: hide the header again
					resetHeader();
					setSelection(1);
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Stretches the header while the state is release; other states leave the padding
			// alone.
			applyHeaderPadding(event);
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * For each batched historical sample of the move, sets the header's top padding from how far
	 * the finger has moved since the down event. A move with no history samples changes nothing.
	 */
	private void applyHeaderPadding(MotionEvent ev) {
		int pointerCount = ev.getHistorySize();
		for (int p = 0; p < pointerCount; p++) {
			if (mRefreshState == RELEASE_TO_REFRESH) {
				if (isVerticalFadingEdgeEnabled()) {
					setVerticalScrollBarEnabled(false);
				}
				int historicalY = (int) ev.getHistoricalY(p);
				// Pulling past the header stretches its top padding, damped by 1.7.
				int topPadding = (int) (((historicalY - mLastMotionY) - mRefreshViewHeight) / 1.7);
				// Example: down at 100, sample at 262, header 60 high: (162 - 60) / 1.7 = 60
				// pixels of top padding. A pull shorter than the header gives negative padding.
				mRefreshView.setPadding(mRefreshView.getPaddingLeft(), topPadding,
						mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
			}
		}
	}

	private void resetHeaderPadding() {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
	}

	/**
	 * Returns the header to its resting look and state. Already resting means no work, so the
	 * repeated calls from onScroll cost nothing.
	 */
	private void resetHeader() {
		if (mRefreshState != TAP_TO_REFRESH) {
			mRefreshState = TAP_TO_REFRESH;
			resetHeaderPadding();
			mRefreshViewText.setText(R.string.pull_to_refresh_tap_label);
			mRefreshViewImage.setImageResource(R.drawable.default_ptr_flip);
			mRefreshViewImage.clearAnimation();
			// Stays hidden until onScroll shows it on the next drag.
			mRefreshViewImage.setVisibility(View.GONE);
			mRefreshViewProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Measures a view that has no parent layout yet. With no layout params it assumes match-parent
	 * by wrap-content. Height is exact when the params give a positive height, otherwise unbounded
	 * so the view takes its natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Once the header is wholly in sight while dragging, the text says release and the arrow
		// flips.
		if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL && mRefreshState != REFRESHING) {
			if (firstVisibleItem == 0) {
				mRefreshViewImage.setVisibility(View.VISIBLE);
				// Example with a 60-pixel header: a bottom of 80 or more, or the top reaching the
				// list's top, switches to release. Falling back under 80 returns to pull. The
				// arrow turns back only if it had been flipped, not when entering pull from
				// TAP_TO_REFRESH.
				if ((mRefreshView.getBottom() >= mRefreshViewHeight + 20 || mRefreshView.getTop() >= 0)
						&& mRefreshState != RELEASE_TO_REFRESH) {
					mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
					mRefreshViewImage.clearAnimation();
					mRefreshViewImage.startAnimation(mFlipAnimation);
					mRefreshState = RELEASE_TO_REFRESH;
				} else if (mRefreshView.getBottom() < mRefreshViewHeight + 20
						&& mRefreshState != PULL_TO_REFRESH) {
					mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
					if (mRefreshState != TAP_TO_REFRESH) {
						mRefreshViewImage.clearAnimation();
						mRefreshViewImage.startAnimation(mReverseFlipAnimation);
					}
					mRefreshState = PULL_TO_REFRESH;
				}
			} else {
				// The header scrolled out during a drag: hide the arrow and return to the resting
				// state.
				mRefreshViewImage.setVisibility(View.GONE);
				resetHeader();
			}
		} else if (mCurrentScrollState == SCROLL_STATE_FLING && firstVisibleItem == 0
				&& mRefreshState != REFRESHING) {
			// A fling never reveals the header
			setSelection(1);
			mBounceHack = true;
		} else if (mBounceHack && mCurrentScrollState == SCROLL_STATE_FLING) {
			// The fling has moved past the header row, or a refresh is running; the jump back to
			// row 1 repeats until the fling ends or a touch arrives.
			setSelection(1);
		}

		// Forwarded after the list's own handling, with the same arguments.
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Stored before forwarding, so a following onScroll sees the new state.
		mCurrentScrollState = scrollState;
		if (mCurrentScrollState == SCROLL_STATE_IDLE) {
			mBounceHack = false;
		}

		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Shows the header as refreshing; the owner calls this before starting a refresh itself.
	 */
	public void prepareForRefresh() {
		// Removes any stretch from the pull, so the header shows at its normal height while
		// refreshing.
		resetHeaderPadding();
		mRefreshViewImage.setVisibility(View.GONE);
		// Without this the arrow keeps its old drawable
		mRefreshViewImage.setImageDrawable(null);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		// Blocks header taps, release handling and the onScroll state changes until
		// onRefreshComplete.
		mRefreshState = REFRESHING;
	}

	private void onRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/**
	 * Shows lastUpdated under the header first, or hides that line when it is null.
	 */
	public void onRefreshComplete(CharSequence lastUpdated, int message) {
		setLastUpdated(lastUpdated);
		onRefreshComplete(message);
	}

	public void onRefreshComplete(int message) {
		resetHeader();
		// A header still in sight scrolls away
		if (mRefreshView.getBottom() > 0) {
			// Redraws rows and then hides the header. If the header has already scrolled off
			// (bottom 0 or less), the user's position is kept.
			invalidateViews();
			setSelection(1);
		}
		if (message != 0) {
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the footer as appending; the owner calls this before onAppend when it appends itself.
	 */
	public void prepareForAppend() {
		mAppending = true;
		mAppendText.setText(R.string.pull_to_refresh_appending_label);
		mAppendProgress.setVisibility(View.VISIBLE);
	}

	public void onAppend() {
		if (mOnAppendListener != null) {
			mOnAppendListener.onAppend();
		}
	}

	/**
	 * end tells that nothing is left to append; the footer then offers a tap to look again.
	 */
	public void onAppendComplete(boolean end, int message) {
		mAppending = false;
		// A message wins over end. With message 0, end true shows the tap label and end false
		// shows the append label again.
		if (message != 0) {
			mAppendText.setText(message);
		} else if (end) {
			mAppendText.setText(R.string.pull_to_refresh_tap_label);
		} else {
			mAppendText.setText(R.string.pull_to_refresh_append_label);
		}
		mAppendProgress.setVisibility(View.GONE);
	}
}
