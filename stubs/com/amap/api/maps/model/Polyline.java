// Stand-in for Amap's com.amap.api.maps.model.Polyline: a line kept on its stand-in map until
// remove().
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> onMap;
    private final List<LatLng> points;

    /** Made by AMap.addPolyline; onMap is the map's line list, which already holds it. */
    public Polyline(List<Polyline> onMap, PolylineOptions options) {
        this.onMap = onMap;
        this.points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        onMap.remove(this);
    }
}
