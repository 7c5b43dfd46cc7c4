// Stand-in for Amap's com.amap.api.services.route.WalkRouteResult: only the type of a listener parameter;
// the app asks RouteSearch for drive routes only, so no walk route is ever answered.
package com.amap.api.services.route;

public class WalkRouteResult {
}
