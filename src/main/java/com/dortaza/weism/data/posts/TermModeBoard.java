/*
 * Loads a board's replies for one board mode as pages of PAGE_SIZE rows, passing mBoardMode to
 * every SmthHelper.getBoardReplies request. append and prepend follow the same flow as the plain
 * board list: prepend clears the list and pins first and last to the fetched page, append adds to
 * the tail, and a short page ends the list. updatePosts skips pinned replies and merges the rest
 * through getPost and findPost, both of which subclasses can override. getModeBoard and
 * parseModeBoard encode a board and mode as one "board:mode" string, and getDisplayLine prefixes
 * the name for the digest and reserved modes.
 */
package com.dortaza.weism.data.posts;

import android.util.Pair;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.PageBox;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.smth.SmthHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 按版面模式（文摘区、保留区等）加载Post
 */
public class TermModeBoard extends PageBox<Reply> implements Board {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_G = 1;
    public static final int MODE_THREAD = 2;
    public static final int MODE_M = 3;
    public static final int PAGE_REFRESH = 1;
    public static final int PAGE_FIRST = 1;
    private static final int PAGE_SIZE = 20;

    /**
     * One of the MODE_ constants, fixed at construction and sent with every request.
     */
    private int mBoardMode;

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    public TermModeBoard(String board, int mode) {
        super(Box.Type.TYPE_BOARD, board, board, PAGE_FIRST, PAGE_FIRST, Integer.MAX_VALUE);
        mBoardMode = mode;
    }

    @Override
    protected long append() {
        final int page = this.next();
        return SmthHelper.getInstance().getBoardReplies(boxId(), page, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long actionId, Status status, List<? extends BaseBoxItem> rs) {
                // Replies are stored only on STATUS_OK; onAppend runs for every status.
                if (status == Status.STATUS_OK) {
                    append((List<? extends Reply>) rs, page);
                }
                onAppend(actionId, status);
            }
        },mBoardMode);
    }

    @Override
    protected long prepend() {
        final int page = this.prev();
        return SmthHelper.getInstance().getBoardReplies(boxId(), page, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long actionId, Status status, List<? extends BaseBoxItem> rs) {
                if (status == Status.STATUS_OK) {
                    prepend((List<? extends Reply>) rs, page);
                }
                onPrepend(actionId, status);
            }
        },mBoardMode);
    }

    @Override
    public void append(List<? extends Reply> rs, int page) {
        // Fewer than PAGE_SIZE rows (including zero) ends the list; a full page of 20 moves the
        // last page forward.
        updatePosts(rs, true);
        // 如果返回的数量小于指定数量，则认为是最后一页
        if (rs.size() < PAGE_SIZE) {
            isEnd = true;
        } else {
            isEnd = false;
            setLast(page);
        }
    }

    @Override
    public void prepend(List<? extends Reply> rs, int page) {
        // A refresh drops all loaded replies and sets both first and last to the fetched page.
        list().clear();
        updatePosts(rs, false);
        if (rs.size() < PAGE_SIZE) {
            isEnd = true;
        } else {
            isEnd = false;
        }
        setFirst(page);
        setLast(page);
    }

    int updatePosts(List<? extends Reply> rs, boolean tail) {
        // Returns the number of replies added; null adds none. Pinned replies are skipped, each
        // reply is resolved to its shared instance and updated, and it is added only when findPost
        // finds no equal entry.
        if (rs == null)
            return 0;
        List<Reply> posts = new ArrayList<>();
        for (Reply newest : rs) {
            if (newest.isTop() != null && newest.isTop())
                continue;
            Reply post = getPost(newest.box(), newest.id());
            post.update(newest);
            Reply exist = findPost(post, tail);
            // 不更新已有的
            if (exist == null) {
                posts.add(post);
            }
        }
        list().addAll(posts);
        return posts.size();
    }


    protected Post getPost(String source, String id) {
        // Returns a Post where a Reply is expected, so the shared instance is a Post even in this
        // reply list.
        return Post.getOrCreatePost(source, id);
    }

    public static String getModeBoard(String boardID, int mode) {
        // MODE_NORMAL leaves the id unchanged, so ("Test", 0) gives "Test" and ("Test", 1) gives
        // "Test:1".
        return mode == MODE_NORMAL ? boardID : boardID + ":" + mode;
    }

    public static Pair<String, Integer> parseModeBoard(String boardID) {
        // "Test:1" parses to ("Test", 1). Any string that does not split into exactly two parts,
        // such as "Test" or "a:b:c", is returned whole with MODE_NORMAL. A non-numeric second part
        // makes Integer.valueOf throw NumberFormatException.
        String[] b = boardID.split(":");
        return b.length == 2 ? new Pair<>(b[0], Integer.valueOf(b[1])) : new Pair<>(boardID, MODE_NORMAL);
    }

    protected Reply findPost(Reply post, boolean tail) {
        // Returns the first listed reply equal to the given one, scanning backwards when tail is
        // true and forwards otherwise; null if none matches.
        List<Reply> posts = list();
        int size = posts.size();
        if (tail) {
            for (int i = size - 1; i >= 0; i--) {
                Reply exist = posts.get(i);
                if (exist.equals(post))
                    return exist;
            }
        } else {
            for (int i = 0; i < size; i++) {
                Reply exist = posts.get(i);
                if (exist.equals(post))
                    return exist;
            }
        }
        return null;
    }

    @Override
    public CharSequence getDisplayLine() {
        CharSequence name = null;
        // MODE_THREAD and unknown modes fall through to the plain board name.
        switch (mBoardMode) {
            case MODE_G:
                name = "[文摘区]" + getBoardName();
                break;
            case MODE_M:
                name = "[保留区]" + getBoardName();
                break;
            case MODE_NORMAL:
            default:
                name = getBoardName();
        }
        return name;
    }

    protected CharSequence getBoardName() {
        // Simple name from BoardInfoManager when available, otherwise name().
        BoardInfo info = BoardInfoManager.getInstance().getBoardInfo(boxId());
        return info != null ? info.getSimpleName() : name();
    }

    @Override
    public int getDisplayIcon(boolean isLight) {
        return isLight ? R.drawable.ic_action_storage : R.drawable.ic_action_storage_dark;
    }

    @Override
    public boolean supportLoadMore() {
        return true;
    }

    @Override
    public boolean isCompact() {
        return !App.preferences().getPreloadBoard();
    }

    public boolean isRecordable() {
        // Only normal-mode boards report themselves as recordable.
        return mBoardMode == MODE_NORMAL;
    }

}
