/*
 * Shows one post thread as a single list: the post itself, a panel of related posts and a "load
 * earlier pages" row sit above the replies, and a "load more" row sits below them. Intent extras
 * go through initData into initDataWithPost, which picks a PostRepliesBox and wraps its list in an
 * adapter. Load requests go through that box, which reports back through onBoxAppend and
 * onBoxPrepend with a Status. Those callbacks update the row texts, the page counter and the
 * scroll position. The flags mIsAppending, mIsPrepending, mIsAppendingLast and mNetworkError
 * decide whether another load may start, and onPause stores the reading position in the app
 * database.
 */
package com.dortaza.weism.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.adapter.HorizontalBoxListAdapter;
import com.dortaza.weism.adapter.RepliesListAdapter;
import com.dortaza.weism.controller.BaseBoxItemHolder;
import com.dortaza.weism.controller.BaseContentItemHolder;
import com.dortaza.weism.controller.BoxMenuHelper;
import com.dortaza.weism.controller.CommonMenuHelper;
import com.dortaza.weism.controller.ItemContextMenuProvider;
import com.dortaza.weism.controller.ReplyContextMenuController;
import com.dortaza.weism.controller.ReplyItemHolder;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.GlobalBoxRegistry;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.posts.PostRepliesBox;
import com.dortaza.weism.data.smth.SendManager;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.fragment.QuickReplyFragment;
import com.dortaza.weism.util.Log;
import com.dortaza.weism.util.Time;
import com.dortaza.weism.util.ViewUtils;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements many listener interfaces so that the replies box, the quick reply fragment, the
 * staging objects and the views all call back into this one activity.
 */
public class PostActivity extends BaseActivity implements Box.OnBoxActionListener, AbsListView.OnScrollListener,
	ItemContextMenuProvider, AdapterView.OnItemClickListener, QuickReplyFragment.QuickReplyListener,
	View.OnClickListener, StagingObject.StagingListener, View.OnTouchListener {
    /**
     * Request code used by both startForResult overloads.
     */
    public static final int REQUEST_CODE = 1;
    /**
     * Result code set when the board name button is used, so the caller knows to reload.
     */
    public static final int NEED_REFRESH = 2;
    private static final String TAG = PostActivity.class.getCanonicalName();
    /**
     * Intent keys that initData reads; any optional key left out reads back as null, or as -1 for
     * the page.
     */
    public static final String EXTRA_POST_BOARD = "extra_post_board";
    public static final String EXTRA_POST_ID = "extra_post_id";
    public static final String EXTRA_POST_BOX = "extra_post_box";
    public static final String EXTRA_POST_BY_USER = "extra_post_by_user";
    public static final String EXTRA_POST_PAGE = "extra_post_page";
    public static final String EXTRA_POST_RID = "extra_post_rid";
    /**
     * Box of replies now on screen. It is replaced on each initDataWithPost, and mAdapter wraps
     * its list directly.
     */
    private PostRepliesBox mItemsBox;
    private BoardInfo mBoardInfo;
    private RepliesListAdapter mAdapter;
    private Post mPost;
    private ListView mItemsView;
    private TextView mPagesBtn;

    /**
     * True from triggerAppend until onBoxAppend; it blocks scroll-triggered and skip-to-last
     * loads.
     */
    private boolean mIsAppending = false;
    /**
     * True from prepareForPrepend until onBoxPrepend.
     */
    private boolean mIsPrepending = false;
    /**
     * Set by a failed load; while set, scrolling only retries once 8000 ms have passed since
     * mLastAppend.
     */
    private boolean mNetworkError;
    private View mHeader;
    private View mFooter;
    private TextView mAppendText;
    private View mPrepend;
    private TextView mPrependText;
    private ProgressBar mPrependProgress;
    private ProgressBar mAppendProgress;
    /**
     * Time the last append finished (or the post was set up), used for the 8000 ms retry window.
     */
    private long mLastAppend;
    private ViewUtils.FullScreenHelper mFullScreenHelper;
    /**
     * When true, the header is filled at level 3 and initDataWithPost starts no append.
     */
    private boolean mLoadPostAlone;
    private GestureDetector mGestureDetector;
    /**
     * Window height, split into the tap zones of PostGestureDetector.
     */
    private int mScreenHeight;
    private View mBottomActionView;
    private ReplyContextMenuController mMenuItemController;
    private ReplyItemHolder mHolder;
    private String mByUser;
    /**
     * Count of network errors in a row; any other result resets it to zero.
     */
    private int mAccuNetErrors = 0;
    private View mRelativesButton;
    private ListView mRelativesListView;
    private TextView mRelativesLoading;
    private List<Post> mRelativePosts;
    private BaseAdapter mRelativesAdapter;
    /**
     * Set by the skip-to-last button. While set, triggerAppend and the prepend row do nothing, and
     * onBoxAppend then jumps to the end of the list.
     */
    private boolean mIsAppendingLast = false;
    /**
     * Page to open on; -1 means none. initDataWithPost uses it once and then resets it.
     */
    private int mStartPage = -1;
    /**
     * Id of the reply to scroll to once it is loaded. It comes from the intent or from the stored
     * last-read id.
     */
    private String mStartRid;
    /**
     * List the post was opened from. It is kept only for board and hot-board lists and stays null
     * otherwise.
     */
    private Box<Post> mBox;
    /**
     * Recent posts shown as tabs, filled from UserManager.
     */
    private List<Box> mTabs;
    private BaseAdapter mTabsAdapter;
    private HorizontalListView mTabsView;
    // SendManager holds its watchers weakly; this keeps the last send's watcher alive until it acts.
    private SendManager.PostItemsWatcher mSendWatcher;

    /**
     * Opens a post at a given page and reply. No source list is passed, so mBox stays null.
     */
    public static void startFromPost(Context context, String box, String id, String rid, int page) {
	Intent intent = new Intent(context, PostActivity.class);
	intent.putExtra(EXTRA_POST_BOARD, box);
	intent.putExtra(EXTRA_POST_ID, id);
	intent.putExtra(EXTRA_POST_RID, rid);
	intent.putExtra(EXTRA_POST_PAGE, page);
	context.startActivity(intent);
    }

    /**
     * Opens the post with its replies limited to one user; initDataWithPost then builds a per-user
     * box.
     */
    public static void startByUser(Context context, String box, String id, String byUser) {
	start(context, box, id, null, byUser);
    }

    public static void start(Context context, Post post, Box box) {
	start(context, post.box(), post.id(), box);
    }

    public static void start(Context context, String board, String id, Box box) {
	start(context, board, id, box, null);
    }

    /**
     * Puts the box extra in only for a non-null box and the user extra only for a non-empty name;
     * initData reads both back as null otherwise.
     */
    private static void start(Context context, String board, String id, Box box, String byUser) {
	Intent intent = new Intent(context, PostActivity.class);
	intent.putExtra(EXTRA_POST_BOARD, board);
	intent.putExtra(EXTRA_POST_ID, id);
	if (box != null) {
	    intent.putExtra(EXTRA_POST_BOX, box.boxId());
	}
	if (!TextUtils.isEmpty(byUser)) {
	    intent.putExtra(EXTRA_POST_BY_USER, byUser);
	}
	context.startActivity(intent);
    }

    public static void startForResult(Fragment prev, Post post, Box box) {
	startForResult(prev, post.box(), post.id(), box);
    }

    /**
     * Started through the fragment, so the result for REQUEST_CODE goes to that fragment.
     */
    public static void startForResult(Fragment prev, String box, String id, Box fromBox) {
	Intent intent = new Intent(prev.getActivity(), PostActivity.class);
	intent.putExtra(EXTRA_POST_BOARD, box);
	intent.putExtra(EXTRA_POST_ID, id);
	if (fromBox != null) {
	    intent.putExtra(EXTRA_POST_BOX, fromBox.boxId());
	}
	prev.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void startForResult(Activity prev, Post post, Box box) {
	startForResult(prev, post.box(), post.id(), box);
    }

    /**
     * Same as the fragment overload, but the result goes back to the calling activity.
     */
    public static void startForResult(Activity prev, String box, String id, Box fromBox) {
	Intent intent = new Intent(prev, PostActivity.class);
	intent.putExtra(EXTRA_POST_BOARD, box);
	intent.putExtra(EXTRA_POST_ID, id);
	if (fromBox != null) {
	    intent.putExtra(EXTRA_POST_BOX, fromBox.boxId());
	}
	prev.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_post);

	mItemsView = (ListView) findViewById(R.id.all_items);
	mBottomActionView = findViewById(R.id.post_actions_bar);
	// Keeps the sliding menu from taking swipes made on the bottom bar.
	getSlidingMenu().addIgnoredView(mBottomActionView);

	// A fling on any bottom bar button jumps the list back to its first row.
	final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mItemsView.setSelection(0);
		return true;
	    }
	});
	View.OnTouchListener gest = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	    }
	};
	// The four bar buttons send clicks to onClick and touches to the fling detector above.
	int[] ids = new int[] { R.id.menu_post_next_reply, R.id.menu_post_reply, R.id.menu_post_skip_downward,
		R.id.menu_post_board_name };
	for (int id : ids) {
	    View v = mBottomActionView.findViewById(id);
	    v.setOnClickListener(this);
	    v.setOnTouchListener(gest);
	}

	mPagesBtn = (TextView) mBottomActionView.findViewById(R.id.menu_post_pages);
	mPagesBtn.setOnClickListener(this);
	mPagesBtn.setOnTouchListener(gest);

	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	mHeader = inflater.inflate(R.layout.post, null);
	mItemsView.addHeaderView(mHeader);

	initRelativeView(inflater);

	View v = inflater.inflate(R.layout.click_to_prepend_header, null);
	mPrepend = v.findViewById(R.id.click_to_prepend_header);
	mPrependText = (TextView) mPrepend.findViewById(R.id.click_to_prepend_text);
	mPrependProgress = (ProgressBar) mPrepend.findViewById(R.id.click_to_prepend_progress);
	// Ignored while a skip-to-last load runs, so the two loads never overlap.
	mPrepend.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (!mIsAppendingLast) {
		    prepareForPrepend();
		    onPrepend();
		}
	    }
	});
	// Headers go in as post, related posts, then this row, so getHeaderViewsCount is 3 and every
	// position lookup below subtracts that.
	mItemsView.addHeaderView(v);

	mFooter = inflater.inflate(R.layout.pull_to_refresh_footer, null);
	mAppendText = (TextView) mFooter.findViewById(R.id.pull_to_refresh_append);
	mFooter.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		// triggerAppend itself refuses while a skip-to-last load runs.
		triggerAppend();
	    }
	});
	mItemsView.addFooterView(mFooter);

	mItemsView.setOnScrollListener(this);
	registerForContextMenu(mItemsView);

	mMenuItemController = new ReplyContextMenuController(this, this, ReplyContextMenuController.Mode.POST);

	// Looked up after addFooterView; ListView's view lookup also searches its header and footer
	// views.
	mAppendProgress = (ProgressBar) mItemsView.findViewById(R.id.pull_to_append_progress);

	// initTabs must come first because initDataWithPost calls setupTabs. initData must come before
	// the check below because it creates mItemsBox.
	initTabs();
	initData();
	updateSwitchButtons();

	// A box starting at page 1 has nothing earlier to load.
	if (mItemsBox.first() == 1) {
	    hidePrepend();
	}

	View footer = mBottomActionView;
	// In per-user mode the title becomes the box's own display line instead of the post title.
	if (!TextUtils.isEmpty(mByUser)) {
	    setActionBarTitle(mItemsBox.getDisplayLine().toString());
	}

	int actionBarHeight = ViewUtils.getActionBarHeight(this);
	int footerHeight = getResources().getDimensionPixelSize(R.dimen.FooterHeight);
	// The recent-posts tab strip uses the same preference; when it is shown, the bottom padding is
	// doubled to leave room for it.
	if (App.preferences().getShowRecentPosts()) {
	    footerHeight *= 2;
	}
	mFullScreenHelper = new ViewUtils.FullScreenHelper(this, footer);
	mFullScreenHelper.initPaddingViews(mItemsView, actionBarHeight, footerHeight);
	mScreenHeight = ViewUtils.getWindowSize(this).y;
	// Feeds the tap-to-page detector; onTouch returns false so the list still scrolls.
	mGestureDetector = new GestureDetector(this, new PostGestureDetector());
	mItemsView.setOnTouchListener(this);
    }

    /**
     * Builds the related-posts panel. Rows show single-line titles, tapping one opens that post,
     * and the button shows, loads or hides the list.
     */
    private void initRelativeView(LayoutInflater inflater) {
	mRelativePosts = new ArrayList<Post>();
	View v = inflater.inflate(R.layout.post_relatives, mItemsView, false);
	ListView lv = (ListView) v.findViewById(R.id.relatives);
	mRelativesAdapter = new ArrayAdapter<Post>(this, R.layout.simple_text, mRelativePosts) {

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if (convertView == null) {
		    tv = (TextView) inflater.inflate(R.layout.simple_text, parent, false);
		    tv.setSingleLine();
		    tv.setEllipsize(TextUtils.TruncateAt.END);
		} else {
		    tv = (TextView) convertView;
		}
		Reply info = getItem(position);
		tv.setText(info.title());
		return tv;
	    }
	};
	lv.setAdapter(mRelativesAdapter);
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opened with no source box, so the new screen has no previous/next list.
		Post post = mRelativePosts.get(position);
		PostActivity.start(PostActivity.this, post, null);
	    }
	});
	mRelativesListView = lv;
	mRelativesLoading = (TextView) v.findViewById(R.id.relatives_loading);
	mRelativesButton = v.findViewById(R.id.relatives_button);
	mRelativesButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Loads when the list is hidden or empty and hides it otherwise. After an error the list
		// stays hidden, so the next tap retries.
		if (mRelativesListView.getVisibility() == View.GONE || mRelativePosts.size() == 0) {
		    loadRelatives();
		} else {
		    hideRelatives();
		}
	    }
	});
	mItemsView.addHeaderView(v);

    }

    private void showRelatives() {
	mRelativesListView.setVisibility(View.VISIBLE);
	mRelativesLoading.setVisibility(View.GONE);
    }

    private void showRelativesLoading(int res) {
	mRelativesListView.setVisibility(View.GONE);
	mRelativesLoading.setText(res);
	mRelativesLoading.setVisibility(View.VISIBLE);
    }

    private void updateRelativesData(List<Post> items) {
	mRelativePosts.clear();
	mRelativePosts.addAll(items);
	mRelativesAdapter.notifyDataSetChanged();
    }

    /**
     * Seeds the list from the post's cached relatives without notifying the adapter; loadRelatives
     * then shows them at once.
     */
    private void initRelatives() {
	mRelativePosts.clear();
	mRelativePosts.addAll(mPost.relatives());
    }

    /**
     * Shows cached relatives without a request; otherwise asks SmthHelper and maps each Status to
     * a message in place of the list.
     */
    private void loadRelatives() {
	if (mRelativePosts.size() > 0) {
	    showRelatives();
	} else {
	    showRelativesLoading(R.string.content_loading);
	    SmthHelper.getInstance().getPostRelatives(mPost, new SmthHelper.SmthBoxListener() {
		@Override
		public void onGetItemsDone(long seq, Status ret, List<? extends BaseBoxItem> items) {
		    if (ret == Status.STATUS_OK) {
			if (items.size() > 0) {
			    updateRelativesData((List<Post>) items);
			    showRelatives();
			} else {
			    showRelativesLoading(R.string.empty_list);
			}
		    } else if (ret == Status.STATUS_UNSUPPORTED_ARGS) {
			showRelativesLoading(R.string.error_unsupported_relatives);
		    } else if (ret == Status.STATUS_NETWORK_ERR) {
			showRelativesLoading(R.string.error_net_relatives);
		    } else {
			showRelativesLoading(R.string.error_unknown);
		    }
		}
	    });
	}
    }

    private void hideRelatives() {
	mRelativesListView.setVisibility(View.GONE);
	mRelativesLoading.setVisibility(View.GONE);
    }

    /**
     * Builds the recent-posts strip. Tapping a tab reloads this same activity with that post,
     * rebuilt from the tab box's id and display line.
     */
    private void initTabs() {
	mTabs = new ArrayList<Box>();
	mTabsView = (HorizontalListView) findViewById(R.id.boxTabs);
	mTabsView.setVisibility(App.preferences().getShowRecentPosts() ? View.VISIBLE : View.GONE);
	mTabsAdapter = new HorizontalBoxListAdapter(this, R.layout.box_tab, mTabs);
	mTabsView.setAdapter(mTabsAdapter);
	mTabsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectTab(position);
		Box box = mTabs.get(position);
		if (box != null) {
		    initDataWithPost(Post.getOrCreatePostFromKey(box.boxId(), box.getDisplayLine().toString()));
		}
	    }
	});
	mTabsView.setVisibility(App.preferences().getShowRecentPosts() ? View.VISIBLE : View.GONE);
	getSlidingMenu().addIgnoredView(mTabsView);
    }

    /**
     * Marks as selected the child view whose tag equals the box's global id and clears the rest.
     * Only views currently laid out are touched.
     */
    private void selectTab(int index) {
	final Box box = mTabs.get(index);
	final String id = GlobalBoxRegistry.getGlobalId(box);
	for (int i = 0; i < mTabsView.getChildCount(); ++i) {
	    View v = mTabsView.getChildAt(i);
	    if (v.getTag().equals(id)) {
		v.setSelected(true);
	    } else {
		v.setSelected(false);
	    }
	}
    }

    /**
     * Records the post's box as recent. If it already has a tab, that tab is selected; otherwise
     * the tabs are rebuilt from the stored list and the selection waits for a post() because the
     * new tab views only exist after layout.
     */
    private void setupTabs(final Post post) {
	final Box current = post.getItems();
	int idx = mTabs.indexOf(current);
	UserManager.getInstance().addRecentPost(current);
	if (idx >= 0) {
	    selectTab(idx);
	} else {
	    mTabs.clear();
	    List<Box> infos = UserManager.getInstance().getRecentPosts();
	    mTabs.addAll(infos);
	    mTabsAdapter.notifyDataSetChanged();
	    mTabsView.post(new Runnable() {
		@Override
		public void run() {
		    selectTab(mTabs.indexOf(current));
		}
	    });
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Tries again to scroll to mStartRid, in case its reply is already loaded.
	setPosition();
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Stores the reading position only for the full thread, never for a per-user view.
	if (mPost != null && mByUser == null) {
	    Reply reply = null;
	    // Converts the list position to a reply index. With 3 headers, first visible position 5
	    // gives reply 2; a negative result means a header is on top, so reply 0 is used.
	    int first = mItemsView.getFirstVisiblePosition() - mItemsView.getHeaderViewsCount();
	    if (first >= 0 && first < mAdapter.getCount()) {
		reply = (Reply) mAdapter.getItem(first);
	    } else if (mAdapter.getCount() > 0) {
		reply = (Reply) mAdapter.getItem(0);
	    }
	    Post.PostDBInfo info = Post.getStoreInfo(mPost, reply);
	    if (info != null) {
		// The in-memory post takes the new info only if the database write succeeds.
		if (App.getCurrentApplication().getDB().updatePost(info)) {
		    mPost.updateDBInfo(info, false);
		}
	    }
	}
    }

    private void prepareForAppend() {
	mAppendText.setText(R.string.pull_to_refresh_appending_label);
	mAppendProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Turns an append result into footer text. Network errors count up, so the third in a row
     * shows error_net3, while success or any other failure resets the count to zero.
     */
    private void onAppendComplete(Status ret) {
	int errors = 0;
	Status status = ret;
	mNetworkError = false;
	if (ret == Status.STATUS_NOT_EXISTS) {
	    mNetworkError = true;
	    mAppendText.setText(R.string.error_post_not_exist);
	} else if (status != Status.STATUS_OK) {
	    mNetworkError = true;
	    mAppendText.setText(R.string.error_net);
	    if (status == Status.STATUS_NETWORK_ERR) {
		errors = mAccuNetErrors + 1;
		if (errors >= 3) {
		    mAppendText.setText(R.string.error_net3);
		}
	    }
	} else {
	    setAppendText();
	}
	mAccuNetErrors = errors;
	mAppendProgress.setVisibility(View.GONE);
	mLastAppend = Time.now();
	Log.d(TAG, "first page=" + mItemsBox.first() + ", last page=" + mItemsBox.last());
	// The prepend row may have been hidden; it comes back whenever the box no longer starts at
	// page 1.
	if (mItemsBox.first() != 1) {
	    mPrepend.setVisibility(View.VISIBLE);
	}
	// If the header was first drawn below level 3 and the post has now reached level 3, it is
	// redrawn once in full.
	if (!mLoadPostAlone && mPost.level() >= 3) {
	    mHolder.fill(mPost, mHeader, PostActivity.this, 3, PostActivity.this);
	    mLoadPostAlone = true;
	}
    }

    private void setAppendText() {
	if (mPost.deleted()) {
	    mAppendText.setText(R.string.post_deleted);
	} else if (mItemsBox.isEnd()) {
	    mAppendText.setText(R.string.pull_to_refresh_tap_label);
	} else {
	    mAppendText.setText(R.string.pull_to_refresh_append_label);
	}
    }

    private void onAppend() {
	mItemsBox.append(this);
    }

    /**
     * Setting mIsPrepending here blocks scroll-triggered appends until onBoxPrepend clears it.
     */
    private void prepareForPrepend() {
	mIsPrepending = true;
	mPrependText.setText(R.string.pull_to_refresh_appending_label);
	mPrependProgress.setVisibility(View.VISIBLE);
    }

    private void onPrependComplete(Status ret) {
	mNetworkError = false;
	if (ret == Status.STATUS_NOT_EXISTS) {
	    mNetworkError = true;
	    mPrependText.setText(R.string.error_post_not_exist);
	} else if (ret != Status.STATUS_OK) {
	    mNetworkError = true;
	    mPrependText.setText(R.string.error_net);
	} else {
	    setPrependText();
	}
	mPrependProgress.setVisibility(View.GONE);
    }

    /**
     * Once page 1 has been loaded there is nothing earlier left, so the row disappears.
     */
    private void setPrependText() {
	if (mPost.deleted()) {
	    mPrependText.setText(R.string.post_deleted);
	} else {
	    mPrependText.setText(R.string.click_to_refresh_tap_label);
	    if (mItemsBox.first() == 1) {
		hidePrepend();
	    }
	}
    }

    private void hidePrepend() {
	mPrepend.setVisibility(View.GONE);
    }

    private void onPrepend() {
	mItemsBox.prepend(this);
    }

    private void updateSwitchButtons() {
    }

    /**
     * Resets all load state and picks the replies box: a per-user box, a new box at the start
     * page, or the post's own box. It then rebuilds the header, adapter, tabs and page counter. It
     * runs again on tab taps and post switches.
     */
    private void initDataWithPost(Post post) {
	if (post == null) {
	    return;
	}
	setActionBarTitle(post.title());
	mNetworkError = false;
	mIsPrepending = false;
	mIsAppending = false;
	mIsAppendingLast = false;
	mLastAppend = Time.now();
	mPost = post;

	if (!TextUtils.isEmpty(mByUser)) {
	    mItemsBox = new PostRepliesBox(mPost, mPost.box(), mPost.id(), mByUser);
	} else if (mStartPage >= 0) {
	    mItemsBox = new PostRepliesBox(mPost, mPost.box(), mPost.id());
	    mItemsBox.setFirst(mStartPage);
	    mItemsBox.setLast(mStartPage - 1);
	    mStartPage = -1;
	} else {
	    mItemsBox = post.getItems();
	    // Related posts load automatically only in the default branch and only when the preference
	    // is on.
	    if (App.preferences().getAutoLoadRelatives()) {
		initRelatives();
		loadRelatives();
	    }
	    // An explicit reply id from the intent wins over the stored last-read id.
	    if (mStartRid == null && post.getDBInfo() != null) {
		mStartRid = post.getDBInfo().lastReadId;
	    }
	}
	// not starting on the first page, or the post itself is already loaded in full
	mLoadPostAlone = mItemsBox.first() != 1 || post.level() >= 3;

	ReplyItemHolder h = new ReplyItemHolder(mHeader, ReplyItemHolder.Mode.POST_TOP);
	h.setPosition(-1);
	h.setForceExpand(App.preferences().getPostForceExpand());
	// The header always draws the post itself; it is forced to level 3 when the post is loaded
	// alone.
	h.fill(mPost, mHeader, PostActivity.this, mLoadPostAlone ? 3 : post.level(), PostActivity.this);
	mHolder = h;
	mHeader.setTag(mHolder);
	// The adapter shares the box's list, so appends and prepends only need notifyDataSetChanged.
	mAdapter = new RepliesListAdapter<Reply>(this, R.layout.post, mItemsBox.list(), ReplyItemHolder.Mode.REPLY);
	mItemsView.setAdapter(mAdapter);
	setAppendText();
	if (!mLoadPostAlone) {
	    triggerAppend();
	}
	setupTabs(post);
	updatePages();
    }

    /**
     * Position after all replies plus the headers, i.e. the footer row: 20 replies and 3 headers
     * give position 23.
     */
    private void setListViewToLast() {
	mItemsView.setSelection(mItemsBox.list().size() + mItemsView.getHeaderViewsCount());
    }

    private void initData() {
	Intent intent = getIntent();
	String board = intent.getStringExtra(EXTRA_POST_BOARD);
	String id = intent.getStringExtra(EXTRA_POST_ID);
	String boxId = intent.getStringExtra(EXTRA_POST_BOX);
	mByUser = intent.getStringExtra(EXTRA_POST_BY_USER);
	mStartPage = intent.getIntExtra(EXTRA_POST_PAGE, -1);
	mStartRid = intent.getStringExtra(EXTRA_POST_RID);
	// The source list is kept only for board and hot-board lists; directory, favourite and any
	// other types set it to null.
	if (boxId != null) {
	    BoardInfo boxInfo = BoardInfoManager.getInstance().getOrCreateBoardInfo(boxId);
	    mBox = BoardManager.getInstance().getBoard(boxInfo);
	    if (mBox.type() == Box.Type.TYPE_BOARD_DIR || mBox.type() == Box.Type.TYPE_FAV) {
		BoardInfoManager.getInstance().getBoardInfo(board);
		mBox = null;
	    } else if (mBox.type() != Box.Type.TYPE_HOT_BOARD && mBox.type() != Box.Type.TYPE_BOARD) {
		mBox = null;
	    }
	}

	BoardInfo info = BoardInfoManager.getInstance().getOrCreateBoardInfo(board);
	final TextView name = (TextView) findViewById(R.id.menu_post_board_name);
	// The board name button is hidden when the board has no display name.
	if (info.cnName.isEmpty()) {
	    name.setVisibility(View.GONE);
	} else {
	    name.setText(info.cnName);
	}
	mBoardInfo = info;
	updateSwitchButtons();
	Post post = Post.getOrCreatePost(board, id);
	initDataWithPost(post);
    }

    /**
     * Returns false and does nothing while a skip-to-last load runs; otherwise it sets
     * mIsAppending and asks the box for more.
     */
    private boolean triggerAppend() {
	if (!mIsAppendingLast) {
	    Log.d(TAG, "append triggered");
	    mIsAppending = true;
	    prepareForAppend();
	    onAppend();
	    return true;
	} else {
	    Log.d(TAG, "append cancelled");
	    return false;
	}
    }

    /**
     * Shows "current/total" on the pages button. The total comes from the first reply's page info
     * ("?" if none), and the current page comes from the last visible reply.
     */
    private void updatePages() {
	int totalPage = -1;
	int curPage = 0;
	if (mAdapter.getCount() > 0) {
	    Reply reply = (Reply) mAdapter.getItem(0);
	    if (reply.getPageNumberInfo() != null) {
		totalPage = reply.getPageNumberInfo().second;
	    }
	}

	int lastVisiblePos = mItemsView.getLastVisiblePosition();
	// With 3 headers, last visible position 10 is reply 7. Positions past the replies (the footer)
	// show the total, and positions inside the headers show 0.
	if (lastVisiblePos < mItemsView.getHeaderViewsCount()) {
	    lastVisiblePos = 0;
	} else {
	    lastVisiblePos -= mItemsView.getHeaderViewsCount();
	    if (lastVisiblePos < mAdapter.getCount()) {
		Reply reply = (Reply) mAdapter.getItem(lastVisiblePos);
		curPage = reply.page();
	    } else if (totalPage >= 0) {
		curPage = totalPage;
	    }
	}

	String total = "?";
	if (totalPage >= 0) {
	    total = String.valueOf(totalPage);
	}
	mPagesBtn.setText(String.valueOf(curPage) + "/" + total);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
	if (view == mItemsView) {
	    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
		long timeout = Time.now() - mLastAppend;
		// view.getAdapter() counts headers and footer too, so with 40 rows an append starts once
		// row 25 is visible, provided no load runs and the box is not at its end.
		if ((!mNetworkError || timeout > 8000) && !mIsAppending && !mIsPrepending
			&& view.getLastVisiblePosition() >= view.getAdapter().getCount() - 15 && !mItemsBox.isEnd()) {
		    Log.i(TAG, "scroll: " + mIsAppending + ", " + mIsPrepending);
		    triggerAppend();
		}
		updatePages();
	    }
	    // The full-screen helper gets every state change, not only idle.
	    mFullScreenHelper.onScrollStateChanged(view, scrollState);
	}
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	if (v == mItemsView) {
	    mMenuItemController.onCreateContextMenu(getMenuInflater(), menu, v, menuInfo);
	} else {
	    super.onCreateContextMenu(menu, v, menuInfo);
	}
    }

    /**
     * The header maps to the post itself. A reply row maps through its holder's position, which is
     * offset by the header count because the list's adapter includes the headers.
     */
    @Override
    public Reply getCurrentItem(View view) {
	Reply item = null;
	if (view == null) {
	    Log.d(TAG, "input view is null");
	} else if (view == mHeader) {
	    item = mPost;
	} else if (view.getTag() instanceof BaseBoxItemHolder) {
	    BaseContentItemHolder h = (BaseContentItemHolder) view.getTag();
	    ListAdapter adapter = mItemsView.getAdapter();
	    item = (Reply) adapter.getItem(mItemsView.getHeaderViewsCount() + h.position());
	}
	return item;
    }

    @Override
    public void onItemActionDone(int actionResId, View view, Object arg, Status ret) {
	switch (actionResId) {
	case R.id.menu_post_modify:
	    if (ret == Status.STATUS_OK) {
	    }
	    break;
	case R.id.menu_post_delete:
	    if (ret == Status.STATUS_OK) {
		showError(R.string.delete_ok);
		// Deleting the post itself closes the screen; deleting a reply removes it from the box and
		// refreshes the list.
		if (mPost == arg) { // the post itself was deleted
		    finish();
		    return;
		}
		if (mItemsBox.delete((Reply) arg)) {
		    BaseAdapter adapter = (BaseAdapter) ViewUtils.getAdapter(mItemsView);
		    adapter.notifyDataSetChanged();
		}
	    } else {
		showError(R.string.delete_fail);
	    }
	    break;
	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	return mMenuItemController.onContextItemSelected(item) || super.onContextItemSelected(item);
    }

    /**
     * Clears mIsPrepending last, after the text and list are updated.
     */
    public void onBoxPrepend(long seq, Status ret, Box box) {
	Log.i(TAG, "onPostGet:" + String.valueOf(seq));
	onPrependComplete(ret);
	if (ret == Status.STATUS_OK) {
	    mAdapter.notifyDataSetChanged();
	    updatePages();
	}
	mIsPrepending = false;
	Log.d(TAG, "post list size=" + mItemsBox.list().size());
    }

    /**
     * Scrolls to the reply with id mStartRid once it is in the box. The id is cleared only on a
     * hit, so onResume and onBoxAppend can try again.
     */
    private void setPosition() {
	if (mItemsBox != null && mStartRid != null) {
	    int pos = mItemsBox.findReplyByID(mStartRid);
	    if (pos >= 0) {
		mItemsView.setSelection(mItemsView.getHeaderViewsCount() + pos);
		mStartRid = null;
	    }
	}
    }

    @Override
    public void onBoxAppend(long seq, Status ret, Box box) {
	onAppendComplete(ret);
	if (ret == Status.STATUS_OK) {
	    mAdapter.notifyDataSetChanged();
	    updatePages();
	}

	// After skip-to-last, the list jumps to the end; otherwise the start reply, if any, is brought
	// into view.
	if (mIsAppendingLast) {
	    setListViewToLast();
	} else if (mStartRid != null) {
	    setPosition();
	}

	mIsAppending = false;
	mIsAppendingLast = false;
	// The start reply is cleared after the first append either way, so later appends never pull
	// the list back to it.
	mStartRid = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	if (parent == mItemsView) {
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.menu_post_reply:
	    mMenuItemController.onContextItemSelected(mHeader, R.id.menu_post_reply);
	    break;
	case R.id.menu_post_skip_downward:
	    // Runs only when no load is in progress, so it never overlaps another request.
	    if (!mIsAppending && !mIsPrepending && !mIsAppendingLast) {
		mPost.setToLast();
		setListViewToLast();
		// triggerAppend runs before mIsAppendingLast is set, because it refuses while that flag is
		// set.
		triggerAppend();
		mIsAppendingLast = true;
		mIsAppending = true;
		Log.d(TAG, "trying to get the last page online");
	    } else {
		showError(R.string.error_work_in_progress);
	    }
	    break;
	case R.id.menu_post_next_reply:
	    // On first use, a dialog that cannot be cancelled explains the button; the move happens
	    // only after it is confirmed.
	    if (!App.preferences().getNextClicked()) {
		new AlertDialog.Builder(this).setTitle(R.string.next_click_hint_title)
			.setMessage(R.string.next_click_hint_msg).setCancelable(false)
			.setNeutralButton(R.string.confirm_click_hint, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialogInterface, int i) {
				App.preferences().setNextClicked();
				nextReply();
			    }
			}).create().show();
	    } else {
		nextReply();
	    }
	    break;
	case R.id.menu_post_pages:
	    Toast.makeText(this, R.string.hint_fling_top, Toast.LENGTH_SHORT).show();
	    break;
	case R.id.menu_post_board_name:
	    // If the post was opened from a list of the same board, going back reaches it; otherwise
	    // this screen closes and that board opens.
	    setResult(NEED_REFRESH);
	    showProgress(R.string.content_loading, true);
	    Log.d(TAG, "real board=" + mBoardInfo.getRealBoard());
	    if (mBox != null && mBoardInfo.getRealBoard().equals(mBox.name())) {
		onBackPressed();
	    } else {
		finish();
		BoardActivity.start(this, mBoardInfo);
	    }
	    break;
	}
    }

    /**
     * Moves to the neighbouring post in mBox. It clears the start page, start reply and user
     * filter so the new post opens in plain mode; without mBox it does nothing.
     */
    private void switchToPost(boolean next) {
	if (mBox != null) {
	    Post post = null;
	    if (next) {
		post = mBox.next(mPost);
	    } else {
		post = mBox.prev(mPost);
	    }
	    if (post == null) {
		showError(R.string.post_box_end);
	    } else {
		mStartPage = -1;
		mStartRid = null;
		mByUser = null;
		initDataWithPost(post);
	    }
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.post_full, menu);
	MenuItem item = menu.findItem(R.id.menu_post_actions);
	Menu subMenu = item.getSubMenu();
	// The actions submenu is filled by the reply controller for the header post; its share item is
	// then hidden.
	mMenuItemController.onCreateContextMenu(inflater, subMenu, mHeader, true);

	MenuItem share = item.getSubMenu().findItem(R.id.menu_post_share);
	if (share != null) {
	    share.setVisible(false);
	}

	item = menu.findItem(R.id.menu_pin);
	if (item != null) {
	    // The pin item shows only when BoxMenuHelper supports pinning this replies box.
	    item.setVisible(BoxMenuHelper.supportPin(mItemsBox));
	}

	super.onCreateOptionsMenu(menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
	boolean res = true;
	int id = item.getItemId();
	switch (id) {
	case R.id.menu_post_share:
	    mMenuItemController.onContextItemSelected(mHeader, id);
	    break;
	case R.id.menu_pin:
	    BoxMenuHelper.handlePin(this, mItemsBox);
	    break;
	default:
	    if (!mMenuItemController.onContextItemSelected(mHeader, id)) {
		res = super.onOptionsItemSelected(item);
	    }
	    break;
	}
	return res;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	CommonMenuHelper.onPrepareOptionsMenu(this, menu);
	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Selects the first visible row whose top is below the list's top edge. With child tops -30, 0
     * and 120, i ends at 2, so the row two after the first visible one is selected.
     */
    private void nextReply() {
	int i = 0;
	int top = 0;
	while (i < mItemsView.getChildCount()) {
	    top = mItemsView.getChildAt(i).getTop();
	    if (top <= 0) {
		++i;
	    } else {
		break;
	    }
	}
	int selected = mItemsView.getFirstVisiblePosition() + i;
	// Never lands on a header row; the first reply is the lowest target.
	if (selected < mItemsView.getHeaderViewsCount()) {
	    selected = mItemsView.getHeaderViewsCount();
	}

	mItemsView.setSelection(selected);
	testAppend();
    }

    private void nextScreen() {
	nextScreen(true);
    }

    private void prevScreen() {
	nextScreen(false);
    }

    /**
     * Pages the list by its height minus the bottom bar, keeping about four text lines of overlap.
     * If dip2px gives 32 for the font and 8 for line spacing, the overlap is 32*4+8*3=152; a 1600
     * px list with a 100 px bar then moves 1348 px.
     */
    private void nextScreen(boolean next) {
	if (mItemsView.getChildCount() == 0) {
	    return;
	}
	final int position = mItemsView.getFirstVisiblePosition();
	int top = mItemsView.getChildAt(0).getTop();
	final int linesInScreen = 4;
	int offset = ViewUtils.dip2px(this, App.preferences().getFontSize()) * linesInScreen
		+ ViewUtils.dip2px(this, App.preferences().getLineSpacing()) * (linesInScreen - 1);
	int move = mItemsView.getHeight() - mBottomActionView.getHeight() - offset;
	if (!next) {
	    move = -move;
	}
	// The first visible row keeps its position but is drawn higher by the move, which scrolls the
	// content by that amount.
	top -= move;
	final int delta = top;
	// Posted so the jump runs after the current touch handling; only a forward page checks for an
	// append.
	mItemsView.post(new Runnable() {
	    @Override
	    public void run() {
		mItemsView.setSelectionFromTop(position, delta);
		if (next) {
		    testAppend();
		}
	    }
	});
    }

    /**
     * Runs the idle-scroll check on the UI thread, which may start an append and refreshes the
     * page counter. runOnUiThread runs it at once when already on that thread and queues it
     * otherwise.
     */
    private void testAppend() {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		onScrollStateChanged(mItemsView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	    }
	});
    }

    /**
     * Called when a staged object finishes loading. Level 2 or higher gives a title for the action
     * bar, and level 3 or higher starts an append.
     */
    @Override
    public void onComplete(long seq, Status status, StagingObject removed) {
	if (status == Status.STATUS_OK) {
	    if (removed.level() >= 2) {
		String title = ((BaseContentItem) removed).title();
		setActionBarTitle(title);
	    }
	    if (removed.level() >= 3) {
		triggerAppend();
	    }
	}
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
	mGestureDetector.onTouchEvent(event);
	return false; // let mItemsView handles event too
    }

    /**
     * A tap in the top 45% of the screen pages back and one below 55% pages forward; the middle
     * band is left to the list. With a 2000 px screen, y below 900 goes back and y above 1100 goes
     * forward.
     */
    class PostGestureDetector extends GestureDetector.SimpleOnGestureListener {

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
	    boolean action = true;
	    // Raw screen coordinates, so the zones match mScreenHeight whatever the list's offset.
	    int yPos = (int) event.getRawY();
	    if (yPos < mScreenHeight * 0.45) {
	    	prevScreen();
	    } else if (yPos > mScreenHeight * 0.55) {
		nextScreen();
	    } else {
		action = false;
	    }
	    return action;
	}
    }

    /**
     * Watches the send queue. When no queued item has this item's box and id, the send is taken as
     * finished: the post is marked as having new replies and an append check runs. The alive flag
     * makes the watcher act only once.
     */
    @Override
    public void onSend(final PostItem item) {
	SendManager.getInstance().addWatcher(mSendWatcher = new SendManager.PostItemsWatcher() {
	    private boolean alive = true;
	    @Override
	    public void onItemsChanged(List<PostItem> items) {
		if (alive) {
		    boolean found = false;
		    for (PostItem o : items) {
			if (item.box.equals(o.box) && item.id.equals(o.id)) {
			    found = true;
			}
		    }
		    if (!found) {
			// Cleared so that a stale error does not hold the follow-up append back for the 8000
			// ms window.
			mNetworkError = false;
			if (!isFinishing()) {
			    if (mPost != null) {
				mPost.setHasNewReplies();
			    }
			    testAppend();
			}
			alive = false;
		    }
		}
	    }
	    
	    @Override
	    public void onItemChanged(PostItem item) {
		// ignore this
	    }
	}, false);
    }
}
