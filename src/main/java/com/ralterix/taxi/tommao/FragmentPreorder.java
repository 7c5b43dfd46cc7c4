/*
 * Shows the screen before a taxi order is placed: a map with the driving route between the stored
 * start and end points, a price estimate, the ride type, the passenger count, an optional booked
 * time and a button that places the order. onStart creates the handler, sets up the map and route,
 * wires the clicks, fills the labels from stored "neworder_" values and asks for a price. The
 * price check and the order both go through TomHttp.post with this fragment's MyHandler, which
 * switches the loading, price and error boxes according to the reply codes. Trip data is read from
 * TomMao storage at each use rather than kept in fields, so whatever is stored when a step runs is
 * what gets shown and sent.
 */
package com.ralterix.taxi.tommao;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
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
import com.ralterix.taxi.MainActivity;
import com.ralterix.taxi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnClickListener itself, so initClick can register this one instance on every tappable
 * view and onClick can dispatch by view id.
 */
public class FragmentPreorder extends Fragment implements View.OnClickListener {

    /**
     * Created in onStart, before checkPrice runs, because each TomHttp.post call hands it the
     * reply.
     */
    private MyHandler myHandler;
    /**
     * Root view inflated in onCreateView; every view lookup in this class, including those made
     * from MyHandler, goes through it.
     */
    private View mapLayout;

    /**
     * 常量
     */
    private final int LOAD_SUCCESS = 100;
    /**
     * Message codes given to TomHttp.post as the success and failure what values and compared in
     * MyHandler.handleMessage; the LOAD pair belongs to the price check and the ORDER pair to
     * placing the order.
     */
    private final int LOAD_FAIL = 101;
    private final int ORDER_SUCCESS = 200;
    private final int ORDER_FAIL = 201;

    // 高德地图
    private TextureMapView textureMapView;
    /**
     * Map controller taken from textureMapView in initMap; the route callback adds markers and the
     * line to it.
     */
    private AMap aMap;

    /**
     * 构造器
     */
    public FragmentPreorder() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * 初始化View
         */
        mapLayout = inflater.inflate(R.layout.fragment_preorder0, null);
        // The map view must get onCreate with the saved state before it is used; the resume,
        // pause, save and destroy-view overrides below pass the other lifecycle calls on to it.
        textureMapView = mapLayout.findViewById(R.id.map);
        textureMapView.onCreate(savedInstanceState);

        return mapLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if( textureMapView != null ){
            textureMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if( textureMapView != null ){
            textureMapView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if( textureMapView != null ){
            textureMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The map is released with the view rather than in onDestroy because it belongs to the
        // view, and onCreateView builds a new one if the fragment shows again.
        super.onDestroyView();

        /**
         * mapview需要手动释放内存
         */
        textureMapView.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if( activity == null ){
            return;
        }

        // Marks this page as the current one in MainActivity's static currentFragmentPage.
        MainActivity.currentFragmentPage = "preorder";
        // Every start repeats the whole setup below, so coming back to this page fetches a new
        // price and asks for the route again.
        myHandler = new MyHandler(this);

        // 初始化地图
        initMap();

        // 初始化点击事件
        initClick();

        // 最开始进入页面，order模块的信息
        initData();

        // 获取价格
        checkPrice();
    }

    /**
     * 初始化Order模块的信息
     */
    private void initData(){
        FragmentActivity activity = getActivity();
        if( activity == null ){
            return;
        }

        // Only when all three booked-time parts are non-empty does the page switch to the booked
        // tab and show them, joined by spaces and followed by an arrow.
        String appdate = TomMao.getStorage(getActivity(), "neworder_appdate");
        String apphour = TomMao.getStorage(getActivity(), "neworder_apphour");
        String appminute = TomMao.getStorage(getActivity(), "neworder_appminute");
        if( !appdate.equals("") && !apphour.equals("") && !appminute.equals("") ) {
            changeSubTabBgColor(1);
            TextView appointTimeFragmentPreorder = mapLayout.findViewById(R.id.appointTimeFragmentPreorder);
            appointTimeFragmentPreorder.setText(String.format("%s %s %s >", appdate, apphour, appminute));
            appointTimeFragmentPreorder.setVisibility(View.VISIBLE);
        }

        String num = TomMao.getStorage(activity, "neworder_num");
        // An empty count means 4, which the label treats as not sharing: "" gives 4 and 不拼车 >,
        // while "2" gives 拼车：2 人.
        int passengerCount = Integer.parseInt(num.equals("") ? "4" : num);
        TextView pingcheTextPreorder = mapLayout.findViewById(R.id.pingchetextpreorder);
        pingcheTextPreorder.setText(passengerCount == 4 ? "不拼车 >" : "拼车：" + passengerCount + " 人");

        // 顶部类型
        String orderLevel = TomMao.getStorage(activity, "neworder_orderLevel");
        // An unset level shows as 合乘车, level 2, the level checkPrice and order send for it too.
        if( orderLevel.equals("") ){
            orderLevel = "2";
        }
        // 未知类型按快车显示
        String orderLevelStr = "快车";
        // These are separate ifs, not else-ifs, but at most one can match; any other value keeps
        // the default 快车.
        if( orderLevel.equals("0") ){  // 快车：0
            orderLevelStr = "快车";
        }
        if( orderLevel.equals("1") ){  // 专车：1
            orderLevelStr = "专车";
        }
        if( orderLevel.equals("2") ){  // 合乘车：2
            orderLevelStr = "合乘车";
        }
        if( orderLevel.equals("3") ){  // 顺风车：3
            orderLevelStr = "顺风车";
        }
        TextView carType = mapLayout.findViewById(R.id.priceCarType);
        carType.setText(orderLevelStr);
    }

    /**
     * 给View初始化点击事件
     */
    private void initClick(){
        // Each view registered here has its own id branch in onClick.
        mapLayout.findViewById(R.id.order).setOnClickListener(this);
        mapLayout.findViewById(R.id.wrongbox).setOnClickListener(this);
        mapLayout.findViewById(R.id.subType0).setOnClickListener(this);
        mapLayout.findViewById(R.id.subType1).setOnClickListener(this);
        mapLayout.findViewById(R.id.off).setOnClickListener(this);
        mapLayout.findViewById(R.id.confirmTime).setOnClickListener(this);
        mapLayout.findViewById(R.id.appointTimeFragmentPreorder).setOnClickListener(this);
        mapLayout.findViewById(R.id.pingchetextpreorder).setOnClickListener(this);
        mapLayout.findViewById(R.id.fp_back).setOnClickListener(this);
    }

    /**
     * 切换subTab的样式
     */
    private void changeSubTabBgColor(int action) {
        // Both tabs are first reset to white with gray text. Action 0 then highlights subType0 and
        // action 1 highlights subType1, so any other value leaves neither tab highlighted.
        TextView subType0 = mapLayout.findViewById(R.id.subType0);
        TextView subType1 = mapLayout.findViewById(R.id.subType1);
        int white = getResources().getColor(R.color.colorWhite);
        int gray = getResources().getColor(R.color.colorGray);
        subType0.setBackgroundColor(white);
        subType1.setBackgroundColor(white);
        subType0.setTextColor(gray);
        subType1.setTextColor(gray);
        if (action == 0) {
            subType0.setBackgroundColor(gray);
            subType0.setTextColor(white);
        }
        if (action == 1) {
            subType1.setBackgroundColor(gray);
            subType1.setTextColor(white);
        }
    }

    /**
     * 检查价格
     */
    public void checkPrice(){
        // Shows only the loading box while the price is fetched. MyHandler later hides it and
        // shows either the price box or the error box; the error box is also the retry button.
        mapLayout.findViewById(R.id.pricebox).setVisibility(View.GONE);
        mapLayout.findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        mapLayout.findViewById(R.id.wrongbox).setVisibility(View.GONE);

        FragmentActivity activity = getActivity();
        if( activity == null ){
            return;
        }

        String token = TomMao.getStorage(activity, "token");
        String carlevel = TomMao.getStorage(activity, "neworder_orderLevel");
        if ( carlevel.equals("") ) {
            carlevel = "2";
        }

        // num is sent as stored, even when it is empty.
        HashMap<String, Object> vars = new HashMap<>();
        vars.put("startlat", TomMao.getStorage(activity, "neworder_startlat"));
        vars.put("startlng", TomMao.getStorage(activity, "neworder_startlng"));
        vars.put("endlat", TomMao.getStorage(activity, "neworder_endlat"));
        vars.put("endlng", TomMao.getStorage(activity, "neworder_endlng"));
        vars.put("carlevel", carlevel);
        vars.put("num", TomMao.getStorage(activity, "neworder_num"));
        vars.put("startcitycode", TomMao.getStorage(activity, "neworder_startcitycode"));
        vars.put("token", token);
        // The reply reaches MyHandler with what set to LOAD_SUCCESS or LOAD_FAIL.
        TomHttp.post(myHandler, "checkprice", vars, LOAD_SUCCESS, LOAD_FAIL);
    }

    /**
     * 下单
     */
    private void order(){
        // Returns early when the order button is not found, the same guard MyHandler uses before
        // it touches views.
        TextView order = mapLayout.findViewById(R.id.order);
        if( order == null ){
            return;
        }

        FragmentActivity activity = getActivity();
        if( activity == null ){
            return;
        }
        String token = TomMao.getStorage(activity, "token");
        String orderLevel = TomMao.getStorage(activity, "neworder_orderLevel");
        String carlevel = orderLevel.equals("") ? "2" : orderLevel;

        // 时间
        String appTime = checkTime(
                TomMao.getStorage(getActivity(), "neworder_appdate"),
                TomMao.getStorage(getActivity(), "neworder_apphour"),
                TomMao.getStorage(getActivity(), "neworder_appminute")
        );

        // apptime comes from checkTime, which gives an empty string unless date, hour and minute
        // are all stored.
        HashMap<String, Object> vars = new HashMap<>();
        vars.put("token", token);
        vars.put("startplace", TomMao.getStorage(activity, "neworder_startplace"));
        vars.put("endplace", TomMao.getStorage(activity, "neworder_endplace"));
        vars.put("startlat", TomMao.getStorage(activity, "neworder_startlat"));
        vars.put("startlng", TomMao.getStorage(activity, "neworder_startlng"));
        vars.put("endlat", TomMao.getStorage(activity, "neworder_endlat"));
        vars.put("endlng", TomMao.getStorage(activity, "neworder_endlng"));
        vars.put("carlevel", carlevel);
        vars.put("peoplenum", TomMao.getStorage(activity, "neworder_num"));
        vars.put("apptime", appTime);  // 可能是空字符串

        // Only the loading box is turned on here; MyHandler hides it again for every reply it
        // handles.
        mapLayout.findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        TomHttp.post(myHandler, "order_1", vars, ORDER_SUCCESS, ORDER_FAIL);
    }

    /**
     * 检查时间（年月日是否填写）
     */
    private String checkTime(String date, String hour, String minute){
        if( date == null || hour == null || minute == null ){
            return "";
        }
        if( date.equals("") || hour.equals("") || minute.equals("") ){
            return "";
        }

        //  返回的格式 2020-01-02 13:00:00
        String[] dateArr = date.split(" ");
        // Only the first space-separated token of each part is used, so anything after a space is
        // dropped.
        String[] hourArr = hour.split(" ");
        String[] minuteArr = minute.split(" ");

        dateArr[0] = dateArr[0].trim();
        // The date token has 年 and 月 turned into dashes and 日 removed, so a token of the form
        // year年month月day日 becomes year-month-day.
        dateArr[0] = dateArr[0].replace("年", "-");
        dateArr[0] = dateArr[0].replace("月", "-");
        dateArr[0] = dateArr[0].replace("日", "");

        String hourText = hourArr[0];
        // A one-digit hour gets a leading zero, so "9" becomes "09" while "13" stays. The minute
        // token is used as it is, and the seconds are always :00.
        hourText = hourText.length() == 1 ? "0" + hourText : hourText;

        return dateArr[0] + " " + hourText + ":" + minuteArr[0] + ":00";
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Each id is tested with its own if; the ids are distinct, so one branch runs per tap.
        int id = v.getId();
        if( id == R.id.fp_back ){
            if( getActivity() == null ){
                return;
            }
            // Goes back by replacing this fragment in myFrameLayout with a new FragmentMain tagged
            // by its class name. commitAllowingStateLoss lets the switch go through even after the
            // activity has saved its state.
            FragmentMain fragmentMain = new FragmentMain();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.myFrameLayout, fragmentMain, fragmentMain.getClass().getName())
                    .commitAllowingStateLoss();
        }
        if( id == R.id.order ){
            order();
        }
        if( id == R.id.wrongbox ){
            checkPrice();
        }
        if( id == R.id.appointTimeFragmentPreorder ){
            // The time picker lives in MainActivity's layout, so the cast needs this fragment to
            // be hosted there. The picker's layout params must be LinearLayout ones for the
            // bottom-margin read to work.
            MainActivity mainActivity = (MainActivity) getActivity();
            if( mainActivity == null ){
                return;
            }
            // 弹出时间选择器
            View picker = mainActivity.findViewById(R.id.fragmentpicker);
            // Hands TomAnimation the picker's current bottom margin and 0 as the target.
            TomAnimation.changeMarginBottom(picker,
                    ((LinearLayout.LayoutParams) picker.getLayoutParams()).bottomMargin, 0);
        }
        if( id == R.id.subType0 ){
            // Choosing "now" clears any booked time, as on the main page, so the order is sent
            // without it.
            TomMao.setStorage(getActivity(), "neworder_appdate", null);
            TomMao.setStorage(getActivity(), "neworder_apphour", null);
            TomMao.setStorage(getActivity(), "neworder_appminute", null);
            changeSubTabBgColor(0);
            ((TextView) mapLayout.findViewById(R.id.appointTimeFragmentPreorder)).setText("预约时间 >");
            mapLayout.findViewById(R.id.appointTimeFragmentPreorder).setVisibility(View.INVISIBLE);
        }
        if( id == R.id.subType1 ){
            // Only switches the tab and shows the time label; nothing is stored until a time is
            // picked.
            changeSubTabBgColor(1);
            mapLayout.findViewById(R.id.appointTimeFragmentPreorder).setVisibility(View.VISIBLE);
        }
        if( id == R.id.pingchetextpreorder ){
            MainActivity mainActivity = (MainActivity) getActivity();
            if( mainActivity == null ){
                return;
            }
            String orderLevel = TomMao.getStorage(mainActivity, "neworder_orderLevel");
            // An unset level is level 2, as initData shows it. For level 1 the passenger picker
            // never opens.
            if( (orderLevel.equals("") ? "2" : orderLevel).equals("1") ){
                return;
            }
            // 弹出人数选择器
            View numPicker = mainActivity.findViewById(R.id.fragmentnumpicker);
            // Uses the same margin hand-off as the time picker, for the passenger-count picker in
            // MainActivity's layout.
            TomAnimation.changeMarginBottom(numPicker,
                    ((LinearLayout.LayoutParams) numPicker.getLayoutParams()).bottomMargin, 0);
        }
    }

    /**
     * 封装Handler
     */
    private static class MyHandler extends Handler {
        /**
         * A static nested class, so it holds the fragment through this field and reaches its
         * private views and constants through it.
         */
        private FragmentPreorder fragmentPreorder;
        private MyHandler(FragmentPreorder fragmentPreorder) {
            this.fragmentPreorder = fragmentPreorder;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( msg == null ){
                return;
            }

            // When the order button is not found nothing changes. Otherwise the loading box is
            // hidden for every kind of reply.
            TextView order = fragmentPreorder.mapLayout.findViewById(R.id.order);
            if( order == null ){
                return;
            }
            fragmentPreorder.mapLayout.findViewById(R.id.loadingBox).setVisibility(View.GONE);

            // When the price request itself fails, the error box is shown; tapping it calls
            // checkPrice again.
            if( msg.what == fragmentPreorder.LOAD_FAIL ){
                fragmentPreorder.mapLayout.findViewById(R.id.pricebox).setVisibility(View.GONE);
                fragmentPreorder.mapLayout.findViewById(R.id.wrongbox).setVisibility(View.VISIBLE);
                return;
            }
            // 检测价格结果
            if( msg.what == fragmentPreorder.LOAD_SUCCESS ){
                try {
                    // 价格
                    JSONObject replyJson = JSONObject.parseObject( msg.obj.toString() );
                    // The price reply's error field picks the outcome: 44 opens login and closes
                    // this activity, 1 shows the error box and 0 shows the quote. Any other value
                    // leaves loading hidden and neither box shown.
                    String error = replyJson.getString("error");
                    if( error.equals("44") ){
                        FragmentActivity activity = fragmentPreorder.getActivity();
                        if( activity != null ){
                            Intent toIntent = new Intent(activity, LoginActivity.class);
                            fragmentPreorder.getActivity().startActivity(toIntent);
                            fragmentPreorder.getActivity().finish();
                        }
                        return;
                    }

                    if( error.equals("1") ){
                        fragmentPreorder.mapLayout.findViewById(R.id.pricebox).setVisibility(View.GONE);
                        fragmentPreorder.mapLayout.findViewById(R.id.wrongbox).setVisibility(View.VISIBLE);
                        return;
                    }
                    if( error.equals("0") ){
                        order.setText("开始叫车");
                        FragmentActivity activity = fragmentPreorder.getActivity();
                        if( activity == null ){
                            return;
                        }

                        JSONObject data = replyJson.getJSONObject("data");
                        String totalPriceStr = data.getString("totalPrice");
                        String durationStr = data.getString("duration");
                        String distanceStr = data.getString("distance");
                        // totalPrice is read as whole cents and divided by 100.0, so "2350" shows
                        // as 23.5 and "2300" as 23.0.
                        int totalPriceCents = Integer.parseInt(totalPriceStr);
                        double yuan = totalPriceCents / 100.0;

                        TextView pricepreorder = fragmentPreorder.mapLayout.findViewById(R.id.pricepreorder);
                        // Distance and duration are shown as received, in a single line with the
                        // fare.
                        pricepreorder.setText(String.format("%s 公里，时长：%s 分钟，预估：%s 元", distanceStr, durationStr, yuan));
                        fragmentPreorder.mapLayout.findViewById(R.id.pricebox).setVisibility(View.VISIBLE);
                        fragmentPreorder.mapLayout.findViewById(R.id.wrongbox).setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    // A reply that fails to parse, lacks error or data, or has a price that is not
                    // an integer lands here and shows the error box.
                    e.printStackTrace();
                    fragmentPreorder.mapLayout.findViewById(R.id.pricebox).setVisibility(View.GONE);
                    fragmentPreorder.mapLayout.findViewById(R.id.wrongbox).setVisibility(View.VISIBLE);
                }
            }
            // 下单结果
            if( msg.what == fragmentPreorder.ORDER_SUCCESS ){
                try{
                    JSONObject replyJson = JSONObject.parseObject( msg.obj.toString() );
                    // The msg field carries the text to show for error 1 and the order number for
                    // error 0.
                    String error = replyJson.getString("error");
                    String data = replyJson.getString("msg");
                    // The price box is shown again before branching, whatever the code.
                    fragmentPreorder.mapLayout.findViewById(R.id.pricebox).setVisibility(View.VISIBLE);
                    fragmentPreorder.mapLayout.findViewById(R.id.wrongbox).setVisibility(View.GONE);

                    // Opens login without finishing the current activity.
                    if( error.equals("44") ){
                        FragmentActivity activity = fragmentPreorder.getActivity();
                        if( activity == null ){
                            return;
                        }
                        Intent toIntent = new Intent(activity, LoginActivity.class);
                        fragmentPreorder.getActivity().startActivity(toIntent);
                        return;
                    }
                    if( error.equals("1") ) {
                        TomMao.toast(fragmentPreorder.getActivity(), data);
                        return;
                    }
                    // Code 2 shows tipsbox in MainActivity's layout; the cast needs that host.
                    if( error.equals("2") ) {
                        MainActivity mainActivity = (MainActivity) fragmentPreorder.getActivity();
                        if( mainActivity == null ){
                            return;
                        }
                        mainActivity.findViewById(R.id.tipsbox).setVisibility(View.VISIBLE);
                        return;
                    }
                    // On success the order number goes to InServiceActivity as the orderno extra.
                    if( error.equals("0") ) {
                        FragmentActivity activity = fragmentPreorder.getActivity();
                        if( activity == null ){
                            return;
                        }
                        Intent toIntent = new Intent(activity, InServiceActivity.class);
                        toIntent.putExtra("orderno", data);
                        fragmentPreorder.getActivity().startActivity(toIntent);
                    }
                }catch (Exception e){
                    // Parse failures and missing fields in the order reply end in the same generic
                    // toast as a failed request.
                    TomMao.toastWrong(fragmentPreorder.getActivity());
                }
            }
            if( msg.what == fragmentPreorder.ORDER_FAIL ){
                TomMao.toastWrong(fragmentPreorder.getActivity());
            }
        }
    }

    /**
     * 高德地图相关的代码
     */
    private void initMap(){
        // Looks the map view up again; it is the same view that onCreateView stored.
        textureMapView = mapLayout.findViewById(R.id.map);
        aMap = textureMapView.getMap();

        /**
         * 设置地图样式
         */
        File saveFile = Environment.getExternalStoragePublicDirectory("data");
        // The style file is read from style.data in the public external directory named data, with
        // the path joined by a slash.
        String localStyleName = "style.data";
        String localStylePath = saveFile.getPath() + "/" + localStyleName;
        aMap.setCustomMapStyle(new CustomMapStyleOptions()
                .setEnable(true)
                .setStyleDataPath(localStylePath));

        /**
         * 设置定位点样式
         */
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.location)));
        // The location icon rotates with the heading but the camera does not follow it. The stroke
        // and the accuracy fill have alpha 0, so only the icon shows.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        aMap.setMyLocationStyle(myLocationStyle);

        /**
         * 不能转动地图
         */
        UiSettings uiSettings = aMap.getUiSettings();
        // Rotation gestures and the zoom buttons are both turned off.
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        /**
         * 显示自己的位置
         */
        aMap.setMyLocationEnabled(true);
        // Starts at zoom 18; the route callback later animates the camera to fit the route.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));

        // 画出路径
        FragmentActivity activity = getActivity();
        if( activity == null ){
            return;
        }
        // The four stored coordinates are parsed as doubles, so they must hold numbers when the
        // map is set up.
        String orderStartLat = TomMao.getStorage(activity, "neworder_startlat");
        String orderStartLng = TomMao.getStorage(activity, "neworder_startlng");
        String orderEndLat = TomMao.getStorage(activity, "neworder_endlat");
        String orderEndLng = TomMao.getStorage(activity, "neworder_endlng");
        LatLonPoint startPoint = new LatLonPoint(Double.parseDouble(orderStartLat), Double.parseDouble(orderStartLng));
        LatLonPoint endPoint = new LatLonPoint(Double.parseDouble(orderEndLat), Double.parseDouble(orderEndLng));
        drawPolyline(startPoint, endPoint);
    }

    /**
     * 画出路径
     * @param startPoint
     * @param endPoint
     */
    private void drawPolyline(LatLonPoint startPoint, LatLonPoint endPoint) {
        // Results come back through the listener set below, one callback per search sent.
        RouteSearch routeSearch = new RouteSearch(getContext());
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
        // The query is captured by the listener and reused unchanged on each of its retries.
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 10, null, null, "");
        routeSearch.calculateDriveRouteAsyn(query);
        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            // Counts the resends for this one search; each drawPolyline call starts a new listener
            // at 0.
            private int retries = 0;

            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {}

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int errorCode) {
                // Status 1000 is the only code treated as success. Any other code, and a success
                // with no paths, sends the same query again from inside this callback, at most
                // TomConstants.MAX_ROUTE_RETRIES times; after that no route is drawn.
                if( errorCode == AMapException.CODE_AMAP_SUCCESS ){
                    if( driveRouteResult == null || driveRouteResult.getPaths() == null || driveRouteResult.getPaths().size() == 0 ){
                        if( retries++ < TomConstants.MAX_ROUTE_RETRIES ){
                            routeSearch.calculateDriveRouteAsyn(query);
                        }
                    }else {
                        // Draws nothing when the fragment is no longer attached to an activity.
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        // 设置起点和终点的位置
                        List<DrivePath> paths = driveRouteResult.getPaths();
                        // Only the first path is drawn. Points from every non-null step are joined
                        // in order into one list, which is used for the markers, the line and the
                        // camera.
                        List<DriveStep> steps = paths.get(0).getSteps();
                        List<LatLng> latlngs = new ArrayList<>();
                        for (DriveStep step : steps) {
                            if( step == null ){
                                continue;
                            }
                            for (LatLonPoint p : step.getPolyline()) {
                                latlngs.add(new LatLng(p.getLatitude(), p.getLongitude()));
                            }
                        }
                        // The start and end markers go on the first and last route points, not on
                        // the stored coordinates.
                        LatLng startLatLng = new LatLng(latlngs.get(0).latitude, latlngs.get(0).longitude);
                        aMap.addMarker(new MarkerOptions()
                                .position(startLatLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(
                                        BitmapFactory.decodeResource(getResources(), R.drawable.startpoint))));
                        LatLng endLatLng = new LatLng(latlngs.get(latlngs.size()-1).latitude, latlngs.get(latlngs.size()-1).longitude);
                        aMap.addMarker(new MarkerOptions()
                                .position(endLatLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(
                                        BitmapFactory.decodeResource(getResources(), R.drawable.endpoint))));

                        // Texture options come from the traffic data of the same steps. The point
                        // list is then added, and a color and gradient are set on top.
                        PolylineOptions polylineOptions = getPolylineOptions(steps);
                        aMap.addPolyline(polylineOptions
                                .addAll(latlngs)
                                .color(Color.argb(255, 1, 1, 1))
                                .useGradient(true));                // 绘制渐变线

                        // Every route point goes into the bounds, and the camera animates over
                        // 1000 ms to fit them with 200 pixels of padding.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (int c = 0; c < latlngs.size(); c++) {
                            builder.include(new LatLng(latlngs.get(c).latitude, latlngs.get(c).longitude));
                        }
                        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200), 1000, null);
                    }
                }else if( retries++ < TomConstants.MAX_ROUTE_RETRIES ){
                    routeSearch.calculateDriveRouteAsyn(query);
                }
            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {}

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {}
        });
    }

    /**
     * Builds a textured line with one texture per traffic segment, chosen by its status, and a
     * per-point index list that maps each line point to its segment's texture; the width is 50.
     */
    private PolylineOptions getPolylineOptions(List<DriveStep> steps) {
        List<BitmapDescriptor> textureList = new ArrayList<>();
        BitmapDescriptor mBlueTexture = BitmapDescriptorFactory.fromAsset("line_blue.png");
        BitmapDescriptor mRedTexture = BitmapDescriptorFactory.fromAsset("line_red.png");
        BitmapDescriptor mYellowTexture = BitmapDescriptorFactory.fromAsset("line_yellow.png");
        BitmapDescriptor mUnknownTexture = BitmapDescriptorFactory.fromAsset("line_gray.png");

        List<Integer> textureIndexs = new ArrayList<>();
        int index = 0;

        // Each traffic segment of each step adds one texture, and its index once for each of its
        // points (a later segment of a step starts on the last point of the one before), so the
        // index list runs point by point along the step polylines that the line is drawn from.
        for (DriveStep step : steps) {
            for (int i = 0; i < step.getTMCs().size(); ++i) {
                // 畅通 maps to blue, 缓行 to yellow and 拥堵 to red; any other status gets gray.
                String status = step.getTMCs().get(i).getStatus();
                switch (status) {
                    case "畅通":
                        textureList.add(mBlueTexture);
                        break;
                    case "缓行":
                        textureList.add(mYellowTexture);
                        break;
                    case "拥堵":
                        textureList.add(mRedTexture);
                        break;
                    default:
                        textureList.add(mUnknownTexture);
                }
                // For example, segments of 3 and 4 points in one step add index 0 three times and
                // index 1 three times, skipping the shared point, which gives 6 indices for 6
                // distinct points.
                for (int j = i == 0 ? 0 : 1; j < step.getTMCs().get(i).getPolyline().size(); j++) {
                    textureIndexs.add(index);
                }
                // index counts segments across all steps, so it keeps growing from one step to the
                // next and matches the position of each texture in textureList.
                index++;
            }
        }

        PolylineOptions options = new PolylineOptions();
        options.setCustomTextureList(textureList);
        options.setCustomTextureIndex(textureIndexs);
        options.setUseTexture(true);
        options.width(50f);
        return options;
    }
}
