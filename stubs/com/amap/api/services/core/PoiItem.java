// Stand-in for Amap's com.amap.api.services.core.PoiItem: one place of the stand-in place data
// (places.tsv) as answered by PoiSearch.
package com.amap.api.services.core;

public class PoiItem {
    private final String poiId;
    private final LatLonPoint latLonPoint;
    private final String title;
    private final String snippet;
    private final String cityName;
    private final String cityCode;
    private final String adName;
    private final String adCode;

    /**
     * Amap's public PoiItem constructor takes only the id, point, title and snippet. This stub's
     * constructor also takes the city and district fields.
     */
    public PoiItem(String poiId, LatLonPoint latLonPoint, String title, String snippet,
                   String cityName, String cityCode, String adName, String adCode) {
        this.poiId = poiId;
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.snippet = snippet;
        this.cityName = cityName;
        this.cityCode = cityCode;
        this.adName = adName;
        this.adCode = adCode;
    }

    public String getPoiId() {
        return poiId;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    /** The place's address. */
    public String getSnippet() {
        return snippet;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdName() {
        return adName;
    }

    public String getAdCode() {
        return adCode;
    }
}
