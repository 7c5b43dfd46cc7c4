/*
 * Exercises FragmentOrderPay inside InServiceActivity. rideToPay builds a finished, unpaid ride on
 * the test server and opens it, and the tests then rate the driver, pick a pay method and watch
 * for the paid state. The controller field holds the open activity so the @After method can pause,
 * stop and destroy it; a test that tears it down early sets the field to null so this runs only
 * once. Paying checks only that each SDK was asked, that the loading box shows and hides, and that
 * the order stays unpaid until the server is told otherwise.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.StringBuilderPrinter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralterix.taxi.tommao.FragmentOrderPay;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import taxiserver.TaxiServer;

/** FragmentOrderPay: rating the driver, choosing WeChat or Alipay (neither app is here), the paid state. */
@RunWith(TaxiTestRunner.class)
public class OrderPayTest {
    /**
     * Set by rideToPay; null when no activity is open or a test has already destroyed it.
     */
    private ActivityController<InServiceActivity> controller;

    @After
    public void leave() {
        // Skipped when the test tore the activity down itself or never opened one.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** A finished ride waiting for payment, opened as the rider sees it. */
    private InServiceActivity rideToPay(String mobile) throws Exception {
        TaxiServer server = Host.server();
        // Creates an order to 大雁塔 with the token from logging in this mobile.
        String no = InServiceTest.order(Host.login(mobile), "大雁塔", "0", "4", "");
        server.accept(no);
        server.arrive(no);
        server.start(no);
        // The ride is taken up to finish with no markPaid, so the order waits for payment.
        server.finish(no);
        controller = Robolectric.buildActivity(InServiceActivity.class,
                new Intent(Host.app(), InServiceActivity.class).putExtra("orderno", no)).setup();
        InServiceActivity isa = controller.get();
        // Ready once myFrameLayout holds the pay fragment and its payOrder button has been
        // inflated.
        assertTrue(Host.waitFor(() -> isa.getSupportFragmentManager().findFragmentById(R.id.myFrameLayout) instanceof FragmentOrderPay
                && isa.findViewById(R.id.payOrder) != null));
        return isa;
    }

    private static String no(InServiceActivity isa) {
        // The order number comes from the activity's own currentOrder, not from the server.
        return isa.currentOrder.getJSONObject("data").getString("order_number");
    }

    private static boolean filled(InServiceActivity isa, int stars) {
        // Each of the five stars has a hollow and a filled view; slot i is the (i+1)th star.
        int[] hollow = {R.id.pinfen1, R.id.pinfen2, R.id.pinfen3, R.id.pinfen4, R.id.pinfen5};
        int[] full = {R.id.pinfen1_1, R.id.pinfen2_1, R.id.pinfen3_1, R.id.pinfen4_1, R.id.pinfen5_1};
        for (int i = 0; i < 5; i++) {
            // For n stars the first n filled views show and the rest are hollow; with n = 2,
            // pinfen1_1 and pinfen2_1 show and pinfen3 to pinfen5 stay hollow. Any slot that
            // differs returns false.
            if ((isa.findViewById(full[i]).getVisibility() == View.VISIBLE) != (i < stars)
                    || (isa.findViewById(hollow[i]).getVisibility() == View.VISIBLE) != (i >= stars)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void riderRatesTheDriver() throws Exception {
        InServiceActivity isa = rideToPay("13600000711");
        isa.findViewById(R.id.pingfen_button).performClick();
        // Submitting with no star chosen only shows a tip.
        assertEquals("请选择评分", ShadowToast.getTextOfLatestToast());
        isa.findViewById(R.id.pinfen2).performClick();
        assertTrue(filled(isa, 2));
        // A later tap sets the count to that star, so 4 replaces 2 rather than adding to it.
        isa.findViewById(R.id.pinfen4).performClick();
        assertTrue(filled(isa, 4));
        isa.findViewById(R.id.pingfen_button).performClick();
        assertTrue(Host.waitFor(() -> ((TextView) isa.findViewById(R.id.success_text)).getText().toString().equals("评价成功")));
        // The server recorded the four stars that were shown.
        assertEquals(Integer.valueOf(4), Host.server().rating(no(isa)));
        assertEquals(View.GONE, isa.findViewById(R.id.pingfen_button).getVisibility());
        isa.findViewById(R.id.pinfen5).performClick();
        isa.findViewById(R.id.pinfen1_1).performClick();
        // Once rated, the stars are locked: taps on a hollow star and on a filled star leave four
        // filled.
        assertTrue(filled(isa, 4));
    }

    /** The main looper's queued messages as Looper.dump lists them (what, obj, target). */
    private static String queued() {
        StringBuilder out = new StringBuilder();
        // Looper.dump writes each queued message with its what, obj and target, which the regex
        // below reads.
        Looper.getMainLooper().dump(new StringBuilderPrinter(out), "");
        return out.toString();
    }

    @Test
    public void payingNeedsAMethodAndNeitherPaymentAppPays() throws Exception {
        InServiceActivity isa = rideToPay("13600000712");
        View loading = isa.findViewById(R.id.loadingBoxPay);
        isa.findViewById(R.id.payOrder).performClick();
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        // Without a method nothing is sent, so the loading box never shows.
        assertEquals(View.GONE, loading.getVisibility());

        isa.findViewById(R.id.checkboxWx).performClick();
        isa.findViewById(R.id.payOrder).performClick();
        // The loading box shows as soon as the tap is handled, before any reply.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(Host.waitFor(() -> loading.getVisibility() == View.GONE));
        // The WeChat SDK logged a failed send, which shows it was called.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq failed")));

        Host.pass(30000);   // a phone's uptime: Alipay's SDK refuses calls in its first seconds as repeated
        // The WeChat box stayed checked across the wait.
        assertTrue(((CheckBox) isa.findViewById(R.id.checkboxWx)).isChecked());
        isa.findViewById(R.id.checkboxAli).performClick();
        // The two boxes are exclusive: checking Alipay unchecks WeChat.
        assertFalse(((CheckBox) isa.findViewById(R.id.checkboxWx)).isChecked());
        isa.findViewById(R.id.payOrder).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Run one message at a time, so the Alipay result the app's handler gets can be read while queued.
        String result = null;
        // Steps the main looper one task at a time for up to 15 seconds, reading the dump before
        // each step. Once the what=300 message is handled it leaves the queue and its obj can no
        // longer be read.
        for (long end = System.currentTimeMillis() + 15000; result == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Captures the brace-delimited obj of a what=300 message whose target is
            // FragmentOrderPay.
            Matcher m = Pattern.compile("what=300 obj=(\\{[^}]*\\}) target=.*FragmentOrderPay").matcher(queued());
            if (m.find()) {
                result = m.group(1);
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The captured result must carry a resultStatus other than 9000; the message is part of
        // the assertion so a failure prints what was read.
        assertTrue(String.valueOf(result), result != null && result.contains("resultStatus=") && !result.contains("resultStatus=9000"));
        assertTrue(Host.waitFor(() -> loading.getVisibility() == View.GONE));
        // The server's order status is still 222 after the Alipay attempt.
        assertEquals("222", Host.server().order(no(isa)).getString("order_status"));
        // The pay box stays up and no success tip shows while the order is unpaid.
        assertEquals(View.VISIBLE, isa.findViewById(R.id.paybox).getVisibility());
        assertEquals(View.GONE, isa.findViewById(R.id.paysuccesstips).getVisibility());

        Host.server().markPaid(no(isa));
        // Triggers the activity's next poll, which is how it hears of the payment.
        InServiceTest.nextPoll();
        assertTrue(Host.waitFor(() -> isa.findViewById(R.id.paysuccesstips).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, isa.findViewById(R.id.paybox).getVisibility());
    }

    @Test
    public void aReplyThatComesAfterTheRiderLeftIsDropped() throws Exception {
        InServiceActivity isa = rideToPay("13600000714");
        Host.server().markPaid(no(isa));   // the reply will be a refusal, shown as a toast
        // The count of alipay requests before this test's tap, compared after.
        int asked = Host.server().requests("alipay");
        ProxySelector network = ProxySelector.getDefault();
        try {
            ProxySelector.setDefault(new ProxySelector() {   // a slow network: the request goes out a second late
                @Override
                public List<Proxy> select(URI uri) {
                    try {
                        // Each connection's proxy lookup sleeps a second, which delays the
                        // request.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag instead of dropping it.
                        Thread.currentThread().interrupt();
                    }
                    // After the delay the original selector picks the route, so the request still
                    // goes out.
                    return network.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            isa.findViewById(R.id.checkboxAli).performClick();
            isa.findViewById(R.id.payOrder).performClick();
            // The activity is destroyed straight after the tap, while the request is still held
            // up.
            controller.pause().stop().destroy();
            // Cleared so the @After method does not destroy the activity a second time.
            controller = null;
            long late = System.currentTimeMillis() + 2500;
            // Waits 2.5 seconds, past the one-second delay, so the reply has had time to come
            // back; the wait's result is ignored.
            Host.waitFor(() -> System.currentTimeMillis() > late);
        } finally {
            // Put back in finally so later tests use the normal network even if this one fails.
            ProxySelector.setDefault(network);
        }
        // Exactly one alipay request reached the server, so the tap was sent.
        assertEquals(asked + 1, Host.server().requests("alipay"));
        // The refusal came back after the activity was gone and no toast was shown for it.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refusalsOnThePayScreen() throws Exception {
        InServiceActivity isa = rideToPay("13600000713");
        Host.server().markPaid(no(isa));   // paid before the next poll shows it
        isa.findViewById(R.id.checkboxAli).performClick();
        isa.findViewById(R.id.payOrder).performClick();
        // The refusal is shown as the server's message in a toast.
        assertTrue(Host.waitFor(() -> "订单无需支付".equals(ShadowToast.getTextOfLatestToast())));

        TomMao.setStorage(isa, "token", "0123456789abcdef0123456789abcdef");   // a session the server no longer knows
        isa.findViewById(R.id.pinfen3).performClick();
        isa.findViewById(R.id.pingfen_button).performClick();
        // The rating with an unknown session closes the activity instead of rating.
        assertTrue(Host.waitFor(isa::isFinishing));
        assertEquals(LoginActivity.class.getName(), Host.started().getComponent().getClassName());
        // The server stored no rating for the order.
        assertEquals(null, Host.server().rating(no(isa)));
    }
}
