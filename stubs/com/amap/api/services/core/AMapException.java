// Stand-in for Amap's com.amap.api.services.core.AMapException: only the success code the app
// compares search answers with. The real Amap SDK needs Amap's servers, so it cannot run here.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
}
