// Stand-in for Amap's com.amap.api.maps.model.Marker: a marker kept on its stand-in map (see
// AMap.getMapScreenMarkers) until remove(). Its icon is not drawn, so it is not kept.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> onMap;
    private LatLng position;

    /** Made by AMap.addMarker; onMap is the map's marker list, which then holds it. */
    public Marker(List<Marker> onMap, MarkerOptions options) {
        this.onMap = onMap;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        onMap.remove(this);
    }
}
