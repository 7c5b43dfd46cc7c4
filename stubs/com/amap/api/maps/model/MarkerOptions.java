// Stand-in for Amap's com.amap.api.maps.model.MarkerOptions: position and icon of a marker to add
// (the stand-in map draws nothing, so the icon is accepted and not kept).
package com.amap.api.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
