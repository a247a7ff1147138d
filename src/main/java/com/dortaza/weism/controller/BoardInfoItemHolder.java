/*
 * Binds one board entry into a list row: the title shows the board's real name and its Chinese
 * name in the order set by setOrder. A favorite icon toggles the board's membership in the
 * favorite root passed to the constructor, and a pin icon offers to pin the board's box while it
 * is not yet pinned. doFill runs on every bind and resets each listener and visibility, because
 * the row's views may be reused for another item. Favorite and pin changes go through Utils and
 * BoxMenuHelper, and both need the context to be a Shower.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.user.UserManager;

public class BoardInfoItemHolder extends BaseBoxItemHolder {

  ImageView icon, pin;
  TextView title;
  int order;
  /**
   * When null, the favorite icon is hidden and no favorite toggling is offered for any row.
   */
  BoardInfo favRoot;
  boolean isFav;
  
  public BoardInfoItemHolder(View view, BoardInfo aFavRoot) {
    super(view);
    icon = (ImageView)view.findViewById(R.id.icon);
    pin = (ImageView)view.findViewById(R.id.pin);
    title = (TextView)view.findViewById(R.id.title);
    order = 0;
    favRoot = aFavRoot;
    isFav = false;
  }
  
  public void setOrder( int aOrder) {
    order = aOrder;
  }
  
  @Override
  void updateUIByLevel(int level) {
    
  }

  /**
   * Any order other than 2 puts the real board name first, e.g. order 0 gives "realName cnName".
   */
  String getTitle(final BoardInfo item) {
    // order 2 puts the Chinese name first
    return order == 2 ? 
        String.format("%s %s", item.cnName, item.getRealBoard()) :
        String.format("%s %s", item.getRealBoard(), item.cnName);
  }
  
  /**
   * The icon is forced visible because doFill hides it when there is no favorite root.
   */
  void setFav( boolean aIsFav) {
    icon.setVisibility(View.VISIBLE);
    icon.setImageResource(aIsFav ? R.drawable.is_fav : R.drawable.non_fav);
    isFav = aIsFav;
  }

  @Override
  void doFill(StagingObject obj, View view, final Context context) {
    final BoardInfo item = (BoardInfo)obj;
    title.setText(getTitle(item));
    if (favRoot != null) {
      final boolean isFav = favRoot.getChildren().contains(item);
      setFav(isFav);
      icon.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          if (context instanceof Shower) {
            // Membership is read again at click time, not taken from bind time, so repeated taps
            // still flip the state after an earlier change; the icon only changes when the update
            // reports STATUS_OK.
            final boolean newFav = !favRoot.getChildren().contains(item);
            Utils.showChangeFavorite((Shower)context, favRoot, item.board, newFav, item.type == BoardInfo.Type.TYPE_FAV, new UserManager.OnFavoriteUpdatedListener() {
              @Override
              public void onFavoriteUpdated(Status status, BoardInfo info, String board) {
                if (status == Status.STATUS_OK) {
                  setFav(newFav);
                }
              }
            });
          }
        }
      });
    }
    else {
      icon.setVisibility(View.GONE);
    }
    if (pin != null) {
      // The pin is hidden and its listener cleared first, so a recycled row never keeps the
      // previous item's pin button.
      pin.setVisibility(View.INVISIBLE);
      pin.setOnClickListener(null);
      BoardInfo realBoard = BoardInfoManager.getInstance().getBoardInfo(item.board);
      if (realBoard != null && context instanceof Shower) {
        final Box box = BoardManager.getInstance().getBoard(realBoard);
        if (box != null) {
          if (!UserManager.getInstance().isBoxPined(box)) {
            pin.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                // handlePin returns a positive count only when pinning happened at once; the
                // dialog path returns 0 and leaves the pin shown.
                if (BoxMenuHelper.handlePin((Shower)context, box) > 0) {
                  pin.setVisibility(View.INVISIBLE);
                }
              }
            });
            pin.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  @Override
  void onFillError(StagingObject obj, View view, Context context, int errorCode, Status errorMessage) {
  }

}
