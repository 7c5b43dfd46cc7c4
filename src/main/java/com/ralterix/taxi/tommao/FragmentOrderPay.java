/*
 * Shows the current order's finished trip and lets the rider rate the driver and pay by WeChat or
 * Alipay. onStart fills the views from the order's "data" object, registers the WeChat API and
 * wires the click listeners. The rating and pay buttons then post requests through TomHttp,
 * passing the fragment's MyHandler and a pair of success and failure codes. MyHandler runs on the
 * main thread, hides the loading box and branches on those codes. A WeChat prepay reply becomes a
 * PayReq sent to WeChat, an Alipay reply goes to aliPay on a worker thread, and a successful
 * rating reply locks the stars. The pinfen and payType fields carry the user's choices between
 * these callbacks.
 */
package com.ralterix.taxi.tommao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ralterix.taxi.InServiceActivity;
import com.ralterix.taxi.LoginActivity;
import com.ralterix.taxi.R;

import java.util.HashMap;
import java.util.Map;

public class FragmentOrderPay extends Fragment {
    /**
     * Set in onStart from getActivity(). payOrder and pinfen read currentOrder through it, so both
     * rely on onStart having run while attached.
     */
    private InServiceActivity inServiceActivity;
    /**
     * Root view inflated in onCreateView. Every view lookup goes through it, MyHandler's included.
     */
    private View mapLayout;
    /**
     * Recreated on each onStart on the main thread. Every request hands it to TomHttp, and aliPay
     * posts its result to it from a worker thread.
     */
    private MyHandler myHandler;
    /**
     * These are message codes. Each request passes a success/fail pair to TomHttp, and MyHandler
     * compares msg.what with these fields. The values are distinct, so at most one branch matches
     * a message.
     */
    private final int PREPAY_SUCCESS = 100;
    private final int PREPAY_FAIL = 101;
    private final int PINFEN_SUCCESS = 200;
    private final int PINFEN_FAIL = 201;
    /**
     * msg.what for the result map that aliPay posts back from its worker thread.
     */
    private final int INIT_ALIPAY_SUCCESS = 300;
    private final int PREPAYALI_SUCCESS = 400;
    private final int PREPAYALI_FAIL = 401;
    private IWXAPI iwxapi;
    /**
     * null until a pay checkbox is clicked, then "wx", "ali", or "" when the clicked box was
     * unticked.
     */
    private String payType;
    /**
     * Chosen rating 1–5, with 0 meaning none. It is a field so onStart can redraw it after a
     * restart and the confirm button can refuse 0.
     */
    private int pinfen = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapLayout = inflater.inflate(R.layout.fragment_order_pay, null);
        return mapLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returning here while detached leaves myHandler and all listeners unset.
        inServiceActivity = (InServiceActivity) getActivity();
        if(inServiceActivity == null) return;
        // Static marker of the visible fragment. onDestroyView resets it to "".
        InServiceActivity.currentFragment = "orderpay";
        myHandler = new MyHandler(this);

        // Precondition: currentOrder holds a "data" object. Every displayed field and both
        // requests read from it.
        JSONObject orderData = inServiceActivity.currentOrder.getJSONObject("data");

        //司机姓名
        String driverName = orderData.getString("order_driverName");

        //车牌号
        String carNumber = orderData.getString("order_carNumber");

        //服务分数
        ((TextView)mapLayout.findViewById(R.id.driverName)).setText(String.format("%s %s", driverName, carNumber));
        String servicePoint = orderData.getString("order_driverServicePoint");
        // A missing or non-numeric value makes valueOf throw, and the catch only logs it, leaving
        // the star views as the layout defines them. Values outside 1–5 match no branch and change
        // nothing either.
        try {
            int point = Integer.valueOf(servicePoint);
            //五颗星分数。
            if(point == 1) {
                // Each branch shows point1..pointN and hides the rest. For example, point 3 shows
                // point1–point3 and hides point4 and point5.
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }
            if(point == 2) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }
            if(point == 3) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.GONE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }
            if(point == 4) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.GONE);
            }
            if(point == 5) {
                mapLayout.findViewById(R.id.point1).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point2).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point3).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point4).setVisibility(View.VISIBLE);
                mapLayout.findViewById(R.id.point5).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //起点
        String startPlace = orderData.getString("order_startPlace");
        ((TextView)mapLayout.findViewById(R.id.startPlaceFragmentWait)).setText(startPlace);

        //终点
        String endPlace = orderData.getString("order_endPlace");
        ((TextView)mapLayout.findViewById(R.id.endPlaceFragmentWait)).setText(endPlace);

        //价格
        String price = orderData.getString("order_priceTotal");
        ((TextView)mapLayout.findViewById(R.id.price)).setText(price);

        //车辆头像
        ImageView carPic = (ImageView) mapLayout.findViewById(R.id.carPic);
        String carPicPath = orderData.getString("order_carPic");
        // Loads the car picture from the path given in the order data. Glide fetches it in the
        // background and sets it on carPic when ready.
        Glide.with(getActivity()).load(carPicPath).into(carPic);

        //注册微信
        iwxapi = WXAPIFactory.createWXAPI(inServiceActivity, null);
        // Registration must be done before MyHandler calls iwxapi.sendReq for a WeChat prepay
        // reply.
        iwxapi.registerApp("YOUR_WX_APP_ID");

        // Listeners are attached again on every onStart. Since setOnClickListener keeps one
        // listener per view, earlier ones are replaced, not stacked.
        initClick();
        pinfenClick();
        //重新显示已选的评分
        if(pinfen > 0) {
            // A rating chosen before the fragment was stopped survives in the field, so its stars
            // are redrawn here.
            setPinfenUi(pinfen);
        }
    }

    /**
     * Wires the pay button, the back button and the two payment checkboxes, which together keep
     * payType in step with what is ticked.
     */
    private void initClick() {
        //立即支付按钮
        mapLayout.findViewById(R.id.payOrder).setOnClickListener(view -> {
            // payType stays null until one of the pay checkboxes is clicked, and is "" once the
            // clicked box is unchecked. Clicking pay without a method only shows a toast, so
            // payOrder never sees either.
            if(payType == null || payType.equals("")) {
                Toast.makeText(getContext(), "请选择支付方式", Toast.LENGTH_SHORT).show();
                return;
            }
            payOrder();
        });
        //返回按钮
        mapLayout.findViewById(R.id.back).setOnClickListener(view -> {
            if(getActivity() != null) {
                // Back finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        // Picking one payment method unchecks the other; unchecking a box leaves no method picked.
        mapLayout.findViewById(R.id.checkboxWx).setOnClickListener(view -> {
            // The click fires after the box has toggled, so isChecked is the new state. Ticking
            // sets "wx"; unticking clears payType to "".
            payType = ((CheckBox) view).isChecked() ? "wx" : "";
            ((CheckBox)mapLayout.findViewById(R.id.checkboxAli)).setChecked(false);
        });
        mapLayout.findViewById(R.id.checkboxAli).setOnClickListener(view -> {
            payType = ((CheckBox) view).isChecked() ? "ali" : "";

            ((CheckBox)mapLayout.findViewById(R.id.checkboxWx)).setChecked(false);
        });
    }

    /**
     * Each star slot has two views, pinfenN and pinfenN_1, and setPinfenUi shows exactly one of
     * them. Both get the same listener, so tapping either view in slot N sets the rating to N
     * before the confirm button sends it.
     */
    private void pinfenClick() {
        //评分。
        mapLayout.findViewById(R.id.pinfen1).setOnClickListener(view -> {
            pinfen = 1;
            setPinfenUi(pinfen);
        });
        mapLayout.findViewById(R.id.pinfen2).setOnClickListener(view -> {
            pinfen = 2;
            setPinfenUi(pinfen);
        });
        mapLayout.findViewById(R.id.pinfen3).setOnClickListener(view -> {
            pinfen = 3;
            setPinfenUi(pinfen);
        });
        mapLayout.findViewById(R.id.pinfen4).setOnClickListener(view -> {
            pinfen = 4;
            setPinfenUi(pinfen);
        });
        mapLayout.findViewById(R.id.pinfen5).setOnClickListener(view -> {
            pinfen = 5;
            setPinfenUi(pinfen);
        });

        mapLayout.findViewById(R.id.pinfen1_1).setOnClickListener(view -> {
            pinfen = 1;
            setPinfenUi(pinfen);
        });
        mapLayout.findViewById(R.id.pinfen2_1).setOnClickListener(view -> {
            pinfen = 2;
            setPinfenUi(pinfen);
        });
        mapLayout.findViewById(R.id.pinfen3_1).setOnClickListener(view -> {
            pinfen = 3;
            setPinfenUi(pinfen);
        });
        mapLayout.findViewById(R.id.pinfen4_1).setOnClickListener(view -> {
            pinfen = 4;
            setPinfenUi(pinfen);
        });
        mapLayout.findViewById(R.id.pinfen5_1).setOnClickListener(view -> {
            pinfen = 5;
            setPinfenUi(pinfen);
        });
        //确定评分按钮
        mapLayout.findViewById(R.id.pingfen_button).setOnClickListener(view -> {
            // Zero means no star was tapped yet, so no request is sent.
            if(pinfen == 0) {
                Toast.makeText(getActivity(), "请选择评分", Toast.LENGTH_SHORT).show();
                return;
            }
            pinfen();
        });
    }

    //按分数切换每颗星的空心/实心显示。
    private void setPinfenUi(int pinfen) {
        // For rating k, pinfen1..pinfenk are hidden and their _1 twins shown, while higher slots
        // show pinfenN and hide the twin. For example, k=3 hides pinfen1–3 and shows
        // pinfen1_1–3_1, while pinfen4 and pinfen5 stay shown with pinfen4_1 and pinfen5_1 hidden.
        // Values outside 1–5 change nothing.
        if(pinfen == 1) {
            mapLayout.findViewById(R.id.pinfen1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen2).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen3).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen4).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen5).setVisibility(View.VISIBLE);

            mapLayout.findViewById(R.id.pinfen1_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen2_1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen3_1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen4_1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen5_1).setVisibility(View.GONE);
        }
        if(pinfen == 2) {
            mapLayout.findViewById(R.id.pinfen1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen2).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen3).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen4).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen5).setVisibility(View.VISIBLE);

            mapLayout.findViewById(R.id.pinfen1_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen2_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen3_1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen4_1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen5_1).setVisibility(View.GONE);
        }
        if(pinfen == 3) {
            mapLayout.findViewById(R.id.pinfen1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen2).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen3).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen4).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen5).setVisibility(View.VISIBLE);

            mapLayout.findViewById(R.id.pinfen1_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen2_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen3_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen4_1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen5_1).setVisibility(View.GONE);
        }
        if(pinfen == 4) {
            mapLayout.findViewById(R.id.pinfen1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen2).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen3).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen4).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen5).setVisibility(View.VISIBLE);

            mapLayout.findViewById(R.id.pinfen1_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen2_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen3_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen4_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen5_1).setVisibility(View.GONE);
        }
        if(pinfen == 5) {
            mapLayout.findViewById(R.id.pinfen1).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen2).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen3).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen4).setVisibility(View.GONE);
            mapLayout.findViewById(R.id.pinfen5).setVisibility(View.GONE);

            mapLayout.findViewById(R.id.pinfen1_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen2_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen3_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen4_1).setVisibility(View.VISIBLE);
            mapLayout.findViewById(R.id.pinfen5_1).setVisibility(View.VISIBLE);
        }
    }

    //评分
    private void pinfen() {
        // Sends the chosen rating with the order number and the stored token. The loading box
        // shown here is hidden again by MyHandler when any reply arrives.
        int point = this.pinfen;
        String token = TomMao.getStorage(getContext(), "token");
        mapLayout.findViewById(R.id.loadingBoxPay).setVisibility(View.VISIBLE);
        String orderNo = inServiceActivity.currentOrder.getJSONObject("data").getString("order_number");
        HashMap<String, Object> map = new HashMap<>();
        map.put("orderno", orderNo);
        map.put("token", token);
        map.put("point", point);
        // MyHandler.handleMessage matches the reply against PINFEN_SUCCESS or PINFEN_FAIL.
        TomHttp.post(myHandler, "pinfen", map, PINFEN_SUCCESS, PINFEN_FAIL);
    }

    /**
     * Asks the server for payment parameters for this order. Only the order number is sent, with
     * no token.
     */
    private void payOrder() {
        mapLayout.findViewById(R.id.loadingBoxPay).setVisibility(View.VISIBLE);
        String orderNo = inServiceActivity.currentOrder.getJSONObject("data").getString("order_number");
        HashMap<String, Object> map = new HashMap<>();
        map.put("orderno", orderNo);

        // Only "ali" selects Alipay. Any other payType reaching here goes to WeChat, and initClick
        // only ever sets "wx" besides "ali" and "".
        if(payType.equals("ali")) {
            TomHttp.post(myHandler, "alipay", map, PREPAYALI_SUCCESS, PREPAYALI_FAIL);
        } else {
            TomHttp.post(myHandler, "wxpayapp", map, PREPAY_SUCCESS, PREPAY_FAIL);
        }

    }

    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread. The second
     * argument asks the SDK to show its loading UI. The result map is posted to myHandler as
     * msg.obj under INIT_ALIPAY_SUCCESS.
     */
    private void aliPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(inServiceActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = INIT_ALIPAY_SUCCESS;
                msg.obj = result;

                myHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the marker set in onStart, so the activity no longer treats this fragment as
        // current.
        InServiceActivity.currentFragment = "";
    }

    /**
     * Static nested handler holding the fragment directly. Replies from TomHttp and the Alipay
     * result from aliPay are dispatched here on the main thread.
     */
    private static class MyHandler extends Handler {
        private FragmentOrderPay fragmentOrderPay;

        private MyHandler(FragmentOrderPay fragmentOrderPay) {
            this.fragmentOrderPay = fragmentOrderPay;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg == null)  return;
            // This is the guard before views are touched. A message can arrive after the screen is
            // left, so when the fragment has no activity or loadingBoxPay cannot be found the
            // message is dropped. Every accepted message hides the loading box first, whatever its
            // type.
            if(fragmentOrderPay.getActivity() == null || fragmentOrderPay.mapLayout.findViewById(R.id.loadingBoxPay) == null) return;
            fragmentOrderPay.mapLayout.findViewById(R.id.loadingBoxPay).setVisibility(View.GONE);

            // These branches are separate ifs, but msg.what equals at most one of the codes.
            if(msg.what == fragmentOrderPay.PREPAY_FAIL) {
                Toast.makeText(fragmentOrderPay.getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
            if(msg.what == fragmentOrderPay.PREPAY_SUCCESS) {
                try {
                    // Reads the WeChat prepay fields from the reply. A null obj or unparsable text
                    // lands in the catch and shows the network toast. fastjson's getString returns
                    // null for an absent key, so a reply missing some fields is still sent with
                    // nulls.
                    JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());

                    PayReq request = new PayReq();
                    request.appId = jsonObject.getString("appid");
                    request.partnerId = jsonObject.getString("partnerid");
                    request.prepayId= jsonObject.getString("prepayid");
                    request.nonceStr= jsonObject.getString("noncestr");
                    request.timeStamp= jsonObject.getString("timestamp");
                    request.packageValue = jsonObject.getString("package");
                    request.sign= jsonObject.getString("sign");

                    // Hands the signed request to the WeChat app through the API registered in
                    // onStart.
                    fragmentOrderPay.iwxapi.sendReq(request);
                } catch (Exception e) {
                    Toast.makeText(fragmentOrderPay.getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }

            if(msg.what == fragmentOrderPay.PINFEN_SUCCESS) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
                    // A reply without an "error" key gives null here. The equals call below then
                    // throws into the catch, which shows the network toast.
                    String error = jsonObject.getString("error");
                    // Code "44" opens LoginActivity and finishes the host activity. The activity
                    // is fetched and null-checked before both calls.
                    if(error.equals("44")) {
                        Activity activity = fragmentOrderPay.getActivity();
                        if(activity != null) {
                            fragmentOrderPay.startActivity(new Intent(fragmentOrderPay.getActivity(), LoginActivity.class));
                            activity.finish();
                        }
                    }
                    // Code "1" shows the server's own msg text.
                    if(error.equals("1")) {
                        String msgString = jsonObject.getString("msg");
                        Toast.makeText(fragmentOrderPay.getActivity(), msgString, Toast.LENGTH_SHORT).show();
                    }
                    // Code "0" locks the rating: the success text is set, the confirm button is
                    // hidden, and all ten star views lose their listeners, so the shown stars can
                    // no longer change. Other codes do nothing beyond hiding the loading box.
                    if(error.equals("0")) {
                        TomMao.setText(fragmentOrderPay.mapLayout.findViewById(R.id.success_text), "评价成功");
                        fragmentOrderPay.mapLayout.findViewById(R.id.pingfen_button).setVisibility(View.GONE);
                        fragmentOrderPay.mapLayout.findViewById(R.id.pinfen1).setOnClickListener(null);
                        fragmentOrderPay.mapLayout.findViewById(R.id.pinfen2).setOnClickListener(null);
                        fragmentOrderPay.mapLayout.findViewById(R.id.pinfen3).setOnClickListener(null);
                        fragmentOrderPay.mapLayout.findViewById(R.id.pinfen4).setOnClickListener(null);
                        fragmentOrderPay.mapLayout.findViewById(R.id.pinfen5).setOnClickListener(null);
                        fragmentOrderPay.mapLayout.findViewById(R.id.pinfen1_1).setOnClickListener(null);
                        fragmentOrderPay.mapLayout.findViewById(R.id.pinfen2_1).setOnClickListener(null);
                        fragmentOrderPay.mapLayout.findViewById(R.id.pinfen3_1).setOnClickListener(null);
                        fragmentOrderPay.mapLayout.findViewById(R.id.pinfen4_1).setOnClickListener(null);
                        fragmentOrderPay.mapLayout.findViewById(R.id.pinfen5_1).setOnClickListener(null);
                    }
                } catch (Exception e) {
                    Toast.makeText(fragmentOrderPay.getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }

            if(msg.what == fragmentOrderPay.PINFEN_FAIL) {
                Toast.makeText(fragmentOrderPay.getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }

            //支付宝
            if(msg.what == fragmentOrderPay.PREPAYALI_FAIL) {
                Toast.makeText(fragmentOrderPay.getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
            if(msg.what == fragmentOrderPay.PREPAYALI_SUCCESS) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
                    String error = jsonObject.getString("error");
                    if(error.equals("44")) {
                        Activity activity = fragmentOrderPay.getActivity();
                        if(activity != null) {
                            fragmentOrderPay.startActivity(new Intent(fragmentOrderPay.getActivity(), LoginActivity.class));
                            activity.finish();
                        }
                    }
                    if(error.equals("1")) {
                        String errorMessage = jsonObject.getString("msg");
                        Toast.makeText(fragmentOrderPay.getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    // Errors are handled as for the rating reply. Here, though, any code other
                    // than "44" or "1" counts as success, not only "0", and a missing code still
                    // throws into the catch.
                    if(!error.equals("44") && !error.equals("1")) {
                        // On success the msg field holds the order string, which is passed
                        // unchanged to aliPay and from there to PayTask.payV2.
                        String data = jsonObject.getString("msg");

                        //调用支付宝api。
                        fragmentOrderPay.aliPay(data);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(fragmentOrderPay.getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
