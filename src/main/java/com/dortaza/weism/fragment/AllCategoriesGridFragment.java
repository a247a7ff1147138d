/*
 * Board grid rooted at the categories node from BoardInfoManager, using the boards-menu layout;
 * loading and tap handling are left to BoardsGridFragment.
 */
package com.dortaza.weism.fragment;

import com.dortaza.weism.R;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;

public class AllCategoriesGridFragment extends BoardsGridFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_boards_menu;
    }

    @Override
    protected BoardInfo getRoot() {
        return BoardInfoManager.getInstance().getCategoriesRoot();
    }
}
