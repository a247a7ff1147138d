/*
 * Base grid of Box entries held in mBoxes; subclasses fill that list, and the inherited
 * notifyDataSetChanged redraws it. A tap passes the Box at the tapped position straight to the
 * host activity and marks the cell selected.
 */
package com.dortaza.weism.fragment;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dortaza.weism.R;
import com.dortaza.weism.adapter.BoxListAdapter;
import com.dortaza.weism.data.basic.Box;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBoxGridFragment extends BaseMenuFragment {
    protected List<Box> mBoxes = new ArrayList<Box>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate makes a fresh list before onCreateView builds the adapter, so the adapter
        // is bound to this list, and anything added to the field's first list is discarded.
        mBoxes = new ArrayList<Box>();
    }

    @Override
    protected BaseAdapter getAdapter() {
        return new BoxListAdapter(getActivity(), R.layout.simple_board_info, mBoxes) {
            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                if (observer != null)
                    super.unregisterDataSetObserver(observer);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Same alternating pattern as the board-info grid: position 6 has x 0 and y 1, so
                // it gets bg_2.
                int x = position % 4 % 2;
                int y = position / 4 % 2;
                view.setBackgroundResource(x==y?R.drawable.board_menu_item_bg:R.drawable.board_menu_item_bg_2);
                return view;
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mItemsView) {
            // This indexes mBoxes directly, so the grid's positions must match this list one to
            // one.
            Box box = mBoxes.get(position);
            mListener.onBoxSelected(box, position);
            view.setSelected(true);
        }
    }
}
