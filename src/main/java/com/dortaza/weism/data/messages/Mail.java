/*
 * Represents one mail and keeps a process-wide LRU cache so that each mail, keyed by box, time and
 * lower-cased sender, is held by one shared instance. addMail either stores a new mail or merges
 * fresh data into the cached one. Content is loaded through SmthHelper and reported back through
 * onFetch, and the title and body are rebuilt for refer, forward and forward-by-mail actions.
 */
package com.dortaza.weism.data.messages;

import android.support.v4.util.LruCache;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.ContentInterfaces;
import com.dortaza.weism.data.content.Entity;
import com.dortaza.weism.data.db.DBStorable;
import com.dortaza.weism.data.smth.SmthHelper;

public class Mail extends BaseContentItem implements DBStorable, ContentInterfaces.ForwardMailable, ContentInterfaces.Forwardable {
    private static final String TAG = Mail.class.getName();
    private static final int CACHE_SIZE = 50;

    public static class Cache extends LruCache<String, Mail>{
        public Cache(int maxSize) {
            super(maxSize);
        }
    }

    /**
     * Created lazily by getGlobalCache with double-checked locking; volatile makes the built cache
     * visible to other threads.
     */
    private static volatile Cache mGlobalCache;

    public static Cache getGlobalCache(){
        if(mGlobalCache == null ){
            synchronized (Mail.class){
                if( mGlobalCache == null){
                    mGlobalCache = new Cache(CACHE_SIZE);
                }
            }
        }
        return mGlobalCache;
    }

    /**
     * Example: box "inbox", time 100 and user "Bob" give "inbox_100_bob", so the sender's letter
     * case never splits entries; the id is not part of the key.
     */
    private static String key(Mail mail){
        return mail.box()+"_"+mail.time()+"_"+mail.user().toLowerCase();
    }

    public static Mail getMail(Mail mail){
        return getGlobalCache().get(key(mail));
    }

    /**
     * Returns the instance callers should keep: the new mail when unseen, otherwise the cached one
     * after update(temp), so holders of the old reference see the new data.
     */
    public static Mail addMail(Mail temp){
        Mail mail;
        Mail old = getMail(temp);
        if(old == null){
            getGlobalCache().put(key(temp), temp);
            mail = temp;
        } else {
            mail = old;
            mail.update(temp);
        }
        return mail;
    }

    public Mail(String box, String id, String user, String title, long time) {
        super(box, id, user, title, time);
    }

    @Override
    public String getTitleInRefer(){
        // A null title stays null, a title already starting with "Re: " is kept, and any other
        // title is wrapped by the refer format resource.
        return title() == null ? title() : title().startsWith("Re: ") ? title() : App.getCurrentApplication().getString(R.string.title_refer_format,title());
    }

    @Override
    protected long fetch(final int tag) {
        return SmthHelper.getInstance().getMail(box(), id(), new SmthHelper.SmthMailListener() {
            @Override
            public void onGetMailDone(long seq, Status status, Entity entity) {
                if (status == Status.STATUS_OK) {
                    setEntity(entity);
                } else if(status == Status.STATUS_NOT_EXISTS) {
                    status = Status.STATUS_OK;
                    setEntity(new Entity(R.string.error_post_not_exist));
                }
                onFetch(seq, status, Mail.this);
            }
        });
    }

    @Override
    public String getTitleInForward() {
        return App.getCurrentApplication().getString(R.string.title_forward_format, title());
    }

    @Override
    public String getContentInForward() {
        return getContentForForward(false);
    }

    private String getContentForForward(boolean isPrivately) {
        StringBuilder content = new StringBuilder();
        // The header line names the current user, and its wording differs between a private
        // forward by mail and a public forward.
        if(isPrivately)
            content.append(String.format("【以下内容由 %s 转寄于本站个人信箱】\n",
                    App.getCurrentApplication().getPreferences().getUsername()));
        else
            content.append(String.format("【以下文字转载自 %s 的信箱】\n",
                    App.getCurrentApplication().getPreferences().getUsername()));
        if(entity() != null)
            entity().provideForwardableContent(content);
        return content.toString();
    }

    @Override
    public String getTitleInForwardMail() {
        return title() + "(转寄)";
    }

    @Override
    public String getContentInForwardMail() {
        return getContentForForward(true);
    }



    @Override
    public boolean doSetRead(ActionListener listener){
        return super.doSetRead(listener);
    }

    @Override
    public boolean isReplyable() {
        // Replying needs level() of at least 3.
        return level() >= 3;
    }

    @Override
    protected void updateUnLeveled(StagingObject fresh_) {
        super.updateUnLeveled(fresh_);
        Mail fresh = (Mail) fresh_;
        // The id is copied because MailBox.delete renumbers ids, so a fresh copy of the same
        // cached mail can carry a different id.
        setID(fresh.id());
    }
}
