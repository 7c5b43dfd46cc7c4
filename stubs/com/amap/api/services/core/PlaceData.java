// Part of the Amap web-service stand-in (not an Amap class): loads the real places shipped in
// places.tsv (classpath /com/amap/api/services/core/places.tsv) and answers the lookups that
// PoiSearch, Inputtips, GeocodeSearch and the location stand-in share. Amap's own services need
// Amap's servers, which cannot be reached here.
package com.amap.api.services.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceData {
    /** A point farther than this from every known place is outside every known city. */
    private static final double CITY_RANGE_METRES = 60000;

    private static List<Place> places;

    private PlaceData() {
    }

    /**
     * The code a web-service answer carries: 1000 while the device has a network, else Amap's
     * 1806 (http or socket connection failed), since the real services are reached over it.
     */
    public static int answerCode(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected() ? AMapException.CODE_AMAP_SUCCESS : 1806;
    }

    /** One line of places.tsv. */
    public static final class Place {
        public final String id;
        public final String name;
        public final double latitude;
        public final double longitude;
        public final String type;
        public final String address;
        public final String province;
        public final String city;
        public final String cityCode;
        public final String district;
        public final String adCode;

        Place(String[] f) {
            id = f[0];
            name = f[1];
            latitude = Double.parseDouble(f[2]);
            longitude = Double.parseDouble(f[3]);
            type = f[4];
            address = f[5];
            province = f[6];
            city = f[7];
            cityCode = f[8];
            district = f[9];
            adCode = f[10];
        }

        /** True when city is "" or names this place's city by name ("西安市" or "西安") or code. */
        public boolean inCity(String city) {
            return city == null || city.equals("") || city.equals(this.city)
                    || city.equals(cityCode) || (city + "市").equals(this.city);
        }

        /** True when keyword is "" or appears in the name, address, district or city name. */
        public boolean matches(String keyword) {
            return keyword == null || name.contains(keyword) || address.contains(keyword)
                    || district.contains(keyword) || city.contains(keyword);
        }

        public PoiItem toPoiItem() {
            return new PoiItem(id, new LatLonPoint(latitude, longitude), name, address,
                    city, cityCode, district, adCode);
        }
    }

    /** Reverse-geocoded address of a point; all "" when the point is in no known city. */
    public static final class Address {
        public final String formatAddress;
        public final String province;
        public final String city;
        public final String cityCode;
        public final String district;
        public final String adCode;

        Address(String formatAddress, String province, String city, String cityCode,
                String district, String adCode) {
            this.formatAddress = formatAddress;
            this.province = province;
            this.city = city;
            this.cityCode = cityCode;
            this.district = district;
            this.adCode = adCode;
        }
    }

    public static synchronized List<Place> places() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = PlaceData.class.getResourceAsStream("/com/amap/api/services/core/places.tsv")) {
                if (in == null) {
                    throw new IllegalStateException("places.tsv is not on the classpath");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    list.add(new Place(line.split("\t")));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** Great-circle distance in metres (haversine, R = 6371000). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Province, city and district are those of the nearest place. The format address is
     * province + city (left out when it repeats the province, as for 北京市) + district, followed
     * by the nearest place's name when that place lies within radius metres.
     */
    public static Address regeocode(double lat, double lng, double radius) {
        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Place p : places()) {
            double d = distance(lat, lng, p.latitude, p.longitude);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest == null || best > CITY_RANGE_METRES) {
            return new Address("", "", "", "", "", "");
        }
        String format = nearest.province
                + (nearest.city.equals(nearest.province) ? "" : nearest.city)
                + nearest.district
                + (best <= radius ? nearest.name : "");
        return new Address(format, nearest.province, nearest.city, nearest.cityCode,
                nearest.district, nearest.adCode);
    }
}
