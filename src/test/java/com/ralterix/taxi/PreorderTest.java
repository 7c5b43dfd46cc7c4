/*
 * Tests the preorder step in MainActivity. openMain logs a rider in at the Bell Tower, pickEnd
 * drives SearchStartActivity to choose 大雁塔 and hands its result back, and FragmentPreorder then
 * draws the route, asks for a price and places the order. The helpers find fragments by their
 * class-name tag, read map lines by reflection, turn picker wheels so listeners hear of it, and
 * walk started intents to find the next activity of a class. Placed orders are checked on the
 * server's record. Refusals are checked through the wrongbox, toasts, the tipsbox and
 * LoginActivity being started.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.ralterix.taxi.tommao.FragmentMain;
import com.ralterix.taxi.tommao.FragmentNumpicker;
import com.ralterix.taxi.tommao.FragmentPreorder;
import com.ralterix.taxi.tommao.FragmentTimepicker;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** FragmentPreorder: the route, the price, the order, errors 1, 2 and 44, and the way back. */
@RunWith(TaxiTestRunner.class)
public class PreorderTest {

    /**
     * Matches the price line in full: group 1 is the distance with one decimal, group 2 the
     * minutes and group 3 the estimate, e.g. "8.3 公里，时长：20 分钟，预估：25.50 元" gives 25.50.
     */
    private static final Pattern PRICE = Pattern.compile("(\\d+\\.\\d) 公里，时长：(\\d+) 分钟，预估：(\\d+\\.\\d+) 元");

    /** MainActivity with the rider logged in and located at the Bell Tower, as the host starts it. */
    private static MainActivity openMain(String mobile) throws Exception {
        // Logs the mobile in and starts MainActivity at latitude 34.2612, longitude 108.9471.
        MainActivity main = Host.main(mobile, 34.2612, 108.9471);
        // Two seconds let location and the start-place lookup run before the title is checked.
        Host.pass(2000);
        assertTrue(Host.waitFor(() -> text(main, R.id.startPlaceTitleTextView).equals("钟楼")));
        return main;
    }

    /** The rider picks 大雁塔 as the destination on FragmentMain, which gives way to FragmentPreorder. */
    private static FragmentPreorder toPreorder(MainActivity main) throws Exception {
        pickEnd(main);
        assertTrue(Host.waitFor(() -> preorder(main) != null && preorder(main).getView() != null));
        return preorder(main);
    }

    /** The rider searches 大雁塔 on the destination screen and picks it; FragmentMain hears of it. */
    private static void pickEnd(MainActivity main) throws Exception {
        main.findViewById(R.id.endPlaceTitleTextView).performClick();
        // The destination screen is asked for a result, so its intent is read from the shadow
        // instead of being started.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Builds the search screen from that same intent so it gets whatever extras MainActivity
        // put in.
        SearchStartActivity end = Robolectric.buildActivity(SearchStartActivity.class, asked.intent).setup().get();
        ((EditText) end.findViewById(R.id.myEditText)).setText("大雁塔");
        ListView list = end.findViewById(R.id.myListView);
        // Waits for the search to list two places before picking the first.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Hands back only the result code, with no data intent, as the search screen set it.
        shadowOf(main).receiveResult(asked.intent, shadowOf(end).getResultCode(), null);
    }

    private static FragmentPreorder preorder(MainActivity main) {
        // Fragments are added under their class name as tag; null once the preorder step is gone.
        return (FragmentPreorder) main.getSupportFragmentManager().findFragmentByTag(FragmentPreorder.class.getName());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The lines on the fragment's map: the Amap stand-in's AMap keeps them in its field "polylines". */
    @SuppressWarnings("unchecked")
    private static List<Polyline> polylines(AMap map) {
        try {
            // The field is read by reflection because AMap offers no getter for its lines.
            Field field = AMap.class.getDeclaredField("polylines");
            field.setAccessible(true);
            return (List<Polyline>) field.get(map);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an AssertionError so the test fails at once.
            throw new AssertionError(e);
        }
    }

    /** The next activity asked for of the given class (skips others), or null. */
    private static Intent next(Class<?> activity) {
        // Relies on each Host.started call giving the next started intent and ending with null;
        // intents of other classes are passed over and not returned again.
        for (Intent intent = Host.started(); intent != null; intent = Host.started()) {
            // Intents with no component are skipped, since they name no activity class.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Opens a picker from the preorder row, lets it slide in, and returns the picker fragment's view. */
    private static View openPicker(MainActivity main, int row, Class<?> picker) {
        main.findViewById(row).performClick();
        // Half a second lets the picker slide in before its view is read.
        Host.pass(500);
        return main.getSupportFragmentManager().findFragmentByTag(picker.getName()).getView();
    }

    /** Turns a wheel as the rider does (the listener hears of it). */
    private static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        // setValue alone does not call the change listener, so it is called below by hand.
        wheel.setValue(value);
        if (shadowOf(wheel).getOnValueChangeListener() != null) {
            // Passes the old and new values as a swipe would, and does nothing when no listener is
            // set.
            shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
        }
    }

    private static String price(MainActivity main) throws Exception {
        // A price counts as shown only when the price box is up and the loading box is gone.
        assertTrue(Host.waitFor(() -> shown(main, R.id.pricebox) && !shown(main, R.id.loadingBox)));
        return text(main, R.id.pricepreorder);
    }

    @Test
    public void riderSeesTheRouteAndPriceThenCallsACarWithSeatsAndATime() throws Exception {
        MainActivity main = openMain("13800000301");
        // The car type is chosen before the destination, so the preorder step opens with it.
        main.findViewById(R.id.type3).performClick();
        FragmentPreorder preorder = toPreorder(main);
        assertEquals("顺风车", text(main, R.id.priceCarType));

        AMap map = ((TextureMapView) preorder.getView().findViewById(R.id.map)).getMap();
        // The route arrives asynchronously, so the test waits for the first line.
        assertTrue(Host.waitFor(() -> !polylines(map).isEmpty()));
        List<LatLng> route = polylines(map).get(0).getPoints();
        assertEquals(new LatLng(34.2612, 108.9471), route.get(0));
        // The route runs from the start point to 大雁塔 at 34.219, 108.9645.
        assertEquals(new LatLng(34.219, 108.9645), route.get(route.size() - 1));
        List<Marker> markers = map.getMapScreenMarkers();
        // The first two screen markers sit on the route's two ends, start first.
        assertEquals(route.get(0), markers.get(0).getPosition());
        assertEquals(route.get(route.size() - 1), markers.get(1).getPosition());

        Matcher whole = PRICE.matcher(price(main));
        assertTrue(text(main, R.id.pricepreorder), whole.matches());
        double wholeCar = Double.parseDouble(whole.group(3));
        // Only a loose bound on the whole-car fare, kept as the figure the shared price must beat.
        assertTrue(wholeCar > 1 && wholeCar < 100);

        View seats = openPicker(main, R.id.pingchetextpreorder, FragmentNumpicker.class);
        turn(seats.findViewById(R.id.numpicker), 2);
        seats.findViewById(R.id.confirmTime).performClick();
        assertEquals("拼车：2 人", text(main, R.id.pingchetextpreorder));
        // Changing seats asks for a new price, so the test waits for the line to change first.
        assertTrue(Host.waitFor(() -> !text(main, R.id.pricepreorder).equals(whole.group())));
        Matcher shared = PRICE.matcher(price(main));
        // Sharing the car with two people is cheaper than the whole-car fare.
        assertTrue(shared.matches() && Double.parseDouble(shared.group(3)) < wholeCar);

        // subType1 is the booking tab, which makes the time row meaningful.
        main.findViewById(R.id.subType1).performClick();
        View time = openPicker(main, R.id.appointTimeFragmentPreorder, FragmentTimepicker.class);
        // Date wheel 1, hour 9 and minute wheel 3 show as tomorrow at 9:30; the minute wheel's
        // value 3 reads 30 分.
        turn(time.findViewById(R.id.datePicker), 1);
        turn(time.findViewById(R.id.hourPicker), 9);
        turn(time.findViewById(R.id.timePicker), 3);
        time.findViewById(R.id.confirmTime).performClick();
        assertTrue(text(main, R.id.appointTimeFragmentPreorder).endsWith(" 9 点 30 分 >"));

        main.findViewById(R.id.order).performClick();
        assertTrue(Host.waitFor(() -> !shown(main, R.id.loadingBox)));
        Intent inService = next(InServiceActivity.class);
        assertNotNull(inService);
        JSONObject order = Host.server().order(inService.getStringExtra("orderno"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Fields in order: level 3 from type3, 2 seats, appType 1 from the booking tab, tomorrow
        // at 09:30, the two places and the status 666.
        assertEquals("3|2|1|" + new SimpleDateFormat("MM月dd日").format(tomorrow.getTime()) + " 09:30|钟楼|大雁塔|666",
                order.get("order_level") + "|" + order.get("order_peopleNum") + "|" + order.get("order_appType") + "|"
                + order.get("order_appTime_str") + "|" + order.get("order_startPlace") + "|" + order.get("order_endPlace")
                + "|" + order.get("order_status"));
    }

    @Test
    public void refusedPriceAndOrderShowTheWrongBoxAndTheMessageThenBackLeads() throws Exception {
        MainActivity main = openMain("13800000302");
        TomMao.setStorage(main, "neworder_num", "5");   // a seat count the service does not take
        toPreorder(main);
        // The refused price shows the wrongbox in place of the price box.
        assertTrue(Host.waitFor(() -> shown(main, R.id.wrongbox)));
        assertFalse(shown(main, R.id.pricebox));
        main.findViewById(R.id.wrongbox).performClick();
        // Tapping the wrongbox asks for the price again, so the loading box shows straight away.
        assertTrue(shown(main, R.id.loadingBox));
        // The retry is refused too, so the wrongbox returns once loading ends.
        assertTrue(Host.waitFor(() -> shown(main, R.id.wrongbox) && !shown(main, R.id.loadingBox)));

        main.findViewById(R.id.order).performClick();
        // The order is refused with the server's message and no in-service screen is started.
        assertTrue(Host.waitFor(() -> "车型或人数有误".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(next(InServiceActivity.class));

        main.findViewById(R.id.fp_back).performClick();
        // Back removes the preorder fragment and FragmentMain is shown again.
        assertTrue(Host.waitFor(() -> preorder(main) == null));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentMain.class.getName()));
    }

    @Test
    public void secondOrderWhileOneIsInProgressShowsTheTipsBox() throws Exception {
        MainActivity main = openMain("13800000303");
        toPreorder(main);
        // Waits for the price so the first order is placed on a priced route.
        price(main);
        main.findViewById(R.id.order).performClick();
        assertTrue(Host.waitFor(() -> next(InServiceActivity.class) != null));
        assertFalse(shown(main, R.id.tipsbox));
        main.findViewById(R.id.order).performClick();
        // The second order, while the first is still in progress, shows the tipsbox instead of
        // another in-service screen.
        assertTrue(Host.waitFor(() -> shown(main, R.id.tipsbox)));
        assertNull(next(InServiceActivity.class));
    }

    @Test
    public void theNowTabDropsABookedTimeFromTheOrder() throws Exception {
        MainActivity main = openMain("13800000305");
        toPreorder(main);
        price(main);
        main.findViewById(R.id.subType1).performClick();
        View time = openPicker(main, R.id.appointTimeFragmentPreorder, FragmentTimepicker.class);
        turn(time.findViewById(R.id.datePicker), 1);
        // A time is booked on the booking tab first.
        time.findViewById(R.id.confirmTime).performClick();
        // Switching to the Now tab before ordering must drop that booked time.
        main.findViewById(R.id.subType0).performClick();
        main.findViewById(R.id.order).performClick();
        assertTrue(Host.waitFor(() -> !shown(main, R.id.loadingBox)));
        JSONObject order = Host.server().order(next(InServiceActivity.class).getStringExtra("orderno"));
        // appType 0 with an empty time string: the booking did not reach the order.
        assertEquals("0|", order.get("order_appType") + "|" + order.get("order_appTime_str"));
    }

    @Test
    public void withoutNetworkTheRouteIsAskedForAFewTimesOnly() throws Exception {
        MainActivity main = openMain("13800000306");
        // Turns the network off and keeps the old state to put back in finally.
        NetworkInfo network = Host.network(null);
        try {
            pickEnd(main);
            // The route requests stop after a few tries, so the app goes quiet, and no line is
            // drawn.
            assertTrue(Host.quiets());
            assertTrue(polylines(((TextureMapView) preorder(main).getView().findViewById(R.id.map)).getMap()).isEmpty());
        } finally {
            Host.network(network);
        }
    }

    @Test
    public void endedSessionSendsTheRiderToLogin() throws Exception {
        MainActivity main = openMain("13800000304");
        toPreorder(main);
        price(main);
        TomMao.setStorage(main, "token", "0123456789abcdef0123456789abcdef");   // the server no longer knows it

        main.findViewById(R.id.order).performClick();
        assertTrue(Host.waitFor(() -> !shown(main, R.id.loadingBox)));
        // Ordering with the unknown session starts LoginActivity.
        assertNotNull(next(LoginActivity.class));
        // The order attempt does not close MainActivity.
        assertFalse(main.isFinishing());

        View seats = openPicker(main, R.id.pingchetextpreorder, FragmentNumpicker.class);
        // Confirming the seat picker asks for a new price with the unknown session; that closes
        // MainActivity and starts login again.
        seats.findViewById(R.id.confirmTime).performClick();
        assertTrue(Host.waitFor(main::isFinishing));
        assertNotNull(next(LoginActivity.class));
    }
}
