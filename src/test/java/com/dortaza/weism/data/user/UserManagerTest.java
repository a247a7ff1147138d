/*
 * Tests the per-user state UserManager keeps: pins, recent boards and posts, and the favourites
 * tree in the database. as() switches users the way the login screen does, through setUP, and the
 * same UserManager singleton is reused across switches. Boxes are compared by their
 * GlobalBoxRegistry ids in the form "TYPE:name". pins() reads the pin list through a watcher that
 * is added and then removed at once. restored() empties a folder in memory and reloads it from the
 * database.
 */
package com.dortaza.weism.data.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.GlobalBoxRegistry;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.posts.Post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;
import stubs.server.StubServer;

/** What UserManager keeps per user: pins, recent boards and posts, and the favourite tree. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    /**
     * The order matters: the pin comparisons use List.equals. memberPins appends four member-only
     * pins after these.
     */
    private static final List<String> GUEST_PINS = Arrays.asList("TYPE_HOT_BOARD:_TOP10_", "TYPE_GOTO:goto_theme",
            "TYPE_GOTO:goto_allboards", "TYPE_GOTO:goto_allcategories", "TYPE_GOTO:goto_search", "TYPE_GOTO:goto_compose");

    private final Device device = new Device();
    private final UserManager users = UserManager.getInstance();

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Before
    public void reset() {
        // Only the server is reset. Each test chooses its own user with as() before touching
        // UserManager.
        StubServer.reset();
    }

    @Test
    public void pinsAreKeptPerUserWithDefaultsForGuestsAndMembers() {
        as("alice");
        assertEquals(memberPins("alice"), pins());
        Box test = board("Test");
        // pinBox returns 1 when the box is added and 0 when it is already pinned, so the second
        // call leaves a single Test pin.
        assertEquals(1, users.pinBox(test));
        assertEquals(0, users.pinBox(test));
        // The root favourites folder may be pinned, but it is never restored from storage.
        users.pinBox(BoardManager.getInstance().getBoard(BoardInfo.getRootFavBoardInfo()));

        as("guest");
        assertEquals(GUEST_PINS, pins());
        as("bob");
        assertEquals(memberPins("bob"), pins());
        as("alice");
        List<String> alice = memberPins("alice");
        // alice's restored pins are the member defaults plus Test at the end. The pinned root
        // favourites folder is absent.
        alice.add("TYPE_BOARD:Test");
        assertEquals(alice, pins());
    }

    @Test
    public void recentListsAreKeptPerUserAndBounded() {
        as("alice");
        List<BoardInfo> hot = BoardInfoManager.getInstance().getHotBoards();
        // Nine different hot boards overflow the cap of 8, so the oldest (index 0) is dropped.
        // This needs at least nine hot boards, or get(i) throws.
        for (int i = 0; i < 9; i++) {
            users.addRecentBoard(BoardManager.getInstance().getBoard(hot.get(i)));
        }
        // Seen again, a board moves to the front; the list keeps the preference's count (8).
        users.addRecentBoard(BoardManager.getInstance().getBoard(hot.get(3)));
        List<String> boards = ids(users.getRecentBoards());
        // Re-adding hot board 3, which is still in the list, moves it to the front without growing
        // the list: it stays at 8.
        assertEquals(GlobalBoxRegistry.getGlobalId(Box.Type.TYPE_HOT_BOARD, hot.get(3).board), boards.get(0));
        assertEquals(8, boards.size());
        // Posts keep the newest six.
        List<Box> added = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            // Each new post is inserted at index 0, so added is newest first, matching the order
            // of getRecentPosts. Seven posts are added and six are kept, so Test_1 is dropped.
            added.add(0, Post.getOrCreatePostFromKey("Test_" + i, "title " + i).getItems());
            users.addRecentPost(added.get(0));
        }
        List<String> posts = ids(users.getRecentPosts());
        assertEquals(ids(added.subList(0, 6)), posts);

        as("bob");
        // bob starts with empty lists. When alice returns she gets back exactly the lists saved
        // before the switch.
        assertTrue(users.getRecentBoards().isEmpty() && users.getRecentPosts().isEmpty());
        as("alice");
        assertEquals(boards, ids(users.getRecentBoards()));
        assertEquals(posts, ids(users.getRecentPosts()));
    }

    @Test
    public void theFavouriteTreeIsStoredPerUserInTheDatabase() {
        as("alice");
        assertEquals(Status.STATUS_OK, fetch(users.getRootFav().board));
        // Folder ids take the form "user:index", so "alice:0" is alice's root and "alice:1" is a
        // subfolder listed in it.
        assertEquals(Status.STATUS_OK, fetch("alice:1"));
        List<Status> done = new ArrayList<>();
        users.changeFavorite(users.getRootFav(), "Linux", false, false, (status, root, board) -> done.add(status));
        device.waitUntil(() -> done.size() == 1);
        // Once the change has completed, the database holds these children for alice's root and
        // her subfolder.
        assertEquals(Arrays.asList("9", "Test", "alice:1"), restored("alice:0"));
        assertEquals(Arrays.asList("Joke"), restored("alice:1"));

        as("bob");
        assertEquals(Status.STATUS_OK, fetch(users.getRootFav().board));
        // bob's tree is stored under his own ids, and fetching it leaves alice's stored root
        // unchanged.
        assertEquals(Arrays.asList("Test"), restored("bob:0"));
        assertEquals(Arrays.asList("9", "Test", "alice:1"), restored("alice:0"));
        // Back to alice, her root is her stored tree.
        as("alice");
        // The three children match the restored alice:0 list, so switching back loads her tree and
        // not bob's.
        assertEquals(3, users.getRootFav().getChildren().size());
    }

    /** The children of dir as the app restores them from its database at start. */
    private static List<String> restored(String dir) {
        // Emptying the in-memory children before initDirectories means the returned names come
        // from the database. This relies on getBoardInfo returning the same object that
        // initDirectories fills.
        BoardInfo info = BoardInfoManager.getInstance().getBoardInfo(dir);
        info.setChildren(new ArrayList<BoardInfo>());
        BoardInfoManager.getInstance().initDirectories();
        List<String> names = new ArrayList<>();
        for (BoardInfo child : info.getChildren()) {
            names.add(child.board);
        }
        return names;
    }

    /** Switches the app's user as the login screen does. */
    private static void as(String user) {
        // guest logs in with an empty password. Other users use their name followed by 123.
        App.preferences().setUP(user, user.equals("guest") ? "" : user + "123");
    }

    /** Loads a favourites folder from the server, as the favourites panel does. */
    private Status fetch(String dir) {
        List<Status> done = new ArrayList<>();
        BoardInfoManager.getInstance().fetchChildren(dir, (status, info) -> done.add(status), true);
        device.waitUntil(() -> done.size() == 1);
        return done.get(0);
    }

    private static List<String> memberPins(String user) {
        List<String> pins = new ArrayList<>(GUEST_PINS);
        pins.addAll(Arrays.asList("TYPE_MAIL:inbox", "TYPE_REFER:reply", "TYPE_USER_POST:" + user, "TYPE_GOTO:goto_logout"));
        return pins;
    }

    private List<String> pins() {
        List<String> pins = new ArrayList<>();
        // The list is filled only because addWatcher calls the watcher at once with the current
        // pins. Removing it straight away keeps later changes from adding to this list.
        UserManager.FavBoxesWatcher watcher = (status, boxes) -> pins.addAll(ids(boxes));
        users.addWatcher(watcher);
        users.removeWatcher(watcher);
        return pins;
    }

    private static Box board(String name) {
        return BoardManager.getInstance().getBoard(BoardInfoManager.getInstance().getBoardInfo(name));
    }

    private static List<String> ids(List<Box> boxes) {
        List<String> ids = new ArrayList<>();
        for (Box box : boxes) {
            ids.add(GlobalBoxRegistry.getGlobalId(box));
        }
        return ids;
    }
}
