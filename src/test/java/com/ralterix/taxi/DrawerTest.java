/*
 * Tests MainActivity's navigation drawer and how the main screen holds up across recreation and an
 * ended session. The main helper logs in, makes MainActivity the top activity, grants permissions
 * and drains every intent started while the screen opens, so later calls to Host.started see only
 * what the test itself triggers. Opening and closing the drawer are checked only after frames has
 * drawn the window repeatedly, which lets the slide animation advance. Each drawer item is tapped
 * through the menu's identifier action, and the intent it starts is compared with the expected
 * screen, settings page, dialer or web page.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;

import com.ralterix.taxi.tommao.FragmentMain;
import com.ralterix.taxi.tommao.FragmentNumpicker;
import com.ralterix.taxi.tommao.FragmentTimepicker;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The drawer of MainActivity: opened by FragmentMain's user button, closed by back, and its items. */
@RunWith(TaxiTestRunner.class)
public class DrawerTest {

    /**
     * Logs in with the given number, sets up and shows the activity, and returns it once no
     * started intents are left queued.
     */
    private static MainActivity main(String mobile) throws Exception {
        Host.login(mobile);
        Host.top(MainActivity.class);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Host.started is called until it returns null, which empties the queue of intents started
        // while MainActivity set itself up.
        while (Host.started() != null) {
            // nothing from the start is asked of this test
        }
        return main;
    }

    /** Lets time pass as the display would, drawing a frame each 16 ms (the drawer slides in computeScroll). */
    private static void frames(MainActivity main, long millis) {
        View root = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 1000 ms gives 63 iterations, each advancing time by 16 ms and then drawing once.
        for (long t = 0; t < millis; t += 16) {
            Host.pass(16);
            root.draw(canvas);
        }
    }

    /** Taps the drawer item as the rider would and returns the intent it started. */
    private static Intent tap(MainActivity main, int item) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Runs the item's selection handler the same way a tap in the drawer does, with no flags.
        menu.performIdentifierAction(item, 0);
        // The caller relies on the queue having been drained beforehand, so the returned intent
        // belongs to this tap.
        return Host.started();
    }

    private static void assertPage(Intent intent, String url) {
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    @Test
    public void userButtonOpensTheDrawerBackClosesItAndItsItemsOpenTheirScreens() throws Exception {
        Host.server();
        MainActivity main = main("13600000511");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.user).performClick();
        frames(main, 1000);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        frames(main, 1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        assertEquals(NickNameActivity.class.getName(), tap(main, R.id.itemNickName).getComponent().getClassName());
        assertEquals(OrderActivity.class.getName(), tap(main, R.id.itemOrder).getComponent().getClassName());
        assertEquals(SuggestionActivity.class.getName(), tap(main, R.id.itemSuggest).getComponent().getClassName());
        Intent settings = tap(main, R.id.itemSystem);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
        Intent dial = tap(main, R.id.itemKefu);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01000000000", dial.getDataString());
        assertPage(tap(main, R.id.item_yszc), "https://pages.ride.example/ystl.html");
        assertPage(tap(main, R.id.item_zcfwxy), "https://pages.ride.example/zcxy.html");
        assertPage(tap(main, R.id.item_qxddgz), "https://pages.ride.example/cancel.html");
        assertPage(tap(main, R.id.item_jftk), "https://pages.ride.example/refuse.html");
    }

    private static long count(MainActivity main, Class<?> fragment) {
        // Counts the attached fragments of the given class, so a duplicate added on recreation
        // would show up as 2.
        return main.getSupportFragmentManager().getFragments().stream().filter(fragment::isInstance).count();
    }

    @Test
    public void aRecreatedMainScreenHasEachPartOnceAndAloneActsOnTheServicesChecks() throws Exception {
        Host.server();
        Host.login("13600000513");
        Host.top(MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreation rebuilds the activity from its saved state; each of the three fragments must
        // still be present exactly once.
        controller.recreate();   // as on a rotation
        MainActivity main = controller.get();
        Host.pass(300);
        assertEquals(1, count(main, FragmentMain.class));
        assertEquals(1, count(main, FragmentTimepicker.class));
        assertEquals(1, count(main, FragmentNumpicker.class));

        while (Host.started() != null) {
            // nothing from the start is asked of this test
        }
        // The service finds the session ended: the one screen there is opens login, once.
        Intent ended = new Intent("tomservice").putExtra("orderData", "{\"error\":\"44\",\"msg\":\"请登录\"}");
        LocalBroadcastManager.getInstance(main).sendBroadcast(ended);
        Host.pass(100);
        // Login must be opened exactly once; the null on the next line shows no second copy was
        // started, for example by an instance left over from before recreation.
        assertEquals(LoginActivity.class.getName(), Host.started().getComponent().getClassName());
        assertNull(Host.started());
    }

    @Test
    public void logoutEmptiesTheTokenAndOpensLogin() throws Exception {
        Host.server();
        MainActivity main = main("13600000512");
        // The logged-in token is 32 characters long; after logout it is stored as an empty string
        // and the main screen finishes.
        assertEquals(32, TomMao.getStorage(main, "token").length());
        assertEquals(LoginActivity.class.getName(), tap(main, R.id.itemLogout).getComponent().getClassName());
        assertEquals("", TomMao.getStorage(main, "token"));
        assertTrue(main.isFinishing());
    }
}
