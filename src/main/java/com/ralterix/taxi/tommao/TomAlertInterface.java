/*
 * Callback run when the TomAlert dialog's button is pressed.
 */
package com.ralterix.taxi.tommao;

public interface TomAlertInterface {
    void onConfirm();
}
