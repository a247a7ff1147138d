/*
 * Shows the box of the one board named in the arguments. onCreateView resolves the name to its
 * info through initData and sets the title, and onFirstStart switches to that board's box using
 * the resolved mBoard.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;

public class FavBoardFragment extends SimpleBoxFragment {
  public static final String EXTRA_BOARD = "extra_board";
  BoardInfo mBoard;

  public static FavBoardFragment newInstance(String board) {
    FavBoardFragment fragment = new FavBoardFragment();
    Bundle args = new Bundle();
    args.putString(EXTRA_BOARD, board);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    initData();
    if (mBoard != null) {
      setActionBarTitle(mBoard.toString());
    }
    return v;
  }

  @Override
  public void onFirstStart() {
    // Reads mBoard as set by initData in onCreateView, with force set to true.
    switchBox(BoardManager.getInstance().getBoard(mBoard), true);
  }

  public void initData() {
    Bundle args = getArguments();
    // Without arguments mBoard stays null and no title is set.
    if (args != null) {
      String board = args.getString(EXTRA_BOARD);
      mBoard = BoardInfoManager.getInstance().getBoardInfo(board);
    }
  }
}
