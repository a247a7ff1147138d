package com.dortaza.weism;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import com.dortaza.weism.net.NetService;

import org.robolectric.TestLifecycleApplication;

import stubs.host.Device;
import stubs.server.StubServer;

/**
 * The App of every test: Robolectric takes Test + the manifest's application class from the test
 * class path. It starts the stand-in server before App starts, and after each test it lets the
 * app's requests under way end and their answers run. The app's singletons (BoardInfoManager, the
 * boxes, LoginHelper) live as long as the JVM, while the main looper's queue is emptied between
 * tests: an answer left there would be lost, and what waits for it (such as the board index
 * download App starts) would wait in vain in every later test.
 */
public class TestApp extends App implements TestLifecycleApplication {

    /** The stand-in server answers App's start-up requests in every test. */
    @Override
    public void onCreate() {
        StubServer.start();
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Ten times in a row (100 ms or more): an answer is posted to the main looper just after its
        // request is done, later still on a busy machine.
        int[] quiet = new int[1];
        new Device().waitUntil(() -> (quiet[0] = requestsUnderWay() == 0 ? quiet[0] + 1 : 0) >= 10);
    }

    private static int requestsUnderWay() {
        try {
            Field field = NetService.class.getDeclaredField("mInfos");
            field.setAccessible(true);
            Map<?, ?> infos = (Map<?, ?>) field.get(NetService.instance());
            synchronized (infos) {
                return infos.size();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
