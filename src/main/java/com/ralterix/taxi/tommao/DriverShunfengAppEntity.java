/*
 * Holds the nine values of one driver application as strings. They are set once in the constructor
 * and read through getters. The class has no setters, so an instance keeps the values it was built
 * with.
 */
package com.ralterix.taxi.tommao;

/**
 * One driver's application for a carpool order, as listed by DriverShunfengAppAdpter; all values
 * are kept as strings exactly as given.
 */
public class DriverShunfengAppEntity {
    private String startPlace;
    private String img;
    private String orderNumber;
    private String serivcePoint;
    private String sex;
    private String name;
    private String mobile;
    private String startTime;
    private String endPlace;

    /**
     * All nine parameters are Strings, so passing two of them in swapped positions still compiles;
     * callers must follow the order of the fields above.
     */
    public DriverShunfengAppEntity(String startPlace, String img, String orderNumber, String serivcePoint, String sex, String name, String mobile, String startTime, String endPlace) {
        this.startPlace = startPlace;
        this.img = img;
        this.orderNumber = orderNumber;
        this.serivcePoint = serivcePoint;
        this.sex = sex;
        this.name = name;
        this.mobile = mobile;
        this.startTime = startTime;
        this.endPlace = endPlace;
    }

    public String getStartPlace() {
        return startPlace;
    }

    public String getImg() {
        return img;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getSerivcePoint() {
        return serivcePoint;
    }

    public String getSex() {
        return sex;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndPlace() {
        return endPlace;
    }
}
