/*
 * Shows a list of route lines, each with start and end place, passenger count, total fare and a
 * booked time. The reduce, plus and confirm buttons only pass the row position to the MyClick
 * callback given to the constructor; the caller changes the entity and then calls setData to
 * redraw. Clearing the booked time edits the entity in place and redraws at once. Tapping the time
 * stores the row position and slides the activity's picker view up by animating its bottom margin
 * to 0.
 */
package com.ralterix.taxi.tommao;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralterix.taxi.MainActivity;
import com.ralterix.taxi.R;

import java.util.List;

public class LinesAdpter extends RecyclerView.Adapter<LinesAdpter.MyViewHolder> {
    private Context mContext;
    private List<LineDBEntity> lineDBEntities;
    private MyClick myClick;
    /**
     * The list may be null, in which case getItemCount reports no rows until setData supplies one.
     */
    public LinesAdpter(Context context, List<LineDBEntity> lineDBEntities, MyClick myClick) {
        mContext = context;
        this.lineDBEntities = lineDBEntities;
        this.myClick = myClick;
    }
    public void setData(List<LineDBEntity> lineDBEntities) { // 赋值方法
        this.lineDBEntities = lineDBEntities;
        notifyDataSetChanged(); // 因为要使用新数据源，所以需要调用这个
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_lines, parent, false);
        return new MyViewHolder(v);
    }
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Runs for each row that comes on screen and for every row after notifyDataSetChanged, so
        // all text and listeners are rebuilt from the entity at this position.
        LineDBEntity lineDBEntity=lineDBEntities.get(position);

        holder.startplacebox.setText(lineDBEntity.getStartplace());
        holder.endplacebox.setText(lineDBEntity.getEndplace());

        int num=lineDBEntity.getNum();
        holder.personbox.setText(num+" 人");
        // The fare is the per-person money times the count, formatted as a double: money 12.5 with
        // num 2 shows "25.0".
        double money=lineDBEntity.getMoney();
        holder.moneybox.setText(String.format("%s", (money*num)));

        // Listeners are set again on every bind, replacing those a recycled holder kept from its
        // previous row.
        holder.reducebox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter does not change num itself; the callback must update the entity and
                // call setData for the count and fare to change.
                myClick.reduce(position);
            }
        });
        holder.plusbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myClick.plus(position);
            }
        });
        holder.confirmbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myClick.confirm(position);
            }
        });
        //预约时间
        String apptime=lineDBEntity.getAppTime();
        // A null time means no booking: the fixed label is shown and the clear icon is hidden; any
        // non-null string, even an empty one, is shown as is with the icon visible.
        if(apptime!=null){
            holder.apptimebox.setText(apptime);
            holder.timeoffbox.setVisibility(View.VISIBLE);
        }else{
            holder.apptimebox.setText("现在 >");
            holder.timeoffbox.setVisibility(View.GONE);
        }
        holder.timeoffbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the time to null and its date, hour and minute parts to empty strings, so
                // the next bind takes the no-booking branch; setData with the same list just
                // triggers the redraw.
                lineDBEntities.get(position).setAppTime(null);
                lineDBEntities.get(position).setAppDate("");
                lineDBEntities.get(position).setAppHour("");
                lineDBEntities.get(position).setAppMinute("");
                setData(lineDBEntities);
            }
        });
        holder.apptimebox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs the adapter's context to be MainActivity; any other context
                // throws here before the null check is reached.
                MainActivity myactivity = (MainActivity) mContext;
                if (myactivity == null) return;
                TomMao.setStorage(mContext, "pickertype", "line");
                // The position is stored as decimal text, so row 3 is saved as "3".
                TomMao.setStorage(mContext, "linedatapostion", position + "");
                View fragmentPicker = myactivity.findViewById(R.id.fragmentpicker);
                // The picker's layout params must be LinearLayout params, the type
                // changeMarginBottom casts to; the margin moves from its current value to 0 over
                // 200 ms.
                LinearLayout.LayoutParams paramsPicker = (LinearLayout.LayoutParams) fragmentPicker.getLayoutParams();
                TomAnimation.changeMarginBottom(fragmentPicker, paramsPicker.bottomMargin, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (lineDBEntities == null) {
            return 0;
        }
        return lineDBEntities.size();
    }

    /**
     * Looks up each row view once, when the row is inflated, so binds only set text and listeners.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView startplacebox;
        private TextView endplacebox;
        private TextView moneybox;
        private TextView reducebox;
        private TextView personbox;
        private TextView plusbox;
        private TextView confirmbox;
        private TextView apptimebox;
        private ImageView timeoffbox;
        MyViewHolder(View view) {
            super(view);
            startplacebox = (TextView) view.findViewById(R.id.startplacebox);
            endplacebox = (TextView) view.findViewById(R.id.endplacebox);
            moneybox = (TextView) view.findViewById(R.id.moneybox);
            reducebox = (TextView) view.findViewById(R.id.reducebox);
            personbox = (TextView) view.findViewById(R.id.personbox);
            plusbox = (TextView) view.findViewById(R.id.plusbox);
            confirmbox = (TextView) view.findViewById(R.id.confirmbox);
            apptimebox = (TextView) view.findViewById(R.id.apptimebox);
            timeoffbox = (ImageView) view.findViewById(R.id.timeoffbox);
        }
    }

    /**
     * Implemented by the screen that owns the list; each method receives the adapter position of
     * the tapped row.
     */
    public interface MyClick {
        void reduce(int position);
        void plus(int position);
        void confirm(int position);
    }
}
