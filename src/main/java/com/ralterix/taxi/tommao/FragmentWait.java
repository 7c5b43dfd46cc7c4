/*
 * Shows a pending trip order on a map while the driver waits, and lets the driver cancel it or
 * confirm listed sub-orders. Each onStart reads the hosting InServiceActivity's currentOrder to
 * fill the summary text and to query a driving route. The route is drawn as a traffic-colored line
 * between two markers. Cancel and confirm requests go through TomHttp.post with paired success and
 * fail codes, which MyHandler turns into screen changes. A local broadcast receiver, registered in
 * onStart and unregistered in onStop, rebuilds the sub-order list from each data update.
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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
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
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.ralterix.taxi.InServiceActivity;
import com.ralterix.taxi.LoginActivity;
import com.ralterix.taxi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Must be hosted by an InServiceActivity whose currentOrder holds a "data" object, since onStart
 * casts the activity and every drawing and request step reads that order.
 */
public class FragmentWait extends Fragment {
    /**
     * Message codes handed to TomHttp.post; MyHandler tells cancel replies from confirm replies
     * and success from failure by comparing msg.what with these four values.
     */
    private final int CANCEL_SUCCESS = 100;
    private final int CANCEL_FAIL = 101;
    private final int CONFIRM_SUCCESS = 200;
    private final int CONFIRM_FAIL = 201;
    /**
     * Replaced on every onStart, so replies to requests sent after a restart arrive at the newest
     * handler.
     */
    private MyHandler myHandler;

    /**
     * Set to this in onStart; cancelOrder uses it to reach the activity for the stored token.
     */
    private FragmentWait fragmentWait;
    private InServiceActivity inServiceActivity;
    private View mapLayout;
    private AMap aMap;
    private TextureMapView textureMapView;
    /**
     * The polyline and both markers are kept so that a later route draw removes the old overlays
     * before adding new ones, leaving one route on the map.
     */
    private Polyline polyline;
    private Marker markerEnd;
    private Marker markerStart;
    private MyBroadcastReceiver myBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as onCreateView requires; the fragment manager adds the
        // returned view to the container.
        mapLayout = inflater.inflate(R.layout.fragment_wait, container, false);
        textureMapView = (TextureMapView) mapLayout.findViewById(R.id.map);
        // The map view must receive the fragment's lifecycle calls; onCreate is forwarded here,
        // and onResume, onPause, onSaveInstanceState and onDestroyView forward the rest.
        textureMapView.onCreate(savedInstanceState);
        return mapLayout;
    }

    /**
     * All setup runs in onStart, not onCreateView, so it repeats every time the fragment becomes
     * visible again. That includes a new handler, rebuilt list and map state, and the broadcast
     * receiver, which onStop unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();
        fragmentWait = this;
        // Throws ClassCastException if the fragment is hosted by any other activity.
        inServiceActivity = (InServiceActivity)getActivity();
        // Static marker of the visible screen, cleared again in onDestroyView.
        InServiceActivity.currentFragment = "wait";
        myHandler = new MyHandler(this);
        // The list and adapter must exist before the receiver is registered, because the receiver
        // hands each update to the adapter.
        initList();
        initMap();
        initClick();
        initView();
        myBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_ACTION_GET_INNERDATA");
        LocalBroadcastManager.getInstance(inServiceActivity).registerReceiver(myBroadcastReceiver, intentFilter);
        // Requested after registration, so a BROADCAST_ACTION_GET_INNERDATA update sent in reply
        // can reach this fragment's receiver.
        inServiceActivity.getOrderByNet();
    }

    /**
     * Public entry for confirming one listed order by its number; the loading box stays up until
     * MyHandler receives CONFIRM_SUCCESS or CONFIRM_FAIL.
     */
    public void confirmShunfeng(String orderno) {
        mapLayout.findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        String token = TomMao.getStorage(getContext(), "token");
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("token", token);
        parameter.put("orderno", orderno);
        TomHttp.post(myHandler, "confirmshunfeng", parameter, CONFIRM_SUCCESS, CONFIRM_FAIL);
    }
    /**
     * Starts with an empty list; rows appear only when the broadcast receiver supplies data. The
     * adapter also gets this fragment, so rows can call back into it.
     */
    private void initList() {
        ListView listView = (ListView) mapLayout.findViewById(R.id.mylistviewbox);
        driverShunfengAppEntities = new ArrayList<>();
        driverShunfengAppAdpter = new DriverShunfengAppAdpter(inServiceActivity, R.layout.tom_shunfengapp_list, driverShunfengAppEntities, this);
        listView.setDivider(null);
        listView.setAdapter(driverShunfengAppAdpter);
    }
    /**
     * The receiver replaces this list object on each update rather than adding to it.
     */
    private List<DriverShunfengAppEntity> driverShunfengAppEntities;
    private DriverShunfengAppAdpter driverShunfengAppAdpter;

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call,
     * so no call permission is needed.
     */
    public void callPhone(String phoneNum) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phoneNum);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * Every value comes from the "data" object of the current order; getInteger returns null for a
     * missing key, and unboxing it to int throws NullPointerException.
     */
    private void initView() {
        JSONObject orderData = inServiceActivity.currentOrder.getJSONObject("data");
        int order_level = orderData.getInteger("order_level");
        String order_level_str;
        // Level codes 3, 2 and 1 get their own labels; any other value, including 0 or negative
        // ones, falls to the last label.
        if(order_level == 3) {
            order_level_str = "顺风车";
        } else if(order_level == 2) {
            order_level_str = "合乘车";
        } else if(order_level == 1) {
            order_level_str = "专车";
        } else {
            order_level_str = "快车";
        }
        int order_peopleNum = orderData.getInteger("order_peopleNum");
        String order_peopleNum_str = "不拼车";
        // Fewer than four people shows the count, for example 2 becomes "2 人"; 4 or more keeps the
        // fixed default label.
        if(order_peopleNum < 4 ) {
            order_peopleNum_str = order_peopleNum + " 人";
        }

        int order_appType = orderData.getInteger("order_appType");
        String order_appTime_str = orderData.getString("order_appTime_str");
        String order_appType_str = "";
        // Only 0 shows the fixed departure label; any other type shows the server's
        // order_appTime_str text as it is.
        if(order_appType == 0) {
            order_appType_str = "现在出发";
        } else{
            order_appType_str = order_appTime_str;
        }
        TextView carlevelfragmentwait0 = (TextView)mapLayout.findViewById(R.id.carlevelfragmentwait0);
        TextView carlevelfragmentwait1 = (TextView)mapLayout.findViewById(R.id.carlevelfragmentwait1);
        TextView carlevelfragmentwait2 = (TextView)mapLayout.findViewById(R.id.carlevelfragmentwait2);

        carlevelfragmentwait0.setText(order_level_str);
        carlevelfragmentwait1.setText(order_peopleNum_str);
        carlevelfragmentwait2.setText(order_appType_str);
        String order_startPlace = orderData.getString("order_startPlace");
        String order_endPlace = orderData.getString("order_endPlace");
        TextView startPlaceFragmentWait = (TextView)mapLayout.findViewById(R.id.startPlaceFragmentWait);
        startPlaceFragmentWait.setText(order_startPlace);
        TextView endPlaceFragmentWait = (TextView)mapLayout.findViewById(R.id.endPlaceFragmentWait);
        endPlaceFragmentWait.setText(order_endPlace);
    }

    /**
     * Cancelling takes two taps: the first swaps the cancel button for a confirm box, and only
     * confirmcancelbox sends the request.
     */
    private void initClick() {
        mapLayout.findViewById(R.id.cancellOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View firstbox = mapLayout.findViewById(R.id.cancellOrder);
                View secondbox = mapLayout.findViewById(R.id.confirmbox);
                // Both widths come from the cancel button's current width, so the confirm box
                // grows to the size the button gives up.
                TomAnimation.changeWidthRelativeView(firstbox, firstbox.getWidth(), 0);
                TomAnimation.changeWidthRelativeView(secondbox, 0, firstbox.getWidth());
            }
        });

        mapLayout.findViewById(R.id.unconfirmcancelbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View firstbox = mapLayout.findViewById(R.id.cancellOrder);
                View secondbox = mapLayout.findViewById(R.id.confirmbox);
                // Reverses the swap, sizing the cancel button back to the confirm box's current
                // width.
                TomAnimation.changeWidthRelativeView(firstbox, 0, secondbox.getWidth());
                TomAnimation.changeWidthRelativeView(secondbox, secondbox.getWidth(), 0);
            }
        });

        mapLayout.findViewById(R.id.confirmcancelbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelOrder();
            }
        });

        mapLayout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the whole host activity rather than returning to another fragment.
                inServiceActivity.finish();
            }
        });

        mapLayout.findViewById(R.id.mylocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redraws the route and fits the camera to it, instead of moving the camera to the
                // driver's location.
                drawRound();
            }
        });
    }

    /**
     * Sends the current order's order_number as "orderno"; the loading box stays visible until
     * MyHandler gets CANCEL_SUCCESS or CANCEL_FAIL.
     */
    private void cancelOrder() {
        mapLayout.findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        String token = TomMao.getStorage(fragmentWait.getActivity(), "token");
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("token", token);
        String order_number = inServiceActivity.currentOrder.getJSONObject("data").getString("order_number");
        parameter.put("orderno", order_number);
        TomHttp.post(myHandler, "cancelorder", parameter, CANCEL_SUCCESS, CANCEL_FAIL);
    }

    private void initMap() {
        // Looks up the same map view that onCreateView already created.
        textureMapView = (TextureMapView) mapLayout.findViewById(R.id.map);
        aMap = textureMapView.getMap();
        // The custom style is read from a fixed file under the public external storage "data"
        // directory.
        String styleDataPath = Environment.getExternalStoragePublicDirectory("data").getPath() + "/" + "style.data";
        aMap.setCustomMapStyle(new CustomMapStyleOptions()
                .setEnable(true)
                .setStyleDataPath(styleDataPath));
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.location)));// 设置小蓝点的图标
        // The location dot follows the device without pulling the camera to it, so the route view
        // set by drawRound stays in place.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        // Alpha 0 makes the accuracy circle's border and fill invisible, leaving just the icon.
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        aMap.setMyLocationStyle(myLocationStyle);//设置定位蓝点的Style
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        // Initial zoom only; once the route search returns, the camera animates to the route's
        // bounds.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
        drawRound();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    /**
     * Coordinates are stored as strings. A missing value (NullPointerException) or a non-numeric
     * one (NumberFormatException) is caught and printed, and then no route is drawn and no search
     * is retried.
     */
    private void drawRound() {
        try {
            JSONObject orderData = inServiceActivity.currentOrder.getJSONObject("data");
            double order_startLat = Double.valueOf(orderData.getString("order_startLat"));
            double order_startLng = Double.valueOf(orderData.getString("order_startLng"));
            double order_endLat = Double.valueOf(orderData.getString("order_endLat"));
            double order_endLng = Double.valueOf(orderData.getString("order_endLng"));
            LatLonPoint startPoint = new LatLonPoint(order_startLat, order_startLng);
            LatLonPoint endPoint = new LatLonPoint(order_endLat, order_endLng);
            drawPolyline(startPoint, endPoint);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call makes a new RouteSearch with its own listener and retry counter, so retries from
     * one call do not count toward another.
     */
    private void drawPolyline(LatLonPoint startPoint, LatLonPoint endPoint) {
        final RouteSearch routeSearch = new RouteSearch(getContext());
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
        final RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 10, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
        routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            // One counter shared by both failure paths. The post-increment lets through up to
            // MAX_ROUTE_RETRIES extra queries: with a limit of 2, failures see 0 and 1 and retry,
            // the third sees 2 and stops, three queries in all.
            private int retries = 0;

            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int errorcode) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int errorcode) {
                //errorcode==1000请求成功，否则重新查询（最多 TomConstants.MAX_ROUTE_RETRIES 次）
                if(errorcode == 1000){
                    // A success code with no paths is treated as a failure and uses the same retry
                    // budget.
                    if (driveRouteResult == null || driveRouteResult.getPaths() == null || driveRouteResult.getPaths().size() == 0) {
                        if (retries++ < TomConstants.MAX_ROUTE_RETRIES) {
                            routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
                        }
                        return;
                    }
                    List<DrivePath> paths = driveRouteResult.getPaths();
                    // Only the first returned path is drawn.
                    DrivePath drivePath = paths.get(0);
                    List<DriveStep> allStep = drivePath.getSteps();
                    List<LatLng> latLngList = new ArrayList<>();
                    // Flattens the polylines of all non-null steps, in order, into one point list
                    // for the markers, the line and the camera bounds.
                    for (DriveStep driveStep : allStep) {
                        if (driveStep != null) {
                            for (LatLonPoint latLonPoint : driveStep.getPolyline()) {
                                latLngList.add(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()));
                            }
                        }
                    }
                    //开始
                    LatLng startlatLng = new LatLng(latLngList.get(0).latitude, latLngList.get(0).longitude);
                    // The start marker goes on the route's first point, which may differ from the
                    // order's raw start coordinate.
                    if(markerStart != null) {
                        markerStart.remove();
                        markerStart = null;
                    }
                    // The marker icons are bitmaps held by the host activity.
                    markerStart = aMap.addMarker(new MarkerOptions().position(startlatLng).
                            icon(BitmapDescriptorFactory.fromBitmap(inServiceActivity.startBitmap)));
                    //结束
                    LatLng endlatLng = new LatLng(latLngList.get(latLngList.size() - 1).latitude, latLngList.get(latLngList.size() - 1).longitude);
                    // The end marker goes on the route's last point, after any previous end marker
                    // is removed.
                    if(markerEnd != null) {
                        markerEnd.remove();
                        markerEnd = null;
                    }
                    markerEnd = aMap.addMarker(new MarkerOptions().position(endlatLng).
                            icon(BitmapDescriptorFactory.fromBitmap(inServiceActivity.endBitmap)));
                    // Textures and per-point indices come from the steps' traffic segments; the
                    // route points are added afterwards.
                    PolylineOptions polylineOptions = getPolylineOptions(allStep);
                    if(polyline != null){
                        polyline.remove();
                        polyline = null;
                    }
                    polyline = aMap.addPolyline(polylineOptions.addAll(latLngList).color(Color.argb(255, 1, 1, 1)).useGradient(true));

                    // Bounds include every route point, so the whole route fits with 200 pixels of
                    // padding during a 1000 ms camera animation.
                    LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
                    for (int i = 0; i < latLngList.size(); i++) {
                        boundBuilder.include(new LatLng(latLngList.get(i).latitude, latLngList.get(i).longitude));
                    }
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 200), 1000, null);
                }else if (retries++ < TomConstants.MAX_ROUTE_RETRIES) {
                    routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
                }
            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

            }
        });
    }

    /**
     * This builds one texture entry per traffic (TMC) segment across all steps, in order, and one
     * index per route point: each point gets the texture of the segment it lies on (a later
     * segment of a step starts on the last point of the one before). Any status other than the
     * three named ones falls back to the gray texture.
     */
    private PolylineOptions getPolylineOptions(List<DriveStep> allstep) {
        PolylineOptions polylineOptions = null;
        List<BitmapDescriptor> listTexture = new ArrayList<BitmapDescriptor>();
        // Each texture is loaded once and reused for every segment with that status.
        BitmapDescriptor blue = BitmapDescriptorFactory.fromAsset("line_blue.png");//畅通
        BitmapDescriptor red = BitmapDescriptorFactory.fromAsset("line_red.png");//拥堵
        BitmapDescriptor yellow = BitmapDescriptorFactory.fromAsset("line_yellow.png");//缓行
        BitmapDescriptor gray = BitmapDescriptorFactory.fromAsset("line_gray.png");//未知
        List<Integer> listIndex = new ArrayList<Integer>();
        // Counts segments across all steps, so every stored index points at the matching entry of
        // listTexture.
        int textureIndex = 0;
        for (DriveStep driveStep : allstep) {
            // A step with an empty TMC list adds nothing here, so the index list can be shorter
            // than the line's points.
            for (int i = 0; i < driveStep.getTMCs().size(); i++) {
                String status = driveStep.getTMCs().get(i).getStatus();
                switch (status){
                    case "畅通":
                        listTexture.add(blue);
                        break;
                    case "缓行":
                        listTexture.add(yellow);
                        break;
                    case "拥堵":
                        listTexture.add(red);
                        break;
                    default:
                        listTexture.add(gray);
                }
                // For example, a step with segments of 3 and 4 points adds 0,0,0 and then 1,1,1:
                // the second segment skips its first point, which is the first segment's last.
                for (int j = i == 0 ? 0 : 1; j < driveStep.getTMCs().get(i).getPolyline().size(); j++) {
                    listIndex.add(textureIndex);
                }
                textureIndex++;
            }
        }
        polylineOptions = new PolylineOptions();
        polylineOptions.setCustomTextureList(listTexture);
        polylineOptions.setCustomTextureIndex(listIndex);
        polylineOptions.setUseTexture(true);
        // Width applies to the whole textured line.
        polylineOptions.width(50);
        return polylineOptions;
    }

    /**
     * Static nested class that reaches the fragment through a stored reference; it handles all
     * four request result codes.
     */
    private static class MyHandler extends Handler {
        private FragmentWait fragmentWait;

        private MyHandler(FragmentWait fragmentWait){
            this.fragmentWait = fragmentWait;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hiding the loading box happens before the code is checked, so every non-null message
            // clears it.
            if(msg == null) {
                return;
            }
            fragmentWait.mapLayout.findViewById(R.id.loadingBox).setVisibility(View.GONE);
            // A failed cancel request shows only the generic error toast.
            if(msg.what == fragmentWait.CANCEL_FAIL) {
                TomMao.toastWrong(fragmentWait.getActivity());
            }
            if(msg.what == fragmentWait.CANCEL_SUCCESS) {
                try {
                    // If the reply has no "error" key, getString returns null and equals throws;
                    // the catch then shows the generic error toast.
                    JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
                    String error  = jsonObject.getString("error");
                    // "44" opens LoginActivity and finishes the host; if the fragment is already
                    // detached, nothing is shown.
                    if(error.equals("44")) {
                        Activity activity = fragmentWait.getActivity();
                        if(activity != null) {
                            fragmentWait.startActivity(new Intent(fragmentWait.getActivity(), LoginActivity.class));
                            activity.finish();
                        }
                        return;
                    }
                    // "1" shows the server's own msg text; the order screen stays as it is.
                    if(error.equals("1")) {
                        String error_msg = jsonObject.getString("msg");
                        TomMao.toast(fragmentWait.getActivity(), error_msg);
                        return;
                    }
                    // On "0" the list, cancel button and confirm box are hidden. The confirm box's
                    // width is still read afterwards, since getWidth keeps the last laid-out size
                    // until the next layout pass. Other error values only clear the loading box.
                    if(error.equals("0")) {
                        fragmentWait.mapLayout.findViewById(R.id.mylistviewbox).setVisibility(View.GONE);
                        fragmentWait.mapLayout.findViewById(R.id.cancellOrder).setVisibility(View.GONE);
                        fragmentWait.mapLayout.findViewById(R.id.confirmbox).setVisibility(View.GONE);
                        fragmentWait.mapLayout.findViewById(R.id.titlebox).setVisibility(View.INVISIBLE);
                        View successBox = fragmentWait.mapLayout.findViewById(R.id.confirmsuccessbox);
                        View confirmBox = fragmentWait.mapLayout.findViewById(R.id.confirmbox);
                        TomAnimation.changeWidthRelativeView(successBox, 0, confirmBox.getWidth());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TomMao.toastWrong(fragmentWait.getActivity());
                }
            }

            // A failed confirm request shows only the generic error toast.
            if(msg.what == fragmentWait.CONFIRM_FAIL) {
                TomMao.toastWrong(fragmentWait.getActivity());
            }
            if(msg.what == fragmentWait.CONFIRM_SUCCESS) {
                // As in the cancel branch, a malformed or null reply shows the error toast.
                try {
                    JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
                    String error  = jsonObject.getString("error");
                    // Same handling as in the cancel reply: "44" leads to login and "1" shows the
                    // server message.
                    if(error.equals("44")) {
                        Activity activity = fragmentWait.getActivity();
                        if(activity != null) {
                            fragmentWait.startActivity(new Intent(fragmentWait.getActivity(), LoginActivity.class));
                            activity.finish();
                        }
                        return;
                    }
                    if(error.equals("1")) {
                        String error_msg = jsonObject.getString("msg");
                        TomMao.toast(fragmentWait.getActivity(), error_msg);
                        return;
                    }
                    if(error.equals("0")) {
                        // On success the result box is shown and the order is fetched again; if
                        // that fetch sends an update broadcast, the list is rebuilt.
                        fragmentWait.mapLayout.findViewById(R.id.successbox).setVisibility(View.VISIBLE);
                        fragmentWait.inServiceActivity.getOrderByNet();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TomMao.toastWrong(fragmentWait.getActivity());
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The null check covers calls made before onCreateView has created the map view.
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
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with registration in onStart, so a restarted fragment never
        // holds two active receivers.
        if (myBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(inServiceActivity).unregisterReceiver(myBroadcastReceiver);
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
            textureMapView.onDestroy();
        }
        // Clears the static marker set in onStart once the view is gone.
        InServiceActivity.currentFragment = "";
    }


    /**
     * Inner class, so it writes straight into the fragment's list field and adapter.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null) {
                return;
            }
            String data = intent.getStringExtra("data");
            //如果是更新数据
            if(action.equals("BROADCAST_ACTION_GET_INNERDATA")) {
                JSONObject jsonObject = JSONObject.parseObject(data);
                String error = jsonObject.getString("error");
                // "44" is dropped silently here; unlike MyHandler, it does not send the user to
                // login.
                if(error.equals("44")) {
                    return;
                }
                // Each subOrder element becomes one entity; the keys, including "serivcePoint",
                // must match the payload exactly.
                JSONArray jsonArray = jsonObject.getJSONArray("subOrder");
                // A fresh list means each update fully replaces the rows; an empty array clears
                // the list.
                driverShunfengAppEntities = new ArrayList<>();
                for(int index = 0 ; index < jsonArray.size(); index++) {
                    DriverShunfengAppEntity driverShunfengAppEntity = new  DriverShunfengAppEntity(jsonArray.getJSONObject(index).getString("startPlace"),
                            jsonArray.getJSONObject(index).getString("img"), jsonArray.getJSONObject(index).getString("orderNumber"),
                            jsonArray.getJSONObject(index).getString("serivcePoint"), jsonArray.getJSONObject(index).getString("sex"),
                            jsonArray.getJSONObject(index).getString("name"), jsonArray.getJSONObject(index).getString("mobile"),
                            jsonArray.getJSONObject(index).getString("startTime"),jsonArray.getJSONObject(index).getString("endPlace"));
                    driverShunfengAppEntities.add(driverShunfengAppEntity);
                }
                // The adapter receives the new list, so the rows show only the latest update.
                driverShunfengAppAdpter.setData(driverShunfengAppEntities);
            }
        }
    }
}
