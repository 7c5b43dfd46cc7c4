/*
 * Starts three loops from onCreate. A location client writes each usable fix into shared storage.
 * An upload task reads that fix back and posts it. A check task polls the server and broadcasts
 * the JSON reply locally. A WebSocket opened with the stored token turns every push into a local
 * 'checkorder' broadcast and reopens itself 10 seconds after each close. Poll replies can change
 * the poll interval, which task_check reads again on every round.
 */
package com.ralterix.taxi.tommao;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.services.nearby.NearbySearch;
import com.ralterix.taxi.TomApplication;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;

public class TomJobIntentService extends JobIntentService {

    @Override
    public void onDestroy() {
        super.onDestroy();
        NearbySearch.destroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initSocket and the location client use it, because getStorage returns an
        // empty string for a null context, which would give an empty token.
        TomJobIntentService.this.tomJobIntentService = this;
        myHandler = new MyHandler(this);
        tomApplication = (TomApplication) getApplicationContext();
        /*获得本地广播实例*/
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //初始化websocket长连接
        initSocket();
        //开始定位，更新自己的位置
        freshMyLocation();
        //开始上传坐标
        handler_upload.post(task_upload);
        //开始询问是否有新订单
        handler_check.post(task_check);
    }

    @Override
    protected void onHandleWork(Intent intent) {

    }

    /**
     * The reply comes back as code 100 with the body. Failures use code 0, which MyHandler
     * ignores, so a failed poll just waits for the next round.
     */
    private void getOrderByNet() {
        String token = TomMao.getStorage(tomJobIntentService, "token");
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        TomHttp.post(myHandler, "checkorder", params, GET_NET_DATA_SUCCESS, 0);
    }

    //处理网络请求结果并发送本地广播
    private static class MyHandler extends Handler {
        /**
         * Weak reference, so a queued reply does not keep the service object reachable.
         */
        private final WeakReference<TomJobIntentService> mService;

        private MyHandler(TomJobIntentService jobIntentService) {
            mService = new WeakReference<>(jobIntentService);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                msg = new Message();
            }
            super.handleMessage(msg);
            TomJobIntentService jobIntentService = mService.get();
            //100 即 GET_NET_DATA_SUCCESS
            if (msg.what == 100) {
                try {
                    // Parsing, the interval update and the broadcast share one try. Malformed
                    // JSON, a missing 'error' field (getString gives null, so equals throws) or a
                    // missing data object ends handling with a stack trace and no broadcast.
                    JSONObject obj = JSONObject.parseObject(msg.obj.toString());
                    String error = obj.getString("error");
                    // For any error value other than '44', data.order_checkTime is required. It
                    // becomes the poll delay in milliseconds, because task_check passes it to
                    // postDelayed. With '44' the interval is left unchanged.
                    if (!error.equals("44")) {
                        JSONObject dataObj = obj.getJSONObject("data");
                        int checkTime = dataObj.getInteger("order_checkTime");
                        jobIntentService.tomApplication.setCheckTime(checkTime);
                    }
                    // The broadcast is sent for '44' too, carrying the whole reply re-serialized
                    // under 'orderData'.
                    Intent orderIntent = new Intent();
                    /*设置Action，广播的唯一标识*/
                    orderIntent.setAction("tomservice");
                    orderIntent.putExtra("orderData", obj.toJSONString());
                    jobIntentService.localBroadcastManager.sendBroadcast(orderIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private TomJobIntentService tomJobIntentService;
    private MyHandler myHandler;
    private TomApplication tomApplication;
    private LocalBroadcastManager localBroadcastManager;

    //从服务器获取数据
    private final int GET_NET_DATA_SUCCESS = 100;

    /**
     * The listener stores each usable fix under the current* keys, where task_upload reads
     * currentLat and currentLng.
     */
    private void freshMyLocation() {
        //声明AMapLocationClient类对象
        AMapLocationClient mLocationClient = new AMapLocationClient(tomJobIntentService);
        //声明AMapLocationClientOption对象
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationClient.setLocationListener(aMapLocation -> {
            if (aMapLocation == null) {
                return;
            }
            // Fixes with a non-zero error code or an empty city are dropped, so the stored values
            // stay at the last good fix.
            if (aMapLocation.getErrorCode() != 0) {
                return;
            }
            if (aMapLocation.getCity().equals("")) {
                return;
            }
            // Values are stored as text, and the + "" concatenation turns a null field, such as a
            // missing district, into the string 'null'.
            TomMao.setStorage(getApplicationContext(), "currentLng", aMapLocation.getLongitude() + "");
            TomMao.setStorage(getApplicationContext(), "currentLat", aMapLocation.getLatitude() + "");
            TomMao.setStorage(getApplicationContext(), "currentProvince", aMapLocation.getProvince() + "");
            TomMao.setStorage(getApplicationContext(), "currentCity", aMapLocation.getCity() + "");
            TomMao.setStorage(getApplicationContext(), "currentDistrict", aMapLocation.getDistrict() + "");
            TomMao.setStorage(getApplicationContext(), "currentCityCode", aMapLocation.getCityCode() + "");
            TomMao.setStorage(getApplicationContext(), "currentDistrictCode", aMapLocation.getAdCode() + "");
        });
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }

    private String TAG = "TomJobIntentService";
    private JWebSocketClient jWebSocketClient;
    private URI uri;
    private JWebSocketClientListener jWebSocketClientListener;

    private void initSocket() {
        //创建WebSocket连接，断开后10秒重连
        jWebSocketClientListener = new JWebSocketClientListener() {
            @Override
            public void onOpen() {
                Log.d(TAG, "onOpen: ");
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "onClosed: ");
                // The wait runs on its own thread so the callback returns at once. The token is
                // read again, so a token saved later takes effect. The new client reuses this
                // listener, so every later close schedules another reconnect.
                new Thread(() -> {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    jWebSocketClient = null;
                    uri = null;
                    String token = TomMao.getStorage(tomJobIntentService, "token");
                    uri = URI.create("wss://push.cabservice.example/ws/" + token);
                    jWebSocketClient = new JWebSocketClient(uri, jWebSocketClientListener);
                    jWebSocketClient.connect();
                }).start();
            }

            @Override
            public void onMessage(String message) {
                Log.d(TAG, "onMessage: " + message);
                // The pushed text is only logged, so receivers get the bare 'checkorder' action
                // with no extras.
                Intent orderIntent = new Intent();
                /*设置Action，广播的唯一标识*/
                orderIntent.setAction("checkorder");
                localBroadcastManager.sendBroadcast(orderIntent);
            }

            @Override
            public void onError() {
                Log.d(TAG, "onError: ");
            }
        };
        String token = TomMao.getStorage(tomJobIntentService, "token");
        uri = URI.create("wss://push.cabservice.example/ws/" + token);
        jWebSocketClient = new JWebSocketClient(uri, jWebSocketClientListener);
        jWebSocketClient.connect();
    }

    /**
     * Both result codes are 0, which MyHandler ignores, so upload outcomes are not observed.
     */
    private void uploadLocation(String lat, String lng) {
        String token = TomMao.getStorage(tomJobIntentService, "token");
        HashMap<String, Object> params = new HashMap<>();
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("token", token);
        TomHttp.post(myHandler, "uploadlocation", params, 0, 0);
    }

    //定时询问是否有新订单
    private Handler handler_check = new Handler();
    /**
     * Reposting before the request keeps the loop alive if getOrderByNet throws. The delay is
     * re-read each round, so an updated order_checkTime sets the delay scheduled in the following
     * round.
     */
    private Runnable task_check = new Runnable() {
        public void run() {
            handler_check.postDelayed(this, tomApplication.getCheckTime());
            getOrderByNet();
        }
    };

    //定时上传坐标
    private Handler handler_upload = new Handler();
    private Runnable task_upload = new Runnable() {
        public void run() {
            handler_upload.postDelayed(this, tomApplication.getUploadTime());
            //读取已保存的经纬度
            String lat = TomMao.getStorage(getApplicationContext(), "currentLat");
            String lng = TomMao.getStorage(getApplicationContext(), "currentLng");
            // getStorage returns an empty string for missing keys, so nothing is uploaded until
            // the first good fix is stored.
            if (!lat.equals("") && !lng.equals("")) {
                uploadLocation(lat, lng);
            }
        }
    };
}
