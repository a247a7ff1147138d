/*
 * Checks that a title search inside a board goes through the signed SDK and that other searches
 * return archive hits. It also checks that an expired SDK token is still sent for up to an hour,
 * and that every SDK call carries a signature over its other parameters. Each test starts with a
 * reset StubServer, alice logged in and no SDK token. The search helper puts the callback's status
 * and items into the shared results list, and the Device runs the app until both have arrived.
 */
package com.dortaza.weism.data.smth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.net.HttpWorker;
import com.dortaza.weism.net.NetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallanex.libSMTH.smth_netop;
import net.vallanex.signature.client_signature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;
import stubs.server.StubServer;

/** The signed SDK title search (job 53): which fields take it, the token and its expiry, the signature. */
@RunWith(RobolectricTestRunner.class)
public class SmthSDKHelperTest {
    /**
     * results is shared by search, first and the direct execute test. search clears it, so first
     * always reads the latest search.
     */
    private final Device device = new Device();
    private final List<Object> results = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        // The StubServer is started once for the whole class. The @Before method only resets it.
        StubServer.start();
    }

    /** alice is the current user; the SDK holds no token. */
    @Before
    public void alice() {
        StubServer.reset();
        App.preferences().setUP("alice", "alice123");
        // A null token with expiry 0 clears the SDK token, so each test's first SDK call has to
        // obtain a token unless the test sets one itself.
        SmthSDKHelper.getInstance().updateToken(null, 0);
    }

    /**
     * The callback appends the status and then the items, so index 0 holds the Status and index 1
     * holds the list. The return value of waitUntil is ignored: if nothing arrives within 60 s,
     * get(0) throws IndexOutOfBoundsException.
     */
    private Status search(String keyword, String board, boolean title) {
        results.clear();
        SmthHelper.getInstance().getSearchPosts(keyword, board, "", false, title, false, 1, (seq, status, items) -> {
            results.add(status);
            results.add(items);
        });
        device.waitUntil(() -> results.size() == 2);
        return (Status) results.get(0);
    }

    /**
     * Casts the first item of the latest search to Reply. An empty result list makes get(0) throw.
     */
    private Reply first() {
        return (Reply) ((List<?>) results.get(1)).get(0);
    }

    @Test
    public void titleSearchInABoardGoesThroughTheSDK() {
        assertEquals(Status.STATUS_OK, search("Hello", "Test", true));
        assertEquals(1, ((List<?>) results.get(1)).size());
        assertEquals("Hello world", first().title());
        // A thread from the SDK, with its reply count; archive hits carry an arKey instead.
        assertEquals(Integer.valueOf(12), ((Post) first()).comments());
        assertNull(first().arKey());

        // A body search in a board and a title search with an empty board both come back as
        // archive hits with an arKey. Only the title-in-board case at the top returns an SDK
        // thread.
        assertEquals(Status.STATUS_OK, search("楼回复", "Test", false));
        assertNotNull(first().arKey());
        assertEquals(Status.STATUS_OK, search("Hello", "", true));
        assertNotNull(first().arKey());
    }

    @Test
    public void tokenIsKeptAnHourPastItsExpiry() {
        // Expired less than an hour ago: the held token is still sent, and the server refuses it.
        SmthSDKHelper.getInstance().updateToken("stale", -3500);
        // -3500 s lies inside the 3600 s grace, so the stale token is reused and the refusal shows
        // up as STATUS_UNKNOWN_ERR. At -3700 s the grace has passed and the search succeeds with a
        // freshly obtained token.
        assertEquals(Status.STATUS_UNKNOWN_ERR, search("Hello", "Test", true));
        // More than an hour ago: a new token is asked for first.
        SmthSDKHelper.getInstance().updateToken("stale", -3700);
        assertEquals(Status.STATUS_OK, search("Hello", "Test", true));
    }

    @Test
    public void callsCarryTheTokenAndASignatureOverAllOtherParams() {
        Map<String, String> params = new HashMap<>();
        params.put("board_id", "Test");
        params.put("t", "Hello");
        // Calls the SDK directly with a board and title, passing the same params map that the
        // later assertions inspect.
        SmthSDKHelper.getInstance().execute("board/search_article_title.json", params,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(long seq, HttpWorker.Response response) {
                        results.add(response.entity);
                    }

                    @Override
                    public void onProgress(long seq, int progress) {
                    }
                });
        device.waitUntil(() -> results.size() == 1);
        // The default of -1 means a reply with no error key fails the test instead of passing as
        // 0.
        assertEquals(0, ((JSONObject) results.get(0)).optInt("error", -1));
        // execute adds access_token and signature to the caller's map. The signature is removed
        // first because it is not part of its own input. Signing the remaining map locally must
        // then give the same value.
        String signature = params.remove("signature");
        assertNotNull(params.get("access_token"));
        assertEquals(smth_netop.apiGenerateSignature(params, client_signature.get_signature()), signature);
    }
}
