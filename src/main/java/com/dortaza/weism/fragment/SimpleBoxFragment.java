/*
 * A plain BaseBoxFragment with the simple box layout; it loads nothing on first start, and
 * newInstance gives it an empty argument bundle.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;

import com.dortaza.weism.R;

public class SimpleBoxFragment extends BaseBoxFragment {

    public static SimpleBoxFragment newInstance() {
        SimpleBoxFragment f = new SimpleBoxFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_simple_box;
    }

    /**
     * Left empty, so no box is loaded here. SysBoardFragment overrides it to load its board.
     */
    @Override
    protected void onFirstStart() {

    }

}
