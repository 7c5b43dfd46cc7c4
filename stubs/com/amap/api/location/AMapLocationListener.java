// Stand-in for Amap's com.amap.api.location.AMapLocationListener: receives each fix (or error)
// from AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
