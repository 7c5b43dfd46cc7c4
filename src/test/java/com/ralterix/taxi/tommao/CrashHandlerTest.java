/*
 * Checks the crash handler that the app sets as the JVM's default uncaught-exception handler. An
 * exception thrown on any thread must reach the test server as a kept record carrying host,
 * location and stack text. After reporting, the handler must pass the crash on to the default
 * handler that was set before it. Each test calls Host.server() before it reads or replaces the
 * default handler.
 */
package com.ralterix.taxi.tommao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.Host;
import com.ralterix.taxi.TaxiTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** TomCrashHandler, installed by TomApplication: an uncaught exception is posted to the server stand-in. */
@RunWith(TaxiTestRunner.class)
public class CrashHandlerTest {

    /**
     * Returns the first record the server kept whose exception text contains the fragment, or null
     * until one arrives, so callers can poll it.
     */
    private static JSONObject kept(String text) {
        return Host.server().exceptions().stream().filter(e -> e.getString("exception").contains(text)).findFirst().orElse(null);
    }

    @Test
    public void uncaughtExceptionOnAThreadIsPostedAndKept() throws Exception {
        Host.server();
        // With this handler already the default, a plain thread that throws reaches it with no
        // extra setup.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TomCrashHandler);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash on worker");
        });
        worker.start();
        worker.join();
        // Host.waitFor polls because the post need not have landed when join returns.
        assertTrue(Host.waitFor(() -> kept("crash on worker") != null));
        JSONObject kept = kept("crash on worker");
        assertEquals(new URL(TomConstants.siteUrl + "postexception").getHost(), kept.getString("host"));
        assertEquals("all", kept.getString("exception_location"));
        // The text is the throwable's toString, then "|[", then the stack frames; the next check
        // finds this test class among those frames.
        assertTrue(kept.getString("exception"), kept.getString("exception").startsWith("java.lang.IllegalStateException: crash on worker|["));
        assertTrue(kept.getString("exception"), kept.getString("exception").contains("CrashHandlerTest"));
    }

    @Test
    public void afterTheReportTheHandlerBeforeItEndsTheApp() throws Exception {
        Host.server();
        // Saved so the finally block can put the app's handler back.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> ended = new CopyOnWriteArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));   // the system's, which ends the app
            IllegalStateException crash = new IllegalStateException("crash on main");
            // This handler is built after the recording default is set, so its hand-off lands in
            // ended instead of ending the test process.
            new TomCrashHandler().uncaughtException(Thread.currentThread(), crash);
            // The record is checked only after the hand-off is seen, with no second wait, so the
            // report must already be kept before the previous handler runs.
            assertTrue(Host.waitFor(() -> ended.contains(crash)));
            assertTrue(kept("crash on main") != null);
        } finally {
            // Restored so later tests still pass the default-handler check in the first test.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }
}
