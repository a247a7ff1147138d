/*
 * Lists Refer items with the shared content-item adapter and its default holder, with one view
 * type for every row. The target level given to the base adapter is 3 when the refer-preload
 * preference is on and 2 when it is off.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;

import com.dortaza.weism.App;
import com.dortaza.weism.controller.BaseContentItemHolder;
import com.dortaza.weism.data.messages.Refer;

import java.util.List;

public class ReferListAdapter extends BaseContentItemAdapter<Refer> {

	private static final int TYPE_REFER = 0;
	private static final int TYPE_COUNT = 1;

	public ReferListAdapter(Context context, int viewResourceId,
			@SuppressWarnings("rawtypes") List items) {
		// Wraps the single layout id in an array for the array-based constructor.
		this(context, new int[] { viewResourceId }, items);
	}

	public ReferListAdapter(Context context, int[] viewResourceIds,
                            @SuppressWarnings("rawtypes") List items) {
		super(context, viewResourceIds, items);

	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_REFER;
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
		if (App.preferences().getPreloadRefer()) {
			return 3;
		} else {
			return 2;
		}
	}
}
