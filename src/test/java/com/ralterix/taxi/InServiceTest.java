package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.ralterix.taxi.tommao.FragmentCarArrival;
import com.ralterix.taxi.tommao.FragmentOrderPay;
import com.ralterix.taxi.tommao.FragmentStartService;
import com.ralterix.taxi.tommao.FragmentWait;
import com.ralterix.taxi.tommao.FragmentWaitCar;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import taxiserver.TaxiServer;

/** InServiceActivity following an order through its states, the two-step cancels, carpool offers, error 44. */
@RunWith(TaxiTestRunner.class)
public class InServiceTest {
    /**
     * Set by open(); leave() tears it down after each test, and a test that destroys the activity
     * itself sets it back to null.
     */
    private ActivityController<InServiceActivity> controller;

    @After
    public void leave() {
        // Null when the test never opened the screen or has already destroyed it, so leave() skips
        // a second pause, stop and destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Places an order to 钟楼 as the app's order_1 does (FragmentPreorder's fields) with the rider's token; returns
     * its number. from: 大雁塔, or 大雁塔北广场 (34.2222, 108.9645) where no test leaves a driver standing.
     */
    static String order(String token, String from, String level, String people, String appTime) throws Exception {
        // The start latitude is 34.2190 only for 大雁塔 and 34.2222 for any other place, while the
        // longitude is the same for both. Values go into the body as they are, so an empty appTime
        // sends "apptime=" with nothing after it.
        String body = "token=" + token + "&startplace=" + from + "&endplace=钟楼&startlat=" + (from.equals("大雁塔") ? "34.2190" : "34.2222")
                + "&startlng=108.9645"
                + "&endlat=34.2612&endlng=108.9471&carlevel=" + level + "&peoplenum=" + people + "&apptime=" + appTime;
        JSONObject reply = Host.post("order_1", body);
        // The whole reply is the failure message, so a refused order shows what the server said;
        // only error "0" passes.
        assertEquals(reply.toJSONString(), "0", reply.getString("error"));
        // On success the order number comes back in the msg field.
        return reply.getString("msg");
    }

    /** The driver side takes the order on to waiting for payment, which frees its driver for later tests. */
    static void release(String no) {
        // Steps run in order: from 555 the order goes through arrive, start and finish; from 444
        // through start and finish; from any other state only finish is called.
        TaxiServer server = Host.server();
        String state = server.order(no).getString("order_status");
        if (state.equals("555")) {
            server.arrive(no);
        }
        // A substring test on the space-separated list, which matches the states 555 and 444.
        if ("555 444".contains(state)) {
            server.start(no);
        }
        server.finish(no);
    }

    private InServiceActivity open(String orderNo) {
        // setup() takes the activity to resumed, with the order number in the "orderno" extra it
        // reads.
        controller = Robolectric.buildActivity(InServiceActivity.class,
                new Intent(Host.app(), InServiceActivity.class).putExtra("orderno", orderNo)).setup();
        return controller.get();
    }

    private static boolean shows(InServiceActivity isa, Class<?> fragment) {
        // A fragment that is only added, not yet resumed, does not count; a null fragment fails
        // isInstance, so the second lookup is never reached.
        return fragment.isInstance(isa.getSupportFragmentManager().findFragmentById(R.id.myFrameLayout))
                && isa.getSupportFragmentManager().findFragmentById(R.id.myFrameLayout).isResumed();
    }

    private static String text(InServiceActivity isa, int id) {
        return ((TextView) isa.findViewById(id)).getText().toString();
    }

    private static AMap map(InServiceActivity isa) {
        return ((TextureMapView) isa.findViewById(R.id.map)).getMap();
    }

    /**
     * Counts the visible views among the five stars; a driver with service point 4 shows four.
     */
    private static int stars(InServiceActivity isa) {
        int n = 0;
        for (int id : new int[]{R.id.point1, R.id.point2, R.id.point3, R.id.point4, R.id.point5}) {
            n += isa.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    /** Lets the fetches under way land: a reply read after a newer one would show the older state. */
    static void settle() throws InterruptedException {
        // waitFor idles the main looper on each try, so replies from worker threads are delivered
        // during these 500 ms of real time.
        long settled = System.currentTimeMillis() + 500;
        Host.waitFor(() -> System.currentTimeMillis() >= settled);
    }

    /** Lets the fetches under way land, then the 8 s of the next poll pass. */
    static void nextPoll() throws InterruptedException {
        settle();
        // Moves the looper's clock, not the wall clock, so the 8 s poll fires at once.
        Host.pass(8000);
    }

    /** The next poll (every 8 s) fetches the order and shows the fragment of its new state. */
    private static void poll(InServiceActivity isa, Class<?> fragment) throws InterruptedException {
        nextPoll();
        // The fragment's name is the failure message, naming the state that never showed up.
        assertTrue(fragment.getSimpleName(), Host.waitFor(() -> shows(isa, fragment)));
    }

    @Test
    public void riderFollowsTheOrderFromWaitingToPaid() throws Exception {
        TaxiServer server = Host.server();
        // Level "0", four people and no apptime give the labels checked below.
        String no = order(Host.login("13600000701"), "大雁塔北广场", "0", "4", "");
        InServiceActivity isa = open(no);
        // Two markers, start and end, before any driver is assigned.
        assertTrue(Host.waitFor(() -> shows(isa, FragmentWait.class) && map(isa).getMapScreenMarkers().size() == 2));
        assertEquals("快车", text(isa, R.id.carlevelfragmentwait0));
        assertEquals("不拼车", text(isa, R.id.carlevelfragmentwait1));
        assertEquals("现在出发", text(isa, R.id.carlevelfragmentwait2));
        assertEquals("大雁塔北广场", text(isa, R.id.startPlaceFragmentWait));
        assertEquals("钟楼", text(isa, R.id.endPlaceFragmentWait));
        // Marker 0 is the start at the order's own coordinates, and marker 1 is 钟楼.
        assertEquals(new LatLng(34.2222, 108.9645), map(isa).getMapScreenMarkers().get(0).getPosition());
        assertEquals(new LatLng(34.2612, 108.9471), map(isa).getMapScreenMarkers().get(1).getPosition());

        server.accept(no);
        poll(isa, FragmentWaitCar.class);
        JSONObject order = server.order(no);
        // Once a driver is assigned, a third marker for the car is added.
        assertTrue(Host.waitFor(() -> map(isa).getMapScreenMarkers().size() == 3));
        assertEquals(order.getString("order_driverName") + " " + order.getString("order_carNumber"), text(isa, R.id.driverName));
        assertEquals(order.getIntValue("order_driverServicePoint"), stars(isa));
        LatLng car = map(isa).getMapScreenMarkers().get(2).getPosition();
        // Two seconds on the looper's clock are enough for the car marker to change position.
        Host.pass(2000);
        assertNotEquals(car, map(isa).getMapScreenMarkers().get(2).getPosition());
        isa.findViewById(R.id.callWaitCar).performClick();
        // The call button asks for an ACTION_DIAL intent carrying the driver's mobile number.
        Intent dial = Host.started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + order.getString("order_driverMobile"), dial.getDataString());

        server.arrive(no);
        poll(isa, FragmentCarArrival.class);
        assertEquals(order.getString("order_driverName") + " " + order.getString("order_carNumber"), text(isa, R.id.driverName));
        server.start(no);
        poll(isa, FragmentStartService.class);
        assertEquals("钟楼", text(isa, R.id.endPlaceFragmentWait));
        server.finish(no);
        poll(isa, FragmentOrderPay.class);
        assertEquals(server.order(no).getString("order_priceTotal"), text(isa, R.id.price));

        server.markPaid(no);
        // Payment keeps FragmentOrderPay on screen, so the test waits for the tip view rather than
        // for another fragment.
        nextPoll();
        assertTrue(Host.waitFor(() -> isa.findViewById(R.id.paysuccesstips).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, isa.findViewById(R.id.paybox).getVisibility());
    }

    private static int width(InServiceActivity isa, int id) {
        return isa.findViewById(id).getWidth();
    }

    @Test
    public void waitingOrderIsCancelledInTwoSteps() throws Exception {
        String no = order(Host.login("13600000702"), "大雁塔", "1", "4", "");
        InServiceActivity isa = open(no);
        assertTrue(Host.waitFor(() -> shows(isa, FragmentWait.class) && width(isa, R.id.cancellOrder) > 0));
        assertEquals("专车", text(isa, R.id.carlevelfragmentwait0));
        // The full width is taken once the first layout has given the button a width above zero.
        int full = width(isa, R.id.cancellOrder);
        isa.findViewById(R.id.cancellOrder).performClick();
        // 300 ms lets the animation that swaps the cancel button for the confirm panel finish.
        Host.pass(300);
        assertEquals(0, width(isa, R.id.cancellOrder));
        assertEquals(full, width(isa, R.id.confirmbox));
        isa.findViewById(R.id.unconfirmcancelbox).performClick();
        Host.pass(300);
        assertEquals(full, width(isa, R.id.cancellOrder));
        assertEquals(0, width(isa, R.id.confirmbox));
        // Stepping back from the confirm leaves the server's status at 666.
        assertEquals("666", Host.server().order(no).getString("order_status"));

        isa.findViewById(R.id.cancellOrder).performClick();
        Host.pass(300);
        isa.findViewById(R.id.confirmcancelbox).performClick();
        // The confirmed cancel hides the cancel button once the server has replied; 300 ms more
        // lets the success panel grow to the full width.
        assertTrue(Host.waitFor(() -> isa.findViewById(R.id.cancellOrder).getVisibility() == View.GONE));
        Host.pass(300);
        assertEquals("111", Host.server().order(no).getString("order_status"));
        assertEquals(full, width(isa, R.id.confirmsuccessbox));
        // After the cancel, the title bar stays in the layout but is not drawn.
        assertEquals(View.INVISIBLE, isa.findViewById(R.id.titlebox).getVisibility());
    }

    @Test
    public void cancelRefusedByTheServerShowsItsMessage() throws Exception {
        TaxiServer server = Host.server();
        String no = order(Host.login("13600000703"), "大雁塔", "0", "4", "");
        InServiceActivity isa = open(no);
        assertTrue(Host.waitFor(() -> shows(isa, FragmentWait.class)));
        server.accept(no);
        // The order is taken to 333 behind the screen's back, so the cancel request meets an order
        // the server refuses to cancel.
        server.arrive(no);
        server.start(no);
        isa.findViewById(R.id.cancellOrder).performClick();
        Host.pass(300);
        isa.findViewById(R.id.confirmcancelbox).performClick();
        assertTrue(Host.waitFor(() -> "订单已开始或已结束，无法取消".equals(ShadowToast.getTextOfLatestToast())));
        // After the refusal the loading overlay is gone and the confirm panel stays open for
        // another try.
        assertEquals(View.GONE, isa.findViewById(R.id.loadingBox).getVisibility());
        assertEquals(View.VISIBLE, isa.findViewById(R.id.confirmbox).getVisibility());
        assertEquals("333", server.order(no).getString("order_status"));
        // Moves the order on to its end so its driver is free again.
        release(no);
    }

    @Test
    public void carpoolOffersAreListedAndTheConfirmedDriverComes() throws Exception {
        TaxiServer server = Host.server();
        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        // A time on the next day in the server's format, with seconds always written as 00.
        String no = order(Host.login("13600000704"), "大雁塔", "2", "2", new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(tomorrow));
        InServiceActivity isa = open(no);
        assertTrue(Host.waitFor(() -> shows(isa, FragmentWait.class)));
        assertEquals("合乘车", text(isa, R.id.carlevelfragmentwait0));
        assertEquals("2 人", text(isa, R.id.carlevelfragmentwait1));
        // The same time is shown back in the screen's month-day form.
        assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(tomorrow), text(isa, R.id.carlevelfragmentwait2));

        server.applyCarpool(no);
        // Two offers, so the list has a second row to confirm.
        server.applyCarpool(no);
        ListView offers = isa.findViewById(R.id.mylistviewbox);
        nextPoll();
        // A child count above zero means the rows are laid out, not just counted by the adapter.
        assertTrue(Host.waitFor(() -> offers.getCount() == 2 && offers.getChildCount() > 0));
        String first = ((TextView) offers.getChildAt(0).findViewById(R.id.namebox)).getText().toString();
        offers.setSelection(1);
        assertTrue(Host.waitFor(() -> offers.getLastVisiblePosition() == 1));
        // The child index counts from the first visible row; with row 1 first visible this is
        // child 0.
        View second = offers.getChildAt(1 - offers.getFirstVisiblePosition());
        String name = ((TextView) second.findViewById(R.id.namebox)).getText().toString();
        assertNotEquals(first, name);
        second.findViewById(R.id.confirmbox).performClick();
        Host.pass(300);
        // Confirming opens a second panel, whose height above zero shows it expanded.
        assertTrue(second.findViewById(R.id.reconfirm).getHeight() > 0);
        second.findViewById(R.id.reconfirmbox).performClick();
        assertTrue(Host.waitFor(() -> shows(isa, FragmentWaitCar.class)));
        // The driver the rider confirmed is the one the server assigns.
        assertEquals(name, server.order(no).getString("order_driverName"));
        assertTrue(text(isa, R.id.driverName).startsWith(name + " "));
        release(no);
    }

    @Test
    public void cancelWhileTheCarComesEndsInTheCancelNotice() throws Exception {
        TaxiServer server = Host.server();
        String no = order(Host.login("13600000705"), "大雁塔", "0", "4", "");
        // Accepted before the screen opens, so its first fetch shows FragmentWaitCar.
        server.accept(no);
        InServiceActivity isa = open(no);
        assertTrue(Host.waitFor(() -> shows(isa, FragmentWaitCar.class) && width(isa, R.id.cancellOrder) > 0));
        int full = width(isa, R.id.cancellOrder);
        isa.findViewById(R.id.cancellOrder).performClick();
        Host.pass(300);
        assertEquals(full, width(isa, R.id.confirmbox));
        isa.findViewById(R.id.confirmcancelbox).performClick();
        assertTrue(Host.waitFor(() -> isa.findViewById(R.id.cancellOrder).getVisibility() == View.GONE));
        Host.pass(300);
        assertEquals("111", server.order(no).getString("order_status"));
        assertEquals(full, width(isa, R.id.confirmsuccessbox));

        nextPoll();
        // The next poll replaces the success panel with the cancel notice.
        assertTrue(Host.waitFor(() -> isa.findViewById(R.id.cancelnoticebox).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, isa.findViewById(R.id.confirmsuccessbox).getVisibility());
    }

    /** The rider leaves the screen and comes back to it, as with the home key. */
    private void leaveAndComeBack() {
        // Goes through the whole background and return cycle of the activity's lifecycle.
        controller.pause().stop().restart().start().resume();
    }

    @Test
    public void eachScreenKeepsOneReceiverAndAsksAFewTimesOnlyForARouteItCannotGet() throws Exception {
        TaxiServer server = Host.server();
        String no = order(Host.login("13600000706"), "大雁塔", "0", "4", "");
        InServiceActivity isa = open(no);
        Class<?>[] screens = {FragmentWait.class, FragmentWaitCar.class, FragmentCarArrival.class, FragmentStartService.class};
        for (Class<?> screen : screens) {
            assertTrue(screen.getSimpleName(), Host.waitFor(() -> shows(isa, screen)));
            leaveAndComeBack();
            leaveAndComeBack();
            // After two round trips exactly one receiver may listen for the action.
            assertEquals(screen.getSimpleName(), 1, Host.receivers("BROADCAST_ACTION_GET_INNERDATA"));

            // Without a network the route search fails: it is sent again a few times, then left.
            NetworkInfo network = Host.network(null);
            try {
                isa.findViewById(R.id.mylocation).performClick();
                // quiets() is true only if the looper runs out of work within 200 tasks, so a
                // route search that kept retrying would fail here.
                assertTrue(screen.getSimpleName(), Host.quiets());
            } finally {
                // Restored even when the check fails, so the next screen's route search has a
                // network.
                Host.network(network);
            }
            // Moves the server one state on, so the next round of the loop finds the next screen;
            // the last screen gets no step.
            if (screen == FragmentWait.class) {
                server.accept(no);
            } else if (screen == FragmentWaitCar.class) {
                server.arrive(no);
            } else if (screen == FragmentCarArrival.class) {
                server.start(no);
            }
            nextPoll();
        }
        // The loop ends at FragmentStartService, so the order only needs to be finished.
        release(no);
    }

    @Test
    public void aClosedScreenFetchesNothingOnAPush() throws Exception {
        Host.server();
        InServiceActivity isa = open(order(Host.login("13600000707"), "大雁塔", "0", "4", ""));
        assertTrue(Host.waitFor(() -> shows(isa, FragmentWait.class)));
        // Destroyed before the push is sent; controller is cleared so leave() does not destroy it
        // twice.
        controller.pause().stop().destroy();
        controller = null;
        TomMao.setStorage(Host.app(), "token", "");
        // The server's checkorder count before the broadcast, compared after it has settled.
        int asked = Host.server().requests("checkorder");
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("checkorder"));
        settle();
        assertEquals(asked, Host.server().requests("checkorder"));
        // No screen was started either, not even login for the emptied token.
        assertNull(Host.started());
    }

    @Test
    public void unknownTokenOpensLogin() throws Exception {
        Host.server();
        // With no token stored, the screen ends itself and sends the rider to login.
        TomMao.setStorage(Host.app(), "token", "");
        InServiceActivity isa = open("20200101000000001");
        assertTrue(Host.waitFor(isa::isFinishing));
        assertEquals(LoginActivity.class.getName(), Host.started().getComponent().getClassName());
    }
}
