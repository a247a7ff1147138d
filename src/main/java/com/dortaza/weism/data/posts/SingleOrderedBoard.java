/*
 * Shows a board's posts as a header-refresh list of PAGE_SIZE (30) rows, using zero-based page
 * constants. The requested page is counted down from the total page count. Until a response
 * reports that total, mTotal stays -1 and every request asks for page 0. updatePage reads the
 * total and the end flag from the first post of each response. updatePosts then adds non-pinned
 * posts that are not already listed. prepend clears the list and resets the end flag, and append
 * extends the last page only while the end has not been reached.
 */
package com.dortaza.weism.data.posts;

import android.util.Pair;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.HeaderRefreshBox;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.smth.SmthHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * HeaderBox展示帖子列表，显示顺序为从顶部加载到底部
 */
public class SingleOrderedBoard extends HeaderRefreshBox<Post> implements Board {
    public static final int PAGE_REFRESH = 0;
    public static final int PAGE_FIRST = 0;
    private static final int PAGE_SIZE = 30;

    /* 记录总的页数*/
    private int mTotal = -1;

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    // 尾部加载更多，请求的页号从总页数倒数
    @Override
    protected long append() {
        final int page = next();
        int toPage = 0;
        // With mTotal 10 and next() giving 2, the request goes to page 8. Before the total is
        // known, page 0 is requested.
        if (mTotal > 0)
            toPage = mTotal - this.next();
        return SmthHelper.getInstance().getOrderedBoardPosts(boxId(), toPage, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long actionId, Status status, List<? extends BaseBoxItem> rs) {
                if (status == Status.STATUS_OK) {
                    append((List<? extends Post>) rs, page);
                }
                onAppend(actionId, status);
            }
        });
    }

    // 头部刷新，请求的页号从总页数倒数
    @Override
    protected long prepend() {
        final int page = this.prev();
        int toPage = 0;
        // The same countdown as append, but using prev(): with mTotal 10 and prev() giving 0, page
        // 10 is requested.
        if (mTotal > 0)
            toPage = mTotal - this.prev();
        return SmthHelper.getInstance().getOrderedBoardPosts(boxId(), toPage, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long actionId, Status status, List<? extends BaseBoxItem> rs) {
                if (status == Status.STATUS_OK) {
                    prepend((List<? extends Post>) rs, page);
                }
                onPrepend(actionId, status);
            }
        });
    }

    /**
     * The page info is read from the first post only. mTotal takes its second value. Reaching page
     * PAGE_FIRST + 1 (that is, 1) sets isEnd. Only prepend, a refresh, sets isEnd back to false.
     */
    private void updatePage(List<? extends Post> rs) {
        if (0 < rs.size()) {
            Post post = rs.get(0);
            Pair<Integer, Integer> pageInfo = post.getPageNumberInfo();
            // The page info is read and then removed from the post before the post is merged into
            // the list.
            post.setPageNumberInfo(null);
            if (pageInfo != null) {
                mTotal = pageInfo.second;
                if (PAGE_FIRST + 1 == pageInfo.first) {
                    isEnd = true;
                }
            }
        }
    }

    @Override
    public void append(List<? extends Post> rs, int page) {
        // updatePage runs first so that isEnd is already set when deciding whether to call
        // setLast. A response that reports page 1 therefore stores its posts without advancing the
        // last page.
        updatePage(rs);
        updatePosts(rs, true);
        if (!isEnd) {
            setLast(page);
        }
    }

    @Override
    public void prepend(List<? extends Post> rs, int page) {
        list().clear();
        // isEnd must be cleared before updatePage, so a refresh that lands on page 1 can still set
        // it true again.
        isEnd = false;
        updatePage(rs);
        updatePosts(rs, false);
        setFirst(page);
        setLast(page);
    }

    int updatePosts(List<? extends Post> rs, boolean tail) {
        // Same merge as the paged board list: null adds nothing, pinned posts are skipped, and
        // each shared Post is updated from the response but added only if no equal post is listed.
        // Returns the number added.
        if (rs == null)
            return 0;
        List<Post> posts = new ArrayList<>();
        for (Post newest : rs) {
            if (newest.isTop() != null && newest.isTop())
                continue;
            Post post = getPost(newest.box(), newest.id());
            post.update(newest);
            Post exist = findPost(post, tail);
            // 不更新已有的
            if (exist == null) {
                posts.add(post);
            }
        }
        list().addAll(posts);
        return posts.size();
    }

    public SingleOrderedBoard(String boardID) {
        super(Box.Type.TYPE_BOARD, boardID, boardID, PAGE_FIRST, PAGE_FIRST, Integer.MAX_VALUE);
    }

    public Post getPost(String source, String id) {
        return Post.getOrCreatePost(source, id);
    }

    private Post findPost(Post post, boolean tail) {
        // Linear search for an equal post, from the end when tail is true and from the start
        // otherwise; returns null when none matches.
        List<Post> posts = list();
        int size = posts.size();
        if (tail) {
            for (int i = size - 1; i >= 0; i--) {
                Post exist = posts.get(i);
                if (exist.equals(post))
                    return exist;
            }
        } else {
            for (int i = 0; i < size; i++) {
                Post exist = posts.get(i);
                if (exist.equals(post))
                    return exist;
            }
        }
        return null;
    }

    @Override
    public CharSequence getDisplayLine() {
        // Prefers the board's simple name from BoardInfoManager and falls back to name().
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
        // Compact exactly when the preload-board preference is off.
        return !App.preferences().getPreloadBoard();
    }
}
