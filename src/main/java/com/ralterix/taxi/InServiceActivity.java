/*
 * Tracks an active ride order and swaps the fragment in myFrameLayout to match the order's state.
 * The order is fetched with a "checkorder" POST, sending the token and order number, on three
 * triggers: in onResume, every 8 seconds from a Runnable that re-posts itself, and whenever a
 * local "checkorder" broadcast arrives. Each reply reaches a static Handler, which stores it in
 * currentOrder and rebroadcasts the raw JSON locally under "data". It then calls checkOrder, which
 * reads the "error" field as the order state. onDestroy stops the polling and unregisters the
 * receiver.
 */
package com.ralterix.taxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.FragmentCarArrival;
import com.ralterix.taxi.tommao.FragmentOrderPay;
import com.ralterix.taxi.tommao.FragmentStartService;
import com.ralterix.taxi.tommao.FragmentWait;
import com.ralterix.taxi.tommao.FragmentWaitCar;
import com.ralterix.taxi.tommao.TomConstants;
import com.ralterix.taxi.tommao.TomHttp;
import com.ralterix.taxi.tommao.TomMao;
import com.ralterix.taxi.tommao.TomScreen;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class InServiceActivity extends AppCompatActivity {
    public InServiceActivity inServiceActivity;
    /**
     * Static, so it is shared across instances. checkOrder skips replacing the fragment when this
     * already names the target state ("wait", "waitcar" and so on); this class only reads it.
     */
    public static String currentFragment = "";
    /**
     * Replaced by each parsed reply and read by checkOrder.
     */
    public com.alibaba.fastjson.JSONObject currentOrder;
    /**
     * Decoded once in onCreate from drawables and kept in public fields.
     */
    public Bitmap startBitmap, endBitmap, carBitmap;
    /**
     * The failure code passed to TomHttp is 0, and the handler acts only on 100.
     */
    private final int GET_NET_DATA_SUCCESS = 100;
    /**
     * Read lazily from the launching intent's "orderno" extra on the first fetch, then reused.
     */
    private String orderno;
    public TomApplication tomApplication;
    private MyHandler myHandler;
    private BroadcastReceiver checkOrderReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // Together with the timer posted in onCreate, a fresh start issues two fetches close
        // together.
        getOrderByNet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inservice);
        inServiceActivity = this;
        myHandler = new MyHandler(InServiceActivity.this);
        tomApplication = (TomApplication) getApplication();
        startBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.startpoint);
        endBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.endpoint);
        carBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.carsmall);
        initScreen();
        //先获取网络订单状态 再开启定时器。
        handler_check.post(task_check);

        // Kept so that onDestroy can unregister it; until then each push fetches the order.
        LocalBroadcastManager.getInstance(InServiceActivity.this).registerReceiver(checkOrderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getOrderByNet();
            }
        }, new IntentFilter("checkorder"));
    }

    private Handler handler_check = new Handler();
    private Runnable task_check = new Runnable() {
        public void run() {
            getOrderByNet();
            // The 8000 ms delay is counted from when the request is sent, not from when its reply
            // arrives.
            handler_check.postDelayed(this, 8000);
        }
    };

    public void getOrderByNet() {
        if (orderno == null) {
            orderno = getIntent().getStringExtra("orderno");
        }
        // The token is sent as returned, even if it is absent.
        String token = TomMao.getStorage(inServiceActivity, "token");
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("orderno", orderno);
        TomHttp.post(myHandler, "checkorder", params, GET_NET_DATA_SUCCESS, 0);
    }

    /**
     * Order state comes from the reply's "error" field: 44 redirects to login, and each known
     * state replaces the fragment. commitAllowingStateLoss lets this run from the timer or a
     * broadcast after the activity's state has been saved.
     */
    private void checkOrder() {
        String status = currentOrder.getString("error");
        findViewById(R.id.loadingBox).setVisibility(View.GONE);
        if (status.equals("44")) {
            //未登录
            inServiceActivity.startActivity(new Intent(inServiceActivity, LoginActivity.class));
            inServiceActivity.finish();
            return;
        }
        if (status.equals(TomConstants.ORDER_SEARCHING)) {
            //待接单
            if (currentFragment.equals("wait")) {
                return;
            }
            FragmentWait fragment = new FragmentWait();
            this.getSupportFragmentManager().beginTransaction().replace(R.id.myFrameLayout, fragment,
                    fragment.getClass().getName()).commitAllowingStateLoss();
            return;
        }
        if (status.equals(TomConstants.ORDER_WAITCAR)) {
            //等待车辆
            if (currentFragment.equals("waitcar")) {
                return;
            }
            FragmentWaitCar fragment = new FragmentWaitCar();
            this.getSupportFragmentManager().beginTransaction().replace(R.id.myFrameLayout, fragment,
                    fragment.getClass().getName()).commitAllowingStateLoss();
            return;
        }
        if (status.equals(TomConstants.ORDER_DRIVERARRIVAL)) {
            //车已到达
            if (currentFragment.equals("cararrival")) {
                return;
            }
            FragmentCarArrival fragment = new FragmentCarArrival();
            this.getSupportFragmentManager().beginTransaction().replace(R.id.myFrameLayout, fragment,
                    fragment.getClass().getName()).commitAllowingStateLoss();
            return;
        }
        if (status.equals(TomConstants.ORDER_INSERVICE)) {
            //服务中
            if (currentFragment.equals("startservice")) {
                return;
            }
            FragmentStartService fragment = new FragmentStartService();
            this.getSupportFragmentManager().beginTransaction().replace(R.id.myFrameLayout, fragment,
                    fragment.getClass().getName()).commitAllowingStateLoss();
            return;
        }
        if (status.equals(TomConstants.ORDER_PAY)) {
            //待支付
            if (currentFragment.equals("orderpay")) {
                return;
            }
            FragmentOrderPay fragment = new FragmentOrderPay();
            this.getSupportFragmentManager().beginTransaction().replace(R.id.myFrameLayout, fragment,
                    fragment.getClass().getName()).commitAllowingStateLoss();
            return;
        }
        // findViewById returns null when a view is not in the current hierarchy, so each view is
        // checked before it is shown or hidden.
        if (status.equals(TomConstants.ORDER_NO)) {
            View paysuccesstips = findViewById(R.id.paysuccesstips);
            if (null != paysuccesstips) {
                findViewById(R.id.paysuccesstips).setVisibility(View.VISIBLE);
            }
            View payBox = findViewById(R.id.paybox);
            if (null != payBox) {
                findViewById(R.id.paybox).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback stops the self-reposting loop; unregistering pairs with the
        // registration made in onCreate.
        handler_check.removeCallbacks(task_check);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(checkOrderReceiver);
    }


    private static class MyHandler extends Handler {
        private final WeakReference<InServiceActivity> mActivity;

        private MyHandler(InServiceActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                msg = new Message();
            }
            InServiceActivity activityContext = mActivity.get();
            // The literal 100 equals GET_NET_DATA_SUCCESS.
            if (msg.what == 100) {
                try {
                    String json = msg.obj.toString();
                    activityContext.currentOrder = com.alibaba.fastjson.JSONObject.parseObject(json);
                    // Broadcast before checkOrder so that listeners receive the raw reply even if
                    // the fragment switch returns early.
                    Intent intent = new Intent("BROADCAST_ACTION_GET_INNERDATA");
                    intent.putExtra("data", json);
                    //发送本地广播
                    LocalBroadcastManager.getInstance(activityContext).sendBroadcast(intent);
                    activityContext.checkOrder();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initScreen() {
        TomScreen.setTransHeader(this);
        // Keeps the screen awake while the order is followed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
