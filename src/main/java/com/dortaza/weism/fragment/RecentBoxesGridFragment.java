/*
 * Shows a grid of the user's recent boards from UserManager and reloads that list before each
 * base-class refresh, so the grid always reflects the current recent boards.
 */
package com.dortaza.weism.fragment;

import com.dortaza.weism.R;
import com.dortaza.weism.data.user.UserManager;

public class RecentBoxesGridFragment extends BaseBoxGridFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_boxes_menu;
    }

    @Override
    protected void initData() {
        mBoxes.clear();
        mBoxes.addAll(UserManager.getInstance().getRecentBoards());
    }

    @Override
    public void notifyDataSetChanged() {
        initData();
        super.notifyDataSetChanged();
    }
}
