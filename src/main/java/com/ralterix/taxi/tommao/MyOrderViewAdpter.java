/*
 * Fills a ListView with past orders: start and end place, pay time, a "¥ "-prefixed total and a
 * car picture loaded with Glide. getView reuses row views handed back by the ListView and keeps
 * their child views in a ViewHolder stored as the view's tag. getCount and getView both read the
 * list field, so setData replaces the rows for both at once.
 */
package com.ralterix.taxi.tommao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralterix.taxi.R;

import java.util.List;

public class MyOrderViewAdpter extends ArrayAdapter<MyOrderViewEntity> {
    private int resourceId;
    private List<MyOrderViewEntity> myOrderViewEntities;

    /**
     * resource is the row layout that getView inflates; it must contain the five view ids looked
     * up there.
     */
    public MyOrderViewAdpter(Context context, int resource, List<MyOrderViewEntity> objects) {
        super(context, resource, objects);
        resourceId = resource;
        myOrderViewEntities = objects;
    }

    /**
     * getCount and getView read this field, which starts as the list given to the constructor;
     * setData points it at a new list.
     */
    public void setData(List<MyOrderViewEntity> myOrderViewEntities) { // 赋值方法
        this.myOrderViewEntities = myOrderViewEntities;
        notifyDataSetChanged(); // 因为要使用新数据源，所以需要调用这个
    }
    @Override
    public int getCount() {
        // Assumes the list is non-null, since size is called on it directly.
        return myOrderViewEntities.size();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads the list set through setData, the one getCount counts (getItem would read the
        // list passed to the constructor, which a refresh replaces).
        MyOrderViewEntity myOrderViewEntity = myOrderViewEntities.get(position);
        View view;
        ViewHolder viewHolder;
        // Inflation and the id lookups happen only when no recycled view is offered; a recycled
        // view must carry the ViewHolder set below as its tag.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.startPlace = (TextView) view.findViewById(R.id.startPlace);
            viewHolder.payTime = (TextView) view.findViewById(R.id.payTime);
            viewHolder.priceTotal = (TextView) view.findViewById(R.id.priceTotal);
            viewHolder.carPic = (ImageView) view.findViewById(R.id.carPic);
            viewHolder.endPlace = (TextView) view.findViewById(R.id.endPlace);
            view.setTag(viewHolder); // 将ViewHolder存储在View中
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag(); // 重新获取ViewHolder
        }
        // A null entity leaves every text empty and passes null to Glide, so a reused row does not
        // keep the previous order's data.
        viewHolder.startPlace.setText(myOrderViewEntity != null ? myOrderViewEntity.getStartPlace() : null);
        viewHolder.payTime.setText(myOrderViewEntity != null ? myOrderViewEntity.getPayTime() : null);
        // The total is shown as stored, after the sign and a space: "32" becomes "¥ 32".
        viewHolder.priceTotal.setText(myOrderViewEntity != null ? "¥ " + myOrderViewEntity.getPriceTotal() : null);
        viewHolder.endPlace.setText(myOrderViewEntity != null ? myOrderViewEntity.getEndPlace() : null);
        Glide.with(getContext()).load(myOrderViewEntity != null ? myOrderViewEntity.getCarPic() : null).into(viewHolder.carPic);
        return view;
    }
    /**
     * Caches the five child views of one row view.
     */
    private class ViewHolder {
        TextView startPlace;
        TextView payTime;
        TextView priceTotal;
        ImageView carPic;
        TextView endPlace;
    }
}
