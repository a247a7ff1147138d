package com.dortaza.weism.adapter;

import android.content.Context;

import com.dortaza.weism.App;
import com.dortaza.weism.controller.ReplyItemHolder;
import com.dortaza.weism.data.posts.Post;

import java.util.List;

/**
 * Adapter for a board's posts. Rows are loaded in full only when board preload is on; otherwise
 * they stay compact until opened.
 */
public class BoardPostsAdapter extends RepliesListAdapter<Post> {

    public BoardPostsAdapter(Context context, int[] viewResourceIds,
                             @SuppressWarnings("rawtypes") List items, ReplyItemHolder.Mode mode) {
        super(context, viewResourceIds, items, mode);
    }

    /**
     * The level is 3 when board preload is on and 2 otherwise.
     */
    @Override
    protected int getTargetLevel() {
        if (App.preferences().getPreloadBoard()) {
            return 3;
        } else {
            return 2;
        }
    }
}
