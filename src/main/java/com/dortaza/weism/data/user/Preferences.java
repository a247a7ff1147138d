/*
 * Keeps the app's user preferences and saved login in memory, backed by one Android
 * SharedPreferences instance. init loads the current user, password, login state, cookies and
 * one-time flags, then calls reload to read the display and behaviour settings. Getters and
 * setters change only the in-memory fields. save writes a subset of them back and commits; setUP,
 * setLastCheckedVersion and setNextClicked call it themselves. Call init before any of these,
 * because save calls toString on a login state that only init or setLoginState assigns. Integer
 * settings are stored as strings and parsed back by getInt, except the brightness values, which
 * use native ints.
 */
package com.dortaza.weism.data.user;

import android.content.SharedPreferences;

import com.dortaza.weism.App;
import com.dortaza.weism.data.smth.LoginHelper;
import com.dortaza.weism.net.CookieUtils;
import com.dortaza.weism.util.SimpleCrypto;
import com.dortaza.weism.util.StringUtils;
import com.dortaza.weism.util.Time;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.cookie.Cookie;

/**
 * UI 设置
 */

public class Preferences {

    ////////UI结构，改布局相关///////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String SLIDING_DIRECTION = "settings_sliding_direction";
    public static final String SESSION_INFO_UPDATE_ENABLE = "settings_check_msg_enable";  // 开启更多通知
    public static final String BRIGHTNESS = "settings_brightness"; // 设置白昼模式亮度
    private static final String SINGLE_HAND_MENU = "settings_singla_hand_menu"; // 单手操作菜单

    ////////刷新策略，改频率相关///////////////////////////////////////////////////////////////////////////////////////////////////
    // 网络刷新频率 单位ms
    public static final long NETWORK_REFRESH_INTERVAL = 8000;
    // 消息刷新间隔，单位分钟
    private static final boolean sSessionInfoUpdateEnableDefault = true;
    /**
     * Holds the refresh interval as a string count of minutes. It is read through getInt, so a
     * missing or non-numeric value falls back to 2, which
     * getSessionInfoUpdateIntervalInMilliSeconds turns into 120000 ms.
     */
    private static final String SESSION_INFO_UPDATE_INTERVAL = "settings_check_msg_intervals";
    private static final int sSessionInfoUpdateIntervalDefault = 2;
    // 单位秒
    public static final String NETWORK_TIMEOUT = "settings_network_timeout";
    // 板面预加载 (默认false) 热门讨论(默认true) , 站内信(默认开) ，引用(默认开)
    private static final String PRELOAD_BOARD = "settings_preload_board";
    private static final String PRELOAD_MAIL = "settings_preload_mail";
    private static final String PRELOAD_REFER = "settings_preload_refer";
    private static final String PRELOAD_HOT_BOARD = "settings_preload_hot_board";
    // 加载/提醒头像
    private static final String SHOW_AVATAR = "settings_show_avatar";
    // 折叠一键收缩开关
    public static final int COLLAPSE_MIN_LINES = 6;
    public static final int COLLAPSE_MIN_BYTES = 200;
    /**
     * Equals COLLAPSE_BUNDLE | COLLAPSE_SYSTEM (0x01 | 0x02), i.e. both bits set.
     */
    private static final int COLLAPSE_FLAGS = 0x03;
    private static final int COLLAPSE_BUNDLE = 0x01;  // 连贴收缩
    private static final int COLLAPSE_SYSTEM = 0x02;  // 系统贴收缩
    private static final String COLLAPSE_HELPER = "settings_collapse_helper";

    ////////主题相关///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String BRIGHTNESS_DARK = "settings_brightness_dark"; // 设置夜觉模式亮度
    public static final String BRIGHTNESS_SYSTEM = "settings_brightness_system"; // 使用系统亮度
    private static final String THEME = "settings_theme";
    private static final String SHOW_RECENT_POSTS = "settings_show_recent_posts";
    //提示
    private static final String SHOW_SLIDING_AND_PIN_HINT = "show_welcome_hint";
    private static final String SHOW_FLIP_REFRESH_HINT = "show_flip_refresh_hint";
    private static final String FONT_SIZE = "settings_font_size";
    private static final String LINE_SPACING = "settings_line_spacing";
    private static final String DEFAULT_HOMEPAGE = "settings_default_homepage";
    private static final String USE_ENGLISH_NAME = "settings_use_english_name";
    private static final String NEW_MSG_PROMPT = "settings_new_msg_prompt";
    private static final String FAV_ONLINE_ORDER = "settings_fav_online_order";

    ////////更新相关///////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String AUTO_UPDATE_INTERVAL = "settings_auto_update_interval";

    ////////用户管理狂///////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String CURRENT_USERNAME = "current_user"; //当前用户名，最近访问过的用户名
    private static final String USERNAME_SET = "username_set"; //保存过的用户名
    private static final String OLD_PASSWORD_PREFIX = "password_";
    /**
     * Each saved password lives under its own key, this prefix plus the username, so "abc" maps to
     * "password2_abc". Values here are encrypted; values under OLD_PASSWORD_PREFIX are read
     * without decrypting.
     */
    private static final String PASSWORD_PREFIX = "password2_";
    /**
     * Stores the toString form of the login state, which init turns back into a value with
     * LoginHelper.State.valueOf.
     */
    private static final String LAST_LOGIN_STATE = "last_login_status";
    private static final String COOKIES = "cookies";
    private static final String AGREEMENT = "agreement";

    ////////其他设置///////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String LAST_CHECKED_VERSION = "last_checked_version";
    private static final String LAST_CHECKED_TIME = "last_checked_time";
    private static final String TERM_MODE = "settings_term_mode";
    private static final String BOARDS_UPDATED = "settings_boards_updated";
    private static final String NORMAL_REFER = "settings_normal_refer";
    private static final String REPLY_BUTTON = "settings_reply_button";
    private static final String RECENT_COUNT = "settings_recent_count";
    private static final int MAX_RECENT_BOARDS = 8;
    public static int DOUBLE_BACK_DEFAULT = 0;
    public static int DOUBLE_BACK_EXIT_AND_LOGOUT = 1;
    private static final String DOUBLE_BACK = "settings_double_back";
    private static final String AUTO_LOAD_RELATIVES = "settings_auto_load_relatives";
    public static int DOWNLOAD_STRATEGY_AUTO = 0;
    public static int DOWNLOAD_STRATEGY_WIFI = 1; // 1为仅WIFI
    private static final String DOWNLOAD_STRATEGY = "settings_download_strategy";
    private static final String POST_FORCE_EXPAND = "settings_post_force_expand";
    private static final String REPLY_FORCE_EXPAND = "settings_reply_force_expand";
    private static final String PAGE_FULL_SCREEN = "settings_page_full_screen";
    private static final String ABSOLUTE_TIME = "settings_absolute_time";
    private static final String LAST_REPLY = "settings_last_reply";
    private static final String THREAD_ORDER = "settings_thread_order";
    public static int HOMEPAGE_FAV = 0;  // 我的收藏
    public static int HOMEPAGE_TOP10 = 1;  // 全站TOP10
    public static int HOMEPAGE_ALLTOPS = 2;  // 全站TOP10+各区热点
    /**
     * These bounds are enforced only by incFontSize, decFontSize, incLineSpacing and
     * decLineSpacing. A size loaded from the stored settings is not clamped to them.
     */
    private static int MAX_FONT = 30;
    private static int MIN_FONT = 10;
    private static int MAX_LINE_SPACING = 20;
    private static int MIN_LINE_SPACING = 0;
    private static final String SEARCH_TITLE = "settings_search_title";
    private static final String NEXT_CLICKED = "settings_next_clicked";
    private static final String IP_ADDRESS = "settings_ip_address";
    private static final String ALL_TOP_OPEN = "settings_all_top_open";
    private static final String SAVE_MAIL = "settings_save_mail";
    private static final String GALLERY_ORIENTATION = "settings_gallery_orientation";

    /**
     * Seed passed to SimpleCrypto for both encrypt and decrypt of saved passwords. Both directions
     * use this same value.
     */
    private static final String SEED = "SEED_PLACEHOLDER";

    /**
     * 100 * 1000 * 1000 = 100,000,000, counted in decimal units. The online cache below is
     * 30,000,000 and the disk cache age is 7 * 24 * 60 * 60 = 604,800 seconds.
     */
    private static final int sLocalDiscCacheSize = 100 * 1000 * 1000;
    // 30MB for online image cache
    private static final int sOnlineDiscCacheSize = 30 * 1000 * 1000;
    // 1 week for disc cache
    private static final int sDiskCacheAge = 7 * 24 * 60 * 60;
    // 照片附件截断大小
    private static final int sAttachmentPicFileSize = 300000;
    // 附件图片质量
    private static final int sAttachmentPicQuality = 85;
    /**
     * Landscape and portrait target sizes for attachment pictures. getAttachmentPicSize picks one
     * based on the rotation.
     */
    private static final ImageSize sAttachmentPicSizeW = new ImageSize(1280, 720);
    private static final ImageSize sAttachmentPicSizeH = new ImageSize(720, 1280);
    /**
     * Separator for the username list in USERNAME_SET. A username that itself contains a comma
     * would be split into two entries when read back.
     */
    private static String USERNAME_DELIMITER = ",";

    // 当前登录的用户名
    private String mUsername;
    // 当前登录的密码
    private String mPassword;
    // 上次登录状态
    private LoginHelper.State mLoginState;
    // 当前Cookies
    private List<Cookie> mCookies;
    /**
     * Header form of the cookies. It is recomputed by every setCookies call, so it stays in step
     * with mCookies only when cookies are changed through that method.
     */
    private String mCookieHeader;
    // 同意用户协议
    private boolean mAgreement;
    // 检查更新间隔时间
    private int mAutoUpdateInterval = 1;
    // 上次检查更新的时间
    private long mLastCheckedTime;
    // 上次检查更新的版本
    private String mLastCheckedVersion;
    /**
     * The single backing store. The key constants above are read and written only through it.
     */
    private SharedPreferences mPrefs;
    private OnUPResetListener mListener;
    private int mSlidingDirection;
    private boolean mShowSlidingAndPinHint;
    private boolean mShowFlipRefreshHint;
    private boolean mPreloadBoard;
    private boolean mPreloadMail;
    private boolean mPreloadRefer;
    private boolean mPreloadHotBoard;
    private boolean mTermMode;
    private boolean mShowAvatar;
    private boolean mCollapseHelper;
    /**
     * These two start at their defaults so getters return sensible values before reload runs.
     * reload then overwrites them from the stored settings.
     */
    private boolean mSessionInfoUpdateEnabled = sSessionInfoUpdateEnableDefault;
    private int mSessionInfoUpdateInterval = sSessionInfoUpdateIntervalDefault;
    private int mTheme;
    private boolean mShowRecentPosts;
    private boolean mBoardsUpdated;
    private boolean mNormalRefer;
    private boolean mReplyButton;
    private int mFontSize;
    private int mLineSpacing;
    private int mDoubleBackSetting;
    private boolean mAutoLoadRelatives;
    private int mDownloadStrategy;
    private boolean mPostForceExpand;
    private boolean mReplyForceExpand;
    private boolean mPageFullScreen;
    private int mDefaultHomepage;
    private boolean mUseEnglishName;
    private boolean mSingleHandMenu;
    private int mNetworkTimeout;
    private int mBrightness;
    private int mBrightnessDark;
    private boolean mBrightnessSystem;
    private boolean mAbsoluteTime;
    private boolean mLastReply;
    private boolean mThreadOrder;
    private int mRecentCount;
    private boolean mNextClicked;
    private boolean mIPAddress;
    private boolean mAllTopOpen;
    private boolean mSaveMail;
    private boolean mGalleryOrientation;
    private boolean mNewMsgPrompt;
    private boolean mFavOnlineOrder;
    public static final long PREFETCH_ITEM_THRESHOLD = 15;
    private boolean mSearchTitle;

    /**
     * Listener told whenever setUP replaces the credentials. Only one listener is held;
     * setOnUPResetListener replaces any earlier one.
     */
    public interface OnUPResetListener {
        public void onUPReset(String username, String password,
                              LoginHelper.State loginState);
    }

    /**
     * Username and password start as empty strings, not null. That lets setUP call
     * mUsername.equals before init has run.
     */
    public Preferences(SharedPreferences prefs) {
        mPrefs = prefs;
        mUsername = "";
        mPassword = "";
    }

    public void setOnUPResetListener(OnUPResetListener l) {
        mListener = l;
    }

    /**
     * Loads the account data and one-shot flags, then delegates the ordinary settings to reload.
     * Only this method assigns mLoginState and builds the cookie list, so it must run before save.
     */
    public void init() {
        SharedPreferences prefs = mPrefs;
        String username = prefs.getString(CURRENT_USERNAME, "");
        mUsername = username;
        String set = prefs.getString(USERNAME_SET, "");
        Set<String> usernames = parseUsernames(set);
        String password = "";
        // The stored password is looked up only for a username in the saved set. When USERNAME_SET
        // is missing, split on "" yields one empty element, so the set contains the empty string
        // and an empty current username also passes this check.
        if (usernames.contains(username)) {
            password = prefs.getString(keyForPassword(username), "");
            // Falls back to the older key when the encrypted entry is missing. That older value is
            // used as stored, without decrypting. The next save writes it encrypted under the new
            // key and leaves the old key in place.
            if (password.equals("")) {
                password = prefs.getString(keyForOldPassword(username), "");
            } else {
                password = decrypt(password);
            }
        }
        mPassword = password;
        // With nothing stored, the default is the STATE_NO_INIT name, so a first run starts in
        // that state.
        mLoginState = LoginHelper.State
                .valueOf(prefs.getString(LAST_LOGIN_STATE,
                        LoginHelper.State.STATE_NO_INIT.toString()));
        // A missing cookie string is passed to CookieUtils.fromString as null. setCookies then
        // always creates mCookies, whatever that call returns.
        setCookies(parseCookies(prefs.getString(COOKIES, null)));
        mAgreement = prefs.getBoolean(AGREEMENT, false);
        mShowSlidingAndPinHint = prefs.getBoolean(SHOW_SLIDING_AND_PIN_HINT, true);
        mShowFlipRefreshHint = prefs.getBoolean(SHOW_FLIP_REFRESH_HINT, true);
        mLastCheckedTime = prefs.getLong(LAST_CHECKED_TIME, 0);
        // With no stored value, this defaults to the running application's version.
        mLastCheckedVersion = prefs
                .getString(LAST_CHECKED_VERSION, App.getCurrentApplication().getVersion());
        reload();
    }

    /**
     * Re-reads every display and behaviour setting from the stored settings, discarding in-memory
     * changes to them that save has not yet written. Account fields, hint flags and update-check
     * data are left alone.
     */
    public void reload() {
        SharedPreferences prefs = mPrefs;
        mSlidingDirection = getInt(prefs, SLIDING_DIRECTION, 0);
        mSessionInfoUpdateEnabled = prefs.getBoolean(SESSION_INFO_UPDATE_ENABLE, sSessionInfoUpdateEnableDefault);
        mSessionInfoUpdateInterval = getInt(prefs, SESSION_INFO_UPDATE_INTERVAL, sSessionInfoUpdateIntervalDefault);
        mPreloadBoard = prefs.getBoolean(PRELOAD_BOARD, false);
        mPreloadMail = prefs.getBoolean(PRELOAD_MAIL, true);
        mPreloadRefer = prefs.getBoolean(PRELOAD_REFER, true);
        mPreloadHotBoard = prefs.getBoolean(PRELOAD_HOT_BOARD, true);
        mShowAvatar = prefs.getBoolean(SHOW_AVATAR, false);
        mCollapseHelper = prefs.getBoolean(COLLAPSE_HELPER, true);
        mTheme = getInt(prefs, THEME, 0);
        mShowRecentPosts = prefs.getBoolean(SHOW_RECENT_POSTS, false);
        mFontSize = getInt(prefs, FONT_SIZE, 16);
        mLineSpacing = getInt(prefs, LINE_SPACING, 2);
        mAutoUpdateInterval = getInt(prefs, AUTO_UPDATE_INTERVAL, 1);
        mDoubleBackSetting = getInt(prefs, DOUBLE_BACK, DOUBLE_BACK_DEFAULT);
        mAutoLoadRelatives = prefs.getBoolean(AUTO_LOAD_RELATIVES, true);
        mDownloadStrategy = getInt(prefs, DOWNLOAD_STRATEGY, DOWNLOAD_STRATEGY_AUTO);
        mPostForceExpand = prefs.getBoolean(POST_FORCE_EXPAND, true);
        mReplyForceExpand = prefs.getBoolean(REPLY_FORCE_EXPAND, false);
        mPageFullScreen = prefs.getBoolean(PAGE_FULL_SCREEN, false);
        mDefaultHomepage = getInt(prefs, DEFAULT_HOMEPAGE, HOMEPAGE_FAV);
        mUseEnglishName = prefs.getBoolean(USE_ENGLISH_NAME, false);
        mSingleHandMenu = prefs.getBoolean(SINGLE_HAND_MENU, false);
        // Goes through setNetworkTimeout so the stored seconds are clamped. For example, a stored
        // 30 becomes 20, a stored 1 becomes 2, and a missing value gives 8.
        setNetworkTimeout(getInt(prefs, NETWORK_TIMEOUT, 8));
        // Brightness values are read as native ints, not strings. -1 is the default when nothing
        // has been stored.
        mBrightness = prefs.getInt(BRIGHTNESS, -1);
        mBrightnessDark = prefs.getInt(BRIGHTNESS_DARK, -1);
        mBrightnessSystem = prefs.getBoolean(BRIGHTNESS_SYSTEM, false);
        mAbsoluteTime = prefs.getBoolean(ABSOLUTE_TIME, true);
        mLastReply = prefs.getBoolean(LAST_REPLY, true);
        mThreadOrder = prefs.getBoolean(THREAD_ORDER, false);
        mTermMode = prefs.getBoolean(TERM_MODE, false);
        mBoardsUpdated = prefs.getBoolean(BOARDS_UPDATED, false);
        mNormalRefer = prefs.getBoolean(NORMAL_REFER, true);
        mReplyButton = prefs.getBoolean(REPLY_BUTTON, true);
        mGalleryOrientation = prefs.getBoolean(GALLERY_ORIENTATION, false);
        mSearchTitle = prefs.getBoolean(SEARCH_TITLE, true);
        mRecentCount = getInt(prefs, RECENT_COUNT, 8);
        // Keeps the count within 4..16. For example, 20 becomes 16, 3 becomes 4, and the default 8
        // is unchanged.
        if (mRecentCount >= 16) { //限制数量范围
            mRecentCount = 16;
        } else if (mRecentCount <= 4) {
            mRecentCount = 4;
        }
        mNextClicked = prefs.getBoolean(NEXT_CLICKED, false);
        mIPAddress = prefs.getBoolean(IP_ADDRESS, false);
        mAllTopOpen = prefs.getBoolean(ALL_TOP_OPEN, false);
        mSaveMail = prefs.getBoolean(SAVE_MAIL, true);
        mNewMsgPrompt = prefs.getBoolean(NEW_MSG_PROMPT, false);
        mFavOnlineOrder = prefs.getBoolean(FAV_ONLINE_ORDER, false);
    }

    /**
     * Reads an integer setting that was stored as a string. For example, "12" gives 12, while an
     * empty or non-numeric string makes Integer.valueOf throw and the default is returned.
     */
    private int getInt(SharedPreferences prefs, String key, int defValue) {
        int toReturn;
        // getString runs outside the try block. A key stored with a non-string type therefore
        // raises from SharedPreferences instead of falling back, which is why save writes these
        // keys with String.valueOf.
        String strValue = prefs.getString(key, "");
        try {
            toReturn = Integer.valueOf(strValue);
        } catch (Exception ignored) {
            toReturn = defValue;
        }
        return toReturn;
    }

    /**
     * Writes the account data and a subset of the settings in one editor, then commits
     * synchronously. Keys that reload reads but this method does not write, such as sliding
     * direction or network timeout, keep whatever value the store already holds.
     */
    public void save() {
        SharedPreferences prefs = mPrefs;
        SharedPreferences.Editor editor = prefs.edit();
        String username = mUsername;
        // The current username and its encrypted password are written only when a user is set. An
        // empty username leaves the earlier entries untouched.
        if (!username.isEmpty()) {
            editor.putString(CURRENT_USERNAME, username);
            editor.putString(keyForPassword(username), encrypt(mPassword));
        }
        // The saved username set only grows. A name is appended once, and this method never
        // removes one.
        String set = prefs.getString(USERNAME_SET, "");
        Set<String> usernames = parseUsernames(set);
        if (!username.isEmpty() && !usernames.contains(username)) {
            usernames.add(username);
            editor.putString(USERNAME_SET, combineUsernames(usernames));
        }
        // Throws if mLoginState is still null, which is the case before init when only the
        // constructor has run.
        editor.putString(LAST_LOGIN_STATE, mLoginState.toString());
        String cookie = getCookiesString();
        // The null check matters only before init, because init always creates the list. An empty
        // list is still written.
        if (cookie != null) {
            editor.putString(COOKIES, cookie);
        }
        editor.putBoolean(AGREEMENT, mAgreement);
        editor.putBoolean(SHOW_SLIDING_AND_PIN_HINT, mShowSlidingAndPinHint);
        editor.putBoolean(SHOW_FLIP_REFRESH_HINT, mShowFlipRefreshHint);
        editor.putLong(LAST_CHECKED_TIME, mLastCheckedTime);
        editor.putString(LAST_CHECKED_VERSION, mLastCheckedVersion);
        // Stored as strings to match the getInt parsing in reload.
        editor.putString(THEME, String.valueOf(mTheme));
        editor.putString(FONT_SIZE, String.valueOf(mFontSize));
        editor.putString(LINE_SPACING, String.valueOf(mLineSpacing));
        editor.putBoolean(PRELOAD_BOARD, mPreloadBoard);
        editor.putBoolean(PRELOAD_HOT_BOARD, mPreloadHotBoard);
        editor.putBoolean(PRELOAD_MAIL, mPreloadMail);
        editor.putBoolean(PRELOAD_REFER, mPreloadRefer);
        editor.putBoolean(SHOW_AVATAR, mShowAvatar);
        editor.putBoolean(POST_FORCE_EXPAND, mPostForceExpand);
        editor.putBoolean(REPLY_FORCE_EXPAND, mReplyForceExpand);
        editor.putBoolean(PAGE_FULL_SCREEN, mPageFullScreen);
        editor.putBoolean(USE_ENGLISH_NAME, mUseEnglishName);
        editor.putInt(BRIGHTNESS, mBrightness);
        editor.putInt(BRIGHTNESS_DARK, mBrightnessDark);
        editor.putBoolean(BRIGHTNESS_SYSTEM, mBrightnessSystem);
        editor.putBoolean(ABSOLUTE_TIME, mAbsoluteTime);
        editor.putBoolean(LAST_REPLY, mLastReply);
        editor.putBoolean(THREAD_ORDER, mThreadOrder);
        editor.putBoolean(TERM_MODE, mTermMode);
        editor.putBoolean(BOARDS_UPDATED, mBoardsUpdated);
        editor.putBoolean(NORMAL_REFER, mNormalRefer);
        editor.putBoolean(REPLY_BUTTON, mReplyButton);
        editor.putString(RECENT_COUNT, String.valueOf(mRecentCount));
        editor.putBoolean(NEXT_CLICKED, mNextClicked);
        editor.putBoolean(IP_ADDRESS, mIPAddress);
        editor.putBoolean(ALL_TOP_OPEN, mAllTopOpen);
        editor.putBoolean(SAVE_MAIL, mSaveMail);
        editor.putBoolean(NEW_MSG_PROMPT, mNewMsgPrompt);
        editor.putBoolean(FAV_ONLINE_ORDER, mFavOnlineOrder);
        // commit writes synchronously before returning, so the values are on disk when save
        // returns.
        editor.commit();
    }

    /**
     * Same as the three-argument form, with STATE_NO_INIT passed to the listener.
     */
    public void setUP(String username, String password) {
        setUP(username, password, LoginHelper.State.STATE_NO_INIT);
    }

    /**
     * Replaces the credentials, notifies the listener, and persists everything through save. The
     * state argument goes only to the listener; mLoginState is not changed here.
     */
    public void setUP(String username, String password, LoginHelper.State state) {
        // Switching to a different user drops the previous user's cookies. Because this runs
        // before mUsername is reassigned, setting the same name again keeps them.
        if (!mUsername.equals(username)) {
            setCookies(null);
        }
        mUsername = username;
        mPassword = password;
        // The listener runs before save, so it sees the new values while they are not yet
        // persisted.
        if (mListener != null) {
            mListener.onUPReset(username, password, state);
        }
        save();
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public LoginHelper.State getLoginState() {
        return mLoginState;
    }

    /**
     * The state changes only when the given name matches the current user, so a late result for a
     * user who is no longer current is ignored. Nothing is persisted until the next save.
     */
    public void setLoginState(String username, LoginHelper.State loginState) {
        // 只更新当前用户的登录状态
        if (username.equals(mUsername)) {
            mLoginState = loginState;
        }
    }

    /**
     * Copies the given cookies into the one list instance owned here. A null argument empties the
     * list.
     */
    public void setCookies(List<Cookie> cookies) {
        // The list is created once and reused afterwards. Any reference returned by getCookies
        // therefore reflects later calls to this method.
        if (mCookies == null) {
            mCookies = new ArrayList<Cookie>();
        }
        mCookies.clear();
        if (cookies != null) {
            mCookies.addAll(cookies);
        }
        // The header is built from the argument, not from mCookies, so a null argument is passed
        // straight to CookieUtils.
        mCookieHeader = CookieUtils.toHeaderString(cookies);
    }

    /**
     * Returns the live internal list, not a copy. Changes a caller makes to it are written by the
     * next save, but they do not update mCookieHeader.
     */
    public List<Cookie> getCookies() {
        return mCookies;
    }

    public String getCookieHeader() {
        return mCookieHeader;
    }

    /**
     * Builds the per-user key for encrypted passwords, for example "abc" becomes "password2_abc".
     */
    static String keyForPassword(String usename) {
        return PASSWORD_PREFIX + usename;
    }

    /**
     * Builds the per-user key for older, unencrypted passwords, for example "abc" becomes
     * "password_abc".
     */
    static String keyForOldPassword(String usename) {
        return OLD_PASSWORD_PREFIX + usename;
    }

    /**
     * Joins the set with commas. HashSet has no fixed order, so the stored order can differ
     * between saves.
     */
    static String combineUsernames(Set<String> usernames) {
        return StringUtils.join(USERNAME_DELIMITER, usernames);
    }

    /**
     * Splits on the comma delimiter, and duplicates collapse in the set. Java's split drops
     * trailing empty strings, but an empty input still yields one empty element.
     */
    static Set<String> parseUsernames(String combinedUsername) {
        String[] tmpStrings = combinedUsername.split(USERNAME_DELIMITER);
        return new HashSet<String>(Arrays.asList(tmpStrings));
    }

    static boolean collapseSystemPost() {
        return true;
    }

    static boolean collapseBundlePost() {
        return true;
    }

    private List<Cookie> parseCookies(String combinedCookie) {
        return CookieUtils.fromString(combinedCookie);
    }

    /**
     * Returns null only when no cookie list exists yet; save uses that to skip writing the cookie
     * key.
     */
    private String getCookiesString() {
        return mCookies == null ? null : CookieUtils.toString(mCookies, true);
    }

    /**
     * Only exact rotations of 90 or 270 select the portrait 720x1280 size. Any other value, such
     * as 0, 180 or -90, gets the landscape 1280x720 size.
     */
    public ImageSize getAttachmentPicSize(int rotate) {
        if (rotate == 90 || rotate == 270) {
            return sAttachmentPicSizeH;
        }
        return sAttachmentPicSizeW;
    }

    public int getAttachmentQuality() {
        return sAttachmentPicQuality;
    }

    public int getAttachmentPicFileSize() {
        return sAttachmentPicFileSize;
    }

    public boolean getSessionInfoUpdateEnabled() {
        return mSessionInfoUpdateEnabled;
    }

    /**
     * Converts minutes to milliseconds; for example, 2 gives 2 * 60 * 1000 = 120000.
     */
    public int getSessionInfoUpdateIntervalInMilliSeconds() {
        return mSessionInfoUpdateInterval * 60 * 1000;
    }

    public boolean getAgreement() {
        return mAgreement;
    }

    public void setAgreement(boolean agreement) {
        mAgreement = agreement;
    }

    /**
     * Any exception from SimpleCrypto is swallowed and an empty string is returned. In that case
     * save stores an empty password entry.
     */
    private String encrypt(String value) {
        String newValue = "";
        try {
            newValue = SimpleCrypto.encrypt(SEED, value);
        } catch (Exception ex) {
        }
        return newValue;
    }

    /**
     * A failed decrypt also yields an empty string, so init ends up with an empty password for
     * that user.
     */
    private String decrypt(String value) {
        String newValue = "";
        try {
            newValue = SimpleCrypto.decrypt(SEED, value);
        } catch (Exception ex) {
        }
        return newValue;
    }

    public void setSlidingDirection(int direction) {
        mSlidingDirection = direction;
    }

    public int getSlidingDirection() {
        return mSlidingDirection;
    }

    public void setShowSlidingAndPinHint(boolean show) {
        mShowSlidingAndPinHint = show;
    }

    public boolean getShowSlidingAndPinHint() {
        return mShowSlidingAndPinHint;
    }

    public boolean getShowFlipRefreshHint() {
        return mShowFlipRefreshHint;
    }

    public void setShowFlipRefreshHint(boolean show) {
        mShowFlipRefreshHint = show;
    }

    public boolean getPreloadBoard() {
        return mPreloadBoard;
    }

    public void setPreloadBoard(boolean on) {
        mPreloadBoard = on;
    }

    public boolean getPreloadMail() {
        return mPreloadMail;
    }

    public void setPreloadMail(boolean on) {
        mPreloadMail = on;
    }


    public boolean getPreloadRefer() {
        return mPreloadRefer;
    }

    public void setPreloadRefer(boolean on) {
        mPreloadRefer = on;
    }

    public boolean getPreloadHotBoard() {
        return mPreloadHotBoard;
    }

    public void setPreloadHotBoard(boolean on) {
        mPreloadHotBoard = on;
    }

    public boolean getShowAvatar() {
        return mShowAvatar;
    }

    public void setShowAvatar(boolean on) {
        mShowAvatar = on;
    }

    public int getDiskCacheAge() {
        return sDiskCacheAge;
    }

    public int getLocalDiscCacheSize() {
        return sLocalDiscCacheSize;
    }

    public int getOnlineDiscCacheSize() {
        return sOnlineDiscCacheSize;
    }

    public boolean getCollapseHelper() {
        return mCollapseHelper;
    }

    public int getTheme() {
        return mTheme;
    }

    public void setTheme(int theme) {
        mTheme = theme;
    }

    public boolean getShowRecentPosts() {
        return mShowRecentPosts;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public int getLineSpacing() {
        return mLineSpacing;
    }

    /**
     * Returns true once the interval, given in days, has passed since the last check. An interval
     * of 0 turns auto-update off. The 24L keeps the product in long arithmetic; for example, 1 day
     * gives 86,400,000 ms, and 30 days gives 2,592,000,000, which is above the int maximum.
     */
    public boolean readyToAutoUpdate() {
        return (mAutoUpdateInterval != 0 && Time.now() - mLastCheckedTime >= mAutoUpdateInterval * 24L * 60 * 60 * 1000);
    }

    public String getLastCheckedVersion() {
        return mLastCheckedVersion;
    }

    /**
     * Also stamps the check time and saves at once, so the next readyToAutoUpdate call measures
     * from now.
     */
    public void setLastCheckedVersion(String version) {
        mLastCheckedVersion = version;
        mLastCheckedTime = Time.now(); // 标记检查更新时间
        save();
    }

    public int getDoubleBackSetting() {
        return mDoubleBackSetting;
    }

    public boolean getAutoLoadRelatives() {
        return mAutoLoadRelatives;
    }

    public int getDownloadStrategy() {
        return mDownloadStrategy;
    }

    public boolean getPostForceExpand() {
        return true;
    }

    public void setPostForceExpand(boolean force) {
        mPostForceExpand = force;
    }

    public boolean getReplyForceExpand() {
        return true;
    }

    public void setReplyForceExpand(boolean force) {
        mReplyForceExpand = force;
    }

    public boolean getPageFullScreen() {
        return mPageFullScreen;
    }

    public void setPageFullScreen(boolean fullscreen) {
        mPageFullScreen = fullscreen;
    }

    /**
     * Steps the size by one and returns false, changing nothing, once the size reaches 30.
     * decFontSize does the same at 10. A loaded size outside that range can still move back toward
     * it.
     */
    public boolean incFontSize() {
        boolean toReturn = false;
        if (mFontSize < MAX_FONT) {
            ++mFontSize;
            toReturn = true;
        }
        return toReturn;
    }

    public boolean decFontSize() {
        boolean toReturn = false;
        if (mFontSize > MIN_FONT) {
            --mFontSize;
            toReturn = true;
        }
        return toReturn;
    }

    /**
     * Same step-by-one pattern for line spacing, bounded by 20 above and by 0 in decLineSpacing.
     */
    public boolean incLineSpacing() {
        boolean toReturn = false;
        if (mLineSpacing < MAX_LINE_SPACING) {
            ++mLineSpacing;
            toReturn = true;
        }
        return toReturn;
    }

    public boolean decLineSpacing() {
        boolean toReturn = false;
        if (mLineSpacing > MIN_LINE_SPACING) {
            --mLineSpacing;
            toReturn = true;
        }
        return toReturn;
    }

    public int getDefaultHomepage() {
        return mDefaultHomepage;
    }

    public boolean getUseEnglishName() {
        return mUseEnglishName;
    }

    public void setUseEnglishName(boolean on) {
        mUseEnglishName = on;
    }

    public boolean getSingleHandMenu() {
        return mSingleHandMenu;
    }

    public void setSingleHandMenu(boolean on) {
        mSingleHandMenu = on;
    }

    // milli seconds
    public int getNetworkTimeoutInMill() {
        // The timeout is kept in seconds; for example, the default 8 gives 8000 here.
        return mNetworkTimeout * 1000;
    }

    /**
     * Clamps to 2..20 seconds. Any value of 20 or more becomes 20, and any value of 2 or less
     * becomes 2.
     */
    public void setNetworkTimeout(int seconds) {
        if (seconds >= 20) {
            seconds = 20;
        } else if (seconds <= 2) {
            seconds = 2;
        }
        mNetworkTimeout = seconds;
    }

    /**
     * Returns -1 while system brightness is on. Otherwise it returns the value for the current
     * theme: mBrightness when the theme is 0, and mBrightnessDark for any other theme.
     */
    public int getBrightness() {
        if (mBrightnessSystem) {
            return -1;
        } else {
            return mTheme == 0 ? mBrightness : mBrightnessDark;
        }
    }

    /**
     * A value of -1 is kept as given. Any other value is clamped to 1..255; for example, 300
     * becomes 255 and 0 becomes 1.
     */
    public void setBrightness(int brightness) {
        if (brightness != -1) {
            if (brightness > 255) {
                brightness = 255;
            } else if (brightness < 1) {
                brightness = 1;
            }
        }

        // The value is stored only for the current theme, so the other theme's brightness is
        // unchanged.
        if (mTheme == 0) {
            mBrightness = brightness;
        } else {
            mBrightnessDark = brightness;
        }

        // Setting an explicit brightness turns off system brightness, so getBrightness returns the
        // stored value from then on.
        mBrightnessSystem = false;
    }

    public void setBrightnessSystem(boolean on) {
        mBrightnessSystem = on;
    }

    public boolean getBrightnessSystem() {
        return mBrightnessSystem;
    }

    public boolean getAbsoluteTime() {
        return true;
    }

    public void setAbsoluteTime(boolean on) {
        mAbsoluteTime = on;
    }

    public boolean getLastReply() {
        return mLastReply;
    }

    public void setLastReply(boolean on) {
        mLastReply = on;
    }

    public boolean getThreadOrder() {
        return mThreadOrder;
    }

    public void setThreadOrder(boolean on) {
        mThreadOrder = on;
    }

    public boolean getTermMode() {
        return mTermMode;
    }

    public void setTermMode(boolean on) {
        mTermMode = on;
    }

    public boolean getBoardsUpdated() {
        return mBoardsUpdated;
    }

    public void setBoardsUpdated(boolean updated) {
        mBoardsUpdated = updated;
    }

    public void setNormalRefer(boolean on) {
        mNormalRefer = on;
    }

    public boolean getNormalRefer() {
        return mNormalRefer;
    }

    public void setReplyButton(boolean on) {
        mReplyButton = on;
    }

    public boolean getReplyButton() {
        return mReplyButton;
    }

    public boolean getGalleryOrientation() {
        return mGalleryOrientation;
    }

    public boolean getSearchTitle() {
        return mSearchTitle;
    }

    public int getRecentCount() {
        return mRecentCount;
    }

    public boolean getNextClicked() {
        return mNextClicked;
    }

    /**
     * Sets the flag and persists it at once with a full save.
     */
    public void setNextClicked() {
        mNextClicked = true;
        save();
    }

    public boolean getIPAddress() {
        return mIPAddress;
    }

    public void setIpAddress(boolean on) {
        mIPAddress = on;
    }

    public boolean getAllTopOpen() {
        return mAllTopOpen;
    }

    public boolean getSaveMail() {
        return mSaveMail;
    }

    public boolean getNewMsgPrompt() {
        return mNewMsgPrompt;
    }

    public boolean getFavOnlineOrder() {
        return mFavOnlineOrder;
    }
}
