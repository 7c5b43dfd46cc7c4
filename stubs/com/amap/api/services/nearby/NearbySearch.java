// Stand-in for Amap's com.amap.api.services.nearby.NearbySearch: the app only releases it; the
// stand-in holds nothing, so destroy() has nothing to free.
package com.amap.api.services.nearby;

public class NearbySearch {
    public static synchronized void destroy() {
    }
}
