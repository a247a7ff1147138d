/*
 * Keeps one shared Post per thread in a process-wide LRU cache keyed by lowercased board and post
 * id. getOrCreatePost looks the key up, and on a miss it creates a dummy post, caches it and
 * restores the saved reading page from the app database through updateDBInfo. getStoreInfo builds
 * the record to save back. Each post owns a PostRepliesBox that pages through its replies, and
 * setToLast and setHasNewReplies steer that box. updateUnLeveled merges a newer copy of the same
 * post, keeping current values where the newer copy has none.
 */
package com.dortaza.weism.data.posts;

import android.support.v4.util.LruCache;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.content.Attach;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Post extends Reply {

    private static final String TAG = Post.class.getCanonicalName();
    /**
     * LruCache without a sizeOf override counts entries, so at most 100 posts stay cached and the
     * least recently used is dropped first.
     */
    private static final int CACHE_SIZE = 100;
    private static final int MAX_SHARE_LENGTH = 80;
    public static final int PAGE_FIRST = 1;
    public static final int PAGE_REFRESH = 1;
    /**
     * setToLast uses this as the last page, and PostRepliesBox.append then reads the real page
     * number from the first reply it receives.
     */
    public static final int PAGE_UNKNOWN = -1;
    public static final int LEVEL_ID = 1;
    public static final int LEVEL_TITLE = 2;
    public static final int LEVEL_CONTENT = 3;

    private PostRepliesBox mReplies;// 每个post都会有自己时间线
    private PostDBInfo mDBInfo;
    private List<Post> relatives = new ArrayList<Post>();
    private int pageCount = 0;
    public String lastReplyUser = null;
    private long lastReplyTime = 0;
    /**
     * ups, comments and isTop10 are boxed so that null means not yet known; updateUnLeveled copies
     * only non-null values from a newer copy.
     */
    private Integer ups = null;
    private Integer comments = null;
    private Boolean isTop10 = null;
    private boolean accessDenied = false; // 被吞的文章
    public List<Attach> attaches;

    /**
     * The same postId is given to Reply twice, and setPost(this) makes the post its own parent
     * post, the same link PostRepliesBox sets on each reply it adds.
     */
    public Post(String aBoard, String postId, String owner, String title, long time) {
        super(aBoard, postId, postId, owner, title, time);
        this.mReplies = new PostRepliesBox(this, aBoard, postId);
        setPost(this);
    }

    /**
     * When loadpage is set and the saved page is not 1, the replies box is placed at the saved
     * page with last one below it. For example, saved page 4 gives first 4 and last 3, so no page
     * counts as loaded yet.
     */
    public void updateDBInfo(PostDBInfo info, boolean loadpage) {
        this.mDBInfo = info;
        if (mDBInfo != null) {
            if (loadpage && mDBInfo.page != 1) {
                mReplies.setFirst(mDBInfo.page);
                mReplies.setLast(mDBInfo.page - 1);
            }
            // A last-read id equal to the post's own id marks no progress past the post itself,
            // which getStoreInfo writes when there is no top reply, so it is dropped.
            if (this.id().equals(mDBInfo.lastReadId)) {
                mDBInfo.lastReadId = null;
            }
        }
    }

    public PostDBInfo getDBInfo() {
        return mDBInfo;
    }

    /**
     * Returns null when the post has no stored record and no top reply is given. A top reply on
     * page 3 with id 57 gives page 3 and lastReadId 57; without one, the record holds page 1 and
     * the post's own id.
     */
    public static PostDBInfo getStoreInfo(Post post, Reply topReply) {
        PostDBInfo dbInfo = null;
        if (post.mDBInfo != null || null != topReply) {
            dbInfo = new PostDBInfo();
            dbInfo.collapsed = false;
            dbInfo.page = (topReply == null ? 1 : topReply.page());
            dbInfo.box = post.box();
            dbInfo.id = post.id();
            dbInfo.lastReadId = (topReply == null ? post.id() : topReply.id());
        }
        return dbInfo;
    }

    private static Cache mGlobalCache = null;

    /**
     * Created lazily on first use; the second null check inside the lock keeps two threads from
     * each building a cache.
     */
    public static Cache getGlobalCache() {
        if (mGlobalCache == null) {
            synchronized (Post.class) {
                if (mGlobalCache == null) {
                    mGlobalCache = new Cache(CACHE_SIZE);
                }
            }
        }
        return mGlobalCache;
    }

    public static void clearCache() {
        getGlobalCache().evictAll();
    }

    /**
     * Only reads the cache and never creates a post: a null postId or an uncached key gives null.
     */
    public static Post getPost(String aBoard, String postId) {
        Post post = null;
        if (postId == null) return null;

        Log.i(TAG, aBoard + ", " + postId);
        String key = key(aBoard, postId);
        Log.i(TAG, key);

        post = getGlobalCache().get(key);

        return post;
    }

    /**
     * Splits at the last underscore, so the board may contain underscores but the id may not:
     * my_board_12 gives board my_board and id 12. A key with no underscore gives null, and a title
     * is set only on a post that has none.
     */
    public static Post getOrCreatePostFromKey(String aKey, String aTitle) {
        int ind = aKey.lastIndexOf("_");
        if (ind < 0) return null;
        String board = aKey.substring(0, ind);
        String postId = aKey.substring(ind + 1);
        Post refer = getOrCreatePost(board, postId);
        if (refer != null && refer.title() == null) {
            refer.setTitle(aTitle);
        }
        return refer;
    }

    public static Post getOrCreatePost(String aBoard, final String postId) {
        if (postId == null) return null;
        Post post = getPost(aBoard, postId);
        if (post == null) {
            String key = key(aBoard, postId);
            post = Post.createDummyPost(aBoard, postId);
            // The dummy is cached before the database lookup, so later calls get this same
            // instance whether or not a saved record exists.
            getGlobalCache().put(key, post);
            PostDBInfo dbInfo = App.getCurrentApplication().getDB().getPostInfo(aBoard, postId);
            if (dbInfo != null) {
                post.updateDBInfo(dbInfo, true);
            }
        }

        return post;
    }

    /**
     * Both parts are lowercased, so keys ignore case: board Test and id AB give test_ab.
     * PostRepliesBox also uses this key for its box.
     */
    static String key(String aBoard, String postId) {
        return aBoard.toLowerCase() + "_" + postId.toLowerCase();
    }

    String key() {
        return key(this.box(), this.id());
    }

    public static Post createDummyPost(String aBoard, String postId) {
        Post post = new Post(aBoard, postId, null, null, 0);
        return post;
    }

    public PostRepliesBox getItems() {
        return mReplies;
    }

    public void setLastReplyUser(final String aUser) {
        this.lastReplyUser = aUser;
        updated_();
    }

    public void setLastReplyTime(long time) {
        this.lastReplyTime = time;
        updated_();
    }

    /**
     * Sets the box's last page to PAGE_UNKNOWN, so the next append takes its page number from the
     * replies it receives.
     */
    public void setToLast() {
        mReplies.setLast(-1);
    }

    public Integer ups() {
        return ups;
    }

    public void setUps(int ups) {
        this.ups = ups;
    }

    public Integer comments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public Boolean isTop10() {
        return isTop10;
    }

    public void setIsTop10(boolean isTop10) {
        this.isTop10 = isTop10;
    }

    public boolean accessDenied() {
        return accessDenied;
    }

    public void setAccessDenied(boolean val) {
        this.accessDenied = val;
    }

    public String getLastReplyUser() {
        return lastReplyUser;
    }

    public long getLastReplyTime() {
        return this.lastReplyTime;
    }

    @Override
    public String getShareTitle() {
        String fmt = App.getCurrentApplication().getString(R.string.share_format_title);
        return String.format(fmt, box(), title());
    }

    private int getLastPage() {
        return this.mReplies.last();
    }

    @Override
    public String getTitleInRefer() {
        return App.getCurrentApplication().getString(R.string.title_refer_format, title());
    }

    public static class PostDBInfo {
        public String id;
        public String lastReadId;
        public String box;
        public boolean collapsed;
        public int page;
    }

    public static class Cache extends LruCache<String, Post> {

        public Cache(int maxSize) {
            super(maxSize);
        }

    }

    @Override
    protected CharSequence outputContent() {
        if (entity() != null) {
            return entity().getFormatedContent(null);
        }
        return null;
    }

    @Override
    protected void updateUnLeveled(StagingObject s) {
        super.updateUnLeveled(s);
        if (s instanceof Post) {
            Post newer = (Post) s;
            if (newer.ups != null) {
                this.ups = newer.ups;
            }
            if (newer.comments != null) {
                this.comments = newer.comments;
            }
            if (newer.lastReplyUser != null) {
                this.lastReplyUser = newer.lastReplyUser;
            }
            if (newer.lastReplyTime != 0) {
                this.lastReplyTime = newer.lastReplyTime;
            }
            if (newer.comments != null) {
                this.comments = newer.comments;
            }
            if (newer.ups != null) {
                this.ups = newer.ups;
            }
            if (newer.isTop10 != null) {
                this.isTop10 = newer.isTop10;
            }
            if (newer.relatives != null && newer.relatives.size() > 0) {
                setRelatives(newer.relatives);
            }
            // Unlike the other fields, accessDenied is always copied, so a newer copy with false
            // clears an earlier true.
            this.accessDenied = newer.accessDenied;
        }

    }

    /**
     * Copies the elements into this post's own list, so later changes to lst do not reach it.
     */
    public void setRelatives(List<Post> lst) {
        if (this.relatives == null) {
            this.relatives = new ArrayList<Post>();
        } else {
            this.relatives.clear();
        }
        this.relatives.addAll(lst);
    }

    public List<Post> relatives() {
        if (this.relatives == null) {
            this.relatives = new ArrayList<Post>();
        }
        return this.relatives;
    }

    /**
     * Clears the replies box's isEnd flag, which append sets once it judges the last page reached.
     */
    public void setHasNewReplies() {
        this.mReplies.setHasNewReplies();
    }

}
