/*
 * Lists the user's root favorites as boxes, with folders first and boards after. initBoxes builds
 * the list from the root favorites info, pull-to-refresh reloads its children, and onInfoUpdated
 * rebuilds the boxes and hands any error message to the list's refresh completion.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FavListFragment extends BaseBoxListFragment implements
    PullToRefreshListView.OnRefreshListener, BoardInfoManager.BoardInfoUpdateListener {
  private PullToRefreshListView mItemsView;
  private BoardInfo mRoot;

  @Override
  protected int getLayout() {
    return R.layout.fragment_fav_list;
  }

  @Override
  protected int getItemLayout() {
    return R.layout.simple_list_item;
  }

  /**
   * Folders and favorites come first, then boards and hot entries, each group in source order, and
   * other types are dropped; e.g. [boardA, folderX, boardB] becomes [folderX, boardA, boardB]. The
   * base class's box list is rewritten in place.
   */
  private void updateFromInfo(BoardInfo info) {
    List<BoardInfo> favs = new ArrayList<BoardInfo>();
    List<BoardInfo> boards = new ArrayList<BoardInfo>();
    for (BoardInfo child : info.getChildren()) {
      if (child.type == BoardInfo.Type.TYPE_BOARD || child.type == BoardInfo.Type.TYPE_HOT) {
        boards.add(child);
      } else if (child.type == BoardInfo.Type.TYPE_FAV || child.type == BoardInfo.Type.TYPE_DIR) {
        favs.add(child);
      }
    }

    List<BoardInfo> merged = new ArrayList<BoardInfo>();
    merged.addAll(favs);
    merged.addAll(boards);

    List<Box> boxs = getBoxes();
    boxs.clear();
    for (BoardInfo item : merged) {
      Box box = BoardManager.getInstance().getBoard(item);
      boxs.add(box);
    }
  }
  
  @Override
  protected void initBoxes(List<Box> items) {
    mRoot = BoardInfo.getRootFavBoardInfo();
    updateFromInfo(mRoot);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle state) {
    View v = super.onCreateView(inflater, container, state);
    mItemsView = (PullToRefreshListView) v.findViewById(R.id.box_list);
    mItemsView.setOnRefreshListener(this);
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onRefresh() {
    // mRoot is set only by initBoxes; before that a pull does nothing.
    if (mRoot != null) {
      BoardInfoManager.getInstance().reloadChildren(mRoot.board, this);
    }
  }

  @Override
  public void onInfoUpdated(Status status, BoardInfo info) {
    if (status == Status.STATUS_OK) {
      updateFromInfo(info);
      notifyDataSetChanged();
    }
    // 0 is passed on as no error, so the refresh completes without a message.
    int error = 0;
    switch (status) {
      case STATUS_OK:
        break;
      case STATUS_NETWORK_ERR:
        error = R.string.error_net;
        break;
      case STATUS_NOT_EXISTS:
        error = R.string.error_board_not_exist;
        break;
      case STATUS_SITE_FULL:
        error = R.string.error_site_full;
        break;
      default:
        error = R.string.error_unknown;
        break;
    }
    mItemsView.onRefreshComplete(error);
  }
}
