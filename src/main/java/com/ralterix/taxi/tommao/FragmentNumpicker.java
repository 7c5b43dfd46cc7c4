/*
 * Lets the user choose how many people share the ride, from "不拼车" (no sharing) to 1, 2 or 3. On
 * confirm, the count goes into storage under "neworder_num" and the two ride-sharing labels in
 * MainActivity are updated when present. FragmentPreorder is asked to recheck the price, and the
 * picker closes through back navigation.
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

public class FragmentNumpicker extends Fragment implements View.OnClickListener {

    private View mapLayout;
    private NumberPicker numpicker;
    private MainActivity mainActivity;
    /**
     * The picker's value is an index into this array, so nums[getValue()] is the chosen text.
     */
    private String[] nums;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapLayout = inflater.inflate(R.layout.fragment_numpicker, null);
        return mapLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        mainActivity = (MainActivity) getActivity();
        initPicker();
        initClick();
    }

    private void initClick() {
        mapLayout.findViewById(R.id.off).setOnClickListener(this);
        mapLayout.findViewById(R.id.confirmTime).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.off) {
            mainActivity.onBackPressed();
        }


        if (id == R.id.confirmTime) {

            String choice = nums[numpicker.getValue()];
            // "不拼车" is stored as 4; any other choice is stored as its own number. For example,
            // value 2 stores "2" and value 0 stores "4".
            int number = 4;

            if (!choice.equals("不拼车")) {
                number = Integer.parseInt(nums[numpicker.getValue()]);
            }

            FragmentActivity activity = getActivity();
            // Returns before any storage or label change if the fragment has already been
            // detached.
            if(activity == null) return;

            TomMao.setStorage(activity, "neworder_num", "" + number);


            TextView pingcheText = mainActivity.findViewById(R.id.pingchetext);
            TextView pingcheTextPreorder = mainActivity.findViewById(R.id.pingchetextpreorder);

            if (pingcheText != null) {
                // Value 0 is always "不拼车", so a value above 0 means a count was chosen.
                if (numpicker.getValue() > 0)
                    pingcheText.setText(String.format("拼车：%s 人", nums[numpicker.getValue()]));
                else
                    pingcheText.setText("不拼车 >");
            }
            if (pingcheTextPreorder != null) {
                if (numpicker.getValue() > 0)
                    pingcheTextPreorder.setText(String.format("拼车：%s 人", nums[numpicker.getValue()]));
                else
                    pingcheTextPreorder.setText("不拼车 >");
            }


            // Looked up by its class name as the tag; the price check runs after the new count has
            // been stored.
            FragmentPreorder fragmentPreorder = (FragmentPreorder) mainActivity.getSupportFragmentManager().findFragmentByTag("com.ralterix.taxi.tommao.FragmentPreorder");
            if (fragmentPreorder != null) {
                fragmentPreorder.checkPrice();
            }

            mainActivity.onBackPressed();
        }

    }

    private void initPicker() {
        numpicker = mapLayout.findViewById(R.id.numpicker);
        nums = new String[]{"不拼车", "1", "2", "3"};
        // Four labels give the range 0 to 3.
        numpicker.setDisplayedValues(nums);
        numpicker.setMinValue(0);
        numpicker.setMaxValue(nums.length - 1);
    }




}
