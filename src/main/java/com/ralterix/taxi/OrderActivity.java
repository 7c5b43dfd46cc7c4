/*
 * Shows the user's orders in a paged list, fetching one page at a time from the "myorders"
 * endpoint with the stored token and a page number. The scroll listener requests the next page
 * when the last row comes into view, unless the last page has already arrived or the loadingBox is
 * still visible. The loadingBox doubles as the in-flight flag. MyHandler appends each good page to
 * myOrderViewEntities, advances page, and switches between the list, empty and error boxes.
 * Tapping a row opens OrderDetailActivity with that order's number, and the fresh button reloads
 * from page 0.
 */
package com.ralterix.taxi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralterix.taxi.tommao.MyOrderViewAdpter;
import com.ralterix.taxi.tommao.MyOrderViewEntity;
import com.ralterix.taxi.tommao.TomHttp;
import com.ralterix.taxi.tommao.TomScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Shared by this activity, the adapter and the row click listener. reFresh swaps in a new list
     * and hands it to the adapter, so every read goes through this field rather than a saved copy.
     */
    private List<MyOrderViewEntity> myOrderViewEntities;
    private MyOrderViewAdpter myOrderViewAdpter;
    /**
     * Next page to request, starting at 0. It grows only after a page parses with error "0", so a
     * failed load is retried with the same number.
     */
    private int page = 0 ;
    /**
     * Set once a page comes back with fewer than 20 rows. From then on the scroll listener asks
     * for nothing more until reFresh clears it.
     */
    private boolean isLoadFinish = false ;
    private  MyHandler myHandler ;
    /**
     * Blocks further row taps for about one second after one is handled, so a double tap does not
     * open two detail screens.
     */
    private boolean isInteruptClick = false ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initData posts the first request, since getData hands it to TomHttp.
        myHandler = new MyHandler(this) ;
        setContentView(R.layout.activity_order);
        initScreen();
        // Sent before the scroll listener is set: setting it calls onScroll at once, which sees
        // the loading box up instead of asking for page 0 a second time.
        initData();
        initListView();
        initClick();
    }

    private void initClick() {
        findViewById(R.id.back).setOnClickListener(this) ;
        findViewById(R.id.fresh).setOnClickListener(this) ;
        findViewById(R.id.wrongBox).setOnClickListener(this) ;
    }

    private void initScreen() {
        TomScreen.setTransHeader(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TomScreen.setAndroidNativeLightStatusBar(this, false);
    }

    private void initListView(){
        myOrderViewEntities = new ArrayList<>();
        myOrderViewAdpter = new MyOrderViewAdpter(this,R.layout.item_myorderlistview, myOrderViewEntities);
        myOrderViewAdpter.setData(myOrderViewEntities);
        ListView orderListView = (ListView) findViewById(R.id.myListView);
        //去掉系统自定义的分隔线
        orderListView.setDivider(null);
        orderListView.setAdapter(myOrderViewAdpter);
        orderListView.setOnItemClickListener((adapterView, view, position, l) -> {
                    // A background thread clears this flag after a one-second sleep, so the flag
                    // is written from that thread and read here on the UI thread.
                    if (isInteruptClick) return;
                    isInteruptClick = true;
                    new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            isInteruptClick = false;
                    }).start();
                    // position maps straight into the entity list, so the adapter must show that
                    // list in the same order.
                    String orderNumber = myOrderViewEntities.get(position).getOrderNumber();
                    Intent intent = new Intent(OrderActivity.this, OrderDetailActivity.class);
                    intent.putExtra("orderNumber", orderNumber);
                    startActivity(intent);
                });
        orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen; this also fires when the list is empty,
                // e.g. at once when the listener is set, while the first page is loading.
                if (firstVisibleItem + visibleItemCount == totalItemCount ) {
                    // Stops paging after a short page; for example, a reply of 7 rows sets
                    // isLoadFinish and later scrolls send nothing.
                    if(isLoadFinish){
                        return ;
                    }
                    // The loadingBox is visible from getData until MyHandler hides it on any
                    // reply. While it shows, a request is still out and scrolling must not send
                    // another.
                    int vis = findViewById(R.id.loadingBox).getVisibility() ;
                    if(vis == View.VISIBLE){
                        return  ;
                    }
                    getData();
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        int id = view.getId() ;
        if(id == R.id.back){
            finish();
        }
        if(id == R.id.fresh){
            reFresh();
        }
        // The error box asks again for the current page, which did not advance when the failed
        // load came back.
        if(id == R.id.wrongBox){
            getData();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops replies still queued for this handler once the screen is destroyed.
        myHandler.removeCallbacksAndMessages(null);
    }



    private void initData() {
        page = 0 ;
        getData();
    }

    /**
     * Clears the finished flag and the page, then gives the adapter a new empty list before
     * loading page 0. This keeps the fresh rows from being appended to the old ones.
     */
    private void  reFresh() {
        isLoadFinish = false ;
        page = 0 ;
        myOrderViewEntities = new ArrayList<>();
        myOrderViewAdpter.setData(myOrderViewEntities);
        getData();
    }

    private void getData() {
        findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);

        SharedPreferences sharedPreferences = getSharedPreferences("shareData",MODE_PRIVATE);
        // A missing token is sent as an empty string rather than left out of the params.
        String token = sharedPreferences.getString("token", null) ;
        if(token == null){token = "" ;}

        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        // Sent as text; for example, page 2 becomes "2".
        params.put("page", page+"");
        // 100 marks a reply to parse and 101 a failed request, matching the two branches in
        // MyHandler.
        TomHttp.post(myHandler,"myorders",params,100,101);
    }

    //ListView的数据加载处理
    private static class MyHandler extends android.os.Handler {

        private final WeakReference<OrderActivity> mActivity;
        private MyHandler(OrderActivity orderActivity) {
            mActivity = new WeakReference<OrderActivity>(orderActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            OrderActivity orderActivity = mActivity.get();
            if (orderActivity == null) {
                return;
            }
            // Hiding the box first lets the scroll listener ask for the next page once this reply
            // is handled, whatever its outcome.
            orderActivity.findViewById(R.id.loadingBox).setVisibility(View.GONE);

            if (msg.what == 101) {
                // With no rows loaded yet, the error box replaces the list so it can be tapped to
                // retry. If rows are already shown, they stay and only a toast appears.
                if(orderActivity.myOrderViewEntities.size() == 0){
                    orderActivity.findViewById(R.id.wrongBox).setVisibility(View.VISIBLE);
                    orderActivity.findViewById(R.id.myListView).setVisibility(View.GONE);
                    orderActivity.findViewById(R.id.emptyBox).setVisibility(View.GONE);
                }else{
                    orderActivity.findViewById(R.id.wrongBox).setVisibility(View.GONE);
                    orderActivity.findViewById(R.id.myListView).setVisibility(View.VISIBLE);
                    orderActivity.findViewById(R.id.emptyBox).setVisibility(View.GONE);
                    Toast.makeText(orderActivity,"请检查网络",Toast.LENGTH_SHORT).show();
                }
                return;
            }

            if (msg.what == 100) {
                JSONObject returnJson =null;
                try {
                    returnJson  = new JSONObject(msg.obj.toString());
                    String error  = returnJson.getString("error") ;
                    boolean isError = false ;
                    if(error.equals("0")){
                        // Advanced before the rows are read, so the next request asks for the
                        // following page.
                        orderActivity.page ++ ;
                        JSONArray data = returnJson.getJSONArray("data");
                        orderActivity.findViewById(R.id.myListView).setVisibility(View.VISIBLE);
                        // A good page also clears the boxes an earlier failed or empty load left up.
                        orderActivity.findViewById(R.id.wrongBox).setVisibility(View.GONE);
                        orderActivity.findViewById(R.id.emptyBox).setVisibility(View.GONE);
                        // A full page of 20 rows means more may follow. For example, replies of
                        // 20, 20 and then 13 rows leave page at 3 and set isLoadFinish after the
                        // third reply.
                        if(data.length()<20){
                            orderActivity.isLoadFinish = true ;
                        }
                        for(int i = 0 ; i< data.length(); i++){
                            // org.json getString throws JSONException when a key is absent, which
                            // sends the reply to the catch below.
                            String start_place = data.getJSONObject(i).getString("startPlace");
                            String pay_time = data.getJSONObject(i).getString("payTime");
                            String pay_price = data.getJSONObject(i).getString("priceTotal");
                            String car_pic = data.getJSONObject(i).getString("carPic");
                            String end_place = data.getJSONObject(i).getString("endPlace");
                            String orderNumber = data.getJSONObject(i).getString("orderNumber");
                            MyOrderViewEntity   myOrderViewEntity = new MyOrderViewEntity( start_place, pay_time, pay_price, car_pic, end_place,orderNumber);
                            orderActivity.myOrderViewEntities.add(myOrderViewEntity);
                        }
                    }else{
                        isError = true ;
                    }
                    if(isError){
                        // Any error code other than "0" is shown the same way as a failed request:
                        // the error box on an empty list, or a toast over existing rows.
                        if(orderActivity.myOrderViewEntities.size() == 0){
                            orderActivity.findViewById(R.id.wrongBox).setVisibility(View.VISIBLE);
                            orderActivity.findViewById(R.id.myListView).setVisibility(View.GONE);
                            orderActivity.findViewById(R.id.emptyBox).setVisibility(View.GONE);
                        }else{
                            orderActivity.findViewById(R.id.wrongBox).setVisibility(View.GONE);
                            orderActivity.findViewById(R.id.myListView).setVisibility(View.VISIBLE);
                            orderActivity.findViewById(R.id.emptyBox).setVisibility(View.GONE);
                            Toast.makeText(orderActivity,"请检查网络",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // Passes the same list, now holding the new rows, so the adapter shows
                        // everything loaded so far.
                        orderActivity.myOrderViewAdpter.setData(orderActivity.myOrderViewEntities);
                        // Reached only when no rows have been loaded at all. A later short page
                        // leaves the list on screen.
                        if(orderActivity.myOrderViewEntities.size() == 0){
                            orderActivity.findViewById(R.id.myListView).setVisibility(View.GONE);
                            orderActivity.findViewById(R.id.emptyBox).setVisibility(View.VISIBLE);
                            orderActivity.findViewById(R.id.wrongBox).setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    // Unparseable text or a missing key ends the same way as a failed request.
                    if(orderActivity.myOrderViewEntities.size() == 0){
                        orderActivity.findViewById(R.id.wrongBox).setVisibility(View.VISIBLE);
                        orderActivity.findViewById(R.id.myListView).setVisibility(View.GONE);
                        orderActivity.findViewById(R.id.emptyBox).setVisibility(View.GONE);
                    }else{
                        orderActivity.findViewById(R.id.wrongBox).setVisibility(View.GONE);
                        orderActivity.findViewById(R.id.myListView).setVisibility(View.VISIBLE);
                        orderActivity.findViewById(R.id.emptyBox).setVisibility(View.GONE);
                        Toast.makeText(orderActivity,"请检查网络",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
