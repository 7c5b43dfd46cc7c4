/*
 * Drives SearchStartActivity the way the app reaches it: from MainActivity's start and end fields,
 * or directly with a searchType extra of 0 for the pickup and 1 for the destination. Results are
 * read from the adapter's rows, the city labels, the emptyBox and flexLoading views, and the
 * neworder_* values kept through TomMao storage. Result codes are read from the finished screen
 * and passed back to the caller with receiveResult. A city switch opens the CityPickerActivity the
 * screen asked for, taps a row there and hands the picker's result back the same way.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterix.taxi.CitySelect.CityPickerActivity;
import com.ralterix.taxi.tommao.FragmentPreorder;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** SearchStartActivity: nearby places, tips in the end city, the city switch, cancel/back, the result codes. */
@RunWith(TaxiTestRunner.class)
public class SearchStartTest {

    /** MainActivity with the rider logged in and located at the Bell Tower, as the host starts it. */
    private static MainActivity openMain(String mobile) throws Exception {
        // Places the rider at the Bell Tower's coordinates. Host.pass(2000) lets 2000 ms go by so
        // the start title can be filled from the fix before the wait checks it.
        MainActivity main = Host.main(mobile, 34.2612, 108.9471);
        Host.pass(2000);
        assertTrue(Host.waitFor(() -> text(main, R.id.startPlaceTitleTextView).equals("钟楼")));
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The titles of the rows the list shows. */
    private static List<String> rows(SearchStartActivity search) {
        // Builds each row from the adapter rather than reading the ListView's children, so rows
        // count even when the list has not laid them out.
        ListView list = search.findViewById(R.id.myListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void pick(SearchStartActivity search, String title) {
        ListView list = search.findViewById(R.id.myListView);
        // Finds the row by its text, so the first row with that title wins if two share it. The
        // failure message lists every row to show what was there.
        int i = rows(search).indexOf(title);
        assertTrue(title + " not in " + rows(search), i >= 0);
        // performItemClick takes the row view, its position and its id; here the position also
        // serves as the id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void riderPicksPickupNearbyAndDestinationByWordThenSeesThePreorder() throws Exception {
        MainActivity main = openMain("13800000101");

        main.findViewById(R.id.startPlaceTitleTextView).performClick();
        // The screen is started for result, so the test builds that SearchStartActivity itself
        // from the requested intent. searchType 0 marks the pickup search.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, asked.intent.getIntExtra("searchType", -1));
        SearchStartActivity search = Robolectric.buildActivity(SearchStartActivity.class, asked.intent).setup().get();
        assertTrue(Host.waitFor(() -> rows(search).size() > 1));
        // The first nearby row is the spot the rider stands at, the same title MainActivity
        // showed.
        assertEquals("钟楼", rows(search).get(0));
        pick(search, "钟楼(地铁站)");
        assertTrue(search.isFinishing());
        // Picking a pickup finishes the screen with result code 1001; picking a destination below
        // gives 1002.
        assertEquals(1001, shadowOf(search).getResultCode());
        // The result is handed back with null data, so MainActivity cannot read the chosen place
        // from the intent, yet its title still updates.
        shadowOf(main).receiveResult(asked.intent, 1001, null);
        assertEquals("钟楼(地铁站)", text(main, R.id.startPlaceTitleTextView));

        main.findViewById(R.id.endPlaceTitleTextView).performClick();
        asked = shadowOf(main).getNextStartedActivityForResult();
        SearchStartActivity end = Robolectric.buildActivity(SearchStartActivity.class, asked.intent).setup().get();
        assertEquals("西安市", text(end, R.id.cityTextViewEnd));
        // With no word typed, the end list holds more than 30 rows; typing 大雁塔 then narrows it to
        // exactly the two matches below.
        assertTrue(Host.waitFor(() -> rows(end).size() > 30));
        ((EditText) end.findViewById(R.id.myEditText)).setText("大雁塔");
        assertTrue(Host.waitFor(() -> rows(end).size() == 2));
        assertEquals("[大雁塔, 大雁塔北广场]", rows(end).toString());
        pick(end, "大雁塔");
        assertEquals(1002, shadowOf(end).getResultCode());
        // The destination latitude is in storage already, before MainActivity receives result
        // 1002.
        assertEquals("34.219", TomMao.getStorage(main, "neworder_endlat"));
        shadowOf(main).receiveResult(asked.intent, 1002, null);
        assertEquals("大雁塔", text(main, R.id.endPlaceTitleTextView));
        // Once both ends are set, MainActivity adds FragmentPreorder, which is found by its class
        // name used as the tag.
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(FragmentPreorder.class.getName()) != null));
        // The pickup chosen earlier survives the destination pick.
        assertEquals("钟楼(地铁站)", TomMao.getStorage(main, "neworder_startplace"));
    }

    /** Opens SearchStartActivity as FragmentMain would, for the given search type. */
    private static SearchStartActivity openSearch(int searchType) {
        // searchType is the only extra; everything else the screen uses comes from the TomMao
        // storage each test sets first.
        Intent intent = new Intent(Host.app(), SearchStartActivity.class);
        return Robolectric.buildActivity(SearchStartActivity.class, intent.putExtra("searchType", searchType)).setup().get();
    }

    /** Taps a city in the picker the search screen asked for and hands the result back to it. */
    private static void pickCity(SearchStartActivity search, int mode, String city) throws Exception {
        // Tapping the city box starts CityPickerActivity for result. Mode 0 (start) uses request
        // code 2001 and mode 1 (end) uses 2002.
        search.findViewById(R.id.cityTextViewBox).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(mode, asked.intent.getIntExtra("city_search_type", -1));
        assertEquals(2001 + mode, asked.requestCode);
        CityPickerActivity picker = Host.open(asked.intent);
        ListView list = picker.findViewById(R.id.listview_all_city);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > 1));
        // Starts at 1 to skip the first row, and takes the name from each row's second child.
        // Every row whose name matches is tapped, not only the first.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            TextView name = (TextView) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(1);
            if (name.getText().toString().equals(city)) {
                name.performClick();
            }
        }
        assertTrue(picker.isFinishing());
        // The picker's result code is passed back with null data, so the chosen city does not
        // travel in the intent data.
        shadowOf(search).receiveResult(asked.intent, shadowOf(picker).getResultCode(), null);
    }

    @Test
    public void switchingTheCityThroughThePickerSearchesAgain() throws Exception {
        Host.server();
        // Storage starts in Beijing, with a start fix near Tiananmen and an end latitude already
        // set, so the switch can be seen changing all of them.
        TomMao.setStorage(Host.app(), "currentCity", "北京市");
        TomMao.setStorage(Host.app(), "neworder_startcity", "北京市");
        TomMao.setStorage(Host.app(), "neworder_startlat", "39.9087");
        TomMao.setStorage(Host.app(), "neworder_startlng", "116.3975");
        TomMao.setStorage(Host.app(), "neworder_endlat", "39.917");
        SearchStartActivity start = openSearch(0);
        assertTrue(Host.waitFor(() -> rows(start).size() > 0));
        assertEquals("天安门", rows(start).get(0));
        pickCity(start, 0, "西安市");
        assertEquals("西安市", text(start, R.id.cityTextViewStart));
        // After switching the start city to Xi'an, the start point reads 34.343147,108.939621 and
        // the city code 029. The stored end latitude is empty, which leaves the trailing comma.
        assertEquals("34.343147,108.939621,029,", TomMao.getStorage(start, "neworder_startlat") + ","
                + TomMao.getStorage(start, "neworder_startlng") + "," + TomMao.getStorage(start, "neworder_startcitycode")
                + "," + TomMao.getStorage(start, "neworder_endlat"));
        // The list refreshes by itself with places near the new point; nothing is typed.
        assertTrue(Host.waitFor(() -> rows(start).equals(List.of("西安市人民政府", "西安城北客运站"))));

        SearchStartActivity end = openSearch(1);
        // The end screen opens on 北京市 even though the start screen has just switched to 西安市.
        assertEquals("北京市", text(end, R.id.cityTextViewEnd));
        ((EditText) end.findViewById(R.id.myEditText)).setText("站");
        // The typed word is searched in the city shown, so 站 returns Beijing's stations.
        assertTrue(Host.waitFor(() -> rows(end).equals(List.of("北京站", "北京西站"))));
        pickCity(end, 1, "西安市");
        assertEquals("西安市", text(end, R.id.cityTextViewEnd));
        assertEquals("029", TomMao.getStorage(end, "neworder_endcitycode"));
        // After the end switch, the stored start city reads 西安市 as well.
        assertEquals("西安市", TomMao.getStorage(end, "neworder_startcity"));
        // The same word is searched again in the new city without retyping: a Xi'an station
        // appears and Beijing's are gone.
        assertTrue(Host.waitFor(() -> rows(end).contains("西安北站") && !rows(end).contains("北京站")));
    }

    @Test
    public void nothingMatchingShowsTheEmptyBox() throws Exception {
        TomMao.setStorage(Host.app(), "currentCity", "西安市");
        // These coordinates are expected to give no nearby places. The test waits until
        // flexLoading is gone before it checks emptyBox.
        TomMao.setStorage(Host.app(), "neworder_startlat", "34.30");
        TomMao.setStorage(Host.app(), "neworder_startlng", "108.80");
        SearchStartActivity start = openSearch(0);
        assertTrue(Host.waitFor(() -> start.findViewById(R.id.flexLoading).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, start.findViewById(R.id.emptyBox).getVisibility());

        SearchStartActivity end = openSearch(1);
        ((EditText) end.findViewById(R.id.myEditText)).setText("火星基地");
        assertTrue(Host.waitFor(() -> end.findViewById(R.id.emptyBox).getVisibility() == View.VISIBLE));
        assertEquals(0, rows(end).size());
        ((EditText) end.findViewById(R.id.myEditText)).setText("钟楼");
        assertTrue(Host.waitFor(() -> rows(end).size() == 2));
        assertEquals(View.GONE, end.findViewById(R.id.emptyBox).getVisibility());
    }

    @Test
    public void cancelAndBackDropTheStoredEndPoint() {
        TomMao.setStorage(Host.app(), "currentCity", "西安市");
        // The end point is stored first so its removal on leaving can be seen.
        TomMao.setStorage(Host.app(), "neworder_endlat", "34.219");
        TomMao.setStorage(Host.app(), "neworder_endlng", "108.9645");
        SearchStartActivity cancelled = openSearch(1);
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // Joining the two values checks both at once: cancel must leave both latitude and
        // longitude empty.
        assertEquals("", TomMao.getStorage(cancelled, "neworder_endlat") + TomMao.getStorage(cancelled, "neworder_endlng"));

        // Stored again because the cancel above removed it; back must remove it the same way.
        TomMao.setStorage(Host.app(), "neworder_endlat", "34.219");
        TomMao.setStorage(Host.app(), "neworder_endlng", "108.9645");
        SearchStartActivity back = openSearch(1);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals("", TomMao.getStorage(back, "neworder_endlat") + TomMao.getStorage(back, "neworder_endlng"));
    }
}
