// Stand-in for Amap's com.amap.api.services.route.DriveRouteResult: the answer of
// RouteSearch.calculateDriveRouteAsyn.
package com.amap.api.services.route;

import java.util.List;

public class DriveRouteResult {
    private final List<DrivePath> paths;

    DriveRouteResult(List<DrivePath> paths) {
        this.paths = paths;
    }

    public List<DrivePath> getPaths() {
        return paths;
    }
}
