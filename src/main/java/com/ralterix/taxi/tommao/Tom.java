/*
 * Wraps a MainActivity for common screen chores: reading a string from the "shareData"
 * preferences, showing or hiding a view by id, finding a TextView, and adding or replacing
 * fragments in R.id.myFrameLayout. Every method works on the activity given to the constructor, so
 * it must already have its content view set for id lookups to find anything.
 */
package com.ralterix.taxi.tommao;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ralterix.taxi.MainActivity;
import com.ralterix.taxi.R;

public class Tom {
    public MainActivity mainActivity;
    public Tom(MainActivity myactivity){
        this.mainActivity = myactivity;
    }
    public String getLocalStorage(String storageKey){
        SharedPreferences storage = mainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE);
        String storageData = storage.getString(storageKey, null);
        // A missing key gives an empty string rather than null, so callers cannot tell an unset
        // key from one stored as empty.
        return storageData == null ? "" : storageData;
    }
    public void setShow(int id, boolean isShow){
        // An id not in the current layout is ignored rather than failing.
        if(mainActivity.findViewById(id)==null)return;
        if(isShow){
            mainActivity.findViewById(id).setVisibility(View.VISIBLE);
        }else{
            mainActivity.findViewById(id).setVisibility(View.GONE);
        }
    }
    public TextView getTextView(int id){
        return (TextView) mainActivity.findViewById(id);
    }
    /**
     * Adds on top of what the container already holds; both the fragment tag and the back-stack
     * name are the class name, so a second add of the same class gets the same tag.
     */
    public void goFragment(Fragment whereToGO, boolean addtoBackStack) {
        if (addtoBackStack) {
            mainActivity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.myFrameLayout, whereToGO, whereToGO.getClass().getName())
                    .addToBackStack(whereToGO.getClass().getName())
                    .commit();
        } else {
            mainActivity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.myFrameLayout, whereToGO, whereToGO.getClass().getName())
                    .commit();
        }
    }
    /**
     * Removes the container's fragments and commits even if the activity has saved its state, in
     * which case the change can be lost on restore.
     */
    public void replaceFragment(Fragment whereToGO) {
        mainActivity
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.myFrameLayout, whereToGO, whereToGO.getClass().getName())
                .commitAllowingStateLoss();
    }
}
