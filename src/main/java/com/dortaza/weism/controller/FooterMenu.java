/*
 * Pager adapter behind a footer of tab buttons; the pager itself is a panel that slides in and
 * out. Each addTab links a tab view, found by id in the tabs view, to a fragment class and its
 * arguments, and the pager creates each fragment on first request and caches it in its TabInfo.
 * Tapping a tab selects its page and slides the panel in, while tapping the open tab again or
 * touching the pager hides it and clears mCurrentTab. Tab ids double as view ids, so a tab only
 * responds to taps when its id exists in the tabs view.
 */
package com.dortaza.weism.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.fragment.BaseFragment;
import com.dortaza.weism.fragment.BaseMenuFragment;
import com.dortaza.weism.util.ViewUtils;

import java.util.ArrayList;

public class FooterMenu extends FragmentPagerAdapter implements View.OnClickListener {

  /**
   * Insertion order is the page position used by the pager and searched by toggleTab.
   */
  private ArrayList<TabInfo> mTabInfos = new ArrayList<TabInfo>();

  private ViewPager mViewPager;
  private TabInfo mCurrentTab;
  private ActionBarActivity mActivity;
  private View mTabsView;
  
  private static final class TabInfo {
    private BaseMenuFragment mFragment;
    private final Class<?> mClass;
    private final Bundle mArgs;
    private int mId;
    private View mTab;

    TabInfo(Class<?> clazz, Bundle args, int id) {
      mClass = clazz;
      mArgs = args;
      mId = id;
    }
    
    void setFragment(BaseMenuFragment fragment) {
      mFragment = fragment;
    }
    
    BaseMenuFragment getFragment() {
      return mFragment;
    }
  }

  public FooterMenu(ActionBarActivity activity, ViewPager pager, View tabsView) {
    super(activity.getSupportFragmentManager());
    // Bind pager.
    mActivity = activity;
    mViewPager = pager;
    mViewPager.setAdapter(this);
    // Touches that reach the pager itself dismiss the panel and are consumed.
    mViewPager.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        dismiss();
        return true;
      }
    });
    mTabsView = tabsView;
  }

  public void addTab(int id, Class<?> clazz, Bundle args) {
    TabInfo info = new TabInfo(clazz, args, id);
    // A missing tab view is allowed; that tab gets no click handling but can still be toggled by
    // id.
    info.mTab = mTabsView.findViewById(id);
    if (info.mTab != null) {
      info.mTab.setOnClickListener(this);
    }
    mTabInfos.add(info);
    notifyDataSetChanged();
  }

  /**
   * Return the Fragment associated with a specified position.
   */
  @Override
  public Fragment getItem(int position) {
    // The fragment is created once per tab and kept, with this adapter set as its menu controller.
    TabInfo info = mTabInfos.get(position);
    if (info.getFragment() == null) {
      BaseMenuFragment fragment = (BaseMenuFragment)Fragment.instantiate(mActivity, info.mClass.getName(), info.mArgs);
      fragment.setMenuController(this);
      info.setFragment(fragment);
    }
    return info.getFragment();
  }
  
  public BaseFragment getCurrentItem() {
    return null;
  }

  @Override
  public int getCount() {
    return mTabInfos.size();
  }

  @Override
  public void onClick(View v) {
    // The flip-refresh hint shows only on the first tab tap, and the flag is saved so it stays off
    // later.
    if (App.preferences().getShowFlipRefreshHint()) {
      Toast.makeText(mActivity, R.string.hint_flip_refresh, Toast.LENGTH_LONG).show();
      App.preferences().setShowFlipRefreshHint(false);
      App.preferences().save();
    }
    int id = v.getId();
    // Guests cannot open the info-boxes tab and get an error instead.
    if (UserManager.getInstance().isGuest() && id == R.id.menu_info_boxes) {
      ((Shower)mActivity).showError(R.string.error_guest_no_content);
    }
    else {
      toggleTab(v.getId());
    }
  }
  
  private void updateTab(TabInfo info, boolean selected) {
    if (info != null && info.mTab != null) {
      info.mTab.setSelected(selected);
    }
  }

  public void toggleTab(int id) {
    ViewUtils.hideInput(mActivity);
    // Tapping the id of the open tab closes the panel; any other matching id switches the page and
    // keeps the panel open.
    if (mCurrentTab != null) {
      updateTab(mCurrentTab, false);
      if (id == mCurrentTab.mId) {
        animateFooter(false);
        mCurrentTab = null;
        return;
      }
    }
    
    for( int i=0; i<mTabInfos.size(); i++) {
      TabInfo info = mTabInfos.get(i);
      if (info.mId == id) {
        mViewPager.setCurrentItem(i);
        mCurrentTab = info;
        // Recent-board and info-box pages are refreshed on each open, but only once their fragment
        // exists.
        if (id == R.id.menu_recent_boards || id == R.id.menu_info_boxes) {
          if (info.getFragment() != null) {
            info.getFragment().notifyDataSetChanged();
          }
        }
        updateTab(mCurrentTab, true);
        animateFooter(true);
        break;
      }
    }
  }
  
  public void dismiss() {
    updateTab(mCurrentTab, false);
    mCurrentTab = null;
    animateFooter(false);
  }

  private void animateFooter(boolean show) {
    // Returns early when the panel is already in the requested state, so repeated calls do not
    // replay the slide.
    if (!show && mViewPager.getVisibility() == View.INVISIBLE) return;
    if (show && mViewPager.getVisibility() == View.VISIBLE) return;
    // The slide spans the pager's own height, e.g. for 300 px showing moves it from 300 below its
    // place up to 0, and hiding moves it from 0 down to 300.
    int start = mViewPager.getHeight();
    TranslateAnimation animation;
    if (show) {
      animation = new TranslateAnimation(0.0f, 0.0f, start, 0.0f);
    }
    else {
      animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, start);
    }
    animation.setDuration(200);
    animation.setFillAfter(false);
    mViewPager.startAnimation(animation);
    // Visibility is set at once and fillAfter is false, so after the slide the view rests in the
    // state set here.
    mViewPager.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }
  
  public boolean isVisible() {
    return mViewPager.getVisibility() == View.VISIBLE;
  }
}
