/*
 * Shows the user's current booked order and lets them refresh it, cancel it or leave the screen.
 * Each request is a TomHttp POST carrying the stored token. The reply comes back to a static
 * Handler as a message whose what code picks the branch. A load reply fills the driver, car,
 * place, time and status views, and a successful cancel reply closes the screen. Both requests
 * show the loading overlay first, and every message that reaches a live activity hides it again.
 */
package com.ralterix.taxi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ralterix.taxi.tommao.TomHttp;
import com.ralterix.taxi.tommao.TomScreen;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppOrderDetailActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to this in onCreate and passed to the handler, which only keeps a weak reference to it.
     */
    private AppOrderDetailActivity appOrderDetailActivity;
    private MyHandler myHandler;
    /**
     * The two pairs of codes (100/101 for loading, 200/201 for cancelling) are handed to
     * TomHttp.post and compared against msg.what, so one handler can serve both requests.
     */
    private final int LOAD_SUCCESS = 100;
    private final int LOAD_FAIL = 101;
    private final int CANCEL_SUCCESS = 200;
    private final int CANCEL_FAIL = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_order_detail);
        TomScreen.setTransHeader(this);
        appOrderDetailActivity = this;
        // Must exist before initData runs, because initData passes it to the POST as the reply
        // target.
        myHandler = new MyHandler(appOrderDetailActivity);
        initClick();
        initData();
    }

    private void initClick() {
        findViewById(R.id.fresh).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    /**
     * A missing token is sent as an empty string rather than null; a reply with error 44 then
     * sends the user to LoginActivity.
     */
    private void initData() {
        HashMap<String, Object> params = new HashMap<>();
        SharedPreferences sharedPreferences = getSharedPreferences("shareData", MODE_PRIVATE); // 实例化
        String token = sharedPreferences.getString("token", null);
        params.put("token", token == null ? "" : token);

        // The handler hides this overlay before it looks at the reply code, so success and failure
        // both clear it.
        findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        TomHttp.post(myHandler, "checkorderapp", params, LOAD_SUCCESS, LOAD_FAIL);
    }

    /**
     * Same token handling as initData, but it uses a different endpoint and the cancel pair of
     * reply codes.
     */
    private void cancelOrder() {
        HashMap<String, Object> params = new HashMap<>();
        SharedPreferences sharedPreferences = getSharedPreferences("shareData", MODE_PRIVATE); // 实例化
        String token = sharedPreferences.getString("token", null);
        params.put("token", token == null ? "" : token);
        findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        TomHttp.post(myHandler, "cancelorderapp", params, CANCEL_SUCCESS, CANCEL_FAIL);
    }

    @Override
    public void onClick(View view) {
        // The ids are distinct, so at most one of these branches runs per click.
        int viewId = view.getId();
        if (viewId == R.id.fresh) {
            initData();
        }
        if (viewId == R.id.cancel) {
            cancelOrder();
        }
        if (viewId == R.id.back) {
            finish();
        }
    }

    /**
     * Static, holding the activity only weakly, so queued replies do not keep a closed activity
     * alive; replies that arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<AppOrderDetailActivity> mActivity;

        private MyHandler(AppOrderDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            AppOrderDetailActivity activityContext = mActivity.get();
            if (activityContext == null) {
                return;
            }
            activityContext.findViewById(R.id.loadingBox).setVisibility(View.GONE);
            if (msg.what == activityContext.LOAD_FAIL) {
                Toast.makeText(activityContext, "请检查网络", Toast.LENGTH_SHORT).show();
                return;
            }
            if (msg.what == activityContext.LOAD_SUCCESS) {
                try {
                    JSONObject root = new JSONObject(msg.obj.toString());
                    // Error "0" means success; any other value shows the server's msg text, and
                    // "44" also opens the login screen.
                    String error = root.getString("error");
                    if (error.equals("44")) {
                        //未登录
                        activityContext.startActivity(new Intent(activityContext, LoginActivity.class));
                        activityContext.finish();
                    }
                    if (!error.equals("0")) {
                        String err_txt = root.getString("msg");
                        Toast.makeText(activityContext, err_txt, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.d("tom", "handleMessage: " + root);

                    JSONObject data = root.getJSONObject("data");
                    String endPlace = data.getString("endPlace");
                    String startPlace = data.getString("startPlace");
                    String appTime = data.getString("appTime");
                    String status = data.getString("status");
                    String driverName = data.getString("driverName");
                    String driverMobile = data.getString("driverMobile");
                    String carPhoto = data.getString("carPhoto");
                    String carNumber = data.getString("carNumber");
                    String carLevel = data.getString("carLevel");
                    // statusCode 0 shows only cancel, 1 or 2 show cancel and the driver box, and 3
                    // or more show only the driver box.
                    int statusCode = data.getInt("statusCode");
                    if (statusCode < 3)
                        activityContext.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                    if (statusCode > 0)
                        activityContext.findViewById(R.id.driverbox).setVisibility(View.VISIBLE);

                    ((TextView) activityContext.findViewById(R.id.driverName)).setText(String.format("%s【%s】", driverName, carLevel));
                    ((TextView) activityContext.findViewById(R.id.carNumber)).setText(carNumber);

                    ((TextView) activityContext.findViewById(R.id.startTimebox)).setText(appTime);
                    ((TextView) activityContext.findViewById(R.id.endPlace)).setText(endPlace);
                    ((TextView) activityContext.findViewById(R.id.startPlace)).setText(startPlace);
                    ((TextView) activityContext.findViewById(R.id.status)).setText(status);
                    // Glide fetches carPhoto as an image source and puts it into carPic.
                    Glide.with(activityContext).load(carPhoto).into(((ImageView) activityContext.findViewById(R.id.carPic)));
                    // Re-bound on each successful load, so the dial button uses the mobile number
                    // from the latest reply; ACTION_DIAL opens the dialer with the number filled
                    // in but does not place the call.
                    activityContext.findViewById(R.id.call).setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + driverMobile));
                        activityContext.startActivity(intent);
                    });
                } catch (JSONException e) {
                    Toast.makeText(activityContext, "请检查网络", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            // Parsed with the same error rules as a load; on "0" the user sees a confirmation and
            // the screen closes.
            if (msg.what == activityContext.CANCEL_SUCCESS) {
                try {
                    final JSONObject root = new JSONObject((msg.obj.toString()));
                    final String error = root.getString("error");
                    if (error.equals("44")) {
                        //未登录
                        activityContext.startActivity(new Intent(activityContext, LoginActivity.class));
                        activityContext.finish();
                    }
                    if (!error.equals("0")) {
                        final String err_txt = root.getString("msg");
                        Toast.makeText(activityContext, err_txt, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(activityContext, "取消成功", Toast.LENGTH_SHORT).show();
                    activityContext.finish();
                } catch (JSONException e) {
                    Toast.makeText(activityContext, "请检查网络", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            // A failed cancel request only shows the network toast and leaves the screen open.
            if (msg.what == activityContext.CANCEL_FAIL) {
                Toast.makeText(activityContext, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
