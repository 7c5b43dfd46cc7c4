// Stand-in for Amap's com.amap.api.maps.utils.overlay.SmoothMoveMarker: a marker on the stand-in
// map that moves along its points at even speed over the total duration, one step every 40 ms
// on a main-looper Handler, and ends on the last point.
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class SmoothMoveMarker {
    private static final long STEP_MS = 40;

    private final AMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BitmapDescriptor descriptor;
    private List<LatLng> points = new ArrayList<>();
    private long totalMs;
    private long startTime;
    private Marker marker;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            double fraction = totalMs <= 0 ? 1 : (double) (SystemClock.uptimeMillis() - startTime) / totalMs;
            // This stub only moves the marker. Amap's SmoothMoveMarker also turns the marker to
            // face the direction of the segment it is on.
            marker.setPosition(pointAt(Math.min(1, fraction)));
            if (fraction < 1) {
                handler.postDelayed(this, STEP_MS);
            }
        }
    };

    public SmoothMoveMarker(AMap map) {
        this.map = map;
    }

    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** Puts the marker on the map at the first point. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        if (this.points.isEmpty()) {
            return;
        }
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(this.points.get(0)).icon(descriptor));
        } else {
            marker.setPosition(this.points.get(0));
        }
    }

    public void setTotalDuration(int seconds) {
        totalMs = seconds * 1000L;
    }

    public void startSmoothMove() {
        if (marker == null) {
            return;
        }
        handler.removeCallbacks(step);
        startTime = SystemClock.uptimeMillis();
        handler.post(step);
    }

    /** Stops moving and takes the marker off the map. */
    public void destroy() {
        handler.removeCallbacks(step);
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    private LatLng pointAt(double fraction) {
        double total = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            total += AMapUtils.calculateLineDistance(points.get(i), points.get(i + 1));
        }
        double left = fraction * total;
        for (int i = 0; i + 1 < points.size(); i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(i + 1);
            double length = AMapUtils.calculateLineDistance(a, b);
            if (length > 0 && left <= length) {
                double t = left / length;
                return new LatLng(a.latitude + (b.latitude - a.latitude) * t,
                        a.longitude + (b.longitude - a.longitude) * t);
            }
            left -= length;
        }
        return points.get(points.size() - 1);
    }
}
