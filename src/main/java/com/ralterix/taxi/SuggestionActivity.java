/*
 * Lets a signed-in user send a text suggestion or complaint to the server. Two toggle buttons set
 * suggestionType to 0 or 1 and recolour themselves, and the post button sends the token, the
 * trimmed content and the type through TomHttp with two message codes. MyHandler receives the
 * reply message, hides the loading box and acts on the JSON error field by opening the login
 * screen, showing a toast or showing the success panel.
 */
package com.ralterix.taxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.TomHttp;
import com.ralterix.taxi.tommao.TomMao;
import com.ralterix.taxi.tommao.TomScreen;

import java.util.HashMap;

public class SuggestionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Starts at 0; only the two toggle buttons change it, and it is sent unchanged in the type
     * field.
     */
    private int suggestionType=0;//suggestionType==1 投诉
    /**
     * Created in onCreate on the main thread, so with the no-argument Handler constructor its
     * messages are handled on the main thread and may update views.
     */
    private MyHandler myHandler;
    /**
     * Message what codes passed to TomHttp.post; the handler reads them back through its activity
     * reference to tell success from failure.
     */
    private final int POST_SUCCESS=100;
    private final int POST_FAIL=101;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        initScreen();
        initClick();
        myHandler=new MyHandler(this);

        //输入框获取焦点
        EditText editContent=(EditText)findViewById(R.id.edit_content);
        editContent.setFocusable(true);
        editContent.setFocusableInTouchMode(true);
        editContent.requestFocus();
        //自动弹出键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    private void initClick() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.chooseType0).setOnClickListener(this);
        findViewById(R.id.chooseType1).setOnClickListener(this);
        findViewById(R.id.postcontent).setOnClickListener(this);
    }
    private void initScreen() {
        TomScreen.setTransHeader(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TomScreen.setAndroidNativeLightStatusBar(this,false);
    }
    @Override
    public void onClick(View view) {
        // Back returns before the button views and colours are looked up, since it needs neither.
        switch (view.getId()){
            case R.id.back:
                finish();
                return;
            default:
                break;
        }

        TextView chooseType0=(TextView)findViewById(R.id.chooseType0);
        TextView chooseType1=(TextView)findViewById(R.id.chooseType1);

        int colorWhite=getResources().getColor(R.color.colorWhite);
        int colorGrayLight=getResources().getColor(R.color.colorGrayLight);
        int colorOrange=getResources().getColor(R.color.colorOrange);

        switch (view.getId()){
            case R.id.chooseType0:
                // The chosen button gets an orange background and white text, and the other is
                // reset to white with light grey text.
                suggestionType=0;
                chooseType0.setBackgroundColor(colorOrange);
                chooseType0.setTextColor(colorWhite);
                chooseType1.setBackgroundColor(colorWhite);
                chooseType1.setTextColor(colorGrayLight);
                break;
            case R.id.chooseType1:
                suggestionType=1;
                chooseType0.setBackgroundColor(colorWhite);
                chooseType0.setTextColor(colorGrayLight);
                chooseType1.setBackgroundColor(colorOrange);
                chooseType1.setTextColor(colorWhite);
                break;
            case R.id.postcontent:
                postSuggestion();
                break;
            default:
                break;
        }
    }

    private void postSuggestion() {
        String token=TomMao.getStorage(this,"token");
        EditText editContent=(EditText)findViewById(R.id.edit_content);
        String content=editContent.getText().toString().trim();
        // Blank or whitespace-only text only shows a toast; no request is sent and the loading box
        // stays hidden.
        if(content.equals("")){
            TomMao.toast(this,"请输入内容");
            return;
        }
        // The loading box stays up until MyHandler receives one of the two message codes.
        findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
        HashMap<String,Object> postData=new HashMap<>();
        postData.put("token",token);
        postData.put("content",content);
        postData.put("type",suggestionType);
        // For POST_SUCCESS, MyHandler expects the response body in msg.obj.
        TomHttp.post(myHandler,"suggestion",postData,POST_SUCCESS,POST_FAIL);
    }
    /**
     * Keeps the activity in a field so it can update the activity's views; both message codes hide
     * the loading box before anything else.
     */
    private static class MyHandler extends Handler {
        private SuggestionActivity suggestionActivity;
        private MyHandler(SuggestionActivity suggestionActivity) {
            this.suggestionActivity = suggestionActivity;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg==null){
                return;
            }
            suggestionActivity.findViewById(R.id.loadingBox).setVisibility(View.GONE);
            if(msg.what==suggestionActivity.POST_FAIL){
                TomMao.toastWrong(suggestionActivity);
            }
            if(msg.what==suggestionActivity.POST_SUCCESS){
                try {
                    // error is compared as a string: "44" opens login and closes this screen, "1"
                    // shows the server's msg text, and "0" replaces the form with the success
                    // panel; any other value leaves the form as it was. A body that fails to
                    // parse, or has no error field, ends in the catch and shows the generic error
                    // toast.
                    JSONObject json=JSONObject.parseObject(msg.obj.toString());
                    String error=json.getString("error");
                    if(error.equals("44")){
                        Intent currentIntent=new Intent(suggestionActivity,LoginActivity.class);
                        suggestionActivity.startActivity(currentIntent);
                        suggestionActivity.finish();
                    }
                    if(error.equals("1")){
                        String toastError=json.getString("msg");
                        TomMao.toast(suggestionActivity,toastError);
                    }
                    if(error.equals("0")){
                        suggestionActivity.findViewById(R.id.box_post).setVisibility(View.GONE);
                        suggestionActivity.findViewById(R.id.edit_content).setVisibility(View.GONE);
                        suggestionActivity.findViewById(R.id.box_top).setVisibility(View.GONE);
                        suggestionActivity.findViewById(R.id.box_success).setVisibility(View.VISIBLE);

                        //关闭键盘
                        InputMethodManager imm = (InputMethodManager) suggestionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // The keyboard was forced visible in onCreate, so it is hidden here
                            // once the form is gone.
                            imm.hideSoftInputFromWindow(suggestionActivity.getWindow().getDecorView().getWindowToken(), 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TomMao.toastWrong(suggestionActivity);
                }
            }
            return;
        }
    }
}
