/*
 * Tests the 合乘车 tab of MainActivity, which lists the fixed routes of the district stored as
 * currentDistrict once a fix is known. open and routes bring the rider to that state, and row and
 * tap read or press views inside one RecyclerView row, with tap letting 300 ms pass so the row can
 * rebind. Seat counts, prices and booked times are read from the row texts. Each booking is
 * checked against the order the test server recorded, found through the orderno extra of the
 * activity that opens next. The pixels helper draws the whole window into a bitmap and counts
 * pixels of a colour, to tell what is actually drawn over what.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.FragmentTimepicker;
import com.ralterix.taxi.tommao.TomJobIntentService;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


/** The fixed routes of the 合乘车 tab: the located district's routes, seats, a booked time, booking. */
@RunWith(TaxiTestRunner.class)
public class FixedRoutesTest {

    /** The rider opens the app; with a fix, the host starts the job service and the district is stored. */
    private static MainActivity open(String mobile, double lat, double lng, String district) throws InterruptedException {
        // Host.main opens the main screen at the given fix, and the helper then waits until the
        // district for that fix has been stored.
        MainActivity main = Host.main(mobile, lat, lng);
        Host.until(() -> TomMao.getStorage(main, "currentDistrict").equals(district));
        return main;
    }

    private static MainActivity routes(String mobile) throws InterruptedException {
        // 雁塔区 is the district with three routes; the helper waits until all three rows are laid
        // out.
        MainActivity main = open(mobile, 34.2236, 108.9477, "雁塔区");
        main.findViewById(R.id.type2).performClick();
        RecyclerView lines = main.findViewById(R.id.linesbox);
        Host.until(() -> lines.getChildCount() == 3);
        return main;
    }

    private static String row(MainActivity main, int index, int id) {
        RecyclerView lines = main.findViewById(R.id.linesbox);
        return ((TextView) lines.getChildAt(index).findViewById(id)).getText().toString();
    }

    private static void tap(MainActivity main, int index, int id) {
        RecyclerView lines = main.findViewById(R.id.linesbox);
        lines.getChildAt(index).findViewById(id).performClick();
        Host.pass(300);
    }

    /**
     * NumberPicker.setValue does not notify the change listener, so the listener is called by hand
     * with the old and new values, as a finger turn would do.
     */
    private static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        wheel.setValue(value);
        if (shadowOf(wheel).getOnValueChangeListener() != null) {
            shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
        }
    }

    /** The next activity the app asked for, past the permission requests (no component). */
    private static Intent next() throws InterruptedException {
        // A one-element array lets the lambda pass the intent it found out to the enclosing
        // method.
        Intent[] found = new Intent[1];
        Host.until(() -> {
            // Intents with no component, such as the permission requests, are skipped, and the
            // first intent that names a component ends the wait.
            for (Intent i = Host.started(); i != null; i = Host.started()) {
                if (i.getComponent() != null) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Pixels of the given colour inside the view's area, on the screen drawn as a screenshot is. */
    private static int pixels(MainActivity main, View view, int color) {
        View root = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The entire decor view is drawn first, so a view covered by another one shows the
        // covering colour, not its own.
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int count = 0;
        // Scans only the view's rectangle, using the position it occupies within the window.
        for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
                count += screen.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noticeBarShowsOnTheMapAndNotOverTheRoutesPage() throws Exception {
        MainActivity main = open("15830000004", 34.2526, 108.9472, "碑林区");
        View marquee = main.findViewById(R.id.marqueeView);
        Host.until(() -> marquee.getVisibility() == View.VISIBLE);
        int notice = 0xFFFFF3E0;
        assertTrue(pixels(main, marquee, notice) > 0);

        main.findViewById(R.id.type2).performClick();
        RecyclerView lines = main.findViewById(R.id.linesbox);
        // 碑林区 has two routes, and the first one starts at 钟楼.
        Host.until(() -> lines.getChildCount() == 2);
        assertEquals("钟楼", row(main, 0, R.id.startplacebox));
        View page = main.findViewById(R.id.linepagebox);
        // Zero notice-coloured pixels inside the route page means the notice bar is not drawn over
        // it.
        assertEquals(0, pixels(main, page, notice));
        // Text-coloured pixels in the first row's start place show the page was really drawn, so
        // the zero count above does not just come from a blank screen.
        assertTrue(pixels(main, lines.getChildAt(0).findViewById(R.id.startplacebox), 0xFF333333) > 0);
    }

    @Test
    public void riderBooksARouteWithSeatsAndTime() throws Exception {
        MainActivity main = routes("15830000001");
        assertEquals(View.VISIBLE, main.findViewById(R.id.linepagebox).getVisibility());
        assertEquals("小寨", row(main, 0, R.id.startplacebox));
        assertEquals("西安咸阳国际机场T3航站楼", row(main, 0, R.id.endplacebox));
        // The price follows the seats: 45.0 for one person, and after one plus tap, 2 people and
        // 90.0.
        assertEquals("45.0", row(main, 0, R.id.moneybox));
        tap(main, 0, R.id.plusbox);
        assertEquals("2 人", row(main, 0, R.id.personbox));
        assertEquals("90.0", row(main, 0, R.id.moneybox));

        tap(main, 0, R.id.apptimebox);
        // Tapping a row's time stores pickertype as line before the time picker is shown.
        assertEquals("line", TomMao.getStorage(main, "pickertype"));
        View time = main.getSupportFragmentManager().findFragmentByTag(FragmentTimepicker.class.getName()).getView();
        // Date index 1, hour 9 and minute index 3 give 9 点 30 分 on the row, so index 3 on the
        // minute wheel reads as 30.
        turn(time.findViewById(R.id.datePicker), 1);
        turn(time.findViewById(R.id.hourPicker), 9);
        turn(time.findViewById(R.id.timePicker), 3);
        time.findViewById(R.id.confirmTime).performClick();
        Host.pass(300);
        // The expected day is read from the wheel's own label at index 1, so the test does not
        // compute the date itself.
        String day = ((NumberPicker) time.findViewById(R.id.datePicker)).getDisplayedValues()[1];
        assertEquals(day + " 9 点 30 分 >", row(main, 0, R.id.apptimebox));

        tap(main, 0, R.id.confirmbox);
        Intent next = next();
        assertEquals(InServiceActivity.class.getName(), next.getComponent().getClassName());
        // Confirming closes the route page, and the activity that opens next is InServiceActivity.
        assertEquals(View.GONE, main.findViewById(R.id.linepagebox).getVisibility());
        JSONObject order = Host.server().order(next.getStringExtra("orderno"));
        assertEquals("L001", order.getString("order_lineId"));
        assertEquals(2, order.getIntValue("order_level"));
        assertEquals(2, order.getIntValue("order_peopleNum"));
        assertEquals("小寨", order.getString("order_startPlace"));
        assertEquals("西安咸阳国际机场T3航站楼", order.getString("order_endPlace"));
        // A booked time gives order_appType 1; after the time is cleared, as in the next test, it
        // is 0.
        assertEquals(1, order.getIntValue("order_appType"));
        // The six characters from index 5 of the day label form the date part of the stored time,
        // and minute 30 is written with a zero-padded hour.
        assertEquals(day.substring(5, 11) + " 09:30", order.getString("order_appTime_str"));
    }

    @Test
    public void seatLimitsClearedTimeAndRefusedOrders() throws Exception {
        MainActivity main = routes("15830000002");
        // The row starts at 1 person and four taps would reach 5, but it stops at 4; 4 people cost
        // 100.0, or 25.0 each.
        for (int i = 0; i < 4; i++) {
            tap(main, 1, R.id.plusbox);
        }
        assertEquals("4 人", row(main, 1, R.id.personbox));
        assertEquals("100.0", row(main, 1, R.id.moneybox));
        // Four taps down from 4 stop at 1, so the count never goes below one person.
        for (int i = 0; i < 4; i++) {
            tap(main, 1, R.id.reducebox);
        }
        assertEquals("1 人", row(main, 1, R.id.personbox));

        tap(main, 1, R.id.apptimebox);
        // Confirming without turning any wheel still sets a time, which makes the clear button
        // appear.
        main.getSupportFragmentManager().findFragmentByTag(FragmentTimepicker.class.getName()).getView()
                .findViewById(R.id.confirmTime).performClick();
        Host.pass(300);
        RecyclerView lines = main.findViewById(R.id.linesbox);
        assertEquals(View.VISIBLE, lines.getChildAt(1).findViewById(R.id.timeoffbox).getVisibility());
        tap(main, 1, R.id.timeoffbox);
        // Clearing the time brings the row back to its now text and hides the clear button again.
        assertEquals("现在 >", row(main, 1, R.id.apptimebox));
        assertEquals(View.GONE, lines.getChildAt(1).findViewById(R.id.timeoffbox).getVisibility());

        tap(main, 1, R.id.confirmbox);
        Intent next = next();
        JSONObject order = Host.server().order(next.getStringExtra("orderno"));
        assertEquals("L002", order.getString("order_lineId"));
        assertEquals(0, order.getIntValue("order_appType"));

        // A second order while one is in progress: the server's message.
        main.findViewById(R.id.type2).performClick();
        Host.until(() -> main.findViewById(R.id.linepagebox).getVisibility() == View.VISIBLE && lines.getChildCount() == 3);
        tap(main, 0, R.id.confirmbox);
        Host.until(() -> "您有进行中的订单".equals(ShadowToast.getTextOfLatestToast()));

        // A login the server no longer knows: back to the login screen.
        TomMao.setStorage(main, "token", "expired");
        lines.getChildAt(0).findViewById(R.id.confirmbox).performClick();
        assertTrue(Host.waitFor(main::isFinishing));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void routePageWaitsForLocationShowsEmptyDistrictAndCloses() throws Exception {
        Host.server();
        Host.login("15830000003");
        Host.top(MainActivity.class);
        // Built without Host.main, so no fix exists yet and the tab refuses to open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.type2).performClick();
        assertEquals("请等待定位完成", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.linepagebox).getVisibility());

        // Located at 鼓楼 (莲湖区), which has no routes.
        Host.fix(34.2624, 108.9430);
        // The job service is created by hand here, because Host.main, which would start it, is not
        // used in this test.
        Robolectric.buildService(TomJobIntentService.class).create();
        Host.until(() -> TomMao.getStorage(main, "currentDistrict").equals("莲湖区"));
        main.findViewById(R.id.type2).performClick();
        Host.until(() -> main.findViewById(R.id.linepagebox).getVisibility() == View.VISIBLE);
        // A district with no routes shows the empty box in place of the list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptybox).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.linesbox).getVisibility());

        // The close button hides the page, and so does back; back does not finish the activity.
        main.findViewById(R.id.offlinebox).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.linepagebox).getVisibility());
        main.findViewById(R.id.type2).performClick();
        Host.until(() -> main.findViewById(R.id.linepagebox).getVisibility() == View.VISIBLE);
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.linepagebox).getVisibility());
    }
}
