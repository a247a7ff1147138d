/*
 * Lists the hot boards, building one Box per hot BoardInfo through BoardManager.
 */
package com.dortaza.weism.fragment;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;

import java.util.List;

public class HotListFragment extends BaseBoxListFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_hot_list;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.simple_list_item;
    }

    @Override
    protected void initBoxes(List<Box> boxes) {
        // Boxes are appended in the same order as the hot board list and are added to the list
        // passed in.
        List<BoardInfo> infos = BoardInfoManager.getInstance().getHotBoards();
        for (BoardInfo info : infos) {
            boxes.add(BoardManager.getInstance().getBoard(info));
        }
    }
}
