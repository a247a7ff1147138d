/*
 * Logs in as alice through UserManager, then reads page 1 of the Test board through SmthHelper,
 * both against StubServer. One list collects every callback value in order: the login status at
 * index 0, then the board call's status and items at 1 and 2. Each wait is on that list's size.
 */
package com.dortaza.weism.data.smth;

import static org.junit.Assert.assertEquals;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;
import stubs.server.StubServer;

/** The app's SmthHelper, through NetService as the app joins it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SmthHelperTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void logsInAndReadsABoardsThreadList() {
        Device device = new Device();
        List<Object> results = new ArrayList<>();
        App.preferences().setUP("alice", "alice123");
        UserManager.getInstance().login((status, user) -> results.add(status));
        // The wait's result is not checked; if the callback never comes, the failure shows up on
        // the get below.
        device.waitUntil(() -> results.size() == 1);
        assertEquals(Status.STATUS_OK, results.get(0));

        SmthHelper.getInstance().getBoardPosts("Test", 1, (seq, status, items) -> {
            results.add(status);
            results.add(items);
        });
        // Two more entries, because the board callback adds both its status and its items.
        device.waitUntil(() -> results.size() == 3);
        assertEquals(Status.STATUS_OK, results.get(1));
        List<?> posts = (List<?>) results.get(2);
        assertEquals(21, posts.size());
        assertEquals("Hello world", ((BaseBoxItem) posts.get(1)).title());
    }
}
