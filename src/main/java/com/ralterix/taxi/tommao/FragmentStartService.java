/*
 * Shows an order that is in service on a map, using the current order's "data" object held by the
 * hosting InServiceActivity. onStart first fills the driver, car, service-point and place views,
 * then wires a local broadcast receiver. preDraw rebuilds the route from the order each time it
 * runs: on map setup, on the my-location button, and on every local broadcast with action
 * "BROADCAST_ACTION_GET_INNERDATA". drawPolyline asks the route search service for a driving route
 * in the background; when it succeeds, it replaces the start and end markers and the
 * traffic-coloured line, fits the camera to the route and restarts the car animation from
 * "driver_points". The receiver lives from onStart to onStop, and the map view's lifecycle calls
 * are passed on from the fragment's own.
 */
package com.ralterix.taxi.tommao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.bumptech.glide.Glide;
import com.ralterix.taxi.InServiceActivity;
import com.ralterix.taxi.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentStartService extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onStart; its currentOrder supplies all order fields and its
     * startBitmap and endBitmap supply the marker icons, so methods reading it must run after
     * onStart.
     */
    private InServiceActivity inServiceActivity;
    /**
     * Root view inflated in onCreateView; every view lookup in this fragment goes through it.
     */
    private View mapLayout;
    /**
     * Map view whose onCreate, onResume, onPause, onSaveInstanceState and onDestroy are called
     * from the matching fragment callbacks.
     */
    private TextureMapView textureMapView;
    /**
     * Kept so each successful route replaces the previous end marker instead of adding another.
     */
    private Marker endMarker;
    /**
     * Kept so each successful route replaces the previous start marker.
     */
    private Marker startMarker;
    /**
     * Kept so each successful route removes the previous line before adding the new one.
     */
    private Polyline polyline;
    /**
     * Car animation between the two "driver_points"; destroyed and rebuilt each time a route is
     * drawn.
     */
    private SmoothMoveMarker smoothMoveMarker;
    /**
     * Map controller taken from the map view in initMap; used by the route callback, so initMap
     * must have run before any route result arrives.
     */
    private AMap aMap;
    /**
     * Held so onStop can unregister the same instance that initReceiver registered.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the view is returned and attached by the fragment manager.
        mapLayout = inflater.inflate(R.layout.fragment_start_servicel, null);

        textureMapView = (TextureMapView) mapLayout.findViewById(R.id.map);
        // The map view must receive onCreate with the saved state before its map is used.
        textureMapView.onCreate(savedInstanceState);

        return mapLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the fragment is detached nothing is wired up: inServiceActivity stays unset and
        // neither the map nor the receiver is set up.
        FragmentActivity mainActivity = getActivity();
        if (mainActivity == null) {
            return;
        }
        this.inServiceActivity = ((InServiceActivity) mainActivity);

        // Static marker of the shown fragment; cleared again in onDestroyView.
        InServiceActivity.currentFragment = "startservice";

        mapLayout.findViewById(R.id.back).setOnClickListener(this);
        mapLayout.findViewById(R.id.callWaitCar).setOnClickListener(this);
        // The my-location button rebuilds the whole route, which ends with the camera fitted to
        // the route.
        mapLayout.findViewById(R.id.mylocation).setOnClickListener(v -> {
            preDraw();
        });


        // initMap sets aMap and draws once; the receiver is registered after it, so a broadcast's
        // redraw always finds aMap set.
        initMap();
        initReceiver();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Back closes the whole host activity, not just this fragment.
        if (id == R.id.back) {
            inServiceActivity.finish();
        }

        // A missing order, data object or mobile field throws; the exception is printed and no
        // dialer opens. ACTION_DIAL only fills in the number and leaves placing the call to the
        // user.
        if (id == R.id.callWaitCar) {//拨打电话
            try {
                String driverMobile = inServiceActivity.currentOrder.getJSONObject("data").getString("order_driverMobile");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + driverMobile);
                intent.setData(data);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initMap() {
        //初始化地图
        textureMapView = ((TextureMapView) mapLayout.findViewById(R.id.map));
        aMap = textureMapView.getMap();

        // Custom map style is read from "style.data" in the public external "data" directory.
        final String styleFilePath = Environment.getExternalStoragePublicDirectory("data").getPath() + "/style.data";
        aMap.setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleDataPath(styleFilePath));

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        BitmapDescriptor myLocationIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.location));
        myLocationStyle.myLocationIcon(myLocationIcon);
        // The location icon turns with the device heading but the camera is not recentred, so the
        // framing set by drawPolyline stays in place.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        // Fully transparent stroke and fill hide the accuracy circle around the location icon.
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        aMap.setMyLocationStyle(myLocationStyle);

        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        aMap.setMyLocationEnabled(true);
        // Zoom 18 is only the starting view; the route camera animation replaces it.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));


        //主界面相关的赋值
        JSONObject tempOrderData = inServiceActivity.currentOrder.getJSONObject("data");
        // Driver name and car number are shown together, separated by a space, in one text view.
        String order_driverName = tempOrderData.getString("order_driverName");
        String order_carNumber = tempOrderData.getString("order_carNumber");
        ((TextView) mapLayout.findViewById(R.id.driverName)).setText(String.format("%s %s", order_driverName, order_carNumber));
        //服务点赋值
        String driverServicePoint = tempOrderData.getString("order_driverServicePoint");
        try {
            // The service point value is parsed to an int, and that many of the five point views
            // are shown. For example "3" shows point1 to point3 and hides point4 and point5. A
            // value outside 1 to 5 leaves the layout as it is. A null or non-numeric value throws
            // and is ignored.
            int pointNumber = Integer.valueOf(driverServicePoint);
            if (pointNumber == 1) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }
            if (pointNumber == 2) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }
            if (pointNumber == 3) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }
            if (pointNumber == 4) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }
            if (pointNumber == 5) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.VISIBLE);
            }
        } catch (Exception ignore) {

        }
        ((TextView) mapLayout.findViewById(R.id.startPlaceFragmentWait)).setText(tempOrderData.getString("order_startPlace"));
        ((TextView) mapLayout.findViewById(R.id.endPlaceFragmentWait)).setText(tempOrderData.getString("order_endPlace"));
        // The car picture is loaded by Glide from the order's order_carPic value into carPic.
        String order_carPic = tempOrderData.getString("order_carPic");
        ImageView carPic = ((ImageView) mapLayout.findViewById(R.id.carPic));
        Glide.with(getActivity()).load(order_carPic).into(carPic);

        // First route draw; later ones come from the button and from the receiver.
        preDraw();
    }

    private void initReceiver() {
        // A new receiver is created on every onStart and stored in the field; onStop unregisters
        // it.
        LocalBroadcastManager.getInstance(inServiceActivity).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                preDraw();
            }
        }, new IntentFilter("BROADCAST_ACTION_GET_INNERDATA"));


    }

    /**
     * Builds the route ends from the order and hands them to drawPolyline.
     */
    private void preDraw() {

        // The order is read again on every call, so each redraw uses whatever currentOrder holds
        // at that moment.
        JSONObject jsonObject = inServiceActivity.currentOrder.getJSONObject("data");

        String order_driverLat = jsonObject.getString("order_driverLat");
        String order_driverLng = jsonObject.getString("order_driverLng");
        String order_startLat = jsonObject.getString("order_startLat");
        String order_startLng = jsonObject.getString("order_startLng");
        String order_endLat = jsonObject.getString("order_endLat");
        String order_endLng = jsonObject.getString("order_endLng");
        List<LatLonPoint> viaPoints = new ArrayList<>();
        // The driver's position becomes the single via point only when both its latitude and
        // longitude are non-empty. Otherwise the route runs straight from start to end, for
        // example before a driver position is known.
        if (order_driverLat != null && !order_driverLat.equals("")) {
            if (order_driverLng != null && !order_driverLng.equals("")) {
                viaPoints.add(new LatLonPoint(Double.valueOf(order_driverLat), Double.valueOf(order_driverLng)));
            }
        }

        drawPolyline(
                new LatLonPoint(Double.valueOf(order_startLat), Double.valueOf(order_startLng)),
                new LatLonPoint(Double.valueOf(order_endLat), Double.valueOf(order_endLng)),
                viaPoints
        );
    }

    private void drawPolyline(LatLonPoint order_startLatLng, LatLonPoint order_endLatLng, List<LatLonPoint> midPoints) {
        // Returns while detached, because the route search needs a context.
        Context context = getContext();
        if (context == null) {
            return;
        }
        RouteSearch routeSearch = new RouteSearch(getContext());
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(order_startLatLng, order_endLatLng);
        // The via points are passed as the query's pass-by list, with no avoid areas and an empty
        // avoid-road string.
        final RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 10, midPoints, null, "");
        routeSearch.calculateDriveRouteAsyn(query);//发送请求
        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            // Counter per listener, so each drawPolyline call starts again at zero retries and all
            // three failure kinds below share one count.
            private int retries = 0;

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int code) {
                // Any code other than 1000, a null result, or an empty path list re-sends the same
                // query, at most TomConstants.MAX_ROUTE_RETRIES times in all.
                if (code != AMapException.CODE_AMAP_SUCCESS) {
                    if (retries++ < TomConstants.MAX_ROUTE_RETRIES) {
                        routeSearch.calculateDriveRouteAsyn(query);//发送请求
                    }
                    return;
                }
                if (driveRouteResult == null || driveRouteResult.getPaths() == null) {
                    if (retries++ < TomConstants.MAX_ROUTE_RETRIES) {
                        routeSearch.calculateDriveRouteAsyn(query);//发送请求
                    }
                    return;
                }
                if (driveRouteResult.getPaths().size() == 0) {
                    if (retries++ < TomConstants.MAX_ROUTE_RETRIES) {
                        routeSearch.calculateDriveRouteAsyn(query);//发送请求
                    }
                    return;
                }

                // Only the first returned path is drawn; the polylines of its steps are joined in
                // order into one point list.
                List<DrivePath> drivePaths = driveRouteResult.getPaths();
                List<DriveStep> driveSteps = drivePaths.get(0).getSteps();
                List<LatLng> latLngs = new ArrayList<>();
                for (DriveStep driveStep : driveSteps) {
                    if (driveStep != null) {
                        List<LatLonPoint> points = driveStep.getPolyline();
                        for (LatLonPoint p : points) {
                            latLngs.add(new LatLng(p.getLatitude(), p.getLongitude()));
                        }
                    }
                }
                // The markers sit on the first and last points of the route as returned, not on
                // the raw order coordinates.
                LatLng startLatLng = new LatLng(latLngs.get(0).latitude, latLngs.get(0).longitude);
                if (startMarker != null) {
                    startMarker.remove();
                }
                startMarker = aMap.addMarker(new MarkerOptions().position(startLatLng).icon(BitmapDescriptorFactory.fromBitmap(inServiceActivity.startBitmap)));

                LatLng endLatLng = new LatLng(latLngs.get(latLngs.size() - 1).latitude, latLngs.get(latLngs.size() - 1).longitude);
                if (endMarker != null) {
                    endMarker.remove();
                }
                endMarker = aMap.addMarker(new MarkerOptions().position(endLatLng).icon(BitmapDescriptorFactory.fromBitmap(inServiceActivity.endBitmap)));

                // Textures come from the same steps as latLngs, so the per-point texture indices
                // line up with the added points.
                PolylineOptions polylineOptions = getPolylineOptions(driveSteps);

                if (polyline != null) {
                    polyline.remove();
                }
                // The per-segment textures from getPolylineOptions are set first. The points are
                // added to that same options object.
                polyline = aMap.addPolyline(polylineOptions
                        .addAll(latLngs)
                        .color(Color.argb(255, 1, 1, 1))
                        .useGradient(true));

                // 让镜头包含整条路线
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Every route point is included, so the whole line fits with 200 px padding, and
                // the camera moves there over 1000 ms.
                for (int j = 0; j < latLngs.size(); j++) {
                    builder.include(new LatLng(latLngs.get(j).latitude, latLngs.get(j).longitude));
                }
                LatLngBounds latLngBounds = builder.build();
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 200), 1000, null);

                // The car animation is restarted after every successful route.
                drawSmoothCar();
            }

            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

            }
        });

    }

    /**
     * Animates the car icon in a straight line from driver_points start to end, taking the order's
     * duration value. It returns while detached, and it destroys any earlier animation first so
     * only one car moves.
     */
    private void drawSmoothCar() {
        if (getActivity() == null) {
            return;
        }
        if (smoothMoveMarker != null) {
            smoothMoveMarker.destroy();
            smoothMoveMarker = null;
        }
        JSONObject tempOrderData = inServiceActivity.currentOrder.getJSONObject("data");
        JSONObject driverPoints = tempOrderData.getJSONObject("driver_points");
        // A missing duration reads as 0, because getIntValue returns a primitive.
        int duration = driverPoints.getIntValue("duration");
        String startLat = driverPoints.getString("startLat");
        String startLng = driverPoints.getString("startLng");
        String endLat = driverPoints.getString("endLat");
        String endLng = driverPoints.getString("endLng");

        List<LatLng> points = new ArrayList<>();
        points.add(new LatLng(Double.valueOf(startLat), Double.valueOf(startLng)));
        points.add(new LatLng(Double.valueOf(endLat), Double.valueOf(endLng)));

        smoothMoveMarker = new SmoothMoveMarker(aMap);
        BitmapDescriptor smoothCarDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.carsmall);
        smoothMoveMarker.setDescriptor(smoothCarDescriptor);
        smoothMoveMarker.setPoints(points);
        smoothMoveMarker.setTotalDuration(duration);
        smoothMoveMarker.startSmoothMove();
    }


    //拉轨迹
    private PolylineOptions getPolylineOptions(List<DriveStep> driveSteps) {
        // The four traffic textures are loaded again on every call.
        List<BitmapDescriptor> texList = new ArrayList<>();
        BitmapDescriptor blueTextureDescriptor = BitmapDescriptorFactory.fromAsset("line_blue.png");
        BitmapDescriptor redTextureDescriptor = BitmapDescriptorFactory.fromAsset("line_red.png");
        BitmapDescriptor yellowTextureDescriptor = BitmapDescriptorFactory.fromAsset("line_yellow.png");
        BitmapDescriptor grayTextureDescriptor = BitmapDescriptorFactory.fromAsset("line_gray.png");

        List<Integer> texIndexList = new ArrayList<>();
        // Counts traffic segments across all steps; texList gets exactly one texture per segment,
        // so index i always points at texList entry i.
        int index = 0;
        for (DriveStep driveStep : driveSteps) {
            for (int j = 0; j < driveStep.getTMCs().size(); j++) {
                String roadStatus = driveStep.getTMCs().get(j).getStatus();
                // Each segment's traffic status selects blue, red or yellow; every other status,
                // including an unknown one, gets gray.
                switch (roadStatus) {
                    case "畅通":
                        texList.add(blueTextureDescriptor);
                        break;
                    case "拥堵":
                        texList.add(redTextureDescriptor);
                        break;
                    case "缓行":
                        texList.add(yellowTextureDescriptor);
                        break;
                    default:
                        texList.add(grayTextureDescriptor);
                        break;
                }
                // One index per point of the segment, so the indices follow the line's points.
                for (int k = j == 0 ? 0 : 1; k < driveStep.getTMCs().get(j).getPolyline().size(); k++) {
                    texIndexList.add(index);
                }
                index++;
            }
        }

        // Width 50 and texture mode are set here; the points, colour and gradient are added by the
        // caller on this same object.
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.setCustomTextureList(texList);
        polylineOptions.setCustomTextureIndex(texIndexList);
        polylineOptions.setUseTexture(true);
        polylineOptions.width(50);
        return polylineOptions;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Registered again by the next onStart.
        if (receiver != null) {
            // receiver is null when onStart returned early, so nothing is unregistered then.
            LocalBroadcastManager.getInstance(inServiceActivity).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guarded because the map view is only assigned once onCreateView has run.
        if (textureMapView != null) {
            textureMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (textureMapView != null) {
            textureMapView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (textureMapView != null) {
            textureMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (textureMapView != null) {
            // The map view is destroyed with the fragment's view, and the fragment marker is
            // cleared.
            textureMapView.onDestroy();
        }
        // The car animation goes with the map it moves on.
        if (smoothMoveMarker != null) {
            smoothMoveMarker.destroy();
        }
        InServiceActivity.currentFragment = "";
    }
}
