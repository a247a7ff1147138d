/*
 * Base adapter for lists of Reply items, extended for example by the hot-board post list. The mode
 * given at construction is stored once and passed to every ReplyItemHolder created, so all rows of
 * one adapter render in the same mode.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;

import com.dortaza.weism.controller.BaseContentItemHolder;
import com.dortaza.weism.controller.ReplyItemHolder;
import com.dortaza.weism.data.messages.Reply;

import java.util.List;

public class RepliesListAdapter<T extends Reply> extends
		BaseContentItemAdapter<T> {

    ReplyItemHolder.Mode mMode;

	public RepliesListAdapter(Context context, int viewResourceId, List<T> items,
			ReplyItemHolder.Mode mode) {
		this(context, new int[] { viewResourceId }, items, mode);
	}

	public RepliesListAdapter(Context context, int[] viewResourceIds,
                              List<T> items, ReplyItemHolder.Mode mode) {
		super(context, viewResourceIds, items);
        mMode = mode;
	}

    @Override
	protected BaseContentItemHolder createHolder(View view, int position) {
		return new ReplyItemHolder(view, mMode);
	}


}
