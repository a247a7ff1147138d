/*
 * A notification that points at a post by board and rid. Fetching loads that post, merges it into
 * the shared Post object and copies its pid and entity here. Read state is sent to the server
 * through SendManager, and replying needs both enough level and a known pid.
 */
package com.dortaza.weism.data.messages;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.Entity;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;
import com.dortaza.weism.data.smth.SmthHelper;

public class Refer extends BaseContentItem {
    /**
     * rid is the referred post's id; pid stays null until a fetch or setPost supplies the value
     * the post reports.
     */
    String rid;
    String board;
    String pid;

    public Refer(String box, String id, String user, String title, long time, String board, String rid) {
        super(box, id, user, title, time);
        this.board = board;
        this.rid = rid;
        this.pid = null;
    }

    public void setPid(String pid){
        this.pid = pid;
    }

    public String pid(){
        return pid;
    }

    public String rid(){return rid;}

    public String board() {
        return board;
    }

    @Override
    public String getTitleInRefer(){
        // A null pid never equals rid, so the plain title is returned in that case.
        return rid.equals(pid) ? App.getCurrentApplication().getString(R.string.title_refer_format,title()) : title() ;
    }

    @Override
    protected long fetch(final int tag) {
        return SmthHelper.getInstance().getSinglePost(board, rid, new SmthHelper.SmthSinglePostListener() {

            @Override
            public void onGetSinglePostDone(long seq, Status status, Reply singlePost) {
                if (status == Status.STATUS_OK) {
                    // The loaded reply also refreshes the shared Post for its box and id, so other
                    // holders of that Post see the new data.
                    Post original = Post.getOrCreatePost(singlePost.box(), singlePost.id());
                    original.update(singlePost);
                    setPid(singlePost.pid());
                    setEntity(singlePost.entity());
                } else if(status == Status.STATUS_NOT_EXISTS) {
                    // A deleted post counts as success with a placeholder entity, and pid is
                    // cleared so isReplyable returns false.
                    status = Status.STATUS_OK;
                    setEntity(new Entity(R.string.error_post_not_exist));
                    setPid(null);
                }
                Refer.this.onFetch(seq, status, Refer.this);
            }
        });
    }

    @Override
    public boolean doSetRead(final ActionListener listener){
        PostItem item = new PostItem();
        item.sendType = SendManager.PostType.REFER;
        item.id = id();
        item.box = box();
        item.action = SendManager.PostAction.READ;
        // The item is marked read only on success, but the listener is called for every status, so
        // listener must not be null.
        return SendManager.getInstance().execute(item, new SmthHelper.SmthActionListener() {
            @Override
            public void onActionDone(long seq, Status status, int tag) {
                if(status == Status.STATUS_OK){
                    setUnread(false);
                }
                listener.onSetReadDone(status, Refer.this);
            }
        });
    }

    @Override
    public boolean isReplyable() {
        return level() >= 3 && pid() != null;
    }

    public void setPost(Post post) {
        setPid(post.pid());
        setEntity(post.entity());
        update_(post.level());
    }
}
