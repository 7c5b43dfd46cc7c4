package com.ralterix.taxi.CitySelect.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralterix.taxi.CitySelect.bean.City;
import com.ralterix.taxi.CitySelect.bean.LocateState;

import java.util.ArrayList;

/**
 * City list of the picker. Row 0 is the located city; the other rows are the cities in the order
 * given (the caller sorts them by pinyin), each starting a letter group when its pinyin's first
 * letter differs from the row before. Rows are built in code, so no layout is needed.
 */
public class CityListAdapter extends BaseAdapter {
    /** Letter of the locate row, as SideLetterBar shows it. */
    public static final String LOCATE_LETTER = "定位";

    private static final int TYPE_LOCATE = 0;
    private static final int TYPE_CITY = 1;

    private Context mContext;
    private ArrayList<City> mCities;

    /** Location starts as soon as the picker opens, so the first state shown is LOCATING. */
    private int locateState = LocateState.LOCATING;
    private String locatedCity;
    private String locatedLatLng;
    private String locatedCityCode;

    private OnCityClickListener onCityClickListener;

    public CityListAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(ArrayList<City> cities) {
        // The list is kept, not copied; changing it later needs another notifyDataSetChanged.
        this.mCities = cities;
        notifyDataSetChanged();
    }

    public void setOnCityClickListener(OnCityClickListener listener) {
        this.onCityClickListener = listener;
    }

    /**
     * state is one of LocateState LOCATING, FAILED, SUCCESS; on SUCCESS city, latLng ("lng,lat")
     * and cityCode are what a tap on the locate row hands on.
     */
    public void updateLocateState(int state, String city, String latLng, String cityCode) {
        this.locateState = state;
        this.locatedCity = city;
        this.locatedLatLng = latLng;
        this.locatedCityCode = cityCode;
        notifyDataSetChanged();
    }

    /**
     * List position of the first row of a letter group: 0 for the locate row's letter, -1 when no
     * city has that letter.
     */
    public int getLetterPosition(String letter) {
        // The locate letter maps straight to row 0 without scanning the cities.
        if (LOCATE_LETTER.equals(letter)) {
            return 0;
        }
        if (mCities == null) {
            return -1;
        }
        // The first match is always a group header, because the row before it has a different
        // letter.
        for (int i = 0; i < mCities.size(); i++) {
            if (getLetter(mCities.get(i)).equals(letter)) {
                // Plus one for the locate row, so the first city of the list gives 1, not 0.
                return i + 1;
            }
        }
        return -1;
    }

    /** First character of the pinyin in upper case; "#" when the pinyin is empty. */
    private String getLetter(City city) {
        String pinyin = city.getPinyin();
        if (pinyin == null || pinyin.length() == 0) {
            return "#";
        }
        // Only the first character counts, e.g. "xianshi" gives "X"; toUpperCase uses the default
        // locale.
        return pinyin.substring(0, 1).toUpperCase();
    }

    @Override
    public int getCount() {
        // Always one row more than the cities: row 0 is the locate row and is shown even before
        // setData.
        return mCities == null ? 1 : mCities.size() + 1;
    }

    @Override
    public City getItem(int position) {
        // Row 0 has no City, so callers of getItem must expect null there.
        if (position == 0 || mCities == null) {
            return null;
        }
        // Positions are shifted by one against mCities because of the locate row, so position 5 is
        // mCities.get(4).
        return mCities.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow a city across setData.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must only return values below this count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_LOCATE : TYPE_CITY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityViewHolder holder;
        if (convertView == null) {
            convertView = createRow();
            holder = new CityViewHolder();
            // Children are read by index in the order createRow adds them: 0 is the letter header,
            // 1 the name.
            holder.letter = (TextView) ((LinearLayout) convertView).getChildAt(0);
            holder.name = (TextView) ((LinearLayout) convertView).getChildAt(1);
            convertView.setTag(holder);
        } else {
            holder = (CityViewHolder) convertView.getTag();
        }

        if (position == 0) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(LOCATE_LETTER);
            if (locateState == LocateState.SUCCESS) {
                holder.name.setText(locatedCity);
            } else if (locateState == LocateState.FAILED) {
                holder.name.setText("定位失败");
            } else {
                holder.name.setText("正在定位...");
            }
            // The listener is set again on every bind, and it reads locateState at tap time; while
            // LOCATING a tap does nothing.
            holder.name.setOnClickListener(v -> {
                if (onCityClickListener == null) return;
                if (locateState == LocateState.FAILED) {
                    onCityClickListener.onLocateClick();
                } else if (locateState == LocateState.SUCCESS) {
                    onCityClickListener.onCityClick(locatedCity, locatedLatLng, locatedCityCode);
                }
            });
            return convertView;
        }

        final City city = mCities.get(position - 1);
        String letter = getLetter(city);
        // Row 1 has no city before it, so null makes equals false and the first city always shows
        // its header.
        String previousLetter = position > 1 ? getLetter(mCities.get(position - 2)) : null;
        if (letter.equals(previousLetter)) {
            // Both branches set the visibility, because a recycled row keeps whatever its last
            // bind left.
            holder.letter.setVisibility(View.GONE);
        } else {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(letter);
        }
        holder.name.setText(city.getName());
        // Set again on every bind so a recycled row reports the city it now shows.
        holder.name.setOnClickListener(v -> {
            if (onCityClickListener != null) {
                onCityClickListener.onCityClick(city.getName(), city.getCenter(), city.getCode());
            }
        });
        return convertView;
    }

    /** A vertical row: a grey letter header above the name. */
    private View createRow() {
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.VERTICAL);

        TextView letter = new TextView(mContext);
        letter.setBackgroundColor(Color.parseColor("#EEEEEE"));
        letter.setTextColor(Color.parseColor("#999999"));
        letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        letter.setPadding(dp(16), dp(4), dp(16), dp(4));
        row.addView(letter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView name = new TextView(mContext);
        name.setTextColor(Color.parseColor("#333333"));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setPadding(dp(16), 0, dp(16), 0);
        // The name row has a fixed 48dp height; the header's height follows its text.
        row.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        return row;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: dp(4) at density 2.625 is 10.5 + 0.5, giving 11.
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static class CityViewHolder {
        TextView letter;
        TextView name;
    }

    public interface OnCityClickListener {
        void onCityClick(String name, String center, String code);

        void onLocateClick();
    }
}
