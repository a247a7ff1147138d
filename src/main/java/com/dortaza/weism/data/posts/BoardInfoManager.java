/*
 * Keeps an in-memory registry of board, directory and hot-list descriptors, keyed
 * case-insensitively, and fills it from the local database and from SmthHelper. init first builds
 * the built-in hot lists and categories, then loads stored boards, then attaches stored directory
 * children. initBoards starts a remote reload when nothing is stored or the boards-updated
 * preference is false. Every remote result passes through updateBoardInfo, which merges it into
 * the existing entry or registers it, and queues new entries in mUnsavedBoards until save writes
 * them. Full board-list fetches are coalesced: one pending sequence number, guarded by
 * mBoardsLock, collects listeners until onGetItemsDone hands them the list.
 */
package com.dortaza.weism.data.posts;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.db.DBHelper;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.util.Log;
import com.dortaza.weism.util.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardInfoManager implements SmthHelper.SmthBoxListener {
    private static final String TAG = BoardInfoManager.class.getCanonicalName();

    /**
     * Created eagerly when the class loads, and the constructor reads the database from App, so
     * the application object must already exist by then.
     */
    private final static BoardInfoManager sInstance = new BoardInfoManager();
    private List<BoardInfosUpdateListener> mBoardsListeners = new ArrayList<BoardInfosUpdateListener>();
    /**
     * Sequence number of the outstanding full-list request, or 0 when none is running. Only a
     * response carrying this exact number is accepted.
     */
    private Long mBoardsPending = 0L;
    private final Object mBoardsLock = new Object();

    private BoardInfo mCategoriesRoot;

    private List<BoardInfo> mBoards = new ArrayList<BoardInfo>();
    /**
     * Keyed by the lowercased name through key(). It also serves as the lock in updateBoardInfo.
     */
    private Map<String, BoardInfo> mAllBoards = new HashMap<String, BoardInfo>();
    private List<BoardInfo> mHotBoards = new ArrayList<BoardInfo>();
    private List<BoardInfo> mCategories = new ArrayList<BoardInfo>();

    private DBHelper mDB;
    /**
     * Entries registered since the last save, keyed by info.board as given rather than lowercased.
     */
    private Map<String, BoardInfo> mUnsavedBoards = new HashMap<String, BoardInfo>();


    public interface BoardInfosUpdateListener {
        void onInfoUpdated(Status status, List<BoardInfo> boardInfos);
    }

    /**
     * A board that is not registered gets a fresh TYPE_BOARD info using the same string for both
     * names. That new object is not added to the registry.
     */
    public BoardInfo getOrCreateBoardInfo(String board) {
        BoardInfo info = get(board);
        if (info == null)
            info = new BoardInfo(board, board, BoardInfo.Type.TYPE_BOARD);
        return info;
    }

    public BoardInfo getBoardInfo(String board) {
        return get(board);
    }

    @Override
    public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> boardInfos) {
        // A response whose seq differs from the pending one is ignored entirely, and the queued
        // listeners keep waiting.
        if (seq == mBoardsPending) {
            if (status == Status.STATUS_OK) {
                // Each item is merged into its canonical registry object, so code already holding
                // that BoardInfo sees the new data.
                mBoards.clear();
                for (BaseBoxItem item : boardInfos) {
                    BoardInfo boardInfo = (BoardInfo)item;
                    mBoards.add(this.updateBoardInfo(boardInfo.board, boardInfo));
                }

                // Records the first successful full download, so later initBoards calls stop
                // reloading on start.
                if (!App.preferences().getBoardsUpdated()) {
                    App.preferences().setBoardsUpdated(true);
                    App.preferences().save();
                }
            }
            List<BoardInfosUpdateListener> listeners;
            // Clearing pending and swapping the listener list under the lock means a fetchBoards
            // made during the callbacks starts a new request instead of joining this finished one.
            // The callbacks themselves run outside the lock.
            synchronized (mBoardsLock) {
                mBoardsPending = 0L;
                listeners = mBoardsListeners;
                mBoardsListeners = new ArrayList<>();
            }

            for (BoardInfosUpdateListener listener : listeners) {
                // On failure, listeners still get called, with the previous mBoards contents.
                listener.onInfoUpdated(status, mBoards);
            }
        }
    }

    public static BoardInfoManager getInstance() {
        return sInstance;
    }

    private BoardInfoManager() {
        mDB = App.getCurrentApplication().getDB();
    }

    public BoardInfo getCategoriesRoot() {
        if (mCategoriesRoot == null) {
            // Built on first use. It shares the mCategories list object, so a later initDefaults
            // refill shows through the root.
            mCategoriesRoot = new BoardInfo("_CATEGORIES_", App.getCurrentApplication().getString(R.string.square_all_categories), BoardInfo.Type.TYPE_DIR);
            mCategoriesRoot.setChildren(mCategories);
        }
        return mCategoriesRoot;
    }

    public List<BoardInfo> getHotBoards() {
        return mHotBoards;
    }

    public BoardInfo updateBoardInfo(String oldBoard, BoardInfo info) {
        return updateBoardInfo(oldBoard, info, true);
    }

    /**
     * When an entry exists under oldBoard in any letter case, info's data is copied into it and
     * that existing object is returned. Otherwise info itself is registered and, if needStore is
     * set, queued for saving. For example, updateBoardInfo("Python", x) with "python" already
     * present returns the old object updated from x. A null info just returns the existing entry
     * or null.
     */
    private BoardInfo updateBoardInfo(String oldBoard, BoardInfo info, boolean needStore) {
        synchronized (mAllBoards) {
            BoardInfo destInfo = get(oldBoard);
            if (destInfo != null) {
                if (info != null)
                    destInfo.update(info);
                info = destInfo;
            } else {
                if (info != null) {
                    put(oldBoard, info);
                    if (needStore)
                        mUnsavedBoards.put(info.board, info);
                }
            }
            return info;
        }
    }

    private String key(String board) {
        // Lowercasing makes "Python" and "python" share one registry slot.
        return board.toLowerCase();
    }

    private void put(String key, BoardInfo info) {
        mAllBoards.put(key(key), info);
    }

    private BoardInfo get(String board) {
        return mAllBoards.get(key(board));
    }

    public void init() {
        initDefaults();
        initBoards(null);
        initDirectories();
    }

    public void initDefaults() {
        // Cleared first so that calling this again does not duplicate the built-in entries.
        mHotBoards.clear();
        mCategories.clear();
        BoardInfo info = new BoardInfo("_TOP10_", "水木十大", BoardInfo.Type.TYPE_HOT);
        // needStore is false, so built-in entries are never queued for the database.
        mHotBoards.add(updateBoardInfo(info.board, info, false));
        put(info.board, info);
        info = new BoardInfo("_HOT_", "分区十大", BoardInfo.Type.TYPE_DIR);
        // Array position matters, because each index becomes that category's key.
        String [] allCategories = new String []{
                "社区管理",
                "国内院校",
                "休闲娱乐",
                "五湖四海",
                "游戏运动",
                "社会信息",
                "知性感性",
                "文化人文",
                "学术科学",
                "电脑技术",
                "关闭版面",
        };
        // Categories named here get a category entry but no hot list.
        Map<String, Boolean> nohots = new HashMap<String, Boolean>();
        nohots.put("社区管理", true);
        nohots.put("关闭版面", true);

        List<BoardInfo> childInfos = new ArrayList<BoardInfo>();
        int i = 0;
        for (String name : allCategories) {
            // The key is the uppercase hex index: "社区管理" at 0 becomes "0", and "关闭版面" at 10
            // becomes "A".
            String key = Integer.toHexString(i).toUpperCase();
            BoardInfo categoryInfo = new BoardInfo(key, name, BoardInfo.Type.TYPE_DIR);
            mCategories.add(categoryInfo);
            put(categoryInfo.board, categoryInfo);
            if (! nohots.containsKey(name)) {
                // Hot-list ids are "_HOT_" plus the category key, e.g. "_HOT_1" for the category
                // at index 1.
                BoardInfo childInfo = new BoardInfo("_HOT_" + key, name, BoardInfo.Type.TYPE_HOT);
                childInfo = updateBoardInfo(childInfo.board, childInfo, false);
                childInfos.add(childInfo);
                put(childInfo.board, childInfo);
                // 11 categories minus the 2 excluded leave nine section hot lists. That puts
                // eleven entries in mHotBoards: top10, the nine, then all.
                mHotBoards.add(childInfo);
            }
            ++i;
        }
        // The "_HOT_" directory holds the nine section lists but is not itself in mHotBoards.
        info.setChildren(childInfos);
        put(info.board, info);

        info = new BoardInfo("_TOPALL_", "各种十大", BoardInfo.Type.TYPE_HOT_ALL);
        mHotBoards.add(updateBoardInfo(info.board, info, false));
        put(info.board, info);
    }

    /**
     * The listener is reached only through reloadBoards. When stored boards exist and the
     * preference is already set, it is never called.
     */
    public void initBoards(final BoardInfosUpdateListener listener) {
        List<BoardInfo> infos = mDB.getBoardInfos();
        if (infos != null && infos.size() > 0) {
            mBoards.clear();
            for (BoardInfo info : infos) {
                // Every stored entry is registered without being re-queued, but only TYPE_BOARD
                // entries join mBoards.
                info = updateBoardInfo(info.board, info, false);
                if (info.type == BoardInfo.Type.TYPE_BOARD)
                    mBoards.add(info);                            // 所有版面单独保存
            }
            if (! App.preferences().getBoardsUpdated())
                reloadBoards(listener);
        } else {
            reloadBoards(listener);
        }
    }


    /**
     * Must run after boards and defaults are registered. A directory or child not found by
     * getBoardInfo is silently skipped.
     */
    public void initDirectories() {
        Map<String, List<String>> dirs = mDB.getAllDirChildren();
        for (Map.Entry<String, List<String>> entry : dirs.entrySet()) {
            BoardInfo dir = this.getBoardInfo(entry.getKey());
            if (dir != null) {
                List<BoardInfo> children = new ArrayList<BoardInfo>();
                for (String board : entry.getValue()) {
                    BoardInfo info = this.getBoardInfo(board);
                    if (info != null)
                        children.add(info);
                }
                dir.setChildren(children);
            }
        }
    }

    public void save() {
        storeBoards();
    }

    private void storeBoards() {
        // With nothing queued, the database is not touched.
        if (mUnsavedBoards.size() == 0)
            return;

        // Timestamps logged before and after the write bracket its duration.
        Log.i(TAG, String.valueOf(Time.now()));
        // The queued values are written as one list and then the queue is emptied.
        mDB.updateBoards(new ArrayList<>(mUnsavedBoards.values()));
        Log.i(TAG, String.valueOf(Time.now()));
        mUnsavedBoards.clear();
    }

    /**
     * While a request is pending, any listener is queued whatever force says. With nothing
     * pending, force starts a request and queues the listener, while no force calls back at once
     * with the current mBoards, which may be empty, outside the lock.
     */
    public void fetchBoards(BoardInfosUpdateListener listener, boolean force) {
        boolean mayCallback = false;
        synchronized (mBoardsLock) {
            if (mBoardsPending == 0L) {
                if (force)
                    mBoardsPending = SmthHelper.getInstance().getAllBoardInfos(this);
                else
                    mayCallback = true;
            }

            if (mBoardsPending != 0L && listener != null)
                mBoardsListeners.add(listener);
        }

        if (mayCallback && listener != null)
            listener.onInfoUpdated(Status.STATUS_OK, mBoards);
    }

    public void getBoards(BoardInfosUpdateListener listener) {
        this.fetchBoards(listener, false);
    }

    public void reloadBoards(BoardInfosUpdateListener listener) {
        this.fetchBoards(listener, true);
    }

    public enum LoadStatus {
        STATUS_OK,
        STATUS_FAILED,
    }

    public interface BoardInfoUpdateListener {
        void onInfoUpdated(Status status, BoardInfo info);
    }

    public void getChildren(String board, BoardInfoUpdateListener listener) {
        this.fetchChildren(board, listener, false);
    }

    public void reloadChildren(String board, BoardInfoUpdateListener listener) {
        this.fetchChildren(board, listener, true);
    }

    public void fetchChildren(String board, final BoardInfoUpdateListener listener, boolean force) {
        // The category root is built locally and is never fetched. The listener must be non-null
        // on every path.
        if (board.equals("_CATEGORIES_")) {
            listener.onInfoUpdated(Status.STATUS_OK, BoardInfoManager.getInstance().getCategoriesRoot());
            return;
        }

        final BoardInfo dir = this.getBoardInfo(board);
        if (dir == null) {
            listener.onInfoUpdated(Status.STATUS_UNKNOWN_ERR, null);
            return;
        }

        // Cached children are served unless force is set. A directory with no children always goes
        // to the remote helper.
        if (dir.getChildren().size() != 0 && !force) {
            listener.onInfoUpdated(Status.STATUS_OK, dir);
            return;
        }

        SmthHelper.getInstance().getDirChildren(dir, new SmthHelper.SmthBoxListener() {

            @Override
            public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> children) {
                if (status == Status.STATUS_OK) {
                    List<BoardInfo> boardChildren = new ArrayList<BoardInfo>();
                    for (BaseBoxItem item : children) {
                        BoardInfo child = (BoardInfo)item;
                        // Children are merged into the registry and queued for saving, while the
                        // directory structure itself is written at once through storeDirectory.
                        boardChildren.add(BoardInfoManager.this.updateBoardInfo(child.board, child));
                    }
                    dir.setChildren(boardChildren);
                    BoardInfoManager.this.storeDirectory(dir);
                }
                // On failure, dir is still passed back with its previous children.
                listener.onInfoUpdated(status, dir);
            }
        });
    }

    /**
     * Ignores anything but TYPE_FAV. Each child is registered and queued before the directory
     * layout is written.
     */
    public void storeFavDirectory(BoardInfo info) {
        if (info.type != BoardInfo.Type.TYPE_FAV)
            return;

        List<BoardInfo> children = info.getChildren();
        for (BoardInfo child : children)
            this.updateBoardInfo(child.board, child);
        this.storeDirectory(info);
    }

    private void storeDirectory(BoardInfo info) {
        mDB.updateDir(info);
    }

    public List<BoardInfo> getCategories() {
        return mCategories;
    }
}
