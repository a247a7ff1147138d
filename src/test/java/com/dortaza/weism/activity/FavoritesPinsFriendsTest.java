/*
 * Exercises favourites, pins, friends lists and user profiles by logging a member in and driving
 * the screens through Robolectric. Rows are read generically: rows flattens every TextView of
 * every adapter row under a view into "|a|b|" text, and row and tapRow find the first AdapterView
 * whose rows contain a text and act on a view its adapter builds for that position. Setup reloads
 * the favourites panel before every test, so favourites changed by earlier tests do not carry
 * over. Tests follow the activities that clicks start through Device and wait on toasts and row
 * text, because answers arrive in the background.
 */
package com.dortaza.weism.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaza.weism.Launch;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.fragment.AddPinsFragment;
import com.dortaza.weism.fragment.BaseBoxFragment;
import com.dortaza.weism.fragment.FavListFragment;
import com.dortaza.weism.fragment.FavoritesGridFragment;
import com.dortaza.weism.fragment.PinListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;

/** Favourites, pins, friends and user profiles (jobs 45-52), from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesPinsFriendsTest {
    /**
     * Created in login before each test, so no Device state is shared between tests.
     */
    private Device device;
    private Activity main;

    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    /** alice logs in; her home box is the favourites panel. */
    @Before
    public void login() {
        device = new Device();
        main = Launch.login(device, "alice", "alice123");
        // Once the first load shows, a pull on the panel brings alice's favourites, which the app
        // may hold from an earlier test, to the server's seed. Its answer is awaited: coming after a
        // folder opened, it would fill the grid with the top level again.
        assertTrue(device.waitUntil(() -> rows(fav().getView()).contains("Linux系统")));
        PullToRefreshGridView pull = (PullToRefreshGridView) fav().getView().findViewById(R.id.all_items);
        // setRefreshing puts the widget into its refreshing state, so the wait below has an
        // isRefreshing flag to watch clear.
        pull.setRefreshing(false);
        // The fragment's refresh listener is called directly with the widget, in place of a pull
        // gesture.
        fav().onRefresh(pull);
        assertTrue(device.waitUntil(() -> !pull.isRefreshing() && rows(fav().getView()).contains("Linux系统")));
    }

    @Test
    public void favouritesShowWithTheirFolders() {
        View grid = fav().getView();
        // In the panel a folder opens in place, and menu_up returns the same grid to the top
        // level.
        tapRow(grid, "我的收藏");
        assertTrue(device.waitUntil(() -> rows(grid).contains("笑话连篇")));
        grid.findViewById(R.id.menu_up).performClick();
        assertTrue(device.waitUntil(() -> rows(grid).contains("Linux系统")));

        // The "more" screen's favourites open the same tree as a board list.
        Activity list = more("我的收藏");
        // Rows on the list screen read as board id, a space and board name in one text, such as
        // "Linux Linux系统".
        assertTrue(device.waitUntil(() -> rows(list).contains("Linux Linux系统") && rows(list).contains("9 电脑技术")));
        // On the list screen a folder row starts a new activity, unlike the panel, so the folder's
        // contents are read from the activity that follow returns.
        tapRow(list.getWindow().getDecorView(), "1 我的收藏");
        Activity folder = device.follow();
        assertTrue(device.waitUntil(() -> rows(folder).contains("Joke 笑话连篇")));
    }

    @Test
    public void favListRefreshesFromItsHeader() {
        // No screen of the app hosts FavListFragment; the main screen, its listener, hosts it here.
        FavListFragment list = new FavListFragment();
        ((FragmentActivity) main).getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment, list).commitNow();
        AdapterView<?> boxes = (AdapterView<?>) list.getView().findViewById(R.id.box_list);
        // The bars that rows adds around each text make "|我的收藏|" match a whole TextView, not part
        // of a longer text.
        assertTrue(rows(boxes).contains("|我的收藏|") && !rows(boxes).contains("笑话连篇"));

        // The refresh follows the server's answer to the change, as a later pull by the user would.
        boolean[] changed = {false};
        // The favourite is added through SmthHelper with no user action, and the one-slot array
        // lets the callback mark when the answer came.
        SmthHelper.getInstance().changeFavorite(BoardInfo.getRootFavBoardInfo(), "Joke", true, false,
                (seq, status, root, board) -> changed[0] = true);
        assertTrue(device.waitUntil(() -> changed[0]));
        // The header row is built by the adapter and clicked itself; performClick on it starts the
        // list's refresh.
        boxes.getAdapter().getView(0, null, boxes).performClick();
        assertTrue(device.waitUntil(() -> rows(boxes).contains("笑话连篇")));

        tapRow(boxes, "Linux系统");
        // Tapping a board row loads it into the main screen's BaseBoxFragment, whose box id is
        // then the board's id.
        assertEquals("Linux", fragment(BaseBoxFragment.class).getCurrentBox().boxId());
    }

    @Test
    public void aFavouriteIsAddedAndRemoved() {
        Activity list = more("我的收藏");
        assertTrue(device.waitUntil(() -> rows(list).contains("Test 测试")));
        addFavourite(list, "Joke");
        assertTrue(device.waitUntil(() -> rows(list).contains("Joke 笑话连篇")));
        assertEquals(list.getString(R.string.progress_add_fav_success), ShadowToast.getTextOfLatestToast());
        addFavourite(list, "Test");
        // Adding a board that is already a favourite gives the already-favourite toast instead of
        // a success toast.
        assertTrue(device.waitUntil(() -> list.getString(R.string.error_already_fav).equals(ShadowToast.getTextOfLatestToast())));

        // The row is built fresh through the adapter and its icon clicked, so the delete depends
        // on listeners that the adapter attaches in getView.
        row(list.findViewById(R.id.all_items), "Joke").findViewById(R.id.icon).performClick();
        confirm();
        assertTrue(device.waitUntil(() -> list.getString(R.string.progress_del_fav_success).equals(ShadowToast.getTextOfLatestToast())));
        // The deletion shows only after the explicit refresh, which then drops Joke and keeps
        // Test.
        list.findViewById(R.id.menu_board_refresh).performClick();
        assertTrue(device.waitUntil(() -> rows(list).contains("Test 测试") && !rows(list).contains("Joke")));
    }

    @Test
    public void pinsArePinnedAddedAndRemoved() {
        View pins = fragment(PinListFragment.class).getView();
        // With rows' format, this reads the pin list's first text and its last two texts in order.
        assertTrue(rows(pins).startsWith("|水木十大|") && rows(pins).endsWith("|alice||注销|"));
        tapRow(fav().getView(), "测试");
        assertTrue(device.waitUntil(() -> rows(main.findViewById(R.id.fragment)).contains("Hello world")));
        shadowOf(main).clickMenuItem(R.id.menu_pin);
        // The toast is read with no wait, so pinning gives its toast on the menu click itself.
        assertEquals(main.getString(R.string.pin_success, "测试"), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(pins).endsWith("|注销||测试|"));

        pins.findViewById(R.id.pin_list_add).performClick();
        device.idle();
        // Clicking the row selects a box in AddPinsFragment; the confirm button then appends it,
        // and idle lets the fragment close.
        row(fragment(AddPinsFragment.class).getView().findViewById(R.id.box_list), "国内院校").performClick();
        fragment(AddPinsFragment.class).getView().findViewById(R.id.pin_list_confirm).performClick();
        device.idle();
        assertTrue(rows(pins).endsWith("|测试||国内院校|"));

        // Settings mode shows a pin toggle on each row, and clicking the toggle on 测试 removes that
        // pin.
        pins.findViewById(R.id.pin_list_setting).performClick();
        row(pins, "测试").findViewById(R.id.pin).performClick();
        assertTrue(rows(pins).endsWith("|注销||国内院校|"));

        // A folder with boards asks whether to pin it or each of them.
        Activity list = more("我的收藏");
        assertTrue(device.waitUntil(() -> rows(list).contains("Test 测试")));
        shadowOf(list).clickMenuItem(R.id.menu_pin);
        device.idle();
        // The negative button is the choice to pin each box in the folder; the toast still names
        // the folder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.idle();
        assertEquals(list.getString(R.string.pins_success, "我的收藏"), ShadowToast.getTextOfLatestToast());
        device.back();
        // Two backs close the folder list and the more screen, returning to the main screen whose
        // pin list is read.
        device.back();
        assertTrue(rows(pins).endsWith("|国内院校||测试||Linux系统||电脑技术||我的收藏|"));
    }

    @Test
    public void theFriendsListOpensAFriendsProfile() {
        Activity friends = more("我的好友");
        // The "(" after each name matches the friend rows, which show text after the user name.
        assertTrue(device.waitUntil(() -> rows(friends).contains("bob(") && rows(friends).contains("carol(")));
        tapRow(friends.getWindow().getDecorView(), "carol");
        Activity profile = device.follow();
        assertTrue(waitForProfile(profile, "Carol"));
    }

    @Test
    public void aFriendIsAddedAndRemoved() {
        Activity friends = more("我的好友");
        assertTrue(device.waitUntil(() -> rows(friends).contains("carol(")));
        ((EditText) friends.findViewById(R.id.menu_user_search)).setText("SYSOP");
        friends.findViewById(R.id.menu_user_action).performClick();
        assertTrue(device.waitUntil(() -> rows(friends).contains("SYSOP(")));
        // A second click on the same name gives the already-friend toast instead of adding a
        // duplicate.
        friends.findViewById(R.id.menu_user_action).performClick();
        assertTrue(device.waitUntil(() -> friends.getString(R.string.error_already_friend).equals(ShadowToast.getTextOfLatestToast())));

        // The new friend's profile takes the friendship back.
        tapRow(friends.getWindow().getDecorView(), "SYSOP(");
        Activity profile = device.follow();
        // The profile's action is disabled until the profile loads, so the click waits for it to
        // be enabled.
        assertTrue(device.waitUntil(() -> profile.findViewById(R.id.menu_user_fav).isEnabled()));
        profile.findViewById(R.id.menu_user_fav).performClick();
        confirm();
        assertTrue(device.waitUntil(() -> profile.getString(R.string.progress_del_friend_success).equals(ShadowToast.getTextOfLatestToast())));
        device.back();
        friends.findViewById(R.id.menu_user_refresh).performClick();
        assertTrue(device.waitUntil(() -> rows(friends).contains("carol(") && !rows(friends).contains("SYSOP")));
    }

    @Test
    public void friendsPostsOpenFromTheSlidingMenu() {
        main.findViewById(R.id.sliding_quick_friends).performClick();
        Activity posts = device.follow();
        View list = posts.findViewById(R.id.fragment);
        assertTrue(device.waitUntil(() -> rows(list).contains("|bob|")));
        ((ActionBarActivity) posts).getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(device.waitUntil(() -> rows(list).contains("|carol|") && !rows(list).contains("|bob|")));
    }

    @Test
    public void profilesOpenFromTheSlidingHeaderAnAuthorAndALink() {
        main.findViewById(R.id.userTV).performClick();
        assertTrue(waitForProfile(device.follow(), "Alice"));
        device.back();

        tapRow(fav().getView(), "测试");
        View box = main.findViewById(R.id.fragment);
        assertTrue(device.waitUntil(() -> rows(box).contains("Hello world")));
        // text finds the exact author TextView inside the row, and clicking it opens the author's
        // profile instead of the thread.
        text(row(box, "|carol|"), "carol").performClick();
        assertTrue(waitForProfile(device.follow(), "Carol"));
        device.back();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("weism://com.dortaza.weism/user/bob"));
        // The link is resolved through the package manager, and the activity it names is set on
        // the intent so Device.launch starts that activity directly.
        ResolveInfo to = main.getPackageManager().resolveActivity(link, 0);
        link.setClassName(to.activityInfo.packageName, to.activityInfo.name);
        assertTrue(waitForProfile(device.launch(link), "Bob"));
    }

    @Test
    public void aUsersPostsOpenFromTheProfileAndAPin() {
        // Clicking the header image also opens the member's own profile.
        main.findViewById(R.id.image_image).performClick();
        Activity profile = device.follow();
        assertTrue(waitForProfile(profile, "Alice"));
        tapRow(profile.getWindow().getDecorView(), "文章数");
        Activity posts = device.follow();
        assertEquals(UserPostsActivity.class, posts.getClass());
        assertTrue(device.waitUntil(() -> rows(posts.findViewById(R.id.fragment)).contains("Hello world")));
        device.back();
        device.back();

        // A member's default pins hold her own posts.
        tapRow(fragment(PinListFragment.class).getView(), "|alice|");
        // The tapped pin loads the member's own posts into the main screen's box, typed
        // TYPE_USER_POST.
        Box box = fragment(BaseBoxFragment.class).getCurrentBox();
        assertEquals(Box.Type.TYPE_USER_POST, box.type());
        assertTrue(device.waitUntil(() -> rows(main.findViewById(R.id.fragment)).contains("Hello world")));
    }

    private boolean waitForProfile(Activity profile, String nick) {
        return device.waitUntil(() -> rows(profile).contains(nick));
    }

    private FavoritesGridFragment fav() {
        return fragment(FavoritesGridFragment.class);
    }

    private <T> T fragment(Class<T> type) {
        return fragment(main, type);
    }

    /**
     * Searches any activity's support fragments, not only the main screen's; it throws
     * AssertionError if no fragment of the type is found.
     */
    private static <T> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens the "more" screen from the options menu, then its row with this title. */
    private Activity more(String title) {
        shadowOf(main).clickMenuItem(R.id.menu_more);
        // Each follow returns the activity just started: first the more screen, then the screen
        // that the tapped row opened.
        tapRow(device.follow().getWindow().getDecorView(), title);
        return device.follow();
    }

    private void addFavourite(Activity list, String board) {
        ((EditText) list.findViewById(R.id.menu_board_search)).setText(board);
        list.findViewById(R.id.menu_board_mode).performClick();
        // confirm answers the dialog that the mode button opens, which sends the add.
        confirm();
    }

    private void confirm() {
        // The first idle lets the dialog show before it is read, and the second runs what its
        // positive button started.
        device.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
    }

    /** The texts of every row of every list or grid under root, as "|a|b|" per row. */
    private static String rows(Activity activity) {
        return rows(activity.getWindow().getDecorView());
    }

    private static String rows(View root) {
        StringBuilder sb = new StringBuilder();
        // Each row comes from adapter.getView with no convertView, so all positions are read, not
        // only those on screen; an AdapterView with no adapter falls through to the ViewGroup
        // branch.
        if (root instanceof AdapterView && ((AdapterView<?>) root).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) root).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                sb.append(texts(adapter.getView(i, null, (ViewGroup) root)));
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                sb.append(rows(((ViewGroup) root).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return "|" + ((TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds nothing, so images and other
        // leaves are skipped.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The row of the first list under root whose texts contain text, made by the list's adapter. */
    private static View row(View root, String text) {
        AdapterView<?> list = listWith(root, text);
        return list.getAdapter().getView(position(list, text), null, list);
    }

    private void tapRow(View root, String text) {
        AdapterView<?> list = listWith(root, text);
        int position = position(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        device.idle();
    }

    private static AdapterView<?> listWith(View root, String text) {
        // The search is depth-first, so when several lists hold the text, the first one in child
        // order wins.
        AdapterView<?> list = find(root, text);
        if (list == null) {
            throw new AssertionError("no row " + text);
        }
        return list;
    }

    private static AdapterView<?> find(View root, String text) {
        if (root instanceof AdapterView) {
            // An AdapterView that lacks the text ends the search on that branch; the search does
            // not descend into its row views.
            return rows(root).contains(text) ? (AdapterView<?>) root : null;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            AdapterView<?> list = find(((ViewGroup) root).getChildAt(i), text);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static int position(AdapterView<?> list, String text) {
        // The loop has no bound; it is reached only through listWith, which has already found the
        // text in one of this list's rows.
        for (int i = 0; ; i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
    }

    /** The first text view under root with exactly this text. */
    private static View text(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        // Returns null when no TextView under root has exactly this text; only a whole-text match
        // counts, not a substring.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
