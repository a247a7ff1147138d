/*
 * Shows only a board's pinned posts. It reuses TermModeBoard's loading in MODE_THREAD and inverts
 * its filter: updatePosts keeps rows whose isTop is true and drops all others, a null isTop
 * included. The display line adds a prefix to the board name.
 */
package com.dortaza.weism.data.posts;

import com.dortaza.weism.data.messages.Reply;

import java.util.ArrayList;
import java.util.List;

/**
 * 置顶区文章加载
 */
public class TopModeBoard extends TermModeBoard {
    public TopModeBoard(String board) {
        super(board,MODE_THREAD);
    }

    @Override
    int updatePosts(List<? extends Reply> rs, boolean tail) {
        if (rs == null)
            return 0;
        List<Reply> posts = new ArrayList<>();
        for (Reply newest : rs) {
            // Rows with isTop null or false are skipped; the remaining pinned rows are merged and
            // counted as in the parent.
            if (newest.isTop() == null || !newest.isTop())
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

    @Override
    public CharSequence getDisplayLine() {
        return  "[置顶区]" + getBoardName();
    }
}
