/*
 * Starts TomJobIntentService directly and follows what each of its rounds does. A round uploads
 * the current fix to the server and broadcasts the checkorder reply locally under the action
 * tomservice. MainActivity answers an order in progress by showing tipsbox and main_ordertips, and
 * answers an unknown token by opening LoginActivity. The tests advance 10000 ms with Host.pass to
 * bring the next round, and count broadcasts through receivers registered by receive. Each ride is
 * driven through to paid at the end so its driver is free again.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.TomJobIntentService;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** TomJobIntentService started as JobScheduler would: location uploads, the checkorder poll MainActivity follows, the push socket. */
@RunWith(TaxiTestRunner.class)
public class ServiceTest {

    /** A form POST over HTTPS as TomHttp sends it (FragmentPreorder's order_1, InServiceActivity's cancelorder). */
    private static String post(String path, String body) throws Exception {
        JSONObject reply = Host.post(path, body);
        // The reply's JSON is the failure message, so a refused call shows what the server said.
        // msg carries the result, such as the new order number.
        assertEquals(reply.toJSONString(), "0", reply.getString("error"));
        return reply.getString("msg");
    }

    /** Calls a car now, from the Bell Tower to the Big Wild Goose Pagoda. */
    private static String order(String token) throws Exception {
        return post("order_1", "token=" + token + "&startplace=钟楼&endplace=大雁塔&startlat=34.261000&startlng=108.942300"
                + "&endlat=34.219200&endlng=108.964200&carlevel=0&peoplenum=4&apptime=");
    }

    /** The driver takes the order to its end and the fare is paid, which frees the driver. */
    private static void rideToTheEnd(String order) {
        Host.server().arrive(order);
        Host.server().start(order);
        Host.server().finish(order);
        Host.server().markPaid(order);
    }

    /** Collects the local broadcasts of one action, as a receiver in the app would get them. */
    private static List<Intent> receive(String action) {
        List<Intent> got = new ArrayList<>();
        // got is filled on the main looper as broadcasts arrive, so callers read it through
        // Host.waitFor. The receiver stays registered until the runner drops the manager after the
        // test.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    private static ActivityController<MainActivity> main() {
        // Location and storage permissions are granted up front, and the fix is set before setup,
        // so MainActivity can use the fix when it starts.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.fix(34.2655, 108.9531);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void startService() {
        Robolectric.buildService(TomJobIntentService.class).create();
    }

    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The next activity the app asked for, past the permission requests (no component). */
    private static Intent nextActivity() {
        // Host.started returns the next started intent. Intents with no component are skipped, and
        // null ends the search.
        Intent next = Host.started();
        while (next != null && next.getComponent() == null) {
            next = Host.started();
        }
        return next;
    }

    @Test
    public void serviceUploadsTheFixAndItsPollShowsTheOrderInProgressOnMain() throws Exception {
        String mobile = "13830000001";
        String token = Host.login(mobile);
        // Whether MainActivity counts as on top decides what an unknown token does, as
        // anUnknownTokenOpensLoginOnlyWhileMainIsOnTop shows.
        Host.top(MainActivity.class);
        MainActivity main = main().get();
        List<Intent> polls = receive("tomservice");
        startService();
        // The service's first round both uploads the fix and sends one poll broadcast.
        assertTrue(Host.waitFor(() -> Host.server().uploads(mobile).size() == 1 && polls.size() == 1));
        assertEquals(34.2655, Host.server().uploads(mobile).get(0).getDoubleValue("lat"), 1e-6);

        String order = order(token);
        Host.server().accept(order);
        // A new fix before the next round, so the second upload can be told apart by its latitude
        // of 34.26.
        Host.fix(34.2600, 108.9500);
        assertFalse(shown(main, R.id.main_ordertips));
        // Advancing 10000 ms brings the next round: a second upload and a second poll, whose reply
        // shows the accepted order.
        Host.pass(10000);
        assertTrue(Host.waitFor(() -> Host.server().uploads(mobile).size() == 2 && shown(main, R.id.tipsbox)));
        assertEquals(34.26, Host.server().uploads(mobile).get(1).getDoubleValue("lat"), 1e-6);
        // The second poll's orderData has error 555 once the driver has accepted.
        assertEquals("555", JSON.parseObject(polls.get(1).getStringExtra("orderData")).getString("error"));
        assertTrue(shown(main, R.id.main_ordertips));

        // Confirming hides the box and starts InServiceActivity for the order; the tips bar stays
        // and opens the same screen.
        main.findViewById(R.id.ftfc_confirm).performClick();
        assertFalse(shown(main, R.id.tipsbox));
        Intent inService = nextActivity();
        assertEquals(InServiceActivity.class.getName(), inService.getComponent().getClassName());
        assertEquals(order, inService.getStringExtra("orderno"));
        main.findViewById(R.id.main_ordertips).performClick();
        assertEquals(order, nextActivity().getStringExtra("orderno"));
        rideToTheEnd(order);
    }

    @Test
    public void aClosedBoxStaysClosedUntilMainResumesAndAPaidOrderHidesTheTips() throws Exception {
        String token = Host.login("13830000002");
        Host.top(MainActivity.class);
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        List<Intent> polls = receive("tomservice");
        startService();
        assertTrue(Host.waitFor(() -> polls.size() == 1));
        String order = order(token);
        Host.server().accept(order);
        Host.pass(10000);
        assertTrue(Host.waitFor(() -> shown(main, R.id.tipsbox)));

        // After cancel, the box stays shut through the third poll while the tips bar remains.
        // Pausing and resuming MainActivity lets the box show again.
        main.findViewById(R.id.ftfc_cancel).performClick();
        assertFalse(shown(main, R.id.tipsbox));
        Host.pass(10000);
        assertTrue(Host.waitFor(() -> polls.size() == 3));
        assertFalse(shown(main, R.id.tipsbox));
        assertTrue(shown(main, R.id.main_ordertips));
        controller.pause().resume();
        assertTrue(Host.waitFor(() -> shown(main, R.id.tipsbox)));

        // Once the order is paid, the next round hides both the tips bar and the box.
        rideToTheEnd(order);
        Host.pass(10000);
        assertTrue(Host.waitFor(() -> !shown(main, R.id.main_ordertips) && !shown(main, R.id.tipsbox)));
    }

    @Test
    public void anUnknownTokenOpensLoginOnlyWhileMainIsOnTop() throws Exception {
        Host.server();
        // With an unknown token, the first poll replies with error 44. While OrderActivity is on
        // top, MainActivity does not finish.
        TomMao.setStorage(Host.app(), "token", "expired");
        Host.top(OrderActivity.class);
        MainActivity main = main().get();
        List<Intent> polls = receive("tomservice");
        startService();
        assertTrue(Host.waitFor(() -> polls.size() == 1));
        assertEquals("44", JSON.parseObject(polls.get(0).getStringExtra("orderData")).getString("error"));
        assertFalse(main.isFinishing());

        // With MainActivity on top, the next round finishes it and opens LoginActivity.
        Host.top(MainActivity.class);
        Host.pass(10000);
        assertTrue(Host.waitFor(main::isFinishing));
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aServiceStartedBeforeLoginConnectsAgainTenSecondsLaterWithTheNewToken() throws Exception {
        Host.server();
        Host.top(LoginActivity.class);
        // Pushes come under the checkorder action, apart from the poll's tomservice broadcasts.
        List<Intent> pushes = receive("checkorder");
        // Wall-clock time, because the assertion at the end measures real seconds.
        long started = System.currentTimeMillis();
        startService();
        String token = Host.login("13830000004");
        // each cancel is pushed on the rider's open sockets; the one opened before login was closed
        for (long end = started + 40000; pushes.isEmpty() && System.currentTimeMillis() < end; ) {
            // Each try places a new order and cancels it at once, so every try gives the server a
            // cancel to push.
            post("cancelorder", "token=" + token + "&orderno=" + order(token));
            // Each try waits up to one second, running the looper every 50 ms so a push can be
            // delivered; the outer loop gives up 40 s after the start.
            for (long next = System.currentTimeMillis() + 1000; pushes.isEmpty() && System.currentTimeMillis() < next; ) {
                Host.pass(0);
                Thread.sleep(50);
            }
        }
        assertFalse(pushes.isEmpty());
        // The first push can only arrive at least 10 s after the service started.
        assertTrue(System.currentTimeMillis() - started >= 10000);
    }
}
