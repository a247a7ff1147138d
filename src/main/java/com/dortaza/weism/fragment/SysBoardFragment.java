/*
 * Shows one board's posts. The board name from the arguments is turned into a BoardInfo during
 * onCreateView, which also sets the action bar title from it. onFirstStart then switches to that
 * board's box from BoardManager.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;

public class SysBoardFragment extends SimpleBoxFragment {
    public static final String EXTRA_BOARD = "extra_board";

    BoardInfo mBoard;

    public static SysBoardFragment newInstance(String boardName) {
        SysBoardFragment f = new SysBoardFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_BOARD, boardName);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Must run before the title is set, because mBoard supplies the title through toString.
        initData();
        setActionBarTitle(mBoard.toString());
        return view;
    }

    @Override
    public void onFirstStart() {
        // Load Box
        switchBox(BoardManager.getInstance().getBoard(mBoard), true);
    }

    /**
     * mBoard is set only when arguments exist; the board name is looked up through
     * getOrCreateBoardInfo.
     */
    public void initData() {
        Bundle args = getArguments();
        if (args != null) {
            String name = args.getString(EXTRA_BOARD);
            mBoard = BoardInfoManager.getInstance()
                    .getOrCreateBoardInfo(name);
        }
    }

}
