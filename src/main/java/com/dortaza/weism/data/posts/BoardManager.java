/*
 * Hands out one Box per board id, choosing its class from the BoardInfo type. Boxes are cached in
 * a 32-entry LRU of weak references, so a box is rebuilt once it is evicted or garbage-collected.
 */
package com.dortaza.weism.data.posts;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.PageBox;
import com.dortaza.weism.util.CacheFactory;
import com.dortaza.weism.util.LRUCache;
import com.dortaza.weism.util.Log;

import java.lang.ref.WeakReference;
import java.util.Map;

public class BoardManager {
    private static final String TAG = BoardManager.class.getCanonicalName();

    private LRUCache<String, WeakReference<Box>> mBoardCache;
    private static final int CACHE_SIZE = 32;

    public static BoardManager getInstance() {
        return Holder.sInstance;
    }

    private static class Holder {
        /**
         * Holder idiom: the instance is created on the first getInstance call.
         */
        private static BoardManager sInstance = new BoardManager();
    }

    private BoardManager() {
        this.init();
    }

    private void init() {
        mBoardCache = CacheFactory.createLRUCache(CACHE_SIZE);
    }

    public void load() {
    }

    public void clearNormalBoard() {
        Map<String, WeakReference<Box>> map = mBoardCache.map();
        for (String boardID : map.keySet()) {
            // The built-in hot-list ids set up by BoardInfoManager are kept, while every other
            // cached box is dropped and rebuilt on its next getBoard.
            if (boardID.equals("_TOP10_") || boardID.equals("_TOPALL_") || boardID.startsWith("_HOT_"))
                continue;
            mBoardCache.remove(boardID);
        }
    }

    private static Box createBoard(BoardInfo boardInfo) {
        String boardID = boardInfo.id();
        PageBox box = null;
        switch (boardInfo.type) {
            case TYPE_HOT_ALL:
                box = new AllHotBoard(boardInfo);
                break;
            case TYPE_HOT:
                box = new HotBoard(boardInfo);
                break;
            case TYPE_FAV:
                box = new FavDir(boardInfo);
                break;
            case TYPE_DIR:
                box = new BoardDir(boardInfo);
                break;
            default:
                // Term mode wins over the thread-order preference. Both are read only at creation,
                // so a cached box keeps its mode until it is dropped.
                if (App.preferences().getTermMode())
                    box = new TermModeBoard(boardID, 0);
                else {
                    if (App.preferences().getThreadOrder())
                        box = new SingleOrderedBoard(boardID);
                    else
                        box = new SingleBoard(boardID);
                }
                break;
        }
        return box;
    }

    public Box getBoard(BoardInfo boardInfo) {

        String boardID = boardInfo.id();

        Box box = null;
        // A missing entry and a collected referent both lead to a new box, whose reference
        // replaces the stale entry.
        WeakReference<Box> weakPtr = mBoardCache.get(boardID);
        if (weakPtr != null)
            box = weakPtr.get();

        if (box == null) {
            Log.i(TAG, "new board " + boardID);
            box = createBoard(boardInfo);
            mBoardCache.put(boardID, new WeakReference<Box>(box));
        }
        return box;
    }
}
