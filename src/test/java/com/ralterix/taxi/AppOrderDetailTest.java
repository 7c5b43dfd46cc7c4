/*
 * Drives AppOrderDetailActivity under Robolectric through the life of a booked ride. Each test
 * books an order with Host.post and moves it on the server with accept, arrive, start and finish.
 * It then opens the screen and polls with Host.waitFor until the reply has shown the expected
 * status or finished the activity. The assertions read view texts, visibilities, the latest toast,
 * the latest started intent and the order record held by Host.server(). Each test logs in with a
 * mobile number no other test uses.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The booked order screen (opened by the system, no code of the app starts it) against the server stand-in. */
@RunWith(TaxiTestRunner.class)
public class AppOrderDetailTest {

    /** Books a ride for an hour from now as FragmentPreorder does: order_1 over HTTPS with the rider's token and an apptime. */
    private static String book(String token) throws Exception {
        // The apptime is one hour after now in the default time zone, formatted yyyy-MM-dd
        // HH:mm:ss, so the booked time lies in the future.
        String appTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
        String body = "token=" + token + "&startplace=钟楼&endplace=大雁塔&startlat=34.261000&startlng=108.942300"
                + "&endlat=34.219200&endlng=108.964200&carlevel=0&peoplenum=4&apptime=" + appTime;
        // Any error other than "0" fails here with the whole reply as the message; on success msg
        // carries the order id.
        JSONObject reply = Host.post("order_1", body);
        assertEquals(reply.toJSONString(), "0", reply.getString("error"));
        return reply.getString("msg");
    }

    private static AppOrderDetailActivity open() {
        // setup() runs the activity from create through resume, so its load starts as soon as it
        // opens; each call builds a new activity.
        return Robolectric.buildActivity(AppOrderDetailActivity.class).setup().get();
    }

    private static String text(AppOrderDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static int shown(AppOrderDetailActivity detail, int id) {
        return detail.findViewById(id).getVisibility();
    }

    /**
     * A hidden loading box is the sign that a server reply has been handled, whatever its result.
     */
    private static boolean answered(AppOrderDetailActivity detail) {
        return shown(detail, R.id.loadingBox) == View.GONE;
    }

    @Test
    public void riderSeesTheBookedOrderRefreshesDialsTheDriverAndCancels() throws Exception {
        // The server accepts the order before the screen opens, so the first load already has a
        // driver to show.
        String order = book(Host.login("13810000001"));
        Host.server().accept(order);
        AppOrderDetailActivity detail = open();
        assertTrue(Host.waitFor(() -> text(detail, R.id.status).equals("司机已接单")));
        JSONObject o = Host.server().order(order);
        assertEquals("钟楼", text(detail, R.id.startPlace));
        assertEquals("大雁塔", text(detail, R.id.endPlace));
        // The expected texts are read from the server's own order record, not written into the
        // test.
        assertEquals(o.getString("order_appTime_str"), text(detail, R.id.startTimebox));
        // The screen shows the driver's name with 【快车】 appended.
        assertEquals(o.getString("order_driverName") + "【快车】", text(detail, R.id.driverName));
        assertEquals(o.getString("order_carNumber"), text(detail, R.id.carNumber));
        assertEquals(View.VISIBLE, shown(detail, R.id.cancel));
        assertEquals(View.VISIBLE, shown(detail, R.id.driverbox));

        // The server moves on while the screen is open; the new status is checked only after the
        // fresh button has started another load.
        Host.server().arrive(order);
        detail.findViewById(R.id.fresh).performClick();
        assertTrue(Host.waitFor(() -> text(detail, R.id.status).equals("司机已到达") && answered(detail)));

        detail.findViewById(R.id.call).performClick();
        // Host.started() gives the latest started intent; the call button opens the dialler on the
        // driver's number, it does not place the call.
        Intent dial = Host.started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + o.getString("order_driverMobile"), dial.getDataString());

        detail.findViewById(R.id.cancel).performClick();
        assertTrue(Host.waitFor(detail::isFinishing));
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        // After a successful cancel the screen closes itself and the server's record reads status
        // 111.
        assertEquals("111", Host.server().order(order).getString("order_status"));
    }

    @Test
    public void cancelShowsBeforeTheTripAndTheDriverBoxOnceADriverHasIt() throws Exception {
        book(Host.login("13810000002"));
        AppOrderDetailActivity waiting = open();
        // With no accept the status reads 等待司机接单: cancel is offered and the driver box stays
        // hidden.
        assertTrue(Host.waitFor(() -> text(waiting, R.id.status).equals("等待司机接单")));
        assertEquals(View.VISIBLE, shown(waiting, R.id.cancel));
        assertEquals(View.GONE, shown(waiting, R.id.driverbox));

        // A second rider's order goes through accept, arrive and start before its screen opens, so
        // it loads already in service.
        String order = book(Host.login("13810000003"));
        Host.server().accept(order);
        Host.server().arrive(order);
        Host.server().start(order);
        AppOrderDetailActivity riding = open();
        assertTrue(Host.waitFor(() -> text(riding, R.id.status).equals("服务中")));
        // In service the cancel button is hidden and the driver box is shown.
        assertEquals(View.GONE, shown(riding, R.id.cancel));
        assertEquals(View.VISIBLE, shown(riding, R.id.driverbox));
        // The running order is finished on the server before the test ends.
        Host.server().finish(order);
    }

    @Test
    public void loadWithoutABookedOrderShowsTheMessageAndAnUnknownTokenOpensLogin() throws Exception {
        Host.login("13810000004");
        AppOrderDetailActivity none = open();
        // With no booking the load still completes: the loading box hides, the toast reads 没有预约订单,
        // and the screen stays open without a cancel button.
        assertTrue(Host.waitFor(() -> answered(none)));
        assertEquals("没有预约订单", ShadowToast.getTextOfLatestToast());
        assertFalse(none.isFinishing());
        assertEquals(View.GONE, shown(none, R.id.cancel));

        // A stored token the server does not know makes the next load close the screen, open
        // LoginActivity and show 请登录.
        TomMao.setStorage(Host.app(), "token", "expired");
        AppOrderDetailActivity stale = open();
        assertTrue(Host.waitFor(stale::isFinishing));
        assertEquals(LoginActivity.class.getName(), Host.started().getComponent().getClassName());
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelRefusedOnceTheTripStartedOrWithAnUnknownToken() throws Exception {
        String order = book(Host.login("13810000005"));
        Host.server().accept(order);
        AppOrderDetailActivity detail = open();
        assertTrue(Host.waitFor(() -> text(detail, R.id.status).equals("司机已接单")));
        // The trip starts on the server after the screen has loaded, so cancel is still on screen;
        // the server refuses it, the screen stays open and the status stays 333.
        Host.server().arrive(order);
        Host.server().start(order);
        detail.findViewById(R.id.cancel).performClick();
        assertTrue(Host.waitFor(() -> answered(detail)));
        assertEquals("订单已开始，无法取消", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        assertEquals("333", Host.server().order(order).getString("order_status"));
        Host.server().finish(order);

        order = book(Host.login("13810000006"));
        AppOrderDetailActivity stale = open();
        assertTrue(Host.waitFor(() -> answered(stale)));
        // The token is swapped only after the load has answered, so it is the cancel request that
        // carries the unknown token; the screen opens login and the order's status reads 666.
        TomMao.setStorage(Host.app(), "token", "expired");
        stale.findViewById(R.id.cancel).performClick();
        assertTrue(Host.waitFor(stale::isFinishing));
        assertEquals(LoginActivity.class.getName(), Host.started().getComponent().getClassName());
        assertEquals("666", Host.server().order(order).getString("order_status"));
    }
}
