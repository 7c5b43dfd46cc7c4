/*
 * Checks that a driver's acceptance reaches an open InServiceActivity over the service's
 * WebSocket. The test places an order, starts TomJobIntentService and waits for its socket, opens
 * the activity on that order until FragmentWait shows, and then has the server accept the order.
 * It then requires three things: FragmentWaitCar with the driver line, a logged message carrying
 * the order number with status 555, and less than 8000 ms of looper time since the accept. leave
 * reads the controller field after every test to tear the activity down.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.FragmentWait;
import com.ralterix.taxi.tommao.FragmentWaitCar;
import com.ralterix.taxi.tommao.TomJobIntentService;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import taxiserver.TaxiServer;

/** A driver's accept reaches an open InServiceActivity through the push socket, not its 8 s poll. */
@RunWith(TaxiTestRunner.class)
public class PushTest {
    /**
     * Kept in a field so leave can destroy the activity even when an assertion fails mid-test. It
     * stays null if the test fails before the activity is built.
     */
    private ActivityController<InServiceActivity> controller;

    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Returns whatever fragment sits in myFrameLayout, or null before one is added. Callers test
     * it with instanceof, so null just keeps Host.waitFor waiting.
     */
    private static Object shown(InServiceActivity isa) {
        return isa.getSupportFragmentManager().findFragmentById(R.id.myFrameLayout);
    }

    /** The service's push socket is connected (read from its field: other tests' sockets log onOpen too). */
    private static boolean socketOpen(TomJobIntentService service) {
        try {
            // Reads the private field by name, so renaming it in TomJobIntentService shows up as
            // an AssertionError at run time, not as a compile error.
            Field socket = TomJobIntentService.class.getDeclaredField("jWebSocketClient");
            socket.setAccessible(true);
            return ((WebSocketClient) socket.get(service)).isOpen();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void driversAcceptIsPushedAndShowsTheCarComing() throws Exception {
        TaxiServer server = Host.server();
        String no = InServiceTest.order(Host.login("13600000721"), "大雁塔", "0", "4", "");
        TomJobIntentService service = Robolectric.buildService(TomJobIntentService.class).create().get();
        // The socket must be open before the activity starts and the server accepts, so that the
        // accept can be pushed rather than picked up by the activity's poll.
        assertTrue(Host.waitFor(() -> socketOpen(service)));
        controller = Robolectric.buildActivity(InServiceActivity.class,
                new Intent(Host.app(), InServiceActivity.class).putExtra("orderno", no)).setup();
        InServiceActivity isa = controller.get();
        assertTrue(Host.waitFor(() -> shown(isa) instanceof FragmentWait));
        // settle runs before the clock is read, so time spent settling does not count against the
        // 8000 ms bound checked after the accept.
        InServiceTest.settle();
        // Looper time, which the waits below can advance; the difference taken after the accept
        // shows how far the activity's timers could have run.
        long clock = SystemClock.uptimeMillis();

        server.accept(no);
        assertTrue(Host.waitFor(() -> shown(isa) instanceof FragmentWaitCar && isa.findViewById(R.id.driverName) != null));
        // Matches part of the JSON the service logged: the order number closing a string value,
        // followed directly by a status field of 555.
        assertTrue(ShadowLog.getLogsForTag("TomJobIntentService").stream().anyMatch(l -> l.msg.contains(no + "\",\"status\":\"555\"")));
        assertTrue("the looper clock ran to the poll", SystemClock.uptimeMillis() - clock < 8000);
        JSONObject order = server.order(no);
        // The shown text is the driver name and the car number joined by one space, both read back
        // from the server's copy of the order.
        assertEquals(order.getString("order_driverName") + " " + order.getString("order_carNumber"),
                ((TextView) isa.findViewById(R.id.driverName)).getText().toString());
        // Runs only when every assertion above has passed; a failing test leaves the order as it
        // is.
        InServiceTest.release(no);
    }
}
