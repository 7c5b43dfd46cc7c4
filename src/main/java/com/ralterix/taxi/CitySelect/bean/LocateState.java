/*
 * Four distinct int constants, one for each location state, compared by value.
 */
package com.ralterix.taxi.CitySelect.bean;

public class LocateState {
    public final static int INIT = 999;
    public final static int LOCATING = 111;
    public final static int SUCCESS = 888;
    public final static int FAILED = 666;
}
