// Stand-in for Amap's com.amap.api.services.route.TMC: the traffic state of part of a drive
// step. The stand-in has no traffic data, so the status is always "未知" (unknown).
package com.amap.api.services.route;

public class TMC {
    private final String status;

    TMC(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
