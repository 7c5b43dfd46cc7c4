/*
 * Hosts the home screen after login. onCreate starts TomJobIntentService and location updates,
 * sets up the drawer and clicks, resets the stored new-order defaults and adds three fragments. It
 * also asks the server for an ongoing order, which onResume repeats. Order data reaches
 * currentOrderData by two routes: MyHandler parsing the "checkorder" reply, and the "tomservice"
 * local broadcast. Both end in checkOrder, which sends a logged-out user to LoginActivity, hides
 * the order tips, or shows them and keeps the order number for InServiceActivity. onBackPressed
 * closes open UI layers one per press before a double press exits.
 */
package com.ralterix.taxi;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.ralterix.taxi.tommao.FragmentMain;
import com.ralterix.taxi.tommao.FragmentNumpicker;
import com.ralterix.taxi.tommao.FragmentPreorder;
import com.ralterix.taxi.tommao.FragmentTimepicker;
import com.ralterix.taxi.tommao.TomAnimation;
import com.ralterix.taxi.tommao.TomConstants;
import com.ralterix.taxi.tommao.TomHttp;
import com.ralterix.taxi.tommao.TomJobIntentService;
import com.ralterix.taxi.tommao.TomMao;
import com.ralterix.taxi.tommao.TomScreen;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
    public static  String currentFragmentPage ="main";
    private TomApplication tomApplication;
    private MyHandler myHandler;
    /**
     * Replaced wholesale by each checkorder reply and each broadcast; checkOrder reads only this
     * field.
     */
    private JSONObject currentOrderData;    //上次查询到的订单数据
    /**
     * Set only when checkOrder finds a running order; passed as the "orderno" extra to
     * InServiceActivity.
     */
    private String currentOrderNo;  //当前持行订单编号
    private JSONArray poiList;
    private DrawerLayout drawer_layout;     //slider
    /**
     * True only after a check in which every permission was already granted, so each onResume
     * re-checks until then.
     */
    private boolean hasPermissions=false;
    private  AMapLocationClient mLocationClient;    //坐标刷新服务
    private BroadcastReceiver orderReceiver;    //"tomservice" 广播，onDestroy 时注销

    /**
     * MyHandler compares msg.what against the literal 100, so this value and that literal must
     * stay equal.
     */
    private final int GET_NET_DATA_SUCCESS=100;     //网络请求返回消息ID

    /**
     * Equal to this; used as the Context in listeners and for storage lookups.
     */
    public MainActivity mainActivity;

    @Override
    protected void onResume() {
        super.onResume();
        if(!hasPermissions){
            initPermission();   //权限检查
        }
        if(poiList==null){
            poiList=new JSONArray();
        }

        // Re-enabled on every resume, so the go-to-order box can reappear even after the user
        // dismissed it earlier.
        tomApplication.setShowGoOrder(true);

        getOrderByNet();    //查询进行中订单
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainActivity=this;
        tomApplication=(TomApplication) this.getApplicationContext();
        // Enqueues the service job with id 1 and an empty intent on each creation.
        TomJobIntentService.enqueueWork(this, TomJobIntentService.class, 1,
                new Intent());
        myHandler=new MyHandler(this);
        initScreen();           //全屏初始化
        initSlider();           //左侧边栏初始化
        freshMyLocation();      //坐标刷新
        initClick();


        // Clears the stored booking date, hour and minute, and resets the passenger count to "4",
        // each time the activity is created.
        TomMao.setStorage(this,"neworder_appdate",null);
        TomMao.setStorage(this,"neworder_apphour",null);
        TomMao.setStorage(this,"neworder_appminute",null);
        TomMao.setStorage(this,"neworder_num","4");

        // On a re-creation the fragment manager has already restored the fragments.
        if(savedInstanceState==null){
            FragmentMain fragmentMain =new FragmentMain();
            // Each fragment is tagged with its class name, so lookups such as
            // findFragmentByTag(FragmentMain.class.getName()) find it.
            getSupportFragmentManager().beginTransaction().add(R.id.myFrameLayout, fragmentMain, fragmentMain.getClass().getName()).commit();

            FragmentTimepicker fragmentTimepicker =new FragmentTimepicker();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentpicker, fragmentTimepicker, fragmentTimepicker.getClass().getName()).commit();

            FragmentNumpicker fragmentNumpicker =new FragmentNumpicker();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentnumpicker, fragmentNumpicker, fragmentNumpicker.getClass().getName()).commit();
        }

        // onResume also calls this, so a fresh launch sends two checkorder requests.
        getOrderByNet();    //查询进行中订单
        setTipsScale();
        initReceiver();
    }
    //初始化广播
    private void initReceiver(){
        // The receiver is kept in orderReceiver so onDestroy can unregister the same instance.
        // Each broadcast's "orderData" string replaces currentOrderData before checkOrder runs.
        LocalBroadcastManager.getInstance(this).registerReceiver(orderReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String orderStr=intent.getStringExtra("orderData");
                currentOrderData= JSONObject.parseObject(orderStr);
                checkOrder();

            }
        },new IntentFilter("tomservice"));

    }

    //上部tips渐变效果
    private void setTipsScale(){
        // Fades the order tip between 40% and full opacity over three seconds, repeating forever.
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.main_ordertips), "alpha", 0.4f, 1f,0.4f);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    //到服务器，查询进行中订单。 有则显示 tips box
    private void getOrderByNet(){
        // After logout this token is the empty string, and the server is expected to answer with
        // "44".
        String token= TomMao.getStorage(mainActivity,"token");
        HashMap param=new HashMap();
        param.put("token",token);

        // Only the success code is handled; 0 is passed as the failure code, which MyHandler
        // ignores.
        TomHttp.post(myHandler,"checkorder",param,GET_NET_DATA_SUCCESS,0);
    }
    //解析查询到的进行中订单。 无则关闭tips  有则 打开tips
    private  void checkOrder(){
        if(currentOrderData ==null){
            return;
        }
        String error= currentOrderData.getString("error");
        // Redirects only while MainActivity is the top activity, so a broadcast arriving behind
        // another screen does not open login over it. The method returns either way.
        if(error.equals("44")){
            //未登录
            if(isTopActivity()){
                startActivity(new Intent(mainActivity,LoginActivity.class));
                finish();
            }
            return ;
        }
        if(error.equals(TomConstants.ORDER_NO)||error.equals(TomConstants.ORDER_CANCEL)){
            //都没有进行中订单
            findViewById(R.id.main_ordertips).setVisibility(View.GONE);
            findViewById(R.id.tipsbox).setVisibility(View.GONE);
            return;
        }

        //处理进行中有
        JSONObject orderdata= currentOrderData.getJSONObject("data");
        currentOrderNo=orderdata.getString("order_number");

        // The prompt box respects the user's dismissal; the small tip bar is always shown while an
        // order runs.
        if(tomApplication.isShowGoOrder()){
            findViewById(R.id.tipsbox).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.main_ordertips).setVisibility(View.VISIBLE);

    }

    //点击事件
    private void initClick(){
        //点击关闭 要去订单 box
        findViewById(R.id.ftfc_cancel).setOnClickListener((View view) ->{
            // Stays dismissed until the next onResume turns the flag back on.
            tomApplication.setShowGoOrder(false);
            findViewById(R.id.tipsbox).setVisibility(View.GONE);
        });
        //点击确认要去订单 关闭 alert box
        findViewById(R.id.ftfc_confirm).setOnClickListener(view -> {
            tomApplication.setShowGoOrder(false);
            findViewById(R.id.tipsbox).setVisibility(View.GONE);
            Intent intent=new Intent(mainActivity,InServiceActivity.class);
            intent.putExtra("orderno",currentOrderNo);
            startActivity(intent);
        });
        //点击tips 跳转进行中页
        findViewById(R.id.main_ordertips).setOnClickListener(view -> {
            Intent intent=new Intent(mainActivity,InServiceActivity.class);
            intent.putExtra("orderno",currentOrderNo);
            startActivity(intent);
        });
    }

    //定位刷新
    private void freshMyLocation(){
        // High-accuracy updates from the AMap client. Fixes that are null, carry a non-zero error
        // code or have an empty city are ignored. Otherwise FragmentMain, if present, is asked to
        // refresh its own location.
        mLocationClient = new AMapLocationClient(mainActivity);
        AMapLocationClientOption option=new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationClient.setLocationListener(aMapLocation -> {
            if (null == aMapLocation) {
                return;
            }
            if(aMapLocation.getErrorCode()!=0){
                return;
            }
            if (aMapLocation.getCity().equals("")) {
                return;
            }

            FragmentMain fragmentMain=(FragmentMain) getSupportFragmentManager().findFragmentByTag(FragmentMain.class.getName());
            if (fragmentMain != null) {
                fragmentMain.initMyLocation();
            }


        });
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }


    //权限检查
    private void initPermission(){
        // Starts true, and either failed check turns it false; the requests use codes 200 and 1.
        hasPermissions=true;
        int permissionResult=ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if(permissionResult!= PackageManager.PERMISSION_GRANTED){
            hasPermissions=false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
        }


        // Below API 23, storage access is treated as granted without a runtime check.
        permissionResult=Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
                ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE):PackageManager.PERMISSION_GRANTED;
        // 若当前没有权限，则向用户请求权限
        if(permissionResult!=PackageManager.PERMISSION_GRANTED){
            hasPermissions=false;
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }
    }

    //左侧小边载初始化
    private void initSlider(){
        drawer_layout=  (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_layout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float v) {

            }

            @Override
            public void onDrawerOpened(@NonNull View view) {

            }

            @Override
            public void onDrawerClosed(@NonNull View view) {

            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });
        NavigationView navigationView=(NavigationView) findViewById(R.id.nav_view);
         // Returning false means the tapped item is not left marked as selected.
         navigationView.setNavigationItemSelectedListener(menuItem -> {

            int id=menuItem.getItemId();

            if (id == R.id.itemLogout) {
                // Clears the same "token" key LoginActivity writes.
                getSharedPreferences("shareData",MODE_PRIVATE).edit().putString("token","").apply();
                startActivity(new Intent(this,LoginActivity.class));
                finish();
            }
            if (id == R.id.itemNickName) {
                startActivity(new Intent(this,NickNameActivity.class));
            }
            if (id == R.id.itemOrder) {
                startActivity(new Intent(this,OrderActivity.class));
            }
            if (id == R.id.itemSystem) {
                toSelfSetting(this.getApplicationContext());
            }
            if (id == R.id.itemSuggest) {
                startActivity(new Intent(this,SuggestionActivity.class));
            }
            if (id == R.id.itemKefu) {
                Intent call=new Intent(Intent.ACTION_DIAL);
                Uri phone=Uri.parse("tel:01000000000");
                call.setData(phone);
                this.startActivity(call);
            }
            if (id == R.id.item_yszc) {
                Intent intent=new Intent(this,WebviewActivity.class);
                intent.putExtra("url","https://pages.ride.example/ystl.html");
                startActivity(intent);
            }
            if (id == R.id.item_zcfwxy) {
                Intent intent=new Intent(this,WebviewActivity.class);
                intent.putExtra("url","https://pages.ride.example/zcxy.html");
                startActivity(intent);
            }
            if (id == R.id.item_qxddgz) {
                Intent intent=new Intent(this,WebviewActivity.class);
                intent.putExtra("url","https://pages.ride.example/cancel.html");
                startActivity(intent);

            }
            if (id == R.id.item_jftk) {
                Intent intent=new Intent(this,WebviewActivity.class);
                intent.putExtra("url","https://pages.ride.example/refuse.html");
                startActivity(intent);

            }

            return false;
        });
    }

    //启动系统设置界面
    private void toSelfSetting(Context context) {
        Intent intent =new Intent();
        // NEW_TASK is needed because the intent is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    public void openDraw(){
        // Opens the left drawer.
        drawer_layout.openDrawer(Gravity.START);
    }

    private  static class MyHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;
        private MyHandler(MainActivity activity){
            mActivity=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg==null){
                // A null message is replaced by an empty one whose what is 0, so it matches no
                // branch.
                msg=new Message();
            }
            MainActivity activity=mActivity.get();
            if(msg.what==100){
                try{
                    JSONObject responseJson= JSONObject.parseObject(msg.obj.toString());
                    activity.currentOrderData =responseJson;
                    // For any reply other than "44", data.order_checkTime must be present. If it
                    // is missing, the exception is only printed and checkOrder is skipped,
                    // although currentOrderData was already replaced.
                    if(!responseJson.getString("error").equals("44")){
                        JSONObject data=responseJson.getJSONObject("data");
                        int order_checkTime=data.getInteger("order_checkTime");
                        activity.tomApplication.setCheckTime(order_checkTime);
                    }
                    activity.checkOrder();

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }
    private boolean isTopActivity() {
        boolean isTop=false;
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Only the top activity of the first running task is compared.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        if(cn.getClassName().equals(MainActivity.class.getName())) {
            isTop=true;
        }

        return isTop;
    }

    //全屏透明处理
    private void initScreen(){
        TomScreen.setTransHeader(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mLocationClient!=null){
            mLocationClient.onDestroy();
        }
        // Unregistered here because the receiver was registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderReceiver);

    }

    /**
     * Time of the last Back press that showed the exit toast; 0 means none yet.
     */
    private long exitTime = 0;
    @Override
    public void onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
            return;
        }

        // The picker is open when its bottom margin is 0. It is always animated toward −400 dp. If
        // it was open, the press ends here; if already hidden, the animation is a no-op and
        // handling continues.
        View timePicker=mainActivity.findViewById(R.id.fragmentpicker);
        int timePickerHiddenMargin= TomMao.dip2px(this,-400);
        int timePickerMargin=((LinearLayout.LayoutParams)timePicker.getLayoutParams()).bottomMargin;
        TomAnimation.changeMarginBottom(timePicker,timePickerMargin,timePickerHiddenMargin);
        if(timePickerMargin==0){
            return;
        }

        View numPicker=mainActivity.findViewById(R.id.fragmentnumpicker);
        int numPickerHiddenMargin= TomMao.dip2px(this,-400);
        int numPickerMargin=((LinearLayout.LayoutParams)numPicker.getLayoutParams()).bottomMargin;
        TomAnimation.changeMarginBottom(numPicker,numPickerMargin,numPickerHiddenMargin);
        if(numPickerMargin==0){
            return;
        }


        // linepagebox may be absent from the current view tree, hence the null check before
        // reading its visibility.
        if(findViewById(R.id.linepagebox)!=null){
            if(findViewById(R.id.linepagebox).getVisibility()==View.VISIBLE){
                findViewById(R.id.linepagebox).setVisibility(View.GONE);
                return;
            }
        }

        // While the pre-order fragment is showing, Back swaps in a new FragmentMain instead of
        // leaving; allowing state loss avoids an exception if state has been saved.
        FragmentPreorder fragmentPreorder =(FragmentPreorder) getSupportFragmentManager().findFragmentByTag(FragmentPreorder.class.getName());
        if(fragmentPreorder !=null){
            FragmentMain fragmentMain =new FragmentMain();
            getSupportFragmentManager().beginTransaction().replace(R.id.myFrameLayout, fragmentMain, fragmentMain.getClass().getName()).commitAllowingStateLoss();
            return;
        }

        // Two presses within 2000 ms exit. For example, presses at t and t+1500 finish the
        // activity, while a second press at t+2500 only shows the toast again.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(getApplicationContext(), "再按一下返回到桌面", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

}
