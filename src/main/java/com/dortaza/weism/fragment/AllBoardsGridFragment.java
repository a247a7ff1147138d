/*
 * Grid of every board, loaded through BoardInfoManager.fetchBoards, with a text field that filters
 * the grid as the user types and opens the typed board name directly on Enter. The first load does
 * not request a refresh, while the refresh button and pull-to-refresh both ask for a refreshed
 * fetch. Results are copied into the inherited mBoards list and pushed to the grid through
 * notifyDataSetChanged, which also reapplies the name order.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.util.ViewUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;

public class AllBoardsGridFragment extends BaseBoardInfoGridFragment implements View.OnClickListener, View.OnKeyListener {
    private EditText mFilterBoardView;

    @Override
    protected int getLayout() {
        return R.layout.fragment_allboards_menu;
    }

    @Override
    protected void initData() {
        initData(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mFilterBoardView = (EditText) view.findViewById(R.id.menu_board_filter);
        // mFilterableAdapter is already set here, because super.onCreateView assigns it before
        // returning.
        mFilterBoardView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                mFilterableAdapter.getFilter().filter(charSequence);
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mFilterBoardView.setOnKeyListener(this);
        view.findViewById(R.id.menu_board_refresh).setOnClickListener(this);
        return view;
    }

    @Override
    protected void setOrder() {
        // The order code is 1 when the English-name preference is on and 2 otherwise; it is
        // applied only once the adapter exists.
        if (mFilterableAdapter != null)
            mFilterableAdapter.setOrder(App.preferences().getUseEnglishName() ? 1 : 2);
    }

    private void initData(boolean refresh) {
        BoardInfoManager.getInstance().fetchBoards(new BoardInfoManager.BoardInfosUpdateListener() {
            @Override
            public void onInfoUpdated(Status status, List<BoardInfo> infos) {
                // The fetch answers through a callback, so a result that arrives after the
                // fragment has left its activity is dropped, and the pull-to-refresh spinner is
                // left untouched.
                if (getActivity() != null) {
                    bindBoards(status, infos);
                    mPullToRefreshView.onRefreshComplete();
                }
            }
        }, refresh);
    }

    private void bindBoards(Status status, List<BoardInfo> items) {
        // An OK status with an empty list is not shown as empty: it falls through to the
        // unknown-error message, and the previous boards stay on screen.
        if (status == Status.STATUS_OK && items.size() > 0) {
            mBoards.clear();
            mBoards.addAll(items);
            notifyDataSetChanged();
        }
        else if (status == Status.STATUS_NETWORK_ERR)
            showError(R.string.error_net2);
        else
            showError(R.string.error_unknown);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_board_refresh:
                initData(true);
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        initData(true);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the key-down of Enter on the filter field counts, so the matching key-up does not
        // open the board a second time.
        if (v == mFilterBoardView && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() ==
                KeyEvent.ACTION_DOWN) {
            String board = mFilterBoardView.getText().toString();
            if (!TextUtils.isEmpty(board)) {
                // The typed name need not be in the grid, since getOrCreateBoardInfo supplies an
                // info for any non-empty text; position 0 is passed because the board was not
                // picked from the grid.
                BoardInfo info = BoardInfoManager.getInstance().getOrCreateBoardInfo(board);
                Box box = BoardManager.getInstance().getBoard(info);
                mListener.onBoxSelected(box, 0);
                ViewUtils.hideInput(mFilterBoardView);
                handled = true;
            }
        }
        // Returning false for every other key leaves normal typing to the EditText.
        return handled;
    }

}
