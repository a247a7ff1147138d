/*
 * Hot-list box that loads the posts for its id through SmthHelper on each refresh. Each load
 * replaces its single page with the shared Post objects for those posts.
 */
package com.dortaza.weism.data.posts;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.OnePageRefreshBox;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.smth.SmthHelper;

import java.util.List;

public class HotBoard extends OnePageRefreshBox<Post> implements Board {

    private BoardInfo mInfo;
    private static final String DISPLAY_FORMAT = "[十大]%s";

    public HotBoard(BoardInfo info) {
        super(Box.Type.TYPE_HOT_BOARD, info.id(), info.cnName);
        mInfo = info;
    }

    @Override
    protected long prepend() {
        final int page = this.prev();

        // Returns the helper's request sequence number. The callback passes its own seq on to
        // onPrepend.
        return SmthHelper.getInstance().getBoardPosts(this.boxId(), page, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> items) {
                if (status == Status.STATUS_OK) {
                    prepend((List<? extends Post>)items, page);
                }

                HotBoard.this.onPrepend(seq, status);
            }
        });
    }

    @Override
    public void prepend(List<? extends Post> freshPosts, int page) {
        // The whole list is replaced, not merged. A null result leaves it empty and does not move
        // the last marker.
        list().clear();
        if (freshPosts != null) {
            for (Post freshPost : freshPosts) {
                // getOrCreatePost yields one object per box and id, so updating it also refreshes
                // the same post shown elsewhere.
                Post myPost = Post.getOrCreatePost(freshPost.box(), freshPost.id());
                myPost.update(freshPost);
                list().add(myPost);
            }
            // Last is set equal to first, keeping the box to a single page.
            this.setLast(this.first());
        }
    }

    @Override
    public CharSequence getDisplayLine() {
       return this.name();
    }

    @Override
    public int getDisplayIcon(boolean lightTheme) {
        return lightTheme ? R.drawable.ic_action_brightness_high : R.drawable.ic_action_brightness_high_dark;
    }

    @Override
    public boolean isCompact() {
        // Shown compact unless the user chose to preload hot boards.
        return !App.preferences().getPreloadHotBoard();
    }
}
