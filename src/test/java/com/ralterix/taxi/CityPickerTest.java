/*
 * Drives CityPickerActivity under Robolectric and checks what it shows and what it stores. The
 * picker is either opened directly through openPicker or reached from MainActivity's city button.
 * The helpers rows, names and tap read the list by asking the adapter for each row afresh, so they
 * see every entry, not only the rows laid out on screen. A pick is checked in three ways: the
 * result code set on the picker, the neworder_ keys it writes through TomMao, and, once the result
 * is handed back, the main screen's pickup text, city label and map camera. The last test swaps
 * the process-wide default ProxySelector and puts the original back in a finally block.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.ralterix.taxi.CitySelect.CityPickerActivity;
import com.ralterix.taxi.CitySelect.widget.SideLetterBar;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** CityPickerActivity: the city list, the letter bar, the locate row, the picks and a failed load. */
@RunWith(TaxiTestRunner.class)
public class CityPickerTest {

    /**
     * Builds the picker through its full lifecycle with the given city_search_type extra; the
     * tests here pass 0 and 1.
     */
    private static CityPickerActivity openPicker(int mode) {
        Intent intent = new Intent(Host.app(), CityPickerActivity.class).putExtra("city_search_type", mode);
        return Robolectric.buildActivity(CityPickerActivity.class, intent).setup().get();
    }

    /** The name view of each row the list shows (row 0 is the locate row). */
    private static List<TextView> rows(CityPickerActivity picker) {
        ListView list = picker.findViewById(R.id.listview_all_city);
        List<TextView> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The city name is the second child of each row's view group; asking for the view with
            // a null convertView inflates a fresh row each time.
            names.add((TextView) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(1));
        }
        return names;
    }

    private static List<String> names(CityPickerActivity picker) {
        List<String> names = new ArrayList<>();
        // Skips index 0, the locate row, so the result holds only the city entries; rows is built
        // twice here, once for the loop and once for its size.
        for (TextView row : rows(picker).subList(1, rows(picker).size())) {
            names.add(row.getText().toString());
        }
        return names;
    }

    private static void tap(CityPickerActivity picker, String city) {
        for (TextView row : rows(picker)) {
            if (row.getText().toString().equals(city)) {
                row.performClick();
                return;
            }
        }
        // Failing with the full list of names shows which cities were offered when the expected
        // one is absent.
        throw new AssertionError(city + " not in " + names(picker));
    }

    @Test
    public void riderPicksACityOnTheMainScreenAndTheMapMovesThere() throws Exception {
        MainActivity main = Host.main("13800000201", 34.2612, 108.9471);
        Host.pass(2000);
        TextView pickup = main.findViewById(R.id.startPlaceTitleTextView);
        assertTrue(Host.waitFor(() -> pickup.getText().toString().equals("钟楼")));

        main.findViewById(R.id.citySelect).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        CityPickerActivity picker = Host.open(asked.intent);
        // The list fills asynchronously, so the test waits for at least one city before reading
        // it, then checks that the loading box has been hidden.
        assertTrue(Host.waitFor(() -> names(picker).size() > 0));
        assertEquals(View.GONE, picker.findViewById(R.id.loadingBox).getVisibility());
        assertEquals(List.of("宝鸡市", "北京市", "成都市", "重庆市", "广州市", "杭州市", "南京市", "上海市", "深圳市",
                "天津市", "武汉市", "西安市", "延安市"), names(picker));
        tap(picker, "北京市");
        assertTrue(picker.isFinishing());
        // 2003 is the result code for a city picked from the list; the locate row in a later test
        // gives 2001.
        assertEquals(2003, shadowOf(picker).getResultCode());
        // The pick writes the start city, code and coordinates, copies the city into
        // neworder_endcity, and leaves neworder_endlat empty, as the trailing separator in the
        // expected string shows.
        assertEquals("北京市|010|39.904030|116.407526|北京市|", TomMao.getStorage(main, "neworder_startcity") + "|"
                + TomMao.getStorage(main, "neworder_startcitycode") + "|" + TomMao.getStorage(main, "neworder_startlat") + "|"
                + TomMao.getStorage(main, "neworder_startlng") + "|" + TomMao.getStorage(main, "neworder_endcity") + "|"
                + TomMao.getStorage(main, "neworder_endlat"));

        // Robolectric does not route the picker's result back on its own, so the test delivers it
        // to MainActivity by hand with the same request intent.
        shadowOf(main).receiveResult(asked.intent, 2003, null);
        // The main screen reverse-geocodes the new centre, so the pickup text changes to an
        // address in Beijing rather than the bare city name.
        assertTrue(Host.waitFor(() -> pickup.getText().toString().equals("北京市东城区")));
        assertEquals("北京市", ((TextView) main.findViewById(R.id.cityText)).getText().toString());
        LatLng camera = ((TextureMapView) main.findViewById(R.id.mainMap)).getMap().getCameraPosition().target;
        assertEquals(39.904030, camera.latitude, 1e-9);
        assertEquals(116.407526, camera.longitude, 1e-9);

        // Every other city the list offers: its name and an address at its centre.
        TextView city = main.findViewById(R.id.cityText);
        for (String name : List.of("宝鸡市", "成都市", "重庆市", "广州市", "杭州市", "南京市", "上海市", "深圳市",
                "天津市", "武汉市", "延安市")) {
            // The previous pickup text is captured first, because each pass succeeds only when
            // that text has changed and the city label matches the new name.
            String before = pickup.getText().toString();
            main.findViewById(R.id.citySelect).performClick();
            ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
            CityPickerActivity next = Host.open(ask.intent);
            assertTrue(Host.waitFor(() -> names(next).size() > 0));
            tap(next, name);
            shadowOf(main).receiveResult(ask.intent, 2003, null);
            // The city name is the assertion message, so a failure names the city whose pick did
            // not move the main screen.
            assertTrue(name, Host.waitFor(() -> !pickup.getText().toString().equals(before)
                    && pickup.getText().length() > 0 && city.getText().toString().equals(name)));
        }
    }

    @Test
    public void letterBarJumpsToTheFirstCityOfTheLetter() throws Exception {
        Host.server();
        CityPickerActivity picker = openPicker(1);
        assertTrue(Host.waitFor(() -> names(picker).size() > 0));
        SideLetterBar bar = picker.findViewById(R.id.side_letter_bar);
        // Treating the bar as 27 equal slots, 3.5 slots down lands in the middle of the fourth
        // slot (index 3); with a height of 540 that gives y = 70 inside the slot from 60 to 80.
        float y = bar.getHeight() * 3.5f / 27;   // 定位, A, B, C
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        TextView overlay = picker.findViewById(R.id.tv_letter_overlay);
        assertEquals("C", overlay.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ListView list = picker.findViewById(R.id.listview_all_city);
        // Position 3 is 成都市 because row 0 is the locate row and rows 1 and 2 hold the two B
        // cities, 宝鸡市 and 北京市.
        assertTrue(Host.waitFor(() -> list.getFirstVisiblePosition() == 3));
        assertEquals("成都市", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString());
        // Lifting the finger hides the overlay letter again.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void locateRowFailsThenLocatesAgainAndPicksTheLocatedCity() throws Exception {
        Host.server();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A stored end latitude is set up beforehand so the final assertion can show that picking
        // the located city clears it.
        TomMao.setStorage(Host.app(), "neworder_endlat", "34.219");
        CityPickerActivity picker = openPicker(0);
        // No fix has been given yet, so the first attempt ends in the failure text on the locate
        // row.
        assertTrue(Host.waitFor(() -> rows(picker).get(0).getText().toString().equals("定位失败")));
        // Tapping the failed row starts a new attempt, and the row shows the locating text at
        // once.
        rows(picker).get(0).performClick();
        assertEquals("正在定位...", rows(picker).get(0).getText().toString());
        Host.fix(34.2612, 108.9471);
        assertTrue(Host.waitFor(() -> rows(picker).get(0).getText().toString().equals("西安市")));
        // The client of the failed try was let go, and the one that located stopped.
        assertEquals(0, shadowOf(Host.app().getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
        rows(picker).get(0).performClick();
        assertTrue(picker.isFinishing());
        // 2001 marks a pick made from the locate row, as opposed to 2003 for a pick from the list.
        assertEquals(2001, shadowOf(picker).getResultCode());
        assertEquals("西安市|029|34.2612|108.9471|", TomMao.getStorage(picker, "neworder_startcity") + "|"
                + TomMao.getStorage(picker, "neworder_startcitycode") + "|" + TomMao.getStorage(picker, "neworder_startlat") + "|"
                + TomMao.getStorage(picker, "neworder_startlng") + "|" + TomMao.getStorage(picker, "neworder_endlat"));
    }

    /** The city host cannot be reached: the device's connection to it is refused. */
    private static final ProxySelector UNREACHABLE = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            // Only requests to the city host are sent through a local proxy that refuses the
            // connection; every other host keeps a direct connection.
            return List.of(uri.getHost().equals("customer.ride.example")
                    ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
        }

        // Left empty so that a refused connection is simply reported to the caller and nothing is
        // retried here.
        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    @Test
    public void aFailedLoadShowsTheErrorBoxAndALoadedListIsKept() throws Exception {
        Host.server();
        // The current default is kept so the finally block can restore it for tests that run later
        // in the same JVM.
        ProxySelector network = ProxySelector.getDefault();
        try {
            ProxySelector.setDefault(UNREACHABLE);
            CityPickerActivity failed = openPicker(0);
            // With the host unreachable, the error box replaces both the list and the loading box.
            assertTrue(Host.waitFor(() -> failed.findViewById(R.id.errorbox).getVisibility() == View.VISIBLE));
            assertEquals(View.GONE, failed.findViewById(R.id.normalbox).getVisibility());
            assertEquals(View.GONE, failed.findViewById(R.id.loadingBox).getVisibility());

            ProxySelector.setDefault(network);
            CityPickerActivity loaded = openPicker(0);
            // A successful load gives the same 13 cities as the main-screen test.
            assertTrue(Host.waitFor(() -> names(loaded).size() == 13));

            ProxySelector.setDefault(UNREACHABLE);
            CityPickerActivity cached = openPicker(0);
            // Checked immediately after opening: once the list has loaded, a new picker shows it
            // without the loading box, even with the host unreachable.
            assertEquals(View.GONE, cached.findViewById(R.id.loadingBox).getVisibility());
            // Gives the refresh that fails time to complete, so the following checks see that it
            // neither empties the kept list nor shows the error box.
            Thread.sleep(500);
            Host.waitFor(() -> true);
            assertEquals(13, names(cached).size());
            assertEquals(View.GONE, cached.findViewById(R.id.errorbox).getVisibility());
        } finally {
            ProxySelector.setDefault(network);
        }
    }
}
