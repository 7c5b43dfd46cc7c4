// Stand-in for Amap's com.amap.api.maps.CameraUpdate: a change of the stand-in map's camera, made
// by CameraUpdateFactory and applied by AMap.moveCamera/animateCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 20;

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, for a map view of width x height pixels. Bounds: the target is
     * the bounds' centre and the zoom is the largest (3..20) at which the bounds fit inside the
     * view less the padding on each side (Web Mercator, 256-pixel tiles); when the view has no
     * room (not laid out), the zoom is kept.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds != null) {
            LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            float newZoom = current.zoom;
            int w = width - 2 * padding;
            int h = height - 2 * padding;
            if (w > 0 && h > 0) {
                double xSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
                double ySpan = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
                double fit = Math.min(log2(w / (256 * xSpan)), log2(h / (256 * ySpan)));
                newZoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fit));
            }
            return new CameraPosition(centre, newZoom);
        }
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? zoom : current.zoom);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
