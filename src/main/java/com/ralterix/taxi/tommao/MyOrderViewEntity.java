/*
 * Holds one order as shown in the order list: start and end place, pay time, total price, car
 * picture source and order number, all strings. The constructor sets all six and each has a getter
 * and setter. MyOrderViewAdpter reads all but the order number; the price is kept as text and
 * shown after "¥ " as stored.
 */
package com.ralterix.taxi.tommao;

public class MyOrderViewEntity {
    private String startPlace;
    private String payTime;
    private String priceTotal;
    private String carPic;
    private String endPlace;
    /**
     * Not displayed by the order list adapter; kept with the row for whatever the screen does on
     * selection.
     */
    private String orderNumber;

    public MyOrderViewEntity(String startPlace, String payTime, String priceTotal, String carPic, String endPlace, String orderNumber) {
        this.startPlace = startPlace;
        this.payTime = payTime;
        this.priceTotal = priceTotal;
        this.carPic = carPic;
        this.endPlace = endPlace;
        this.orderNumber = orderNumber;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getStartPlace() {
        return startPlace;
    }

    public void setStartPlace(String startPlace) {
        this.startPlace = startPlace;
    }

    public String getPayTime() {
        return payTime;
    }

    public void setPayTime(String payTime) {
        this.payTime = payTime;
    }

    public String getPriceTotal() {
        return priceTotal;
    }

    public void setPriceTotal(String priceTotal) {
        this.priceTotal = priceTotal;
    }

    public String getCarPic() {
        return carPic;
    }

    public void setCarPic(String carPic) {
        this.carPic = carPic;
    }

    public String getEndPlace() {
        return endPlace;
    }

    public void setEndPlace(String endPlace) {
        this.endPlace = endPlace;
    }
}
