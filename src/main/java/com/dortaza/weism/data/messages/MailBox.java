/*
 * Pages the user's mail folders from the server and routes every loaded mail through the Mail
 * cache, so each list entry is the shared instance. Loading more calls append with the next page,
 * refreshing always reloads page 1, and a local delete renumbers the ids of the mails listed
 * before the removed one.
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
import com.dortaza.weism.data.smth.SmthHelper;

import java.util.ArrayList;
import java.util.List;

public class MailBox extends BaseInfoBox<Mail> {

    public static final String BOX_INBOX = "inbox";
    public static final String BOX_OUTBOX = "outbox";
    public static final String BOX_DELETED = "deleted";

    public static final int PAGE_REFRESH = 1;
    public static final int PAGE_FIRST = 1;
    private static final int PAGE_SIZE = 20;

    public MailBox(String id, String owner) {
        super(Box.Type.TYPE_MAIL, id, owner, PAGE_REFRESH);
    }

    /**
     * A null list stays null; otherwise each mail is swapped for its cached instance by
     * Mail.addMail.
     */
    protected List<Mail> processItems(List<Mail> items){
        List<Mail> result = null;
        if(items != null){
            result = new ArrayList<>();
            for (Mail mail: items)
                result.add(Mail.addMail(mail));
        }
        return result;
    }

    // infobox
    @Override
    public long append() {
        // The page is taken before the request, so the callback appends under the page that was
        // asked for.
        int page = next();
        return InfoBoxManager.getInstance().getMails(boxId(), page, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> items) {
                if (status == Status.STATUS_OK) {
                    append(processItems((List<Mail>) items), page);
                }
                onAppend(seq, status);
            }
        });
    }

    @Override
    public long prepend() {
        return InfoBoxManager.getInstance().getMails(boxId(), PAGE_FIRST, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> items) {
                if (status == Status.STATUS_OK) {
                    prepend(processItems((List<Mail>) items), PAGE_FIRST);
                }
                onPrepend(seq, status);
            }
        });
    }

    @Override
    public boolean readAll(InfoBox.ActionListener listener) {
        // Marking all read is not offered for mail; false is returned and no request is sent.
        return false;
    }

    @Override
    public int getDisplayIcon(boolean isLight) {
        return isLight ? R.drawable.ic_action_email : R.drawable.ic_action_email_dark;
    }

    @Override
    public boolean delete(Mail mail) {
        boolean done = list().remove(mail);
        // Ids are numbers in descending order: each mail from the front down to the removed id
        // drops by one, and the loop stops at the first smaller id. Example: ids 12, 11, 10, 9
        // with 10 deleted become 11, 10, 9. A non-numeric id throws NumberFormatException.
        int deleted = Integer.valueOf(mail.id());
        for (Mail temp: list()){
            int current = Integer.valueOf(temp.id());
            if(current < deleted)
                break;
            temp.setID(String.valueOf(current-1));
        }
        return done;
    }
    // infobox

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    @Override
    public boolean isCompact() {
        // The box is compact when the preference to preload mail is off.
        return !App.preferences().getPreloadMail();
    }
}
