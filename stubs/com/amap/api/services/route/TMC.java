// Stand-in for Amap's com.amap.api.services.route.TMC: the traffic state of part of a drive
// step, with the points of that part. The stand-in has no traffic data, so the status is always
// "未知" (unknown).
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class TMC {
    private final String status;
    private final List<LatLonPoint> polyline;

    TMC(String status, List<LatLonPoint> polyline) {
        this.status = status;
        this.polyline = polyline;
    }

    public String getStatus() {
        return status;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
