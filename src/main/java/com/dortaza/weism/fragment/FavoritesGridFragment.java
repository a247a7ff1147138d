/*
 * Shows the favorite boards as a grid, with a text field that autocompletes against the full board
 * list. Guests get no favorites loaded and see a guest-specific empty message. A board can be
 * opened in two ways: by picking it from the dropdown, or by pressing Enter on the typed text.
 * Either way onSelected turns the BoardInfo into a Box through BoardManager, hands it to mListener
 * and hides the keyboard. The grid's sort order comes from two preferences.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.adapter.BoardInfoAutoCompleteTextAdapter;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.util.ViewUtils;

import java.util.List;

public class FavoritesGridFragment extends BoardsGridFragment implements View.OnKeyListener {

    private AutoCompleteTextView mFilterBoardView;
    private BoardInfoAutoCompleteTextAdapter mAllBoardsAdapter;

    @Override
    protected int getLayout() {
        return R.layout.fragment_favorites_menu;
    }

    @Override
    protected BoardInfo getRoot() {
        return BoardInfo.getRootFavBoardInfo();
    }

    @Override
    protected void initData() {
        // Guests skip loading entirely, so the grid stays empty and getEmptyString supplies the
        // guest message instead of the default one.
        if (!UserManager.getInstance().isGuest()) {
            super.initData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mFilterBoardView = (AutoCompleteTextView) v.findViewById(R.id.menu_board_filter);
        mFilterBoardView.setOnKeyListener(this);
        mFilterBoardView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mAllBoardsAdapter, which is set only once the board list
                // callback below has run and attached it to the field.
                BoardInfo boardInfo = mAllBoardsAdapter.getItem(position);
                onSelected(boardInfo);
            }
        });
        // The dropdown adapter is built inside the callback, so the filter field has no
        // suggestions until the board list arrives.
        BoardInfoManager.getInstance().getBoards(new BoardInfoManager.BoardInfosUpdateListener() {
            @Override
            public void onInfoUpdated(Status status, List<BoardInfo> infos) {
                mAllBoardsAdapter = new BoardInfoAutoCompleteTextAdapter(getActivity(),
                        R.layout.simple_dropdown_item_1line, infos);
                mFilterBoardView.setAdapter(mAllBoardsAdapter);
            }
        });
        mItemsView.getEmptyView();
        return v;
    }

    @Override
    protected String getEmptyString() {
        if (UserManager.getInstance().isGuest()) {
            return getString(R.string.error_guest_no_content);
        } else {
            return super.getEmptyString();
        }
    }

    @Override
    protected void setOrder() {
        if (mFilterableAdapter != null) {
            // Order code: 0 when the online-order preference is set, else 1 when English names are
            // preferred, else 2. For example, online order off and English names on gives 1.
            mFilterableAdapter.setOrder(App.preferences().getFavOnlineOrder() ? 0
                    : App.preferences().getUseEnglishName() ? 1 : 2);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        if (v == mFilterBoardView &&
                keyCode == KeyEvent.KEYCODE_ENTER &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the text before the first space is used as the board name, so "abc def" yields
            // "abc". Text that is empty or starts with a space yields "" and is rejected below.
            String board = mFilterBoardView.getText().toString().split(" ")[0];
            if (!TextUtils.isEmpty(board)) {
                // The lookup creates a BoardInfo for names it doesn't know, so any typed name can
                // be opened.
                BoardInfo info = BoardInfoManager.getInstance().getOrCreateBoardInfo(board);
                onSelected(info);
                ret = true;
            }
        }
        // The key is reported as consumed only when a board was opened; all other keys fall
        // through to default handling.
        return ret;
    }

    /**
     * Shared by the dropdown click and the Enter key; the box is always opened at position 0.
     */
    private void onSelected(BoardInfo info) {
        Box box = BoardManager.getInstance().getBoard(info);
        mListener.onBoxSelected(box, 0);
        ViewUtils.hideInput(mFilterBoardView);
    }

}
