package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.GlobalBoxRegistry;

import java.util.List;

/**
 * Box rows for a horizontal strip of tabs. Each row is tagged with its box's global id, which is
 * how the strip finds the tab to mark selected.
 */
public class HorizontalBoxListAdapter extends BoxListAdapter {

    public HorizontalBoxListAdapter(Context context, int viewResourceId, List<Box> boxes) {
        super(context, viewResourceId, boxes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setTag(GlobalBoxRegistry.getGlobalId(getItem(position)));
        return view;
    }
}
