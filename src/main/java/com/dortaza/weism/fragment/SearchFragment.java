/*
 * Runs post searches from a keyword field and an advanced panel that holds board and user fields,
 * option checkboxes and an interval spinner. The arguments from newInstance preset the fields and
 * choose the starting mode in initMode, and onFirstStart searches at once when a keyword was
 * passed in. A search reads the fields in doSearch and validates them by mode. handleSearch then
 * builds a TitleSearchBox or a SearchBox and hands it to switchBox. Board suggestions come from
 * BoardInfoManager, and user suggestions come from UserManager while the fragment is resumed. When
 * a search that is not a title search fails, onBoxPrepend offers to switch to title search.
 */
package com.dortaza.weism.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.adapter.BoardInfoAutoCompleteTextAdapter;
import com.dortaza.weism.adapter.UserInfoAutoCompleteTextAdapter;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.SearchBox;
import com.dortaza.weism.data.posts.TitleSearchBox;
import com.dortaza.weism.data.user.User;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseBoxFragment implements
        View.OnClickListener, View.OnKeyListener, UserManager.OnFriendsUpdatedListener,
        CompoundButton.OnCheckedChangeListener {

    static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in initMode.
     */
    private static final String EXTRA_BOARD = "extra_board";

    private static final String EXTRA_USER = "extra_user";

    private static final String EXTRA_KEYWORD = "extra_keyword";

    // Search Mode
    // The simple search mode without options.
    static final int MODE_NORMAL = 0;

    // The advanced search mode with options
    static final int MODE_ADVANCE = 1;

    /**
     * Holds MODE_NORMAL or MODE_ADVANCE. setMode only updates the views, so each assignment to
     * this field is followed by a setMode call.
     */
    private int mMode;

    private ImageView mModeButton;

    private ImageView mSearchButton;

    /**
     * Visible only in MODE_ADVANCE; setMode toggles it.
     */
    private View mAdvancePanel;

    // Normal Search
    AutoCompleteTextView mKeywordView;

    // Advanced Search
    AutoCompleteTextView mBoardView;

    AutoCompleteTextView mUserView;

    CheckBox mThreadOption;

    CheckBox mTitleOption;

    CheckBox mAttachmentOption;

    Spinner mIntervalOption;

    /**
     * Built in onCreateView. The number of each entry goes to TitleSearchBox, and entry 1 (365) is
     * the fallback when the spinner has nothing selected.
     */
    Interval[] mIntervals;

    // mPreKeyword used when search from another activity
    String mPreKeyword;

    /**
     * Any argument may be null or empty. A non-empty board or user starts the fragment in advanced
     * mode, and a non-empty keyword makes onFirstStart search straight away.
     */
    public static SearchFragment newInstance(String board, String user,
            String keyword) {
        SearchFragment f = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_BOARD, board);
        args.putString(EXTRA_USER, user);
        args.putString(EXTRA_KEYWORD, keyword);
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_search;
    }

    /**
     * mPreKeyword is cleared before searching, so a later call finds it empty and does not search
     * again.
     */
    @Override
    protected void onFirstStart() {
        if (!TextUtils.isEmpty(mPreKeyword)) {
            mPreKeyword = null;
            // Focus to show the keyboard.
            mKeywordView.requestFocus();
            // Trigger the Search
            doSearch();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mModeButton = (ImageView) view.findViewById(R.id.menu_search_mode);
        mModeButton.setOnClickListener(this);

        mUserView = (AutoCompleteTextView) view
                .findViewById(R.id.menu_search_user);
        mUserView.setOnKeyListener(this);

        mBoardView = (AutoCompleteTextView) view
                .findViewById(R.id.menu_search_board);
        mBoardView.setOnKeyListener(this);

        // Load BoardInfos
        BoardInfoManager manager = BoardInfoManager.getInstance();
        // The board list arrives through a listener, and mBoardView gets its adapter only when
        // onInfoUpdated runs.
        manager.getBoards(new BoardInfoManager.BoardInfosUpdateListener() {
            @Override
            public void onInfoUpdated(Status status, List<BoardInfo> mData) {
                ArrayAdapter<BoardInfo> boardAdapter = new BoardInfoAutoCompleteTextAdapter(
                        getActivity(), R.layout.simple_dropdown_item_1line,
                        mData);
                mBoardView.setAdapter(boardAdapter);
            }
        });

        mKeywordView = (AutoCompleteTextView) view
                .findViewById(R.id.menu_search_keyword);
        mKeywordView.setOnKeyListener(this);

        mSearchButton = (ImageView) view.findViewById(R.id.menu_search_search);
        mSearchButton.setOnClickListener(this);

        mAdvancePanel = view.findViewById(R.id.search_advance_panel);

        // The spinner shows each entry's toString, which is its description.
        mIntervals = new Interval[] {
                new Interval(90, getString(R.string.search_option_months)),
                new Interval(365, getString(R.string.search_option_year)),
                new Interval(9999, getString(R.string.search_option_all)) };
        mIntervalOption = (Spinner) view
                .findViewById(R.id.search_option_interval);
        // Stays hidden until the title option is checked; onCheckedChanged toggles it.
        mIntervalOption.setVisibility(View.GONE);
        ArrayAdapter<Interval> intervalAdapter = new ArrayAdapter<Interval>(
                getActivity(), R.layout.simple_spinner_item_dark, mIntervals);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mIntervalOption.setAdapter(intervalAdapter);

        mThreadOption = (CheckBox) view.findViewById(R.id.search_option_thread);
        mTitleOption = (CheckBox) view.findViewById(R.id.search_option_title);
        mAttachmentOption = (CheckBox) view
                .findViewById(R.id.search_option_attachment);

        // The listener is attached before setChecked. With a saved preference of true, the thread
        // option is checked too and the interval spinner is shown.
        mTitleOption.setOnCheckedChangeListener(this);
        mTitleOption.setChecked(App.preferences().getSearchTitle());

        // Runs last because it writes into the views looked up above.
        initMode();
        return view;
    }

    /**
     * Any non-empty board or user switches to advanced mode. The keyword is always copied into
     * both mPreKeyword and the field. The title is set before any box exists, so it comes from the
     * arguments.
     */
    private void initMode() {
        Bundle args = getArguments();
        String board = args.getString(EXTRA_BOARD);
        String user = args.getString(EXTRA_USER);
        String keyword = args.getString(EXTRA_KEYWORD);

        mMode = MODE_NORMAL;
        if (!TextUtils.isEmpty(board)) {
            mBoardView.setText(board);
            mMode = MODE_ADVANCE;
        }
        if (!TextUtils.isEmpty(user)) {
            mUserView.setText(user);
            mMode = MODE_ADVANCE;
        }
        mPreKeyword = keyword;
        mKeywordView.setText(keyword);
        mKeywordView.requestFocus();
        setMode(mMode);
        updateTitle(keyword, board, user);
    }

    /**
     * Any value other than the two modes changes nothing.
     */
    private void setMode(int mode) {
        switch (mode) {
        case MODE_NORMAL:
            // Set to normal mode
            mModeButton.setImageResource(R.drawable.menu_search_mode_open);
            mAdvancePanel.setVisibility(View.GONE);
            break;
        case MODE_ADVANCE:
            // Set to advanced mode
            mModeButton.setImageResource(R.drawable.menu_search_mode_close);
            mAdvancePanel.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Only the first word of the board text is kept, so "abc def" becomes "abc". In normal mode a
     * keyword is required, and board and user are blanked even if their fields hold text. In
     * advanced mode at least one of the three fields must be filled.
     */
    private void doSearch() {
        String keyword = mKeywordView.getText().toString();

        String board = mBoardView.getText().toString();
        if (board.length() > 0) {
            board = board.split(" ", 2)[0];
        }
        String user = mUserView.getText().toString();

        if (mMode == MODE_NORMAL) {
            if (TextUtils.isEmpty(keyword)) {
                showError(R.string.error_keyword_empty);
                return;
            }
            user = board = "";
        } else {
            if (TextUtils.isEmpty(keyword) && TextUtils.isEmpty(board)
                    && TextUtils.isEmpty(user)) {
                showError(R.string.error_all_search_empty);
                return;
            }
        }

        ViewUtils.hideInput(getActivity());
        handleSearch(keyword, board, user);
        // Every accepted search collapses back to normal mode. The fields keep their text, but the
        // next normal-mode search ignores board and user.
        mMode = MODE_NORMAL;
        setMode(mMode);
    }

    /**
     * Before any box is current, the title is built from the arguments. After that, the current
     * box's display line is used and the arguments are ignored.
     */
    private void updateTitle(String keyword, String board, String user) {
        Box box = getCurrentBox();
        if (box == null) {
            setActionBarTitle(SearchBox.getTitle(keyword, board, user));
        } else {
            setActionBarTitle(box.getDisplayLine().toString());
        }
    }

    /**
     * Title search needs both a board and the title option. With the option checked but no board,
     * handleSearch falls back to SearchBox.
     */
    public boolean shouldUseTitleSearch(String board) {
        return !TextUtils.isEmpty(board) && mTitleOption.isChecked();
    }

    private void handleSearch(String keyword, String board, String user) {
        Box<Reply> box;
        if (shouldUseTitleSearch(board)) {
            // getSelectedItem may return null, and then the 365 entry is used.
            Interval interval = (Interval) mIntervalOption.getSelectedItem();
            int number;
            if (interval == null) {
                number = mIntervals[1].number;
            } else {
                number = interval.number;
            }
            box = new TitleSearchBox(keyword, board, user,
                    mThreadOption.isChecked(), mAttachmentOption.isChecked(),
                    number);

        } else {
            // In this branch the title flag can be true only when board is empty.
            box = new SearchBox(keyword, board, user,
                    mThreadOption.isChecked(), mTitleOption.isChecked(),
                    mAttachmentOption.isChecked());
        }
        // updateTitle comes after switchBox and reads whatever box getCurrentBox returns at that
        // point.
        switchBox(box, true);
        updateTitle(keyword, board, user);
    }

    @Override
    public void onClick(View v) {
        // The mode button flips between the two modes, and the search button runs the same checks
        // as the Enter key.
        switch (v.getId()) {
        case R.id.menu_search_mode:
            if (mMode == MODE_NORMAL)
                mMode = MODE_ADVANCE;
            else
                mMode = MODE_NORMAL;
            setMode(mMode);
            break;
        case R.id.menu_search_search:
            doSearch();
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Load User For Auto Complete.
        UserManager.getInstance().loadFriends(this, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        UserManager.getInstance().removeFriendListener(this);
    }

    /**
     * Enter is acted on only at key up, and returning true consumes it. The key-down event returns
     * false.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((v == mKeywordView || v == mBoardView || v == mUserView)
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_UP) {
            // Closes any open suggestion lists before the search starts.
            mBoardView.dismissDropDown();
            mUserView.dismissDropDown();
            doSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onFriendsUpdated(Status status, List<User> mData) {
        // Returns when the fragment is detached, because the adapter needs the activity.
        if (getActivity() == null) {
            return;
        }

        // A failed load shows an error, but the list below is still built from mData.
        if (status != Status.STATUS_OK) {
            showError(R.string.load_friends_fail);
        }

        // Puts the current user first unless mData already contains that id. For example, friends
        // [a, b] with current user c give [c, a, b], while [a, c] stays [a, c].
        List<User> data = new ArrayList<User>();
        // Show yourself first
        User currentUser = UserManager.getInstance().getCurrentUser();
        boolean hasCurrentUser = false;
        for (User user : mData) {
            if (user.id().equals(currentUser.id())) {
                hasCurrentUser = true;
                break;
            }
        }
        if (!hasCurrentUser) {
            data.add(currentUser);
        }
        data.addAll(mData);

        // Map to AutoCompleteTextView
        ArrayAdapter<User> userAdapter = new UserInfoAutoCompleteTextAdapter(
                getActivity(), R.layout.simple_dropdown_item_1line, data);
        mUserView.setAdapter(userAdapter);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the title option also checks the thread option. Unchecking it leaves the thread
        // option as it is and only hides the interval spinner.
        if (buttonView.getId() == R.id.search_option_title) {
            if (isChecked) {
                mThreadOption.setChecked(true);
            }

            if (isChecked) {
                mIntervalOption.setVisibility(View.VISIBLE);
            } else {
                mIntervalOption.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBoxPrepend(long seq, Status status, Box box) {
        super.onBoxPrepend(seq, status, box);
        // Offer title search when a non-title search fails
        if (status != Status.STATUS_OK
                && !(getCurrentBox() instanceof TitleSearchBox)) {
            final AlertDialog.Builder dlg = new AlertDialog.Builder(
                    getActivity()).setMessage(R.string.search_title_hint)
                    .setNegativeButton(R.string.search_title_hint_no, null)
                    .setPositiveButton(R.string.search_title_hint_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Checks the title option and opens the advanced panel. The
                                    // toast warns when the board is empty, because
                                    // shouldUseTitleSearch needs a board.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        if (!mTitleOption.isChecked()) {
                                            mTitleOption.setChecked(true);
                                        }
                                        if (TextUtils.isEmpty(mBoardView
                                                .getText())) {
                                            Toast.makeText(
                                                    getActivity(),
                                                    R.string.search_title_hint_board,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        // Normal search -> advanced search
                                        mMode = MODE_ADVANCE;
                                        setMode(mMode);
                                    }
                                }
                            });
            dlg.show();
        }
    }

    /**
     * Pairs the number passed to TitleSearchBox with its spinner label; ArrayAdapter shows the
     * label through toString.
     */
    private static class Interval {
        int number;
        String description;

        Interval(int number, String description) {
            this.number = number;
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
