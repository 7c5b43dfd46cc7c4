// Stand-in for Amap's com.amap.api.maps.model.MyLocationStyle: the look of the "my location" dot;
// the stand-in map draws nothing, so it is accepted and not kept.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    /** Continuous location, the dot turns with the device and the map is not re-centred. */
    public static final int LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER = 5;

    public MyLocationStyle myLocationIcon(BitmapDescriptor myLocationIcon) {
        return this;
    }

    public MyLocationStyle myLocationType(int myLocationType) {
        return this;
    }

    public MyLocationStyle strokeColor(int strokeColor) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int radiusFillColor) {
        return this;
    }
}
