/*
 * Fills the box grid with every info box, then appends the "goto_draft" box as the last entry.
 */
package com.dortaza.weism.fragment;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.data.misc.GotoManager;

public class InfoBoxesGridFragment extends BaseBoxGridFragment {
    @Override
    protected int getLayout() {
        return R.layout.fragment_boxes_menu;
    }

    @Override
    protected void initData() {
        mBoxes.clear();
        mBoxes.addAll(InfoBoxManager.getInstance().getBoxes());
        mBoxes.add(GotoManager.getInstance().getBox("goto_draft"));
    }
}
