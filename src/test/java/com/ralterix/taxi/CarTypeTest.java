/*
 * Exercises FragmentMain's ride options inside MainActivity under Robolectric. The tests click
 * views and turn NumberPicker wheels. They then check text colours, row heights, picker margins,
 * the labels the wheels show and the keys the fragment writes to storage through TomMao. A shown
 * row is 40dp high and a folded one 0. A picker panel is open at bottom margin 0 and closed at
 * -400dp. timeWheelsFollowTheDayAndHour moves the default time zone so that the clock reads a
 * chosen time, and puts it back afterwards.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralterix.taxi.tommao.FragmentNumpicker;
import com.ralterix.taxi.tommao.FragmentTimepicker;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** The car type tabs, the now/booked sub-tabs, the time picker and the seat picker on FragmentMain. */
@RunWith(TaxiTestRunner.class)
public class CarTypeTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Each click is followed by 300 ms of Host.pass so that work posted by the click has run
        // before the caller checks.
        Host.pass(300);
    }

    private static boolean highlighted(MainActivity main, int id) {
        // A tab counts as chosen when its text is drawn in colorWhite.
        return ((TextView) main.findViewById(id)).getCurrentTextColor() == main.getResources().getColor(R.color.colorWhite);
    }

    private static int height(MainActivity main, int id) {
        return main.findViewById(id).getLayoutParams().height;
    }

    private static int margin(MainActivity main, int id) {
        // The cast holds only while the view sits in a LinearLayout; the picker panels are opened
        // and closed through this bottom margin.
        return ((LinearLayout.LayoutParams) main.findViewById(id).getLayoutParams()).bottomMargin;
    }

    private static View picker(MainActivity main, Class<?> fragment) {
        return main.getSupportFragmentManager().findFragmentByTag(fragment.getName()).getView();
    }

    /** Turns a wheel as the rider would: the picker takes the value and tells its listener. */
    private static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        // NumberPicker.setValue does not notify listeners, so the listener the shadow holds is
        // called by hand with the old and new values.
        wheel.setValue(value);
        if (shadowOf(wheel).getOnValueChangeListener() != null) {
            shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
        }
    }

    private static String[] shown(View picker, int id) {
        // getDisplayedValues gives the labels on the wheel, so the checks compare shown text and
        // not indexes.
        return ((NumberPicker) picker.findViewById(id)).getDisplayedValues();
    }

    private static MainActivity open(String mobile) {
        Host.server();
        Host.login(mobile);
        Host.top(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pass(300);
        return main;
    }

    @Test
    public void riderPicksTypeSeatsAndBookedTime() throws Exception {
        MainActivity main = open("15820000001");
        // Expected sizes go through the app's own dip2px, so they match the density the runner
        // uses.
        int rowHeight = TomMao.dip2px(main, 40);
        int hidden = TomMao.dip2px(main, -400);
        assertEquals(true, highlighted(main, R.id.type0));

        click(main, R.id.type1);
        assertEquals(true, highlighted(main, R.id.type1));
        assertEquals(false, highlighted(main, R.id.type0));
        // type1 stores its index "1" under neworder_orderLevel and leaves the carpool row folded
        // to 0.
        assertEquals("1", TomMao.getStorage(main, "neworder_orderLevel"));
        assertEquals(0, height(main, R.id.pingchetext));

        // Only type3 unfolds the carpool row to 40dp.
        click(main, R.id.type3);
        assertEquals(true, highlighted(main, R.id.type3));
        assertEquals("3", TomMao.getStorage(main, "neworder_orderLevel"));
        assertEquals(rowHeight, height(main, R.id.pingchetext));

        click(main, R.id.pingchetext);
        assertEquals(0, margin(main, R.id.fragmentnumpicker));
        View seats = picker(main, FragmentNumpicker.class);
        // Index 0 of the seat wheel is 不拼车 and indexes 1 to 3 are seat counts, so index 2 picks 2
        // seats.
        assertArrayEquals(new String[]{"不拼车", "1", "2", "3"}, shown(seats, R.id.numpicker));
        turn(seats.findViewById(R.id.numpicker), 2);
        seats.findViewById(R.id.confirmTime).performClick();
        Host.pass(300);
        // Confirming shows 拼车：2 人, stores "2" and slides the panel back to -400dp.
        assertEquals("拼车：2 人", text(main, R.id.pingchetext));
        assertEquals("2", TomMao.getStorage(main, "neworder_num"));
        assertEquals(hidden, margin(main, R.id.fragmentnumpicker));

        click(main, R.id.subType1);
        assertEquals(true, highlighted(main, R.id.subType1));
        assertEquals(rowHeight, height(main, R.id.appointTimeFragmentMain));
        click(main, R.id.appointTimeFragmentMain);
        assertEquals(0, margin(main, R.id.fragmentpicker));
        View time = picker(main, FragmentTimepicker.class);
        // Date index 1 is the day after today, where the wheels list every hour from 0 and every
        // ten minutes, so hour index 9 is 9 点 and minute index 3 is 30 分.
        turn(time.findViewById(R.id.datePicker), 1);
        turn(time.findViewById(R.id.hourPicker), 9);
        turn(time.findViewById(R.id.timePicker), 3);
        time.findViewById(R.id.confirmTime).performClick();
        Host.pass(300);
        // The date label is read back from the wheel because it depends on today's date.
        String day = shown(time, R.id.datePicker)[1];
        assertEquals(day + " 9 点 30 分 >", text(main, R.id.appointTimeFragmentMain));
        assertEquals(day, TomMao.getStorage(main, "neworder_appdate"));
        assertEquals("9 点", TomMao.getStorage(main, "neworder_apphour"));
        assertEquals("30 分", TomMao.getStorage(main, "neworder_appminute"));
        assertEquals(hidden, margin(main, R.id.fragmentpicker));
    }

    @Test
    public void comingBackKeepsTheChosenTypeAndSeats() throws Exception {
        Host.server();
        Host.login("15820000002");
        Host.top(MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.pass(300);
        click(main, R.id.type3);
        click(main, R.id.pingchetext);
        View seats = picker(main, FragmentNumpicker.class);
        turn(seats.findViewById(R.id.numpicker), 2);
        seats.findViewById(R.id.confirmTime).performClick();
        Host.pass(300);

        // The rider leaves the app and comes back to it.
        controller.pause().stop().restart().start().resume();
        Host.pass(300);
        // Being stopped and restarted without being rebuilt, the activity still shows type3 and
        // the 2 chosen seats.
        assertEquals(true, highlighted(main, R.id.type3));
        assertEquals(false, highlighted(main, R.id.type0));
        assertEquals("拼车：2 人", text(main, R.id.pingchetext));
        assertEquals("2", TomMao.getStorage(main, "neworder_num"));
    }

    /** Sets the device's time zone so that its clock reads hour:minute now. */
    private static void clockAt(int hour, int minute) {
        // Minutes from the current UTC time of day to the wanted time, wrapped into 0 to 1439 and
        // used as a positive GMT offset; wanting 14:31 at 09:00 UTC gives 871 - 540 = 331, that is
        // GMT+05:31.
        long offset = Math.floorMod(hour * 60 + minute - System.currentTimeMillis() / 60000 % 1440, 1440);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    @Test
    public void timeWheelsFollowTheDayAndHour() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The zone is restored in finally, so later tests get the original clock even when an
        // assertion fails.
        try {
            clockAt(14, 31);
            timeWheels();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void timeWheels() throws Exception {
        MainActivity main = open("15820000003");
        click(main, R.id.subType1);
        click(main, R.id.appointTimeFragmentMain);
        View time = picker(main, FragmentTimepicker.class);
        Calendar now = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        String[] days = shown(time, R.id.datePicker);
        // The date wheel lists today and the next two days, and only today's label carries the
        // suffix 今天.
        assertEquals(3, days.length);
        assertEquals(format.format(now.getTime()) + " 今天", days[0]);
        now.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(format.format(now.getTime()), days[2].split(" ")[0]);

        // Today at 14:31: from the current hour, and in that hour from the next ten minutes.
        String[] minutes = {"00 分", "10 分", "20 分", "30 分", "40 分", "50 分"};
        // At 14:31 today's hours run from 14 to 23, which is 10 entries, and in hour 14 only 40 分
        // and 50 分 are left; from hour 15 on all six are offered.
        assertEquals("14 点", shown(time, R.id.hourPicker)[0]);
        assertEquals(10, shown(time, R.id.hourPicker).length);
        assertArrayEquals(new String[]{"40 分", "50 分"}, shown(time, R.id.timePicker));
        turn(time.findViewById(R.id.hourPicker), 1);
        assertEquals(6, shown(time, R.id.timePicker).length);
        // Another day: every hour and every ten minutes; back to today: limited again.
        turn(time.findViewById(R.id.datePicker), 2);
        assertEquals(24, shown(time, R.id.hourPicker).length);
        assertArrayEquals(minutes, shown(time, R.id.timePicker));
        turn(time.findViewById(R.id.datePicker), 0);
        assertEquals("14 点", shown(time, R.id.hourPicker)[0]);
        assertEquals("40 分", shown(time, R.id.timePicker)[0]);
        // At 14:52 no slot of 14 点 is left: today starts at 15 点, every ten minutes of it.
        clockAt(14, 52);
        // At 14:52 hour 14 has no minutes left, so today starts at 15 with 9 hours (15 to 23) and
        // all six minutes; the date is turned away and back so that the wheels are rebuilt with
        // the new clock.
        turn(time.findViewById(R.id.datePicker), 1);
        turn(time.findViewById(R.id.datePicker), 0);
        assertEquals("15 点", shown(time, R.id.hourPicker)[0]);
        assertEquals(9, shown(time, R.id.hourPicker).length);
        assertArrayEquals(minutes, shown(time, R.id.timePicker));

        // 取消 closes the picker and keeps no time; 现在 clears a chosen one.
        time.findViewById(R.id.off).performClick();
        Host.pass(300);
        assertEquals(TomMao.dip2px(main, -400), margin(main, R.id.fragmentpicker));
        assertEquals("", TomMao.getStorage(main, "neworder_appdate"));
        click(main, R.id.appointTimeFragmentMain);
        // Confirming without turning a wheel keeps the first entries, so today's label is stored
        // as the date.
        time.findViewById(R.id.confirmTime).performClick();
        Host.pass(300);
        assertEquals(days[0], TomMao.getStorage(main, "neworder_appdate"));
        // subType0 folds the time row to 0, puts back 预约时间 > and empties the stored date and hour.
        click(main, R.id.subType0);
        assertEquals(true, highlighted(main, R.id.subType0));
        assertEquals("预约时间 >", text(main, R.id.appointTimeFragmentMain));
        assertEquals(0, height(main, R.id.appointTimeFragmentMain));
        assertEquals("", TomMao.getStorage(main, "neworder_appdate"));
        assertEquals("", TomMao.getStorage(main, "neworder_apphour"));
    }

    @Test
    public void noCarpoolAndTheFastTabsResetTheSeats() throws Exception {
        MainActivity main = open("15820000004");
        click(main, R.id.type3);
        click(main, R.id.pingchetext);
        View seats = picker(main, FragmentNumpicker.class);
        turn(seats.findViewById(R.id.numpicker), 3);
        seats.findViewById(R.id.confirmTime).performClick();
        Host.pass(300);
        assertEquals("3", TomMao.getStorage(main, "neworder_num"));

        // 快车 stores no carpool and folds the seat row away.
        click(main, R.id.type0);
        // No carpool is stored as "4" under neworder_num, the same value the 不拼车 entry stores
        // below.
        assertEquals("4", TomMao.getStorage(main, "neworder_num"));
        assertEquals(0, height(main, R.id.pingchetext));

        click(main, R.id.type3);
        click(main, R.id.pingchetext);
        // Index 0 is 不拼车; confirming it shows 不拼车 > and stores "4".
        turn(seats.findViewById(R.id.numpicker), 0);
        seats.findViewById(R.id.confirmTime).performClick();
        Host.pass(300);
        assertEquals("不拼车 >", text(main, R.id.pingchetext));
        assertEquals("4", TomMao.getStorage(main, "neworder_num"));
    }
}
