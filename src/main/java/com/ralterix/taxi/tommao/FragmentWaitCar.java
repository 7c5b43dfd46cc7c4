/*
 * Shows a ride's waiting-for-car screen: a map with the route from the order's start to its end,
 * passing the driver's position when known, plus the driver, car, rating points and places. All of
 * it is read from the host InServiceActivity's currentOrder. onStart wires the buttons, builds the
 * map in initMap and registers a local broadcast receiver; initMap, the my-location button and
 * each broadcast call preDraw, whose route-search callback redraws the markers, the
 * traffic-textured line and the moving car. A cancel request goes through TomHttp, and MyHandler
 * updates the panel from the reply's error code.
 */
package com.ralterix.taxi.tommao;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.ralterix.taxi.LoginActivity;
import com.ralterix.taxi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentWaitCar extends Fragment implements View.OnClickListener{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Kept so each route redraw removes the previous line before adding the new one; startMarker
     * and endMarker are replaced the same way.
     */
    private Polyline polyline;
    private AMap aMap;
    private TextureMapView textureMapView;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private SmoothMoveMarker smoothMoveMarker;
    private InServiceActivity inServiceActivity;
    private View mapLayout;
    private Marker startMarker, endMarker;
    /**
     * Passed to TomHttp.post and returned as Message.what, so MyHandler can tell a reply from a
     * failed request.
     */
    private final int CANCEL_SUCCESS = 100;
    private final int CANCEL_FAIL = 101;
    private MyHandler myHandler;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TextureMapView needs its own lifecycle calls, so onCreate is forwarded here with the
        // saved state; onResume, onPause, onSaveInstanceState and onDestroyView forward the
        // others.
        mapLayout = inflater.inflate(R.layout.fragment_wait_car, null);
        textureMapView = mapLayout.findViewById(R.id.map);
        textureMapView.onCreate(savedInstanceState);
        return mapLayout;
    }

    /**
     * Static nested handler holding the fragment; created in onStart on the main thread, so its
     * messages are handled on that thread and may touch views.
     */
    private static class MyHandler extends Handler {
        private FragmentWaitCar fragmentWaitCar;
        private MyHandler(FragmentWaitCar fragmentWaitCar) {
            this.fragmentWaitCar = fragmentWaitCar;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            // The loading box shown by cancelOrder is hidden for every message, success or
            // failure, before the result is read.
            fragmentWaitCar.mapLayout.findViewById(R.id.loadingBox).setVisibility(View.GONE);
            if (msg.what == fragmentWaitCar.CANCEL_FAIL) {
                TomMao.toastWrong(fragmentWaitCar.getActivity());
            }
            if (msg.what == fragmentWaitCar.CANCEL_SUCCESS) {
                try {
                    // msg.obj holds the server reply; a missing or non-JSON body, or a reply
                    // without an error field, throws here or at equals and ends in the catch's
                    // toast.
                    JSONObject resultJson = JSONObject.parseObject(msg.obj.toString());
                    String errorCode = resultJson.getString("error");
                    // Error "44" sends the user to LoginActivity and closes the host, but only
                    // while the fragment is still attached.
                    if (errorCode.equals("44")) {
                        Activity activity = fragmentWaitCar.getActivity();
                        if (activity != null) {
                            Intent intent = new Intent(fragmentWaitCar.getActivity(), LoginActivity.class);
                            fragmentWaitCar.startActivity(intent);
                            activity.finish();
                        }
                    }
                    if (errorCode.equals("1")) {
                        TomMao.toastWrong(fragmentWaitCar.getActivity());
                    }
                    // Error "0" hides the cancel controls and title and grows the success box from
                    // width 0 to the confirm box's current width.
                    if (errorCode.equals("0")) {
                        fragmentWaitCar.mapLayout.findViewById(R.id.cancellOrder).setVisibility(View.GONE);
                        fragmentWaitCar.mapLayout.findViewById(R.id.confirmbox).setVisibility(View.GONE);
                        fragmentWaitCar.mapLayout.findViewById(R.id.titlebox).setVisibility(View.INVISIBLE);
                        TomAnimation.changeWidthRelativeView(fragmentWaitCar.mapLayout.findViewById(R.id.confirmsuccessbox), 0, fragmentWaitCar.mapLayout.findViewById(R.id.confirmbox).getWidth());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TomMao.toastWrong(fragmentWaitCar.getActivity());
                }
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        // The cast needs the host to be an InServiceActivity; every later step reads currentOrder
        // and the bitmaps from it.
        inServiceActivity = (InServiceActivity) activity;
        // Marks this screen as the visible one; onDestroyView resets it to "".
        inServiceActivity.currentFragment = "waitcar";
        myHandler = new MyHandler(FragmentWaitCar.this);
        mapLayout.findViewById(R.id.cancellOrder).setOnClickListener(this);
        mapLayout.findViewById(R.id.back).setOnClickListener(this);
        mapLayout.findViewById(R.id.callWaitCar).setOnClickListener(this);
        // A view holds one click listener, so this lambda replaces the one set above and
        // cancellOrder clicks never reach onClick.
        mapLayout.findViewById(R.id.cancellOrder).setOnClickListener(v -> {
            View cancellOrder = mapLayout.findViewById(R.id.cancellOrder);
            View confirmbox = mapLayout.findViewById(R.id.confirmbox);
            // Swaps the cancel button for the confirm box: the button shrinks to 0 while the box
            // grows to the button's old width, e.g. 300 px to 0 and 0 to 300 px.
            TomAnimation.changeWidthRelativeView(cancellOrder, cancellOrder.getWidth(), 0);
            TomAnimation.changeWidthRelativeView(confirmbox, 0, cancellOrder.getWidth());
        });
        mapLayout.findViewById(R.id.unconfirmcancelbox).setOnClickListener(v -> {
            View cancellOrder = mapLayout.findViewById(R.id.cancellOrder);
            View confirmbox = mapLayout.findViewById(R.id.confirmbox);
            // Reverses the swap, sizing the button back to the confirm box's width.
            TomAnimation.changeWidthRelativeView(cancellOrder, 0, confirmbox.getWidth());
            TomAnimation.changeWidthRelativeView(confirmbox, confirmbox.getWidth(), 0);
        });
        mapLayout.findViewById(R.id.confirmcancelbox).setOnClickListener(v -> {
            cancelOrder();
        });
        // Redraws the route from the current order data, which also recenters the camera on the
        // route bounds.
        mapLayout.findViewById(R.id.mylocation).setOnClickListener(v -> {
            preDraw();
        });
        initMap();
        initReceiver();
    }
    private void cancelOrder() {
        // Shown until MyHandler receives either message code.
        mapLayout.findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        String token = TomMao.getStorage(inServiceActivity,"token");
        HashMap<String, Object> form = new HashMap<>();
        form.put("token", token);
        // Throws if currentOrder or its data object is missing; nothing here catches it.
        JSONObject data = inServiceActivity.currentOrder.getJSONObject("data");
        String orderNumber = data.getString("order_number");
        form.put("orderno", orderNumber);
        TomHttp.post(myHandler, "cancelorder",form, CANCEL_SUCCESS,CANCEL_FAIL);
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            // Closes the whole host activity, not just this fragment.
            inServiceActivity.finish();
        }
        if (id == R.id.callWaitCar) {
            try {
                JSONObject data = inServiceActivity.currentOrder.getJSONObject("data");
                String driverMobile = data.getString("order_driverMobile");
                // ACTION_DIAL opens the dialer with the number filled in and leaves the call to
                // the user; a missing data object is caught and only printed.
                Intent intentTel = new Intent(Intent.ACTION_DIAL);
                intentTel.setData(Uri.parse("tel:" + driverMobile));
                startActivity(intentTel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void initMap() {
        // Looked up again because onCreateView only stored it; the map object comes from this
        // view.
        textureMapView = mapLayout.findViewById(R.id.map);
        aMap = textureMapView.getMap();
        // The custom style is read from a file under the public external "data" directory.
        String path = Environment.getExternalStoragePublicDirectory("data").getPath() + "/style.data";
        CustomMapStyleOptions customMapStyleOptions = new CustomMapStyleOptions()
                .setEnable(true)
                .setStyleDataPath(path);
        aMap.setCustomMapStyle(customMapStyleOptions);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.location));
        myLocationStyle.myLocationIcon(icon);
        // Shows the user's location with rotation but does not move the camera to it, so the route
        // framing set later stays.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        // Fully transparent stroke and fill hide the accuracy circle around the location icon.
        myLocationStyle.strokeColor(Color.argb(0,0,0,0));
        myLocationStyle.radiusFillColor(Color.argb(0,0,0,0));
        aMap.setMyLocationStyle(myLocationStyle);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        aMap.setMyLocationEnabled(true);
        // Starting zoom only; the route callback animates the camera to fit the route.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));

        JSONObject data = inServiceActivity.currentOrder.getJSONObject("data");
        String orderDriverName = data.getString("order_driverName");
        String orderCarNumber = data.getString("order_carNumber");
        TextView textView = mapLayout.findViewById(R.id.driverName);
        textView.setText(String.format("%s %s", orderDriverName, orderCarNumber));

        String orderDriverServicePoint = data.getString("order_driverServicePoint");
        try {
            // Shows as many point icons as the number, e.g. "3" shows point1 to point3 and hides
            // point4 and point5; other numbers or a non-numeric value leave the layout's defaults.
            int pointNumber = Integer.parseInt(orderDriverServicePoint);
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
        } catch (Exception e) {}
        String orderStartPlace = data.getString("order_startPlace");
        String orderEndPlace = data.getString("order_endPlace");
        TextView startPlace = mapLayout.findViewById(R.id.startPlaceFragmentWait);
        startPlace.setText(orderStartPlace);
        TextView endPlace = mapLayout.findViewById(R.id.endPlaceFragmentWait);
        endPlace.setText(orderEndPlace);

        ImageView imageView = mapLayout.findViewById(R.id.carPic);
        String url = data.getString("order_carPic");
        // Glide loads the car picture asynchronously into the image view.
        Glide.with(this.getActivity()).load(url).into(imageView);
        preDraw();
    }
    /**
     * Each local broadcast of BROADCAST_ACTION_GET_INNERDATA redraws the route from the latest
     * currentOrder. It is registered in onStart and removed in onStop.
     */
    private void initReceiver(){
        localBroadcastManager = LocalBroadcastManager.getInstance(inServiceActivity);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A cancelled order switches the panel to the cancel notice, hiding every cancel
                // control and the success box; the route is still redrawn below.
                if (inServiceActivity.currentOrder.getString("error").equals(TomConstants.ORDER_CANCEL)) {
                    mapLayout.findViewById(R.id.cancellOrder).setVisibility(View.GONE);
                    mapLayout.findViewById(R.id.confirmbox).setVisibility(View.GONE);
                    mapLayout.findViewById(R.id.titlebox).setVisibility(View.INVISIBLE);
                    mapLayout.findViewById(R.id.confirmsuccessbox).setVisibility(View.GONE);
                    mapLayout.findViewById(R.id.confirmbox).setVisibility(View.GONE);
                    mapLayout.findViewById(R.id.cancelnoticebox).setVisibility(View.VISIBLE);
                }
                preDraw();
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_ACTION_GET_INNERDATA"));
    }
    private void preDraw() {
        try {
            JSONObject data = inServiceActivity.currentOrder.getJSONObject("data");
            String orderDriverLat = data.getString("order_driverLat");
            String orderDriverLng = data.getString("order_driverLng");
            String orderStartLat = data.getString("order_startLat");
            String orderStartLng = data.getString("order_startLng");
            String orderEndLat = data.getString("order_endLat");
            String orderEndLng = data.getString("order_endLng");
            List<LatLonPoint> viaPoint = new ArrayList<>();
            // The driver position is added as a via point only when both latitude and longitude
            // are non-null and non-empty; otherwise the route runs straight from start to end.
            if (orderDriverLat != null && !orderDriverLat.equals("") && orderDriverLng != null && !orderDriverLng.equals("")) {
                viaPoint.add(new LatLonPoint(Double.parseDouble(orderDriverLat), Double.parseDouble(orderDriverLng)));
            }
            // A missing or malformed start or end coordinate throws here and is caught below, so
            // no route search runs and the old drawing stays.
            LatLonPoint start = new LatLonPoint(Double.parseDouble(orderStartLat), Double.parseDouble(orderStartLng));
            LatLonPoint end = new LatLonPoint(Double.parseDouble(orderEndLat), Double.parseDouble(orderEndLng));
            drawPolyline(start, end, viaPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void drawPolyline(LatLonPoint start, LatLonPoint end, List<LatLonPoint> viaPoint) {
        // Route callbacks can come after the fragment is detached, so a null context skips the
        // search.
        if (getContext() == null) {
            return;
        }
        // A new search object and listener per call, so the retry counter starts at 0 for each
        // redraw.
        RouteSearch routeSearch = new RouteSearch(getContext());
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(start, end);
        RouteSearch.DriveRouteQuery driveRouteQuery = new RouteSearch.DriveRouteQuery(fromAndTo, 10,viaPoint, null, "");
        routeSearch.calculateDriveRouteAsyn(driveRouteQuery);
        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            private int retries = 0;

            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int code) {
                // Failed or empty searches are retried with the same query, at most
                // TomConstants.MAX_ROUTE_RETRIES times
                if (code != AMapException.CODE_AMAP_SUCCESS) {
                    // The counter is shared with the empty-result branch below, so the two failure
                    // kinds together count toward one limit.
                    if (retries++ < TomConstants.MAX_ROUTE_RETRIES) {
                        routeSearch.calculateDriveRouteAsyn(driveRouteQuery);
                    }
                    return;
                }
                if (driveRouteResult == null || driveRouteResult.getPaths() == null || driveRouteResult.getPaths().size() == 0) {
                    if (retries++ < TomConstants.MAX_ROUTE_RETRIES) {
                        routeSearch.calculateDriveRouteAsyn(driveRouteQuery);
                    }
                    return;
                }
                List<DrivePath> drivePathList = driveRouteResult.getPaths();
                // Only the first returned path is drawn; its steps' polylines are joined in order
                // into one point list.
                List<DriveStep> driveSteps = drivePathList.get(0).getSteps();
                List<LatLng> latLngs = new ArrayList<>();
                for(DriveStep driveStep : driveSteps) {
                    if(driveStep == null) {
                        continue;
                    }
                    List<LatLonPoint> latLonPoints = driveStep.getPolyline();
                    for (LatLonPoint latLonPoint : latLonPoints) {
                        LatLng latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
                        latLngs.add(latLng);
                    }
                }
                // Markers use the first and last joined points, so the path must yield at least
                // one point.
                LatLng startLL = new LatLng(latLngs.get(0).latitude, latLngs.get(0).longitude);
                if (startMarker != null) {
                    startMarker.remove();
                }
                startMarker = aMap.addMarker(new MarkerOptions().position(startLL).icon(BitmapDescriptorFactory.fromBitmap(inServiceActivity.startBitmap)));
                LatLng endLL = new LatLng(latLngs.get(latLngs.size()-1).latitude, latLngs.get(latLngs.size()-1).longitude);
                if (endMarker != null) {
                    endMarker.remove();
                }
                endMarker = aMap.addMarker(new MarkerOptions().position(endLL).icon(BitmapDescriptorFactory.fromBitmap(inServiceActivity.endBitmap)));
                // The traffic textures come from each step's TMC segments and the line gets every
                // route point; each point's texture index is that of the segment it lies on.
                PolylineOptions polylineOptions = getPolylineOptions(driveSteps);
                if (polyline != null) {
                    polyline.remove();
                }
                // Texture options from getPolylineOptions get the whole point list; useGradient is
                // also set on the line.
                polyline = aMap.addPolyline(polylineOptions.addAll(latLngs).color(Color.argb(255, 1, 1, 1)).useGradient(true));
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int j = 0; j < latLngs.size(); j++)
                {
                    LatLng latLng = new LatLng(latLngs.get(j).latitude, latLngs.get(j).longitude);
                    builder.include(latLng);
                }
                LatLngBounds latLngBounds = builder.build();
                // Fits all route points with 200 px padding, animated over 1000 ms.
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,200), 1000, null);
                // Started only after a successful route, so the car animation is rebuilt on every
                // redraw.
                drawSmoothCar();
            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }
        });
    }
    private void drawSmoothCar() {
        if (getActivity() == null) {
            return;
        }
        // Only one moving car exists; the previous marker is destroyed before a new one is made.
        if (smoothMoveMarker != null) {
            smoothMoveMarker.destroy();
            smoothMoveMarker = null;
        }
        JSONObject data = inServiceActivity.currentOrder.getJSONObject("data");
        JSONObject driverPoints = data.getJSONObject("driver_points");
        // fastjson's getIntValue gives 0 when duration is absent; a missing driver_points object
        // or coordinate throws, and the callback does not catch it.
        int duration = driverPoints.getIntValue("duration");
        String startLat = driverPoints.getString("startLat");
        String startLng = driverPoints.getString("startLng");
        String endLat = driverPoints.getString("endLat");
        String endLng = driverPoints.getString("endLng");
        List<LatLng> latLngs = new ArrayList<>();
        // The car slides along a straight two-point path from the driver_points start to its end
        // over the given duration.
        latLngs.add(new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng)));
        latLngs.add(new LatLng(Double.parseDouble(endLat), Double.parseDouble(endLng)));
        smoothMoveMarker = new SmoothMoveMarker(aMap);
        // 设置滑动的图标
        smoothMoveMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.carsmall));
        smoothMoveMarker.setPoints(latLngs);
        smoothMoveMarker.setTotalDuration(duration);
        // 开始滑动
        smoothMoveMarker.startSmoothMove();
    }
    /**
     * Returns textured line options with one texture per TMC segment in route order: 畅通 is blue,
     * 缓行 yellow, 拥堵 red, and anything else gray. The index list has one entry per route point,
     * pointing to the texture of that point's segment.
     */
    private PolylineOptions getPolylineOptions(List<DriveStep> steps) {
        List<BitmapDescriptor> customTextureList = new ArrayList<>();
        BitmapDescriptor smooth = BitmapDescriptorFactory.fromAsset("line_blue.png");
        BitmapDescriptor heavy = BitmapDescriptorFactory.fromAsset("line_red.png");
        BitmapDescriptor slow = BitmapDescriptorFactory.fromAsset("line_yellow.png");
        BitmapDescriptor unknown = BitmapDescriptorFactory.fromAsset("line_gray.png");
        List<Integer> textureIndexList = new ArrayList<>();

        int count = 0;
        for (DriveStep step : steps) {
            // Each TMC segment of each step adds one texture, so count is that texture's index in
            // the list.
            for (int i = 0; i < step.getTMCs().size(); i++) {
                String status = step.getTMCs().get(i).getStatus();
                switch (status) {
                    case "畅通":
                        customTextureList.add(smooth);
                        break;
                    case "缓行":
                        customTextureList.add(slow);
                        break;
                    case "拥堵":
                        customTextureList.add(heavy);
                        break;
                    default:
                        customTextureList.add(unknown);
                        break;
                }
                // One index per point of the segment, so the indices follow the line's points.
                for (int j = i == 0 ? 0 : 1; j < step.getTMCs().get(i).getPolyline().size(); j++) {
                    textureIndexList.add(count);
                }
                count++;
            }
        }

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.setCustomTextureList(customTextureList);
        polylineOptions.setCustomTextureIndex(textureIndexList);
        polylineOptions.setUseTexture(true);
        // Line width in the map's width units, set wide so the textures show.
        polylineOptions.width(50);
        return polylineOptions;
    }
    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so broadcasts stop while the screen is stopped
        // and a new receiver is registered on the next start.
        if (localBroadcastManager != null && broadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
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
        if (localBroadcastManager != null && broadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (textureMapView != null) {
            // Ends the map view with the fragment's view, matching its onCreate in onCreateView.
            textureMapView.onDestroy();
        }
        // The car animation goes with the map it moves on.
        if (smoothMoveMarker != null) {
            smoothMoveMarker.destroy();
        }
        // Clears the marker set in onStart so the host no longer sees this screen as current.
        inServiceActivity.currentFragment = "";
    }
}
