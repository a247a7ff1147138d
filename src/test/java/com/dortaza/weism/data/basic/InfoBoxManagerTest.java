package com.dortaza.weism.data.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaza.weism.Launch;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.InfoBoxesActivity;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;
import com.dortaza.weism.fragment.InfoBoxesGridFragment;
import com.dortaza.weism.fragment.SimpleBoxFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;
import stubs.host.Start;

/**
 * Mail, refers, messages and the new-message check (jobs 39-44) from the app's start, as alice
 * (seed inbox: 欢迎加入水木社区 read, 周末聚会 from bob unread; nine unread replies, two likes,
 * unread messages from bob and carol).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoBoxManagerTest {
    private static final int INBOX = 0, REPLY = 1, LIKE = 3, MSG = 4, OUTBOX = 5, DELETED = 6;

    private final Device device = new Device();
    private Activity main;

    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    @Test
    public void readsTheMailFoldersAndAMail() {
        main = Launch.login(device, "alice", "alice123");
        ListView inbox = open(INBOX, "周末聚会");
        assertEquals(List.of("周末聚会", "欢迎加入水木社区"), titles(inbox));
        // The list preloads the mail itself (GET mail/inbox/<id>.json).
        assertTrue(await(() -> texts().contains("周六晚上一起吃饭吧？")));
        open(OUTBOX, "Re: 周末聚会");
    }

    @Test
    public void sendsMailToSeveralUsers() {
        main = Launch.login(device, "alice", "alice123");
        ListView inbox = open(INBOX, "周末聚会");
        shadowOf(main).clickMenuItem(R.id.menu_compose);
        compose("bob, alice", "开会通知", "周一上午十点");
        // One task a recipient, 6200 ms apart; a sent mail leaves the drafts.
        assertTrue(await(() -> drafts.isEmpty()));
        refresh(() -> titles(inbox).contains("开会通知"));
        ListView outbox = open(OUTBOX, "开会通知");
        assertEquals(2, titles(outbox).stream().filter("开会通知"::equals).count());
    }

    @Test
    public void repliesForwardsAndDeletesAMail() {
        main = Launch.login(device, "alice", "alice123");
        ListView inbox = open(INBOX, "周末聚会");
        menu(inbox, "周末聚会", "回信给作者");
        compose(null, null, "好的");
        menu(inbox, "周末聚会", "转寄");
        compose("alice", null, null);
        assertTrue(await(() -> drafts.isEmpty()));
        refresh(() -> titles(inbox).contains("[转寄] 周末聚会"));
        delete(inbox, "[转寄] 周末聚会");
        assertEquals(List.of("周末聚会", "欢迎加入水木社区"), titles(inbox));
        ListView outbox = open(OUTBOX, "Re: 周末聚会");
        assertEquals(2, titles(outbox).stream().filter("Re: 周末聚会"::equals).count());
    }

    @Test
    public void readsMarksAllReadAndDeletesRefers() {
        main = Launch.login(device, "alice", "alice123");
        ListView reply = open(REPLY, "Re: 泛型问题");
        // A shown refer is marked read (POST refer/reply/ajax_read.json).
        BaseContentItem first = item(reply, "Re: 泛型问题");
        assertTrue(await(() -> !first.unread()));
        assertTrue(item(reply, "Re: 测试主题 15").unread());
        shadowOf(main).clickMenuItem(R.id.menu_read_all);
        assertTrue(await(() -> "已全部标为已读".equals(ShadowToast.getTextOfLatestToast())));
        delete(reply, "Re: 内核编译问题");
        // A reload (new items) shows what the server kept: eight refers, all read.
        refresh(() -> item(reply, "Re: 泛型问题") != first);
        assertEquals(8, titles(reply).size());
        assertFalse(titles(reply).contains("Re: 内核编译问题"));
        assertFalse(item(reply, "Re: 测试主题 15").unread());
        // Likes carry their score in the title.
        open(LIKE, "[3] Hello world");
    }

    @Test
    public void sendsForwardsAndDeletesMessages() {
        main = Launch.login(device, "alice", "alice123");
        ListView msgs = open(MSG, "晚上一起吃饭");
        assertEquals(List.of("carol", "bob"), users(msgs));
        // The row's quick reply sends a message to the partner.
        row(msgs, item(msgs, "bob")).findViewById(R.id.replyTV).performClick();
        device.idle();
        View quick = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("QuickReplyFragment").getView();
        ((TextView) quick.findViewById(R.id.text1)).setText("好啊，七点见");
        send(quick.findViewById(R.id.menu_post_reply));
        menu(msgs, "bob", "转寄");
        compose("alice", null, null);
        assertTrue(await(() -> drafts.isEmpty()));
        refresh(() -> texts().contains("好啊，七点见"));
        delete(msgs, "carol");
        assertEquals(List.of("bob"), users(msgs));
        open(INBOX, "与 bob 的对话");
    }

    @Test
    public void timedCheckAtTheSettingsIntervalTurnsTheBadgeRed() {
        main = Launch.login(device, "alice", "alice123");
        TextView tab = main.findViewById(R.id.menu_info_boxes);
        int red = main.getResources().getColor(R.color.red);
        assertNotEquals(red, tab.getCurrentTextColor());
        check();
        assertEquals(red, tab.getCurrentTextColor());
        assertEquals(R.drawable.sliding_quick_infoboxes_unread,
                shadowOf(main.findViewById(R.id.sliding_quick_infoboxes).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theNewMessageNoticeSetInTheSettingsOpensTheInfoBoxes() {
        main = Launch.login(device, "alice", "alice123");
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        FragmentActivity settings = (FragmentActivity) device.follow();
        ListView list = (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("settings_new_msg_prompt".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Leaving the settings reschedules the check, which runs at once.
        device.back();
        NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(() -> shadowOf(notices).getNotification(InfoBoxManager.class.getName(), 1) != null));
        Notification notice = shadowOf(notices).getNotification(InfoBoxManager.class.getName(), 1);
        Activity boxes = device.launch(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals(InfoBoxesActivity.class, boxes.getClass());
        // It opens on the first box with unread items.
        assertTrue(await(() -> texts().contains("周六晚上一起吃饭吧？")));
    }

    @Test
    public void unreadCountsFollowTheServer() {
        main = Launch.login(device, "alice", "alice123");
        check();
        panel();
        // new_mail only says "some": shown as (*).
        assertTrue(texts(), texts().contains("收件箱(*), 回复我的(9), @我的, 赞我的(2), 短信(2), 发件箱, 废件箱"));
        // Reading the mail marks it read on the server; the app then asks for the counts again.
        open(INBOX, "周六晚上一起吃饭吧？");
        assertTrue(await(() -> InfoBoxManager.getInstance().getBoxes().get(INBOX).unreads() == 0));
        panel();
        assertTrue(texts(), texts().contains("收件箱, 回复我的(9), @我的, 赞我的(2), 短信(2), 发件箱"));
        assertTrue(InfoBoxManager.getInstance().hasNewInfos());
    }

    @Test
    public void idsAfterADeleteAreRenumberedAsTheServerDoes() {
        main = Launch.login(device, "alice", "alice123");
        ListView inbox = open(INBOX, "周末聚会");
        delete(inbox, "欢迎加入水木社区");
        // Mail ids are positions: the newer mail moves down from 1 to 0.
        assertEquals("0", item(inbox, "周末聚会").id());
        delete(inbox, "周末聚会");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        ListView deleted = open(DELETED, "周末聚会");
        assertEquals(List.of("周末聚会", "欢迎加入水木社区"), titles(deleted));
    }

    @Test
    public void guestsHaveNoInfoBoxes() {
        Activity login = Launch.start(device);
        ((CheckBox) login.findViewById(R.id.login_agreement_checkbox)).setChecked(true);
        login.findViewById(R.id.login_guest_login).performClick();
        main = device.follow();
        assertEquals(View.GONE, main.findViewById(R.id.sliding_quick_infoboxes).getVisibility());
        main.findViewById(R.id.menu_info_boxes).performClick();
        device.idle();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains("收件箱"));
    }

    /**
     * Lets the check's interval pass (settings_check_msg_intervals, 2 minutes by default): nothing
     * is asked a second before, the answer is in after it.
     */
    private void check() {
        boolean[] updated = {false};
        InfoBoxManager.InfoBoxListener listener = () -> updated[0] = true;
        InfoBoxManager.getInstance().addListener(listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        device.idle();
        assertFalse(updated[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(device.waitUntil(() -> updated[0]));
        InfoBoxManager.getInstance().removeListener(listener);
    }

    /**
     * Waits as device.waitUntil does while the main looper's clock passes too (a box shows a
     * refresh no sooner than 500 ms after it began).
     */
    private boolean await(BooleanSupplier condition) {
        return device.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    /** The drafts SendManager shows while it sends (DraftsActivity's view of them). */
    private List<PostItem> drafts;
    private final SendManager.PostItemsWatcher watcher = new SendManager.PostItemsWatcher() {
        @Override
        public void onItemsChanged(List<PostItem> items) {
            drafts = items;
        }

        @Override
        public void onItemChanged(PostItem item) {
        }
    };

    /** Fills the editor the app opened (null leaves a field as the app set it) and sends. */
    private void compose(String users, String title, String content) {
        Activity compose = device.follow();
        if (users != null) {
            ((EditText) compose.findViewById(R.id.wrUsers)).setText(users);
        }
        if (title != null) {
            ((EditText) compose.findViewById(R.id.wrTitle)).setText(title);
        }
        if (content != null) {
            ((EditText) compose.findViewById(R.id.wrContent)).setText(content);
        }
        send(compose.findViewById(R.id.wrSubmit));
    }

    /** Presses a send button while watching the drafts SendManager keeps until a task is sent. */
    private void send(View button) {
        SendManager.getInstance().addWatcher(watcher, true);
        button.performClick();
        device.idle();
    }

    /**
     * The user's refresh (a fling on the footer) of the shown box, until it shows what is asked;
     * the user sees the rows loaded first. A refresh cancels rows still loading, and an abort just
     * as a row's answer ends can leave its shut connection pooled for the reload (HttpClient).
     */
    private void refresh(BooleanSupplier shows) {
        assertTrue(await(() -> !texts().contains(main.getString(R.string.content_loading))));
        ((SimpleBoxFragment) fragment(SimpleBoxFragment.class)).refresh();
        assertTrue(texts() + ShadowToast.getTextOfLatestToast(), await(shows));
    }

    /** Deletes through the item's menu, confirms, and waits until the list drops it. */
    private void delete(ListView list, String titleOrUser) {
        int count = list.getAdapter().getCount();
        menu(list, titleOrUser, "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> list.getAdapter().getCount() == count - 1));
    }

    /** Taps the item, which opens its menu (an item not yet opened opens in place first), and picks the entry. */
    private void menu(ListView list, String titleOrUser, String entry) {
        BaseContentItem item = item(list, titleOrUser);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        tap(list, item);
        if (ShadowAlertDialog.getLatestAlertDialog() == shown) {
            assertTrue(await(() -> item.level() >= 3));
            tap(list, item);
        }
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(shown, menu);
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                device.idle();
                return;
            }
        }
        throw new AssertionError("no " + entry + " in the menu of " + titleOrUser);
    }

    private void tap(ListView list, BaseContentItem item) {
        View row = row(list, item);
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, pos);
        device.idle();
    }

    /** Scrolls the item's row into view. */
    private View row(ListView list, BaseContentItem item) {
        int pos = list.getHeaderViewsCount();
        while (list.getAdapter().getItem(pos) != item) {
            pos++;
        }
        list.setSelection(pos);
        device.idle();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private BaseContentItem item(ListView list, String titleOrUser) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BaseContentItem && (titleOrUser.equals(((BaseContentItem) item).title())
                    || titleOrUser.equals(((BaseContentItem) item).user()))) {
                return (BaseContentItem) item;
            }
        }
        throw new AssertionError("no " + titleOrUser);
    }

    private List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof BaseBoxItem) {
                titles.add(((BaseBoxItem) list.getAdapter().getItem(i)).title());
            }
        }
        return titles;
    }

    private List<String> users(ListView list) {
        List<String> users = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof BaseContentItem) {
                users.add(((BaseContentItem) list.getAdapter().getItem(i)).user());
            }
        }
        return users;
    }

    private String texts() {
        return Start.describe(device.current());
    }

    /** Opens the footer's info-box panel (the 消息 tab). */
    private GridView panel() {
        main.findViewById(R.id.menu_info_boxes).performClick();
        device.idle();
        return (GridView) fragment(InfoBoxesGridFragment.class).getView().findViewById(R.id.all_items);
    }

    /** Opens a tile of the info-box panel and waits until its list shows the text. */
    private ListView open(int tile, String shows) {
        GridView grid = panel();
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);
        assertTrue(texts(), await(() -> texts().contains(shows)));
        return ((PullToRefreshListView) fragment(SimpleBoxFragment.class).getView().findViewById(R.id.all_items))
                .getRefreshableView();
    }

    private Fragment fragment(Class<?> type) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }
}
