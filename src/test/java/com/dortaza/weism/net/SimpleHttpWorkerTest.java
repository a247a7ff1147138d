/*
 * Runs 40 rounds of 15 GETs on one shared SimpleHttpWorker and cancels every third request after a
 * short random delay. The test checks that each request left alone finishes with STATUS_OK and
 * that each cancelled handle reaches isFinished. Failures are collected across all rounds and
 * compared with an empty list once at the end.
 */
package com.dortaza.weism.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;

/** Pages load while other requests of the same client end or are cancelled (a refresh, leaving a screen). */
@RunWith(RobolectricTestRunner.class)
public class SimpleHttpWorkerTest {

    @Test
    public void requestsThatAreNotCancelledSucceedWhileOthersAreCancelled() throws Exception {
        Device device = new Device();
        HttpWorker worker = new SimpleHttpWorker(null);
        // A fixed seed makes the cancel delays repeat from run to run.
        Random random = new Random(26);
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        for (int round = 0; round < 40; round++) {
            AtomicInteger done = new AtomicInteger();
            List<RequestHandle> cancelled = new ArrayList<>();
            for (int i = 0; i < 15; i++) {
                // i = 0, 3, 6, 9 and 12 are cancelled, so each round waits for 10 completions.
                boolean cancel = i % 3 == 0;
                String url = i % 2 == 0 ? "http://www.vallanex.net/nForum/user/ajax_session.json"
                        : "http://m.vallanex.net/board/Test/0";
                RequestHandle handle = worker.get(null, url, null, new HttpWorker.OnHttpDoneListener() {
                    @Override
                    public void onHttpDone(HttpWorker.Response response) {
                        // A cancelled request's listener may still be called. It is ignored so it
                        // neither counts as done nor records a failure.
                        if (!cancel) {
                            done.incrementAndGet();
                            if (response.status != HttpWorker.Response.STATUS_OK) {
                                failures.add(url + " " + response.status);
                            }
                        }
                    }

                    @Override
                    public void onProgress(int fraction) {
                    }
                });
                if (cancel) {
                    cancelled.add(handle);
                }
            }
            for (RequestHandle handle : cancelled) {
                // Sleeping 0 to 5 ms before each cancel makes the cancels land at different stages
                // of a request.
                Thread.sleep(random.nextInt(6));
                handle.cancel(true);
            }
            assertTrue(device.waitUntil(() -> done.get() == 15 - cancelled.size()
                    && cancelled.stream().allMatch(RequestHandle::isFinished)));
        }
        // Comparing with an empty list makes a failure print each failing URL with its status.
        assertEquals(new ArrayList<String>(), failures);
    }
}
