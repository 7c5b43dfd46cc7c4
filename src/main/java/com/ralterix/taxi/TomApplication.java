/*
 * Holds order and map state in memory for the whole app process through plain getters and setters,
 * and installs a crash handler for all threads at startup. None of it is saved, so every value
 * returns to its default when the process restarts.
 */
package com.ralterix.taxi;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.CitySelect.bean.City;
import com.ralterix.taxi.tommao.TomCrashHandler;

import java.util.ArrayList;
import java.util.List;

public class TomApplication extends Application{
    /**
     * Null until a caller sets it.
     */
    private JSONObject currentOrder;//当前订单
    /**
     * Both coordinates are 0.0 until set.
     */
    private double mapLat;
    private double mapLng;
    private int pinfen=0;//是否评分，0不评分，大于0评分
    private int orderPeopleNum=4;// 打车人数
    /**
     * Both intervals default to 10000 ms, which is 10 seconds.
     */
    private int checkTime=10000;//应用内检查信息的间隔(毫秒)
    private int uploadTime=10000;//上传间隔(毫秒)


    private boolean isShowGoOrder=true;//显示当前订单
    private int newOrder_carLevel=2;//新建订单 车辆等级
    private int search_type=0;//0表示为查找startlat，startlng。1表示查找endlat,endlng
    private String currentFragmentPage="main";//当前fragment
    /**
     * Starts empty; getPois returns this same instance, so a change made through it is seen by
     * every other caller.
     */
    private List<String> pois=new ArrayList<>();//历史表
    /**
     * Null until setCitys is called.
     */
    private ArrayList<City> citys;
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity runs, so an uncaught exception on any thread without its own
        // handler goes to TomCrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new TomCrashHandler());
    }

    public double getMapLat() {
        return mapLat;
    }

    public void setMapLat(double mapLat) {
        this.mapLat = mapLat;
    }

    public double getMapLng() {
        return mapLng;
    }

    public void setMapLng(double mapLng) {
        this.mapLng = mapLng;
    }

    public int getOrderPeopleNum() {
        return orderPeopleNum;
    }

    public void setOrderPeopleNum(int orderPeopleNum) {
        this.orderPeopleNum = orderPeopleNum;
    }

    public int getNewOrder_carLevel() {
        return newOrder_carLevel;
    }

    public void setNewOrder_carLevel(int newOrder_carLevel) {
        this.newOrder_carLevel = newOrder_carLevel;
    }

    public int getSearch_type() {
        return search_type;
    }

    public void setSearch_type(int search_type) {
        this.search_type = search_type;
    }

    public String getCurrentFragmentPage() {
        return currentFragmentPage;
    }

    public void setCurrentFragmentPage(String currentFragmentPage) {
        this.currentFragmentPage = currentFragmentPage;
    }

    public List<String> getPois() {
        return pois;
    }

    /**
     * Swaps the shared reference; a caller that still holds the old list no longer shares changes
     * with the others.
     */
    public void setPois(List<String> pois) {
        this.pois = pois;
    }

    public JSONObject getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(JSONObject currentOrder) {
        this.currentOrder = currentOrder;
    }

    public boolean isShowGoOrder() {
        return isShowGoOrder;
    }

    public void setShowGoOrder(boolean showGoOrder) {
        isShowGoOrder = showGoOrder;
    }

    public int getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(int checkTime) {
        this.checkTime = checkTime;
    }

    public int getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(int uploadTime) {
        this.uploadTime = uploadTime;
    }

    public int getPinfen() {
        return pinfen;
    }

    public void setPinfen(int pinfen) {
        this.pinfen = pinfen;
    }

    public ArrayList<City> getCitys() {
        return citys;
    }

    public void setCitys(ArrayList<City> citys) {
        this.citys = citys;
    }
}
