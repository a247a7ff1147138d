package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;

import com.dortaza.weism.controller.BaseContentItemHolder;
import com.dortaza.weism.data.basic.BaseContentItem;

import java.util.List;

/**
 * Adapter for content items (posts, replies, mails, refers, messages, links). Rows get the base
 * content holder unless a subclass makes its own, and are loaded up to the full content.
 */
public class BaseContentItemAdapter<T extends BaseContentItem> extends BaseBoxItemAdapter<T> {

    public BaseContentItemAdapter(Context context, int viewResourceId, List<T> items) {
        this(context, new int[]{viewResourceId}, items);
    }

    public BaseContentItemAdapter(Context context, int[] viewResourceIds, List<T> items) {
        super(context, viewResourceIds, items);
    }

    @Override
    protected BaseContentItemHolder createHolder(View view, int position) {
        return new BaseContentItemHolder(view);
    }

    @Override
    protected int getTargetLevel() {
        return BaseContentItem.LEVEL_CONTENT;
    }
}
