/*
 * Keeps the current user's outgoing drafts and sends them through background tasks. send splits
 * the recipient list, saves one draft copy per recipient to the database and to an in-memory list,
 * and queues one PostTask each on BackgroundService. Each task's execute blocks until
 * SendManager.execute reports back through a SmthActionListener; showAfterExecute then drops the
 * draft on success or marks it FAILED with a message. execute uploads any pending images first,
 * then picks a request builder by send type and action, and each builder hands a URL and form
 * fields to SmthHelper.simpleAction. The single shared instance loads the draft list from the
 * database when the first watcher registers, and tells weakly held watchers about changes.
 */
package com.dortaza.weism.data.smth;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.LoginActivity;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.db.DBHelper;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SmthHelper.SmthActionListener;
import com.dortaza.weism.data.smth.SmthHelper.SmthUploadListener;
import com.dortaza.weism.data.smth.SmthHelper.UploadResult;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.image.convertor.ImageUtils;
import com.dortaza.weism.net.HttpWorker;
import com.dortaza.weism.service.BackgroundService;
import com.dortaza.weism.util.StringUtils;
import com.dortaza.weism.util.Time;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.dortaza.weism.data.smth.SmthHelper.getFormatUrl;
import static com.dortaza.weism.data.smth.SmthHelper.getWWWFormatUrl;

public class SendManager {
    private final static String TAG = SendManager.class.getCanonicalName();
    /**
     * Created eagerly when the class loads; the constructor reads the app's database helper, so
     * the application must exist by then.
     */
    private static SendManager sInstance = new SendManager();
    /**
     * A string resource id used as the notification id, so the before and after notifications of
     * every PostTask share one id and tag.
     */
    private static final int ID = R.string.send_title;
    public final static String DELIMITER = ",";
    /**
     * In-memory drafts, holding only items owned by the current user; watchers get this live list,
     * not a copy.
     */
    private List<PostItem> mItems;
    /**
     * Weak references, so a registered watcher that is not released elsewhere can still be
     * collected; dead entries are pruned during notification.
     */
    private List<WeakReference<PostItemsWatcher>> mWatchers;
    private DBHelper mDBHelper;
    /**
     * Set on the first addWatcher call, which loads mItems from the database.
     */
    private boolean mInited;

    /**
     * Interval handed to BackgroundService.post between queued tasks; the shorter FORWARD_INTERVAL
     * is used only for forwards to more than one recipient.
     */
    private static final int POST_INTERVAL = 6200;
    private static final int FORWARD_INTERVAL = 500;

    /**
     * Parses a comma-separated recipient string into ids, keeping only the text before the first
     * space of each entry. Example: "alice (Alice), bob" gives ["alice", "bob"]; empty entries
     * such as those from ",," are dropped, and null input returns null.
     */
    private List<String> format(String list) {
        if (list == null)
            return null;
        String[] items = list.split(DELIMITER);
        List<String> recipients = new ArrayList<>();
        for (String item : items) {
            item = StringUtils.strip(item);
            String[] name = item.split(" ", 2);
            if (name[0].length() > 0)
                recipients.add(name[0]);
        }
        return recipients;
    }

    /**
     * Inverse of the parser: joins ids with DELIMITER, so ["alice", "bob"] becomes "alice,bob".
     */
    public static String format(List<String> items) {
        return StringUtils.join(DELIMITER, items);
    }

    /**
     * One queued send of a single-recipient PostItem, run by BackgroundService and stored through
     * Parcelable.
     */
    public static class PostTask implements BackgroundService.Task {
        public PostItem item;

        /**
         * String resource for the failure text; execute sets it from the result status and
         * showAfterExecute reads it after a failure.
         */
        private int mFailMsg;

        @Override
        public void prepareSave() {
        }

        public PostTask(PostItem item, String username) {
            this.item = item;
            mFailMsg = R.string.error_send_unknown;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in the Parcel constructor: the item
            // first, then the failure message id.
            dest.writeParcelable(item, flags);
            dest.writeInt(mFailMsg);
        }

        public static final Parcelable.Creator<PostTask> CREATOR = new Parcelable.Creator<PostTask>() {
            public PostTask createFromParcel(Parcel in) {
                return new PostTask(in);
            }

            public PostTask[] newArray(int size) {
                return new PostTask[size];
            }
        };

        public PostTask(Parcel in) {
            item = in.readParcelable(PostItem.class.getClassLoader());
            mFailMsg = in.readInt();
        }

        @Override
        public void prepareExecute(BackgroundService service, NotificationCompat.Builder builder) {
            Resources res = service.getResources();
            Intent resultIntent = new Intent(service, LoginActivity.class);

            builder.setContentTitle(res.getString(R.string.send_title))
                    .setContentIntent(
                            PendingIntent.getActivity(service, 0, resultIntent,
                                    0))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(true);
        }

        /**
         * Cuts the title to its first 10 characters before inserting it into the resource format
         * string. Example: "Weekly meeting notes" becomes "Weekly mee".
         */
        static String formatTitle(Resources res, int id, String title) {
            int maxTitle = 10;
            if (title.length() > maxTitle)
                title = title.substring(0, maxTitle);
            return String.format(res.getString(id), title);
        }

        @Override
        public BackgroundService.NotificationInfo
        showBeforeExecute(BackgroundService service, NotificationCompat.Builder builder) {
            BackgroundService.NotificationInfo result =
                    new BackgroundService.NotificationInfo();
            Resources res = service.getResources();
            result.id = ID;
            // The "sending" notification gets timeout 0, while the result notification in
            // showAfterExecute uses 500.
            result.timeout = 0;
            result.tag = TAG;

            String title = item.title;

            result.notification = builder
                    .setContentText(formatTitle(res, R.string.send_sending, title))
                    .setTicker(formatTitle(res, R.string.send_sending, title))
                    .setSmallIcon(R.drawable.send_sending)
                    .build();
            return result;
        }

        /**
         * Turns the asynchronous action into a blocking call and returns whether the server
         * reported STATUS_OK.
         */
        @Override
        public boolean execute() {
            // A one-element array lets the anonymous listener write the result, and it also serves
            // as the lock and wait object.
            final boolean[] results = {false};
            // The lock is taken before the action starts, so a listener running on another thread
            // blocks at its own synchronized block until wait releases the lock, and its notify
            // cannot come before the wait.
            synchronized (results) {
                SendManager.getInstance().execute(item,
                        new SmthActionListener() {

                            @Override
                            public void onActionDone(long seq, Status result, int post) {
                                boolean ok = false;
                                if (result == Status.STATUS_OK) {
                                    ok = true;
                                } else {
                                    // Maps known failure statuses to user-facing messages; any
                                    // other non-OK status keeps the generic unknown-error text.
                                    if (result == Status.STATUS_MAILBOX_FAILED) {
                                        mFailMsg = R.string.error_send_mailbox_failed;
                                    } else if (result == Status.STATUS_MSG_TO_SELF) {
                                        mFailMsg = R.string.error_send_msg_to_self;
                                    } else if (result == Status.STATUS_VALIDATION) {
                                        mFailMsg = R.string.error_send_validation;
                                    } else if (result == Status.STATUS_NETWORK_ERR) {
                                        mFailMsg = R.string.error_send_net;
                                    } else {
                                        mFailMsg = R.string.error_send_unknown;
                                    }
                                    ok = false;
                                }
                                synchronized (results) {
                                    results[0] = ok;
                                    results.notify();
                                }
                            }
                        });
                try {
                    // Releases the lock and sleeps until the listener calls notify; if
                    // interrupted, the method goes on and returns whatever results[0] holds, false
                    // by default.
                    results.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return results[0];
        }

        @Override
        public BackgroundService.NotificationInfo
        showAfterExecute(BackgroundService service, NotificationCompat.Builder builder, boolean ok) {
            BackgroundService.NotificationInfo result =
                    new BackgroundService.NotificationInfo();
            Resources res = service.getResources();
            result.id = ID;
            result.timeout = 500;
            result.tag = TAG;

            String title = item.title;

            if (ok) {
                String text = formatTitle(res, R.string.send_sent, title);
                result.notification = builder
                        .setContentText(text)
                        .setTicker(text)
                        .setSmallIcon(R.drawable.send_sent)
                        .build();
                // On success the per-recipient draft is removed from the database and the list.
                SendManager.getInstance().onItemSent(item);
            } else {
                String text = formatTitle(res, R.string.send_failed, title);
                result.notification = builder
                        .setContentText(text)
                        .setTicker(text)
                        .setSmallIcon(R.drawable.send_failed)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .build();
                // mFailMsg was set by execute's listener before this runs, so the message matches
                // the status the server returned.
                SendManager.getInstance().onItemFail(item, res.getString(mFailMsg));
            }
            return result;
        }
    }

    /**
     * Receives either the whole draft list or one changed draft; which one is chosen by save, send
     * and the other mutating methods.
     */
    public interface PostItemsWatcher {
        void onItemsChanged(List<PostItem> items);

        void onItemChanged(PostItem item);
    }

    public static SendManager getInstance() {
        return sInstance;
    }

    private SendManager() {
        mItems = new ArrayList<>();
        mWatchers = new ArrayList<>();
        mDBHelper = App.getCurrentApplication().getDB();
    }

    /**
     * removeWatcher runs first so the same watcher is never registered twice. The first
     * registration loads drafts and notifies every watcher whatever callback is; later ones get
     * the list only when callback is true.
     */
    public void addWatcher(PostItemsWatcher watcher, boolean callback) {
        removeWatcher(watcher);
        mWatchers.add(new WeakReference<>(watcher));
        if (!mInited) {
            load();
            mInited = true;

            notifyWatchers();
        } else {
            if (callback)
                notifyWatcher(watcher);
        }
    }

    public void remove(PostItem item) {
        if (removeItem(item))
            notifyWatchers();
    }

    public void clear() {
        boolean changed = false;
        // Iterates over a copy, because removeItem deletes from mItems and would otherwise break
        // the loop.
        List<PostItem> items = new ArrayList<>(mItems);
        for (PostItem item : items) {
            if (removeItem(item))
                changed = true;
        }
        if (changed)
            notifyWatchers();
    }

    /**
     * A newly added draft changes the list's size, so watchers get the whole list; an updated
     * existing draft, or one owned by another user, gets an item-level notification.
     */
    public void save(PostItem item) {
        if (addItem(item))
            notifyWatchers(item);
        else
            notifyWatchers();
    }

    private void load() {
        mItems.clear();
        // Only drafts of the current user's unique id are loaded, which matches the owner filter
        // in addItem.
        mItems.addAll(mDBHelper.getDrafts(UserManager.getInstance()
                .getCurrentUserUniqueId()));
    }

    /**
     * Drafts match by database id alone, so two distinct items that share a dbid are treated as
     * one.
     */
    private boolean equals(PostItem first, PostItem second) {
        return first.dbid == second.dbid;
    }

    private boolean removeItem(PostItem item) {
        PostItem old = find(item);
        if (old != null) {
            // The database delete uses the caller's item, while the in-memory delete uses the
            // stored instance that find returned, since the list may hold a different object with
            // the same dbid.
            mDBHelper.removeDraft(item);
            mItems.remove(old);
            return true;
        } else {
            return false;
        }
    }

    // Returns false only when the item was newly added to the in-memory list
    private boolean addItem(PostItem item) {
        boolean first = true;

        String username = UserManager.getInstance().getCurrentUserUniqueId();
        // Each save stamps the current time and fills an empty owner with the current user before
        // writing to the database.
        item.time = Time.now();
        if (item.owner == null)
            item.owner = username;
        mDBHelper.addDraft(item);

        // Drafts of another owner are written to the database but kept out of mItems, so they
        // return true as if updated.
        if (item.owner.equals(username)) {
            PostItem old = find(item);
            if (old != null) {
                // An existing entry is updated in place, so watchers that hold references to list
                // objects see the new values.
                old.copy(item);
                first = true;
            } else {
                mItems.add(item);
                first = false;
            }
        }
        return first;
    }

    private void onItemSent(PostItem item) {
        if (removeItem(item))
            notifyWatchers();
    }

    /**
     * Saves the failed copy again with FAILED status and the message, so it stays in the draft
     * list for the user to see. Watchers hear about it only when the copy was already in the list.
     */
    private void onItemFail(PostItem item, String msg) {
        item.msg = msg;
        item.status = PostStatus.FAILED;
        if (addItem(item))
            notifyWatchers(item);
    }

    private PostItem find(PostItem item) {
        for (PostItem i : mItems) {
            if (equals(item, i))
                return i;
        }
        return null;
    }

    public static enum PostStatus {
        SENDING, FAILED
    }

    public void removeWatcher(PostItemsWatcher watcher) {
        // Walks backwards so removing index i does not shift entries that have not been checked
        // yet.
        for (int i = mWatchers.size() - 1; i >= 0; --i) {
            if (mWatchers.get(i).get() == watcher)
                mWatchers.remove(i);
        }
    }

    public void notifyWatcher(PostItemsWatcher watcher) {
        watcher.onItemsChanged(mItems);
    }

    public void notifyWatchers() {
        // Dead references are gathered and removed after the loop, since removing during a
        // for-each over mWatchers would throw ConcurrentModificationException.
        List<WeakReference<PostItemsWatcher>> needDelete = new ArrayList<>();
        for (WeakReference<PostItemsWatcher> weak : mWatchers) {
            PostItemsWatcher watcher = weak.get();
            if (watcher != null)
                watcher.onItemsChanged(mItems);
            else
                needDelete.add(weak);
        }

        for (WeakReference<PostItemsWatcher> del : needDelete)
            mWatchers.remove(del);
    }

    public void notifyWatcher(PostItemsWatcher watcher, PostItem item) {
        watcher.onItemChanged(item);
    }

    public void notifyWatchers(PostItem item) {
        List<WeakReference<PostItemsWatcher>> needDelete = new ArrayList<>();
        for (WeakReference<PostItemsWatcher> weak : mWatchers) {
            PostItemsWatcher watcher = weak.get();
            if (watcher != null)
                watcher.onItemChanged(item);
            else
                needDelete.add(weak);
        }

        for (WeakReference<PostItemsWatcher> del : needDelete)
            mWatchers.remove(del);
    }

    /**
     * Returns STATUS_UNSUPPORTED_ARGS when no recipient can be parsed, otherwise queues the tasks
     * and returns STATUS_OK before any request has run.
     */
    public Status send(Context context, PostItem item) {
        List<String> recipients = format(item.recipients);
        if (recipients == null || recipients.size() == 0)
            return Status.STATUS_UNSUPPORTED_ARGS;
        // With more than one recipient, each copy becomes its own draft, and the original is
        // removed afterwards.
        boolean big = recipients.size() > 1;

        boolean update = false;
        ArrayList<BackgroundService.Task> tasks = new ArrayList<>();
        for (String to : recipients) {
            PostItem copy = PostItem.clone(item);
            copy.recipients = to;
            copy.status = PostStatus.SENDING;
            if (big) {
                // Resetting dbid keeps the copies from being matched to the original draft's dbid
                // by find.
                copy.dbid = -1;
            }
            // update becomes true as soon as any copy is newly added to mItems.
            if (!addItem(copy))
                update = true;
            PostTask task = new PostTask(copy, App.getCurrentApplication()
                    .getPreferences().getUsername());
            tasks.add(task);
        }

        if (recipients.size() > 1)
            remove(item);

        // Example: one recipient whose draft already existed keeps update false and gets an
        // item-level notification; three recipients, or a new single draft, get a full-list
        // notification.
        if (!update && recipients.size() == 1)
            notifyWatchers(item);
        else if (recipients.size() != 0)
            notifyWatchers();
        // Example: forwarding to three recipients queues three tasks at FORWARD_INTERVAL;
        // composing to three uses POST_INTERVAL.
        BackgroundService
                .post(context, tasks, 0,
                        (recipients.size() > 1 && item.action == PostAction.FORWARD)
                                ? FORWARD_INTERVAL
                                : POST_INTERVAL);
        return Status.STATUS_OK;
    }

    public enum PostAction {
        COMPOSE, FORWARD, MODIFY, DELETE, READ,
    }

    public enum PostType {
        POST, MAIL, MSG, REFER, THREAD
    }

    /**
     * A POST source without an id has nothing to forward, so it is switched to COMPOSE and sent as
     * new mail. Otherwise the forward endpoint and the field that names the target depend on the
     * source type: "to" for messages, "target" for posts and threads, "id" for mail.
     */
    boolean forwardMail(PostItem item, SmthActionListener listener) {
        if (item.sourceType == PostType.POST && item.id == null) {
            item.action = PostAction.COMPOSE;
            return sendMail(item, listener);
        } else {
            String path = null;
            Map<String, String> params = new HashMap<>();
            HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
            switch (item.sourceType) {
                case MSG:
                    path = getWWWFormatUrl("%s/%s/ajax_forward.json", "/msg", item.id);
                    params.put("to", item.recipients);
                    break;
                case POST:
                case THREAD:
                    path = getWWWFormatUrl("%s/%s/ajax_forward/%s.json",
                            "/article", item.box, item.id);
                    params.put("target", item.recipients);
                    // Forwarding a THREAD source reuses the article endpoint and adds threads=on.
                    if (item.sourceType == PostType.THREAD)
                        params.put("threads", "on");
                    // A target containing "@" gets noansi=on as well.
                    if (item.recipients.contains("@"))
                        params.put("noansi", "on");
                    break;
                case MAIL:
                    path = getWWWFormatUrl("%s/%s/ajax_forward/%s.json",
                            "/mail", item.box, item.id);
                    params.put("id", item.recipients);
                    break;
            }
            return handle(path, params, httpArgs, listener);
        }
    }

    /**
     * Builds the page-style send request: MAIL with an id uses the box and id path, MAIL without
     * one uses the plain send path, and POST puts the recipients and item id in the path. Every
     * case sends title, signed content and recipients as id.
     */
    boolean sendMail(PostItem item, SmthActionListener listener) {
        String path = null;
        Map<String, String> params = new HashMap<>();
        HttpWorker.Args httpArgs = null;
        switch (item.sourceType) {
            case MSG:
                httpArgs = HttpWorker.Args.jsonArgs();
                break;
            case MAIL:
                if (item.id != null)
                    path = getFormatUrl("/mail/%s/send/%s", item.box, item.id);
                else
                    path = getFormatUrl("/mail/send");
                break;
            case POST:
                path = getFormatUrl("/mail/%s/send/%s",
                        item.recipients, item.id);
                break;
        }
        // backup=on is added only when the save-mail preference is set.
        if (App.preferences().getSaveMail()) {
            params.put("backup", "on");
        }
        params.put("title", item.title);
        params.put("content", processContent(item.content, PostType.MAIL));
        params.put("id", item.recipients);
        return handle(path, params, httpArgs, listener);
    }

    /**
     * JSON variant of sendMail. Mail without an id and mail that starts from a post both use the
     * literal box segment "NULL" with an empty num.
     */
    boolean sendMail2(PostItem item, SmthActionListener listener) {
        String path = null;
        Map<String, String> params = new HashMap<>();
        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        switch (item.sourceType) {
            case MSG:
                break;
            case MAIL:
                if (item.id != null) {
                    path = getWWWFormatUrl("%s/%s/ajax_send.json", "/mail", item.box);
                    params.put("num", item.id);
                } else {
                    path = getWWWFormatUrl("%s/%s/ajax_send.json", "/mail", "NULL");
                    params.put("num", "");
                }
                break;
            case POST:
                path = getWWWFormatUrl("%s/%s/ajax_send.json", "/mail", "NULL");
                params.put("num", "");
                break;
        }
        if (App.preferences().getSaveMail()) {
            params.put("backup", "on");
        }
        params.put("title", item.title);
        params.put("content", processContent(item.content, PostType.MAIL));
        params.put("id", item.recipients);
        return handle(path, params, httpArgs, listener);
    }

    boolean deleteMail(PostItem item, SmthActionListener listener) {
        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        Map<String, String> params = new HashMap<>();
        // The mail to delete is selected by a form field named "m_" plus its id, set to "on".
        params.put("m_" + item.id, "on");
        String path = getWWWFormatUrl("/mail/%s/ajax_delete.json", item.box);
        return handle(path, params, httpArgs, listener);
    }

    boolean readMail(PostItem item, SmthActionListener listener) {
        String path = getWWWFormatUrl("/refer/%s/ajax_read.json", item.box);
        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        Map<String, String> params = new HashMap<>();
        params.put("index", item.id);
        return handle(path, params, httpArgs, listener);
    }

    /**
     * Clears item.id on the caller's object, so sendPost takes the new-post path on the recipients
     * board.
     */
    boolean forwardPost(PostItem item, SmthActionListener listener) {
        item.id = null;
        return sendPost(item, listener);
    }

    /**
     * MODIFY builds the edit path; otherwise an empty id gives the plain post path and a present
     * id adds it to the path. Example: recipients "Test" with id "42" gives
     * "/article/Test/post/42". No JSON args are passed here, unlike the ajax builders.
     */
    boolean sendPost(PostItem item, SmthActionListener listener) {
        boolean create = item.action != PostAction.MODIFY;
        Map<String, String> params = new HashMap<>();
        params.put("subject", item.title);
        params.put("content", processContent(item.content, PostType.POST));
        String path;
        if (!create)
            path = getFormatUrl("/article/%s/edit/%s",
                    item.recipients, item.id);
        else if (TextUtils.isEmpty(item.id))
            path = getFormatUrl("/article/%s/post", item.recipients);
        else
            path = getFormatUrl("/article/%s/post/%s",
                    item.recipients, item.id);
        return handle(path, params, null, listener);
    }

    boolean sendPost2(PostItem item, SmthActionListener listener) {
        boolean create = item.action != PostAction.MODIFY;

        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        Map<String, String> params = new HashMap<>();
        params.put("subject", item.title);
        params.put("content", processContent(item.content, PostType.POST));

        String path;
        if (!create) {
            path = getWWWFormatUrl("%s/%s/ajax_edit/%s.json",
                    "/article", item.recipients, item.id);
        } else {
            path = getWWWFormatUrl("%s/%s/ajax_post.json",
                    "/article", item.recipients);
            // A missing or empty id is sent as "0".
            if (item.id != null && !item.id.equals(""))
                params.put("id", item.id);
            else
                params.put("id", "0");
        }
        return handle(path, params, httpArgs, listener);
    }

    boolean deletePost(PostItem item, SmthActionListener listener) {
        String path = getWWWFormatUrl("%s/%s/ajax_delete/%s.json",
                "/article", item.box, item.id);
        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        return handle(path, new HashMap<String, String>(), httpArgs, listener);
    }

    boolean forwardMessage(PostItem item, SmthActionListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("to", item.recipients);
        String path = getWWWFormatUrl("/msg/%s/ajax_forward.json", item.id);
        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        return handle(path, params, httpArgs, listener);
    }

    boolean sendMessage(PostItem item, SmthActionListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("content", item.content);
        // The signed content is stored last, so it is the value sent.
        params.put("content", processContent(item.content, PostType.MSG));
        String path = getWWWFormatUrl("/msg/%s/ajax_send.json", item.recipients);
        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        return handle(path, params, httpArgs, listener);
    }

    boolean deleteMessage(PostItem item, SmthActionListener listener) {
        String path = getWWWFormatUrl("/msg/%s/ajax_remove.json", item.id);
        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        return handle(path, new HashMap<String, String>(), httpArgs, listener);
    }

    boolean deleteMessageAtt(PostItem item, SmthActionListener listener) {
        // The attachment name goes in the query string, and the form body is empty.
        String path = getWWWFormatUrl("/att/msg/ajax_delete.json?name=%s", item.id);
        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        return handle(path, new HashMap<String, String>(), httpArgs, listener);
    }

    boolean deleteRefer(PostItem item, SmthActionListener listener) {
        String path = getWWWFormatUrl("/refer/%s/ajax_delete.json", item.box);
        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        Map<String, String> params = new HashMap<>();
        params.put("m_" + item.id, "on");
        return handle(path, params, httpArgs, listener);
    }

    boolean readRefer(PostItem item, SmthActionListener listener) {
        String path = getWWWFormatUrl("/refer/%s/ajax_read.json", item.box);
        HttpWorker.Args httpArgs = HttpWorker.Args.jsonArgs();
        Map<String, String> params = new HashMap<>();
        params.put("index", item.id);
        return handle(path, params, httpArgs, listener);
    }

    /**
     * Always reports success without sending a request.
     */
    boolean recommend() {
        return true;
    }

    // Uploads pending images one at a time, re-running execute after each upload
    public boolean handleUpload(final PostItem item, final SmthActionListener listener) {
        // Uploads run only for COMPOSE actions whose send type is POST or MSG and that still have
        // images left at imageIdx. Message images upload to the "msg" box, post images to the
        // board name in lower case.
        if (item.imageIdx < item.images.size() && item.action == PostAction.COMPOSE
                && (item.sendType == PostType.POST || item.sendType == PostType.MSG)) {
            Image image = item.images.get(item.imageIdx);
            String box = item.sendType == PostType.MSG ? "msg" : item.recipients.toLowerCase();
            String path = getUploadingPath(image);
            SmthHelper.getInstance().uploadAttachment(box, path, new SmthUploadListener
                    () {

                @Override
                public void onUploadDone(long task, Status ret, UploadResult result) {
                    if (ret == Status.STATUS_OK) {
                        // Advancing imageIdx before calling execute again makes the next pass
                        // upload the following image. Example with two images: upload 0, then 1,
                        // then imageIdx is 2 and execute goes on to send the item.
                        ++item.imageIdx;
                        SendManager.getInstance().execute(item, listener);
                    } else {
                        // On failure the upload status goes to the listener with post 0, and the
                        // item is not sent.
                        listener.onActionDone(task, ret, 0);
                    }
                }
            });
            // Returning true tells execute that an upload is in flight and it must not send yet.
            return true;
        }
        return false;
    }

    private String getUploadingPath(Image image) {
        // strip the "file://" prefix
        String path = image.url.substring(7);
        File file = new File(path);
        long maxsize = App.getCurrentApplication().getPreferences().getAttachmentPicFileSize();
        // Files at or above the attachment size preference are scaled; if scaling returns null,
        // the original path is kept.
        if (file.length() >= maxsize) {
            String scaled = ImageUtils.scale(image.url);
            if (scaled != null) {
                path = scaled;
            }
        }
        return path;
    }

    /**
     * Returns true when a request or upload has started and the listener will be called later; a
     * THREAD send type matches no case and returns false.
     */
    public boolean execute(final PostItem item, final SmthActionListener listener) {
        boolean newTask = false;
        if (handleUpload(item, listener)) {
            return true;
        }
        switch (item.sendType) {
            case MSG:
                newTask = handleMessage(item, listener);
                break;
            case MAIL:
                newTask = handleMail(item, listener);
                break;
            case REFER:
                newTask = handleRefer(item, listener);
                break;
            case POST:
                newTask = handlePost(item, listener);
                break;
        }
        return newTask;
    }

    boolean handleRefer(PostItem item, SmthActionListener listener) {
        boolean newTask = true;
        switch (item.action) {
            case READ:
                newTask = readRefer(item, listener);
                break;
            case DELETE:
                newTask = deleteRefer(item, listener);
                break;
        }
        return newTask;
    }

    boolean handleMail(PostItem item, SmthActionListener listener) {
        boolean newTask = true;
        switch (item.action) {
            case COMPOSE:
                newTask = sendMail(item, listener);
                break;
            case MODIFY:
                newTask = sendMail(item, listener);
                break;
            case READ:
                newTask = readMail(item, listener);
                break;
            case DELETE:
                newTask = deleteMail(item, listener);
                break;
            case FORWARD:
                newTask = forwardMail(item, listener);
                break;
        }
        return newTask;
    }

    boolean handlePost(PostItem item, SmthActionListener listener) {
        boolean newTask = false;
        switch (item.action) {
            case COMPOSE:
                newTask = sendPost(item, listener);
                break;
            case MODIFY:
                newTask = sendPost(item, listener);
                break;
            case DELETE:
                newTask = deletePost(item, listener);
                break;
            case FORWARD:
                newTask = forwardPost(item, listener);
                break;
        }
        return newTask;
    }

    boolean handleMessage(PostItem item, SmthActionListener listener) {
        boolean newTask = false;
        switch (item.action) {
            case COMPOSE:
                newTask = sendMessage(item, listener);
                break;
            case MODIFY:
                newTask = sendMessage(item, listener);
                break;
            case DELETE:
                newTask = deleteMessage(item, listener);
                break;
            case FORWARD:
                newTask = forwardMessage(item, listener);
                break;
        }
        return newTask;
    }

    /**
     * Every builder goes through here; async always returns true, and the result arrives only
     * through the listener.
     */
    boolean handle(String path, Map<String, String> params, HttpWorker.Args httpArgs, SmthActionListener listener) {
        boolean newTask;
        newTask = async(path, params, httpArgs, listener);
        return newTask;
    }

    boolean async(String path, Map<String, String> params,
                  HttpWorker.Args httpArgs, SmthActionListener listener) {
        SmthHelper.getInstance().simpleAction(path, params, httpArgs, listener);
        return true;
    }

    // Appends the user's signature to the content
    String processContent(String content, PostType type) {
        // When no signature is set, content is returned unchanged. Example: "hi" with signature
        // "--sig" gives "hi\n--sig", and empty content becomes just "--sig".
        String qmd = UserManager.getInstance().getQMD();
        if (qmd != null) {
            if (TextUtils.isEmpty(content))
                content = qmd;
            else
                content = content + "\n" + qmd;
        }
        return content;
    }

}
