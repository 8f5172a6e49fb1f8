/*
 * Each callback of the Java-WebSocket client only writes a line at error level to the log, several
 * of them with the server address. Incoming messages are logged and not otherwise handled.
 */
package com.prinono.scan.cn.im;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * Websocket client that reports the app's usage events to the server.
 */
public class LcWebSocketClient extends WebSocketClient {
    private static final String TAG = "LcWebSocketClient";

    public LcWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.e(TAG, "onOpen " + getURI());
    }

    @Override
    public void onMessage(String message) {
        Log.e(TAG, "onMessage " + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Subclasses in LcWebSocketClientService call this method first and then schedule a
        // reconnect.
        Log.e(TAG, "onClose " + getURI() + " " + code + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "onError " + ex);
    }
}
