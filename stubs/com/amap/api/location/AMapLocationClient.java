// Stand-in for Amap's com.amap.api.location.AMapLocationClient: a device stand-in, because Amap's
// location needs a phone and Amap's servers. Fixes come from Android's LocationManager (GPS, then
// NETWORK provider); province/city/district/codes come from the reverse-geocode stand-in
// (com.amap.api.services.core.PlaceData). All answers are delivered on the main looper.
//
// Like Amap's continuous mode (default interval 2000 ms): startLocation() answers at once with the
// last known fix, then again every 2000 ms while started (so a fix set later with
// setLastKnownLocation is picked up), and every location update the LocationManager reports
// (e.g. ShadowLocationManager.simulateLocation) is delivered as it comes. With no fix the answer
// has error code 13; without location permission, error code 12.
// stopLocation() and onDestroy() stop all delivery.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;

public class AMapLocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long INTERVAL_MS = 2000;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            // Scheduled before delivering, so a listener that stops (or restarts) the client
            // cancels it.
            handler.postDelayed(this, INTERVAL_MS);
            deliver(lastKnownFix());
        }
    };

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (started) {
                deliver(toAMapLocation(location));
            }
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    /** Starts (or restarts) delivery; the first answer is posted to the main looper at once. */
    public void startLocation() {
        stopLocation();
        started = true;
        try {
            for (String provider : PROVIDERS) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 0L, 0f, updates, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // No permission: the periodic answer reports error 12.
        }
        handler.post(locate);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(locate);
        locationManager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation lastKnownFix() {
        try {
            for (String provider : PROVIDERS) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return toAMapLocation(location);
                }
            }
        } catch (SecurityException e) {
            return new AMapLocation(0, 0, "", "", "", "", "", 12, "缺少定位权限: " + e.getMessage());
        }
        return new AMapLocation(0, 0, "", "", "", "", "", 13,
                "定位失败: GPS与网络定位都没有位置 (no last known location from GPS or NETWORK provider)");
    }

    private static AMapLocation toAMapLocation(Location location) {
        PlaceData.Address address = PlaceData.regeocode(location.getLatitude(), location.getLongitude(), 0);
        return new AMapLocation(location.getLatitude(), location.getLongitude(), address.province,
                address.city, address.district, address.cityCode, address.adCode, 0, "success");
    }

    private void deliver(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
