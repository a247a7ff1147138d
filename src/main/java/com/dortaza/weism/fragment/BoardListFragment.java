/*
 * Shows the board entries under one root key taken from the arguments. "_ALL_" fetches every
 * board, "_CATEGORIES_" reads the categories at once, and any other key fetches that entry's
 * children; if that entry is a favorites folder, the screen switches to an editing mode. initData
 * picks the source, and bindBoards copies the results into mBoards and installs a new adapter on
 * the ListView, which the filter field and order button then act on. In favorites mode, the order
 * button and Enter in the search box add the typed board to the folder, and a successful change
 * refills the list in place.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.BoardActivity;
import com.dortaza.weism.activity.BoardListActivity;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.adapter.BoardInfoAutoCompleteTextAdapter;
import com.dortaza.weism.controller.BoxMenuHelper;
import com.dortaza.weism.controller.Utils;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.misc.GotoManager;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class BoardListFragment extends BaseFragment implements AdapterView.OnItemClickListener,View.OnClickListener,View.OnKeyListener{
    /**
     * Backing list handed to every adapter this fragment builds; bindBoards and the favorite
     * callback clear and refill it rather than replace it, so the adapter keeps seeing the same
     * list.
     */
    private List<BoardInfo> mBoards;
    private ListView mItemsView;
    private View mRefreshButton;
    private ImageView mOrderButton;

    private AutoCompleteTextView mSearchBoardView;
    private EditText mFilterBoardView;
    private BoardInfoAutoCompleteTextAdapter mAdapter;
    private boolean mResumed;
    /**
     * Root key from the arguments; in favorites mode initData overwrites it with the folder's
     * id(), and getCurrentBox and later initData calls read that value.
     */
    private String mRoot;
    /**
     * Folder passed to the list adapter and to the change-favorite dialog: the user's root
     * favorites by default, null for the categories view, and the opened folder in favorites mode.
     */
    private BoardInfo mRootFav;
    /**
     * Either 1 or 2; setMode picks the button icon from it and forwards it to the adapter's
     * setOrder.
     */
    int mOrderMode;
    /**
     * Set once the root turns out to be a favorites folder and only cleared by onCreateView; while
     * true the order button adds a favorite instead of toggling order.
     */
    boolean mIsFavorites;

    public static final String EXTRA_ROOT = "extra_root";
    /**
     * The root goes into the arguments so onCreate can read it back when the system re-creates the
     * fragment.
     */
    public static BoardListFragment newInstance(String root) {
        BoardListFragment fragment = new BoardListFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ROOT, root);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment has to be built through
        // newInstance.
        String root = getArguments().getString(EXTRA_ROOT);
        mRoot = root;
        setHasOptionsMenu(true);
        // With the instance retained, onCreate runs once; onCreateView clears mResumed so each
        // new view reloads on its first resume.
        setRetainInstance(true);
        mResumed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_allboards, null);
        View header = inflater.inflate(R.layout.preference_category, null);
        View footer = inflater.inflate(R.layout.preference_category, null);

        // Per-view state is reset here, not in onCreate, because a retained instance outlives its
        // views and each new view needs a fresh list, adapter and mode.
        mBoards = new ArrayList<BoardInfo>();
        mAdapter = null;
        mIsFavorites = false;
        mResumed = false;
        mItemsView = (ListView) v.findViewById(R.id.all_items);
        // The header shifts every row down by one list position; onItemClick subtracts
        // getHeaderViewsCount() to undo this.
        mItemsView.addHeaderView(header);
        mItemsView.addFooterView(footer);
        mItemsView.setOnItemClickListener(this);
        mItemsView.setTextFilterEnabled(true);

        // Order mode goes back to 1 on each new view, so a toggled order is not kept across view
        // re-creation.
        mOrderMode = 1;
        mOrderButton = (ImageView) v.findViewById(R.id.menu_board_mode);
        mOrderButton.setOnClickListener(this);
        mRefreshButton = v.findViewById(R.id.menu_board_refresh);
        mRefreshButton.setOnClickListener(this);
        mFilterBoardView = (EditText) v.findViewById(R.id.menu_board_filter);
        // Each text change filters through the current list adapter; before the first bindBoards
        // there is no adapter and typing has no effect.
        mFilterBoardView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSearchBoardView = (AutoCompleteTextView) v.findViewById(R.id.menu_board_search);
        mSearchBoardView.setOnKeyListener(this);
        mSearchBoardView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                String name = l.getItemAtPosition(position).toString();
                // Only the text before the first space is used as the board name, e.g. a
                // suggestion "abc xyz" adds "abc".
                name = name.split(" ")[0];
                addFav(name);
            }
        });
        // The search box gets its own suggestion adapter built from getBoards, separate from the
        // list adapter that bindBoards installs.
        BoardInfoManager.getInstance()
                .getBoards(new BoardInfoManager.BoardInfosUpdateListener() {
                    @Override
                    public void onInfoUpdated(
                            Status status,
                            List<BoardInfo> infos) {
                        ArrayAdapter<BoardInfo> adapter = new BoardInfoAutoCompleteTextAdapter(
                                getActivity(),
                                R.layout.simple_dropdown_item_1line, infos);
                        mSearchBoardView.setAdapter(adapter);
                    }
                });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data loads only on the first resume of each view. Later reloads come from the refresh button, which
        // calls initData(true).
        if (!mResumed) {
            mResumed = true;
            // false means the first load does not ask the managers to force a fetch.
            initData(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * refresh is passed through to fetchBoards and fetchChildren; for the categories root a
     * refresh is refused with an error, since that list is read directly and not fetched.
     */
    private void initData(boolean refresh) {
        final String root = mRoot;
        mRootFav = UserManager.getInstance().getRootFav();
        if (root.equals("_ALL_")) {
            showProgress(R.string.content_loading, true);
            BoardInfoManager.getInstance().fetchBoards(new BoardInfoManager.BoardInfosUpdateListener() {
                @Override
                public void onInfoUpdated(Status status, List<BoardInfo> infos) {
                    // The callback can arrive after the fragment has left its activity; without an
                    // activity there is no context for the adapter, so the result is dropped.
                    if (getActivity() == null) return;
                    bindBoards(status, infos);
                    dismissProgress();
                }
            }, refresh);
            setActionBarTitle(R.string.square_all_boards);
        } else if (root.equals("_CATEGORIES_")) {
            mRootFav = null;
            if (refresh) {
                showError(R.string.dont_refresh);
            } else {
                List<BoardInfo> infos = BoardInfoManager.getInstance().getCategories();
                bindBoards(Status.STATUS_OK, infos);
                setActionBarTitle(R.string.square_all_categories);
            }
        } else {
            showProgress(R.string.content_loading, true);
            // Looks up the key as first given, before mRoot may be replaced by the folder's id().
            BoardInfo board = BoardInfoManager.getInstance().getBoardInfo(root);
            if (board != null && board.type == BoardInfo.Type.TYPE_FAV) {
                mIsFavorites = true;
                mRootFav = board;
                mRoot = mRootFav.id();
                // The order button now shows the favorite icon and, through mIsFavorites, adds
                // favorites when tapped.
                setFav();
                mSearchBoardView.setVisibility(View.VISIBLE);
                mFilterBoardView.setVisibility(View.GONE);
            }
            // Fetches with the local root captured at entry, so a replaced mRoot does not change
            // what is loaded here.
            BoardInfoManager.getInstance().fetchChildren(root,
                    new BoardInfoManager.BoardInfoUpdateListener() {
                        @Override
                        public void onInfoUpdated(Status status, BoardInfo info) {
                            if (getActivity() == null) return;
                            // A null info leaves the current list as it is but still dismisses the
                            // progress.
                            if (info != null)
                                bindBoards(status, info.getChildren());
                            dismissProgress();
                        }
                    }, refresh);
            if (board != null) {
                setActionBarTitle(board.cnName);
            }
        }
        // Outside favorites mode the order icon is restored and the filter field is shown instead
        // of the search box.
        if (!mIsFavorites) {
            setMode(mOrderMode);
            mSearchBoardView.setVisibility(View.GONE);
            mFilterBoardView.setVisibility(View.VISIBLE);
        }
    }

    private void bindBoards(Status status, List<BoardInfo> items) {
        // Any status other than OK keeps the previous list and adapter. On OK a new adapter is
        // built with the current mOrderMode, so the chosen order carries over reloads.
        if (status == Status.STATUS_OK) {
            mBoards.clear();
            mBoards.addAll(items);
            mAdapter = new BoardInfoAutoCompleteTextAdapter(getActivity(),R.layout.board_info, mBoards, mRootFav, BoardInfoAutoCompleteTextAdapter.Mode.TITLE);
            mAdapter.setOrder(mOrderMode);
            mItemsView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        position -= mItemsView.getHeaderViewsCount();
        // Header and footer clicks map outside 0..count-1 and are ignored; with one header, list
        // position 1 maps to adapter item 0.
        if (position >= 0 && position < mAdapter.getCount()) {
            BoardInfo info = mAdapter.getItem(position);
            // Boards open the board screen, folders and favorites open a nested list, and other
            // types do nothing.
            if (info.type == BoardInfo.Type.TYPE_BOARD) {
                BoardActivity.start(getActivity(), info.board);
            }
            else if (info.type == BoardInfo.Type.TYPE_DIR || info.type == BoardInfo.Type.TYPE_FAV) {
                BoardListActivity.start(getActivity(), info.board);
            }
        }
    }

    private void setMode(int mode) {
        // Any value other than 1 gets the second icon.
        if (mode == 1) {
            mOrderButton.setImageResource(R.drawable.zh_order);
        } else {
            mOrderButton.setImageResource(R.drawable.en_order);
        }
        mOrderMode = mode;
        if (mAdapter != null) {
            mAdapter.setOrder(mOrderMode);
        }
    }

    private void setFav() {
        mOrderButton.setImageResource(R.drawable.btn_is_fav);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.menu_board_refresh:
                initData(true);
                break;
            case R.id.menu_board_mode:
                if (mIsFavorites) {
                    addFav();
                } else {
                    // Toggles between 1 and 2.
                    setMode(mOrderMode == 1 ? 2 : 1);
                }
                break;
            default:
                break;
        }
    }

    private void addFav() {
        String query = mSearchBoardView.getText().toString();
        // Empty text shows an error; otherwise the part before the first space is taken, as in the
        // suggestion click.
        if(query.equals("")) {
            showError(R.string.board_error_empty);
        } else {
            query = query.split(" ")[0];
            addFav(query);
        }
    }

    private void hideHint() {
        mSearchBoardView.clearFocus();
        ViewUtils.hideInput(mSearchBoardView);
    }

    private void addFav(String query) {
        // Hides the keyboard before the dialog appears.
        hideHint();
        Utils.showChangeFavorite(this, mRootFav, query, true, false, new UserManager.OnFavoriteUpdatedListener() {
            @Override
            public void onFavoriteUpdated(Status status, BoardInfo root,
                                          String query) {
                // On success the list is replaced with the updated folder's children in place, and
                // the adapter is told to reload them.
                if (status == Status.STATUS_OK) {
                    mBoards.clear();
                    mBoards.addAll(root.getChildren());
                    mAdapter.resetData();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.board_list, menu);
        super.onCreateOptionsMenu(menu, inflater);

        Box box = getCurrentBox();
        MenuItem item = menu.findItem(R.id.menu_pin);
        // The pin item shows only when the root resolves to a box that is not already pinned.
        item.setVisible(box != null && !UserManager.getInstance().isBoxPined(getCurrentBox()));
    }

    private Box getCurrentBox() {
        // Special keys map to fixed goto boxes, and other keys go through their board info; an
        // unknown key yields null.
        Box box = null;
        if (mRoot.equals("_ALL_")) {
            box = GotoManager.getInstance().getBox("goto_allboards");
        } else if (mRoot.equals("_CATEGORIES_")) {
            box = GotoManager.getInstance().getBox("goto_allcategories");
        } else {
            BoardInfo info = BoardInfoManager.getInstance().getBoardInfo(mRoot);
            if (info != null) {
                box = BoardManager.getInstance().getBoard(info);
            }
        }
        return box;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.menu_pin) {
            Box box = getCurrentBox();
            if (box != null) {
                // The cast requires the hosting activity to implement Shower.
                BoxMenuHelper.handlePin((Shower) getActivity(), box);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the release of Enter on the search box is handled, and it is consumed; every other
        // key returns false for default handling.
        if (v == mSearchBoardView && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            mSearchBoardView.dismissDropDown();
            addFav();
            return true;
        }
        return false;
    }
}
