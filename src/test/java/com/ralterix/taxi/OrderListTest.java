/*
 * Checks OrderActivity's list of paid orders and OrderDetailActivity against the test server. Each
 * test first creates paid orders through ride, which posts order_1 and walks the server through
 * accept, arrive, start, finish and markPaid. It then opens the list and waits for loadingBox to
 * turn GONE. Pages hold 20 rows, newest first, and scrolling to the last row asks for the next
 * one. emptyBox, wrongBox and a toast cover no orders, a failed first load and a failed later
 * page. Storing the token "expired" makes requests fail, and storing a good token again lets a
 * retry succeed.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import taxiserver.TaxiServer;

/** The rider's finished (paid) orders: pages, fresh, the error and empty boxes, and one order's detail. */
@RunWith(TaxiTestRunner.class)
public class OrderListTest {

    /**
     * Rides the rider takes, oldest first, each from "起点i": order_1 over HTTPS with the rider's
     * token as FragmentPreorder sends it, then a driver accepts, arrives, starts and finishes and the
     * fare is paid.
     */
    private static List<String> ride(String token, int from, int count) throws Exception {
        List<String> orders = new ArrayList<>();
        TaxiServer server = Host.server();
        // Each order's start place carries its index, so from 1 and count 21 gives 起点1 to 起点21,
        // with 起点21 the newest.
        for (int i = from; i < from + count; i++) {
            String body = "token=" + token + "&startplace=起点" + i + "&endplace=大雁塔&startlat=34.261000&startlng=108.942300"
                    + "&endlat=34.219200&endlng=108.964200&carlevel=0&peoplenum=4&apptime=";
            // The msg field of the order_1 reply is the new order number, which the server's state
            // calls below take.
            String order = Host.post("order_1", body).getString("msg");
            server.accept(order);
            server.arrive(order);
            server.start(order);
            server.finish(order);
            // markPaid comes last, after the ride is finished, so the order is one the paid list
            // can show.
            server.markPaid(order);
            orders.add(order);
        }
        return orders;
    }

    private static OrderActivity open() {
        // visible() attaches the window, so rows are laid out and have window positions for
        // tapFirstRow.
        return Robolectric.buildActivity(OrderActivity.class).setup().visible().get();
    }

    private static ListView list(OrderActivity orders) {
        return orders.findViewById(R.id.myListView);
    }

    private static int shown(OrderActivity orders, int id) {
        return orders.findViewById(id).getVisibility();
    }

    private static boolean answered(OrderActivity orders) {
        // loadingBox turning GONE marks any answer: rows, no rows or an error.
        return shown(orders, R.id.loadingBox) == View.GONE;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The start place on the list's first row as drawn. */
    private static String firstRow(OrderActivity orders) {
        // Lets the list lay out rows first; getChildAt(0) is the first visible row, which callers
        // scroll to the top where needed.
        Host.pass(100);
        return text(list(orders).getChildAt(0), R.id.startPlace);
    }

    /** Taps the middle of the list's first row through the window, where the rider's finger lands. */
    private static Intent tapFirstRow(OrderActivity orders) {
        View row = list(orders).getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The row's centre in window coordinates, e.g. a row at (0, 200) that is 1080 by 160 gives
        // (540, 280).
        float x = at[0] + row.getWidth() / 2f;
        float y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart go through the window's touch dispatch, so the click
        // reaches the list as a finger's would.
        orders.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        orders.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the click and the activity start time to run before the next started intent is
        // read.
        Host.pass(500);
        return Host.started();
    }

    private static void scrollToEnd(OrderActivity orders) {
        // Selecting the last row brings the list's end into view, which is what these tests use to
        // ask for the next page.
        list(orders).setSelection(list(orders).getCount() - 1);
        Host.pass(100);
    }

    @Test
    public void riderPagesThroughPaidOrdersAndOpensOneToDialItsDriver() throws Exception {
        // 21 paid orders, so the first page shows 20 and one is left for the second page.
        List<String> paid = ride(Host.login("13820000001"), 1, 21);
        OrderActivity orders = open();
        ListView list = list(orders);
        assertTrue(Host.waitFor(() -> list.getCount() == 20 && answered(orders)));
        // Newest first: the top row is the last order ridden.
        assertEquals("起点21", firstRow(orders));
        scrollToEnd(orders);
        assertTrue(Host.waitFor(() -> list.getCount() == 21 && answered(orders)));

        // Scrolls back so the first visible child is the newest order again before the tap.
        list.setSelection(0);
        Host.pass(100);
        Intent intent = tapFirstRow(orders);
        // paid.get(20) is the 21st and newest order, 起点21, the top row.
        assertEquals(paid.get(20), intent.getStringExtra("orderNumber"));
        OrderDetailActivity detail = Host.open(intent);
        View window = detail.getWindow().getDecorView();
        // The server's record is the reference for every detail field checked below.
        JSONObject o = Host.server().order(paid.get(20));
        assertTrue(Host.waitFor(() -> text(window, R.id.orderNumber).equals(paid.get(20))));
        assertEquals("起点21", text(window, R.id.startPlace));
        // The fare is drawn with a "¥ " prefix in front of the server's total.
        assertEquals("¥ " + o.getString("order_priceTotal"), text(window, R.id.money));
        assertEquals(o.getString("order_payTime"), text(window, R.id.payTime));
        assertEquals(o.getString("order_driverName"), text(window, R.id.driverName));
        assertEquals(o.getString("order_carNumber"), text(window, R.id.carNumber));
        detail.findViewById(R.id.call).performClick();
        Intent dial = Host.started();
        // Tapping call opens the dialer with the driver's number and does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + o.getString("order_driverMobile"), dial.getDataString());
    }

    @Test
    public void freshShowsTheServersCurrentOrdersNewestFirst() throws Exception {
        String token = Host.login("13820000002");
        ride(token, 1, 1);
        OrderActivity orders = open();
        assertTrue(Host.waitFor(() -> list(orders).getCount() == 1 && answered(orders)));
        assertEquals("起点1", firstRow(orders));
        // This order is created after the list has loaded, so only fresh can bring it in.
        ride(token, 2, 1);
        orders.findViewById(R.id.fresh).performClick();
        assertTrue(Host.waitFor(() -> list(orders).getCount() == 2 && answered(orders)));
        // After the refresh the newer order is on top, not appended below the old one.
        assertEquals("起点2", firstRow(orders));
    }

    @Test
    public void noneShowsTheEmptyBoxAndAFailureTheWrongBoxWhoseTapRetries() throws Exception {
        Host.login("13820000003");
        OrderActivity empty = open();
        assertTrue(Host.waitFor(() -> answered(empty) && shown(empty, R.id.emptyBox) == View.VISIBLE));
        // With no orders the list itself is hidden, not just left empty.
        assertEquals(View.GONE, shown(empty, R.id.myListView));
        assertEquals(View.GONE, shown(empty, R.id.wrongBox));
        // One paid order now exists for this rider, so the fresh tap below replaces the empty box
        // with one row.
        ride(Host.login("13820000003"), 1, 1);
        empty.findViewById(R.id.fresh).performClick();
        assertTrue(Host.waitFor(() -> answered(empty) && list(empty).getCount() == 1));
        assertEquals(View.GONE, shown(empty, R.id.emptyBox));

        // Only the stored token is changed; the next list opened fails its first load.
        TomMao.setStorage(Host.app(), "token", "expired");
        OrderActivity failed = open();
        assertTrue(Host.waitFor(() -> answered(failed) && shown(failed, R.id.wrongBox) == View.VISIBLE));
        assertEquals(View.GONE, shown(failed, R.id.myListView));
        // Another rider logs in and gets one paid order, so the retry shows that order.
        List<String> paid = ride(Host.login("13820000004"), 1, 1);
        failed.findViewById(R.id.wrongBox).performClick();
        assertTrue(Host.waitFor(() -> answered(failed) && list(failed).getCount() == 1));
        assertEquals(View.GONE, shown(failed, R.id.wrongBox));
        assertEquals("起点1", firstRow(failed));
        // The retried row opens the order that was just paid.
        assertEquals(paid.get(0), tapFirstRow(failed).getStringExtra("orderNumber"));
    }

    @Test
    public void aFailedNextPageKeepsTheRowsAndAFullLastPageAsksOnceMore() throws Exception {
        String token = Host.login("13820000005");
        ride(token, 1, 20);
        OrderActivity orders = open();
        assertTrue(Host.waitFor(() -> list(orders).getCount() == 20 && answered(orders)));
        TomMao.setStorage(Host.app(), "token", "expired");
        scrollToEnd(orders);
        // A failed later page gives only a toast, not the wrongBox, and the 20 rows already loaded
        // stay.
        assertTrue(Host.waitFor(() -> answered(orders) && "请检查网络".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(20, list(orders).getCount());
        assertEquals(View.GONE, shown(orders, R.id.wrongBox));

        // With the good token back, the next page is empty because exactly 20 orders exist.
        TomMao.setStorage(Host.app(), "token", token);
        scrollToEnd(orders);
        // Scrolling to the end asks again at once, so the loading box shows right away.
        assertEquals(View.VISIBLE, shown(orders, R.id.loadingBox));
        assertTrue(Host.waitFor(() -> answered(orders)));
        assertEquals(20, list(orders).getCount());
        // An empty next page is not the empty state: the emptyBox stays hidden while rows exist.
        assertEquals(View.GONE, shown(orders, R.id.emptyBox));
        // Only the earlier failure's toast was shown; the empty page adds none.
        assertEquals(1, ShadowToast.shownToastCount());
        scrollToEnd(orders);
        // After a page comes back with nothing, reaching the end again asks for no more.
        assertEquals(View.GONE, shown(orders, R.id.loadingBox));
    }

    @Test
    public void aFailedDetailShowsTheWrongBoxWhoseTapRetries() throws Exception {
        String token = Host.login("13820000006");
        String order = ride(token, 1, 1).get(0);
        TomMao.setStorage(Host.app(), "token", "expired");
        // The detail screen opens straight from an intent holding only the order number, with the
        // token already bad.
        OrderDetailActivity detail = Host.open(new Intent(Host.app(), OrderDetailActivity.class).putExtra("orderNumber", order));
        View window = detail.getWindow().getDecorView();
        assertTrue(Host.waitFor(() -> window.findViewById(R.id.wrongBox).getVisibility() == View.VISIBLE));
        // No fields are filled while the load has failed.
        assertEquals("", text(window, R.id.orderNumber));

        TomMao.setStorage(Host.app(), "token", token);
        // Tapping the wrongBox reloads with the restored token.
        detail.findViewById(R.id.wrongBox).performClick();
        assertTrue(Host.waitFor(() -> text(window, R.id.orderNumber).equals(order)));
        assertEquals(View.GONE, window.findViewById(R.id.wrongBox).getVisibility());
    }
}
