/*
 * Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu, which no
 * registry serves. Only the members the app calls, written from its callers: a view that holds the
 * content above a behind view (the menu); the content slides aside to show the menu, by dragging
 * or by toggle().
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends ViewGroup {
    /** The menu lies on the left and the content slides right to show it. */
    public static final int LEFT = 0;
    /** The menu lies on the right and the content slides left to show it. */
    public static final int RIGHT = 1;

    /** A drag starts only near the edge (closed) or on the visible content (open). */
    public static final int TOUCHMODE_MARGIN = 0;
    /** A drag starts anywhere. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        /** The menu is fully open. */
        void onOpened();

        /** The menu starts opening from closed; direction is the mode, LEFT or RIGHT. */
        void onStartOpening(int direction);
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private static final int MARGIN_DP = 48;
    private static final int SETTLE_DURATION = 250;

    private View mContent;
    private View mMenu;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mTouchModeBehind = TOUCHMODE_MARGIN;
    private boolean mSlidingEnabled = true;
    private int mBehindOffset;
    private float mBehindScrollScale;
    private boolean mFadeEnabled;
    private float mFadeDegree;
    private boolean mContentFadeEnabled;
    private float mContentFadeDegree;
    private Drawable mShadow;
    private final List<View> mIgnoredViews = new ArrayList<View>();
    private OnOpenedListener mOpenedListener;
    private OnClosedListener mClosedListener;

    /** How far the menu is open: 0 closed, 1 open. */
    private float mPercentOpen;
    /** The state the menu is in or settling to. */
    private boolean mMenuShowing;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMargin;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mStartPercent;
    private boolean mCanDrag;
    private boolean mDragging;
    private boolean mTapToClose;
    private final Paint mFadePaint = new Paint();
    private final int[] mLocation = new int[2];

    public SlidingMenu(Context context) {
        super(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        mMargin = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Sets the view that lies above and slides. */
    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content);
    }

    /** Sets the behind view, replacing the previous one. */
    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        addView(menu, 0);
        applyOffsets();
    }

    public void setMode(int mode) {
        mMode = mode;
        requestLayout();
    }

    public int getMode() {
        return mMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return mSlidingEnabled;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setTouchModeBehind(int mode) {
        mTouchModeBehind = mode;
    }

    /** What stays visible of the content when the menu is open, in pixels. */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    /** How much the behind view moves along with the content: 0 not at all, 1 as much. */
    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
        applyOffsets();
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
        invalidate();
    }

    /** Darkness of the behind view while it is covered. */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        invalidate();
    }

    public void setContentFadeEnabled(boolean enabled) {
        mContentFadeEnabled = enabled;
        invalidate();
    }

    /** Darkness of the content while the menu is open. */
    public void setContentFadeDegree(float degree) {
        mContentFadeDegree = degree;
        invalidate();
    }

    /** The shadow drawn along the content's edge, as wide as the drawable. */
    public void setShadowDrawable(int resId) {
        mShadow = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    /** The color drawn under both views. */
    public void setContentBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    /** Touches that start on an ignored view never drag the menu. */
    public void addIgnoredView(View v) {
        mIgnoredViews.add(v);
    }

    public void removeIgnoredView(View v) {
        mIgnoredViews.remove(v);
    }

    public void clearIgnoredViews() {
        mIgnoredViews.clear();
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** Opens the menu if it is closed, closes it otherwise. */
    public void toggle() {
        settle(!mMenuShowing);
    }

    private int getBehindWidth() {
        return Math.max(0, getMeasuredWidth() - mBehindOffset);
    }

    /** 1 when opening moves the content right (LEFT mode), -1 otherwise. */
    private int sign() {
        return mMode == LEFT ? 1 : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mContent != null) {
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
        if (mMenu != null) {
            mMenu.measure(MeasureSpec.makeMeasureSpec(getBehindWidth(), MeasureSpec.EXACTLY), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (mContent != null) {
            mContent.layout(0, 0, width, height);
        }
        if (mMenu != null) {
            int left = mMode == LEFT ? 0 : width - getBehindWidth();
            mMenu.layout(left, 0, left + getBehindWidth(), height);
        }
        applyOffsets();
    }

    /** Moves the content and the behind view to the current open state. */
    private void applyOffsets() {
        float open = mPercentOpen * getBehindWidth();
        if (mContent != null) {
            mContent.setTranslationX(sign() * open);
        }
        if (mMenu != null) {
            mMenu.setTranslationX(-sign() * (getBehindWidth() - open) * mBehindScrollScale);
            int visibility = mPercentOpen > 0 ? VISIBLE : INVISIBLE;
            if (mMenu.getVisibility() != visibility) {
                mMenu.setVisibility(visibility);
            }
        }
        invalidate();
    }

    private void setPercentOpen(float percent) {
        if (mPercentOpen == 0 && percent > 0 && mOpenedListener != null) {
            mOpenedListener.onStartOpening(mMode);
        }
        mPercentOpen = percent;
        applyOffsets();
    }

    /** Animates to open or closed; the listeners are told when it gets there. */
    private void settle(final boolean open) {
        mMenuShowing = open;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        float target = open ? 1 : 0;
        final ValueAnimator animator = ValueAnimator.ofFloat(mPercentOpen, target);
        animator.setDuration((long) (SETTLE_DURATION * Math.abs(target - mPercentOpen)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPercentOpen((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animator) {
                    mAnimator = null;
                }
                if (mCanceled) {
                    return;
                }
                if (open && mOpenedListener != null) {
                    mOpenedListener.onOpened();
                } else if (!open && mClosedListener != null) {
                    mClosedListener.onClosed();
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int width = getWidth();
        int open = (int) (mPercentOpen * getBehindWidth());
        // The content's left edge: LEFT mode moves it right, RIGHT mode left.
        int edge = sign() * open;
        if (child == mContent && mShadow != null && open > 0) {
            int shadowWidth = mShadow.getIntrinsicWidth();
            if (mMode == LEFT) {
                mShadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            } else {
                mShadow.setBounds(edge + width, 0, edge + width + shadowWidth, getHeight());
            }
            mShadow.draw(canvas);
        }
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == mMenu && mFadeEnabled && mPercentOpen < 1) {
            int left = mMode == LEFT ? 0 : width - open;
            drawFade(canvas, left, left + open, mFadeDegree * (1 - mPercentOpen));
        } else if (child == mContent && mContentFadeEnabled && open > 0) {
            drawFade(canvas, edge, edge + width, mContentFadeDegree * mPercentOpen);
        }
        return more;
    }

    private void drawFade(Canvas canvas, int left, int right, float degree) {
        mFadePaint.setColor(Color.argb((int) (255 * degree), 0, 0, 0));
        canvas.drawRect(left, 0, right, getHeight(), mFadePaint);
    }

    /** Whether x falls on the part of the content that is not slid away. */
    private boolean isOnContent(float x) {
        float open = mPercentOpen * getBehindWidth();
        return mMode == LEFT ? x >= open : x <= getWidth() - open;
    }

    private boolean isInIgnoredView(MotionEvent ev) {
        for (View v : mIgnoredViews) {
            if (v.isShown()) {
                v.getLocationOnScreen(mLocation);
                float x = ev.getRawX() - mLocation[0];
                float y = ev.getRawY() - mLocation[1];
                if (x >= 0 && x < v.getWidth() && y >= 0 && y < v.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a drag may start from this down event, by touch mode and ignored views. */
    private boolean canStartDrag(MotionEvent ev) {
        if (!mSlidingEnabled || isInIgnoredView(ev)) {
            return false;
        }
        float x = ev.getX();
        if (mMenuShowing) {
            return mTouchModeBehind == TOUCHMODE_FULLSCREEN
                   || (mTouchModeBehind == TOUCHMODE_MARGIN && isOnContent(x));
        }
        if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        return mTouchModeAbove == TOUCHMODE_MARGIN
               && (mMode == LEFT ? x <= mMargin : x >= getWidth() - mMargin);
    }

    /**
     * Starts dragging once the finger moved past the slop sideways, toward opening when closed or
     * toward closing when open. A vertical move first gives the gesture up.
     */
    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            mCanDrag = false;
            return false;
        }
        float opening = dx * sign();
        if (Math.abs(dx) <= mTouchSlop || (mMenuShowing ? opening >= 0 : opening <= 0)) {
            return false;
        }
        mDragging = true;
        mDownX = ev.getX();
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mStartPercent = mPercentOpen;
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDragging = false;
            mCanDrag = canStartDrag(ev);
            // While the menu is open, a touch on the content closes it instead of reaching it.
            mTapToClose = mMenuShowing && isOnContent(mDownX);
            return mTapToClose;
        case MotionEvent.ACTION_MOVE:
            return mCanDrag && startDrag(ev);
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            return mCanDrag || mTapToClose;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && mCanDrag) {
                startDrag(ev);
            }
            if (mDragging) {
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(ev);
                float percent = mStartPercent + (ev.getX() - mDownX) * sign() / Math.max(1, getBehindWidth());
                setPercentOpen(Math.max(0, Math.min(1, percent)));
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mDragging) {
                float velocity = 0;
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    velocity = mVelocityTracker.getXVelocity() * sign();
                }
                // A fling decides by its direction, a slow release by how far the menu is open.
                settle(Math.abs(velocity) > mMinFlingVelocity ? velocity > 0 : mPercentOpen > 0.5f);
            } else if (mTapToClose) {
                settle(false);
            }
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                settle(mMenuShowing);
            }
            endDrag();
            break;
        default:
            break;
        }
        return true;
    }

    private void endDrag() {
        mDragging = false;
        mCanDrag = false;
        mTapToClose = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
