/*
 * Shows the waiting screen after a car is assigned and tracks the car on a map. Every value comes
 * from inServiceActivity.currentOrder: driver name and plate, a star rating, the places, a car
 * photo and coordinates. preDraw reads the coordinates and requests a driving route; the route
 * callback then draws markers, a traffic-coloured line and a moving car icon. preDraw runs on
 * setup, on the location button and on each local "BROADCAST_ACTION_GET_INNERDATA" broadcast.
 * Cancelling takes two taps and posts to the server; MyHandler gets the reply and updates the
 * screen.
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
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.TMC;
import com.amap.api.services.route.WalkRouteResult;
import com.bumptech.glide.Glide;
import com.ralterix.taxi.InServiceActivity;
import com.ralterix.taxi.LoginActivity;
import com.ralterix.taxi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentCarArrival extends Fragment implements View.OnClickListener {

    /**
     * Message codes passed to TomHttp.post; MyHandler compares msg.what against them to tell the
     * outcomes apart.
     */
    private final int CANCEL_SUCCESS = 100, CANCEL_FAIL = 101;
    /**
     * Created anew in each onStart, before any cancel request can be sent.
     */
    private MyHandler myHandler;

    private View mapLayout;
    private TextureMapView textureMapView;
    private InServiceActivity inServiceActivity;
    private AMap aMap;

    /**
     * The markers, car and line are each replaced on every redraw, so only one of each stays on
     * the map.
     */
    private Marker startMarker;
    private Marker endMarker;
    private SmoothMoveMarker smoothMoveMarker;
    private Polyline polyline;
    /**
     * Kept so that onStop can unregister the same instance that initReceiver registered.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mapLayout = inflater.inflate(R.layout.fragment_car_arrival, null);

        textureMapView = mapLayout.findViewById(R.id.map);
        // The map view needs the saved state here; onResume, onPause, onSaveInstanceState and
        // onDestroyView pass on the other lifecycle calls.
        textureMapView.onCreate(savedInstanceState);

        return mapLayout;
    }

    @Override
    public void onStart() {
        super.onStart();


        FragmentActivity activity = getActivity();
        // Without a host activity nothing below is set up, so inServiceActivity, the listeners and
        // the map stay unset.
        if (activity == null) return;

        // The cast requires the host to be InServiceActivity; currentOrder and the marker bitmaps
        // are read from it.
        inServiceActivity = (InServiceActivity) getActivity();
        // Static marker of the visible screen; onDestroyView clears it to an empty string.
        InServiceActivity.currentFragment = "cararrival";

        myHandler = new MyHandler(this);

        // This registration is replaced by the lambda set on cancellOrder below, so onClick only
        // handles back and callWaitCar.
        mapLayout.findViewById(R.id.cancellOrder).setOnClickListener(this);
        mapLayout.findViewById(R.id.back).setOnClickListener(this);
        mapLayout.findViewById(R.id.callWaitCar).setOnClickListener(this);

        // First tap: the cancel button shrinks to zero width while the confirm box grows to the
        // button's former width.
        mapLayout.findViewById(R.id.cancellOrder).setOnClickListener(view -> {
            View cancellOrder = mapLayout.findViewById(R.id.cancellOrder);
            View confirmBox = mapLayout.findViewById(R.id.confirmbox);
            TomAnimation.changeWidthRelativeView(cancellOrder,cancellOrder.getWidth(),0);
            TomAnimation.changeWidthRelativeView(confirmBox,0,cancellOrder.getWidth());
        });

        // Declining reverses the swap and uses the confirm box's width as the target for the
        // button.
        mapLayout.findViewById(R.id.unconfirmcancelbox).setOnClickListener(view -> {
            View cancellOrder = mapLayout.findViewById(R.id.cancellOrder);
            View confirmBox = mapLayout.findViewById(R.id.confirmbox);
            TomAnimation.changeWidthRelativeView(cancellOrder,0,confirmBox.getWidth());
            TomAnimation.changeWidthRelativeView(confirmBox,confirmBox.getWidth(),0);
        });

        mapLayout.findViewById(R.id.confirmcancelbox).setOnClickListener(view -> {
            cancelOrder();
        });

        // Reruns the route request, which also fits the camera to the new route.
        mapLayout.findViewById(R.id.mylocation).setOnClickListener(view -> {
            preDraw();
        });

        // initMap fills the views and makes the first draw; the receiver then handles later
        // updates.
        initMap();
        initReceiver();
    }

    private void cancelOrder(){

        // The loading overlay stays visible until MyHandler receives either outcome.
        mapLayout.findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);

        String token = TomMao.getStorage(inServiceActivity, "token");
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("token", token);

        // The order number is read from the order data held by the activity at the moment of the
        // tap.
        parameter.put("orderno", inServiceActivity.currentOrder.getJSONObject("data").getString("order_number"));

        // 提交服务器
        TomHttp.post(
                myHandler,
                "cancelorder",
                parameter,
                CANCEL_SUCCESS,
                CANCEL_FAIL
        );
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.back) {
            // Back closes the whole activity, not just this fragment.
            inServiceActivity.finish();
        }

        if (id == R.id.callWaitCar) {
            try {
                // Any failure, such as missing order data, is only logged and no dialer opens.
                String number = inServiceActivity.currentOrder.getJSONObject("data").getString("order_driverMobile");
                // ACTION_DIAL opens the dialer with the number filled in; the user still places
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + number);
                intent.setData(data);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initMap() {
        textureMapView = mapLayout.findViewById(R.id.map);
        aMap = textureMapView.getMap();

        // The custom style file is read from a "data" folder in public external storage.
        String styleDataPath = Environment.getExternalStoragePublicDirectory("data").getPath() + "/style.data";
        aMap.setCustomMapStyle(new CustomMapStyleOptions()
                .setEnable(true)
                .setStyleDataPath(styleDataPath));

        MyLocationStyle myLocationStyle;
        myLocationStyle = new MyLocationStyle();
        // LOCATION_ROTATE_NO_CENTER turns the location icon with the device but does not move the
        // camera to it.
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.location)));
        // Stroke and fill are set fully transparent so only the icon is drawn.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        aMap.setMyLocationStyle(myLocationStyle);

        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        aMap.setMyLocationEnabled(true);

        // This is only the starting zoom; each drawn route replaces it with a view that fits the
        // route.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));

        JSONObject data = inServiceActivity.currentOrder.getJSONObject("data");

        String driverName = data.getString("order_driverName");
        String carNumber = data.getString("order_carNumber");


        ((TextView) mapLayout.findViewById(R.id.driverName)).setText(String.format("%s %s", driverName, carNumber));

        // The rating arrives as a string.
        String point = data.getString("order_driverServicePoint");

        try {
            // A missing or non-numeric value throws and is caught below. A value outside 1 to 5
            // leaves the stars as the layout set them. For example, "3" shows point1 to point3 and
            // hides point4 and point5.
            int rating = Integer.valueOf(point);

            if (rating == 1) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }

            if (rating == 2) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }

            if (rating == 3) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }

            if (rating == 4) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }

            if (rating == 5) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.VISIBLE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView) mapLayout.findViewById(R.id.startPlaceFragmentWait))
                .setText(data.getString("order_startPlace"));

        ((TextView) mapLayout.findViewById(R.id.endPlaceFragmentWait))
                .setText(data.getString("order_endPlace"));


        ImageView carPic = mapLayout.findViewById(R.id.carPic);
        String url = data.getString("order_carPic");
        // Glide loads the photo from the URL in the order data asynchronously and binds it to the
        // fragment's host activity.
        Glide.with(getActivity()).load(url).into(carPic);


        preDraw();
    }

    /**
     * Redraws each time new order data is broadcast. The receiver is registered in onStart and
     * unregistered in onStop.
     */
    private void initReceiver() {
        // The new receiver is stored in the field within the same expression, so onStop can remove
        // it.
        LocalBroadcastManager.getInstance(inServiceActivity).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // When the broadcast order is marked cancelled, every cancel control is hidden and
                // the notice box is shown; the route is still redrawn.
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
        }, new IntentFilter("BROADCAST_ACTION_GET_INNERDATA"));
    }

    private void preDraw() {

        JSONObject data = inServiceActivity.currentOrder.getJSONObject("data");

        String currentLat = data.getString("order_driverLat");
        String currentLng = data.getString("order_driverLng");
        String startLat = data.getString("order_startLat");
        String startLng = data.getString("order_startLng");
        String endLat = data.getString("order_endLat");
        String endLng = data.getString("order_endLng");

        List<LatLonPoint> interval = new ArrayList<>();

        // The driver position is used only when both the latitude and the longitude are non-empty
        // strings; otherwise the route has no waypoint.
        if (currentLat != null && !currentLat.equals("")) {
            if (currentLng != null && !currentLng.equals("")) {
                // This list is passed to the route query as points the route must pass through, so
                // the route runs from start through the driver to the end.
                interval.add(new LatLonPoint(Double.valueOf(currentLat), Double.valueOf(currentLng)));
            }
        }

        // Start and end have no emptiness check; Double.valueOf throws if either is missing or not
        // numeric.
        LatLonPoint startPoint = new LatLonPoint(Double.valueOf(startLat), Double.valueOf(startLng));
        LatLonPoint endPoint = new LatLonPoint(Double.valueOf(endLat), Double.valueOf(endLng));


        // 规划画线
        drawPolyline(startPoint, endPoint, interval);
    }

    /**
     * 规划画线
     */
    private void drawPolyline(LatLonPoint start, LatLonPoint end, List<LatLonPoint> interval) {

        // The route search needs a context, so nothing is drawn once the fragment is detached.
        if (getContext() == null) return;

        // Each call makes its own RouteSearch and listener, so every search keeps its own retry
        // count and query.
        RouteSearch routeSearch = new RouteSearch(getContext());
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(start, end);
        // The waypoint list is passed, with no avoided areas and an empty avoided-road name.
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 10, interval, null, "");
        routeSearch.calculateDriveRouteAsyn(query);
        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            private int retries = 0;

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int code) {
                // Result code 1000 means success. On any other code, or on an empty result, the
                // same query is sent again, at most TomConstants.MAX_ROUTE_RETRIES times; the next
                // order broadcast redraws anyway.
                if (code != 1000) {
                    // 失败时重新规划
                    if (retries++ < TomConstants.MAX_ROUTE_RETRIES) {
                        routeSearch.calculateDriveRouteAsyn(query);
                    }
                    return;
                }

                if (driveRouteResult == null || driveRouteResult.getPaths() == null || driveRouteResult.getPaths().size() == 0) {
                    if (retries++ < TomConstants.MAX_ROUTE_RETRIES) {
                        routeSearch.calculateDriveRouteAsyn(query);
                    }
                    return;
                }

                // Only the first path is drawn.
                DrivePath drivePath = driveRouteResult.getPaths().get(0);

                List<DriveStep> driveSteps = drivePath.getSteps();
                List<LatLng> latLngs = new ArrayList<>();

                // The point lists of all steps are joined, in order, into one list for the
                // markers, the line and the bounds; null steps are skipped.
                for(DriveStep driveStep : driveSteps)
                {
                    if (driveStep != null) {
                        for (LatLonPoint latLonPoint : driveStep.getPolyline()) {
                            latLngs.add(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()));
                        }
                    }
                }

                // The start marker goes on the first point of the route, not on the raw start
                // coordinate from the order.
                LatLng startLatLng = new LatLng(latLngs.get(0).latitude, latLngs.get(0).longitude);
                if(startMarker != null)
                {
                    startMarker.remove();
                }

                startMarker = aMap.addMarker(new MarkerOptions()
                        .position(startLatLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(inServiceActivity.startBitmap)));

                // Likewise, the end marker goes on the last route point.
                LatLng endLatLng = new LatLng(latLngs.get(latLngs.size()-1).latitude, latLngs.get(latLngs.size()-1).longitude);
                if(endMarker != null)
                {
                    endMarker.remove();
                }

                endMarker = aMap.addMarker(new MarkerOptions()
                        .position(endLatLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(inServiceActivity.endBitmap)));


                // The texture index list is built from the same steps, so it lines up with the
                // points added to latLngs.
                PolylineOptions polylineOptions = getPolylineOptions(driveSteps);
                if (polyline != null) {
                    polyline.remove();
                }

                // The texture list from getPolylineOptions colours the line by traffic; its index
                // list has an entry for each of the points added here.
                polyline = aMap.addPolyline(polylineOptions
                        .addAll(latLngs)
                        .color(Color.argb(255, 1, 1, 1))
                        .useGradient(true));


                // Every route point is included, so the whole line fits in view.
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                for (int i = 0; i < latLngs.size(); i++) {
                    boundsBuilder.include(new LatLng(latLngs.get(i).latitude, latLngs.get(i).longitude));
                }

                // Fits the bounds with 200 pixels of padding, animated over 1000 ms.
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200), 1000, null);

                // The car animation restarts only after a route has been drawn; failed searches
                // leave the previous car in place.
                drawSmoothCar();
            }

            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }
        });
    }

    /**
     * 平滑移动
     */
    private void drawSmoothCar() {

        // Guards against running after the fragment has been detached.
        if (getActivity() == null) return;

        // Destroys the previous car first, so repeated redraws never leave two cars moving.
        if (smoothMoveMarker != null) {
            smoothMoveMarker.destroy();
            smoothMoveMarker = null;
        }

        JSONObject data = inServiceActivity.currentOrder.getJSONObject("data");
        // driver_points describes one straight movement: a start point, an end point and the
        // duration to cover it.
        JSONObject points = data.getJSONObject("driver_points");

        // fastjson's getIntValue gives 0 when "duration" is absent.
        int duration = points.getIntValue("duration");
        String startLat = points.getString("startLat");
        String startLng = points.getString("startLng");
        String endLat = points.getString("endLat");
        String endLng = points.getString("endLng");

        List<LatLng> latLngs = new ArrayList<>();

        latLngs.add(new LatLng(Double.valueOf(startLat), Double.valueOf(startLng)));
        latLngs.add(new LatLng(Double.valueOf(endLat), Double.valueOf(endLng)));

        smoothMoveMarker = new SmoothMoveMarker(aMap);
        smoothMoveMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.carsmall));
        // With only two points, the car glides in a straight line between them, not along the
        // drawn route.
        smoothMoveMarker.setPoints(latLngs);
        smoothMoveMarker.setTotalDuration(duration);
        smoothMoveMarker.startSmoothMove();
    }

    /**
     * 按路况上色
     *
     * @param steps 路段
     * @return opt
     */
    private PolylineOptions getPolylineOptions(List<DriveStep> steps) {

        // Each traffic segment (TMC) gets one texture in textureList, and its position there is
        // the texture index that its points refer to.
        List<BitmapDescriptor> textureList = new ArrayList<>();
        BitmapDescriptor blue = BitmapDescriptorFactory.fromAsset("line_blue.png");
        BitmapDescriptor red = BitmapDescriptorFactory.fromAsset("line_red.png");
        BitmapDescriptor yellow = BitmapDescriptorFactory.fromAsset("line_yellow.png");
        BitmapDescriptor gray = BitmapDescriptorFactory.fromAsset("line_gray.png");

        List<Integer> textureIndexList = new ArrayList<>();
        int textureIndex = 0;

        for (DriveStep step : steps) {
            for (int i = 0; i < step.getTMCs().size(); i++) {
                TMC tmc = step.getTMCs().get(i);

                switch (tmc.getStatus()) {
                    // Chinese traffic states: 畅通 (clear) is blue, 拥堵 (congested) is red, 缓行 (slow)
                    // is yellow, and any other state is gray.
                    case "畅通":
                        textureList.add(blue);
                        break;
                    case "拥堵":
                        textureList.add(red);
                        break;
                    case "缓行":
                        textureList.add(yellow);
                        break;
                    default:
                        textureList.add(gray);
                        break;
                }

                // One index per point of the segment, so the indices follow the line's points.
                for (int j = i == 0 ? 0 : 1; j < tmc.getPolyline().size(); j++) {
                    textureIndexList.add(textureIndex);
                }
                // The counter runs across all steps, so index n always refers to the n-th texture
                // added.
                textureIndex = textureIndex + 1;
            }
        }

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.setCustomTextureList(textureList);
        polylineOptions.setCustomTextureIndex(textureIndexList);
        polylineOptions.setUseTexture(true);
        // A line width of 50, in pixels.
        polylineOptions.width(50);
        return polylineOptions;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            // Paired with the registration in onStart, so the fragment gets no updates while it is
            // stopped.
            LocalBroadcastManager.getInstance(inServiceActivity).unregisterReceiver(receiver);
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
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (textureMapView != null) {
            // Releases the map with the view that holds it; onCreateView makes a new one.
            textureMapView.onDestroy();
        }
        // The car animation goes with the map it moves on.
        if (smoothMoveMarker != null) {
            smoothMoveMarker.destroy();
        }
        InServiceActivity.currentFragment = "";
    }

    /**
     * Static, with an explicit reference to the fragment. It is created with no Looper argument,
     * so it handles messages on the thread that ran onStart.
     */
    private static class MyHandler extends Handler {

        private FragmentCarArrival fragmentCarArrival;

        private MyHandler(FragmentCarArrival fragmentCarArrival) {
            super();
            this.fragmentCarArrival = fragmentCarArrival;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg == null) return;

            // The loading overlay is hidden for either outcome, before the reply is examined.
            fragmentCarArrival.mapLayout.findViewById(R.id.loadingBox).setVisibility(View.GONE);

            if (msg.what == fragmentCarArrival.CANCEL_FAIL) {
                TomMao.toastWrong(fragmentCarArrival.getActivity());
            }

            if (msg.what == fragmentCarArrival.CANCEL_SUCCESS) {

                try {
                    // On success, msg.obj holds the server reply as JSON text; a parse error or
                    // missing field ends in the catch below and a toast.
                    JSONObject reply = JSONObject.parseObject(msg.obj.toString());
                    String error = reply.getString("error");

                    // Error "44" sends the user to the login screen and closes this activity.
                    if (error.equals("44")) {
                        Activity activity = fragmentCarArrival.getActivity();
                        if(activity != null) {
                            fragmentCarArrival.startActivity(new Intent(fragmentCarArrival.getActivity(), LoginActivity.class));
                            activity.finish();
                        }
                    }
                    if (error.equals("1")) {
                        TomMao.toastWrong(fragmentCarArrival.getActivity());
                    }
                    // Error "0" means the order is cancelled: the cancel controls are hidden and
                    // the success box expands in their place.
                    if (error.equals("0")) {

                        fragmentCarArrival.mapLayout.findViewById(R.id.cancellOrder).setVisibility(View.GONE);
                        fragmentCarArrival.mapLayout.findViewById(R.id.confirmbox).setVisibility(View.GONE);
                        fragmentCarArrival.mapLayout.findViewById(R.id.titlebox).setVisibility(View.INVISIBLE);

                        TomAnimation.changeWidthRelativeView(
                                fragmentCarArrival.mapLayout.findViewById(R.id.confirmsuccessbox),
                                0,
                                fragmentCarArrival.mapLayout.findViewById(R.id.confirmbox).getWidth()
                                );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TomMao.toastWrong(fragmentCarArrival.getActivity());

                }

            }
        }
    }

}
