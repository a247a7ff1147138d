/*
 * Holds one short message with its comment count, last-sent flag and attachment. fetch reports
 * success at once without a request, and the forward-by-mail title and content reuse the raw title
 * and body.
 */
package com.dortaza.weism.data.messages;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.Attach;
import com.dortaza.weism.data.content.ContentInterfaces;
import com.dortaza.weism.util.Time;

import java.util.ArrayList;
import java.util.List;

public class Msg extends BaseContentItem implements ContentInterfaces.ForwardMailable {
    Integer comments = 0;
    boolean isLastSent = false;
    List<Attach> attaches = new ArrayList<>();

    public Msg(String box, String id, String user, String title, long time) {
        super(box, id, user, title, time);
    }

    /**
     * Replaces any previous attachment, so a message set this way holds exactly one.
     */
    public void setAtt(Attach att){
        attaches.clear();
        attaches.add(att);
    }
    @Override
    public boolean hasAttach(){
        return attaches.size() > 0;
    }

    @Override
    public List<Attach> attaches(){
        return attaches;
    }

    public void setComments(Integer comments) {
        this.comments = comments;
    }

    public Integer comments(){
        return comments;
    }

    public void setIsLastSent(boolean b){
        isLastSent = b;
    }

    public boolean isLastSent(){
        return isLastSent;
    }

    @Override
    protected void updateUnLeveled(StagingObject fresh_) {
        super.updateUnLeveled(fresh_);
        Msg fresh = (Msg) fresh_;
        // A null comment count in the fresh copy leaves the current count in place.
        if(fresh.comments != null)
            comments = fresh.comments;
    }

    @Override
    public boolean isReplyable() {
        return true;
    }

    @Override
    public String getRawTitle(){
        // The title is built from the sender, comment count and formatted time rather than being
        // stored.
        String format = App.getCurrentApplication().getString(R.string.msg_content_format);
        String result = String.format(format, user(), comments, Time.format(time()));
        return result;
    }

    @Override
    protected long fetch(int tag) {
        // Reports success right away with sequence 0 and a null item.
        onFetch(0L, Status.STATUS_OK, null);
        return 0L;
    }

    @Override
    public String getTitleInForwardMail() {
        return getRawTitle();
    }

    @Override
    public String getContentInForwardMail() {
        return getRawContent();
    }
}
