package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dortaza.weism.data.content.Attach;
import com.dortaza.weism.util.ViewUtils;

import java.util.List;

/**
 * Lists a content item's attachments, each as a clickable "name(size)" link to the attachment.
 * The row layout must be a TextView.
 */
public class AttachesListAdapter extends ArrayAdapter<Attach> {

    public AttachesListAdapter(Context context, int viewResourceId, List<Attach> attaches) {
        super(context, viewResourceId, attaches);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        ViewUtils.setHtml(view, getItem(position).getHref(), true);
        return view;
    }
}
