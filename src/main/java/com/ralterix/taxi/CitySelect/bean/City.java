package com.ralterix.taxi.CitySelect.bean;

/**
 * One city of the picker list: its name, the pinyin of the name (sort key and letter group),
 * its center as "lng,lat" and its city code, all kept as given.
 */
public class City {
    private String name;
    private String pinyin;
    private String center;
    private String code;

    public City(String name, String pinyin, String center, String code) {
        // Nothing is checked here; a null or empty pinyin puts the city under "#" in
        // CityListAdapter.
        this.name = name;
        this.pinyin = pinyin;
        this.center = center;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getCenter() {
        return center;
    }

    public String getCode() {
        return code;
    }
}
