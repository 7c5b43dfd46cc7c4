/*
 * Holds a numeric code and a message, which default to 0 and "".
 */
package com.ralterix.taxi.CitySelect.bean;

public class BaseBean {

    /**
     * code : 0
     * msg :
     */

    public int code=0;
    public String msg="";
}
