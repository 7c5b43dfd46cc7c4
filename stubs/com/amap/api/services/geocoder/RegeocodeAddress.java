// Stand-in for Amap's com.amap.api.services.geocoder.RegeocodeAddress: the address the reverse
// geocode stand-in found for a point ("" fields when the point is in no known city).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PlaceData;

public class RegeocodeAddress {
    private final PlaceData.Address address;

    RegeocodeAddress(PlaceData.Address address) {
        this.address = address;
    }

    public String getFormatAddress() {
        return address.formatAddress;
    }

    public String getCity() {
        return address.city;
    }

    public String getCityCode() {
        return address.cityCode;
    }

    public String getDistrict() {
        return address.district;
    }

    public String getAdCode() {
        return address.adCode;
    }
}
