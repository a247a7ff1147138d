/*
 * Shows saved post drafts as list rows, each bound through a PostDraftItemHolder kept in the row's
 * tag. getView inflates a row only when no recycled view is supplied. On every call it gives the
 * holder its position and then fills it from the draft at that position.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dortaza.weism.controller.PostDraftItemHolder;
import com.dortaza.weism.data.posts.PostItem;

import java.util.List;

public class PostDraftListAdapter extends BaseAdapter {
	private static final String TAG = BaseBoxItemAdapter.class.getSimpleName();

    private List<PostItem> mItems;

    private Context mContext;
    private LayoutInflater mInflater;

    private int mViewResourceId;

    public PostDraftListAdapter(Context context, int viewResourceId,
                                List<PostItem> items) {

        mItems = items;
        mContext = context;
        mViewResourceId = viewResourceId;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Positions double as ids, so an id stays valid only while the list is unchanged.
        return (long) position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PostItem data = mItems.get(position);
        PostDraftItemHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mViewResourceId, null);
            holder = new PostDraftItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PostDraftItemHolder)convertView.getTag();
        }

        // Updated on every call, recycled rows included, because a reused holder may still carry
        // the index of the row it showed before.
        holder.setPosition(position);

        holder.fill(data, convertView, mContext);

        return convertView;
    }

}
