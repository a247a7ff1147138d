/*
 * Drives a floating button that expands or collapses the list row lying under it. update finds the
 * visible row whose vertical span contains the button's top, attaches to it when that row shows an
 * expand control, and detaches from any previous row. The attached row is held weakly, marked
 * selected and observed for layout, so each layout pass runs update again. A button click is
 * forwarded to the row holder's expand control, and the label follows the row's collapsed state. A
 * preference turns the feature off, which detaches and hides the button.
 */
package com.dortaza.weism.controller;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.util.ViewUtils;

import java.lang.ref.WeakReference;

public class CollapseHelper implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

  private TextView mButton;
  private ListView mListView;
  
  /**
   * Weak so that a recycled or discarded row view is not kept alive by this helper.
   */
  private WeakReference<View> mCurrentView;
  
  public CollapseHelper(ListView listView, TextView button) {
    mButton = button;
    mListView = listView;
    mButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    View view = get();
    if (view != null) {
      handle(view);
    }
  }
  
  /**
   * If the attached row has lost its visible expand control, e.g. after rebinding to a short item,
   * the helper detaches.
   */
  private void updateText() {
    View view = get();
    BaseContentItemHolder holder = getHolder(view);
    if (supportCollapse(holder)) {
      BaseContentItem item = holder.item;
      mButton.setText(holder.isCollapsed() ? R.string.expand_single : R.string.collapse_single);
    }
    else {
      detach();
    }
  }
  
  public void hide() {
    mButton.setVisibility(View.INVISIBLE);
  }
  
  /**
   * Clears selection and the layout listener on the old row before dropping it; otherwise a reused
   * view would stay highlighted and keep calling update.
   */
  private void detach() {
    View view = get();
    if (view != null) {
      view.setSelected(false);
      ViewUtils.removeGlobalLayoutListener(view, this);
    }
    mCurrentView = null;
    mButton.setVisibility(View.INVISIBLE);
  }
  
  private void attach(View view) {
    mCurrentView = new WeakReference<View>(view);
    view.setSelected(true);
    view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    updateText();
    mButton.setVisibility(View.VISIBLE);
  }

  private BaseContentItemHolder getHolder(View view) {
    if (view != null) {
      Object tag = view.getTag();
      if (tag instanceof BaseContentItemHolder) {
        return (BaseContentItemHolder)tag;
      }
    }
    return null;
  }
  
  private boolean supportCollapse(BaseContentItemHolder holder) {
    return holder != null && holder.expandTV != null && holder.expandTV.getVisibility() == View.VISIBLE;
  }

  
  /**
   * y is the button's top in list coordinates; the loop stops at the first child whose bottom is
   * below y, and that child counts only if it also starts above y. With y=300 and children
   * spanning 0-250 and 250-400, the second child is checked.
   */
  private View findView() {
    int y = mButton.getTop() - mListView.getTop();
    int i = 0;
    View ret = null;
    for (i = 0; i < mListView.getChildCount(); ++i) {
      View view = mListView.getChildAt(i);
      if (view.getBottom() > y) {
        if (view.getTop() < y) {
          BaseContentItemHolder holder = getHolder(view);
          if (supportCollapse(holder)) {
            ret = view;
          }
        }
        break;
      }
    }
    return ret;
  }
  
  private View get() {
    return mCurrentView != null ? mCurrentView.get() : null;
  }
  
  public void update() {
    if (!App.preferences().getCollapseHelper()) {
      detach();
    }
    else {
      View newView = findView();
      View oldView = get();
      // Same view as before means only its collapsed state may have changed, so only the label is
      // refreshed.
      if (newView != oldView) {
        detach();
        if (newView != null) {
          attach(newView);
        }
      }
      else {
        updateText();
      }
    }
  }
  
  private void handle(View view) {
    BaseContentItemHolder holder = (BaseContentItemHolder)view.getTag();
    holder.onClick(holder.expandTV);
  }

  @Override
  public void onGlobalLayout() {
    update();
    // the selected view may be destroyed, but it's can be reuse.
    View view = get();
    if (view != null) {
      view.setSelected(true);
    }
  }

  public void updateButtonPosition() {
    if (!App.preferences().getCollapseHelper()) {
      mButton.setVisibility(View.INVISIBLE);
    }
    else {
      int direction = App.preferences().getSlidingDirection();
      android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)mButton.getLayoutParams();
      // Treats direction as 0 or 1: 1 aligns the button to the right and 0 to the left, each rule
      // getting the other's complement.
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1 - direction);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, direction);
      mButton.setLayoutParams(params);
    
      update();
    }
  }
}
