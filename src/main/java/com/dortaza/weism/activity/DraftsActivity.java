/*
 * Lists the draft PostItems kept by SendManager. On each resume the screen registers as a watcher,
 * and SendManager pushes full lists through onItemsChanged, which refills the list the adapter
 * shares. Tapping a draft that is not sending reopens it in ComposeActivity. Context menu actions
 * go through PostDraftContextMenuController, which finds the row's item through getCurrentItem and
 * reports back through onItemActionDone. Clear all asks first, then clears SendManager.
 */
package com.dortaza.weism.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.dortaza.weism.R;
import com.dortaza.weism.adapter.PostDraftListAdapter;
import com.dortaza.weism.controller.ItemContextMenuProvider;
import com.dortaza.weism.controller.PostDraftContextMenuController;
import com.dortaza.weism.controller.PostDraftItemHolder;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;
import com.dortaza.weism.data.smth.SendManager.PostItemsWatcher;
import com.dortaza.weism.data.smth.SendManager.PostStatus;

import java.util.ArrayList;
import java.util.List;

public class DraftsActivity extends BaseActivity implements ItemContextMenuProvider, OnItemClickListener, View.OnClickListener, PostItemsWatcher {
    private static final String TAG = DraftsActivity.class.getSimpleName();

    public static void start(Context context) {
        context.startActivity(new Intent(context, DraftsActivity.class));
    }

    private ListView mItemsView;
    private PostDraftContextMenuController mMenuItemController;

    private PostDraftListAdapter mAdapter;
    /**
     * The same list object is handed to the adapter, so it must be changed in place, never
     * replaced.
     */
    private List<PostItem> mPostItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drafts);

        mItemsView = (ListView) findViewById(R.id.all_items);
        mItemsView.setOnItemClickListener(this);
        registerForContextMenu(mItemsView);
        mMenuItemController = new PostDraftContextMenuController(this, this);

        mPostItems = new ArrayList<PostItem>();
        mAdapter = new PostDraftListAdapter(this, R.layout.draft, mPostItems);
        mItemsView.setAdapter(mAdapter);
        mLoaded = false;
        findViewById(R.id.draft_clearall).setOnClickListener(this);
        setActionBarTitle(R.string.more_data_manager_draft);
    }

    /**
     * Only the first resume after creation passes true to addWatcher; later resumes pass false.
     */
    private boolean mLoaded;

    @Override
    protected void onResume() {
        super.onResume();
        if (mLoaded) {
            SendManager.getInstance().addWatcher(this, false);
        } else {
            SendManager.getInstance().addWatcher(this, true);
            mLoaded = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        if (v == mItemsView) {
            mMenuItemController.onCreateContextMenu(getMenuInflater(), menu, v, menuInfo);
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public PostItem getCurrentItem(View view) {
        PostItem item = null;
        if (view != null && view.getTag() instanceof PostDraftItemHolder) {
            PostDraftItemHolder holder = (PostDraftItemHolder) view.getTag();
            item = (PostItem) mAdapter.getItem(mItemsView.getHeaderViewsCount() + holder.position());
        }
        return item;
    }

    @Override
    public void onItemActionDone(int menu, View view, Object item, Status status) {
        // Only the delete result is reported to the user, as a message; a send reports nothing
        // here.
        switch (menu) {
            case R.id.menu_task_delete:
                if (status == Status.STATUS_OK) {
                    showError(R.string.delete_ok);
                } else {
                    showError(R.string.delete_fail);
                }
                break;
            case R.id.menu_task_send:
                if (status == Status.STATUS_OK) {

                }
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (mMenuItemController.onContextItemSelected(item)) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mItemsView) {
            PostItem item = (PostItem) mAdapter.getItem(position);
            // A draft that is being sent cannot be reopened for editing.
            if (item.status != PostStatus.SENDING)
                ComposeActivity.startComposeItem(this, item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.draft_clearall:
                // The confirmation appears only when there is at least one draft.
                if (mAdapter.getCount() > 0) {
                    createDialog(R.string.draft_clear_hint, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SendManager.getInstance().clear();
                        }
                    }).show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemsChanged(final List<PostItem> items) {
        // The list shared with the adapter is refilled in place. The refill and the change notice
        // go to the UI thread because this callback may arrive on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPostItems.clear();
                mPostItems.addAll(items);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemChanged(final PostItem item) {
        // Only redraws the rows; unlike onItemsChanged, the shared list is not refilled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

}
