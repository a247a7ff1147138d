/*
 * Fills the board grid with the hot boards, replacing any previous contents each time data is
 * initialized.
 */
package com.dortaza.weism.fragment;

import com.dortaza.weism.R;
import com.dortaza.weism.data.posts.BoardInfoManager;

public class HotGridFragment extends BaseBoardInfoGridFragment {
    @Override
    protected int getLayout() {
        return R.layout.fragment_boxes_menu;
    }

    @Override
    protected void initData() {
        mBoards.clear();
        mBoards.addAll(BoardInfoManager.getInstance().getHotBoards());
    }
}
