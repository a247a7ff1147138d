/*
 * Shows a board's post list as pages of PAGE_SIZE rows fetched through SmthHelper.getBoardPosts
 * with boxId() as the board. append loads the page from next() and adds to the tail. prepend loads
 * the page from prev(), clears the list and collapses first and last to that page. updatePosts
 * skips pinned posts, resolves each row to a shared Post via Post.getOrCreatePost, copies the
 * fetched data into it, and adds it only if no equal post is already listed. A page shorter than
 * PAGE_SIZE marks the end.
 */
package com.dortaza.weism.data.posts;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.PageBox;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.smth.SmthHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * PageBox展示版面帖子列表
 */
public class SingleBoard extends PageBox<Post> implements Board {
    public static final int PAGE_REFRESH = 1;
    public static final int PAGE_FIRST = 1;
    private static final int PAGE_SIZE = 20;

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    @Override
    protected long append() {
        final int page = this.next();
        return SmthHelper.getInstance().getBoardPosts(boxId(), page, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long actionId, Status status, List<? extends BaseBoxItem> rs) {
                // On failure nothing is stored, but onAppend still reports the status.
                if (status == Status.STATUS_OK) {
                    append((List<? extends Post>) rs, page);
                }
                onAppend(actionId, status);
            }
        });
    }

    @Override
    protected long prepend() {
        final int page = this.prev();
        return SmthHelper.getInstance().getBoardPosts(boxId(), page, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long actionId, Status status, List<? extends BaseBoxItem> rs) {
                if (status == Status.STATUS_OK) {
                    prepend((List<? extends Post>) rs, page);
                }
                onPrepend(actionId, status);
            }
        });
    }

    @Override
    public void append(List<? extends Post> rs, int page) {
        // A response shorter than PAGE_SIZE ends the list, so 20 rows advance the last page while
        // 19 or 0 do not.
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
    public void prepend(List<? extends Post> rs, int page) {
        // A refresh replaces the whole list, and both setFirst and setLast are set to the fetched
        // page, so the loaded range becomes that single page.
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

    int updatePosts(List<? extends Post> rs, boolean tail) {
        // Returns how many posts were added; a null list adds none. Pinned posts (isTop true) are
        // left out. A post equal to one already in the list is not added, although its shared
        // instance has still been updated with the new data.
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

    public static String linkify(String board) {
        // For board "Test" this gives "@#Test " and forwardify gives "//@#Test: ".
        return "@#" + board + " ";
    }

    public static String forwardify(String board) {
        return "//@#" + board + ": ";
    }

    public SingleBoard(String board) {
        super(Box.Type.TYPE_BOARD, board, board, PAGE_FIRST, PAGE_FIRST, Integer.MAX_VALUE);
    }

    public Post getPost(String source, String id) {
        return Post.getOrCreatePost(source, id);
    }

    private Post findPost(Post post, boolean tail) {
        // Returns the first listed post equal to the given one, or null. When tail is true it
        // scans from the end backwards, otherwise from the start.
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
        // Uses the simple name from BoardInfoManager when it knows the board, otherwise falls back
        // to name().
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
        // Compact mode is the opposite of the preload-board preference.
        return !App.preferences().getPreloadBoard();
    }
}
