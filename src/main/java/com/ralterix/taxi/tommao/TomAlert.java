/*
 * Shows a one-button dialog with a fixed title and icon. Since it cannot be cancelled, the button
 * is the only way to close it, and pressing it calls onConfirm.
 */
package com.ralterix.taxi.tommao;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ralterix.taxi.R;

public class TomAlert {
    public void confirm(Activity activity,String msg, String btnText,
                        final TomAlertInterface tomAlertInterface){
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_launcher_background)//设置标题的图片
                .setTitle("温馨提示")//设置对话框的标题
                .setMessage(msg)//设置对话框的内容
                //设置对话框的按钮
                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tomAlertInterface.onConfirm();
                    }
                })
                .setCancelable(false)
                .create().show();
    }
}
