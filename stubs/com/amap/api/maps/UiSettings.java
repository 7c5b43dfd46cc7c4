// Stand-in for Amap's com.amap.api.maps.UiSettings: gesture and control switches, accepted by the
// stand-in map, which has neither gestures nor controls.
package com.amap.api.maps;

public class UiSettings {
    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
