/*
 * Adapts the java-websocket client to JWebSocketClientListener: each of the four socket callbacks
 * is forwarded to the listener given at construction. The handshake, close code, reason, remote
 * flag and exception are dropped, so the listener learns only that the event happened.
 */
package com.ralterix.taxi.tommao;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class JWebSocketClient extends WebSocketClient {
    private JWebSocketClientListener jWebSocketClientListener;
    /**
     * The listener must be non-null, since every callback calls it without a check.
     */
    JWebSocketClient(URI serverUri, JWebSocketClientListener jWebSocketClientListener) {
        super(serverUri);
        this.jWebSocketClientListener = jWebSocketClientListener;
    }
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        jWebSocketClientListener.onOpen();
    }
    @Override
    public void onMessage(String message) {
        jWebSocketClientListener.onMessage(message);
    }
    @Override
    public void onClose(int code, String reason, boolean remote) {
        jWebSocketClientListener.onClosed();
    }
    @Override
    public void onError(Exception ex) {
        jWebSocketClientListener.onError();
    }
}
