/*
 * A preference screen filled from the square tab XML, shown inside the layout from getLayout, with
 * an options menu, and kept across configuration changes.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;

import com.dortaza.weism.R;
import com.dortaza.weism.preference.PreferenceFragment;

public class SquareFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        addPreferencesFromResource(R.xml.tab_square);
    }

    @Override
    protected int getLayout() {
        return R.layout.tab_square;
    }
}
