/*
 * Loads the signed-in user's nickname into an edit box when the screen opens, and posts an edited
 * nickname back. Both are TomHttp requests that carry the stored token. Each request shows the
 * tomloading overlay and names two message codes: 100/101 for the load and 200/201 for the save.
 * MyHandler hides the overlay on any message and then branches on the code. A reply whose error is
 * "44" opens LoginActivity and closes this screen, and a successful save also closes it.
 */
package com.ralterix.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.TomHttp;
import com.ralterix.taxi.tommao.TomMao;
import com.ralterix.taxi.tommao.TomScreen;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class NickNameActivity extends AppCompatActivity {


    private NickNameActivity nickNameActivity ;
    private  MyHandler myHandler ;
    private final int LOAD_SUCCESS = 100;
    private final int LOAD_FAIL = 101;
    private final int SAVE_SUCCESS = 200;
    private final int SAVE_FAIL = 201;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nick_name);
        // Created before initData runs, because that request hands this handler to TomHttp for its
        // reply.
        myHandler = new MyHandler(this) ;
        // Context passed to TomMao.getStorage when the token is read in initData and saveData.
        nickNameActivity =this ;
        TomScreen.setTransHeader(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TomScreen.setAndroidNativeLightStatusBar(this, false);
        initData();
        initClick();
    }

    private void initClick() {
        findViewById(R.id.buttonsave).setOnClickListener(v -> saveData());
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }

    private void initData() {
        // Stays up until MyHandler gets either code back, since handling any message starts by
        // hiding it.
        findViewById(R.id.tomloading).setVisibility(View.VISIBLE);
        String token = TomMao.getStorage(nickNameActivity, "token") ;
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        // MyHandler tests for these literal values: 100 means a reply whose obj is JSON text to
        // parse, and 101 means a failed request.
        TomHttp.post(myHandler,"getnickname", params, 100,101) ;
    }

    private void saveData() {
        Editable et = ((EditText) findViewById(R.id.nicknamebox)).getText();
        if(et == null){
            Toast.makeText(this,"请输入昵称",Toast.LENGTH_SHORT).show();
            return ;
        }
        // The text is trimmed before the empty check. A box holding only spaces, such as "   ",
        // becomes "" and is refused with a toast instead of being sent.
        String nickname = et.toString().trim();
        if(nickname.equals("")){
            Toast.makeText(this,"请输入昵称",Toast.LENGTH_SHORT).show();
            return ;
        }
        findViewById(R.id.tomloading).setVisibility(View.VISIBLE);
        String token = TomMao.getStorage(nickNameActivity, "token") ;
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("nickname", nickname);
        // 200 and 201 are the save counterparts of 100 and 101, and only a reply with error "0"
        // closes the screen.
        TomHttp.post(myHandler,"savenickname",params,200,201) ;
    }



    /**
     * Holds the activity only weakly, so a reply that arrives after the activity is collected is
     * dropped at the null check instead of touching its views.
     */
    private static class MyHandler extends android.os.Handler {
        private final WeakReference<NickNameActivity>  nickNameActivityWeakReference;

        private MyHandler(NickNameActivity activity) {
            nickNameActivityWeakReference = new WeakReference<NickNameActivity>(activity);
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            NickNameActivity nickNameActivity = nickNameActivityWeakReference.get() ;
            if (nickNameActivity == null) {
                return;
            }
            // Hidden for every code before branching, including the failure codes 101 and 201.
            nickNameActivity.findViewById(R.id.tomloading).setVisibility(View.GONE);
            if (msg.what == 101) {
                Toast.makeText(nickNameActivity,"请检查网络",Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 100) {
                 try {
                     // Parsed with fastjson. On error "0" the msg field carries the nickname; on
                     // any other code it carries text shown as a toast. Any exception thrown here,
                     // including a missing error key that leaves error null, lands in the catch
                     // and shows the same toast as a failed request.
                     JSONObject returnJson = JSONObject.parseObject(msg.obj.toString());
                     String error  =  returnJson.getString("error") ;
                     if(error.equals("44")){
                         Intent intent = new Intent(nickNameActivity, LoginActivity.class);
                         nickNameActivity.startActivity(intent);
                         nickNameActivity.finish();
                         return ;
                     }
                     if(error.equals("0") == false){
                         String errorMsg = returnJson.getString("msg") ;
                         Toast.makeText(nickNameActivity, errorMsg ,Toast.LENGTH_SHORT).show();
                         return  ;
                     }

                     String nickname = returnJson.getString("msg") ;
                     ((EditText) nickNameActivity.findViewById(R.id.nicknamebox)).setText(nickname);
                 }catch(Exception e){
                      Toast.makeText(nickNameActivity,"请检查网络",Toast.LENGTH_SHORT).show();
                 }
            }
            if (msg.what == 201) {
                Toast.makeText(nickNameActivity,"请检查网络",Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 200) {
                try {
                    JSONObject returnJson = JSONObject.parseObject(msg.obj.toString());
                    String error  =  returnJson.getString("error") ;
                    if(error.equals("44")){
                        Intent intent = new Intent(nickNameActivity, LoginActivity.class);
                        nickNameActivity.startActivity(intent);
                        nickNameActivity.finish();
                        return ;
                    }
                    if(error.equals("0") == false){
                        String errorMsg = returnJson.getString("msg") ;
                        Toast.makeText(nickNameActivity, errorMsg ,Toast.LENGTH_SHORT).show();
                        return  ;
                    }
                    // Only a reply with error "0" reaches this line, so a rejected save keeps the
                    // screen open with the typed text.
                    nickNameActivity.finish();
                }catch(Exception e){
                    Toast.makeText(nickNameActivity,"请检查网络",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
