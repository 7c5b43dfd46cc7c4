/*
 * Runs in paused looper mode, so work posted to the main thread runs only when the test idles the
 * looper or calls Host.pass. Native graphics mode lets the drawn window hold real pixels. Each
 * step asserts what the next one relies on. The launcher intent must resolve to SplashActivity,
 * and the splash must start MainActivity within ten seconds. MainActivity must also hold its three
 * tagged fragments and its drawer views before the screen is captured.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralterix.taxi.tommao.FragmentMain;
import com.ralterix.taxi.tommao.FragmentNumpicker;
import com.ralterix.taxi.tommao.FragmentTimepicker;
import com.ralterix.taxi.tommao.TomJobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part for the app under Robolectric. It starts the taxi server
 * stand-in and gives the device a fix in Xi'an, sends the launcher intent,
 * lets SplashActivity's two seconds pass, opens MainActivity from the intent the splash started,
 * starts TomJobIntentService as JobScheduler would, writes target/screenshot-main.png and prints
 * the texts on the screen. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(TaxiTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.server();
        Host.fix(34.2655, 108.9531);
        // Resolving the intent through the package manager checks the manifest's launcher entry
        // instead of naming the activity directly.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ComponentName launch = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).getComponentInfo().getComponentName();
        assertEquals(SplashActivity.class.getName(), launch.getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher.setComponent(launch)).setup().get();

        Intent next = null;
        // Polls in 100 ms steps for at most ten seconds of wall-clock time, idling the main looper
        // each round so work the splash posted can run; the loop ends at the first started intent.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("SplashActivity opened nothing", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the intent the splash started, so it gets that intent's
        // component and extras.
        Host.top(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // Only the service's onCreate runs; no work is handed to it.
        Robolectric.buildService(TomJobIntentService.class).create();
        // Gives start-up work a second to run before the fragments and views are looked up.
        Host.pass(1000);

        // The fragments are found by their class names, used as tags.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentMain.class.getName()));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentTimepicker.class.getName()));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentNumpicker.class.getName()));
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertNotNull(main.findViewById(R.id.nav_view));

        View root = main.getWindow().getDecorView();
        // A window that is not yet laid out can report a size of 0, and createBitmap rejects 0, so
        // the bitmap is at least 320 by 480 pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 480), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder shown = new StringBuilder();
        texts(root, shown);
        System.out.println("Screen " + main.getClass().getSimpleName() + " -> " + png.getAbsolutePath() + ":" + shown);
    }

    /**
     * Walks the view tree depth first. A view that is not shown is skipped together with its
     * children. Each non-empty text is appended in brackets, for example " [A] [B]".
     */
    private static void texts(View view, StringBuilder shown) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
