/*
 * Fetches and shows one order's details. It takes the order number from the "orderNumber" extra
 * that opened the screen and posts it with the stored token to the "myorderdetail" endpoint.
 * MyHandler fills the place, price, time, number, car picture, driver and plate views from the
 * reply's data object. It also keeps the driver's mobile number in driverMobile for the call
 * button. Failures show the wrongBox, and tapping it sends the same request again.
 */
package com.ralterix.taxi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralterix.taxi.tommao.TomHttp;
import com.ralterix.taxi.tommao.TomScreen;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends AppCompatActivity implements View.OnClickListener {

     private MyHandler myHandler ;
     /**
      * Null until a reply with error "0" is parsed, and the call button does nothing while it is
      * null.
      */
     private String driverMobile ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Created before initData posts the request that replies to it.
        myHandler = new MyHandler(this) ;
        initScreen();
        initClick();
        initData();
    }

    private void initClick() {
        findViewById(R.id.back).setOnClickListener(this) ;
        findViewById(R.id.wrongBox).setOnClickListener(this) ;
        findViewById(R.id.call).setOnClickListener(this) ;
    }

    private void initScreen() {
        TomScreen.setTransHeader(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TomScreen.setAndroidNativeLightStatusBar(this, false);
    }

    @Override
    public void onClick(View view) {
        int id  =view.getId() ;
        if(id == R.id.back){
            finish();
        }
        if(id == R.id.wrongBox){
            // Repeats the whole request, reading the order number from the launching intent again.
            initData();
        }
        // Dials only once a detail reply has given the driver's number.
        if(id == R.id.call && driverMobile != null){
            //用intent启动拨打电话
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call
            // itself.
            intent.setData(Uri.parse("tel:"+ driverMobile));
            startActivity(intent);
        }
    }

    private void initData() {
        findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        Intent intent = getIntent() ;
        // Null if the screen was opened without this extra; it goes into the params as it is.
        String ordernumber  = intent.getStringExtra("orderNumber") ;
        SharedPreferences sharedPreferences = getSharedPreferences("shareData",MODE_PRIVATE);
        String token = sharedPreferences.getString("token", null) ;
        // A missing token is sent as an empty string.
        if(token == null){token = "" ;}

        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("ordernumber", ordernumber);
        // 100 marks a reply to parse and 101 a failed request, matching the branches in MyHandler.
        TomHttp.post(myHandler,"myorderdetail",params,100,101);
    }

    private static class MyHandler extends android.os.Handler {

        /**
         * Weak, so a reply that arrives after the activity is collected is dropped at the null
         * check.
         */
        private final WeakReference<OrderDetailActivity> mActivity;
        private MyHandler(OrderDetailActivity orderDetailActivity) {
            mActivity = new WeakReference<OrderDetailActivity>(orderDetailActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            OrderDetailActivity orderDetailActivity = mActivity.get();
            if (orderDetailActivity == null) {
                return;
            }

            // Hidden for either code before branching, so a retry from the error box shows it
            // again only while its own request is out.
            orderDetailActivity.findViewById(R.id.loadingBox).setVisibility(View.GONE);
            if (msg.what == 101) {
                // A failed request hides the details and shows only the error box.
                orderDetailActivity.findViewById(R.id.wrongBox).setVisibility(View.VISIBLE);
                orderDetailActivity.findViewById(R.id.myScrollView).setVisibility(View.GONE);
                return;
            }
            if (msg.what == 100) {
                JSONObject returnJson =null;
                try {
                    // Shown before parsing starts, so it stays visible when the error box appears
                    // below for an error code or bad JSON.
                    orderDetailActivity.findViewById(R.id.myScrollView).setVisibility(View.VISIBLE);
                    returnJson  = new JSONObject(msg.obj.toString());
                    String error  = returnJson.getString("error") ;
                    boolean isError = false ;
                    if(error.equals("0")){
                        orderDetailActivity.findViewById(R.id.wrongBox).setVisibility(View.GONE);
                        // All nine fields are read before any view is written. A missing key
                        // therefore throws JSONException and leaves every view with its earlier
                        // text.
                        JSONObject data = returnJson.getJSONObject("data");
                        String start_place = data.getString("startPlace");
                        String pay_time = data.getString("payTime");
                        String pay_price = data.getString("priceTotal");
                        String car_pic = data.getString("carPic");
                        String end_place = data.getString("endPlace");
                        String orderNumber = data.getString("orderNumber");
                        String driverName = data.getString("driverName");
                        String carNumber= data.getString("carNumber");
                        orderDetailActivity.driverMobile = data.getString("driverMobile");

                        TextView startPlace = (TextView) orderDetailActivity.findViewById(R.id.startPlace) ;
                        TextView endPlace = (TextView) orderDetailActivity.findViewById(R.id.endPlace) ;
                        TextView money = (TextView) orderDetailActivity.findViewById(R.id.money) ;
                        TextView payTime = (TextView) orderDetailActivity.findViewById(R.id.payTime) ;
                        TextView orderNumberBox = (TextView) orderDetailActivity.findViewById(R.id.orderNumber) ;
                        ImageView carPicBox = (ImageView) orderDetailActivity.findViewById(R.id.carPic) ;
                        TextView driverNameBox = (TextView) orderDetailActivity.findViewById(R.id.driverName) ;
                        TextView carNumberBox = (TextView) orderDetailActivity.findViewById(R.id.carNumber) ;

                        startPlace.setText(start_place);
                        endPlace.setText(end_place);
                        // For example, a priceTotal of "12.5" is shown as "¥ 12.5".
                        money.setText(String.format("¥ %s", pay_price));
                        payTime.setText(pay_time);
                        orderNumberBox.setText(orderNumber);
                        // Glide.with ties the image load to this activity, and the carPic string
                        // is given to it as the image source.
                        Glide.with(orderDetailActivity).load(car_pic ).into(carPicBox);
                        driverNameBox.setText(driverName);
                        carNumberBox.setText(carNumber);
                    }else{
                        isError = true ;
                    }
                    // Any code other than "0" shows the error box, which can be tapped to retry.
                    if(isError){
                        orderDetailActivity.findViewById(R.id.wrongBox).setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    orderDetailActivity.findViewById(R.id.wrongBox).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
