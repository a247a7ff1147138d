/*
 * Runs the main browsing screen: a content fragment that shows one Box, a footer whose buttons
 * page through board, category, recent, favorites, hot and info-box grids, and a sliding side menu
 * with the user header and quick buttons. onCreate builds these views, and the first onResume
 * picks the starting box from saved state, the launch intent or the default-homepage preference.
 * Selections reported through onBoxSelected close any open menus and then run a goto action, open
 * a post or switch the fragment. Reading-settings changes invalidate or reload the fragment
 * depending on the current box's type. Back needs two presses within two seconds to quit, and
 * quitting may also log out.
 */
package com.dortaza.weism.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.controller.AvatarLoader;
import com.dortaza.weism.controller.CommonMenuHelper;
import com.dortaza.weism.controller.FooterMenu;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.GlobalBoxRegistry;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.misc.GotoBox;
import com.dortaza.weism.data.misc.GotoManager;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.PostRepliesBox;
import com.dortaza.weism.data.user.Preferences;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.fragment.AllBoardsGridFragment;
import com.dortaza.weism.fragment.AllCategoriesGridFragment;
import com.dortaza.weism.fragment.BaseBoardInfoGridFragment;
import com.dortaza.weism.fragment.BaseBoxFragment;
import com.dortaza.weism.fragment.BoxListFragment;
import com.dortaza.weism.fragment.FavoritesGridFragment;
import com.dortaza.weism.fragment.FragmentUtils;
import com.dortaza.weism.fragment.HotGridFragment;
import com.dortaza.weism.fragment.InfoBoxesGridFragment;
import com.dortaza.weism.fragment.ReadingSettingsFragment;
import com.dortaza.weism.fragment.RecentBoxesGridFragment;
import com.dortaza.weism.fragment.SimpleBoxFragment;
import com.dortaza.weism.service.TimerService;
import com.dortaza.weism.theme.ThemeUtils;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.Log;
import com.dortaza.weism.util.ViewUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Implements the callbacks so that fragments, the sliding menu and InfoBoxManager report back to
 * this activity; the InfoBoxManager listener is only registered between onResume and onPause.
 */
public class NewMainActivity extends BaseActivity implements ReadingSettingsFragment.OnSettingsChangedListener,
        AbsListView.OnScrollListener, CommonMenuHelper.MenuProvider, BoxListFragment.OnBoxSelectedListener,
        SlidingMenu.OnOpenedListener, SlidingMenu.OnOpenListener, InfoBoxManager.InfoBoxListener,
        SlidingMenu.OnClosedListener, View.OnClickListener {
    private static final String TAG = NewMainActivity.class.getCanonicalName();

    private static final String EXTRA_TAB = "extra_tab";
    /**
     * Holds a box's global id from GlobalBoxRegistry, both as an intent extra and in saved state;
     * saved state stores an empty string when no box is shown.
     */
    public static final String EXTRA_BOX = "extra_box";

    /**
     * Milliseconds, compared against SystemClock.uptimeMillis() in isBackPressed.
     */
    private static final long BACK_WAIT_INTERVAL = 2000;

    private int mTheme;
    private SlidingMenu mMenu;
    private FooterMenu mFooterMenu;
    private View mFooter;
    private BaseBoxFragment mFragment;
    /**
     * -1 means no first back press is pending; onResume and onClosed reset it to that value.
     */
    private long mBackPressed = -1;
    /**
     * Guards the one-time initial box selection so later resumes keep whatever box the user is
     * viewing.
     */
    private boolean mResumed;
    private GestureDetector mGestureDetector;
    /**
     * Pending box id from saved state or intent, consumed and cleared on the first onResume.
     */
    private String mBoxGlobalId;

    private Button mInfoBoxesButton;
    private TextView mInfoBoxMenu;
    private View mHintView;

    /**
     * Passed to ThemeUtils both to pick the theme and to check later whether a reload is needed.
     */
    private int mThemeTarget = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the views inflate with
        // it; mTheme is kept for the reload checks in onResume and switchTheme.
        mTheme = ThemeUtils.getTheme(mThemeTarget);
        setTheme(mTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        setActionBarTitle(R.string.app_name);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setLogo(R.drawable.ic_drawer);
        // mFragment is the single content fragment through which every box switch, refresh,
        // invalidate and next-screen call goes.
        mFragment = (BaseBoxFragment) FragmentUtils.addFragment(this, R.id.fragment, new FragmentUtils.FragmentFactory() {
            @Override
            public Fragment create() {
                return SimpleBoxFragment.newInstance();
            }
        });

        // A fling on any footer button that carries this listener refreshes the current box
        // instead of acting as a tap.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mFragment.refresh();
                return true;
            }
        });
        // Returns the detector's own result, so events it does not report as handled still reach
        // the view's click handling.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        };
        mFooter = findViewById(R.id.menu_footer);
        mFooter.findViewById(R.id.menu_recent_boards).setOnTouchListener(listener);
        mFooter.findViewById(R.id.menu_favorites).setOnTouchListener(listener);
        mFooter.findViewById(R.id.menu_hot_boards).setOnTouchListener(listener);
        mFooter.findViewById(R.id.menu_info_boxes).setOnTouchListener(listener);

        // The next-screen button gets the fling refresh and also a click handler that pages the
        // content forward.
        mFooter.findViewById(R.id.menu_box_next_screen).setOnTouchListener(listener);
        mFooter.findViewById(R.id.menu_box_next_screen).setOnClickListener(this);

        ViewPager pager = (ViewPager) findViewById(R.id.menu_pager);
        // FooterMenu serves as the pager adapter; each addTab ties a footer button id to a grid
        // fragment class, and toggleTab and dismiss later act on those ids.
        mFooterMenu = new FooterMenu(this, pager, mFooter);
        mFooterMenu.addTab(R.id.menu_all_boards, AllBoardsGridFragment.class, null);
        mFooterMenu.addTab(R.id.menu_all_categories, AllCategoriesGridFragment.class, null);
        mFooterMenu.addTab(R.id.menu_recent_boards, RecentBoxesGridFragment.class, null);
        mFooterMenu.addTab(R.id.menu_favorites, FavoritesGridFragment.class, null);
        mFooterMenu.addTab(R.id.menu_hot_boards, HotGridFragment.class, null);
        mFooterMenu.addTab(R.id.menu_info_boxes, InfoBoxesGridFragment.class, null);
        pager.setAdapter(mFooterMenu);

        // Kept so onInfoBoxUpdated can recolor this footer label when unread info arrives.
        mInfoBoxMenu = (TextView) findViewById(R.id.menu_info_boxes);

        // Order matters: setupMenuHeaders looks up views in the sliding menu layout, which exist
        // only after setupSlidingMenu calls setBehindContentView.
        setupSlidingMenu(savedInstanceState);
        setupMenuTabs(savedInstanceState);
        setupMenuHeaders(savedInstanceState);
    }

    /**
     * Registers this activity as the fragment's scroll listener; called once, from the first
     * onResume.
     */
    private void initFooter() {
        mFragment.setOnScrollListener(this);
    }

    /**
     * Configures the side menu; the behind offset is the window width minus the menu width, so the
     * menu is visible at its dimension size, e.g. a 1080 px wide window and an 800 px menu give an
     * offset of 280.
     */
    private void setupSlidingMenu(Bundle savedInstanceState) {
        View menuView = findViewById(android.R.id.content);
        mMenu = getSlidingMenu();
        mMenu.setSlidingEnabled(true);
        mMenu.setTouchModeAbove(1);
        mMenu.setTouchModeBehind(0);
        // The sliding side comes from a user preference.
        mMenu.setMode(App.preferences().getSlidingDirection());
        Point p = ViewUtils.getWindowSize(this);
        int width = (int) (getResources().getDimension(R.dimen.sliding_menu_width) + 0.5);
        mMenu.setBehindOffset(p.x - width);
        mMenu.setBehindScrollScale(0.5f);
        mMenu.setFadeDegree(0.5f);
        mMenu.setOnOpenedListener(this);
        mMenu.setOnClosedListener(this);
        mMenu.setShadowDrawable(R.drawable.shadow);
        mMenu.setContentFadeDegree(0.5f);
        mMenu.setContentFadeEnabled(true);
        // Swipes that start on the footer do not drag the sliding menu.
        mMenu.addIgnoredView(findViewById(R.id.menu_footer));

        setBehindContentView(R.layout.sliding_menu);
    }

    /**
     * Saved state wins over the launch intent; a saved empty string is later treated as no box by
     * the TextUtils.isEmpty check in onResume.
     */
    private void setupMenuTabs(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mBoxGlobalId = savedInstanceState.getString(EXTRA_BOX);
        } else if (getIntent() != null) {
            Intent in = getIntent();
            if (in.hasExtra(EXTRA_BOX)) {
                mBoxGlobalId = in.getStringExtra(EXTRA_BOX);
            }
        }
    }

    /**
     * Fills the side menu header: the avatar and user id open the user info screen, while guests
     * see only the register and login buttons and signed-in users only the friends and messages
     * buttons; the square button is shown for everyone.
     */
    private void setupMenuHeaders(Bundle savedInstanceState) {
        ImageView avatar = (ImageView) findViewById(R.id.image_image);
        new AvatarLoader(avatar, UserManager.getInstance().getCurrentUserUniqueId()).load();
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.start(NewMainActivity.this, UserManager.getInstance().getCurrentUserUniqueId());
            }
        });

        TextView tv = (TextView) findViewById(R.id.userTV);
        tv.setText(UserManager.getInstance().getCurrentUserUniqueId());
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.start(NewMainActivity.this, UserManager.getInstance().getCurrentUser().toString());
            }
        });

        boolean guest = UserManager.getInstance().isGuest();

        Button b = (Button) findViewById(R.id.sliding_quick_friends);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareSwitch();
                FriendsPostsActivity.start(NewMainActivity.this);
            }
        });
        b.setVisibility(guest ? View.GONE : View.VISIBLE);

        Button b2 = (Button) findViewById(R.id.sliding_quick_infoboxes);
        b2.setText(R.string.tab_messages);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareSwitch();
                mFooterMenu.toggleTab(R.id.menu_info_boxes);
            }
        });
        b2.setVisibility(guest ? View.GONE : View.VISIBLE);
        mInfoBoxesButton = b2;
        // Sets the unread state at once, since the InfoBoxManager listener is not registered until
        // onResume.
        updateInfoBoxButton(InfoBoxManager.getInstance().hasNewInfos());

        Button b3 = (Button) findViewById(R.id.sliding_quick_register);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intenter.showRegister(NewMainActivity.this, NewMainActivity.this);
            }
        });
        b3.setVisibility(guest ? View.VISIBLE : View.GONE);

        Button b4 = (Button) findViewById(R.id.sliding_quick_login);
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login button runs the goto box stored under the key "goto_logout" in
                // GotoManager.
                GotoManager.getInstance().getBox("goto_logout").go(NewMainActivity.this);
            }
        });
        b4.setVisibility(guest ? View.VISIBLE : View.GONE);

        Button b5 = (Button) findViewById(R.id.sliding_quick_square);

        b5.setVisibility(View.VISIBLE);
        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonPreferenceActivity.start(NewMainActivity.this, R.xml.tab_square);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        // request 1 / result 2: a new post was created
        if (requestCode == 1) {
            if (resultCode == 2) {
                mFragment.refresh();
            }
        }
    }

    /**
     * Stores the current box's global id so setupMenuTabs can restore it after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Box b = mFragment.getCurrentBox();
        if (b != null) {
            outState.putString(EXTRA_BOX, GlobalBoxRegistry.getGlobalId(b));
        } else {
            outState.putString(EXTRA_BOX, "");
        }
    }

    public void showFooterMenu(int tabId) {
        mFooterMenu.toggleTab(tabId);
    }

    /**
     * Called before any navigation: closes the sliding menu if open, dismisses the footer menu and
     * hides the soft keyboard.
     */
    private void prepareSwitch() {
        if (mMenu.isMenuShowing()) {
            mMenu.toggle();
        }
        mFooterMenu.dismiss();
        ViewUtils.hideInput(this);
    }

    /**
     * Dispatches on box type; the casts rely on TYPE_GOTO boxes being GotoBox and TYPE_POST boxes
     * being PostRepliesBox, and a post is rebuilt from the box id and its display line.
     */
    @Override
    public void onBoxSelected(Box b, int depth) {
        prepareSwitch();
        if (b.type() == Box.Type.TYPE_GOTO) {
            GotoBox gb = (GotoBox) b;
            gb.go(this);
        } else if (b.type() == Box.Type.TYPE_POST) {
            PostRepliesBox prb = (PostRepliesBox) b;
            Post p = Post.getOrCreatePostFromKey(prb.boxId(), (String) prb.getDisplayLine());
            PostActivity.startForResult(this, p, null);
        } else {
            switchBox(b, false);
        }
    }

    /**
     * The force flag goes straight to the fragment; onResume passes it as forceRefresh.
     */
    private void switchBox(Box b, boolean force) {
        mFragment.switchBox(b, force);
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onStartOpening(int offset) {
    }

    /**
     * Pairs with onResume: stops InfoBoxManager callbacks while paused and saves the preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        InfoBoxManager.getInstance().removeListener(this);
        savePrefs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.checkAutoUpdate();
        // The flag is cleared and saved at once, so the hint overlay appears on only one resume.
        if (App.preferences().getShowSlidingAndPinHint()) {
            App.preferences().setShowSlidingAndPinHint(false);
            App.preferences().save();
            View v = findViewById(R.id.hint_layout);
            mHintView = v;
            v.setVisibility(View.VISIBLE);
            // The overlay consumes every touch that reaches it, blocking the screen beneath until
            // one of its buttons hides it in onClick.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            findViewById(R.id.hint_term_settings).setOnClickListener(this);
            findViewById(R.id.hint_forum_settings).setOnClickListener(this);
            findViewById(R.id.hint_weibo_settings).setOnClickListener(this);
            findViewById(R.id.hint_keep_settings).setOnClickListener(this);
            findViewById(R.id.hint_default_settings).setOnClickListener(this);
        }
        // Syncs the unread indicators with any change missed while paused, before listening again.
        onInfoBoxUpdated();
        InfoBoxManager.getInstance().addListener(this);
        mBackPressed = -1L;
        // First resume only: the restored or intent box wins; otherwise the homepage preference
        // decides, and a guest whose homepage is favorites gets the top-10 board instead, e.g.
        // HOMEPAGE_FAV plus guest becomes HOMEPAGE_TOP10 and the "_TOP10_" board.
        if (!mResumed) {
            initFooter();
            Box b = null;
            if (!TextUtils.isEmpty(mBoxGlobalId)) {
                b = GlobalBoxRegistry.getBox(mBoxGlobalId);
                mBoxGlobalId = null;
            }
            int homePage = App.preferences().getDefaultHomepage();
            if (b == null) {
                if (UserManager.getInstance().isGuest() && homePage == Preferences.HOMEPAGE_FAV) {
                    homePage = Preferences.HOMEPAGE_TOP10;
                }
                if (homePage == Preferences.HOMEPAGE_TOP10) {
                    BoardInfo fi = BoardInfoManager.getInstance().getBoardInfo("_TOP10_");
                    b = BoardManager.getInstance().getBoard(fi);
                } else if (homePage == Preferences.HOMEPAGE_ALLTOPS) {
                    BoardInfo fi = BoardInfoManager.getInstance().getBoardInfo("_TOPALL_");
                    b = BoardManager.getInstance().getBoard(fi);
                }
            }
            if (b != null) {
                boolean forceRefresh = true;
                // Favorites and board-directory boxes are switched to without a forced refresh;
                // all other boxes are refreshed.
                if (b.type() == Box.Type.TYPE_FAV || b.type() == Box.Type.TYPE_BOARD_DIR) {
                    forceRefresh = false;
                }
                switchBox(b, forceRefresh);
            } else if (homePage == Preferences.HOMEPAGE_FAV) {
                prepareSwitch();
                mFooterMenu.toggleTab(R.id.menu_favorites);
            }
            mResumed = true;
        }
        // Runs on every resume with the current box, so the theme check is repeated even after the
        // first resume.
        ThemeUtils.checkAndReload(this, mThemeTarget, mTheme, mFragment.getCurrentBox());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.menu_reading_settings:
            prepareSwitch();
            ReadingSettingsFragment.start(getSupportFragmentManager());
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    private void savePrefs() {
        Preferences p = App.preferences();
        p.save();
    }

    /**
     * Marks the app as exiting before the default back handling finishes the activity.
     */
    private void quitApp() {
        App.getCurrentApplication().setExiting(true);
        super.onBackPressed();
    }

    /**
     * A forced quit always logs out.
     */
    public void exit() {
        quit(true);
    }

    /**
     * Logs out when forced or when the double-back setting is exit-and-logout; the completion
     * callback ignores the status, cancels the timer schedule and finishes. Otherwise the task
     * only moves to the background.
     */
    private void quit(boolean force) {
        int ds = App.preferences().getDoubleBackSetting();
        boolean logout = (force || ds == Preferences.DOUBLE_BACK_EXIT_AND_LOGOUT);
        if (logout) {
            showProgress(R.string.logout_smth, false);
            UserManager.getInstance().logout(new UserManager.OnLoginCompleteListener() {
                @Override
                public void onLoginComplete(Status status, String msg) {
                    dismissProgress();
                    TimerService.schedule(NewMainActivity.this, false);
                    quitApp();
                }
            });
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * An open footer menu is dismissed first. Otherwise the first press shows the quit prompt,
     * records the time and toggles the sliding menu; a press within BACK_WAIT_INTERVAL quits. E.g.
     * presses at 10000 and 11500 ms differ by 1500 ms, which is below 2000, so the app quits.
     */
    @Override
    public void onBackPressed() {
        if (mFooterMenu.isVisible()) {
            mFooterMenu.dismiss();
        } else {
            if (isBackPressed()) {
                quit(false);
            } else {
                showError(R.string.quit_weism);
                mBackPressed = SystemClock.uptimeMillis();
                toggle();
            }
        }
    }

    /**
     * False when no press is pending (-1) or the earlier press is 2000 ms or more in the past.
     */
    private boolean isBackPressed() {
        return (mBackPressed >= 0 && (SystemClock.uptimeMillis() - mBackPressed) < BACK_WAIT_INTERVAL);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While a second press is pending, the back key-up is handled here and consumed, so
        // super.onKeyUp is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK && isBackPressed()) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Paints both the side-menu button and the footer label red or unread when InfoBoxManager has
     * new infos.
     */
    @Override
    public void onInfoBoxUpdated() {
        boolean hasMessage = InfoBoxManager.getInstance().hasNewInfos();
        updateInfoBoxButton(hasMessage);
        mInfoBoxMenu.setTextColor(getResources().getColor(hasMessage ? R.color.red : R.color.menu_text));
    }

    private void updateInfoBoxButton(boolean hasMessage) {
        mInfoBoxesButton
                .setBackgroundResource(hasMessage ? R.drawable.sliding_quick_infoboxes_unread : R.drawable.sliding_quick_infoboxes);
    }

    /**
     * Closing the sliding menu cancels a pending back press, so the next back press prompts again.
     */
    @Override
    public void onClosed() {
        mBackPressed = -1;
    }

    public void switchTheme() {
        ThemeUtils.switchTheme();
        ThemeUtils.checkAndReload(this, mThemeTarget, mTheme, mFragment.getCurrentBox());
    }

    @Override
    public void onSettingsChanged(ReadingSettingsFragment.Settings setting, Object value) {
        Box b = mFragment.getCurrentBox();
        switch (setting) {
        case THEME:
            switchTheme();
            break;
        case REPLY_BUTTON:
            if (b != null) {
                mFragment.invalidate();
            }
            break;
        case IP_ADDRESS:
            if (b != null && !b.isCompact()) {
                mFragment.invalidate();
            }
            break;
        case BOARD_PRELOAD_MODE:
            if (b != null && b.type() == Box.Type.TYPE_BOARD) {
                mFragment.invalidate();
            }
            break;
        case HOT_PRELOAD_MODE:
            if (b != null && (b.type() == Box.Type.TYPE_HOT_BOARD || b.type() == Box.Type.TYPE_HOT_ALL)) {
                mFragment.invalidate();
            }
            break;
        case MAIL_PRELOAD_MODE:
            if (b != null && b.type() == Box.Type.TYPE_MAIL) {
                mFragment.invalidate();
            }
            break;
        case REFER_PRELOAD_MODE:
            if (b != null && b.type() == Box.Type.TYPE_REFER) {
                mFragment.invalidate();
            }
            break;
        case NORMAL_REFER:
        case LAST_REPLY:
        case AVATAR_MODE:
        case FONT:
        case LINE_SPACING:
            mFragment.invalidate();
            break;
        case THREAD_ORDER:
        // Clears the cached normal boards, then rebuilds the current board from its id and forces
        // a refresh so the new order or mode applies.
        case TERM_MODE:
            // refresh
            BoardManager.getInstance().clearNormalBoard();
            if (b != null && b.type() == Box.Type.TYPE_BOARD) {
                mFragment.switchBox(BoardManager.getInstance().getBoard(BoardInfoManager.getInstance().getOrCreateBoardInfo(b.boxId())), true);
            }
            break;
        case BRIGHTNESS:
            // The value must be an Integer for this setting.
            ViewUtils.setBrightness(this, getWindow(), (Integer) value);
            break;
        case ENGLISH_NAME:
            // Board-name display changed, so every footer grid based on BaseBoardInfoGridFragment
            // redraws its items.
            for (int i = 0; i < mFooterMenu.getCount(); ++i) {
                Fragment fm = mFooterMenu.getItem(i);

                if (fm instanceof BaseBoardInfoGridFragment) {
                    ((BaseBoardInfoGridFragment) fm).notifyDataSetChanged();
                }
            }
            break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view == mFragment.getListView()) {
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                break;
            }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Adds the main menu entries to the overflow submenu; the check for menu_share_weism keeps
     * repeated calls from inflating them twice.
     */
    @Override
    public void onInjectOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_overflow);
        if (item != null) {
            if (item.getSubMenu() != null) {
                Menu m = item.getSubMenu();
                if (m.findItem(R.id.menu_share_weism) == null) {
                    getMenuInflater().inflate(R.menu.main, m);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        // Closes the menus, then has the fragment page to the next screen.
        case R.id.menu_box_next_screen:
            prepareSwitch();
            mFragment.nextScreen(0);
            break;
        // The term and forum presets differ only in term mode: no preloading, no avatars, normal
        // refer and the thread order setting turned off; the fragment is then invalidated so the
        // view uses them.
        case R.id.hint_forum_settings:
        case R.id.hint_term_settings:
            App.preferences().setPreloadHotBoard(false);
            App.preferences().setPreloadBoard(false);
            App.preferences().setTermMode(id == R.id.hint_term_settings);
            App.preferences().setShowAvatar(false);
            App.preferences().setNormalRefer(true);
            App.preferences().setThreadOrder(false);
            App.preferences().save();

            mHintView.setVisibility(View.GONE);
            mFragment.invalidate();

            break;
        // The weibo preset turns preloading and avatars on, thread order on and normal refer off.
        case R.id.hint_weibo_settings:
            App.preferences().setPreloadHotBoard(true);
            App.preferences().setPreloadBoard(true);
            App.preferences().setTermMode(false);
            App.preferences().setShowAvatar(true);
            App.preferences().setThreadOrder(true);
            App.preferences().setNormalRefer(false);
            App.preferences().save();
            mHintView.setVisibility(View.GONE);
            mFragment.invalidate();
            break;
        // Keep and default just close the hint and change nothing; mHintView is set only when the
        // hint was shown, which is also the only time these buttons get this listener.
        case R.id.hint_keep_settings:
        case R.id.hint_default_settings:
            mHintView.setVisibility(View.GONE);
            break;
        }
    }
}
