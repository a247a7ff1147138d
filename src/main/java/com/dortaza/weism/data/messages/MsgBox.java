/*
 * Pages the short-message box from the server: append loads the next page and prepend always
 * reloads page 1, each passing the received list to the base box unchanged.
 */
package com.dortaza.weism.data.messages;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.BaseInfoBox;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.InfoBox;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.smth.SmthHelper;

import java.util.List;

public class MsgBox extends BaseInfoBox<Msg> {

    public static final String BOX_INBOX = "msg";

    public static final int PAGE_FIRST = 1;
    private static final int PAGE_SIZE = 20;

    public MsgBox(String id, String owner) {
        // The base box starts at page 1.
        super(Box.Type.TYPE_MSG, id, owner, PAGE_FIRST);
    }
    // infobox
    @Override
    public long append() {
        // Read before the request so the callback stores the items under the requested page.
        int page = next();
        return InfoBoxManager.getInstance().getMsgs(boxId(), page, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> items) {
                if (status == Status.STATUS_OK) {
                    append((List<Msg>) items, page);
                }
                // onAppend runs for every status, so waiting callers also learn of failures.
                onAppend(seq, status);
            }
        });
    }

    @Override
    public long prepend() {
        return InfoBoxManager.getInstance().getMsgs(boxId(), PAGE_FIRST, new SmthHelper.SmthBoxListener() {
            @Override
            public void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> items) {
                if (status == Status.STATUS_OK) {
                    // A refresh replaces the front with the first page instead of stepping to a
                    // previous page.
                    prepend((List<Msg>) items, PAGE_FIRST);
                }
                onPrepend(seq, status);
            }
        });
    }

    @Override
    public boolean readAll(InfoBox.ActionListener listener) {
        // There is no read-all for messages; false is returned without a request.
        return false;
    }

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    @Override
    public int getDisplayIcon(boolean isLight) {
        return isLight ? R.drawable.ic_action_chat : R.drawable.ic_action_chat_dark;
    }
    // infobox
}
