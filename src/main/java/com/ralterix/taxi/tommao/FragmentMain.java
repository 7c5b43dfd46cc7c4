/*
 * Runs the taxi app's home map screen. It shows the device position and turns the spot where the
 * map camera stops into a pickup point. It also draws labelled nearby places and animated nearby
 * cars, and lets the user choose an order type, booking time, carpool size, destination and city.
 * Camera stops drive the main path: a nearby-place search, falling back to reverse geocoding,
 * writes the pickup into TomMao storage under neworder_start keys; setStartPlace then shows it and
 * re-centres the map, and nearby cars and index data are requested. Network replies come back
 * through MyHandler by message code. Methods that move the camera need aMap, which exists only
 * after initMyLocation has found a stored location and run initMap.
 */
package com.ralterix.taxi.tommao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.android.flexbox.FlexboxLayout;
import com.sunfusheng.marqueeview.MarqueeView;
import com.ralterix.taxi.CitySelect.CityPickerActivity;
import com.ralterix.taxi.InServiceActivity;
import com.ralterix.taxi.LoginActivity;
import com.ralterix.taxi.MainActivity;
import com.ralterix.taxi.R;
import com.ralterix.taxi.SearchStartActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single onClick serves every view registered in initClick, branching on the view id.
 */
public class FragmentMain extends Fragment implements View.OnClickListener{
    private View mapLayout;

    //保存地图实例
    private TextureMapView textureMapView;
    /**
     * Starts at 16 and is overwritten each time the camera stops, so later programmatic moves keep
     * the user's zoom and the label spacing in onPoiSearched scales with it.
     */
    private  float zoomDefault = 16;
    private AMap aMap;
    /**
     * Message codes handed to TomHttp.post and matched in MyHandler; each request names one code
     * for success and one for failure.
     */
    private  final int GET_NEARBY_SUCCESS = 100;
    private  final int LOADINDEX_SUCCESS = 200;
    private  final int GET_LINE_SUCCESS = 300;
    private  final int GET_LINE_FAIL = 301;
    private  final int ORDER_SUCCESS = 400;
    private  final int ORDER_FAIL = 401;
    /**
     * Recreated in each onStart; replies to requests sent before that still go to the older
     * handler, which reaches this same fragment through its weak reference.
     */
    private MyHandler myHandler;
    //类型
    private String lastClickType = "0";
    /**
     * Static so the static updateTime can reach them. onStart overwrites them, and a lines reply
     * swaps lineDBEntities for a fresh list, which the adapter callbacks pick up because they read
     * the static field on every call.
     */
    private static MainActivity mainActivity;
    private static List<LineDBEntity> lineDBEntities;
    private static LinesAdpter linesAdpter;
    //公告条
    private MarqueeView marqueeView;


    /**
     * Set once initMap has run from a stored location, so the map set-up and first camera jump
     * happen once; the my-location button clears it to force a re-run.
     */
    private boolean isInitLocation = false;
    /**
     * Where setStartPlace last moved the camera: the pickup already found, so the camera moving
     * there neither shows "定位中..." nor starts a new search.
     */
    private LatLng startPlaceTarget;
    /**
     * Place-label markers now on the map; a non-empty place search removes them all and rebuilds
     * the list.
     */
    private List<Marker> markerList = new ArrayList<Marker>();
    /**
     * Animated car markers; created lazily and wholly replaced on each nearby-car reply.
     */
    private List<SmoothMoveMarker> smoothMoveMarkers;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only inflates the layout and creates the map view; listeners, adapter and map settings are
     * applied later in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //实例化布局对象
        mapLayout = inflater.inflate(R.layout.fragment_main, container, false);
        //获取地图控件引用
        textureMapView = (TextureMapView) mapLayout.findViewById(R.id.mainMap);


        //在activity执行onCreate时执行mapView.onCreate(savedInstanceState)，创建地图
        textureMapView.onCreate(savedInstanceState);

        return mapLayout;


    }

    @Override
    public void onResume() {
        super.onResume();

        textureMapView.onResume();

        // Index data is refetched on every resume, besides after each pickup update in
        // setStartPlace.
        initData();
    }
    @Override
    public void onStop() {
        super.onStop();
        // The marquee exists only after an index reply has set it, hence the null check; flipping
        // starts again when a later index reply with notices reaches MyHandler.
        if (marqueeView != null){
            marqueeView.stopFlipping();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        textureMapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view keeps its state in this bundle, which comes back to textureMapView.onCreate
        // in onCreateView.
        textureMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //在fragment执行onDestroy时执行mapView.onDestroy()，执行释放资源
        if (textureMapView != null){
            // Released together with the view, matching its creation in onCreateView, so a rebuilt
            // view gets a new map.
            textureMapView.onDestroy();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        final Activity thisActivity = getActivity();
        // The cast below throws ClassCastException if the host is not a MainActivity.
        if (thisActivity == null){return;}
        mainActivity = (MainActivity) getActivity();
        //初始化处理器
        myHandler = new MyHandler(this);
        //设置点击事件
        initClick();
        //初始化列线
        initLines();
        // Sets up the map only if a device location is already stored; otherwise aMap stays null
        // and a later onStart or the my-location button tries again.
        initMyLocation();
        //设置默认高亮
        String orderLevelStr = TomMao.getStorage(thisActivity,"neworder_orderLevel");
        // An unset level counts as 0, which highlights type0 and, through changeTabBgColor, stores
        // neworder_num as 4 and collapses the carpool row.
        orderLevelStr = orderLevelStr.equals("") ? "0" :orderLevelStr;
        int orderLevel = Integer.parseInt(orderLevelStr);
        changeTabBgColor(orderLevel);
        //初始化已选择预约时间
        String neworder_appdate = TomMao.getStorage(thisActivity,"neworder_appdate");
        String neworder_apphour = TomMao.getStorage(thisActivity,"neworder_apphour");
        String neworder_appminute = TomMao.getStorage(thisActivity,"neworder_appminute");
        // A booking time counts as chosen only when date, hour and minute are all stored; then the
        // booking sub-tab is highlighted and the time row expands to 40dp showing the three parts
        // followed by ">".
        if (!neworder_appdate.equals("") && !neworder_apphour.equals("") && !neworder_appminute.equals("")){
            changeSubTabBgColor(1);
            //修改tab
            TextView appointTime = mapLayout.findViewById(R.id.appointTimeFragmentMain);
            appointTime.setText(String.format("%s %s %s >", neworder_appdate, neworder_apphour, neworder_appminute));
            int realSize = TomMao.dip2px(getContext(),40);
            TomAnimation.changeHeight(appointTime,appointTime.getLayoutParams().height,realSize);
        }
        String neworder_num = TomMao.getStorage(thisActivity,"neworder_num");
        // 4 means no carpool: 4 shows "不拼车 >", any other count n shows "拼车：n 人". Empty storage
        // defaults to 4; a non-numeric value makes parseInt throw.
        neworder_num = neworder_num.equals("") ? "4" : neworder_num;
        TextView pingchetext = mapLayout.findViewById(R.id.pingchetext);
        int pinche = Integer.parseInt(neworder_num);
        pingchetext.setText(pinche == 4 ? "不拼车 >" :"拼车：" + pinche + " 人");


    }
    /**
     *初始化路线
     */
    private  void initLines(){
        // Starts with an empty list; rows are filled only when a lines reply reaches MyHandler
        // after the type2 tab is tapped.
        RecyclerView lines = mapLayout.findViewById(R.id.linesbox);
        //设置recycleView
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
        lines.setLayoutManager(layoutManager);

        lineDBEntities = new ArrayList<LineDBEntity>();
        // The callbacks keep each row's passenger count within 1 to 4: plus at 4 and reduce at 1
        // return unchanged, otherwise the count moves by one and the list is handed to the adapter
        // again so the row redraws.
        linesAdpter = new LinesAdpter(mainActivity, lineDBEntities, new LinesAdpter.MyClick() {
            @Override
            public void plus(int position) {
                int num = lineDBEntities.get(position).getNum();
                if (num == 4){return;}
                num = num + 1;
                lineDBEntities.get(position).setNum(num);
                linesAdpter.setData(lineDBEntities);
            }

            @Override
            public void  reduce(int position) {
                int num = lineDBEntities.get(position).getNum();
                if (num == 1){return;}
                num = num - 1;
                lineDBEntities.get(position).setNum(num);
                linesAdpter.setData(lineDBEntities);
            }

            @Override
            public void  confirm(int position) {
                confirmOrder(lineDBEntities.get(position));
            }
        });
        lines.setAdapter(linesAdpter);

    }

    /**
     * 列线选定时间
     */
    public static void updateTime(){
        // Precondition: the row index is stored under "linedatapostion" and the time parts under
        // the lineorder_ keys. An empty or non-numeric index makes parseInt throw, and an index
        // past the current list throws in get. The joined text is shown on the row; the separate
        // parts are kept for checkTime when the order is sent.
        String positionStr = TomMao.getStorage(mainActivity,"linedatapostion");
        String dateStr = TomMao.getStorage(mainActivity,"lineorder_appdate");
        String hourStr = TomMao.getStorage(mainActivity,"lineorder_apphour");
        String minuteStr = TomMao.getStorage(mainActivity,"lineorder_appminute");
        int position = Integer.parseInt(positionStr);
        String time = String.format("%s %s %s >", dateStr, hourStr, minuteStr);
        lineDBEntities.get(position).setAppTime(time);
        lineDBEntities.get(position).setAppDate(dateStr);
        lineDBEntities.get(position).setAppHour(hourStr);
        lineDBEntities.get(position).setAppMinute(minuteStr);
        linesAdpter.setData(lineDBEntities);
    }

    /**
     * 线路固定下单
     */
    private void confirmOrder(LineDBEntity lineDBEntity){
        // Shows the loading overlay, which MyHandler hides on whichever reply comes back. Start
        // coordinates are the device position stored as currentLat/currentLng, not the map pickup,
        // while place names and end point come from the line. carlevel is always "2", and apptime
        // is empty when the row has no booking time.
        mapLayout.findViewById(R.id.loadingbox).setVisibility(View.VISIBLE);
        String token = TomMao.getStorage(mainActivity,"token");
        HashMap<String,Object> mData = new HashMap<>();
        mData.put("token",token);
        mData.put("lineid",lineDBEntity.getId());
        mData.put("peoplenum",lineDBEntity.getNum());
        mData.put("startplace", lineDBEntity.getStartplace());
        mData.put("endplace", lineDBEntity.getEndplace());
        mData.put("startlat", TomMao.getStorage(mainActivity,"currentLat"));
        mData.put("startlng", TomMao.getStorage(mainActivity,"currentLng"));
        mData.put("endlat", lineDBEntity.getEndLat());
        mData.put("endlng", lineDBEntity.getEndLng());
        mData.put("carlevel","2");
        String appTime = checkTime(lineDBEntity.getAppDate(),lineDBEntity.getAppHour(),lineDBEntity.getAppMinute());
        mData.put("apptime",appTime);
        TomHttp.post(myHandler,"order_1",mData,ORDER_SUCCESS,ORDER_FAIL);

    }

    /**
     * 检查选中时间
     */
    private String checkTime(String date,String hour,String minute){
        // Any null or empty part means no booking time and yields an empty string.
        if (date == null || hour == null || minute == null){
            return "";
        }
        if (date.equals("") || hour.equals("") || minute.equals("")){
            return "";
        }

        // Only the first space-separated token of each part is used. For example, date token
        // "X年Y月Z日", hour "9" and minute "30" give "X-Y-Z 09:30:00".
        String[] dateArr = date.split(" ");
        String[] hourArr = hour.split(" ");
        String[] minuteArr = minute.split(" ");

        // Month and day are not zero-padded here, unlike the hour below.
        String dateStr = dateArr[0].trim().replace("年","-")
                .replace("月","-")
                .replace("日","");

        String hourStr = hourArr[0];
        if (hourStr.length() == 1){
            hourStr = "0"+ hourStr;
        }
        String minuteStr =minuteArr[0] +  ":00";

        return dateStr + " " + hourStr + ":" + minuteStr;

    }

    /**
     * 初始化我的位置
     */
    public void initMyLocation(){
         // Returns at once after the first successful set-up; the my-location click clears the
         // flag so initMap runs again and the camera re-centres on the stored device position.
         if (isInitLocation){return;}
         final Activity thisActivity = getActivity();
         if (thisActivity == null){return;}

         String mapLat = TomMao.getStorage(thisActivity,"currentLat");
         String mapLng = TomMao.getStorage(thisActivity,"currentLng");
         // While either coordinate is unstored nothing happens, aMap stays null and the flag stays
         // false.
         if (!mapLat.equals("") && !mapLng.equals("")){
             initMap();
             isInitLocation = true;
             // This move fires the camera listener set in initMap, so the pickup search starts
             // from the device position.
             aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                     new LatLng(Double.parseDouble(mapLat), Double.parseDouble(mapLng)),
                     zoomDefault));
         }

    }

    private void initMap(){
        //获取地图
        aMap = textureMapView.getMap();

        //加载自定义地图
        File directory = Environment.getExternalStoragePublicDirectory("data");
        // The custom style is read from a file named style.data in the public external "data"
        // directory.
        String mapFile = directory.getPath() + "/style.data";
        CustomMapStyleOptions options = new CustomMapStyleOptions()
                .setEnable(true)
                .setStyleDataPath(mapFile);

        aMap.setCustomMapStyle(options);
        //显示室内地图
        aMap.showIndoorMap(true);

        //初始化定位蓝点样式类
        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(),R.drawable.location)));
        // 连续定位、蓝点不会移动到地图中心点，定位点依照设备方向旋转，并且蓝点会跟随设备移动。
        locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        // Fully transparent stroke and fill hide the accuracy circle, leaving only the location
        // icon.
        locationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        locationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));

        aMap.setMyLocationStyle(locationStyle);

        //设置地图交互
        UiSettings settings = aMap.getUiSettings();
        // With rotation off the map keeps its default north-up bearing.
        settings.setRotateGesturesEnabled(false);
        settings.setZoomControlsEnabled(false);

        // Fires for every camera move, whether from a drag or from moveCamera here. A move that
        // lands exactly on startPlaceTarget is the re-centre done by setStartPlace. It is skipped,
        // so showing a found pickup neither relabels it as locating nor starts another search,
        // which would otherwise repeat after each search.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (cameraPosition.target.equals(startPlaceTarget)){return;}
                TextView startPlaceTitleTextView = mapLayout.findViewById(R.id.startPlaceTitleTextView);
                startPlaceTitleTextView.setText("定位中...");
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                final Activity thisActivity = getActivity();
                if (thisActivity == null){return;}

                // The centre is stored on every stop, re-centres included, and the zoom is kept
                // for later programmatic moves.
                TomMao.setStorage(thisActivity,"mapLat",cameraPosition.target.latitude + "");
                TomMao.setStorage(thisActivity,"mapLng",cameraPosition.target.longitude + "");
                zoomDefault = cameraPosition.zoom;
                if (cameraPosition.target.equals(startPlaceTarget)){return;}
                // The coordinates pass as strings because initPoisearch and geoSearch take strings
                // and parse them back.
                initPoisearch(cameraPosition.target.latitude + "",cameraPosition.target.longitude + "");

            }
        });

        //设置显示定位蓝点
        aMap.setMyLocationEnabled(true);

        //设置默认缩放级别
        aMap.moveCamera(CameraUpdateFactory.zoomTo(zoomDefault));




    }

    /**
     * 初始poi搜索
     */
    private void initPoisearch(final String mapLat, final String mapLng){
        // Looks for places of the types from TomConstants.poiSearchFilter, at most 30, within the
        // 100 m bound set below before the async start. An error code, a null result or an empty
        // list falls back to reverse geocoding the same point.
        final PoiSearch.Query  query = new PoiSearch.Query("",TomConstants.poiSearchFilter(),"");
        query.setPageSize(30);// 设置每页最多返回多少条poiitem
        final PoiSearch poiSearch = new PoiSearch(getActivity(), query);

        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int errCode) {

                if (errCode != AMapException.CODE_AMAP_SUCCESS){
                    geoSearch(mapLat,mapLng);
                    return;
                }

                if (poiResult == null){
                    geoSearch(mapLat,mapLng);
                    return;
                }

                if (poiResult.getPois().size() == 0){
                    geoSearch(mapLat,mapLng);
                    return;
                }

                // Old labels are removed only once a non-empty result arrives, so a failed search
                // leaves the previous labels on the map.
                for (Marker marker : markerList) {
                    marker.remove();
                }
                markerList.clear();

                // Labels are thinned: a place is skipped when it is closer than 0.7 × zoom metres
                // to any label already placed. At zoom 16, for example, anything within 11.2 m of
                // an earlier label is dropped. The first place always gets a label because the
                // list is empty then.
                for (int i = 0; i < poiResult.getPois().size(); i++) {


                    boolean distantEnough = true;
                    for (int j = 0; j < markerList.size(); j++) {
                        LatLng curr = new LatLng(poiResult.getPois().get(i).getLatLonPoint().getLatitude(),poiResult.getPois().get(i).getLatLonPoint().getLongitude());
                        LatLng placed = new LatLng(markerList.get(j).getPosition().latitude,markerList.get(j).getPosition().longitude);
                        double distance = AMapUtils.calculateLineDistance(curr,placed)/zoomDefault;
                        if (distance < 0.7){
                            distantEnough = false;
                        }
                    }

                    if (distantEnough){
                        // Places with longitude at least that of the first result use the
                        // right-hand label layout (direction 0), others the left-hand one; the
                        // first result therefore always uses the right-hand layout.
                        if (poiResult.getPois().get(i).getLatLonPoint().getLongitude() >= poiResult.getPois().get(0).getLatLonPoint().getLongitude()) {
                            Marker m = aMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(poiResult.getPois().get(i).getLatLonPoint().getLatitude(), poiResult.getPois().get(i).getLatLonPoint().getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromView(getMarkerView(poiResult.getPois().get(i).getTitle(),0))));
                            markerList.add(m);
                        }
                        else{
                            Marker m = aMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(poiResult.getPois().get(i).getLatLonPoint().getLatitude(), poiResult.getPois().get(i).getLatLonPoint().getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromView(getMarkerView(poiResult.getPois().get(i).getTitle(),1))));
                            markerList.add(m);
                        }
                    }


                }





                // The first result becomes the pickup: its id, coordinates, title, city, district
                // and codes overwrite the neworder_start keys. geoSearch does not write
                // neworder_startpoi, so after a fallback the id from the last place search stays
                // stored.
                Activity thisActivity = getActivity();
                if (thisActivity == null){return;}

                TomMao.setStorage(thisActivity,"neworder_startpoi",poiResult.getPois().get(0).getPoiId());
                TomMao.setStorage(thisActivity,"neworder_startlat",poiResult.getPois().get(0).getLatLonPoint().getLatitude()+"");
                TomMao.setStorage(thisActivity,"neworder_startlng",poiResult.getPois().get(0).getLatLonPoint().getLongitude()+"");
                TomMao.setStorage(thisActivity,"neworder_startplace",poiResult.getPois().get(0).getTitle());
                TomMao.setStorage(thisActivity,"neworder_startcity",poiResult.getPois().get(0).getCityName());
                TomMao.setStorage(thisActivity,"neworder_startcitycode",poiResult.getPois().get(0).getCityCode());
                TomMao.setStorage(thisActivity,"neworder_startdistrict",poiResult.getPois().get(0).getAdName());
                TomMao.setStorage(thisActivity,"neworder_startdistrictcode",poiResult.getPois().get(0).getAdCode());
                setStartPlace();


                //设置附近车辆
                searchNearBy(poiResult.getPois().get(0).getLatLonPoint().getLatitude()+"",poiResult.getPois().get(0).getLatLonPoint().getLongitude()+"");


            }
            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
            }
        });

        // The bound is a 100 m radius around the camera centre; results arrive later on the
        // listener above.
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(Double.parseDouble(mapLat),Double.parseDouble(mapLng)),100));
        poiSearch.searchPOIAsyn();//异步搜索

    }

    /**
     * Returns quietly when the fragment is detached. Otherwise it reverse-geocodes the point
     * within 200 m. Success makes the camera centre itself the pickup, named by its formatted
     * address; an error code or null result shows the failure text and leaves storage unchanged.
     */
    private void geoSearch(final String mapLat, final String mapLng){
        final Activity thisActivity = getActivity();
        if (thisActivity == null){return;}

        //逆向地理编码查询条件：逆GeocodeSearch.AMAP表示采用高德坐标系
        LatLonPoint latLonPoint = new LatLonPoint(Double.parseDouble(mapLat),Double.parseDouble(mapLng));
        GeocodeSearch geocodeSearch = new GeocodeSearch(thisActivity);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                if (rCode != AMapException.CODE_AMAP_SUCCESS){
                    setStartPlaceWrong();
                    return;
                }
                if (result == null){
                    setStartPlaceWrong();
                    return;
                }

                // Unlike the place search, the stored coordinates are the camera-centre strings
                // passed in, not a snapped place position.
                String address = result.getRegeocodeAddress().getFormatAddress();
                String city = result.getRegeocodeAddress().getCity();
                String cityCode =result.getRegeocodeAddress().getCityCode();
                String district = result.getRegeocodeAddress().getDistrict();
                String districtCode = result.getRegeocodeAddress().getAdCode();

                TomMao.setStorage(thisActivity,"neworder_startlat",mapLat);
                TomMao.setStorage(thisActivity,"neworder_startlng",mapLng);
                TomMao.setStorage(thisActivity,"neworder_startplace",address);
                TomMao.setStorage(thisActivity,"neworder_startcity",city);
                TomMao.setStorage(thisActivity,"neworder_startcitycode",cityCode);
                TomMao.setStorage(thisActivity,"neworder_startdistrict",district);
                TomMao.setStorage(thisActivity,"neworder_startdistrictcode",districtCode);
                setStartPlace();
            }
            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {

            }

        });
        // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP));

    }

    /**
     * 查询附近车辆
     */
    private void searchNearBy(String lat,String lng){
        // The reply arrives as GET_NEARBY_SUCCESS; the failure code 0 matches no branch in
        // MyHandler, so a failed call only hides the loading box.
        String token = TomMao.getStorage(getContext(),"token");
        HashMap<String,Object> mData = new HashMap<>();
        mData.put("token",token);
        mData.put("lat",lat);
        mData.put("lng",lng);
        TomHttp.post(myHandler,"carneaby",mData,GET_NEARBY_SUCCESS,0);

    }


    /**
     * 设置附近车辆
     */
    private void setNearByCar(JSONArray jsonArray){
        // Earlier car markers are destroyed before new ones are built, so each reply replaces the
        // whole set.
        if (smoothMoveMarkers == null){
            smoothMoveMarkers = new ArrayList<SmoothMoveMarker>();
        }
        for (int i = 0; i < smoothMoveMarkers.size(); i++) {
            smoothMoveMarkers.get(i).destroy();
        }
        smoothMoveMarkers = new ArrayList<SmoothMoveMarker>();
        // The cars shown before are gone even when none are near now.
        if (jsonArray.size() == 0){return;}

        // Each entry becomes one car moving along a two-point path from its start to its end
        // coordinate over its "duration" value. A missing coordinate makes parseDouble throw;
        // MyHandler's catch swallows that, and the cars already added stay.
        for (int i = 0; i < jsonArray.size(); i++) {
            int duration = jsonArray.getJSONObject(i).getIntValue("duration");
            String startLat = jsonArray.getJSONObject(i).getString("startLat");
            String startLng = jsonArray.getJSONObject(i).getString("startLng");
            String endLat = jsonArray.getJSONObject(i).getString("endLat");
            String endLng = jsonArray.getJSONObject(i).getString("endLng");
            List<LatLng> points = new ArrayList<LatLng>();
            points.add(new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng)));
            points.add(new LatLng(Double.parseDouble(endLat),Double.parseDouble(endLng)));
            // 创建平滑移动marker
            SmoothMoveMarker smoothMarker = new SmoothMoveMarker(aMap);
            // 设置滑动的图标
            smoothMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.carsmall));
            smoothMarker.setPoints(points);
            smoothMarker.setTotalDuration(duration);
            smoothMarker.startSmoothMove();
            smoothMoveMarkers.add(smoothMarker);

        }
    }

    /**
     * 设置起始城市
     */
    private void setStartCity(){
        // Runs after the city picker returns. It shows the stored start city and moves the camera
        // to the stored start coordinates. Unless they equal startPlaceTarget, that move starts a
        // fresh place search there. Needs aMap from a prior initMap.
        final Activity thisActivity = getActivity();
        if (thisActivity == null){return;}

        TextView cityText = mapLayout.findViewById(R.id.cityText);
        String startCity = TomMao.getStorage(thisActivity,"neworder_startcity");
        cityText.setText(String.format("%s",startCity));

        String startLat = TomMao.getStorage(thisActivity,"neworder_startlat");
        String startLng = TomMao.getStorage(thisActivity,"neworder_startlng");
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng)),
                zoomDefault));

    }



    /**
     * 设置起始位置
     */
    private void setStartPlace(){
        // Shows the stored pickup and re-centres on it. startPlaceTarget is set before moveCamera
        // so the camera listener recognises this move and does not search again. It ends by
        // refetching index data for the possibly new start city. If either text view is missing it
        // returns before moving the camera.
        final Activity thisActivity = getActivity();
        if (thisActivity == null){return;}

        String startPlace = TomMao.getStorage(thisActivity,"neworder_startplace");
        String startLat = TomMao.getStorage(thisActivity,"neworder_startlat");
        String startLng = TomMao.getStorage(thisActivity,"neworder_startlng");
        TextView startPlaceTitleTextView = mapLayout.findViewById(R.id.startPlaceTitleTextView);
        TextView cityText = mapLayout.findViewById(R.id.cityText);
        if (startPlaceTitleTextView == null){return;}
        startPlaceTitleTextView.setText(startPlace);

        if (cityText == null){return;}
        cityText.setText(String.format("%s",TomMao.getStorage(thisActivity,"neworder_startcity")));
        startPlaceTarget = new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng));
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                startPlaceTarget,
                zoomDefault));

        initData();
    }

    private void setStartPlaceWrong(){
        // Called by geoSearch when reverse geocoding fails; storage keeps the previous pickup.
        TextView startPlaceTitleTextView = mapLayout.findViewById(R.id.startPlaceTitleTextView);
        startPlaceTitleTextView.setText("定位失败，请重新获取或手动选择");
    }

    /**
     * Static, with a weak reference, so that pending network replies do not keep the fragment
     * alive. A reply arriving after the fragment is collected is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<FragmentMain> fragmentReference;

        private MyHandler(FragmentMain fragment){
            fragmentReference = new WeakReference<FragmentMain>(fragment);
        }

        @Override
        public  void handleMessage(Message msg){
            super.handleMessage(msg);
            // A null message becomes an empty one whose what is 0, which matches no branch, so
            // only the loading box is hidden.
            if (msg == null){
                msg = new Message();
            }
            //得到fragment实例
            FragmentMain fragmentMain = this.fragmentReference.get();
            if (fragmentMain == null){return;}
            // Every reply hides the loading overlay first, whichever request showed it.
            fragmentMain.mapLayout.findViewById(R.id.loadingbox).setVisibility(View.GONE);
            // Independent ifs on msg.what; the codes differ, so a reply matches at most one
            // branch.
            if (msg.what == fragmentMain.GET_NEARBY_SUCCESS){
                try {
                    JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
                    // Only error "0" updates the cars; any other value leaves the current car
                    // markers as they are.
                    if (jsonObject.getString("error").equals("0")){
                        JSONArray datas = jsonObject.getJSONArray("data");
                        fragmentMain.setNearByCar(datas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //加载startdata成功
            if (msg.what == fragmentMain.LOADINDEX_SUCCESS){
                try{
                    JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
                    if (jsonObject.getString("error").equals("0")) {
                        JSONObject object = jsonObject.getJSONObject("data");
                        // data holds flags under keys "0" to "3", and a flag of "0" hides the
                        // matching order-type tab. A missing key gives null and equals throws; the
                        // catch swallows it, so the notices are skipped too.
                        String type0 = object.getString("0");
                        String type1 = object.getString("1");
                        String type2 = object.getString("2");
                        String type3 = object.getString("3");

                        if (type0.equals("0")){
                            fragmentMain.mapLayout.findViewById(R.id.type0).setVisibility(View.GONE);
                        }
                        if (type1.equals("0")){
                            fragmentMain.mapLayout.findViewById(R.id.type1).setVisibility(View.GONE);
                        }
                        if (type2.equals("0")){
                            fragmentMain.mapLayout.findViewById(R.id.type2).setVisibility(View.GONE);
                        }
                        if (type3.equals("0")){
                            fragmentMain.mapLayout.findViewById(R.id.type3).setVisibility(View.GONE);
                        }



                        //设置公告条
                        JSONArray arr = object.getJSONArray("line");
                        Activity thisActivity = fragmentMain.getActivity();
                        if (thisActivity == null) return;
                        // The notice strings feed a marquee found in the activity's layout, not
                        // this fragment's view; an empty list hides it.
                        if (arr.size() > 0){
                            fragmentMain.marqueeView = (MarqueeView) thisActivity.findViewById(R.id.marqueeView);
                            fragmentMain.marqueeView.setVisibility(View.VISIBLE);
                            List<String> info = new ArrayList<>();
                            for (int i = 0; i < arr.size(); i ++){
                                info.add(arr.getString(i));
                            }

                            fragmentMain.marqueeView.startWithList(info);
                            fragmentMain.marqueeView.startWithList(info, R.anim.anim_bottom_in, R.anim.anim_top_out);
                            fragmentMain.marqueeView.startFlipping();
                        }
                        else{
                            fragmentMain.marqueeView = (MarqueeView) thisActivity.findViewById(R.id.marqueeView);
                            fragmentMain.marqueeView.setVisibility(View.GONE);
                        }

                    }

                }
                catch (Exception err){
                    err.printStackTrace();
                }

            }

            // Failure code of the lines request; only a toast is shown and the line page stays as
            // it was.
            if (msg.what == fragmentMain.GET_LINE_FAIL){
                Toast.makeText(fragmentMain.getContext(),"请检查网络",Toast.LENGTH_SHORT).show();
            }

            // Rebuilds the static list from scratch, each row starting at 1 passenger, then shows
            // the line page overlay. An empty list shows the empty box instead of the list. A
            // non-numeric money value throws into the catch, which shows the network toast.
            if (msg.what == fragmentMain.GET_LINE_SUCCESS){
                try {
                    JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
                    String error = jsonObject.getString("error");
                    if (!error.equals("0")){
                        Toast.makeText(fragmentMain.getContext(),"请检查网络",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONArray data = jsonObject.getJSONArray("data");

                    lineDBEntities = new ArrayList<LineDBEntity>();
                    for (int i = 0; i < data.size(); i++) {
                        String startCity = data.getJSONObject(i).getString("startCity");
                        String startDistrct = data.getJSONObject(i).getString("startDistrct");
                        String startplace = data.getJSONObject(i).getString("startplace");
                        String endCity = data.getJSONObject(i).getString("endCity");
                        String endDistrct = data.getJSONObject(i).getString("endDistrct");
                        String endplace = data.getJSONObject(i).getString("endplace");
                        String id = data.getJSONObject(i).getString("id");
                        String endlat = data.getJSONObject(i).getString("endLat");
                        String endlng = data.getJSONObject(i).getString("endLng");
                        String money = data.getJSONObject(i).getString("money");

                        LineDBEntity lineDBEntity = new LineDBEntity();
                        lineDBEntity.setStartCity(startCity);
                        lineDBEntity.setStartDistrct(startDistrct);
                        lineDBEntity.setStartplace(startplace);
                        lineDBEntity.setEndCity(endCity);
                        lineDBEntity.setEndDistrct(endDistrct);
                        lineDBEntity.setEndplace(endplace);
                        lineDBEntity.setNum(1);
                        lineDBEntity.setId(id);
                        lineDBEntity.setMoney(Float.parseFloat(money));
                        lineDBEntity.setEndLat(endlat);
                        lineDBEntity.setEndLng(endlng);
                        lineDBEntities.add(lineDBEntity);
                    }
                    linesAdpter.setData(lineDBEntities);

                    if (lineDBEntities.size() == 0){
                        fragmentMain.mapLayout.findViewById(R.id.linesbox).setVisibility(View.GONE);
                        fragmentMain.mapLayout.findViewById(R.id.emptybox).setVisibility(View.VISIBLE);
                    }else{
                        fragmentMain.mapLayout.findViewById(R.id.linesbox).setVisibility(View.VISIBLE);
                        fragmentMain.mapLayout.findViewById(R.id.emptybox).setVisibility(View.GONE);
                    }
                    fragmentMain.mapLayout.findViewById(R.id.linepagebox).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(fragmentMain.getContext(),"请检查网络",Toast.LENGTH_SHORT).show();
                }
            }


            if (msg.what == fragmentMain.ORDER_FAIL){
                Toast.makeText(fragmentMain.getContext(),"请检查网络1",Toast.LENGTH_SHORT).show();
            }

            if (msg.what == fragmentMain.ORDER_SUCCESS){
                try {
                    JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
                    String error = jsonObject.getString("error");
                    // "44" sends the user to login and closes the main activity. "0" hides the
                    // line page and opens the in-service screen with the order number from the msg
                    // field. Any other value shows msg as a toast.
                    if (error.equals("44")) {
                        //失效
                        Intent intent = new Intent(mainActivity, LoginActivity.class);
                        fragmentMain.startActivity(intent);
                        mainActivity.finish();
                        return;
                    }
                    if (error.equals("0")){
                        String orderno = jsonObject.getString("msg");
                        fragmentMain.mapLayout.findViewById(R.id.linepagebox).setVisibility(View.GONE);
                        Intent intent = new Intent(mainActivity, InServiceActivity.class);
                        intent.putExtra("orderno",orderno);
                        fragmentMain.startActivity(intent);
                    }
                    else{
                        Toast.makeText(fragmentMain.getContext(),jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(fragmentMain.getContext(),"请检查网络2",Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * 获取起始点marker
     */
    private View getMarkerView(String title, int direction){
        // direction 0 inflates the right-hand layout with padding on its left; any other value
        // inflates the left-hand layout with padding on its right. The title is converted to full
        // width and "·" removed before counting, and padding is 30 px per remaining character. For
        // example, a 5-character title gets 150 px.
        if (direction == 0){
            View view = View.inflate(getContext(), R.layout.activity_main_marker_right,null);
            TextView  textView =  view.findViewById(R.id.textViewMarker);
            FlexboxLayout flexboxLayout = view.findViewById(R.id.markerBox);
            title = half2Full(title);
            title = title.replace("·","");
            int len = title.length();
            flexboxLayout.setPadding(len*30,0,0,0);
            textView.setText(title);
            return view;
        }
        else{
            View view = View.inflate(getContext(), R.layout.activity_main_marker_left,null);
            TextView  textView =  view.findViewById(R.id.textViewMarker);
            FlexboxLayout flexboxLayout = view.findViewById(R.id.markerBox);
            title = half2Full(title);
            title = title.replace("·","");
            int len = title.length();
            flexboxLayout.setPadding(0,0,len*30,0);
            textView.setText(title);
            return view;
        }
    }

    /**
     *获取路线
     */
    private void getLineData(){
        // Lines are requested for the device's current district; until location has stored it,
        // only a toast appears and no request is sent.
        String district = TomMao.getStorage(mainActivity,"currentDistrict");
        if (district.equals("")){
            //提示定位
            Toast.makeText(mainActivity,"请等待定位完成",Toast.LENGTH_SHORT).show();
            return;
        }

        mapLayout.findViewById(R.id.loadingbox).setVisibility(View.VISIBLE);
        HashMap<String,Object> mData = new HashMap<>();
        mData.put("district",district);
        TomHttp.post(myHandler,"lines",mData,GET_LINE_SUCCESS,GET_LINE_FAIL);
    }
    /**
     * 半角转全角
     */
    private String half2Full(String input) {
        // Null or empty input gives an empty string. A space becomes the ideographic space U+3000,
        // and every other character below 127 is shifted by 65248 into the full-width block. For
        // example, "A" (65) becomes 65313, full-width A. Characters from 127 up, such as Chinese
        // text, are unchanged.
        if (isEmpty(input)) {
            return "";
        }
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == ' ') {
                c[i] = '\u3000';
            } else if (c[i] < '\177') {
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    /**
     * 空字符串判断
     */
    private boolean isEmpty(String string){
        return  (string == null || string.length() == 0);
    }

    /**
     * Each view registered here is handled by onClick; an id missing from the layout makes
     * findViewById return null and this throws.
     */
    private void initClick(){
        mapLayout.findViewById(R.id.startPlaceTitleTextView).setOnClickListener(this);
        mapLayout.findViewById(R.id.endPlaceTitleTextView).setOnClickListener(this);
        mapLayout.findViewById(R.id.subType0).setOnClickListener(this);
        mapLayout.findViewById(R.id.subType1).setOnClickListener(this);
        mapLayout.findViewById(R.id.type0).setOnClickListener(this);
        mapLayout.findViewById(R.id.type1).setOnClickListener(this);
        mapLayout.findViewById(R.id.type2).setOnClickListener(this);
        mapLayout.findViewById(R.id.type3).setOnClickListener(this);
        mapLayout.findViewById(R.id.citySelect).setOnClickListener(this);
        mapLayout.findViewById(R.id.user).setOnClickListener(this);
        mapLayout.findViewById(R.id.mylocation).setOnClickListener(this);
        mapLayout.findViewById(R.id.appointTimeFragmentMain).setOnClickListener(this);
        mapLayout.findViewById(R.id.pingchetext).setOnClickListener(this);
        mapLayout.findViewById(R.id.offlinebox).setOnClickListener(this);

    }

    /**
     * Resets all four tabs to white background and gray text, then inverts the chosen one. Types 0
     * and 1 also store 4 (no carpool) as neworder_num and collapse the carpool row to height 0.
     * Types 2 and 3, or any other value, expand the row to 40dp. If the activity is gone, types 0
     * and 1 return before the row is resized.
     */
    private void changeTabBgColor(int type){
        TextView type0 = mapLayout.findViewById(R.id.type0);
        TextView type1 = mapLayout.findViewById(R.id.type1);
        TextView type2 = mapLayout.findViewById(R.id.type2);
        TextView type3 = mapLayout.findViewById(R.id.type3);


        int colorWhite = getResources().getColor(R.color.colorWhite);
        int colorGray = getResources().getColor(R.color.colorGray);
        //底色重置为白色
        type0.setBackgroundColor(colorWhite);
        type1.setBackgroundColor(colorWhite);
        type2.setBackgroundColor(colorWhite);
        type3.setBackgroundColor(colorWhite);

        type0.setTextColor(colorGray);
        type1.setTextColor(colorGray);
        type2.setTextColor(colorGray);
        type3.setTextColor(colorGray);


        if (type == 0){
            type0.setBackgroundColor(colorGray);
            type0.setTextColor(colorWhite);
            Activity thisActivity = getActivity();
            if (thisActivity == null){return;}
            TomMao.setStorage(thisActivity,"neworder_num","4");
        }

        if (type == 1){
            type1.setBackgroundColor(colorGray);
            type1.setTextColor(colorWhite);

            Activity thisActivity = getActivity();
            if (thisActivity == null){return;}
            TomMao.setStorage(thisActivity,"neworder_num","4");


        }
        if (type == 2){
            type2.setBackgroundColor(colorGray);
            type2.setTextColor(colorWhite);
        }

        if (type == 3){
            type3.setBackgroundColor(colorGray);
            type3.setTextColor(colorWhite);
        }


        //type处理拼车
        TextView pingchetext = mapLayout.findViewById(R.id.pingchetext);
        int realSize = TomMao.dip2px(getContext(),40);
        int height = pingchetext.getLayoutParams().height;
        if (type == 1 || type == 0 ){realSize = 0;}
        Log.d("fuck","changeTabBgColor to: " + realSize);
        TomAnimation.changeHeight(pingchetext,height,realSize);

    }
    /**
     * Same highlight scheme for the two time sub-tabs. Type 0 is the tab whose click clears the
     * booking time; type 1 is the one that shows the time row.
     */
    private void changeSubTabBgColor(int type){
        TextView subType0 = mapLayout.findViewById(R.id.subType0);
        TextView subType1 = mapLayout.findViewById(R.id.subType1);


        int colorWhite = getResources().getColor(R.color.colorWhite);
        int colorGray = getResources().getColor(R.color.colorGray);
        //底色重置为白色
        subType0.setBackgroundColor(colorWhite);
        subType1.setBackgroundColor(colorWhite);


        subType0.setTextColor(colorGray);
        subType1.setTextColor(colorGray);


        if (type == 0){
            subType0.setBackgroundColor(colorGray);
            subType0.setTextColor(colorWhite);
        }

        if (type == 1){
            subType1.setBackgroundColor(colorGray);
            subType1.setTextColor(colorWhite);
        }

    }
    @Override
    public void onClick(View view) {
        // One if per id; ids are distinct, so one branch runs per tap.
        int id = view.getId();

        if(id == R.id.offlinebox){
            mapLayout.findViewById(R.id.linepagebox).setVisibility(View.GONE);
        }


        // Stores the picker type and slides the time picker in by animating its bottom margin to
        // 0. The picker is in the activity layout and must use LinearLayout params, or the cast
        // throws.
        if (id == R.id.appointTimeFragmentMain){
            final MainActivity thisActivity = (MainActivity) getActivity();
            if (thisActivity == null){return;}

            TomMao.setStorage(thisActivity,"pickertype","normal");
            View fragmentpicker = thisActivity.findViewById(R.id.fragmentpicker);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) fragmentpicker.getLayoutParams();
            int originMarginBottom = layoutParams.bottomMargin;
            int targetMarginBottom = 0;

            TomAnimation.changeMarginBottom(fragmentpicker,originMarginBottom,targetMarginBottom);
        }


        if (id == R.id.subType0){
            Activity thisActivity = getActivity();
            if (thisActivity == null){return;}
            // Clearing the three booking keys makes the next onStart treat the time as unset.
            TomMao.setStorage(thisActivity,"neworder_appdate",null);
            TomMao.setStorage(thisActivity,"neworder_apphour",null);
            TomMao.setStorage(thisActivity,"neworder_appminute",null);
            changeSubTabBgColor(0);
            //修改tab
            TextView appointTime = mapLayout.findViewById(R.id.appointTimeFragmentMain);
            appointTime.setText("预约时间 >");
            int realSize = 0;
            TomAnimation.changeHeight(appointTime,appointTime.getLayoutParams().height,realSize);
        }
        if (id == R.id.subType1){
            // Only highlights the tab and expands the time row; no time is stored until the picker
            // sets one.
            changeSubTabBgColor(1);
            //修改tab
            TextView appointTime = mapLayout.findViewById(R.id.appointTimeFragmentMain);
            int realSize = TomMao.dip2px(getContext(),40);
            TomAnimation.changeHeight(appointTime,appointTime.getLayoutParams().height,realSize);
        }

        if (id == R.id.type0){
            Activity thisActivity = getActivity();
            if (thisActivity == null){return;}
            // type0, type1 and type3 store the level, remember it in lastClickType and restyle the
            // tabs. type2 stores level 2 but leaves lastClickType and the tab colours alone and
            // fetches fixed lines instead.
            TomMao.setStorage(thisActivity,"neworder_orderLevel","0");
            lastClickType = "0";
            changeTabBgColor(0);

        }

        if (id == R.id.type1){
            Activity thisActivity = getActivity();
            if (thisActivity == null){return;}
            TomMao.setStorage(thisActivity,"neworder_orderLevel","1");
            changeTabBgColor(1);
            lastClickType = "1";
        }

        if (id == R.id.type2){
            Activity thisActivity = getActivity();
            if (thisActivity == null){return;}
            TomMao.setStorage(thisActivity,"neworder_orderLevel","2");
            getLineData();

        }

        if (id == R.id.type3){
            Activity thisActivity = getActivity();
            if (thisActivity == null){return;}
            TomMao.setStorage(thisActivity,"neworder_orderLevel","3");
            lastClickType = "3";
            changeTabBgColor(3);
        }

        //搜索起点
        if (id == R.id.startPlaceTitleTextView){
            // Start search needs the device's current city. The stored end coordinates are cleared
            // first, so checkLocationCorrect does not move on to the preorder screen until a
            // destination is chosen again.
            final Activity thisActivity = getActivity();
            if (thisActivity == null){return;}
            String currentcity = TomMao.getStorage(getContext(),"currentCity");
            if (currentcity.equals("")){
                Toast.makeText(getContext(),"定位中，请稍等",Toast.LENGTH_SHORT).show();
                return;
            }
            TomMao.setStorage(thisActivity,"neworder_endlat",null);
            TomMao.setStorage(thisActivity,"neworder_endlng",null);


            Intent intent = new Intent(getActivity(), SearchStartActivity.class);
            intent.putExtra("searchType", TomConstants.SEARCH_MODE_START);
            startActivityForResult(intent,1001);
        }


        //搜索终点
        if (id == R.id.endPlaceTitleTextView){
            final Activity thisActivity = getActivity();
            if (thisActivity == null){return;}

            // Clearing the end coordinates means a cancelled destination search leaves
            // checkLocationCorrect with nothing to proceed on.
            TomMao.setStorage(thisActivity,"neworder_endlat",null);
            TomMao.setStorage(thisActivity,"neworder_endlng",null);

            Intent intent = new Intent(getActivity(), SearchStartActivity.class);
            intent.putExtra("searchType", TomConstants.SEARCH_MODE_END);
            startActivityForResult(intent,1002);
        }

        //城市搜索
        if (id == R.id.citySelect){
            // Request code 2 is matched in onActivityResult to apply the picked city.
            Intent intent = new Intent(getActivity(), CityPickerActivity.class);
            intent.putExtra("city_search_type", TomConstants.SEARCH_CITY_MODE_ALL);
            startActivityForResult(intent,2);

        }

        //抽屉
        if (id == R.id.user){
            MainActivity thisActivity = (MainActivity) getActivity();
            if (thisActivity == null){return;}
            thisActivity.openDraw();
        }

        //我的位置
        if (id == R.id.mylocation){
            // Clearing the flag lets initMyLocation redo the map set-up and jump back to the
            // stored device position.
            isInitLocation = false;
            initMyLocation();
        }

        //拼车人数选择
        if (id == R.id.pingchetext){

            final MainActivity thisActivity = (MainActivity) getActivity();
            if (thisActivity == null){return;}



            // Slides the carpool-size picker in from the activity layout by animating its bottom
            // margin to 0.
            View fragmentpicker = thisActivity.findViewById(R.id.fragmentnumpicker);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) fragmentpicker.getLayoutParams();
            int originMarginBottom = layoutParams.bottomMargin;
            int targetMarginBottom = 0;

            TomAnimation.changeMarginBottom(fragmentpicker,originMarginBottom,targetMarginBottom);
        }

    }

    /**
     * Only when start and end coordinates are all stored does it proceed. It then copies
     * lastClickType into neworder_orderLevel, so a level 2 set by the type2 tab is replaced here,
     * and swaps this fragment for FragmentPreorder. commitAllowingStateLoss lets the swap run even
     * after the activity has saved its state.
     */
    private void checkLocationCorrect(){
        Activity thisActivity = getActivity();
        if (thisActivity == null){return;}
        String startLat = TomMao.getStorage(thisActivity,"neworder_startlat");
        String startLng = TomMao.getStorage(thisActivity,"neworder_startlng");
        String endLat = TomMao.getStorage(thisActivity,"neworder_endlat");
        String endLng = TomMao.getStorage(thisActivity,"neworder_endlng");
        if (startLat.equals("") || startLng.equals("") || endLat.equals("") || endLng.equals("")){
            return;
        }

        TomMao.setStorage(mainActivity,"neworder_orderLevel",lastClickType);
        Fragment nextFragment = new FragmentPreorder();
        //使用当前Fragment的布局替代myFrameLayout的控件
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().replace( R.id.myFrameLayout, nextFragment, nextFragment.getClass().getName()).commitAllowingStateLoss();

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result is applied only when both the request code and its expected result code
        // match; checkLocationCorrect then runs for every result, cancelled ones included.
        if (requestCode == 1001 && resultCode == TomConstants.SEARCH_RESULT_START_CODE){
            setStartPlace();
        }

        if (requestCode == 1002 && resultCode == TomConstants.SEARCH_RESULT_END_CODE){
            //更新终点
            setEndPlace();
        }

        if (requestCode == 2 && resultCode == TomConstants.SEARCH_CITY_RESULT_CODE_ALL){

            //更新起始城市
            setStartCity();
        }
        //校验正确性
        checkLocationCorrect();
    }

    /**
     * An empty stored destination shows the "去哪儿" prompt instead.
     */
    private void setEndPlace(){
        final Activity thisActivity = getActivity();
        if (thisActivity == null){return;}

        String endPlace = TomMao.getStorage(thisActivity,"neworder_endplace");
        TextView endPlaceTitleTextView = mapLayout.findViewById(R.id.endPlaceTitleTextView);
        if (endPlace.equals("")){
            endPlaceTitleTextView.setText("去哪儿");
        }
        else{
            endPlaceTitleTextView.setText(endPlace);
        }


    }
    /**
     * Sends an empty token and the stored start city; the reply arrives as LOADINDEX_SUCCESS, and
     * the failure code 201 matches no branch, so a failure only hides the loading box.
     */
    private void initData(){

        String city = TomMao.getStorage(getContext(),"neworder_startcity");
        HashMap<String,Object> mData = new HashMap<>();
        mData.put("token","");
        mData.put("city",city);
        TomHttp.post(myHandler,"index",mData,LOADINDEX_SUCCESS,201);
    }
}
