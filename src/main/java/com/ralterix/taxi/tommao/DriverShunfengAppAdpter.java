/*
 * An ArrayAdapter that shows one row for each DriverShunfengAppEntity: start time, start and end
 * place, name, a male or female icon, a photo loaded by Glide and zero to five points. Each row
 * has its own small flow. Confirm slides a reconfirm panel open to 40dp, cancel slides it shut,
 * and reconfirm shuts it and then passes the row's order number to FragmentWait.confirmShunfeng.
 * The call button passes the row's mobile number to FragmentWait.callPhone. setData swaps the list
 * that getCount and getView read.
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
import com.google.android.flexbox.FlexboxLayout;
import com.ralterix.taxi.R;

import java.util.List;

public class DriverShunfengAppAdpter extends ArrayAdapter<DriverShunfengAppEntity> {
    private int resourceId;
    private FragmentWait fragmentWait;
    /**
     * getCount and getView read this field and not ArrayAdapter's own storage, so it must never be
     * null.
     */
    private List<DriverShunfengAppEntity> driverShunfengAppEntities;

    public DriverShunfengAppAdpter(Context context, int resource, List<DriverShunfengAppEntity> objects,FragmentWait fragmentWait) {
        super(context, resource, objects);
        this.resourceId = resource;
        this.driverShunfengAppEntities=objects;
        this.fragmentWait=fragmentWait;
    }
    /**
     * Only getCount and getView see the new list. The list the superclass got in the constructor
     * is left unchanged.
     */
    public void setData(List<DriverShunfengAppEntity> data){
        this.driverShunfengAppEntities=data;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // Throws NullPointerException if setData was given null.
        return driverShunfengAppEntities.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final DriverShunfengAppEntity driverShunfengAppEntity = driverShunfengAppEntities.get(position);
        // Captured as finals so the click listeners created below keep this row's values.
        final String orderNumber=driverShunfengAppEntity.getOrderNumber();
        final String mobile=driverShunfengAppEntity.getMobile();
        ViewHolder viewHolder;
        // A fresh row is inflated once and its child lookups are cached in a ViewHolder stored as
        // the tag. A recycled row reuses that holder without calling findViewById again.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.driverimgbox=view.findViewById(R.id.driverimgbox);
            viewHolder.confirmbox=view.findViewById(R.id.confirmbox);
            viewHolder.frc_starttime=view.findViewById(R.id.frc_starttime);
            viewHolder.frc_startplace=view.findViewById(R.id.frc_startplace);
            viewHolder.frc_endplace=view.findViewById(R.id.frc_endplace);
            viewHolder.femalebox=view.findViewById(R.id.femalebox);
            viewHolder.malebox=view.findViewById(R.id.malebox);
            viewHolder.namebox=view.findViewById(R.id.namebox);
            viewHolder.callbox=view.findViewById(R.id.callbox);
            viewHolder.cancelbox=view.findViewById(R.id.cancelbox);
            viewHolder.reconfirmbox=view.findViewById(R.id.reconfirmbox);
            viewHolder.reconfirm=view.findViewById(R.id.reconfirm);
            viewHolder.totalbox=view.findViewById(R.id.totalbox);
            viewHolder.point1=view.findViewById(R.id.point1);
            viewHolder.point2=view.findViewById(R.id.point2);
            viewHolder.point3=view.findViewById(R.id.point3);
            viewHolder.point4=view.findViewById(R.id.point4);
            viewHolder.point5=view.findViewById(R.id.point5);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // Listeners are set again on every bind, so a recycled row acts on the current entity's
        // order number and mobile number, not on those of its earlier position.
        final ViewHolder finalViewHolder = viewHolder;
        viewHolder.confirmbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animates the reconfirm panel's height from 0 to 40dp, converted to pixels by
                // TomMao.dip2px.
                TomAnimation.changeHeight(finalViewHolder.reconfirm,0,TomMao.dip2px(getContext(),40));
            }
        });
        viewHolder.cancelbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TomAnimation.changeHeight(finalViewHolder.reconfirm,TomMao.dip2px(getContext(),40),0);
            }
        });
        viewHolder.reconfirmbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the panel first, then asks FragmentWait to confirm this order.
                TomAnimation.changeHeight(finalViewHolder.reconfirm,TomMao.dip2px(getContext(),40),0);
                fragmentWait.confirmShunfeng(orderNumber);
            }
        });
        // "0" shows the male icon and any other value shows the female icon. A null sex throws
        // NullPointerException.
        if (driverShunfengAppEntity.getSex().equals("0")){
           viewHolder.malebox.setVisibility(View.VISIBLE);
           viewHolder.femalebox.setVisibility(View.GONE);
        }else {
            viewHolder.malebox.setVisibility(View.GONE);
            viewHolder.femalebox.setVisibility(View.VISIBLE);
        }
        viewHolder.frc_starttime.setText(driverShunfengAppEntity.getStartTime());
        viewHolder.frc_startplace.setText(driverShunfengAppEntity.getStartPlace());
        viewHolder.frc_endplace.setText(driverShunfengAppEntity.getEndPlace());
        viewHolder.namebox.setText(driverShunfengAppEntity.getName());
        // Parses the text as a double and truncates it toward zero: "3.7" becomes 3 and "5.0"
        // becomes 5. Text that is not a number throws NumberFormatException.
        int servicePoint=(int)Double.valueOf(driverShunfengAppEntity.getSerivcePoint()).doubleValue();
        // Values 1 to 5 show that many points. For 0 or anything above 5, no branch runs and the
        // row shows no points, not those of the row it was recycled from.
        viewHolder.point1.setVisibility(View.GONE);
        viewHolder.point2.setVisibility(View.GONE);
        viewHolder.point3.setVisibility(View.GONE);
        viewHolder.point4.setVisibility(View.GONE);
        viewHolder.point5.setVisibility(View.GONE);
        if(servicePoint==1){
            viewHolder.point1.setVisibility(View.VISIBLE);
            viewHolder.point2.setVisibility(View.GONE);
            viewHolder.point3.setVisibility(View.GONE);
            viewHolder.point4.setVisibility(View.GONE);
            viewHolder.point5.setVisibility(View.GONE);
        }
        if(servicePoint==2){
            viewHolder.point1.setVisibility(View.VISIBLE);
            viewHolder.point2.setVisibility(View.VISIBLE);
            viewHolder.point3.setVisibility(View.GONE);
            viewHolder.point4.setVisibility(View.GONE);
            viewHolder.point5.setVisibility(View.GONE);
        }
        if(servicePoint==3){
            viewHolder.point1.setVisibility(View.VISIBLE);
            viewHolder.point2.setVisibility(View.VISIBLE);
            viewHolder.point3.setVisibility(View.VISIBLE);
            viewHolder.point4.setVisibility(View.GONE);
            viewHolder.point5.setVisibility(View.GONE);
        }
        if(servicePoint==4){
            viewHolder.point1.setVisibility(View.VISIBLE);
            viewHolder.point2.setVisibility(View.VISIBLE);
            viewHolder.point3.setVisibility(View.VISIBLE);
            viewHolder.point4.setVisibility(View.VISIBLE);
            viewHolder.point5.setVisibility(View.GONE);
        }
        if(servicePoint==5){
            viewHolder.point1.setVisibility(View.VISIBLE);
            viewHolder.point2.setVisibility(View.VISIBLE);
            viewHolder.point3.setVisibility(View.VISIBLE);
            viewHolder.point4.setVisibility(View.VISIBLE);
            viewHolder.point5.setVisibility(View.VISIBLE);
        }
        viewHolder.callbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentWait.callPhone(mobile);
            }
        });
        // Glide loads the row's image into the recycled ImageView, and reusing the same target
        // replaces any load still pending for the row's earlier position.
        Glide.with(getContext()).load(driverShunfengAppEntity.getImg()).into(viewHolder.driverimgbox);
        return view;
    }

    /**
     * ViewHolder 类
     */
    private class ViewHolder {
        /**
         * These fields hold the view references from one inflation and are filled only when the
         * row is first created.
         */
        ImageView driverimgbox;
        TextView confirmbox;
        TextView frc_starttime;
        TextView frc_startplace;
        TextView frc_endplace;
        ImageView femalebox;
        ImageView malebox;
        TextView namebox;
        ImageView callbox;
        TextView cancelbox;
        TextView reconfirmbox;
        FlexboxLayout reconfirm;
        FlexboxLayout totalbox;
        View point1;
        View point2;
        View point3;
        View point4;
        View point5;
    }
}
