/*
 * Pages through the replies of one post, ten per page, optionally limited to one user. prepend()
 * and append() request the previous or next page through SmthHelper, and the callback merges the
 * result into the list before calling onPrepend or onAppend. Merging treats reply ids as integers:
 * the entry carrying the post's own id updates the Post instead of joining the list, and ids
 * already covered update existing replies in place rather than being added twice. append also
 * decides, through isEnd, when the last page has been reached.
 */
package com.dortaza.weism.data.posts;

import android.text.TextUtils;
import android.util.Pair;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.PageBox;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PostRepliesBox extends PageBox<Reply> {
    private Post post;
    private String box;
    private String pid;
    private String byUser;
    private static final int PAGE_SIZE = 10;
    private static final String TAG = PostRepliesBox.class.getCanonicalName();
    /**
     * Highest reply id appended so far; append treats any id at or below it as already listed.
     */
    private long lastReplyId;

    public PostRepliesBox(Post post, String aBox, String postId) {
        this(post, aBox, postId, null);
    }

    /**
     * Both strings passed to PageBox are Post.key, the same key the global post cache uses; a null
     * user lists replies from everyone, as getDisplayLine shows.
     */
    public PostRepliesBox(Post post, String aBox, String postId, String user) {
        super(Box.Type.TYPE_POST, Post.key(aBox, postId), Post.key(aBox, postId), Post.PAGE_FIRST);
        this.post = post;
        this.box = aBox;
        this.pid = postId;
        this.byUser = user;
        lastReplyId = 0;
    }

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    /**
     * Returns the position of the first reply with that id, or -1 when none matches.
     */
    public int findReplyByID(String aID) {
        int n = 0;
        for (Reply r : list()) {
            if (r.id().equals(aID)) return n;
            n++;
        }
        return -1;
    }

    private Reply findReplyByID(String aID, boolean fromReverse) {
        List<Reply> lst = this.list();
        int n = lst.size();
        if (fromReverse) {
            for (int i = n - 1; i >= 0; i--) {
                Reply r = lst.get(i);
                if (r.id().equals(aID)) return r;
            }
        } else {
            for (int i = 0; i < n; i++) {
                Reply r = lst.get(i);
                if (r.id().equals(aID)) return r;
            }
        }

        return null;
    }

    /**
     * Searches from the end, where append adds new replies, and does nothing for a reply not
     * found.
     */
    private void updateReply(Reply r2) {
        Reply r = findReplyByID(r2.id(), true);
        if (r != null) {
            r.update(r2);
        }
    }

    @Override
    protected void prepend(List<? extends Reply> aList, int page) {
        if (aList != null) {
            List<Reply> items = new ArrayList<Reply>();
            // With an empty list firstId stays at Integer.MAX_VALUE, so every incoming reply
            // counts as new.
            int firstId = Integer.MAX_VALUE;
            if (this.list().size() > 0 && this.list().get(0).id() != null) {
                firstId = Integer.valueOf(this.list().get(0).id());
            }
            for (Reply item : aList) {
                if (item.id() != null) {
                    if (item.id().equals(this.post.id())) {
                        this.post.update(item);
                        continue;
                    }

                    // Ids must parse as integers or Integer.valueOf throws. With the list starting
                    // at id 31, a page holding 21 to 31 updates 31 in place and inserts 21 to 30
                    // in front.
                    int id = Integer.valueOf(item.id());
                    if (id >= firstId) {
                        updateReply(item);
                        continue;
                    }
                }

                // Replies without an id are always inserted.
                item.setPost(this.post);
                item.setPage(page);
                items.add(item);
            }
            this.list().addAll(0, items);
            setFirst(page);
        }
    }

    @Override
    protected void append(List<? extends Reply> aList, int page) {
        if (aList != null) {
            Log.d(TAG, "appending page " + page);

            // After setToLast the page number is unknown, so it is read from the first reply; if
            // the list ends on an earlier page it is cleared first, so the loaded pages never
            // leave a gap.
            if (this.last() == Post.PAGE_UNKNOWN && !aList.isEmpty()) {
                Pair<Integer, Integer> pageInfo = aList.get(0).getPageNumberInfo();

                if (pageInfo == null) {
                    Log.e(TAG, "failed to get page number info");
                    return;
                }

                Log.d(TAG, String.format("last page requested, page current=%d, page last=%d", pageInfo.first, pageInfo.second));

                page = pageInfo.first;

                if (page != Post.PAGE_FIRST && !this.list().isEmpty()) {
                    Reply lastReply = this.list().get(this.list().size() - 1);

                    if (lastReply.page() < page) {
                        Log.d(TAG, "current last=" + lastReply.page() + ", real last page=" + page);
                        this.list().clear();
                        this.setFirst(page);
                    }
                }

                this.setLast(page);
            }

            boolean first = false;
            int count = aList.size();
            List<Reply> items = new ArrayList<Reply>();
            for (Reply item : aList) {
                if (item.id() != null && item.id().equals(this.post.id())) {
                    first = true;
                    this.post.update(item);
                    continue;
                }
                if (item.id() != null) {
                    int id = Integer.valueOf(item.id());
                    if (id <= lastReplyId) {
                        updateReply(item);
                        continue;
                    }
                    lastReplyId = id;
                }

                item.setPost(this.post);
                item.setPage(page);
                items.add(item);
            }
            this.list().addAll(items);

            // If every item on the page was already listed, there is nothing new and loading
            // stops. A full page, ten replies or nine plus the post itself, fixes last at this
            // page but counts as the end only when the page info says current equals total, as on
            // page 5 of 5. A shorter page is always the end.
            if (count > 0 && items.size() == 0) {
                this.isEnd = true;
            } else if (count == PAGE_SIZE || (first && count == PAGE_SIZE - 1)) {
                this.setLast(page);
                //仅在当前页码与总页数一致时，才算已经到底
                if (aList.size() > 0 && aList.get(0).getPageNumberInfo() != null) {
                    Pair<Integer, Integer> pageInfo = aList.get(0).getPageNumberInfo();
                    this.isEnd = pageInfo.first == null ? pageInfo.second == null : pageInfo.first.equals(pageInfo.second);
                } else {
                    this.isEnd = false;
                }
            } else {
                this.isEnd = true;
            }
        }
    }

    @Override
    public long prepend() {
        // page is captured before the asynchronous request so the callback files the replies under
        // the page actually requested; results are merged only on STATUS_OK, while onPrepend runs
        // for every status.
        final int page = prev();
        return SmthHelper.getInstance().getPostReplies(box, pid, byUser, page, new SmthHelper.SmthBoxListener() {

            @Override
            public void onGetItemsDone(long seq, Status status,
                                       List<? extends BaseBoxItem> lst) {
                if (status == Status.STATUS_OK) {
                    @SuppressWarnings("unchecked")
                    List<Reply> replies = (List<Reply>) lst;
                    prepend(replies, page);
                }
                onPrepend(seq, status);
            }

        });
    }

    @Override
    public long append() {
        // Same flow as prepend(), using next() and onAppend.
        final int page = next();
        return SmthHelper.getInstance().getPostReplies(box, pid, byUser, page, new SmthHelper.SmthBoxListener() {

            @Override
            public void onGetItemsDone(long seq, Status status,
                                       List<? extends BaseBoxItem> lst) {
                if (status == Status.STATUS_OK) {
                    @SuppressWarnings("unchecked")
                    List<Reply> replies = (List<Reply>) lst;
                    append(replies, page);
                }
                onAppend(seq, status);
            }

        });
    }

    @Override
    public CharSequence getDisplayLine() {
        // With a user filter the line is the filter user, a colon, then the post title.
        return TextUtils.isEmpty(this.byUser) ? this.post.title() : this.byUser + ":" + this.post.title();
    }

    @Override
    public int getDisplayIcon(boolean isLightTheme) {
        return isLightTheme ? R.drawable.ic_action_view_as_list : R.drawable.ic_action_view_as_list_dark;
    }

    @Override
    public boolean isCompact() {
        return true;
    }

    /**
     * Undoes the end state that append sets, so the box no longer reports its last page as
     * reached.
     */
    public void setHasNewReplies() {
        this.isEnd = false;
    }
}
