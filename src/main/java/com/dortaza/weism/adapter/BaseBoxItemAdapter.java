package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dortaza.weism.controller.BaseBoxItemHolder;
import com.dortaza.weism.data.basic.BaseBoxItem;

import java.util.List;

/**
 * Adapter for box items, one holder per row, reused through the view tag. The layout of a row is
 * picked by its view type from the layout ids given.
 */
public abstract class BaseBoxItemAdapter<T extends BaseBoxItem> extends BaseAdapter {
    private static final String TAG = BaseBoxItemAdapter.class.getSimpleName();

    private List<T> mItems;

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Indexed by view type, so there must be one id per type.
     */
    private int[] mViewResourceIds;

    public BaseBoxItemAdapter(Context context, int viewResourceId, List<T> items) {
        this(context, new int[]{viewResourceId}, items);
    }

    public BaseBoxItemAdapter(Context context, int[] viewResourceIds, List<T> items) {
        mItems = items;
        mContext = context;
        mViewResourceIds = viewResourceIds;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across list changes.
        return (long) position;
    }

    protected abstract BaseBoxItemHolder createHolder(View view, int position);

    /**
     * Level the rows are loaded to; items are shown with their id and title by default.
     */
    protected int getTargetLevel() {
        return BaseBoxItem.LEVEL_TITLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T data = getItem(position);
        BaseBoxItemHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mViewResourceIds[getItemViewType(position)], parent,
                    false);
            holder = createHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (BaseBoxItemHolder) convertView.getTag();
        }

        // The position is set before fill, so a recycled row never fills with its previous
        // position.
        holder.setPosition(position);

        holder.fill(data, convertView, mContext, getTargetLevel());

        return convertView;
    }
}
