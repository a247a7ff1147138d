/*
 * Shows the site-wide hot topics as a single-page box with no load-more. prepend requests the hot
 * list from SmthHelper and, on success, rebuilds the box's list as one section item per group.
 * Each section holds the Post objects obtained through Post.getOrCreatePost and updated with the
 * fetched data. onPrepend is then reported whatever the status.
 */
package com.dortaza.weism.data.posts;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.OnePageRefreshBox;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.smth.SmthHelper;

import java.util.ArrayList;
import java.util.List;

public class AllHotBoard extends OnePageRefreshBox<AllHotBoardItem> implements Board{

    private BoardInfo mInfo;

    public AllHotBoard(BoardInfo info) {
        super(Box.Type.TYPE_HOT_ALL, info.id(), info.cnName);
        mInfo = info;
    }

    @Override
    protected long prepend() {
        // The page is read before the asynchronous call so that the callback uses the page the
        // request was made for.
        final int page = prev();
        return SmthHelper.getInstance().getAllHotPosts(new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> items) {
                if (status == Status.STATUS_OK) {
                    // The items are cast unchecked, on the assumption that this request yields
                    // AllHotBoardItem entries.
                    prepend((List<AllHotBoardItem>)items, page);
                }
                // Called on failure too, so waiting callers always complete; on failure the
                // existing list is left as it was.
                onPrepend(seq, status);
            }
        });
    }

    @Override
    public void prepend(List<? extends AllHotBoardItem> items, int page) {
        // The list is cleared before the null check, so null items leave the box empty rather than
        // stale.
        list().clear();
        if (items == null) return;
        for (AllHotBoardItem ai : items) {
            AllHotBoardItem header = new AllHotBoardItem(ai.id(), ai.title(), new ArrayList<Post>());
            for (Post post : ai.list()) {
                // Looks up or creates the Post for this box and id and updates it with the fetched
                // data, so the section holds that instance rather than the parsed copy.
                Post p = Post.getOrCreatePost(post.box(), post.id());
                p.update(post);
                header.list().add(p);
            }
            list().add(header);
        }
        // With one page only, the last marker is set to first().
        setLast(first());
    }

    @Override
    public CharSequence getDisplayLine() {
        return name();
    }

    @Override
    public boolean supportLoadMore() {
        return false;
    }

    @Override
    public int getDisplayIcon(boolean light) {
        return light ?
                R.drawable.ic_action_brightness_high
                : R.drawable.ic_action_brightness_high_dark;
    }

    @Override
    public boolean isCompact() {
        // Compact display is used exactly when preloading of the hot board is turned off.
        return !App.preferences().getPreloadHotBoard();
    }
}
