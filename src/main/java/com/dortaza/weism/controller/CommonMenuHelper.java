/*
 * Shared options-menu handling for activities: lets the context inject its own items, wires the
 * share action, hides the overflow entry when its submenu shows nothing, maps the hardware menu
 * key to opening that overflow, and dispatches the common items for rating, feedback, the more
 * screen and settings. The selection handler returns true only for items it handled, so callers
 * can fall through to their own handling.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.AndroidPreferenceActivity;
import com.dortaza.weism.activity.CommonPreferenceActivity;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.util.Intenter;
import com.umeng.fb.FeedbackAgent;

public class CommonMenuHelper {
  
  public interface MenuProvider {
    public void onInjectOptionsMenu(Menu menu);
  }
  
  /**
   * Consumes the menu key only when a menu exists, opening the overflow item in place of the
   * default panel.
   */
  public static boolean onKeyUp(int keyCode, KeyEvent event, Menu menu) {
    if (keyCode == KeyEvent.KEYCODE_MENU && menu != null) {
      menu.performIdentifierAction(R.id.menu_overflow, 0);
      return true;
    }
    return false;
  }

  public static void onCreateOptionsMenu(Context context, Menu menu) {
    if (context instanceof MenuProvider) {
      ((MenuProvider)context).onInjectOptionsMenu(menu);
    }
    
    MenuItem share = menu.findItem(R.id.menu_share_weism);
    if (share != null) {
      ShareActionProvider provider = (ShareActionProvider)MenuItemCompat.getActionProvider(share);
      provider.setShareIntent(Intenter.getShareWeismIntent(context));
    }
  }

  public static void onPrepareOptionsMenu(Context context, Menu menu) {
    MenuItem overflow = menu.findItem(R.id.menu_overflow);
    if (overflow != null) {
      Menu sub = overflow.getSubMenu();
      // An overflow with no submenu, or with only hidden children, is hidden.
      overflow.setVisible(sub != null && sub.hasVisibleItems());
    }
  }

  public static boolean onOptionsItemSelected(Context context, MenuItem item) {
    boolean ret = true;
    switch (item.getItemId()) {
    case R.id.more_about_rating:
      // Any failure to start the rating screen shows the no-market error, which requires the
      // context to be a Shower.
      try {
        Intenter.startRating(context);
      }
      catch (Exception e) {
        ((Shower)context).showError(R.string.error_no_market);
      }
      break;
    case R.id.more_about_report:
      FeedbackAgent agent = new FeedbackAgent(context);
      agent.startFeedbackActivity();
      break;
    case R.id.menu_more:
      CommonPreferenceActivity.start(context, R.xml.tab_more);
      break;
    case R.id.menu_settings:
      AndroidPreferenceActivity.start(context, R.xml.more_settings);
      break;
    // Unknown ids return false so the caller can handle them.
    default:
      ret = false;
      break;
    }
    return ret;
  }
}
