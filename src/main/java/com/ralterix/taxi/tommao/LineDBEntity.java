/*
 * A mutable holder for one route row, filled through setters and read through getters. Until a
 * setter runs, the strings are null and num and money are 0. startCity, startDistrct, endCity and
 * endDistrct have setters but no getters, so this class gives no way to read them back. The booked
 * time is kept both as appTime and as the separate appDate, appHour and appMinute strings, and
 * nothing here keeps the two forms in step.
 */
package com.ralterix.taxi.tommao;

/**
 * One fixed route row: route id, places, end coordinates, per-person money, the seat count and
 * an optional booked time (appTime is the shown text, null when not booked).
 */
public class LineDBEntity {
    private int num;
    private String id;
    private String startCity;
    private String startDistrct;
    private String startplace;
    private String endCity;
    private String endDistrct;
    private String endplace;
    /**
     * The coordinates are kept as unparsed strings, so no format or range check happens here.
     */
    private String endLat;
    private String endLng;
    /**
     * A float amount that reads 0.0 until setMoney is called.
     */
    private float money;
    private String appTime;
    private String appDate;
    private String appHour;
    private String appMinute;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }

    public void setStartDistrct(String startDistrct) {
        this.startDistrct = startDistrct;
    }

    public String getStartplace() {
        return startplace;
    }

    public void setStartplace(String startplace) {
        this.startplace = startplace;
    }

    public void setEndCity(String endCity) {
        this.endCity = endCity;
    }

    public void setEndDistrct(String endDistrct) {
        this.endDistrct = endDistrct;
    }

    public String getEndplace() {
        return endplace;
    }

    public void setEndplace(String endplace) {
        this.endplace = endplace;
    }

    public String getEndLat() {
        return endLat;
    }

    public void setEndLat(String endLat) {
        this.endLat = endLat;
    }

    public String getEndLng() {
        return endLng;
    }

    public void setEndLng(String endLng) {
        this.endLng = endLng;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public String getAppTime() {
        return appTime;
    }

    public void setAppTime(String appTime) {
        this.appTime = appTime;
    }

    public String getAppDate() {
        return appDate;
    }

    public void setAppDate(String appDate) {
        this.appDate = appDate;
    }

    public String getAppHour() {
        return appHour;
    }

    public void setAppHour(String appHour) {
        this.appHour = appHour;
    }

    public String getAppMinute() {
        return appMinute;
    }

    public void setAppMinute(String appMinute) {
        this.appMinute = appMinute;
    }
}
