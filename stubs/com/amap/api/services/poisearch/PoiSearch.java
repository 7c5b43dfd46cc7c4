// Stand-in for Amap's com.amap.api.services.poisearch.PoiSearch: a small working replacement of
// Amap's place search over the stand-in place data (places.tsv), because Amap's servers cannot be
// reached here. Answers on the main looper with code 1000 (nothing found is an empty list),
// or 1806 with no result while the device has no network.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PoiSearch {
    private final Query query;
    private SearchBound bound;
    private final Context context;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /**
     * Keeps the places whose name/address/district/city contains the keyword, whose type is in
     * the query's "|"-joined types ("" = any), that are in the query's city ("" = any) and, with a
     * bound, within its radius; nearest to the bound's centre first (data order without a bound);
     * at most the page size.
     */
    public void searchPOIAsyn() {
        List<String> types = query.ctgr == null || query.ctgr.equals("")
                ? null : Arrays.asList(query.ctgr.split("\\|"));
        List<PlaceData.Place> found = new ArrayList<>();
        for (PlaceData.Place p : PlaceData.places()) {
            if (!p.matches(query.keyword) || !p.inCity(query.city)
                    || (types != null && !types.contains(p.type))) {
                continue;
            }
            if (bound != null && distanceToBound(p) > bound.radius) {
                continue;
            }
            found.add(p);
        }
        if (bound != null) {
            found.sort((a, b) -> Double.compare(distanceToBound(a), distanceToBound(b)));
        }
        final ArrayList<PoiItem> pois = new ArrayList<>();
        for (int i = 0; i < found.size() && i < query.pageSize; i++) {
            pois.add(found.get(i).toPoiItem());
        }
        final int code = PlaceData.answerCode(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onPoiSearched(code == AMapException.CODE_AMAP_SUCCESS ? new PoiResult(pois) : null, code);
            }
        });
    }

    private double distanceToBound(PlaceData.Place p) {
        return PlaceData.distance(bound.centre.getLatitude(), bound.centre.getLongitude(),
                p.latitude, p.longitude);
    }

    public static class Query {
        private final String keyword;
        private final String ctgr;
        private final String city;
        private int pageSize = 20;

        /** ctgr: place types joined with "|"; city: city name or city code, "" = any. */
        public Query(String keyword, String ctgr, String city) {
            this.keyword = keyword;
            this.ctgr = ctgr;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    public static class SearchBound {
        private final LatLonPoint centre;
        private final int radius;

        /** A circle of radius metres around centre. */
        public SearchBound(LatLonPoint centre, int radius) {
            this.centre = centre;
            this.radius = radius;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
