package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaza.weism.data.posts.BoardInfo;

import java.util.List;

/**
 * Board grid adapter: each cell is a TextView with the board's simple name, which follows the
 * English-name preference.
 */
public class BoardInfoAutoCompleteSimpleTextAdapter extends BoardInfoAutoCompleteTextAdapter {

    public BoardInfoAutoCompleteSimpleTextAdapter(Context context, int textViewResourceId,
                                                  List<BoardInfo> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getSimpleName());
        return view;
    }
}
