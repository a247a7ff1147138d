/*
 * Lists hot-board posts with reply-style holders in the mode that also shows the board. One
 * preference, whether hot-board content is preloaded, drives both the row view type and the target
 * level given to the base adapter, so both change together when it flips.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;

import com.dortaza.weism.App;
import com.dortaza.weism.controller.BaseContentItemHolder;
import com.dortaza.weism.controller.ReplyItemHolder;
import com.dortaza.weism.data.posts.Post;

import java.util.List;

public class HotBoardPostsAdapter extends RepliesListAdapter<Post> {

    private static final int TYPE_POST = 0;
    private static final int TYPE_POST_TITLE = 1;
    private static final int TYPE_COUNT = 2;

    public HotBoardPostsAdapter(Context context, int viewResourceId,
                                @SuppressWarnings("rawtypes") List items) {
        // A single layout id is wrapped in a one-element array and passed to the array
        // constructor.
        this(context, new int[]{viewResourceId}, items);
    }

    public HotBoardPostsAdapter(Context context, int[] viewResourceIds,
                                @SuppressWarnings("rawtypes") List items) {
        super(context, viewResourceIds, items, ReplyItemHolder.Mode.POST_WITH_BOARD);

    }

    /**
     * Every row gets the same type at any moment: 0 with preloading on, 1 with it off. Declaring
     * two types keeps recycled views of the previous type apart after the preference changes.
     */
    @Override
    public int getItemViewType(int position) {
        if (App.preferences().getPreloadHotBoard()) {
            return TYPE_POST;
        } else {
            return TYPE_POST_TITLE;
        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    protected BaseContentItemHolder createHolder(View view, int position) {
        return super.createHolder(view, position);
    }

    @Override
    protected int getTargetLevel() {
        if (App.preferences().getPreloadHotBoard()) {
            return 3;
        } else {
            return 2;
        }
    }
}
