// Stand-in for Amap's com.amap.api.services.geocoder.RegeocodeQuery: a point to reverse geocode,
// the radius (metres) within which a place's name may be used, and the coordinate type.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;
    final float radius;

    /**
     * latLonType is ignored here, unlike Amap, which reads GeocodeSearch.GPS points as GPS
     * coordinates.
     */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }
}
