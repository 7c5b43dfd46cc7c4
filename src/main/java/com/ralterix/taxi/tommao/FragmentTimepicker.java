/*
 * Lets the user pick an appointment time on three wheels: today, tomorrow or the day after, then
 * an hour, then a ten-minute slot. For today the hour and minute lists begin at the next free
 * slot, while other days get full lists; changing the date or hour rebuilds the later wheels and
 * resets them to their first entry. The arrays dates, hours and minutes always hold exactly what
 * each wheel shows, so a wheel's value indexes its array directly. On confirm, the storage value
 * "pickertype" decides where the choice goes: "line" writes the "lineorder_" keys and refreshes
 * FragmentMain, and anything else updates any appointment-time labels and writes the "neworder_"
 * keys. Both paths then go back.
 */
package com.ralterix.taxi.tommao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralterix.taxi.MainActivity;
import com.ralterix.taxi.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentTimepicker extends Fragment implements View.OnClickListener {

    /**
     * Host, set in onStart; used for back navigation, storage and finding the appointment-time
     * labels.
     */
    private MainActivity mainActivity;
    private View mapLayout;
    private NumberPicker datePicker;
    private NumberPicker hourPicker;
    private NumberPicker timePicker;
    /**
     * Shown strings of each wheel; replaced together with the wheel's displayed values so that
     * getValue stays a valid index.
     */
    private String[] dates;
    private String[] hours;
    private String[] minutes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapLayout = inflater.inflate(R.layout.fragment_timepicker, null);
        return mapLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The host must be a MainActivity, or this cast throws.
        mainActivity = ((MainActivity) getActivity());

        // Lists are rebuilt from the clock on every onStart, so returning to the fragment resets
        // the selection to the first free slot.
        initPicker();

        initClick();
    }

    private void initClick() {
        mapLayout.findViewById(R.id.off).setOnClickListener(this);
        mapLayout.findViewById(R.id.confirmTime).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.off) {
            mainActivity.onBackPressed();
        }
        if (id == R.id.confirmTime) {
            if (TomMao.getStorage(mainActivity, "pickertype").equals("line")) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The stored values are the displayed strings themselves, such as "14 点", not
                // numbers.
                TomMao.setStorage(activity, "lineorder_appdate", dates[datePicker.getValue()]);
                TomMao.setStorage(activity, "lineorder_apphour", hours[hourPicker.getValue()]);
                TomMao.setStorage(activity, "lineorder_appminute", minutes[timePicker.getValue()]);

                FragmentMain.updateTime();

                mainActivity.onBackPressed();
                return;
            }

            TextView appointTimeFragmentMain = ((TextView) mainActivity.findViewById(R.id.appointTimeFragmentMain));
            TextView appointTimeFragmentPreorder = ((TextView) mainActivity.findViewById(R.id.appointTimeFragmentPreorder));

            // Each label is updated only if the current activity layout contains it, using the
            // text "date hour minute >".
            if (appointTimeFragmentMain != null) {
                String appointTime = String.format("%s %s %s >", dates[datePicker.getValue()], hours[hourPicker.getValue()], minutes[timePicker.getValue()]);
                appointTimeFragmentMain.setText(appointTime);
            }

            if (appointTimeFragmentPreorder!=null){
                String appointTime = String.format("%s %s %s >", dates[datePicker.getValue()], hours[hourPicker.getValue()], minutes[timePicker.getValue()]);
                appointTimeFragmentPreorder.setText(appointTime);
            }

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            TomMao.setStorage(activity, "neworder_appdate", dates[datePicker.getValue()]);
            TomMao.setStorage(activity, "neworder_apphour", hours[hourPicker.getValue()]);
            TomMao.setStorage(activity, "neworder_appminute", minutes[timePicker.getValue()]);

            mainActivity.onBackPressed();
        }

    }

    // 初始化滚轮选择器
    private void initPicker() {
        datePicker = (NumberPicker) mapLayout.findViewById(R.id.datePicker);
        hourPicker = (NumberPicker) mapLayout.findViewById(R.id.hourPicker);
        timePicker = (NumberPicker) mapLayout.findViewById(R.id.timePicker);

        // Blocking descendant focus keeps the wheels' text fields from taking keyboard input, so
        // values can only be scrolled.
        datePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setWrapSelectorWheel(false);
        timePicker.setWrapSelectorWheel(false);

        // Date index 0 is today and gets the restricted lists; tomorrow and later get all hours
        // and minutes.
        datePicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (newVal == 0) {
                setHourData(1);
                setTimeData(1);
            } else {
                setHourData(0);
                setTimeData(0);
            }
        });
        hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // The minute list is restricted only in the first hour of today, because later hours
            // are wholly in the future.
            if (newVal == 0 && datePicker.getValue() == 0) {
                setTimeData(1);
            } else {
                setTimeData(0);
            }
        });

        // Initial state is today selected, with restricted hour and minute lists.
        setPickerData();
        setHourData(1);
        setTimeData(1);
    }

    private void setPickerData() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        Calendar calendar = Calendar.getInstance();
        // Today is labelled with "今天", while the next two days get their weekday name from
        // getWeek.
        String today = format.format(calendar.getTime()) + " 今天";

        // Calendar.add carries over month and year ends, for example 31 December to 1 January.
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        String tomorrow = format.format(calendar.getTime()) + " " + getWeek(calendar.get(Calendar.DAY_OF_WEEK));

        calendar.add(Calendar.DAY_OF_MONTH, 1);

        String dayAfterTomorrow = format.format(calendar.getTime()) + " " + getWeek(calendar.get(Calendar.DAY_OF_WEEK));

        dates = new String[]{today, tomorrow, dayAfterTomorrow};
        datePicker.setDisplayedValues(dates);
        datePicker.setMinValue(0);
        datePicker.setMaxValue(dates.length - 1);
    }

    /**
     * With isToday 1 the list runs from the current hour to 23. For example, at 14:xx the choices
     * are "14 点" through "23 点", and from 14:50 on, when no slot of 14 点 is left, "15 点" through
     * "23 点". With 0 the list is the full 0 to 23.
     */
    private void setHourData(int isToday) {
        // The old maximum decides the order of the two calls, so the displayed array is never
        // shorter than the range. For example, going from 24 hours to 10 sets the maximum to 9
        // before the shorter array, while going from 10 to 24 sets the array first.
        int max = hourPicker.getMaxValue();
        Calendar now = Calendar.getInstance();
        int startHour = now.get(Calendar.HOUR_OF_DAY);
        if (now.get(Calendar.MINUTE) >= 50 && startHour < 23) {
            startHour++;
        }
        if (isToday == 0) {
            startHour = 0;
        }
        List<String> strings = new ArrayList<>();
        for (int a = startHour; a < 24; a++) {
            strings.add(a + " 点");
        }
        hours = strings.toArray(new String[]{});
        if (max >= hours.length) {
            hourPicker.setMaxValue(hours.length - 1);
            hourPicker.setDisplayedValues(hours);//必须先赋值最大值，再赋值数组数据，不然会溢出
        } else {
            hourPicker.setDisplayedValues(hours);
            hourPicker.setMaxValue(hours.length - 1);
        }
        // Reset to the first entry, since the old value may be past the new range or now mean a
        // different hour.
        hourPicker.setValue(0);
    }

    private void setTimeData(int iscurrentHour) {
        // Same ordering of the maximum and the displayed values as in setHourData.
        int max = timePicker.getMaxValue();
        Calendar now = Calendar.getInstance();
        int currentMinute = now.get(Calendar.MINUTE);
        // The first slot is the ten-minute slot after the current one. Minute 37 gives 3 + 1 = 4,
        // which offers "40 分" and "50 分".
        int firstSlot = currentMinute / 10 + 1;
        if (iscurrentHour == 0) {
            firstSlot = 0;
        }
        // Minutes 50 to 59 give 6: today's first hour is then the next one (see setHourData), which
        // offers every minute. At 23:50 and later, 5 keeps the list from being empty.
        if (firstSlot == 6) {
            firstSlot = now.get(Calendar.HOUR_OF_DAY) < 23 ? 0 : 5;
        }
        List<String> strings = new ArrayList<>();
        for (int a = firstSlot; a < 6; a++) {
            strings.add(a + "0 分");
        }
        minutes = strings.toArray(new String[]{});
        if (max >= minutes.length) {
            timePicker.setMaxValue(minutes.length - 1);
            timePicker.setDisplayedValues(minutes);
        } else {
            timePicker.setDisplayedValues(minutes);
            timePicker.setMaxValue(minutes.length - 1);
        }
        // Reset to the first, earliest slot after every rebuild.
        timePicker.setValue(0);
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday, to Chinese weekday
     * names; any other value returns an empty string.
     */
    private String getWeek(int week) {
        String s = "";
        if (week == 1) {
            s += "星期日";
        }
        if (week == 2) {
            s += "星期一";
        }
        if (week == 3) {
            s += "星期二";
        }
        if (week == 4) {
            s += "星期三";
        }
        if (week == 5) {
            s += "星期四";
        }
        if (week == 6) {
            s += "星期五";
        }
        if (week == 7) {
            s += "星期六";
        }
        return s;
    }


}
