/*
 * Shows search results in a ListView, each result a string map whose "place" value becomes the
 * title and "add" value the description. The rows live in this class's own field, not in
 * ArrayAdapter's storage, so getCount and getView read that field and setData swaps it.
 */
package com.ralterix.taxi.tommao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralterix.taxi.R;

import java.util.HashMap;
import java.util.List;

public class SearchStartListAdapter extends ArrayAdapter<HashMap<String, String>> {
    private List<HashMap<String, String>> listViewData;
    private String TAG="SearchStartListAdapter";
    public SearchStartListAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> listViewData){
        // The list is not passed to super, so ArrayAdapter's own item list stays empty and getItem
        // would not see these rows.
        super(context, textViewResourceId);
        this.listViewData = listViewData;
    }
    public void setData(List<HashMap<String, String>> listViewData) { // 赋值方法
        this.listViewData = listViewData;
        notifyDataSetChanged(); // 因为要使用新数据源，所以需要调用这个
    }
    @Override
    public int getCount() {
        if (listViewData == null) {
            return 0;
        }
        return listViewData.size();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, String> listItem = listViewData.get(position);
        // A fresh row is inflated on every call; convertView is not reused.
        View view= LayoutInflater.from(getContext()).inflate(R.layout.activity_search_start_listitem, parent, false);
        TextView title=(TextView)view.findViewById(R.id.title);
        // A map missing a key gets null text, which shows as empty.
        title.setText(listItem.get("place"));
        TextView desc=(TextView)view.findViewById(R.id.desc);
        desc.setText(listItem.get("add"));
        return view;
    }
}
