// Stand-in for Amap's com.amap.api.location.AMapLocationClientOption: the location mode is
// accepted and changes nothing, since the stand-in client always reads Android's LocationManager.
package com.amap.api.location;

public class AMapLocationClientOption {
    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        return this;
    }

    public enum AMapLocationMode {
        Hight_Accuracy
    }
}
