package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;

import com.dortaza.weism.controller.AllHotBoardHolder;
import com.dortaza.weism.controller.BaseBoxItemHolder;
import com.dortaza.weism.data.posts.AllHotBoardItem;

import java.util.List;

/**
 * Adapter for the "all tops" page: one collapsible row per section, each listing its hot posts.
 */
public class AllHotBoardsAdapter extends BaseBoxItemAdapter<AllHotBoardItem> {

    public AllHotBoardsAdapter(Context context, int viewResourceId,
                               @SuppressWarnings("rawtypes") List items) {
        super(context, viewResourceId, items);
    }

    @Override
    protected BaseBoxItemHolder createHolder(View view, int position) {
        return new AllHotBoardHolder(view);
    }
}
