/*
 * Adds a data object to BaseBean's code and message, and that object wraps a list of areas.
 */
package com.ralterix.taxi.CitySelect.bean;

import java.util.List;

/**
 * 功能：目的地选择列表
 */

public class CityPickerBean extends BaseBean {

    public DataBean data;


    public static class DataBean {
        public List<AreasBean> areas;
    }
}
