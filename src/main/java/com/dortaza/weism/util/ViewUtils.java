/*
 * Static helpers for Android views and windows. They unwrap list adapters, show or hide views
 * depending on whether a value is present, and convert between dp and px. They also read theme
 * attributes, set window brightness from app preferences or system settings, and copy text to the
 * clipboard. Many methods branch on Build.VERSION.SDK_INT, and on older API levels some read
 * private framework fields by reflection. FullScreenHelper receives scroll-state events forwarded
 * by its caller. It compares the first visible row with the position it recorded last time and
 * slides a footer out of view or back in, ignoring new requests while its own animation is
 * running.
 */
package com.dortaza.weism.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.dortaza.weism.App;
import com.dortaza.weism.R;

import java.lang.reflect.Field;

public class ViewUtils {

    /**
     * 比较AdapterView的Adapter，会使用HeaderViewListAdapter做转换。
     * 
     * @param adapter1
     * @param adapter2
     * @return
     */
    public static boolean equal(ListAdapter adapter1, ListAdapter adapter2) {
        // Both sides are unwrapped before comparing, so a header-wrapping adapter counts as equal
        // to the adapter it wraps; two nulls compare equal, while null against a non-null adapter
        // does not.
        if (adapter1 != null && (adapter1 instanceof WrapperListAdapter)) {
            adapter1 = ((WrapperListAdapter) adapter1).getWrappedAdapter();
        }
        if (adapter2 != null && (adapter2 instanceof WrapperListAdapter)) {
            adapter2 = ((WrapperListAdapter) adapter2).getWrappedAdapter();
        }
        return adapter1 == null ? adapter2 == null : adapter1.equals(adapter2);
    }

    /**
     * 获取AdapterView的Adapter，会使用HeaderViewListAdapter做转换。
     * 
     * @param listView
     * @return
     */
    public static ListAdapter getAdapter(ListView listView) {
        // Only one layer of wrapping is removed; the result is null when the list has no adapter.
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    /**
     * 设置View的visibility根据一个object是否为空判断。
     * 
     * @param view
     * @param value
     */
    public static void setVisibility(View view, Object value) {
        if (view != null) {
            // Any non-null value makes the view visible, even an empty string; a null view is
            // ignored.
            if (value == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置TextView的text和visibility根据一个object是否为空判断。
     * 
     * @param textView
     * @param value
     */
    public static void setTextAndVisibility(TextView textView, Integer value) {
        // Zero is treated like null, so a count of 0 hides the view while 5 shows the text "5".
        setTextAndVisibility(textView, value == null || value == 0 ? null
                : (Object) value);
    }

    /**
     * 设置TextView的text和visibility根据一个object是否为空判断。
     * 
     * @param textView
     * @param value
     */
    public static void setTextAndVisibility(TextView textView, Object value) {
        if (textView != null) {
            // A value whose string form is empty hides the view and leaves its previous text in
            // place.
            if (value != null && !TextUtils.isEmpty(String.valueOf(value))) {
                textView.setText(String.valueOf(value));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取AutoTextComplete的下拉框。
     * 
     * @param autoComplete
     * @return
     */
    public static ListView getDropDownListView(AutoCompleteTextView autoComplete) {
        ListView listView = null;
        try {
            // From API 11 the dropdown lives in a ListPopupWindow held in mPopup; earlier versions
            // keep the list directly in mDropDownList.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Field field = AutoCompleteTextView.class.getDeclaredField("mPopup");
                field.setAccessible(true);
                ListPopupWindow listPopupWindow = (ListPopupWindow) field.get(autoComplete);
                // ListPopupWindow creates its list when the popup is first shown, so this can be
                // null before then; any reflection failure also yields null.
                listView = listPopupWindow.getListView();
            } else {
                Field field = AutoCompleteTextView.class.getDeclaredField("mDropDownList");
                field.setAccessible(true);
                listView = (ListView) field.get(autoComplete);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listView;
    }

    /**
     * 获取GridView的列数。 如果获取不到返回-1。
     * 
     * @param view
     * @return
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getGridViewNumColumns(GridView view) {
        int numColumns = 0;
        // From API 11 the public getter is used; below that the count is worked out from laid-out
        // children or from private fields, in that order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            numColumns = view.getNumColumns();
        } else {
            int children = view.getChildCount();
            if (children > 0) {
                // Integer division truncates: a 720px grid with 240px children gives 3 columns,
                // and a 700px grid gives 2.
                int columnWidth = view.getChildAt(0).getMeasuredWidth();
                if (columnWidth > 0) {
                    numColumns = view.getWidth() / columnWidth;
                }
            } else {
                try {
                    // With no children yet, the computed column count is tried first, then the
                    // requested count, and finally width divided by the requested column width;
                    // each failure is swallowed so the next source is tried.
                    Field field = GridView.class.getDeclaredField("mNumColumns");
                    field.setAccessible(true);
                    numColumns = (Integer) field.get(view);
                } catch (Exception e) {
                }
                if (numColumns <= 0) {
                    try {
                        Field field = GridView.class.getDeclaredField("mRequestedNumColumns");
                        field.setAccessible(true);
                        numColumns = (Integer) field.get(view);
                    } catch (Exception e) {
                    }
                }
                if (numColumns <= 0 && view.getWidth() > 0) {
                    try {
                        Field field = GridView.class.getDeclaredField("mRequestedColumnWidth");
                        field.setAccessible(true);
                        int columnWidth = (Integer) field.get(view);
                        if (columnWidth > 0) {
                            numColumns = view.getWidth() / columnWidth;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Only the pre-API-11 path maps an unresolved count of zero or below to -1.
            if (numColumns <= 0) {
                numColumns = -1;
            }
        }
        return numColumns;
    }

    /**
     * 设置HTML
     * 
     * @param textView
     * @param html
     * @param clickable
     *            是否可以点击链接。
     */
    public static void setHtml(TextView textView, String html, boolean clickable) {
        // With clickable false, the movement method is cleared so links in the HTML are shown but
        // do not respond to taps.
        textView.setText(Html.fromHtml(html));
        if (clickable) {
            textView.setClickable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView.setClickable(false);
            textView.setMovementMethod(null);
        }
    }

    /**
     * 隐藏键盘
     * 
     * @param activity
     */
    public static void hideInput(Activity activity) {
        // The decor view supplies the activity window's token for the view-based overload.
        hideInput(activity.getWindow().getDecorView());
    }

    /**
     * 隐藏键盘
     * 
     * @param view
     */
    public static void hideInput(View view) {
        // The input method service comes from the application context held by App, so a view's own
        // context is not needed.
        InputMethodManager imm = (InputMethodManager) App.getCurrentApplication().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     * 
     * @param context
     * @param dipValue
     * @return
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds half up; at density 1.5, 7dp gives 10.5 + 0.5 =
        // 11px.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     * 
     * @param context
     * @param pxValue
     * @return
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // At density 1.5, 25px gives 16.67 + 0.5 = 17.17, which truncates to 17dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 获取窗口大小。
     * 
     * @param context
     * @return
     */
    public static Point getWindowSize(Context context) {
        Point size = null;
        // Only an Activity has a window manager here; for any other context the result is null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            size = new Point();
            Display display = activity.getWindowManager().getDefaultDisplay();
            // Display.getSize needs API 13; older versions use the separate width and height
            // getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
            } else {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
        }
        return size;
    }

    /**
     * scroll by offset.
     * 
     * @param lv
     * @param offset
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void smoothScrollByOffset(ListView lv, int offset) {
        // The TargetApi annotation only silences lint; this call itself needs API 11, and there is
        // no version check around it.
        lv.smoothScrollByOffset(offset);
    }

    /**
     * 显示OverflowMenu
     */
    public static void getOverflowMenu(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            // The static flag is forced to false, so the framework treats the device as having no
            // hardware menu key and the action bar shows its overflow button; failures are only
            // logged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void invalidateOptionsMenu(FragmentActivity activity) {
        // Below API 11 the support library's own menu invalidation is used; from API 11 the
        // platform call is delegated through ActivityCompat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            activity.supportInvalidateOptionsMenu();
        } else {
            ActivityCompat.invalidateOptionsMenu(activity);
        }
    }

    public static void removeGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // API 16 renamed the removal method; the older name is used on earlier versions.
        if (Build.VERSION.SDK_INT >= 16) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void invalidateView(View v) {
        if (Build.VERSION.SDK_INT >= 16) {
            // From API 16 the redraw is posted for the next animation frame instead of being
            // requested immediately.
            v.postInvalidateOnAnimation();
        } else {
            v.invalidate();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setLayerType(View v, int layerType) {
        // Below API 11 layers are not supported, so the call does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setLayerType(layerType, null);
        }
    }

    public static int getActionBarHeight(Context context) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The platform attribute is tried first and the app's own actionBarSize attribute is the
        // fallback, for themes that define only one of them.
        if (!theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            theme.resolveAttribute(R.attr.actionBarSize, tv, true);
        }
        // A data value of zero means neither attribute resolved, and the height stays 0.
        if (tv.data != 0) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources()
                    .getDisplayMetrics());
        }
        return actionBarHeight;
    }

    public static int getThemeResId(Context context, int attr) {
        // The array must be recycled after reading; the result is 0 when the attribute is missing
        // or is not a resource reference.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int res = a.getResourceId(0, 0);
        a.recycle();
        return res;
    }

    public static int getBrightness() {
        int brightness = App.preferences().getBrightness();
        // A stored value of -1 means the app has no brightness of its own, so the system setting
        // is read, with 20 as the default if it cannot be read.
        if (brightness == -1) {
            brightness = Settings.System.getInt(
                    App.getCurrentApplication().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 20);
        }
        return brightness;
    }

    public static void setBrightness(Context context, Window window, int brightness) {
        float screenBrightness = -1;
        if (brightness != -1) {
            // The 0–255 scale maps onto the window's 0–1 range, so 128 becomes about 0.502; -1 is
            // left as is, so the window follows the system brightness.
            screenBrightness = brightness / 255f;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = screenBrightness;
        window.setAttributes(lp);
    }

    /**
     * Footer slide-in and slide-out driven by scroll direction; the helper is its own animation
     * listener, which keeps mAnimation in step.
     */
    public static class FullScreenHelper implements Animation.AnimationListener {

        private ActionBarActivity mActivity;
        private View mFooter;
        /**
         * Minimum upward travel, in pixels, of the same first row before the footer is hidden; it
         * is taken from the action bar height.
         */
        private int mThreshold;

        /**
         * Position and top offset of the first visible row when the list last came to rest; they
         * are compared with the next resting state.
         */
        private int mLastFirstVisibleItemTop;
        private int mLastFirstVisibleItem;

        /**
         * True while a footer animation is running, so overlapping show and hide requests are
         * dropped.
         */
        private boolean mAnimation;

        private void addFakePaddingView(ListView listView, boolean isHeader, int height) {
            View fakeView = new View(listView.getContext());
            // The blank view takes the given height, for example so the last rows can scroll clear
            // of a footer drawn over the list.
            fakeView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, height));
            if (isHeader) {
                listView.addHeaderView(fakeView);
            } else {
                listView.addFooterView(fakeView);
            }
        }

        public FullScreenHelper(ActionBarActivity activity, View footer) {
            mActivity = activity;
            mFooter = footer;
            mThreshold = getActionBarHeight(mActivity);
        }

        /**
         * Only a footer spacer is added here.
         */
        public void initPaddingViews(ListView listView, int headerHeight, int footerHeight) {
            addFakePaddingView(listView, false, footerHeight);
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Work is done only once scrolling stops, and only when at least one row is laid out.
            if (view.getChildCount() == 0 || scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                return;
            }
            View firstChild = view.getChildAt(0);
            int top = firstChild.getTop();
            int currentFirstVisibleItem = view.getFirstVisiblePosition();
            boolean fullScreen = false;
            // With the full-screen preference off, fullScreen stays false and the footer is always
            // shown.
            if (App.preferences().getPageFullScreen()) {
                if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                    fullScreen = true;
                } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                    fullScreen = false;
                } else {
                    // For the same first row, moving it up by more than the threshold hides the
                    // footer; with a 168px threshold, a top going from -10 to -200 gives a diff of
                    // -190, which is past the threshold.
                    int diff = top - mLastFirstVisibleItemTop;
                    if (diff < -mThreshold) {
                        fullScreen = true;
                    } else {
                        fullScreen = false;
                    }
                }
            }
            if (mFooter != null) {
                animateFooter(!fullScreen);
            }
            // The resting state is recorded even when no animation runs, so the next comparison
            // starts from here.
            mLastFirstVisibleItemTop = top;
            mLastFirstVisibleItem = currentFirstVisibleItem;
        }

        private void animateFooter(boolean show) {

            if (mFooter == null || mAnimation) {
                return;
            }

            // Requests for a state the footer is already in do nothing, so repeated idle events do
            // not restart the animation.
            if (show && mFooter.getVisibility() == View.VISIBLE) {
                return;
            }
            if (!show && mFooter.getVisibility() == View.INVISIBLE) {
                return;
            }

            Animation animation;
            int actionBarHeight = mFooter.getHeight();
            long duration = 200l;
            if (show) {
                // When showing, the footer slides up from one footer height below its place; when
                // hiding, it slides down by the same distance.
                animation = new TranslateAnimation(0, 0, actionBarHeight, 0);
            } else {
                animation = new TranslateAnimation(0, 0, 0, actionBarHeight);
            }
            animation.setAnimationListener(this);
            animation.setDuration(duration);
            animation.setFillAfter(false);
            mFooter.startAnimation(animation);
            // Visibility changes as soon as the animation starts; because fillAfter is false, the
            // footer ends in its real state and is not held at the animation's last frame.
            mFooter.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        }

        @Override
        public void onAnimationStart(Animation animation) {
            mAnimation = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mAnimation = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    /**
     * 复制文本
     * @param context
     * @param content
     */
    public static void copyText(Context context, String content) {
        // Null or empty text leaves the clipboard untouched.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip gets an empty label; only the plain text matters.
            ClipData clip = ClipData.newPlainText("", content);
            cmb.setPrimaryClip(clip);
        } else {
            // Before API 11 the same service is the older text-only ClipboardManager.
            android.text.ClipboardManager cmb = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(content);
        }
    }
}
