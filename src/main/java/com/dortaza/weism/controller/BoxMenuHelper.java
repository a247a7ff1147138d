/*
 * Static helpers that decide which menu actions a Box supports and carry them out, each chosen by
 * the box type: pinning one or many boxes, searching within a box, marking all read, composing,
 * and picking a compose icon. Pin results from UserManager follow one convention throughout:
 * positive means pinned, zero means already pinned, negative means failure. Each of these three
 * results maps to its own message shown through the Shower. Search and compose start activities
 * and pass empty strings for fields the box type leaves blank.
 */
package com.dortaza.weism.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.ComposeActivity;
import com.dortaza.weism.activity.SearchActivity;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.InfoBox;
import com.dortaza.weism.data.basic.Searchable;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.user.UserManager;

import java.util.ArrayList;
import java.util.List;

public class BoxMenuHelper {
  
  /**
   * For a favorite folder or board directory with children, a dialog asks whether to pin just the
   * folder (positive button) or every child board (negative button), and 0 is returned at once
   * because the choice is made later in the listener; otherwise the box alone is pinned and that
   * result returned.
   */
  public static int handlePin(final Shower context, final Box box) {
    int result = 0;
    if (box.type() == Box.Type.TYPE_FAV || box.type() == Box.Type.TYPE_BOARD_DIR) {
      BoardInfo info = BoardInfoManager.getInstance().getBoardInfo(box.boxId());
      // Childless folders, and folders with no board info, fall through to a single pin.
      if (info != null && info.getChildren().size() > 0) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
              handlePinSingle(context, box);
            }
            else if (which == AlertDialog.BUTTON_NEGATIVE) {
              handlePinMultiple(context, box);
            }
          }
        };
        App app = App.getCurrentApplication();
        AlertDialog dialog = context.createDialog(app.getString(R.string.pins_hint, box.getDisplayLine()), listener);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, App.getCurrentApplication().getString(R.string.pins_positive), listener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, App.getCurrentApplication().getString(R.string.pins_negative), listener);
        dialog.show();
        return result;
      }
    }
    result = handlePinSingle(context, box);
    return result;
  }
  
  /**
   * Collects a Box for each child that BoardManager can resolve, skipping the rest, and pins them
   * together; returns -1 without any message when the folder's info is no longer found.
   */
  private static int handlePinMultiple(final Shower context, final Box box) {
    int id = R.string.pins_failed;
    BoardInfo info = BoardInfoManager.getInstance().getBoardInfo(box.boxId());
    int result = -1;
    if (info != null) {
      List<Box> boxes = new ArrayList<Box>();
      for (BoardInfo sub : info.getChildren()) {
        Box subBox = BoardManager.getInstance().getBoard(sub);
        if (subBox != null) {
          boxes.add(subBox);
        }
      }
      result = UserManager.getInstance().pinBoxes(boxes);
      if (result > 0) {
        id = R.string.pins_success;
      }
      else if (result < 0) {
        id = R.string.pins_failed;
      }
      else {
        id = R.string.pins_exists;
      }
      context.showError(id, box.getDisplayLine());
    }
    return result;
  }
  
  /**
   * Returns the pinBox result and reports it with the box's display line, e.g. a result of 0 shows
   * the already-exists message.
   */
  private static int handlePinSingle(final Shower context, final Box box) {
    int id = R.string.pin_failed;
    int result = UserManager.getInstance().pinBox(box);
    if (result > 0) {
      id = R.string.pin_success;
    }
    else if (result < 0) {
      id = R.string.pin_failed;
    }
    else {
      id = R.string.pin_exists;
    }
    context.showError(id, box.getDisplayLine());
    return result;
  }
  
  /**
   * Same mapping as handlePinSingle but for a batch, using bundle messages that carry no box name.
   */
  public static int handlePins(final Shower context, final List<Box> box) {
    int id = R.string.pin_failed;
    int result = UserManager.getInstance().pinBoxes(box);
    if (result > 0) {
      id = R.string.pin_bundle_success;
    }
    else if (result < 0) {
      id = R.string.pin_bundle_failed;
    }
    else {
      id = R.string.pin_bundle_exists;
    }
    context.showError(id);
    return result;
  }

  /**
   * Returns false for null, for unlisted types and for a box already pinned; a search box also
   * needs a non-empty keyword, and the cast to Searchable relies on TYPE_SEARCH_POST boxes
   * implementing it.
   */
  public static boolean supportPin(Box box) {
    boolean ret = false;
    if (box != null) {
      switch (box.type()) {
      case TYPE_MAIL:
      case TYPE_REFER:
      case TYPE_MSG:
      case TYPE_POST:
      case TYPE_USER_POST:
      case TYPE_BOARD:
      case TYPE_HOT_BOARD:
      case TYPE_BOARD_DIR:
      case TYPE_FAV:
      case TYPE_GOTO:
        ret = !UserManager.getInstance().isBoxPined(box);
        break;
      case TYPE_SEARCH_POST:
        ret = !TextUtils.isEmpty(((Searchable)box).keyword()) && !UserManager.getInstance().isBoxPined(box);
        break;
      }
    }
    return ret;
  }

  /**
   * Only user-post and board boxes can be searched, the same two types handleSearch acts on.
   */
  public static boolean supportSearch(Box box) {
    boolean ret = false;
    if (box != null) {
      switch (box.type()) {
      case TYPE_USER_POST:
      case TYPE_BOARD:
        ret = true;
        break;
      }
    }
    return ret;
  }

  public static boolean supportReadAll(Box box) {
    boolean ret = false;
    if (box != null) {
      switch (box.type()) {
      case TYPE_REFER:
        ret = true;
        break;
      }
    }
    return ret;
  }

  /**
   * Only InfoBox instances can mark everything read; the listener goes to readAll and its return
   * value is passed back.
   */
  public static boolean handleReadAll(InfoBox.ActionListener listener, Context context, Box box) {
    boolean ret;
    if (box != null && box instanceof InfoBox) {
      InfoBox iBox = (InfoBox)box;
      ret = iBox.readAll(listener);
    }
    else {
      ret = false;
    }
    return ret;
  }
  
  /**
   * A user-post box puts its id in startSearch's third argument and a board box in the second,
   * leaving the other one empty.
   */
  public static void handleSearch(Context context, Box box, String text) {
    if (box != null) {
      switch (box.type()) {
      case TYPE_USER_POST:
        SearchActivity.startSearch(context, "", box.boxId(), text);
        break;
      case TYPE_BOARD:
        SearchActivity.startSearch(context, box.boxId(), "", text);
        break;
      }
    }
  }

  /**
   * Only board and user-post boxes fill in a target from their id; the other listed types open an
   * empty compose screen, and unlisted types do nothing.
   */
  public static void handleCompose(Context context, Box box) {
    if (box != null) {
      switch (box.type()) {
      case TYPE_MAIL:
        ComposeActivity.startMailUser(context, "", "", "");
        break;
      case TYPE_MSG:
        ComposeActivity.startMsgUser(context, "", "", "");
        break;
      case TYPE_USER_POST:
        ComposeActivity.startMsgUser(context, box.boxId(), "", "");
        break;
      case TYPE_BOARD:
        ComposeActivity.startPost(context, box.boxId(), "", "");
        break;
      case TYPE_HOT_BOARD:
        ComposeActivity.startPost(context, "", "", "");
        break;
      case TYPE_BOARD_DIR:
      case TYPE_FAV:
        ComposeActivity.startPost(context, "", "", "");
        break;
      }
    }
  }
  
  /**
   * Returns 0 when no icon applies, which covers null as well as directory, favorite and any other
   * unlisted type.
   */
  public static int composeIcon(Box box, Context context) {
    int ret = 0;
    if (box != null) {
      switch (box.type()) {
      case TYPE_MAIL:
        ret = R.drawable.ic_action_email_dark;
        break;
      case TYPE_MSG:
      case TYPE_USER_POST:
        ret = R.drawable.ic_action_chat_dark;
        break;
      case TYPE_BOARD:
      case TYPE_HOT_BOARD:
        ret = R.drawable.ic_action_new_dark;
        break;
      }
    }
    return ret;
  }
}
