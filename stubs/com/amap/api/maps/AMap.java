// Stand-in for Amap's com.amap.api.maps.AMap: a plain stand-in of the map renderer (Amap's draws
// through Android-native libraries that cannot run here). It keeps the camera, the markers and
// the lines added to it, and draws nothing.
//
// Camera: moveCamera and animateCamera change the camera at once (getCameraPosition shows it),
// then, as a map does after it has drawn the new view, the OnCameraChangeListener is told on the
// main looper (posted): onCameraChange(pos) then onCameraChangeFinish(pos) with the camera as it
// is then. Several moves before the main looper runs are told once, with the last camera; a move
// that leaves the camera where it was last told is not told again. animateCamera's callback, if
// any, gets onFinish() at the same time. The first camera is Amap's default
// (Tiananmen, Beijing, zoom 10).
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<CancelableCallback> pendingCallbacks = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
    private CameraPosition toldCamera;
    private boolean tellPending;
    private OnCameraChangeListener cameraListener;

    private final Runnable tellCamera = new Runnable() {
        @Override
        public void run() {
            tellPending = false;
            List<CancelableCallback> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            if (!camera.equals(toldCamera)) {
                toldCamera = camera;
                if (cameraListener != null) {
                    cameraListener.onCameraChange(camera);
                    cameraListener.onCameraChangeFinish(camera);
                }
            }
            for (CancelableCallback callback : callbacks) {
                callback.onFinish();
            }
        }
    };

    AMap(View view) {
        this.view = view;
    }

    public void setCustomMapStyle(CustomMapStyleOptions options) {
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void showIndoorMap(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        if (!tellPending) {
            tellPending = true;
            handler.post(tellCamera);
        }
    }

    /** Same as moveCamera (no animation is drawn); callback may be null. */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        if (callback != null) {
            pendingCallbacks.add(callback);
        }
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
