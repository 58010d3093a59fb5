package com.zenmebex.android;

import android.content.ComponentName;
import android.os.Looper;

import com.zenmebex.android.services.GatheringSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.GatheringServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the server stand-in on the configuration's ports, and waiting for work that
 * the app does off the main thread.
 */
public class TestSupport {

    public static void startServer() {
        GatheringServer.start(18089, 18090);
    }

    /**
     * The server stand-in, and the sync service for the screens that bind it: Robolectric, the
     * host, hands bound connections a null binder unless the service is registered.
     */
    public static void startApp() {
        startServer();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GatheringSyncService.class),
                Robolectric.setupService(GatheringSyncService.class).onBind(null));
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
