/*
 * Writes debug log lines under the tag "tom", prefixed with "s: ".
 */
package com.ralterix.taxi.tommao;

import android.util.Log;

public class Tlog {
    public static void s(Object s){
       Log.d("tom", "s: " + s);
    }
}
