/*
 * Static helpers used across the app: fragment swapping, debug logging, view visibility and text,
 * short toasts, dp/pixel conversion, and string storage in the private 'shareData' preferences
 * file. setStorage and getStorage share that file. getStorage turns a null context or a missing
 * key into an empty string, which callers test with equals.
 */
package com.ralterix.taxi.tommao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 工具集
 */
public class TomMao {

    public static void replaceFragment(FragmentActivity fragmentActivity, Fragment fragment, int resId) {
        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        // The fragment's class name becomes its tag. commitAllowingStateLoss lets the swap run
        // even after the activity has saved its state, but the change is lost if that saved state
        // is restored.
        transaction.replace(resId, fragment, fragment.getClass().getName());
        transaction.commitAllowingStateLoss();
    }

    public static void log(String msg) {
        Log.d("tommao", "log: " + msg);
    }

    public static void show(View layout, int id) {
        layout.findViewById(id).setVisibility(View.VISIBLE);
    }

    public static void hide(View layout, int id) {
        layout.findViewById(id).setVisibility(View.GONE);
    }

    public static void setStorage(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("shareData", Context.MODE_PRIVATE);
        // commit writes to disk before returning, blocking the calling thread.
        sharedPreferences.edit().putString(key, value).commit();
    }

    public static String getStorage(Context context, String key) {
        if (context == null) {
            return "";
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("shareData", Context.MODE_PRIVATE);
        String data = sharedPreferences.getString(key, null);
        if (data == null) {
            data = "";
        }
        return data;
    }

    public static void setText(View theText, String text) {
        ((TextView) theText).setText(text);
    }

    public static void toast(Activity activity, String msg) {
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastWrong(Activity activity) {
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 11dp at density 1.5 gives 16.5
        // + 0.5 = 17px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding: 25px at density 2 gives 12.5 + 0.5 = 13dp.
        return (int) (pxValue / scale + 0.5f);
    }
}
