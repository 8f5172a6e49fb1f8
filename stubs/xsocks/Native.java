// Stand-in for the xsocks native tunnel (a device-level native library): keeps the settings it is
// given and logs each call. It opens no sockets and moves no traffic.
package xsocks;

import android.util.Log;

public class Native {
    private static final String TAG = "xsocks";

    private Protector protector;
    private String server;
    private String cipher;
    private String password;
    private int mode;
    private String local;
    private String target;
    private int fd = -1;
    private boolean connected;
    private boolean running;

    public Native() {
    }

    public void setProtector(Protector protector) {
        this.protector = protector;
    }

    public void connect(String server, String cipher, String password, int mode, String local, String target) {
        this.server = server;
        this.cipher = cipher;
        this.password = password;
        this.mode = mode;
        this.local = local;
        this.target = target;
        connected = true;
        Log.i(TAG, "connect server=" + server + " cipher=" + cipher + " mode=" + mode
                + " local=" + local + " target=" + target);
    }

    public void startByFD(int fd, String name) {
        this.fd = fd;
        running = true;
        Log.i(TAG, "startByFD fd=" + fd + " name=" + name);
    }

    public void stop() {
        running = false;
        fd = -1;
        Log.i(TAG, "stop");
    }

    public void disconnect() {
        connected = false;
        Log.i(TAG, "disconnect server=" + server);
    }
}
