/*
 * Lets a context-menu controller look up the item behind a row and report a finished action.
 */
package com.dortaza.weism.controller;

import android.view.View;

import com.dortaza.weism.data.basic.Status;

public interface ItemContextMenuProvider {

	public void onItemActionDone(int action_id, View itemView,
			Object currentItem, Status cachedStatus);

	public Object getCurrentItem(View selectedItemView);
}
