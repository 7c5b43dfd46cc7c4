/*
 * Callbacks for a socket's open, text message, close and error events.
 */
package com.ralterix.taxi.tommao;

public interface JWebSocketClientListener {
    void onOpen();
    void onMessage(String msg);
    void onClosed();
    void onError();
}
