// Stand-in for Amap's com.amap.api.services.geocoder.GeocodeResult: only the type of a listener
// parameter; the app never asks for forward geocoding.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
