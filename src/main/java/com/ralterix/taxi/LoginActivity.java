/*
 * Logs a user in with a phone number and a six-digit SMS code. The two input watchers and the
 * button click share checkMobile and checkCaptcha to show inline tips. Valid input leads to
 * getCaptcha or login, which show the loading box and post through TomHttp with a pair of message
 * codes. MyHandler receives the reply, hides the loading box and branches on the code. A captcha
 * success stores the server's countdown in restTime and runs a CountDownTimer that blocks new
 * requests. A login success saves the token, marks any cached order as ORDER_NO and moves to
 * MainActivity.
 */
package com.ralterix.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.TomConstants;
import com.ralterix.taxi.tommao.TomHttp;
import com.ralterix.taxi.tommao.TomScreen;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Passed to every TomHttp call as the reply target, so it must exist before any request is
     * sent.
     */
    private MyHandler myHandler;
    /**
     * Seconds left before another code may be requested; zero allows a request. It is set from the
     * server reply, decremented on each tick and forced back to zero when the timer finishes.
     */
    int restTime=0;
    private CountDownTimer countDownTimer;

    /**
     * These codes are handed to TomHttp and compared in MyHandler.handleMessage, so all four
     * values must stay distinct.
     */
    private final int LOGIN_SUCCESS=100;
    private final int LOGIN_FAIL=101;

    private final int GET_CAPTCHA_SUCCESS=200;
    private final int GET_CAPTCHA_FAIL=201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        myHandler=new MyHandler(this);

        initScreen();
        findViewById(R.id.textViewGetCaptcha).setOnClickListener(this);
        findViewById(R.id.textViewLogin).setOnClickListener(this);

        //手机号输入 change
        ((EditText)findViewById(R.id.editTextMobile)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                TextView textViewTipsMobile=(TextView) findViewById(R.id.textViewTipsMobile);
                // Re-checked after every edit, so the tip always reflects the current text.
                if(checkMobile()){
                    textViewTipsMobile.setText("");
                }else{
                    textViewTipsMobile.setText("请输入正确手机号码");
                }

            }
        });

        //验证码输入 change
        ((EditText)findViewById(R.id.editTextCaptcha)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                TextView textViewTipsCaptcha=(TextView) findViewById(R.id.textViewTipsCaptcha);
                // Same pattern as the mobile field: the tip clears as soon as exactly six
                // characters are present.
                if(checkCaptcha()){
                    textViewTipsCaptcha.setText("");
                }else{
                    textViewTipsCaptcha.setText("请输入6位验证码");
                }

            }
        });

        //注册协议点击
        findViewById(R.id.zcxy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LoginActivity.this,WebviewActivity.class);
                intent.putExtra("url","https://pages.ride.example/zcxy.html");
                startActivity(intent);
            }
        });
        findViewById(R.id.yszc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LoginActivity.this,WebviewActivity.class);
                intent.putExtra("url","https://pages.ride.example/ystl.html");
                startActivity(intent);
            }
        });
    }

    //检查手机号码
    private boolean checkMobile(){
        EditText editTextMobile=(EditText)findViewById(R.id.editTextMobile);
        // Pattern.matches needs the whole text to match: a 1, then a digit from 3 to 9, then eight
        // digits, 11 in all. For example, 13812345678 passes, while 12812345678 and a 12-digit
        // number fail.
        String      regExp="^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$";
        if(Pattern.matches(regExp, editTextMobile.getText())){
            return true;
        }else{
            return false;
        }
    }
    //检查验证码
    private boolean checkCaptcha(){
        EditText editTextCaptcha=(EditText)findViewById(R.id.editTextCaptcha);
        String captcha=String.valueOf(editTextCaptcha.getText());
        // Only the length is checked: "12345" fails and "abcdef" passes.
        if(captcha.length()==6){
            return true;
        }else{
            return false;
        }
    }
    @Override
    public void onClick(View v) {
        //点击登陆按钮
        TextView textViewTipsMobile=(TextView) findViewById(R.id.textViewTipsMobile);
        TextView textViewTipsCaptcha=(TextView) findViewById(R.id.textViewTipsCaptcha);
        int id=v.getId();
        // Both tips are refreshed before deciding, so the user sees every problem from a single
        // press.
        if(id==R.id.textViewLogin){
            if(checkMobile()){
                textViewTipsMobile.setText("");
            }else{
                textViewTipsMobile.setText("请输入正确手机号码");
            }

            if(checkCaptcha()){
                textViewTipsCaptcha.setText("");
            }else{
                textViewTipsCaptcha.setText("请输入6位验证码");
            }

            // The request is sent only when both checks pass; otherwise the tips set above are the
            // only feedback.
            if(checkCaptcha()&&checkMobile()){
                login();
            }
        }

        //获取验证码
        if(id==R.id.textViewGetCaptcha){
            // While the countdown runs (restTime > 0) no other code is requested. A code is
            // requested only for a valid number; the captcha tip is cleared so only the mobile
            // error shows.
            if(restTime>0){
                return;
            }
            if(!checkMobile()){
                textViewTipsMobile.setText("请输入正确手机号码");
                textViewTipsCaptcha.setText("");
                return ;
            }
            textViewTipsMobile.setText("");
            getCaptcha();
        }
    }

    //登陆
    private void login(){
        EditText editTextMobile=(EditText)findViewById(R.id.editTextMobile);
        EditText editTextCaptcha=(EditText)findViewById(R.id.editTextCaptcha);
        String mobile= String.valueOf(editTextMobile.getText());
        String captcha= String.valueOf(editTextCaptcha.getText());
        HashMap<String,Object> param=new HashMap<>();
        param.put("mobile",mobile);
        param.put("captcha",captcha);
        // The loading box stays visible until MyHandler hides it, which it does for any reply
        // code.
        findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        // The reply arrives in MyHandler as LOGIN_SUCCESS with the response body in msg.obj, or as
        // LOGIN_FAIL.
        TomHttp.post(myHandler,"login",param,LOGIN_SUCCESS,LOGIN_FAIL);
    }
    //获取验证码
    private void getCaptcha(){
        EditText editTextMobile=(EditText)findViewById(R.id.editTextMobile);
        EditText editTextCaptcha=(EditText)findViewById(R.id.editTextCaptcha);
        String mobile= String.valueOf(editTextMobile.getText());
        String captcha= String.valueOf(editTextCaptcha.getText());
        HashMap<String,Object> param=new HashMap<>();
        param.put("mobile",mobile);
        param.put("captcha",captcha);
        findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        // Same request shape as login, including whatever the captcha field holds; the reply
        // arrives as GET_CAPTCHA_SUCCESS or GET_CAPTCHA_FAIL.
        TomHttp.post(myHandler,"getcaptcha",param,GET_CAPTCHA_SUCCESS,GET_CAPTCHA_FAIL);
    }

    /**
     * Static and holding only a weak reference, so a pending reply does not keep a finished
     * activity alive. A reply that arrives after the activity has been collected is dropped.
     */
    static class MyHandler extends Handler{
        private final WeakReference<LoginActivity> mActivity;
        private MyHandler(LoginActivity activity){
            mActivity=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg==null){
                return;
            }
            LoginActivity activity=mActivity.get();
            if(activity==null){
                return;
            }

            // Hidden before branching, so every reply code ends the loading state.
            activity.findViewById(R.id.loadingBox).setVisibility(View.GONE);
            TextView textViewTipsLogin=(TextView) activity.findViewById(R.id.textViewTipsLogin);

            if(msg.what==activity.LOGIN_FAIL){
                textViewTipsLogin.setText("登录失败，请检查网络");
                return;
            }
            if(msg.what==activity.GET_CAPTCHA_FAIL){
                textViewTipsLogin.setText("发送短信失败，请检查网络");
                return;
            }
            if(msg.what==activity.LOGIN_SUCCESS){
                try{
                    // The body is JSON with "error" and "msg". "1" shows msg as the tip, and "0"
                    // treats msg as the session token. Any other value leaves the screen
                    // unchanged. A parse failure or a missing "error" falls into the catch below.
                    JSONObject returnJson= JSONObject.parseObject(msg.obj.toString());
                    String error=returnJson.getString("error");
                    String desc=returnJson.getString("msg");
                    if(error.equals("1")){
                        textViewTipsLogin.setText(desc);
                    }
                    if(error.equals("0")){
                        textViewTipsLogin.setText("");
                        // Stored under "token" in "shareData", the same key MainActivity clears on
                        // logout.
                        activity.getSharedPreferences("shareData",MODE_PRIVATE).edit().putString("token",desc).apply();
                       TomApplication myapp =((TomApplication)activity.getApplicationContext());
                        JSONObject orderjs= myapp.getCurrentOrder();
                        if(orderjs!=null){
                            // Any order cached in TomApplication gets ORDER_NO as its status, the
                            // value MainActivity.checkOrder treats as no running order.
                            orderjs.put("error",TomConstants.ORDER_NO);
                            myapp.setCurrentOrder(orderjs);
                        }

                        activity.startActivity(new Intent(activity,MainActivity.class));
                        // Finishing removes the login screen, so Back from MainActivity does not
                        // return here.
                        activity.finish();
                    }
                }catch (Exception ex){
                    textViewTipsLogin.setText("登录失败，请检查网络");
                }



                return;
            }
            //获取验证码
            if(msg.what==activity.GET_CAPTCHA_SUCCESS){

                try{
                    JSONObject returnJson= JSONObject.parseObject(msg.obj.toString());
                    String error=returnJson.getString("error");
                    String desc=returnJson.getString("msg");
                    // Anything other than "1" counts as success, and msg must hold the countdown
                    // in seconds. For example, "60" sets restTime to 60; a non-numeric msg throws
                    // and reaches the catch.
                    if(error.equals("1")){
                        textViewTipsLogin.setText(desc);
                        return;
                    }else{
                        //发送验证码成功 
                        activity.restTime=Integer.valueOf(desc);
                        textViewTipsLogin.setText("");

                        //启动定时器
                        Thread thread = new Thread() {
                            public void run() {
                                Handler handler = new Handler(Looper.getMainLooper());
                                // The timer runs restTime×1000 ms in one-second steps, and the
                                // label shows millisUntilFinished/1000. Each tick lowers restTime,
                                // which stays above zero while counting, so onClick keeps refusing
                                // new requests. The instance is kept in countDownTimer so
                                // onDestroy can cancel it.
                                handler.post(() -> activity.countDownTimer = new CountDownTimer(activity.restTime * 1000, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                        String txtPreTime = millisUntilFinished / 1000 + "秒后可重新获取";
                                        activity.restTime--;
                                        TextView textViewGetCaptcha=(TextView) activity.findViewById(R.id.textViewGetCaptcha);
                                        textViewGetCaptcha.setText(txtPreTime);
                                        textViewGetCaptcha.setBackgroundColor(activity.getResources().getColor(R.color.colorGrayLight));

                                    }

                                    public void onFinish() {
                                        // Reset to exactly zero so the next click can request a
                                        // code, however the per-tick decrements have drifted.
                                        activity.restTime=0;
                                        TextView textViewGetCaptcha=(TextView) activity.findViewById(R.id.textViewGetCaptcha);
                                        textViewGetCaptcha.setText("重新获取");
                                    }
                                }.start());
                            }
                        };
                        thread.run();
                    }
                }catch (Exception ex){
                    // Covers unparsable bodies and non-numeric countdown values.
                    textViewTipsLogin.setText("请检网络");
                }
            }
        }
    }


    //全屏透明处理
    private void initScreen(){
        TomScreen.setTransHeader(this);
        // Keeps the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null until a code has been sent. Cancelling stops ticks from touching this activity's
        // views after it is destroyed.
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
    }
}
