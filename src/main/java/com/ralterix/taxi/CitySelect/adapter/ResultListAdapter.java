/*
 * Supplies the city search results to a list view: changeData replaces the rows and refreshes the
 * view, and getView fills a new or recycled row with a city name through a holder kept as the
 * row's tag.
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

/**
 * 实现搜索城市时展示搜索结果列表
 */

public class ResultListAdapter extends BaseAdapter {

    private List<City> mCities;
    private Context mContext;

    public ResultListAdapter(Context context, List<City> cities){
        this.mCities = cities;
        this.mContext = context;
    }

    /**
     * update search result 
     */
    public void changeData(List<City> cities) {
        // With no list yet, the passed list itself is adopted. Otherwise its contents are copied
        // into the existing list, which may be the one given to the constructor, so the caller
        // holding that list sees the change too.
        if (mCities == null) {
            mCities = cities;
        } else {
            mCities.clear();
            mCities.addAll(cities);
        }
        notifyDataSetChanged();
    }

    @Override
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
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ResultViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cp_item_search_result_listview, viewGroup,false);
            holder = new ResultViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_item_result_listview_name);
            convertView.setTag(holder);
        } else {
            holder = (ResultViewHolder) convertView.getTag();
        }
        // getView is only asked for positions below getCount, which is zero while mCities is null,
        // so this read needs no null check.
        holder.name.setText(mCities.get(position).getName());
        return convertView;
    }

    /**
     * Kept as the row's tag so a recycled row skips the findViewById lookup.
     */
    public static class ResultViewHolder {
        TextView name;
    }

}
