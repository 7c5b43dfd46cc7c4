package com.ralterix.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.TomJobIntentService;
import com.ralterix.taxi.tommao.TomMao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import taxiserver.TaxiServer;

/**
 * The host's part for the start and the tests: the server stand-in, the rider's session, the
 * device's fix, the running task, and opening the activity an intent asked for.
 */
public final class Host {

    private Host() {
    }

    public static TaxiServer server() {
        return TaxiServer.startOnce();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs a rider in as the login screen would leave it: the token in storage. */
    public static String login(String mobile) {
        String token = server().tokenFor(mobile);
        TomMao.setStorage(app(), "token", token);
        return token;
    }

    /**
     * A form POST over HTTPS to the taxi server as TomHttp sends it, for what another rider's
     * screen or an earlier step would have sent; returns the reply.
     */
    public static JSONObject post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://customer.cabservice.example/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The device's GPS fix, as the phone's LocationManager would report it. */
    public static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * The rider, logged in on a phone that granted the app's permissions, opens MainActivity with
     * the device's fix; the host starts the job service as JobScheduler would.
     */
    public static MainActivity main(String mobile, double lat, double lng) {
        login(mobile);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fix(lat, lng);
        top(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(TomJobIntentService.class).create();
        return main;
    }

    /** Tells ActivityManager which activity is on top, as the system's task list would. */
    public static void top(Class<? extends Activity> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), activity);
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** Runs the main looper (replies arrive from worker threads) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Lets the main looper's clock run (location repeats, animations) until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("timed out");
            }
            pass(100);
        }
    }

    /** Lets the given time pass on the main looper's clock. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs what is due on the main looper, at most 200 tasks (a task that posts itself again at
     * once would never let idle() return); true when the looper ran out of work.
     */
    public static boolean quiets() {
        for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Turns the device's network off (null) or back on (the network it had). */
    public static NetworkInfo network(NetworkInfo network) {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        NetworkInfo had = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        return had;
    }

    /** How many receivers listen for the action on LocalBroadcastManager (its field "mActions"). */
    @SuppressWarnings("unchecked")
    public static int receivers(String action) {
        try {
            Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
            actions.setAccessible(true);
            List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(app()))).get(action);
            return records == null ? 0 : records.size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app asked for, or null. */
    public static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
