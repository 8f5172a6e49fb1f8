/*
 * onCreate loads the settings file and opens one client per websocket address. When a client
 * closes, a check is posted to the main thread after RECONNECT_DELAY, and it reconnects only if
 * the service is still alive and that socket is still closed. onDestroy marks the service
 * destroyed, drops pending checks and closes both clients. Bound screens reach client and client2
 * through the binder's getService.
 */
package com.prinono.scan.cn.im;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lc.net.utils.AppConfig;
import com.prinono.scan.cn.BuildConfig;

import java.net.URI;

/**
 * Keeps the two usage-event websockets (client and client2) connected to the addresses of the
 * app's settings, reconnecting a closed one after a while. Screens bind to it to send events.
 */
public class LcWebSocketClientService extends Service {
    /**
     * Wait before a reconnect attempt, in milliseconds.
     */
    private static final long RECONNECT_DELAY = 5000;

    public LcWebSocketClient client;
    public LcWebSocketClient client2;
    private final LcWebSocketClientBinder binder = new LcWebSocketClientBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on destroy and read by the posted checks, both on the main thread.
     */
    private boolean destroyed;

    public class LcWebSocketClientBinder extends Binder {
        public LcWebSocketClientService getService() {
            return LcWebSocketClientService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This fills AppConfig.wsUrl and wsUrl2, so it has to run before the two connect calls.
        AppConfig.readPropertiesFile(this, BuildConfig.channel);
        client = connect(AppConfig.wsUrl);
        client2 = connect(AppConfig.wsUrl2);
    }

    private LcWebSocketClient connect(String url) {
        // URI.create throws IllegalArgumentException if the settings file gives a malformed
        // address.
        LcWebSocketClient webSocketClient = new LcWebSocketClient(URI.create(url)) {
            @Override
            public void onClose(int code, String reason, boolean remote) {
                super.onClose(code, reason, remote);
                // The close called from onDestroy also lands here, possibly after
                // removeCallbacksAndMessages has run; the destroyed flag keeps such a late check
                // from reconnecting.
                handler.postDelayed(() -> {
                    if (!destroyed && isClosed()) {
                        // This reconnects the same client object, so the client and client2 fields
                        // stay valid for bound screens.
                        reconnect();
                    }
                }, RECONNECT_DELAY);
            }
        };
        // connect returns at once; the handshake runs on the library's own thread and ends in
        // onOpen or onError.
        webSocketClient.connect();
        return webSocketClient;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it kills it while the service is
        // started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        client.close();
        client2.close();
        super.onDestroy();
    }
}
