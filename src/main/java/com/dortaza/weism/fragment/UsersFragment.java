/*
 * Lists the friends returned by UserManager.loadFriends and filters them by the search box text.
 * One action button does whatever the options menu selected: add the typed name as a friend, or
 * mail or message the selected users. The arguments give a root name, a mode and a prefilled title
 * and content; only the _FAVORITES_ root starts a friend-list load. That result arrives in
 * onFriendsUpdated and is wrapped in a new adapter by bindUsers. setMode keeps the button icon,
 * search hint and adapter selection mode in step with mActionMode, which doAction reads to choose
 * what the button does.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.BaseActivity;
import com.dortaza.weism.activity.ComposeActivity;
import com.dortaza.weism.activity.UserInfoActivity;
import com.dortaza.weism.adapter.UserInfoAutoCompleteTextAdapter;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.smth.SendManager;
import com.dortaza.weism.data.user.User;
import com.dortaza.weism.data.user.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示好友列表，可按模式添加好友，或选中用户后发送信件/消息。
 */

public class UsersFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        UserManager.OnFriendsUpdatedListener {
    /**
     * Only the value "_FAVORITES_" makes initData load the friend list.
     */
    public static final String EXTRA_ROOT = "extra_root";
    public static final String EXTRA_TITLE = "extra_title";
    /**
     * The title and content are passed unchanged to the compose screen in mail and message modes.
     */
    public static final String EXTRA_CONTENT = "extra_content";
    public static final String EXTRA_MODE = "extra_mode";
    /**
     * Stays null until a successful load, and is replaced on each load, so earlier selections and
     * filtering are dropped.
     */
    private UserInfoAutoCompleteTextAdapter mAdapter; //adapter for ListView part
    private EditText mSearchUserView;

    /**
     * Set only by initData, true when the root is the favourites root.
     */
    boolean mIsFavorites;
    private ListView mItemsView;//listview part
    private boolean mResumed;
    private boolean mLoading; // friend list load requested, result not yet received

    private View mRefreshButton;
    private ImageView mActionButton; // 操作按钮
    /**
     * One of the MODE_ constants once setMode has run; it is -1 before that.
     */
    int mActionMode;

    // 操作模式：收藏，发短信，发MAIL
    public static final int MODE_FAVORITE = 0;
    /**
     * Any value other than these three is drawn as favourite mode by setMode, but doAction does
     * nothing for it.
     */
    public static final int MODE_EMAIL = 1;
    public static final int MODE_MSG = 2;

    @Override
    public void onFriendsUpdated(Status status, List<User> friends) {
        // Cleared before anything else, so a later resume does not repeat a load that has already
        // answered.
        mLoading = false;
        if (status != Status.STATUS_OK) {
            showError(R.string.load_friends_fail1);
        }
        // The adapter gets its own copy rather than the list UserManager passed in.
        final List<User> filtered = new ArrayList<User>();
        filtered.addAll(friends);
        // bindUsers acts only on success, so after a failure the earlier list, if any, stays on
        // screen.
        bindUsers(status, filtered);
        dismissProgress();
    }
    public static UsersFragment newInstance(String root, int mode, String title, String content) {
        final UsersFragment f = new UsersFragment();
        final Bundle args = new Bundle();
        args.putString(EXTRA_ROOT, root);
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_CONTENT, content);
        args.putInt(EXTRA_MODE, mode);
        f.setArguments(args);
        return f;
    }

    /**
     * Used when the fragment is created without arguments: favourites root, favourite mode, empty
     * title and content.
     */
    private static Bundle getDefaultArgs() {
        final Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_FAVORITE);
        args.putString(EXTRA_ROOT, "_FAVORITES_");
        args.putString(EXTRA_TITLE, "");
        args.putString(EXTRA_CONTENT, "");
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            setArguments(getDefaultArgs());//默认参数：fav
        }
        mResumed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        root = inflater.inflate(R.layout.fragment_allusers, null);
        final View head = inflater.inflate(R.layout.preference_category, null);
        final View foot = inflater.inflate(R.layout.preference_category, null);
        setHasOptionsMenu(true);// 使fragment可以显示选项菜单
        mAdapter = null;
        mItemsView = (ListView) root.findViewById(R.id.all_items);
        // The header and footer shift ListView positions by one; onItemClick subtracts the header
        // count to get adapter positions.
        mItemsView.addHeaderView(head);
        mItemsView.addFooterView(foot);
        mItemsView.setOnItemClickListener(this);//设置点击
        mItemsView.setTextFilterEnabled(true);
        // Reset so the setMode call below cannot return early. If a recreated view kept the old
        // mode of 0, setMode(0) would skip and the new button would get no icon.
        mActionMode = -1;
        mActionButton = (ImageView) root.findViewById(R.id.menu_user_action);
        mActionButton.setOnClickListener(this);
        mRefreshButton = root.findViewById(R.id.menu_user_refresh);// 刷新按钮
        mRefreshButton.setOnClickListener(this);
        mSearchUserView = (EditText) root.findViewById(R.id.menu_user_search); //搜索框
        mSearchUserView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Filters only once an adapter exists; text typed before the list arrives is not
                // reapplied when bindUsers installs a new adapter.
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(s); //筛选
                }
            }

        });// 搜索框完
        // Runs after the button and search box are found, because setMode writes to both.
        setMode(getArguments().getInt(EXTRA_MODE)); //初始化阶段的模式
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads once per instance, or again if a load was cut off by a pause; other reloads come
        // only from the refresh button.
        if (!mResumed || mLoading) {
            initData(false);
            mResumed = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mLoading stays true if a load was still pending, which makes the next onResume request
        // it again.
        UserManager.getInstance().removeFriendListener(this);
    }

    private void initData(boolean refresh) {
        mIsFavorites = false;
        // getArguments is never null here, because onCreate installs defaults when none were
        // given.
        final String rootName = getArguments().getString(EXTRA_ROOT);
        BaseActivity activity = null;
        if (getActivity() instanceof BaseActivity) {
            activity = (BaseActivity) getActivity();
        }
        ActionBar actionBar = null;
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
        }

        // 如果是收藏夹,加载好友列表
        if (rootName.equals("_FAVORITES_")) {
            mIsFavorites = true;
            if (actionBar != null) {
                actionBar.setTitle(R.string.more_my_friends);
            }
            showProgress(R.string.content_loading, true);
            mLoading = true;
            // The refresh button passes true here; onResume passes false.
            UserManager.getInstance().loadFriends(this, refresh);
        }
    }

    private void bindUsers(Status status, List<User> friends) {
        if (status == Status.STATUS_OK) {
            // The adapter is always built in FAV mode and then switched to match the current
            // action mode, so a mode chosen before loading is kept.
            mAdapter = new UserInfoAutoCompleteTextAdapter(getActivity(), R.layout.user_info, friends,
                    UserInfoAutoCompleteTextAdapter.Mode.FAV);
            mAdapter.setMode((mActionMode == MODE_FAVORITE) ?
                    UserInfoAutoCompleteTextAdapter.Mode.FAV : UserInfoAutoCompleteTextAdapter.Mode.SELECTABLE);
            mItemsView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With one header, tapping the first friend gives position 1, which becomes 0. The header
        // gives -1 and the footer gives getCount(), and both are ignored.
        position -= mItemsView.getHeaderViewsCount();
        if (position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        if (mActionMode == MODE_FAVORITE) {
            final User u = mAdapter.getItem(position);
            UserInfoActivity.start(getActivity(), u.uid());
        } else {
            // In mail and message modes a tap selects or deselects instead of opening the profile.
            mAdapter.onToggleItem(position, view);//切换选中状态
        }
    }

    private void setMode(int mode) {
        // Skips repeated menu choices; onCreateView relies on the -1 reset to get past this check
        // the first time.
        if (mode == mActionMode) {
            return;
        }
        mActionMode = mode;
        switch (mode) {
        // Covers MODE_FAVORITE and any unknown mode alike.
        default:
            mActionButton.setImageResource(R.drawable.btn_is_fav);
            if (mAdapter != null) {
                mAdapter.setMode(UserInfoAutoCompleteTextAdapter.Mode.FAV);
            }
            mSearchUserView.setHint(R.string.hint_fav_or_filter_user);
            break;
        case MODE_EMAIL:
        case MODE_MSG:
            mActionButton.setImageResource((mode == MODE_EMAIL) ? R.drawable.write_mail : R.drawable.write_msg);
            if (mAdapter != null) {
                mAdapter.setMode(UserInfoAutoCompleteTextAdapter.Mode.SELECTABLE);
            }
            mSearchUserView.setHint(R.string.hint_send_or_filter_user);
            break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.menu_user_action: {
            doAction();
            break;
        }
        case R.id.menu_user_refresh: {
            // Forces a fresh friend-list load, with progress, for the favourites root.
            initData(true);
            break;
        }
        }

    }

    private void doAction() {
        // In favourite mode this is the name to add; in mail and message modes it is the fallback
        // recipient.
        final String user = mSearchUserView.getText().toString();
        switch (mActionMode) {
        case MODE_FAVORITE: {
            if (user.equals("")) {
                showError(R.string.error_empty_user);
                break;

            }
            showProgress(R.string.progress_add_friend, true);
            // Only a message is shown on success; the list on screen is not reloaded here.
            UserManager.getInstance().addFriend(user, new UserManager.OnFriendUpdatedListener() {
                @Override
                public void onFriendUpdated(Status status, String user) {
                    dismissProgress();
                    if (status == Status.STATUS_OK) {
                        showError(R.string.progress_add_friend_success);
                    } else if (status == Status.STATUS_NETWORK_ERR) {
                        showError(R.string.error_net);
                    } else if (status == Status.STATUS_NOT_EXISTS) {
                        showError(R.string.error_user_not_exist);
                    } else if (status == Status.STATUS_ALREADY_EXISTS) {
                        showError(R.string.error_already_friend);
                    } else {
                        showError(R.string.error_unknown);
                    }
                }
            });

            break;
        }
        case MODE_EMAIL:
        case MODE_MSG: {
            // 好友列表未加载时只用输入框中的用户
            final List<User> uuids = mAdapter != null ? mAdapter.getSelected() : new ArrayList<User>();
            String list = "";
            if (uuids.size() > 0) {
                final List<String> users = new ArrayList<String>();
                for (User u : uuids) {
                    users.add(u.uid());
                }
                // SendManager.format turns the selected ids into the single recipient string that
                // ComposeActivity is given.
                list = SendManager.format(users);
            } else {
                list = user;
            }
            // Reached with an empty string only when nothing is selected and the search box is
            // empty.
            if (list.equals("")) {
                showError(R.string.error_empty_send_user);
                break;
            }
            final Bundle args = getArguments();
            final String title = args.getString(EXTRA_TITLE);
            final String content = args.getString(EXTRA_CONTENT);
            if (mActionMode == MODE_EMAIL) {
                ComposeActivity.startMailUser(getActivity(), list, title,
                        content);

            } else {
                ComposeActivity.startMsgUser(getActivity(), list, title,
                        content);
            }
            break;
        }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.friends, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Each menu item only switches the mode; the action itself runs when the action button is
        // pressed.
        if (id == R.id.menu_friends_fav) {
            setMode(MODE_FAVORITE);
        } else if (id == R.id.menu_friends_mail) {
            setMode(MODE_EMAIL);
        } else if (id == R.id.menu_friends_msg) {
            setMode(MODE_MSG);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
