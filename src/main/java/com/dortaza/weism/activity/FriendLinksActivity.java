/*
 * Shows a pull-to-refresh list of friend links held in a FriendLinkBox, and opens a tapped link in
 * the browser. The first resume starts a refresh, and scrolling near the bottom starts an append.
 * Each request stores the sequence number the box returns in mPendingBoxSeq. The box answers
 * through onBoxPrepend or onBoxAppend, and only the answer matching the latest sequence number is
 * passed to showBox. showBox refreshes the list and records whether an error happened and when, so
 * the scroll handler can space out retries.
 */
package com.dortaza.weism.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.dortaza.weism.R;
import com.dortaza.weism.adapter.FriendLinksAdapter;
import com.dortaza.weism.controller.BaseBoxItemHolder;
import com.dortaza.weism.controller.BaseContentItemHolder;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.site.FriendLinkItem;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.Time;
import com.dortaza.weism.widget.PullToRefreshListView;

public class FriendLinksActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener,
        PullToRefreshListView.OnAppendListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, Box.OnBoxActionListener {

    private PullToRefreshListView mItemsView;

    FriendLinksAdapter mAdapter;

    FriendLinkItem.FriendLinkBox mBox;

    /**
     * Sequence number of the newest prepend or append request; a reply carrying any other number
     * is stale and is ignored.
     */
    long mPendingBoxSeq;

    /**
     * Time.now() value from the last showBox call, whatever the status; the scroll handler reads
     * it to space out retries after an error.
     */
    long mLastAppend;

    boolean mLoaded;

    /**
     * Set by showBox for every status except STATUS_OK.
     */
    boolean mErrored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendlinks);
        setActionBarTitle(R.string.square_friendlinks);

        mItemsView = (PullToRefreshListView) findViewById(R.id.all_items);
        mItemsView.setOnRefreshListener(this);
        mItemsView.setOnAppendListener(this);
        mItemsView.setOnScrollListener(this);
        mItemsView.setOnItemClickListener(this);

        mBox = new FriendLinkItem.FriendLinkBox();
        // The adapter is built over the box's own list, so loaded items show up after
        // notifyDataSetChanged without any copying.
        mAdapter = new FriendLinksAdapter(this, R.layout.friendlink,
                mBox.list());

        mItemsView.setAdapter(mAdapter);
        mPendingBoxSeq = 0;
        mLoaded = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only on the first resume; later resumes keep the items already shown.
        if (!mLoaded) {
            refresh();
            mLoaded = true;
        }
    }

    private void refresh() {
        mItemsView.prepareForRefresh();
        // Overwrites the pending sequence number, so the reply to an append still in flight will
        // no longer match and is dropped.
        mPendingBoxSeq = mBox.prepend(FriendLinksActivity.this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            return;
        }

        // Prevent too much error retry
        long elapsed = Time.now() - mLastAppend;
        // After an error, a new append is allowed only once more than 8000 Time.now() units have
        // passed since the last reply; with no error it is allowed at once.
        if (!mErrored || elapsed > 8000) {

            // Fires when the last visible row is within 15 of the adapter's count: with 100 rows,
            // reaching position 85 starts an append, unless the box reports it is at its end.
            if (view.getLastVisiblePosition() >= (view.getAdapter()
                    .getCount() - 15) && !mBox.isEnd()) {

                mItemsView.prepareForAppend();
                mItemsView.onAppend();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mItemsView) {
            FriendLinkItem item = getCurrentItem(view);
            if (item != null) {
                if (!TextUtils.isEmpty(item.url())) {
                    Intenter.startBrowser(this, item.url());
                }
            }
        }
    }

    @Override
    public void onBoxPrepend(long pid, Status s, Box box) {
        // Only the reply to the latest request updates the list view.
        if (pid == mPendingBoxSeq) {
            int message = showBox(s);
            mItemsView.onRefreshComplete(getString(R.string.refresh_time,
                    Time.fullFormat(Time.now())), message);
        }
    }

    @Override
    public void onBoxAppend(long pid, Status s, Box box) {
        if (pid == mPendingBoxSeq) {
            int message = showBox(s);
            mItemsView.onAppendComplete(box.isEnd(), message);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any reply that arrives after destruction carries an earlier sequence number and no
        // longer matches, so no view is touched.
        mPendingBoxSeq = -1;
    }

    public FriendLinkItem getCurrentItem(View v) {
        FriendLinkItem ret = null;
        if (v != null) {
            Object tag = v.getTag();
            if (tag instanceof BaseBoxItemHolder) {
                BaseContentItemHolder holder = (BaseContentItemHolder) v
                        .getTag();
                ListAdapter adapter = mItemsView.getAdapter();
                // The holder's position is shifted by the list's header count before the item is
                // looked up in the list view's adapter.
                ret = (FriendLinkItem) adapter.getItem(mItemsView
                        .getHeaderViewsCount() + holder.position());
            }
        }

        return ret;
    }

    private int showBox(Status s) {
        return showBox(s, true);
    }

    private int showBox(Status s, boolean notify) {
        // Only a successful load refreshes the adapter; on error the rows already shown stay as
        // they are.
        if (notify && s == Status.STATUS_OK) {
            mAdapter.notifyDataSetChanged();
        }

        int message = 0; // 0: no message
        mErrored = true;
        switch (s) {
            case STATUS_OK:
                mErrored = false;
                break;
            case STATUS_NOT_EXISTS:
                message = R.string.error_board_not_exist;
                break;
            case STATUS_NETWORK_ERR:
                message = R.string.error_net;
                break;
            default:
                message = R.string.error_unknown;
                break;
        }

        mLastAppend = Time.now();

        // The footer changes only on success: it is hidden once the box is at its end and visible
        // while more items can still be appended.
        if (message == 0) {
            if (mBox.isEnd()) {
                mItemsView.setFooterVisible(false);
            } else {
                mItemsView.setFooterVisible(true);
            }
        }

        // Returns 0 on success, or otherwise the string resource of the error, which the caller
        // passes to the list view's completion call.
        return message;
    }

    private void append() {
        mPendingBoxSeq = mBox.append(FriendLinksActivity.this);
    }

    @Override
    public void onAppend() {
        append();
    }

    @Override
    public void onRefresh() {
        refresh();
    }
}
