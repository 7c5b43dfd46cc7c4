/*
 * Shows a list of cities, plus a locate-me row filled from a device location fix, so the user can
 * pick a start or end city for a new order. onCreate wires the views and creates the handler. Then
 * initData reuses the city list cached on the application object, or posts a request whose reply
 * MyHandler parses, sorts by pinyin, shows and caches. A city click writes the chosen name, code
 * and coordinates into order storage keys, sets a result code chosen by city_search_type and
 * finishes. getLocation runs alongside the city load and reports into the adapter's locate row.
 */
package com.ralterix.taxi.CitySelect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ralterix.taxi.CitySelect.adapter.CityListAdapter;
import com.ralterix.taxi.CitySelect.bean.City;
import com.ralterix.taxi.CitySelect.bean.LocateState;
import com.ralterix.taxi.CitySelect.util.PinyinUtils;
import com.ralterix.taxi.CitySelect.widget.SideLetterBar;
import com.ralterix.taxi.R;
import com.ralterix.taxi.TomApplication;
import com.ralterix.taxi.tommao.TomConstants;
import com.ralterix.taxi.tommao.TomHttp;
import com.ralterix.taxi.tommao.TomMao;
import com.ralterix.taxi.tommao.TomScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 城市选择
 * type: 0表示选择起点城市(可不选)，1表示选择终点城市(可不选)，2首页选罐完城市跳转下单页(前后必传)
 *
 */
public class CityPickerActivity extends FragmentActivity {

    /**
     * Created in initView and used by initData, the location listener and MyHandler, so initView
     * must run before any of them.
     */
    private CityListAdapter mCityAdapter;
    private ListView mListView;

    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption =null;

    /**
     * Read from the launching intent, defaulting to 0; onCityClick compares it with the
     * TomConstants search modes to choose which storage keys to write and which result code to
     * return.
     */
    private int city_search_type;   //城市搜索类型  // 0表示选择起点城市(可不选)，1表示选择终点城市(可不选)，2首页选罐完城市跳转下单页(前后必传)
    /**
     * Written by onScroll and read by onScrollStateChanged, so the back-to-top button changes
     * visibility only when the scroll state changes, not on every scroll frame.
     */
    private boolean isShowBackToTop = false;

    private MyHandler myHandler;
    /**
     * Message what codes that getCityData hands to TomHttp and that MyHandler compares against.
     */
    private final int LOAD_SUCCESS = 100;
    private final int LOAD_FAIL = 101;
    private TomApplication tomApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cp_activity_city_list);

        tomApplication = (TomApplication) getApplicationContext(); 
        initScreen();
        initView();
        // The handler must exist before initData, because getCityData passes it to the request
        // that delivers the reply.
        myHandler = new MyHandler(this);
        Intent intent = this.getIntent();
        city_search_type = intent.getIntExtra("city_search_type",0);
        initData();
        // Started after initView because the location listener writes into the adapter's locate
        // row.
        getLocation();
        findViewById(R.id.backToTop).setOnClickListener(v -> {
            // Hidden at once rather than waiting for the next scroll state change to update it.
            findViewById(R.id.backToTop).setVisibility(View.GONE);
            mListView.setSelection(0);
        });
        findViewById(R.id.imageViewBack).setOnClickListener(v -> finish());
    }  

    private void initScreen(){
        TomScreen.setTransHeader(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
  
    protected void initView() {

        mListView =  findViewById(R.id.listview_all_city);  
        mListView.requestFocusFromTouch();
 
        TextView tvLetterOverlay =  findViewById(R.id.tv_letter_overlay);
        SideLetterBar letterBar =  findViewById(R.id.side_letter_bar);
        letterBar.setOverlay(tvLetterOverlay);
        // mCityAdapter is assigned further down this method, but this lambda only runs on a touch,
        // after it is set.
        letterBar.setOnLetterChangedListener(letter -> {
            // 该字母首次出现的位置
            int position = mCityAdapter.getLetterPosition(letter);
            mListView.setSelection(position);
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ImageView backToTopImg = findViewById(R.id.backToTop);
                if (isShowBackToTop) {
                    backToTopImg.setVisibility(View.VISIBLE);
                } else {
                    backToTopImg.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem is a row index, so index 11 sets the flag and index 10 clears
                // it; the button appears once more than ten rows have scrolled off the top.
                isShowBackToTop = firstVisibleItem > 10;
            }
        });

        mCityAdapter = new CityListAdapter(this);
        mListView.setAdapter(mCityAdapter);

    } 


    public void getCityData(){
        // MyHandler hides this loading box for any reply message, success or failure.
        findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        HashMap<String, Object> map = new HashMap<String, Object>();
        TomHttp.postOtherUrl(myHandler, "https://customer.ride.example/city", map, LOAD_SUCCESS, LOAD_FAIL);

    }


    protected void initData() {
        ArrayList<City> citys = tomApplication.getCitys();
        // The list is cached on the application after the first successful load, so only the first
        // open in a process fetches it from the network.
        if(citys==null) getCityData();
        else mCityAdapter.setData(citys);   //使用全局变量数据


        // Set in both branches, so clicks work whether the data came from the cache or arrives
        // later from the network.
        mCityAdapter.setOnCityClickListener(new CityListAdapter.OnCityClickListener() {
            @Override
            public void onCityClick(String name,String center,String code) {
                Context ctx = getApplicationContext();
                try {
                    // Three separate checks: a type that matches none of them finishes without
                    // setting any result.
                    if(city_search_type == TomConstants.SEARCH_CITY_MODE_ALL){
                        CityPickerActivity.this.setResult(TomConstants.SEARCH_CITY_RESULT_CODE_ALL);
                        TomMao.setStorage(ctx,"neworder_startcity",name);
                        TomMao.setStorage(ctx,"neworder_startcitycode",code);

                        // center holds "longitude,latitude", the same order the location listener
                        // builds; for example "116.40,39.90" gives lng 116.40 and lat 39.90. With
                        // no comma, split[1] throws, the catch below runs and the activity stays
                        // open.
                        String[] split = center.split(",");
                        String lat = split[1];
                        String lng = split[0];
                        TomMao.setStorage(ctx,"neworder_startlat", lat);
                        TomMao.setStorage(ctx,"neworder_startlng", lng);

                        // In this mode the end city is set to the same city with its coordinates
                        // cleared, so both ends are filled.
                        TomMao.setStorage(ctx,"neworder_endcity",name);
                        TomMao.setStorage(ctx,"neworder_endcitycode",code);
                        TomMao.setStorage(ctx,"neworder_endlat","");
                        TomMao.setStorage(ctx,"neworder_endlng","");


                    }

                    if(city_search_type == TomConstants.SEARCH_CITY_MODE_START ){
                        CityPickerActivity.this.setResult(TomConstants.SEARCH_CITY_RESULT_CODE_START);
                        TomMao.setStorage(ctx,"neworder_startcity",name);
                        TomMao.setStorage(ctx,"neworder_startcitycode",code);

                        String[] split = center.split(",");
                        String lat = split[1];
                        String lng = split[0];
                        TomMao.setStorage(ctx,"neworder_startlat", lat);
                        TomMao.setStorage(ctx,"neworder_startlng", lng);
                        // A new start city clears the end coordinates but keeps any stored end
                        // city name and code.
                        TomMao.setStorage(ctx,"neworder_endlat","");
                        TomMao.setStorage(ctx,"neworder_endlng","");
                    }
                    if(city_search_type == TomConstants.SEARCH_CITY_MODE_END){
                        CityPickerActivity.this.setResult(TomConstants.SEARCH_CITY_RESULT_CODE_END);
                        TomMao.setStorage(ctx,"neworder_endcity",name);
                        TomMao.setStorage(ctx,"neworder_endcitycode",code);
                        TomMao.setStorage(ctx,"neworder_endlat","");
                        TomMao.setStorage(ctx,"neworder_endlng","");
                    }
                    CityPickerActivity.this.finish();
                }catch (Exception e){
                    // Any exception from parsing or storage ends here; the activity is not
                    // finished, and the error is posted as "postexception" with codes 110 and 119,
                    // which match neither LOAD code.
                    Toast.makeText(getApplicationContext(),"系统异常，请上报管理员",Toast.LENGTH_SHORT).show();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("exception_location", "CityPickerActivity onCityClick");
                    map.put("exception", e.toString());
                    TomHttp.post(myHandler, "postexception", map, 110, 119);
                }
            }

            @Override
            public void onLocateClick() {
                // 重新定位
                mCityAdapter.updateLocateState(LocateState.LOCATING, null,null,null);
                getLocation() ;

            }
        });

    }

    /**
     * 定位结果回调
     */
    private AMapLocationListener mAMapLocationListener = new AMapLocationListener(){
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (null != location) {


                // Error code 0 means a fix was obtained; a fix with an empty city name is still
                // reported to the adapter as failed.
                if (location.getErrorCode() == 0) {
                    // 定位成功回调信息，设置相关消息
                    if(location.getCity()==null || location.getCity().equals("")) {
                        mCityAdapter.updateLocateState(LocateState.FAILED, null, null,null);
                    }
                    else{
                        // Longitude comes first, the order onCityClick expects when it splits
                        // center.
                        String lat_lng = location.getLongitude()+","+location.getLatitude();
                        String citycode = location.getCityCode();
                        mCityAdapter.updateLocateState(LocateState.SUCCESS, location.getCity(), lat_lng,citycode);
                    }
                    // Updates are stopped only on this path; after an error the client is left
                    // running.
                    mLocationClient.stopLocation();
                } else {
                    // 定位失败，记录错误码和错误信息
                    mCityAdapter.updateLocateState(LocateState.FAILED, null, null,null);
                    Log.e("高德地图", "location Error, ErrCode:" + location.getErrorCode() + ", errInfo:" + location.getErrorInfo());
                } 
            }
        }
    };
    private void getLocation() { 

        // Each call builds a new client with default options, after releasing the one before, so
        // onDestroy has only the client held in mLocationClient to release.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(mAMapLocationListener);

        mLocationOption = new AMapLocationClientOption();
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the latest client needs releasing, since getLocation destroys each earlier one.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }




    /**
     * Static and holding only a weak reference, so a pending reply does not keep a finished
     * activity alive; if it has been collected, the message is dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<CityPickerActivity> mActivity;

        private MyHandler(CityPickerActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg == null) {
                return;
            }

            CityPickerActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Runs for every message before the branches, so the loading box closes on success,
            // failure or any other code.
            activity.findViewById(R.id.loadingBox).setVisibility(View.GONE);
            if (msg.what == activity.LOAD_FAIL) {
                activity.findViewById(R.id.errorbox).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.emptybox).setVisibility(View.GONE);
                activity.findViewById(R.id.normalbox).setVisibility(View.GONE);
            }

            if (msg.what == activity.LOAD_SUCCESS) {
                try {
                    activity.findViewById(R.id.errorbox).setVisibility(View.GONE);
                    activity.findViewById(R.id.emptybox).setVisibility(View.GONE);
                    activity.findViewById(R.id.normalbox).setVisibility(View.VISIBLE);
                    // The reply must be a JSON object whose "msg" array holds entries with
                    // area_name, city_code, level and center; anything else throws and shows the
                    // error box.
                    JSONObject jobject = JSONObject.parseObject(msg.obj.toString());
                    JSONArray msgArray  =  jobject.getJSONArray("msg");

                    ArrayList<City> cities = new ArrayList<City>();
                    // First pass keeps level "1" entries with a non-empty code; an entry with no
                    // level throws and falls to the catch.
                    for (int i = 0; i < msgArray.size(); i++) {
                        JSONObject subObject = msgArray.getJSONObject(i);
                        String area_name = subObject.getString("area_name");
                        String city_code = subObject.getString("city_code");
                        String level = subObject.getString("level");
                        String center = subObject.getString("center");

                        if(level.equals("1")==true && city_code!=null && city_code.equals("")==false){
                            City city = new City(area_name, PinyinUtils.getPinYin(area_name),center,city_code);
                            cities.add(city);
                        }
                    }

                    for (int i = 0; i < msgArray.size(); i++) {
                        JSONObject subObject = msgArray.getJSONObject(i);
                        String area_name = subObject.getString("area_name");
                        String city_code = subObject.getString("city_code");
                        String level = subObject.getString("level");
                        String center = subObject.getString("center");
                        // Second pass keeps level "2" entries with a non-empty code, except the
                        // four codes listed.
                        if(level.equals("2")==true && city_code!=null && city_code.equals("")==false && city_code.equals("010")==false && city_code.equals("022")==false && city_code.equals("021")==false && city_code.equals("023")==false){
                            City city = new City(area_name, PinyinUtils.getPinYin(area_name),center,city_code);
                            cities.add(city);
                        }
                    }


                    // Pinyin strings are compared lexicographically; Collections.sort is stable,
                    // so entries with equal pinyin keep the level-1-before-level-2 order from the
                    // two passes.
                    Collections.sort(cities, (o1, o2) -> o1.getPinyin().compareTo(o2.getPinyin()));
                    activity.mCityAdapter.setData(cities);
                    // The same list object goes to the adapter and to the application cache, which
                    // initData reads on the next open.
                    activity.tomApplication.setCitys(cities);
                }catch (Exception e){
                    e.printStackTrace();
                    activity.findViewById(R.id.errorbox).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.emptybox).setVisibility(View.GONE);
                    activity.findViewById(R.id.normalbox).setVisibility(View.GONE);
                }
            }


        }
    }

}
