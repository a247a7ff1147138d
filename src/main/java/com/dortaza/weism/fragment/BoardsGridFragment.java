/*
 * Shows a grid of board entries and moves through folders with a stack. initData pushes the
 * subclass's getRoot(), tapping a folder or favorites entry pushes it, and the up button pops.
 * Each push or pop clears the shown boards and fetches the new top's children with this fragment
 * as listener. onInfoUpdated ignores results for any entry but the top, fills mBoards and reports
 * failed statuses as errors. Pull-to-refresh forces a reload of the top entry.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

abstract public class BoardsGridFragment extends BaseBoardInfoGridFragment implements BoardInfoManager.BoardInfoUpdateListener {
    private TextView mMenuUp;

    /**
     * Navigation stack whose last element is the folder on screen; pop never removes the first
     * element, the root.
     */
    private List<BoardInfo> mNavs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNavs = new ArrayList<BoardInfo>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mMenuUp = (TextView) v.findViewById(R.id.menu_up);
        mMenuUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        mMenuUp.setVisibility(View.GONE);
        updateTitle();

        return v;
    }

    @Override
    protected void initData() {
        push(getRoot());
    }

    private void updateFromInfo(BoardInfo info) {
        mBoards.clear();
        for (BoardInfo i : info.getChildren()) {
            mBoards.add(i);
        }
    }

    @Override
    public void onInfoUpdated(Status status, BoardInfo info) {
        // Responses for a folder that is no longer on top of the stack are ignored.
        if (info != null && !info.equals(mNavs.get(mNavs.size() - 1).board)) {
            return;
        }
        // Ends the pull indicator before the status check, so it also stops on errors.
        mPullToRefreshView.onRefreshComplete();
        if (status == Status.STATUS_OK) {
            updateFromInfo(info);
            notifyDataSetChanged();
        }
        // 0 stands for no error; each failed status maps to its own message.
        int error = 0;
        switch (status) {
            case STATUS_OK:
                break;
            case STATUS_NETWORK_ERR:
                error = R.string.error_net;
                break;
            case STATUS_NOT_EXISTS:
                error = R.string.error_board_not_exist;
                break;
            case STATUS_SITE_FULL:
                error = R.string.error_site_full;
                break;
            default:
                error = R.string.error_unknown;
                break;
        }
        if (error != 0) {
            showError(error);
        }
    }

    private void updateTitle() {
        // Up is shown only when there is at least one folder above the root.
        if (mNavs.size() > 1) {
            mMenuUp.setVisibility(View.VISIBLE);
        } else {
            mMenuUp.setVisibility(View.GONE);
        }
    }

    private void refresh() {
        BoardInfo info = mNavs.get(mNavs.size() - 1);
        startLoading(info, true);
    }

    protected abstract BoardInfo getRoot();

    private void startLoading(BoardInfo info, boolean force) {
        BoardInfoManager.getInstance().fetchChildren(info.board, this, force);
    }

    public void pop() {
        if (mNavs.size() <= 1) {
            return;
        }
        // The grid is cleared before loading, so the children of the folder left behind are not
        // shown while the parent loads.
        mBoards.clear();
        notifyDataSetChanged();
        mNavs.remove(mNavs.size() - 1);
        BoardInfo info = mNavs.get(mNavs.size() - 1);
        updateTitle();
        startLoading(info, false);
    }

    private void push(BoardInfo info) {
        mBoards.clear();
        notifyDataSetChanged();
        mNavs.add(info);
        updateTitle();
        startLoading(info, false);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position is used directly on the filterable adapter, so it indexes the filtered
        // entries.
        BoardInfo info = mFilterableAdapter.getItem(position);
        switch (info.type) {
            case TYPE_DIR:
            case TYPE_FAV:
                push(info);
                break;
            default:
                super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        refresh();
    }
}
