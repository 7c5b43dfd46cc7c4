// Stand-in for Amap's com.amap.api.maps.model.CustomMapStyleOptions: a custom map style the
// stand-in map accepts; it draws no map, so the style file is not read.
package com.amap.api.maps.model;

public final class CustomMapStyleOptions {
    public CustomMapStyleOptions setEnable(boolean enable) {
        return this;
    }

    public CustomMapStyleOptions setStyleDataPath(String styleDataPath) {
        return this;
    }
}
