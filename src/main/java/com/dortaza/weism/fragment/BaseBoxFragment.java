/*
 * Shows one Box at a time in a pull-to-refresh list and drives its loading. Pulling down or
 * calling refresh() asks the box to prepend, and pulling up or scrolling near the end asks it to
 * append; the sequence each request returns is kept, so only the matching reply is drawn. Replies
 * arrive in onBoxPrepend and onBoxAppend, which go through showBox: it binds the box, picks or
 * builds its cached adapter, turns the Status into an error message and sets which pull directions
 * stay on. Clicks, context menus and option menus branch on the current box's type, handing rows
 * to one of two context-menu controllers or starting other screens. Subclasses supply the layout,
 * which must hold the all_items list, and the first-start action.
 */
package com.dortaza.weism.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.BoardActivity;
import com.dortaza.weism.activity.PostActivity;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.adapter.AllHotBoardsAdapter;
import com.dortaza.weism.adapter.BoardDirAdapter;
import com.dortaza.weism.adapter.BoardPostsAdapter;
import com.dortaza.weism.adapter.HotBoardPostsAdapter;
import com.dortaza.weism.adapter.MailListAdapter;
import com.dortaza.weism.adapter.MessageListAdapter;
import com.dortaza.weism.adapter.ReferListAdapter;
import com.dortaza.weism.adapter.RepliesListAdapter;
import com.dortaza.weism.controller.AllHotBoardHolder;
import com.dortaza.weism.controller.BaseBoxItemHolder;
import com.dortaza.weism.controller.BaseContentItemContextMenuController;
import com.dortaza.weism.controller.BaseContentItemHolder;
import com.dortaza.weism.controller.BoxMenuHelper;
import com.dortaza.weism.controller.CommonMenuHelper;
import com.dortaza.weism.controller.ItemContextMenuProvider;
import com.dortaza.weism.controller.ReplyContextMenuController;
import com.dortaza.weism.controller.ReplyItemHolder;
import com.dortaza.weism.controller.StagingHolder;
import com.dortaza.weism.data.basic.BaseBox;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.data.basic.BaseInfoBox;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.InfoBox;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.SingleBoard;
import com.dortaza.weism.data.posts.SingleOrderedBoard;
import com.dortaza.weism.data.posts.TermModeBoard;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.Log;
import com.dortaza.weism.util.Time;
import com.dortaza.weism.util.ViewUtils;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.WeakHashMap;

/**
 * One instance listens for box replies, pull gestures, scrolling, row clicks, menu results and
 * info-box actions, and every callback acts on mCurrentBox and mPendingBoxSeq.
 */
public abstract class BaseBoxFragment extends BaseFragment implements Box.OnBoxActionListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, AbsListView.OnScrollListener,
        ItemContextMenuProvider, AdapterView.OnItemClickListener, InfoBox.ActionListener {
    private static final String TAG = BaseBoxFragment.class.getCanonicalName();

    private PullToRefreshListView mPullToRefreshView;
    /**
     * The list inside the pull-to-refresh wrapper. Its header rows shift adapter positions, which
     * getCurrentItem and nextScreen take into account.
     */
    private ListView mItemsView;

    /**
     * Adapter of the box now on screen; after bindBox it is the same object as the mItemsAdapters
     * entry for mCurrentBox.
     */
    private BaseAdapter mItemsAdapter;
    /**
     * Adapters are cached per box so switching back keeps the loaded rows. Keys are weak, so an
     * entry goes away once nothing else holds the box. Only bindBox and onCreateView add entries.
     */
    private WeakHashMap<Box, BaseAdapter> mItemsAdapters;

    /**
     * True after a reply with any status other than STATUS_OK; while set, scrolling auto-appends
     * only once 8000 ms have passed since the last reply.
     */
    private boolean mErrored;
    /**
     * Count of network-error replies in a row. Any other status handled by showBox resets it to
     * zero, except STATUS_UNSUPPORTED_ARGS, which leaves it as it is.
     */
    private int mAccuNetErrorTimes = 0;
    /**
     * Sequence returned by the latest prepend or append request; replies carrying another sequence
     * are dropped. It is zero right after onCreateView and -1 after detach.
     */
    private long mPendingBoxSeq;

    /**
     * Time of the last reply handled by showBox, used for the scroll handler's retry gap after an
     * error.
     */
    private long mLastAppend;
    /**
     * Time the last refresh request was sent, used to keep the spinner up for at least
     * REFRESH_ANIMATION_MIN_TIME.
     */
    private long mLastRefresh;
    /**
     * Optional outside listener; scroll events on the item list are passed on to it after this
     * fragment has handled them.
     */
    private AbsListView.OnScrollListener mScrollListener;

    private Box mCurrentBox;
    /**
     * Set after the first onStart. Because the instance is retained across activity re-creation,
     * onFirstStart runs once per fragment instance.
     */
    private boolean mStarted;

    private BaseContentItemContextMenuController mMsgItemMenuController;
    private ReplyContextMenuController mReplyItemMenuController;

    /**
     * In milliseconds; a prepend reply that arrives sooner than this after its request is held
     * back until this much time has passed.
     */
    private static final long REFRESH_ANIMATION_MIN_TIME = 500;

    /**
     * Created in onCreate on the main thread; used for delayed prepend handling and for work that
     * must wait until the list has laid out.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // The retained instance keeps mCurrentBox and mStarted across configuration changes, so
        // onCreateView can rebind the box to the new list.
        setHasOptionsMenu(true);
        setRetainInstance(true);

        mHandler = new Handler();
    }

    protected abstract int getLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), null);

        // Each new view starts with no pending request and no error. A zero pending sequence lets
        // the first prepend reply through whatever its sequence.
        mPendingBoxSeq = 0;
        mErrored = false;

        mLastRefresh = mLastAppend = Time.now();

        // The cache starts empty for each new view, so adapters are rebuilt with the new activity.
        mItemsAdapters = new WeakHashMap<>();

        mPullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.all_items);
        mPullToRefreshView.setOnRefreshListener(this);
        // Both directions start enabled; showBox and bindBox narrow it to pull-from-start when the
        // box cannot load more.
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefreshView.setOnScrollListener(this);
        mPullToRefreshView.setOnItemClickListener(this);
        mPullToRefreshView.setEmptyView(View.inflate(getActivity(), R.layout.empty_view, null));

        mItemsView = mPullToRefreshView.getRefreshableView();

        // Long-press menus are built in onCreateContextMenu, which routes to one of the two
        // controllers by box type.
        registerForContextMenu(mItemsView);
        mReplyItemMenuController = new ReplyContextMenuController(getActivity(), this,
                ReplyContextMenuController.Mode.BOX);
        mMsgItemMenuController = new BaseContentItemContextMenuController(getActivity(), this);

        // After re-creation with a retained box, a fresh adapter is attached here. bindBox would
        // skip this step because the box has not changed.
        if (mCurrentBox != null) {
            mItemsAdapter = getAdapter(mCurrentBox);
            mItemsAdapters.put(mCurrentBox, mItemsAdapter);
            mPullToRefreshView.setAdapter(mItemsAdapter);
        }

        return view;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        mScrollListener = onScrollListener;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mStarted) {
            onFirstStart();
            mStarted = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mail, message and refer boxes tell the info box manager they are visible again; other
        // types do nothing here.
        if (mCurrentBox != null) {
            switch (mCurrentBox.type()) {
                case TYPE_MAIL:
                case TYPE_MSG:
                case TYPE_REFER:
                    InfoBoxManager.getInstance().onBoxResume();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        savePrefs();
    }

    protected abstract void onFirstStart();

    /**
     * Hook run on every pause; empty here, so subclasses may override it.
     */
    protected void savePrefs() {

    }

    public ListView getListView() {
        return mItemsView;
    }

    /**
     * Cancels the pending work of each visible row whose tag is a StagingHolder, so those rows
     * stop before the box reloads; rows scrolled off screen are not visited.
     */
    private void cancelItems() {
        for (int i = 0; i < mItemsView.getChildCount(); i++) {
            View v = mItemsView.getChildAt(i);
            if (v.getTag() instanceof StagingHolder) {
                StagingHolder holder = (StagingHolder) v.getTag();
                holder.cancel();
            }
        }
    }

    /**
     * pull is true when the user pulled down, and then the library already shows the spinner. A
     * programmatic refresh shows the spinner itself and jumps to the top. Without a box the
     * spinner is stopped at once, because no reply will come.
     */
    private void refresh(boolean pull) {
        if (!pull) {
            mPullToRefreshView.setRefreshing(true);
            mItemsView.setSelection(0);
        }

        if (mCurrentBox != null) {
            cancelItems();
            // The new sequence replaces any pending one, so a reply to an earlier append or
            // prepend is ignored from now on.
            mPendingBoxSeq = mCurrentBox.prepend(this);
            mLastRefresh = Time.now();
        } else {
            mPullToRefreshView.onRefreshComplete();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        refresh(true);
    }

    public void refresh() {
        refresh(false);
    }

    /**
     * Appending also replaces the pending sequence; without a box the pull-up spinner is stopped
     * at once.
     */
    private void append() {
        if (mCurrentBox != null) {
            mPendingBoxSeq = mCurrentBox.append(this);
        } else {
            mPullToRefreshView.onRefreshComplete();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        append();
    }

    /**
     * Types listed here are refetched whenever switchBox moves to them from another box.
     * Favorites, directories, user posts and searches are shown from cache if their adapter
     * already has rows.
     */
    private boolean shouldRefresh(Box box) {
        boolean should = false;
        if (box != null) {
            switch (box.type()) {
                case TYPE_MAIL:
                case TYPE_MSG:
                case TYPE_REFER:
                case TYPE_BOARD:
                case TYPE_HOT_BOARD:
                case TYPE_HOT_ALL:
                    should = true;
                    break;
                default:
                    break;
            }
        }
        return should;
    }

    /**
     * Decides on a refresh before showing the box: it refreshes when forced, when the adapter is
     * empty, or when the box is a different one whose type shouldRefresh accepts. Because && binds
     * tighter than ||, an empty adapter triggers a refresh even for the same box. Example: going
     * back to an already loaded favorites box shows its cached rows with no request, while moving
     * to another board always refreshes.
     */
    public void switchBox(Box next, boolean force) {
        boolean needRefresh = force;
        if (!needRefresh) {
            BaseAdapter adapter = getAdapter(next);
            if (adapter.getCount() == 0 || next != mCurrentBox && shouldRefresh(next)) {
                needRefresh = true;
            }
        }

        // showBox binds the box and caches its adapter first, so the refresh that follows acts on
        // the new current box.
        showBox(next);
        if (needRefresh) {
            refresh();
        }
    }

    private int showBox(Status status, Box box) {
        return showBox(status, box, true);
    }

    /**
     * Returns a string resource for the status, or 0 when there is nothing to report. For
     * STATUS_UNSUPPORTED_ARGS nothing is bound and no state changes. Otherwise the box is bound,
     * and its adapter is redrawn for STATUS_OK when notify is set. Network errors count up: the
     * first and second in a row give error_net2, and the third and later give error_net3.
     */
    private int showBox(Status status, Box box, boolean notify) {
        Log.i(TAG, box.boxId());

        int description = 0;
        if (status == Status.STATUS_UNSUPPORTED_ARGS) {
            //do nothing
            description = 0;
        } else {
            bindBox(box);

            if (notify && status == Status.STATUS_OK) {
                mItemsAdapter.notifyDataSetChanged();
            }

            description = 0;
            // Assumed failed until the switch reaches STATUS_OK.
            mErrored = true;
            int accuNetErrorTimes = 0;

            switch (status) {
                case STATUS_NETWORK_ERR:
                    description = R.string.error_net2;
                    accuNetErrorTimes = mAccuNetErrorTimes + 1;
                    if (accuNetErrorTimes >= 3) {
                        description = R.string.error_net3;
                    }
                    break;
                case STATUS_NOT_EXISTS:
                    description = R.string.error_board_not_exist;
                    break;
                case STATUS_SITE_FULL:
                    description = R.string.error_site_full;
                    break;
                case STATUS_OK:
                    mErrored = false;
                    break;
                default:
                    description = R.string.error_unknown;
                    break;
            }
            mAccuNetErrorTimes = accuNetErrorTimes;
            mLastAppend = Time.now();
            // Pull modes change only when no message is returned: pulling up stays on while the
            // box reports more to load and is not at its end.
            if (description == 0) {
                if (!box.isEnd() && box.supportLoadMore()) {
                    //enable both sides for pull
                    mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    //disable load more
                    mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }

        return description;
    }

    private int showCurrentBox(Status status) {
        return showBox(status, mCurrentBox);
    }

    private void showBox(Box box) {
        showBox(Status.STATUS_OK, box, false);
    }

    private void setDivider(boolean compact) {
        getResources().getDimensionPixelSize(compact ? R.dimen.dividerHeightCompact : R.dimen
                .dividerHeight);
    }

    /**
     * Returns the cached adapter for the box, or builds one by type. The new adapter is not stored
     * here; callers put it into mItemsAdapters. A type with no case gives null. Info-box types and
     * user or search posts take their row layout from InfoBoxManager, and board types use fixed
     * layouts.
     */
    private BaseAdapter getAdapter(Box box) {
        BaseAdapter adapter = mItemsAdapters.get(box);
        if (adapter == null) {
            switch (box.type()) {
                case TYPE_MAIL:
                    adapter = new MailListAdapter(getActivity(),
                            new int[]{
                                    InfoBoxManager.getInstance()
                                            .getBoxItemLayout(((BaseBox) box))
                            }, box.list());
                    break;
                case TYPE_MSG:
                    adapter = new MessageListAdapter(getActivity(), InfoBoxManager.getInstance()
                            .getBoxItemLayout(((BaseBox) box)), box.list());
                    break;
                case TYPE_REFER:
                    adapter = new ReferListAdapter(getActivity(),
                            new int[]{
                                    InfoBoxManager.getInstance().getBoxItemLayout((BaseBox) box)
                            }, box.list());
                    break;
                case TYPE_BOARD:
                    adapter = new BoardPostsAdapter(getActivity(), new int[]{R.layout.post},
                            box.list(), ReplyItemHolder.Mode.POST_WITHOUT_BOARD);
                    break;
                case TYPE_HOT_BOARD:
                    adapter = new HotBoardPostsAdapter(getActivity(), new int[]{R.layout.post, R
                            .layout.hot_post_title}, box.list());
                    break;
                case TYPE_HOT_ALL:
                    adapter = new AllHotBoardsAdapter(getActivity(), R.layout.hot_posts, box.list());
                    break;
                case TYPE_FAV:
                case TYPE_BOARD_DIR:
                    adapter = new BoardDirAdapter(getActivity(),
                            new int[]{R.layout.post, R.layout.board_dir}, box.list());
                    break;
                case TYPE_USER_POST:
                    adapter = new RepliesListAdapter<>(getActivity(),
                            InfoBoxManager.getInstance().getBoxItemLayout((BaseBox) box),
                            box.list(), ReplyItemHolder.Mode.SINGLE);
                    break;
                case TYPE_SEARCH_POST:
                    adapter = new RepliesListAdapter<>(getActivity(),
                            InfoBoxManager.getInstance().getBoxItemLayout((BaseBox) box),
                            box.list(), ReplyItemHolder.Mode.SINGLE);
                    break;
                default:
                    break;
            }
        }
        return adapter;
    }

    /**
     * Does nothing when the box is already current, so the adapter and list position are kept.
     * Otherwise it makes the box current, rebuilds the options menu, sets the pull mode, attaches
     * and caches the adapter, sets the title, and records the box as recently visited.
     */
    private void bindBox(Box box) {
        if (box != mCurrentBox) {
            mCurrentBox = box;

            ViewUtils.invalidateOptionsMenu(getActivity());

            mPullToRefreshView.setMode(box.supportLoadMore() ? PullToRefreshBase.Mode.BOTH :
                    PullToRefreshBase.Mode.PULL_FROM_START);

            BaseAdapter adapter = getAdapter(box);
            mPullToRefreshView.setAdapter(adapter);
            mPullToRefreshView.invalidate();
            mItemsAdapter = adapter;
            mItemsAdapters.put(box, adapter);

            setActionBarTitle(mCurrentBox.getDisplayLine().toString());
            setDivider(mCurrentBox.isCompact());

            switch (box.type()) {
                case TYPE_MAIL:
                case TYPE_MSG:
                case TYPE_REFER:
                case TYPE_HOT_BOARD:
                case TYPE_HOT_ALL:
                case TYPE_USER_POST:
                    // These types are always recorded as recent. A board is recorded only if it is
                    // not a TermModeBoard or is a recordable one. Favorites, directories and
                    // searches are never recorded.
                    UserManager.getInstance().addRecentBoard(box);
                    break;
                case TYPE_BOARD:
                    if (box instanceof TermModeBoard) {
                        TermModeBoard termModeBoard = (TermModeBoard) box;
                        if (termModeBoard.isRecordable()) {
                            UserManager.getInstance().addRecentBoard(box);
                        }
                    } else {
                        UserManager.getInstance().addRecentBoard(box);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + "" +
                " data=" + data);
        // A result with request code 1 and result code 2 triggers a full refresh; every other
        // result is ignored.
        if (requestCode == 1) {
            if (resultCode == 2) {
                refresh();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Only the item list is handled here; events for other lists are not passed on.
        if (absListView == mItemsView) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                long interval = Time.now() - mLastAppend;
                if (mCurrentBox != null) {
                    // Auto-append needs a box that can load more, and either no error or more than
                    // 8000 ms since the last reply, so a failing request is not retried on every
                    // scroll stop.
                    if (mCurrentBox.supportLoadMore() && (!mErrored || interval > 8000)) {
                        //manually set to append if end of list is reached
                        //unless error occurs, the list view will reload automatically
                        if (absListView.getLastVisiblePosition() >= absListView.getAdapter()
                                .getCount() - 15) {
                            // Reached only within 15 rows of the end: with 100 rows, a last
                            // visible position of 85 or more starts an append unless the box is at
                            // its end.
                            if (!mCurrentBox.isEnd()) {
                                // The refreshing state shows the spinner, and append runs once
                                // until the box answers.
                                if (!mPullToRefreshView.isRefreshing()) {
                                    mPullToRefreshView.setRefreshing(false);
                                    append();
                                }
                            }
                        }
                    }
                }
            }

            // Passed on after the auto-append check, including the idle events that testAppend
            // posts itself.
            if (mScrollListener != null) {
                mScrollListener.onScrollStateChanged(absListView, scrollState);
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
        if (mScrollListener != null) {
            mScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == mItemsView) {
            switch (mCurrentBox.type()) {
                case TYPE_MAIL:
                case TYPE_MSG:
                case TYPE_REFER:
                    mMsgItemMenuController.onCreateContextMenu(getActivity().getMenuInflater(),
                            menu, v, menuInfo);
                    break;
                default:
                    mReplyItemMenuController.onCreateContextMenu(getActivity().getMenuInflater(),
                            menu, v, menuInfo);
                    break;
            }
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * Maps a row view to its item using the holder's position plus the header count. Returns null
     * for a null view, for a row not bound yet, or when the lookup throws, for example on an
     * out-of-range index or an item that is not a BaseBoxItem.
     */
    @Override
    public BaseBoxItem getCurrentItem(View view) {
        BaseBoxItem item = null;
        if (view != null) {
            if (view.getTag() instanceof BaseBoxItemHolder) {
                BaseBoxItemHolder holder = (BaseBoxItemHolder) view.getTag();
                ListAdapter adapter = mItemsView.getAdapter();
                try {
                    item = (BaseBoxItem) adapter.getItem(mItemsView.getHeaderViewsCount() + holder
                            .position());
                } catch (Exception e) {
                    //null
                }
            } else {
                //not bind yet
            }
        }

        return item;
    }

    /**
     * Called by the context-menu controllers. A successful delete shows a message and redraws the
     * list when the box removed the item; a failed one shows delete_fail. Modify results are not
     * acted on here.
     */
    @Override
    public void onItemActionDone(int menu, View view, Object item, Status status) {
        switch (menu) {
            case R.id.menu_post_delete:
                if (status == Status.STATUS_OK) {
                    showError(R.string.delete_ok);
                    if (mCurrentBox.delete(item)) {
                        BaseAdapter adapter = (BaseAdapter) ViewUtils.getAdapter(mItemsView);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    showError(R.string.delete_fail);
                }
                break;
            case R.id.menu_post_modify:
                if (status == Status.STATUS_OK) {
                    //ok
                } else {
                    //fail
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes by box type to the controller that built the menu. When that controller does not take
     * the item, the parent handles it; otherwise the result is true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret;

        ret = true;
        switch (mCurrentBox.type()) {
            case TYPE_MAIL:
            case TYPE_MSG:
            case TYPE_REFER:
                if (!mMsgItemMenuController.onContextItemSelected(item)) {
                    ret = super.onContextItemSelected(item);
                }
                break;
            default:
                if (!mReplyItemMenuController.onContextItemSelected(item)) {
                    ret = super.onContextItemSelected(item);
                }
                break;
        }

        return ret;
    }

    /**
     * First decides whether the row counts as opened. In detail mode any item of level 3 or more
     * counts; in compact mode the item must also be a content item marked opened. Example: an
     * unopened compact board post is expanded in place by openItem, while in detail mode a level-3
     * post goes straight to the origin-post action.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView == mItemsView && mCurrentBox != null) {
            boolean compactMode = mCurrentBox.isCompact();

            BaseBoxItem baseBoxItem = getCurrentItem(view);

            BaseContentItem item = null;
            if (baseBoxItem instanceof BaseContentItem) {
                item = ((BaseContentItem) baseBoxItem);
            }

            boolean open = false;

            if (compactMode) {
                if (baseBoxItem != null && baseBoxItem.level() >= 3) {
                    if (item != null) {
                        open = item.isOpened();
                    }
                }
            } else {
                open = baseBoxItem != null && baseBoxItem.level() >= 3;
            }

            switch (mCurrentBox.type()) {
                case TYPE_MAIL:
                case TYPE_REFER:
                    if (open) {
                        view.showContextMenu();
                    } else {
                        openItem(view, item, i);
                    }
                    break;
                case TYPE_MSG:
                    view.showContextMenu();
                    break;
                case TYPE_BOARD:
                    // Single and ordered single boards always take the origin-post action,
                    // whatever the open state.
                    open = open || mCurrentBox instanceof SingleBoard || mCurrentBox instanceof
                            SingleOrderedBoard;
                    if (open) {
                        mReplyItemMenuController.onContextItemSelected(view, R.id
                                .menu_post_origin);
                    } else {
                        if (compactMode) {
                            openItem(view, item, i);
                        }

                    }
                    break;
                // Hot board rows open the post screen for a result, which onActivityResult may
                // turn into a refresh.
                case TYPE_HOT_BOARD: {
                    Post post = (Post) baseBoxItem;
                    PostActivity.startForResult(this, post, getCurrentBox());
                    break;
                }
                case TYPE_HOT_ALL: {
                    // Hot-all rows expand or collapse in place, and the list then scrolls to the
                    // clicked row.
                    AllHotBoardHolder holder = (AllHotBoardHolder) view.getTag();
                    holder.toggle();
                    mItemsView.setSelection(i);
                    break;
                }
                case TYPE_FAV:
                case TYPE_BOARD_DIR: {
                    BoardInfo boardInfo = (BoardInfo) baseBoxItem;
                    BoardActivity.start(getActivity(), boardInfo.board);
                    break;
                }
                default:
                    open = open || mCurrentBox instanceof SingleBoard || mCurrentBox instanceof
                            SingleOrderedBoard;
                    if (open) {
                        mReplyItemMenuController.onContextItemSelected(view, R.id
                                .menu_post_origin);
                    } else {
                        if (compactMode) {
                            openItem(view, item, i);
                        }

                    }
                    break;
            }
        }
    }

    /**
     * Expands a row in place: the holder is marked open, refilled with the item at level 3, and
     * the row is scrolled to the top. The view's tag must be a BaseContentItemHolder.
     */
    private void openItem(View view, BaseContentItem item, int i) {
        //show details
        BaseContentItemHolder holder = (BaseContentItemHolder) view.getTag();
        holder.open();
        holder.fill(item, view, getActivity(), 3);

        mItemsView.setSelection(i);
    }

    /**
     * Holds a fast reply back until the spinner has been shown for REFRESH_ANIMATION_MIN_TIME.
     * Example: a reply 200 ms after the request is handled 300 ms later, and one after 700 ms is
     * handled at once.
     */
    @Override
    public void onBoxPrepend(final long seq, final Status status, final Box box) {
        final long interval = Time.now() - mLastRefresh;
        if (interval < REFRESH_ANIMATION_MIN_TIME) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBoxPrepend_(seq, status, box);
                }
            }, REFRESH_ANIMATION_MIN_TIME - interval);
        } else {
            onBoxPrepend_(seq, status, box);
        }
    }

    /**
     * Applies a prepend reply only while attached, and only when it matches the pending sequence
     * or nothing is pending. It shows the current box with the status, stops the spinner, reports
     * any error and stamps the pull-down label with the current time.
     */
    private void onBoxPrepend_(long seq, Status status, Box box) {
        Log.i(TAG, String.valueOf(seq) + ":" + String.valueOf(mPendingBoxSeq));
        if (getActivity() != null && (seq == mPendingBoxSeq || mPendingBoxSeq == 0)) {
            int msgId = showCurrentBox(status);

            mPullToRefreshView.onRefreshComplete();

            if (msgId != 0) {
                showError(msgId);

            }

            ILoadingLayout loadingLayout = mPullToRefreshView.getLoadingLayoutProxy(true, false);
            String refreshTimeStr = getString(R.string.refresh_time, Time.fullFormat(Time.now()));
            loadingLayout.setLastUpdatedLabel(refreshTimeStr);

            if (mCurrentBox.type() == Box.Type.TYPE_HOT_ALL) {
                // Posted so the rows for the new data exist before openFirstHotBoard looks at
                // them.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openFirstHotBoard();
                    }
                });
            }
        } else {
            //not for current box
        }
    }

    /**
     * Expands the first row after the headers if it is on screen and closed; does nothing when
     * only headers are visible.
     */
    private void openFirstHotBoard() {
        if (mItemsView.getChildCount() > mItemsView.getHeaderViewsCount()) {
            AllHotBoardHolder holder = (AllHotBoardHolder) mItemsView.getChildAt(mItemsView
                    .getHeaderViewsCount()).getTag();
            if (holder != null && !holder.isOpened()) {
                holder.toggle();
            }
        }
    }

    /**
     * Applies an append reply that matches the pending sequence, or any reply with sequence 0.
     * Prepend instead checks whether nothing is pending. On success, pulling up is turned off once
     * the box reports its end.
     */
    @Override
    public void onBoxAppend(long seq, Status status, Box box) {
        Log.i(TAG, String.valueOf(seq) + ":" + String.valueOf(mPendingBoxSeq));
        if (seq == mPendingBoxSeq || seq == 0) {
            int msgId = showCurrentBox(status);

            mPullToRefreshView.onRefreshComplete();

            if (msgId == 0) {
                if (box.isEnd()) {
                    mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            } else {
                showError(msgId);
            }
        } else {
            //not for current box
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A nonzero value turns off the nothing-pending shortcut in onBoxPrepend_, so prepend
        // replies must now match this value to be shown.
        mPendingBoxSeq = -1;
    }

    public Box getCurrentBox() {
        return mCurrentBox;
    }

    /**
     * Clears and rebuilds the menu each time, and inflates nothing more if a parent already added
     * the overflow item. Board boxes get the board menu, with pin shown unless the board is a
     * non-recordable TermModeBoard; all other boxes get the box menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);

        if (menu.findItem(R.id.menu_overflow) == null) {
            if (mCurrentBox != null && mCurrentBox.type() == Box.Type.TYPE_BOARD) {
                inflater.inflate(R.menu.board, menu);

                if (mCurrentBox instanceof TermModeBoard) {
                    TermModeBoard termModeBoard = (TermModeBoard) mCurrentBox;

                    MenuItem pin = menu.findItem(R.id.menu_pin);
                    pin.setVisible(termModeBoard.isRecordable());
                } else {
                    MenuItem pin = menu.findItem(R.id.menu_pin);
                    pin.setVisible(true);
                }
            } else {
                inflater.inflate(R.menu.box, menu);
            }
            CommonMenuHelper.onCreateOptionsMenu(getActivity(), menu);
        } else {
            //menu exists, do nothing
        }
    }

    /**
     * Shows compose, search, read-all and pin only where the helper says the current box supports
     * them. Compose also takes its icon from the helper, and an icon of 0 hides it. This runs
     * after onCreateOptionsMenu, so its pin setting replaces the one made there.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.menu_compose);
        if (menuItem != null) {
            int res = BoxMenuHelper.composeIcon(mCurrentBox, getActivity());
            menuItem.setVisible(res != 0);
            if (res != 0) {
                menuItem.setIcon(res);
            }
        }

        menuItem = menu.findItem(R.id.menu_search);
        if (menuItem != null) {
            menuItem.setVisible(BoxMenuHelper.supportSearch(mCurrentBox));
        }

        menuItem = menu.findItem(R.id.menu_read_all);
        if (menuItem != null) {
            menuItem.setVisible(BoxMenuHelper.supportReadAll(mCurrentBox));
        }

        menuItem = menu.findItem(R.id.menu_pin);
        if (menuItem != null) {
            menuItem.setVisible(BoxMenuHelper.supportPin(mCurrentBox));
        }
        CommonMenuHelper.onPrepareOptionsMenu(getActivity(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The board-mode and xpath entries leave ret false, so the parent is also offered those
        // items.
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.menu_board_top:
                BoardActivity.start(getActivity(), mCurrentBox.boxId(), BoardActivity.Mode
                        .MODE_TOP);
                break;
            case R.id.menu_board_m:
                BoardActivity.start(getActivity(), mCurrentBox.boxId(), BoardActivity.Mode
                        .MODE_M);
                break;
            case R.id.menu_board_g:
                BoardActivity.start(getActivity(), mCurrentBox.boxId(), BoardActivity.Mode
                        .MODE_G);
                break;
            case R.id.menu_compose:
                ret = true;
                BoxMenuHelper.handleCompose(getActivity(), mCurrentBox);
                break;
            case R.id.menu_search:
                ret = true;
                BoxMenuHelper.handleSearch(getActivity(), mCurrentBox, "");
                break;
            case R.id.menu_pin:
                ret = true;
                BoxMenuHelper.handlePin((Shower) getActivity(), mCurrentBox);
                break;
            // Uses the board's stored xpath if it has one; otherwise fetches it behind a
            // cancelable progress dialog. After a cancel, a late reply is dropped and the dialog
            // is not dismissed by it.
            case R.id.menu_board_xpath: {
                final BoardInfo boardInfo = BoardInfoManager.getInstance().getBoardInfo
                        (mCurrentBox.boxId());
                if (TextUtils.isEmpty(boardInfo.getXPath())) {
                    mXPathCancelled = false;
                    showProgress(getString(R.string.progressing), new DialogInterface
                            .OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            mXPathCancelled = true;
                        }
                    });

                    boardInfo.getXPathFromServer(new SmthHelper.SmthBoardInfoListener() {
                        @Override
                        public void onXPathGot(long seq, Status status, String xpath) {
                            if (!mXPathCancelled) {
                                dismissProgress();
                                if (status == Status.STATUS_OK && !TextUtils.isEmpty(xpath)) {
                                    Intenter.startBrowser(getActivity(), boardInfo.getXPath());
                                } else {
                                    showError(R.string.error_load_xpath_error);
                                }
                            } else {
                                //cancelled
                            }
                        }
                    });
                } else {
                    Intenter.startBrowser(getActivity(), boardInfo.getXPath());
                }
                break;
            }
            case R.id.menu_read_all:
                ret = true;
                // Progress is shown only when the helper has started the work; onSetReadAllDone
                // dismisses it.
                if (BoxMenuHelper.handleReadAll(this, getActivity(), mCurrentBox)) {
                    showProgress(R.string.progressing, true);
                }
                break;
            default:
                break;
        }

        ret = ret || super.onOptionsItemSelected(item);

        return ret;
    }

    /**
     * Redraws the current adapter; does nothing before any box has been bound.
     */
    public void invalidate() {
        if (mItemsAdapter != null) {
            mItemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pages the list forward one screen. When the top row is opened, as it always is in detail
     * mode, it steps one row: a first visible position of 10 selects 11, and with 2 headers a
     * first visible position of 0 selects 3 to skip them. Otherwise the last visible row moves to
     * the top, or the row before it when the last child's top plus footerHeight reaches the list
     * height.
     */
    public void nextScreen(int footerHeight) {
        int childCount = mItemsView.getChildCount();

        int lastItem = -1;
        if (mCurrentBox != null && childCount != 0) {
            boolean compactMode = mCurrentBox.isCompact();
            boolean currentOpened = !compactMode;
            if (compactMode) {
                View first = mItemsView.getChildAt(0);
                BaseBoxItem baseBoxItem = getCurrentItem(first);
                if (baseBoxItem instanceof BaseContentItem) {
                    BaseContentItem contentItem = (BaseContentItem) baseBoxItem;
                    currentOpened = currentOpened || contentItem.isOpened();
                }
            } else {
                //always opened in detail mode
            }

            if (currentOpened) {
                lastItem = mItemsView.getFirstVisiblePosition() + 1;
                //ignore those headers(including divider)
                if (lastItem <= mItemsView.getHeaderViewsCount()) {
                    lastItem = mItemsView.getHeaderViewsCount() + 1;
                }

                mItemsView.setSelection(lastItem);
            } else {
                //closed
                lastItem = mItemsView.getLastVisiblePosition();
                // No visible adapter row: the position is left alone and the append check is
                // skipped.
                if (lastItem < 0) {
                    return; //invalid view
                }
                int last = mItemsView.getChildAt(childCount - 1).getTop();
                int next = last + footerHeight;
                if (next >= mItemsView.getHeight()) {
                    lastItem--;
                }

                mItemsView.setSelection(lastItem);
            }

            testAppend();
        }
    }

    /**
     * Posts an idle event so the auto-append check in onScrollStateChanged runs after setSelection
     * has moved the list.
     */
    private void testAppend() {
        mItemsView.post(new Runnable() {
            @Override
            public void run() {
                onScrollStateChanged(mItemsView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        });
    }

    /**
     * Set when the xpath progress dialog is cancelled; the fetch callback checks it to drop a late
     * reply.
     */
    private boolean mXPathCancelled;

    /**
     * Ends the read-all progress started from the options menu. The list is redrawn only if the
     * finished box is still on screen.
     */
    @Override
    public void onSetReadAllDone(Status status, BaseInfoBox box) {
        dismissProgress();
        if (status == Status.STATUS_OK) {
            if (box == mCurrentBox) {
                invalidate();
            }
            showError(R.string.done_read_all);
        } else {
            showError(R.string.error_read_all);
        }
    }
}
