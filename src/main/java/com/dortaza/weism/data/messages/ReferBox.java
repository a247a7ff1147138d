/*
 * Pages the at, reply and like notification boxes from the server: append moves to the next page
 * and prepend to the previous one, unlike the mail and message boxes, which always reload page 1.
 * Marking all read sends one request with the id "all" and, on success, clears the unread flag of
 * every loaded item. A local delete renumbers ids the same way MailBox does.
 */
package com.dortaza.weism.data.messages;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.BaseInfoBox;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.InfoBox;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;
import com.dortaza.weism.data.smth.SmthHelper;

import java.util.List;

public class ReferBox extends BaseInfoBox<Refer> {

    public static final String BOX_AT = "at";
    public static final String BOX_REPLY = "reply";
    public static final String BOX_LIKE = "like";

    public static final int PAGE_FIRST = 1;

    private static final int PAGE_SIZE = 20;

    public ReferBox(String id, String owner) {
        super(Box.Type.TYPE_REFER, id, owner, PAGE_FIRST);
    }

    @Override
    public boolean readAll(final InfoBox.ActionListener listener){
        PostItem item = new PostItem();
        item.sendType = SendManager.PostType.REFER;
        // One request with the id "all" covers the whole box, so no per-item requests are sent.
        item.id = "all";
        item.box =  boxId();
        item.action = SendManager.PostAction.READ;
        return SendManager.getInstance().execute(item, new SmthHelper.SmthActionListener() {
            @Override
            public void onActionDone(long seq, Status status, int tag) {
                if(status == Status.STATUS_OK){
                    // Only items already in the list are updated here.
                    for (Refer refer : list())
                        refer.setUnread(false);
                }
                listener.onSetReadAllDone(status, ReferBox.this);
            }
        });
    }

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    @Override
    public long append() {
        int page = next();
        return InfoBoxManager.getInstance().getRefers(boxId(), page, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> items) {
                if (status == Status.STATUS_OK) {
                    append((List<Refer>) items, page);
                }
                onAppend(seq, status);
            }
        });
    }

    @Override
    public long prepend() {
        // Uses prev() rather than a fixed first page.
        int page = prev();
        return InfoBoxManager.getInstance().getRefers(boxId(), page, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> items) {
                if (status == Status.STATUS_OK) {
                    prepend((List<Refer>) items, page);
                }
                onPrepend(seq, status);
            }
        });
    }

    @Override
    public boolean isCompact() {
        // The box is compact when the preference to preload refers is off.
        return !App.preferences().getPreloadRefer();
    }

    @Override
    public int getDisplayIcon(boolean isLight) {
        return isLight ? R.drawable.ic_action_about : R.drawable.ic_action_about_dark;
    }

    @Override
    public boolean delete(Refer refer) {
        boolean done = list().remove(refer);
        // Same renumbering as MailBox.delete: ids from the front down to the removed one drop by
        // one, stopping at the first smaller id. Example: ids 5, 4, 3 with 4 deleted become 4, 3.
        int deleted = Integer.valueOf(refer.id());
        for (Refer temp: list()){
            int current = Integer.valueOf(temp.id());
            if(current < deleted)
                break;
            temp.setID(String.valueOf(current-1));
        }
        return done;
    }
}
