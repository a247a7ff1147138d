/*
 * Builds and handles the long-press menu for draft posts. A selected menu item is mapped to its
 * row view, and the provider turns that view into the current item. Send or delete is then handed
 * to SendManager, with the send call also getting the stored Context.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.dortaza.weism.R;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;

public class PostDraftContextMenuController {

	private final static String TAG = PostDraftContextMenuController.class
			.getSimpleName();
	private Context mContext;
	private ItemContextMenuProvider mProvider;

	public PostDraftContextMenuController(Context context,
			ItemContextMenuProvider provider) {
		mContext = context;
		mProvider = provider;
	}

	public void onCreateContextMenu(MenuInflater inflater, ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Nothing is added when menuInfo is null, so no menu appears.
		if (info != null) {
			inflater.inflate(R.menu.draft, menu);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		View view = info.targetView;
		return onContextItemSelected(view, item.getItemId());
	}

	/**
	 * Returns false when the provider has no item for the view, or when the id is neither send nor
	 * delete, so the caller can pass the event on. Otherwise the item is cast to PostItem.
	 */
	public boolean onContextItemSelected(View view, int menu) {
		boolean handled = false;
		Object currentItem = mProvider.getCurrentItem(view);
		if (currentItem == null) {
			return handled;
		}
		PostItem item = (PostItem) currentItem;
		switch (menu) {
		case R.id.menu_task_send:
			SendManager.getInstance().send(mContext, item);
			handled = true;
			break;
		case R.id.menu_task_delete:
			SendManager.getInstance().remove(item);
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}
}
