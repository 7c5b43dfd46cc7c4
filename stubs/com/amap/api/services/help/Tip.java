// Stand-in for Amap's com.amap.api.services.help.Tip: one input suggestion (a place of the
// stand-in place data).
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private final String poiID;
    private final String name;
    private final LatLonPoint point;
    private final String address;

    Tip(String poiID, String name, LatLonPoint point, String address) {
        this.poiID = poiID;
        this.name = name;
        this.point = point;
        this.address = address;
    }

    public String getPoiID() {
        return poiID;
    }

    public String getName() {
        return name;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public String getAddress() {
        return address;
    }
}
