// Stand-in for Amap's com.amap.api.services.geocoder.GeocodeSearch: a small working replacement of
// Amap's reverse geocode over the stand-in place data (places.tsv), because Amap's servers cannot
// be reached here. Answers on the main looper with code 1000, or 1806 with no result while the
// device has no network.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceData;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(PlaceData.regeocode(
                query.point.getLatitude(), query.point.getLongitude(), query.radius)));
        final int code = PlaceData.answerCode(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(code == AMapException.CODE_AMAP_SUCCESS ? result : null, code);
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
