package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

/** FragmentMain's map: the located pickup, the pickup following the map centre, cars, tabs, notices. */
@RunWith(TaxiTestRunner.class)
public class MainMapTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The rider, logged in, opens the app with the fix given; the host starts the job service. */
    private static MainActivity open(String mobile, double lat, double lng, String pickup) throws InterruptedException {
        MainActivity main = Host.main(mobile, lat, lng);
        Host.until(() -> text(main, R.id.startPlaceTitleTextView).equals(pickup));
        return main;
    }

    private static AMap map(MainActivity main) {
        return ((TextureMapView) main.findViewById(R.id.mainMap)).getMap();
    }

    /** How many markers move while a second passes; each must stay within 6 km of the pickup. */
    private static int moving(AMap map, LatLng pickup) {
        Map<Marker, LatLng> before = new HashMap<>();
        for (Marker marker : map.getMapScreenMarkers()) {
            before.put(marker, marker.getPosition());
        }
        Host.pass(1000);
        int moved = 0;
        for (Marker marker : map.getMapScreenMarkers()) {
            if (before.containsKey(marker) && !before.get(marker).equals(marker.getPosition())) {
                moved++;
                assertTrue(AMapUtils.calculateLineDistance(pickup, marker.getPosition()) < 6000);
            }
        }
        return moved;
    }

    @Test
    public void fixInXianShowsNearestPlaceAndServiceStoresCity() throws Exception {
        MainActivity main = open("15810000001", 34.2612, 108.9471, "钟楼");
        assertEquals("西安市", text(main, R.id.cityText));
        assertEquals("西安市", TomMao.getStorage(main, "currentCity"));
        assertEquals("碑林区", TomMao.getStorage(main, "currentDistrict"));
        assertEquals("34.2612", TomMao.getStorage(main, "currentLat"));
        assertEquals("108.9471", TomMao.getStorage(main, "currentLng"));

        // No place within 100 m of this centre: the reverse geocode's address.
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.2655, 108.9531), 16));
        Host.until(() -> text(main, R.id.startPlaceTitleTextView).equals("陕西省西安市新城区新城广场"));
        assertEquals("西安市", text(main, R.id.cityText));

        // With no network the map's searches fail: the rider is asked to locate again or pick.
        Host.network(null);
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.2191, 108.9646), 16));
        Host.until(() -> text(main, R.id.startPlaceTitleTextView).equals("定位失败，请重新获取或手动选择"));
    }

    @Test
    public void pickupFollowsCentreWithCarsTabsNoticesAndMyLocation() throws Exception {
        MainActivity main = open("15810000002", 34.2236, 108.9477, "小寨");
        ViewGroup marquee = main.findViewById(R.id.marqueeView);
        Host.until(() -> marquee.getVisibility() == View.VISIBLE);
        assertEquals("西安城区快车、专车全天运营", ((TextView) marquee.getChildAt(0)).getText().toString());
        assertEquals(2, marquee.getChildCount());
        for (int id : new int[]{R.id.type0, R.id.type1, R.id.type2, R.id.type3}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }

        // Cars from carneaby move on the map, within reach of the pickup.
        AMap map = map(main);
        Host.until(() -> moving(map, new LatLng(34.2236, 108.9477)) > 0);

        int asked = Host.server().requests("carneaby");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.2191, 108.9646), 16));
        Host.until(() -> text(main, R.id.startPlaceTitleTextView).equals("大雁塔"));
        // The map then moves onto the place found, which starts no second search.
        InServiceTest.settle();
        assertEquals(asked + 1, Host.server().requests("carneaby"));
        assertEquals(new LatLng(34.2190, 108.9645), map.getCameraPosition().target);
        assertEquals("大雁塔", text(main, R.id.startPlaceTitleTextView));

        main.findViewById(R.id.mylocation).performClick();
        assertEquals(new LatLng(34.2236, 108.9477), map.getCameraPosition().target);
        Host.until(() -> text(main, R.id.startPlaceTitleTextView).equals("小寨"));
    }

    @Test
    public void beijingHidesDisabledTabsAndNoticesHideWhereNoneAre() throws Exception {
        MainActivity main = open("15810000003", 39.9087, 116.3975, "天安门");
        assertEquals("北京市", text(main, R.id.cityText));
        ViewGroup marquee = main.findViewById(R.id.marqueeView);
        Host.until(() -> marquee.getVisibility() == View.VISIBLE && main.findViewById(R.id.type2).getVisibility() == View.GONE);
        assertEquals("北京市暂只开通快车和专车", ((TextView) marquee.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.type3).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.type0).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.type1).getVisibility());

        // A centre in no known city: no address, no city, and no notices to show.
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.0428, 114.5149), 16));
        Host.until(() -> marquee.getVisibility() == View.GONE);
        assertEquals("", text(main, R.id.startPlaceTitleTextView));
        assertEquals("", text(main, R.id.cityText));
    }
}
