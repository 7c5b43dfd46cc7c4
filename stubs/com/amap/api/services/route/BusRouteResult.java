// Stand-in for Amap's com.amap.api.services.route.BusRouteResult: only the type of a listener parameter;
// the app asks RouteSearch for drive routes only, so no bus route is ever answered.
package com.amap.api.services.route;

public class BusRouteResult {
}
