/*
 * Keeps the per-user state of the client in one shared instance: the current user, caches of User
 * and UserReplyBox objects keyed by lowercased id, the favorites directory, the friend list,
 * pinned boxes and recent boards and posts. init() must run first because it creates the caches
 * and lists, and setCurrentUser (also reached through onUPReset) must run next because it sets
 * mOnlineFavorite and mPins and reloads every per-user store. Favorites and friends are fetched
 * asynchronously through SmthHelper under a State machine guarded by a lock, and results go to
 * registered listeners. Pins and recents are kept as JSON in SharedPreferences named after the
 * user.
 */
package com.dortaza.weism.data.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.GlobalBoxRegistry;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.misc.GotoManager;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.UserReplyBox;
import com.dortaza.weism.data.smth.LoginHelper;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.util.CacheFactory;
import com.dortaza.weism.util.FileSystem;
import com.dortaza.weism.util.LRUCache;
import com.dortaza.weism.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the reset listener so that a change of credentials is routed straight into
 * setCurrentUser.
 */
public class UserManager implements Preferences.OnUPResetListener {
    private static final String TAG = UserManager.class.getName();

    /**
     * Created eagerly, but its fields stay null until init() is called.
     */
    private static final UserManager sInstance = new UserManager();

    /**
     * Capacities passed to CacheFactory.createLRUCache for the reply-box cache and the user cache.
     */
    private static final int BOX_CACHE_SIZE = 10;
    private static final int INFO_CACHE_SIZE = 100;

    private static final String LOCAL_FAVORITES = "favorites.txt";
    /**
     * Resolved through getCurrentUserPath, so each user's friend uids are stored under that user's
     * own directory.
     */
    private static final String LOCAL_FRIENDS_FILE = "friends.txt";
    /**
     * Keys inside the per-user SharedPreferences; each value is the JSON array written by
     * toString(List).
     */
    private static final String PREFS_RECENT_BOARDS = "recent_boards";
    private static final String PREFS_RECENT_POSTS = "recent_posts";
    private static final String PREFS_PINS = "pins";

    /**
     * Cap for the recent posts list only; the recent boards cap is read from the app preferences
     * on each add.
     */
    private static final int MAX_RECENT_POSTS = 6;

    public static final String QMD_PREFIX = "--来自微水木";
    /**
     * Matches a whole line that starts with the prefix and is followed by at least one digit or
     * dot, so "--来自微水木2.1" matches while the bare prefix does not.
     */
    private static final String QMD_FORMAT = String.format("^%s(\\d|\\.)+.*", QMD_PREFIX);

    // mUserCache/mBoxCache to cache UserInfo to avoid reloading
    private LRUCache<String, User> mUserCache;
    /**
     * Keyed by key(boxId), so ids that differ only in case share one entry.
     */
    private LRUCache<String, UserReplyBox> mBoxCache;

    // User favorites
    private List<OnFavoritesUpdatedListener> mFavoritesListeners;
    private List<BoardInfo> mLocalFavorites;
    private BoardInfo mOnlineFavorite;
    /**
     * Read and written inside mFavoriteLock in fetchFavorites and onGetFavoritesDone, so that only
     * one favorites request is in flight at a time.
     */
    private State mFavoriteState;
    private final Object mFavoriteLock = new Object();

    // User friends
    private List<OnFriendsUpdatedListener> mFriendsListeners;
    private List<User> mLocalFriends;
    /**
     * Replaced as a whole by onGetFriendsDone, so callers that kept the old list reference do not
     * see later results.
     */
    private List<User> mOnlineFriends;
    private State mFriendState;
    private final Object mFriendLock = new Object();

    // current user information, note the instance of mCurrentUser may change
    // in case of user changed
    private User mCurrentUser;
    private String mQMD;

    /**
     * Held weakly so that registering does not keep a watcher reachable; cleared references are
     * skipped when notifying.
     */
    private List<WeakReference<FavBoxesWatcher>> mFavWatchers;
    /**
     * Rebuilt by initPins on every user switch; stays null until setCurrentUser has run once.
     */
    private List<Box> mPins;

    private List<Box> mRecentBoards;
    private List<Box> mRecentPosts;

    public static UserManager getInstance() {
        return sInstance;
    }

    private UserManager() {
    }

    /**
     * Creates the caches and listener lists; mPins, mOnlineFavorite and mQMD are set later by
     * setCurrentUser, so pin and favorite methods must not be called between the two.
     */
    public void init() {
        mBoxCache = CacheFactory.createLRUCache(BOX_CACHE_SIZE);
        mUserCache = CacheFactory.createLRUCache(INFO_CACHE_SIZE);

        mFavoritesListeners = new ArrayList<>();
        mLocalFavorites = new ArrayList<>();
        mFavoriteState = State.STATE_NO_INIT;

        mFriendsListeners = new ArrayList<>();
        mLocalFriends = new ArrayList<>();
        mOnlineFriends = new ArrayList<>();
        mFriendState = State.STATE_NO_INIT;

        mCurrentUser = User.getInvalidUser();

        mFavWatchers = new ArrayList<>();

        mRecentBoards = new ArrayList<>();
        mRecentPosts = new ArrayList<>();
    }

    /**
     * Appends the app version to the prefix, e.g. version "2.1" gives "--来自微水木2.1".
     */
    private void setQMD() {
        String name = QMD_PREFIX;
        String version = App.getCurrentApplication().getVersion();
        mQMD = String.format("%s%s", name, version);
    }

    public String getQMD() {
        return mQMD;
    }

    /**
     * qmdLine must be non-null; on a match the first two characters are dropped and the rest is
     * stripped, e.g. "--来自微水木2.1" returns "来自微水木2.1", and any other line returns null.
     */
    public static String parseQMD(String qmdLine) {
        if (qmdLine.matches(QMD_FORMAT)) {
            return StringUtils.strip(qmdLine.substring(2));
        }
        return null;
    }

    /**
     * Every cache lookup, box key and user path goes through this, so "Alice" and "alice" resolve
     * to the same cached objects and the same directory.
     */
    public String key(String string) {
        return string.toLowerCase();
    }

    public String key(User user) {
        return key(user.id());
    }

    public String key(UserReplyBox box) {
        return key(box.boxId());
    }

    /**
     * Creates and caches a User with the lowercased id when none is cached; callers share this
     * instance, so flags set on it, such as the friend flag, are seen by every holder.
     */
    public User getUser(String id) {
        id = key(id);
        User user = mUserCache.get(id);
        if (user == null) {
            user = new User(id);
            mUserCache.put(id, user);
        }
        return user;
    }

    public User getUser(UserReplyBox box) {
        return getUser(box.boxId());
    }

    /**
     * Passes the user's uid, which may be null; getBox(String, String) then falls back to the id.
     */
    public UserReplyBox getBox(User user) {
        return getBox(user.id(), user.uid());
    }

    public UserReplyBox getBox(String id) {
        User user = getUser(id);
        return getBox(user);
    }

    /**
     * The cache key is lowercased but the box is built from uid, or from id when uid is null, so
     * its original case is kept: getBox("Alice", null) caches under "alice" a box built from
     * "Alice".
     */
    public UserReplyBox getBox(String id, String uid) {
        String key = key(id);
        UserReplyBox box = mBoxCache.get(key);
        if (box == null) {
            if (uid == null)
                uid = id;
            box = new UserReplyBox(uid, uid);
            mBoxCache.put(key, box);
        }
        return box;
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Switching to the user who is already current (case-insensitively) only resets the
     * LoginHelper state and returns, keeping the loaded data; any other name logs the previous
     * user out and reloads everything.
     */
    public void setCurrentUser(String user, String passwd, LoginHelper.State state) {
        if (mCurrentUser != null && mCurrentUser != User.getInvalidUser()) {
            if (key(mCurrentUser).equals(key(user))) {
                LoginHelper.getInstance().reset(user, state);
                return;
            }

            // The logout result is ignored; the switch goes on without waiting for it.
            logout(new OnLoginCompleteListener() {
                @Override
                public void onLoginComplete(Status status, String user) {

                }
            });
        }

        // An empty name becomes "guest", which isGuest later tests for.
        String finalUser = user;
        if (finalUser.equals(""))
            finalUser = "guest";
        LoginHelper.getInstance().reset(finalUser, state);

        // clear the in-memory Post cache for the new user
        Post.clearCache();

        // Must be set before the steps below, since paths, the QMD text, the preference file name
        // and the guest check all read the current user.
        mCurrentUser = getUser(finalUser);
        // if it is guest, we still use guest related file, ie. will not
        // use a clean new user related file, so we may have a chance to
        // restore all favorites, friends, etc..

        FileSystem.mkdirs(getCurrentUserPath(""), true);
        setQMD();

        InfoBoxManager.getInstance().load();

        // favorites/friends
        loadLocalFavorites();
        // Cleared here so that a guest, who skips the reload below, does not see the previous
        // user's friends.
        mOnlineFriends.clear();

        // A non-guest starts from what was stored on disk; a guest gets an empty root directory
        // marked LOADED for both lists, so loadFavorites and loadFriends answer from memory
        // instead of fetching.
        if (!isGuest()) {
            mFavoriteState = State.STATE_NO_INIT;
            loadOnlineFavoritesFromLocal();
            mFriendState = State.STATE_NO_INIT;
            loadOnlineFriendsFromLocal();
        } else {
            mOnlineFavorite = BoardInfo.getRootFavBoardInfo();
            mFavoriteState = State.STATE_LOADED;
            mFriendState = State.STATE_LOADED;
        }

        // Pins and recents are read from SharedPreferences named by the new user's id, so they
        // must be loaded after mCurrentUser changes.
        initPins();

        initRecentBoards();
        initRecentPosts();
    }

    /**
     * Builds "<lowercased id>/<name>" under the app user path, e.g. user "Alice" and "friends.txt"
     * give getUserPath("alice/friends.txt"); an empty name gives the user's directory.
     */
    public String getCurrentUserPath(String name) {
        if (mCurrentUser == null)
            return null;
        return App.getCurrentApplication().getUserPath(String.format("%s/%s",
                key(mCurrentUser.id()), name));
    }

    public String getCurrentUserUniqueId() {
        return key(getCurrentUser().id());
    }

    /**
     * Returns the application-wide preferences object, unlike getUserPreferences, which opens a
     * file per user.
     */
    public Preferences getCurrentUserPrefs() {
        return App.getCurrentApplication().getPreferences();
    }

    public boolean isRecentLogged() {
        return LoginHelper.getInstance().isRecentLogged();
    }

    public boolean isLogged() {
        return LoginHelper.getInstance().isLogged();
    }

    /**
     * The id is captured when the call is made, so the listener reports that user even if the
     * current user changes before LoginHelper runs the action; success and failure both reach the
     * same callback.
     */
    public void login(OnLoginCompleteListener listener) {
        final String user = getCurrentUser().id();
        LoginHelper.Action action = new LoginHelper.Action() {
            @Override
            public void execute() {
                listener.onLoginComplete(Status.STATUS_OK, user);
            }

            @Override
            public void onFail(Status status) {
                listener.onLoginComplete(status, user);
            }
        };
        LoginHelper.getInstance().post(action, true);
    }

    /**
     * Mirrors login, but runs the action through LoginHelper.logout.
     */
    public void logout(OnLoginCompleteListener listener) {
        final String user = mCurrentUser.id();
        LoginHelper.Action action = new LoginHelper.Action() {
            @Override
            public void execute() {
                listener.onLoginComplete(Status.STATUS_OK, user);
            }

            @Override
            public void onFail(Status status) {
                listener.onLoginComplete(status, user);
            }
        };
        LoginHelper.getInstance().logout(action);
    }

    @Override
    public void onUPReset(String user, String passwd, LoginHelper.State state) {
        setCurrentUser(user, passwd, state);
    }

    private String getFavFile() {
        return getCurrentUserPath(LOCAL_FAVORITES);
    }

    public List<BoardInfo> getLocalFavorites() {
        return mLocalFavorites;
    }

    public void removeFavoriteListener(OnFavoritesUpdatedListener listener) {
        mFavoritesListeners.remove(listener);
    }

    /**
     * The listener stays registered until removeFavoriteListener; when data is loaded and no
     * refresh is forced only this listener is answered at once, otherwise fetchFavorites later
     * notifies every registered listener.
     */
    public void loadFavorites(OnFavoritesUpdatedListener listener, boolean forceRefresh) {
        if (listener != null && !mFavoritesListeners.contains(listener))
            mFavoritesListeners.add(listener);
        if (mFavoriteState == State.STATE_LOADED && !forceRefresh) {
            if (listener != null) {
                listener.onFavoritesUpdated(Status.STATUS_OK, mOnlineFavorite);
            }
        } else {
            fetchFavorites();
        }
    }

    /**
     * Results for a user who is no longer current are dropped, e.g. a fetch started before a user
     * switch. Listeners are copied under the lock and called outside it, so a listener that
     * removes itself does not disturb the loop.
     */
    public void onGetFavoritesDone(long seq, Status status, List<BoardInfo> favorites, String user) {
        if (user.equals(getCurrentUser().id())) {
            boolean store = false;
            List<OnFavoritesUpdatedListener> listeners = new ArrayList<>();
            synchronized (mFavoriteLock) {
                if (status == Status.STATUS_OK) {
                    // Updates the children of the existing directory object, so holders of
                    // mOnlineFavorite see the new list without getting a new reference.
                    mOnlineFavorite.setChildren(favorites);
                    store = true;
                    mFavoriteState = State.STATE_LOADED;
                } else {
                    mFavoriteState = State.STATE_ERROR;
                }
                listeners.addAll(mFavoritesListeners);
            }
            // notify listener the items has be updated
            for (OnFavoritesUpdatedListener listener : listeners)
                listener.onFavoritesUpdated(status, mOnlineFavorite);

            // Written to storage after listeners have been told.
            if (store) {
                storeOnlineFavorites();
            }
        }
    }

    /**
     * Returns at once while a request is in flight, so repeated calls share one request; the
     * captured id lets onGetFavoritesDone drop stale results.
     */
    private void fetchFavorites() {
        synchronized (mFavoriteLock) {
            if (mFavoriteState == State.STATE_LOADING)
                return;

            final String user = getCurrentUser().id();
            mFavoriteState = State.STATE_LOADING;

            // trigger help asynchronously to get the real info and fire callback
            SmthHelper helper = SmthHelper.getInstance();
            helper.getFavDir(new SmthHelper.SmthBoxListener() {
                @Override
                public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> items) {
                    // Items from getFavDir are treated as BoardInfo without a check.
                    onGetFavoritesDone(seq, status, (List<BoardInfo>) items, user);
                }
            });
        }
    }

    private void storeOnlineFavorites() {
        BoardInfoManager.getInstance().storeFavDirectory(mOnlineFavorite);
    }

    /**
     * The local favorites list is filled from the hot boards held by BoardInfoManager.
     */
    private void loadLocalFavorites() {
        mLocalFavorites.clear();
        mLocalFavorites.addAll(BoardInfoManager.getInstance().getHotBoards());
    }

    public BoardInfo getRootFav() {
        return mOnlineFavorite;
    }

    /**
     * With no cached directory a fresh root is registered and the state set to ERROR; an empty
     * cached directory is also ERROR. Either way the next loadFavorites fetches, while a non-empty
     * one is served as LOADED.
     */
    private void loadOnlineFavoritesFromLocal() {
        // load the favorites directory from the local board info cache
        BoardInfo tmpFavDir = BoardInfo.getRootFavBoardInfo();
        BoardInfo tmpDir = BoardInfoManager.getInstance().getBoardInfo(tmpFavDir.board);
        if (tmpDir == null) {
            mOnlineFavorite = tmpFavDir;
            mFavoriteState = State.STATE_ERROR;
            BoardInfoManager.getInstance().updateBoardInfo(mOnlineFavorite.board, mOnlineFavorite);
        } else {
            mOnlineFavorite = tmpDir;
            if (mOnlineFavorite.getChildren().size() == 0)
                mFavoriteState = State.STATE_ERROR;
            else
                mFavoriteState = State.STATE_LOADED;
        }
    }

    private String getFriendFile() {
        return getCurrentUserPath(LOCAL_FRIENDS_FILE);
    }

    public void removeFriendListener(OnFriendsUpdatedListener listener) {
        mFriendsListeners.remove(listener);
    }

    /**
     * Same flow as loadFavorites: a registered listener is answered at once only when LOADED and
     * not forced; otherwise a fetch later notifies all listeners.
     */
    public void loadFriends(OnFriendsUpdatedListener listener, boolean forceRefresh) {
        if (listener != null && !mFriendsListeners.contains(listener))
            mFriendsListeners.add(listener);

        if (mFriendState == State.STATE_LOADED && !forceRefresh) {
            if (listener != null) {
                listener.onFriendsUpdated(Status.STATUS_OK, mOnlineFriends);
            }
        } else {
            // trigger help asynchronously to get the real info and fire callback
            fetchFriends();
        }
    }

    /**
     * On success the cached User gets its uid set to the name the server returned, is appended and
     * flagged as a friend; the caller's listener is told first, then all friend listeners, and the
     * list is stored again.
     */
    public void addFriend(String userId, final OnFriendUpdatedListener listener) {
        SmthHelper helper = SmthHelper.getInstance();
        helper.addFriend(userId, new SmthHelper.SmthFriendActionListener() {
            @Override
            public void onFriendActionDone(long seq, Status status, String friend) {
                boolean update = false;
                if (status == Status.STATUS_OK) {
                    User userInfo = getUser(friend);
                    userInfo.setUid(friend);
                    mOnlineFriends.add(userInfo);
                    userInfo.setIsMyFriend(true);
                    update = true;
                }
                listener.onFriendUpdated(status, friend);

                // notify the listeners we have updated friend list successfully
                if (update) {
                    onFriendsUpdated(status, mFriendsListeners, true);
                }
            }
        });
    }

    /**
     * The returned name is lowercased to match cached ids, so on success the listener receives the
     * lowercased name. The loop breaks right after removing, because the iterator must not be
     * advanced once the list is changed directly.
     */
    public void delFriend(final String userId, final OnFriendUpdatedListener listener) {
        SmthHelper helper = SmthHelper.getInstance();
        helper.delFriend(userId, new SmthHelper.SmthFriendActionListener() {
            @Override
            public void onFriendActionDone(long seq, Status status, String friend) {
                boolean update = false;
                if (status == Status.STATUS_OK) {
                    friend = friend.toLowerCase();
                    Iterator<User> iter = mOnlineFriends.iterator();
                    while (iter.hasNext()) {
                        User userInfo = iter.next();
                        if (userInfo.id().equals(friend)) {
                            userInfo.setIsMyFriend(false);
                            mOnlineFriends.remove(userInfo);
                            update = true;
                            break;
                        }
                    }
                }
                listener.onFriendUpdated(status, friend);
                if (update) {
                    onFriendsUpdated(status, mFriendsListeners, true);
                }
            }
        });
    }

    // save the friends information and notify the listeners

    public void onGetFriendsDone(long seq, Status status, List<User> friends, String user) {
        // Same staleness check as onGetFavoritesDone: a result for a user who is no longer current
        // is ignored.
        if (user.equals(getCurrentUser().id())) {
            boolean store = false;
            List<OnFriendsUpdatedListener> listenersCopy = new ArrayList<>();
            synchronized (mFriendLock) {
                if (status == Status.STATUS_OK) {
                    mOnlineFriends = friends;
                    store = true;
                    mFriendState = State.STATE_LOADED;
                } else {
                    mFriendState = State.STATE_ERROR;
                }
                listenersCopy.addAll(mFriendsListeners);
            }
            onFriendsUpdated(status, listenersCopy, store);
        }
    }

    /**
     * When store is set the friend flags are rebuilt before the file is written, so listeners see
     * users whose flags already match the new list.
     */
    private void onFriendsUpdated(Status status, List<OnFriendsUpdatedListener> listeners, boolean store) {
        if (store) {
            setupFriends();
            storeOnlineFriends();
        }
        // notify listener the items has been updated
        for (OnFriendsUpdatedListener listener : listeners) {
            listener.onFriendsUpdated(status, mOnlineFriends);
        }
    }

    /**
     * Same single-request guard and captured user id as fetchFavorites.
     */
    private void fetchFriends() {
        synchronized (mFriendLock) {
            if (mFriendState == State.STATE_LOADING)
                return;

            final String user = getCurrentUser().id();
            mFriendState = State.STATE_LOADING;

            SmthHelper helper = SmthHelper.getInstance();
            helper.getFriends(new SmthHelper.SmthFriendsListener() {
                @Override
                public void onGetFriendsDone(long seq, Status status, List<User> friends) {
                    UserManager.this.onGetFriendsDone(seq, status, friends, user);
                }
            });
        }
    }

    /**
     * Stores uid rather than id; loadOnlineFriendsFromLocal reads each entry back through getUser
     * and setUid.
     */
    private void storeOnlineFriends() {
        List<String> userIds = new ArrayList<>();
        for (User userInfo : mOnlineFriends) {
            userIds.add(userInfo.uid());
        }
        FileSystem.storeStringList(getFriendFile(), userIds);
    }

    /**
     * A file that cannot be read leaves the list empty and the state ERROR, so the next
     * loadFriends fetches from the server.
     */
    private void loadOnlineFriendsFromLocal() {
        mOnlineFriends.clear();
        List<String> userIds = new ArrayList<>();
        if (FileSystem.loadStringList(getFriendFile(), userIds)) {
            for (String userId : userIds) {
                User userInfo = getUser(userId);
                userInfo.setUid(userId);
                mOnlineFriends.add(userInfo);
            }
            setupFriends();
            mFriendState = State.STATE_LOADED;
        } else {
            mFriendState = State.STATE_ERROR;
        }
    }

    /**
     * Sets the friend flag on every cached user from the current list: friends [bob] with cache
     * {alice, bob} flags bob true and alice false. Users no longer in the cache are not touched.
     */
    private void setupFriends() {
        Set<String> userIds = new HashSet<>();
        for (User userInfo : mOnlineFriends) {
            userIds.add(userInfo.id());
        }

        for (Map.Entry<String, User> pair : mUserCache.map().entrySet()) {
            User userInfo = pair.getValue();
            userInfo.setIsMyFriend(userIds.contains(pair.getKey()));
        }
    }

    /**
     * The board's info is taken from BoardInfoManager, or created and registered there, before the
     * status is checked. On success the root's children change and all favorites listeners are
     * notified with a store; an unknown error is turned into a clearer status where it can be.
     */
    public void changeFavorite(final BoardInfo root,
                               final String board, final boolean add,
                               final boolean isFavDir,
                               final OnFavoriteUpdatedListener listener) {
        SmthHelper helper = SmthHelper.getInstance();
        helper.changeFavorite(root, board, add, isFavDir, new SmthHelper.SmthFavoriteListener() {
            @Override
            public void onFavoriteActionDone(long seq, Status status,
                                             final BoardInfo root, final String board) {
                boolean update = false;
                List<BoardInfo> children = root.getChildren();
                BoardInfo boardInfo = BoardInfoManager.getInstance().getBoardInfo(board);
                if (boardInfo == null) {
                    // create a new board info if it is not in cache
                    boardInfo = BoardInfoManager.getInstance().getOrCreateBoardInfo(board);
                    BoardInfoManager.getInstance().updateBoardInfo(boardInfo.board, boardInfo);
                }
                if (status == Status.STATUS_OK) {
                    if (add)
                        children.add(boardInfo);
                    else
                        children.remove(boardInfo);
                    update = true;
                } else if (status == Status.STATUS_UNKNOWN_ERR) {
                    // on an unknown error, check whether the board is already
                    // in the directory to report a clearer status
                    boolean exist = false;
                    for (BoardInfo bi : children) {
                        if (bi.equals(board)) {
                            exist = true;
                            break;
                        }
                    }
                    if (add && exist)
                        status = Status.STATUS_ALREADY_EXISTS;
                    else if (!add && !exist)
                        status = Status.STATUS_NOT_EXISTS;
                }
                listener.onFavoriteUpdated(status, root, board);
                if (update) {
                    // refresh cache for this favorite dir
                    onFavoritesUpdated(status, mFavoritesListeners, root, true);
                }
            }
        });
    }

    /**
     * Stores the given directory, not necessarily the root, and hands that same directory to each
     * listener.
     */
    private void onFavoritesUpdated(Status status, List<OnFavoritesUpdatedListener> listenersCopy,
                                    BoardInfo favDir, boolean store) {
        if (store) {
            BoardInfoManager.getInstance().storeFavDirectory(favDir);
        }
        // notify listener the items has been updated
        for (OnFavoritesUpdatedListener listener : listenersCopy) {
            listener.onFavoritesUpdated(status, favDir);
        }
    }

    /**
     * Relies on the equality of BoardInfo and on mOnlineFavorite, which is set only by
     * setCurrentUser.
     */
    public boolean isFavorite(BoardInfo board) {
        return mOnlineFavorite.getChildren().contains(board);
    }

    /**
     * Compares with "guest", the name setCurrentUser uses in place of an empty user name.
     */
    public boolean isGuest() {
        return getCurrentUser().id().equals("guest".toLowerCase());
    }

    public boolean isEmptyUser() {
        return TextUtils.isEmpty(getCurrentUser().id());
    }

    /**
     * Stored pins are used without the root favorites entry, with their names kept in a parallel
     * list. Only when nothing could be stored or parsed, or the list is empty, are the defaults
     * used, and non-guests get four more. A store that holds only the root entry leaves no pins
     * and no defaults.
     */
    public Status initPins() {
        mPins = new ArrayList<>();
        List<Pair<String, String>> keyNames = loadPins();
        List<String> pinKeys = null;
        List<String> pinNames = new ArrayList<>();

        BoardInfo rootFavDir = BoardInfo.getRootFavBoardInfo();
        String favKey = GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_FAV, rootFavDir.id());
        if (keyNames != null && keyNames.size() > 0) {
            pinKeys = new ArrayList<>();
            for (Pair<String, String> pin : keyNames) {
                // the root favorite dir is not restored from the stored pins
                if (!pin.first.equals(favKey)) {
                    pinKeys.add(pin.first);
                    pinNames.add(pin.second);
                }
            }
        }
        if (pinKeys == null) {
            pinKeys = new ArrayList<>();

            // add default keys
            String[] defaultKeys = {
                    GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_HOT_BOARD, "_TOP10_"),
                    GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_GOTO, "goto_theme"),
                    GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_GOTO, "goto_allboards"),
                    GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_GOTO, "goto_allcategories"),
                    GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_GOTO, "goto_search"),
                    GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_GOTO, "goto_compose"),
            };
            for (String key : defaultKeys) {
                pinKeys.add(key);
            }
            if (!isGuest()) {
                String[] heavyDefaultKeys = {
                        GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_MAIL, "inbox"),
                        GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_REFER, "reply"),
                        GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_USER_POST, getCurrentUserUniqueId()),
                        GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_GOTO, "goto_logout"),
                };
                for (String key : heavyDefaultKeys) {
                    pinKeys.add(key);
                }
            }
        }

        int index = 0;
        for (String key : pinKeys) {
            // Defaults have no names, so null is passed; index still advances when a key does not
            // resolve, keeping names aligned with keys.
            Box boxInfo = GlobalBoxRegistry.getBox(key, index < pinNames.size() ? pinNames.get(index) : null);
            if (boxInfo != null)
                mPins.add(boxInfo);
            ++index;
        }

        notifyPinWatchers();
        return Status.STATUS_OK;
    }

    /**
     * Removing first prevents a double entry; the new watcher gets the current pins at once.
     */
    public void addWatcher(FavBoxesWatcher watcher) {
        removeWatcher(watcher);
        mFavWatchers.add(new WeakReference<FavBoxesWatcher>(watcher));
        watcher.onFavBoxesUpdated(Status.STATUS_OK, mPins);
    }

    public void removeWatcher(FavBoxesWatcher watcher) {
        // the list holds weak references, so compare against their referents
        Iterator<WeakReference<FavBoxesWatcher>> iter = mFavWatchers.iterator();
        while (iter.hasNext()) {
            if (iter.next().get() == watcher) {
                iter.remove();
            }
        }
    }

    /**
     * Uses the equality of Box, as pinBoxes and unpinFavBoxes do.
     */
    public boolean isBoxPined(Box box) {
        return mPins.indexOf(box) >= 0;
    }

    public int pinBox(Box box) {
        List<Box> boxInfos = new ArrayList<>();
        boxInfos.add(box);
        return pinBoxes(boxInfos);
    }

    /**
     * Returns how many boxes were added; watchers are notified and the pins saved only when at
     * least one was new.
     */
    public int pinBoxes(List<Box> boxInfos) {
        List<Box> added = new ArrayList<>();
        for (Box box : boxInfos) {
            if (mPins.indexOf(box) < 0) {
                added.add(box);
            }
        }
        if (!added.isEmpty()) {
            mPins.addAll(added);
            notifyPinWatchers();
            savePins();
        }
        return added.size();
    }

    public int unpinBox(Box box) {
        List<Box> boxInfos = new ArrayList<>();
        boxInfos.add(box);
        return unpinFavBoxes(boxInfos);
    }

    /**
     * Returns how many were removed; nothing is saved or notified when none of the boxes was
     * pinned.
     */
    public int unpinFavBoxes(List<Box> boxInfos) {
        List<Box> removed = new ArrayList<>();
        for (Box box : boxInfos) {
            if (mPins.indexOf(box) >= 0) {
                removed.add(box);
            }
        }
        if (!removed.isEmpty()) {
            mPins.removeAll(removed);
            notifyPinWatchers();
            savePins();
        }
        return removed.size();
    }

    /**
     * Every live watcher receives the mPins list itself.
     */
    private void notifyPinWatchers() {
        for (WeakReference<FavBoxesWatcher> weakWatcher : mFavWatchers) {
            FavBoxesWatcher watcher = weakWatcher.get();
            if (watcher != null) {
                watcher.onFavBoxesUpdated(Status.STATUS_OK, mPins);
            }
        }

    }

    /**
     * Gathers hot boards, goto boxes and, for non-guests, info boxes, then leaves out any that are
     * already pinned.
     */
    public List<Box> getSystemPinableBoxes() {
        List<Box> systemPinables = new ArrayList<>();
        List<BoardInfo> infos = BoardInfoManager.getInstance().getHotBoards();
        for (BoardInfo info : infos) {
            systemPinables.add(BoardManager.getInstance().getBoard(info));
        }
        systemPinables.addAll(GotoManager.getInstance().getBoxes());
        if (!isGuest()) {
            systemPinables.addAll(InfoBoxManager.getInstance().getBoxes());
        }

        // avoid duplicates
        List<Box> pinables = new ArrayList<>();
        for (Box systemPinable : systemPinables) {
            if (mPins.indexOf(systemPinable) < 0) {
                pinables.add(systemPinable);
            }
        }

        return pinables;
    }

    /**
     * The file is named by the lowercased user id, so each user, guest included, keeps separate
     * pins and recents.
     */
    private SharedPreferences getUserPreferences() {
        SharedPreferences favDirPrefs;
        favDirPrefs = App.getCurrentApplication().getSharedPreferences(getCurrentUserUniqueId(), Context.MODE_PRIVATE);
        return favDirPrefs;
    }

    /**
     * apply() commits to memory at once and writes to disk in the background.
     */
    public void savePins() {
        SharedPreferences prefs = getUserPreferences();
        String pins = toString(mPins);
        prefs.edit().putString(PREFS_PINS, pins).apply();
    }

    // stored as a JSON array of objects:
    // id: key in GlobalBoxRegistry
    // name: cached name (may not shown in the UI)
    private List<Pair<String, String>> loadPins() {
        return loadBoxesFromStore(PREFS_PINS);
    }

    /**
     * Returns null when the stored text cannot be parsed; callers treat that like an empty store.
     */
    private List<Pair<String, String>> loadBoxesFromStore(String key) {
        SharedPreferences prefs = getUserPreferences();
        String originals = prefs.getString(key, "");
        return fromString(originals);
    }

    /**
     * Each box becomes {"id": global id, "name": display line}; a box whose fields cannot be put
     * is left out instead of failing the whole array.
     */
    private String toString(List<Box> boxInfos) {
        JSONArray array = new JSONArray();
        for (Box pin : boxInfos) {
            try {
                JSONObject item = new JSONObject();
                item.put("id", GlobalBoxRegistry.getGlobalId(pin));
                item.put("name", pin.getDisplayLine());
                array.put(item);
            } catch (JSONException e) {
                // drop this
            }
        }
        return array.toString();
    }


    /**
     * Any bad item, such as a non-object or a missing field, discards the whole list and returns
     * null, not a partial list.
     */
    private List<Pair<String, String>> fromString(String string) {
        List<Pair<String, String>> keyNames;
        try {
            JSONArray array = new JSONArray(string);
            keyNames = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = (JSONObject) array.get(i);
                keyNames.add(new Pair<String, String>(item.getString("id"), item.getString("name")));
            }
        } catch (JSONException e) {
            keyNames = null;
        }
        return keyNames;
    }

    /**
     * Entries whose ids no longer resolve in GlobalBoxRegistry are dropped on load.
     */
    public void initRecentBoards() {
        mRecentBoards.clear();
        loadBoxesFromFile(PREFS_RECENT_BOARDS, mRecentBoards);
    }

    private void saveRecentBoards() {
        SharedPreferences prefs = getUserPreferences();
        String pins = toString(mRecentBoards);
        prefs.edit().putString(PREFS_RECENT_BOARDS, pins).apply();
    }

    public void addRecentBoard(Box box) {
        addRecentBox(box, false);
    }

    public List<Box> getRecentBoards() {
        return mRecentBoards;
    }

    public void initRecentPosts() {
        mRecentPosts.clear();
        loadBoxesFromFile(PREFS_RECENT_POSTS, mRecentPosts);
    }

    private void saveRecentPosts() {
        SharedPreferences prefs = getUserPreferences();
        String pins = toString(mRecentPosts);
        prefs.edit().putString(PREFS_RECENT_POSTS, pins).apply();
    }

    public void addRecentPost(Box box) {
        addRecentBox(box, true);
    }

    public List<Box> getRecentPosts() {
        return mRecentPosts;
    }

    /**
     * Moves the box to the front and trims from the end: [A,B,C] with a cap of 3 and B added gives
     * [B,A,C], then D gives [D,B,A]. Boxes are matched by global id, not equality, a null box is
     * ignored, and each change is saved at once.
     */
    private void addRecentBox(Box box, boolean isPost) {
        if (box != null) {
            List<Box> boxes = isPost ? mRecentPosts : mRecentBoards;
            int maxRecent = isPost ? MAX_RECENT_POSTS : App.preferences().getRecentCount();
            String key = GlobalBoxRegistry.getGlobalId(box);
            int index = -1;
            for (int i = 0; i < boxes.size(); ++i) {
                if (key.equals(GlobalBoxRegistry.getGlobalId(boxes.get(i)))) {
                    index = i;
                }
            }
            if (index >= 0) {
                boxes.remove(index);
            }
            boxes.add(0, box);
            while (boxes.size() > maxRecent) {
                boxes.remove(boxes.size() - 1);
            }
            if (isPost) {
                saveRecentPosts();
            } else {
                saveRecentBoards();
            }
        }
    }

    /**
     * Reads the JSON list under key from the per-user SharedPreferences; names are paired with ids
     * by position.
     */
    private void loadBoxesFromFile(String key, List<Box> boxes) {
        List<Pair<String, String>> keyNames = loadBoxesFromStore(key);
        if (keyNames != null && keyNames.size() != 0) {
            List<String> keys = new ArrayList<>();
            for (Pair<String, String> name : keyNames) {
                keys.add(name.first);
            }
            int index = 0;
            for (String globalId : keys) {
                Box box = GlobalBoxRegistry.getBox(globalId, keyNames != null && keyNames.size() > 0 ? keyNames.get(index).second : null);
                if (box != null) {
                    boxes.add(box);
                }
                ++index;
            }
        }
    }

    /**
     * NO_INIT is set on a user switch, LOADING blocks duplicate fetches, LOADED lets the load
     * methods answer from memory, and ERROR makes the next load fetch again.
     */
    public enum State {
        STATE_NO_INIT,
        STATE_LOADING,
        STATE_LOADED,
        STATE_ERROR
    }

    public interface OnLoginCompleteListener {
        void onLoginComplete(Status status, String user);
    }

    public interface OnLogoutCompleteListener {
        void onLogoutComplete(Status status, String user);
    }

    public interface OnFavoritesUpdatedListener {
        void onFavoritesUpdated(Status status, BoardInfo favDir);
    }

    public interface OnFriendsUpdatedListener {
        void onFriendsUpdated(Status status, List<User> friends);
    }

    public interface OnFriendUpdatedListener {
        void onFriendUpdated(Status status, String friend);
    }

    public interface OnFavoriteUpdatedListener {
        void onFavoriteUpdated(Status status, BoardInfo root, String board);
    }

    /**
     * Receives the live pins list when registered and after each change.
     */
    public interface FavBoxesWatcher {
        void onFavBoxesUpdated(Status status, List<Box> favBoxes);
    }
}
