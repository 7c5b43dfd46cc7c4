/*
 * Supplies a grid of hot cities: setData stores the list and refreshes the grid, and getView
 * inflates a cell or reuses a recycled one, filling its name text view through a holder stored as
 * the view's tag.
 */
package com.ralterix.taxi.CitySelect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralterix.taxi.CitySelect.bean.City;
import com.ralterix.taxi.R;

import java.util.List;

public class HotCityGridAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, not copied; it stays null until setData, and while null getCount reports
     * zero items.
     */
    private List<City> mCities;
 
    public HotCityGridAdapter(Context context) {
        super();
        this.mContext = context; 
    }

    /**
     * @param cities 热门城市数据列表
     */
    public void setData(List<City> cities) {
        this.mCities = cities;
        notifyDataSetChanged();
    }

    public int getCount() {
        return mCities == null ? 0 : mCities.size();
    }

    @Override
    public City getItem(int position) {
        return mCities == null ? null : mCities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        HotCityViewHolder holder;

        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.cp_item_hot_city_gridview,parent,false);
            holder = new HotCityViewHolder();
            holder.name = (TextView) view.findViewById(R.id.tv_hot_city_name);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HotCityViewHolder) view.getTag();
        }

        // Reads mCities without a null check; getView is only asked for positions below getCount,
        // which is zero while the list is null.
        holder.name.setText(mCities.get(position).getName());
        return view;
    }

    /**
     * Stored as the cell's tag so a recycled cell reuses its text view without another
     * findViewById.
     */
    public static class HotCityViewHolder {
        TextView name;
    }

}
