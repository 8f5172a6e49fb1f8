/*
 * Runs a VPN tunnel through the native xsocks library on a worker thread. Clients start it with an
 * intent action carrying a profile Bundle, or bind to read the status and register listeners.
 * start() always calls stop() first, which joins the old worker, so only one run() is active at a
 * time. run() connects the native side, builds the tun interface, hands its fd over, then waits on
 * mLock until stopped before tearing everything down.
 */
package com.prinono.scan.cn.xsocks;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import xsocks.Native;
import xsocks.Protector;

public class XSocksService extends VpnService implements Runnable {
	/**
	 * Monitor shared by stop() and run(); mStopped is read and set under it so the wake-up cannot
	 * be missed.
	 */
	private Object mLock = new Object();
	private Bundle mProfile;
	private volatile Thread mThread;
	private boolean mStopped;
	private ParcelFileDescriptor mInterface;
	private String mStatus = "disconnected";

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public XSocksService getService() {
            return XSocksService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Only "connect" and "disconnect" act; any other action is ignored.
			if (intent.getAction().equals("connect")) {
				start(intent.getExtras());
			} else if (intent.getAction().equals("disconnect")) {
				stop();
			}
		}
		// START_NOT_STICKY keeps Android from recreating the service on its own after it is
		// killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
	}

	private void start(Bundle bundle) {
		// A null bundle is ignored, so any running tunnel keeps going.
		if (bundle != null) {
			stop();

			// The flag is reset only after stop() has joined the old worker, so the new run() does
			// not see the old stop.
			mStopped = false;
			mProfile = bundle;
			mThread = new Thread(this);
			mThread.start();
		}
	}

	private void stop() {
		// Marks the worker stopped and wakes run() out of its wait, then joins so the old tunnel is
		// fully torn down before returning. start() relies on this so only one worker thread runs
		// at a time. The flag keeps a stop that comes before the wait from being lost.
		Thread thread = mThread;
		if (thread != null) {
			synchronized(mLock) {
				mStopped = true;
				mLock.notify();
			}
			try {
				thread.join();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void run() {
	    setStatus("connecting");
        Native nativeLib = new Native();

		// The native code passes its own socket ids here; protect() keeps those sockets outside
		// the VPN so they do not loop back into the tunnel.
		nativeLib.setProtector(new Protector() {
			@Override
			public void control(long socketId) {
				protect((int) socketId);
			}
		});

        String name = mProfile.getString("name");
        if (name == null) {
            name = "XSocks";
        }
		String server = mProfile.getString("server");
		String cipher = mProfile.getString("cipher");
		String password = mProfile.getString("password");
		int mode = mProfile.getInt("mode");
		String local = mProfile.getString("local");
		String target = mProfile.getString("target");

        // With no server the worker skips the tunnel and goes straight to "disconnected".
        if (server != null) {
            nativeLib.connect(server, cipher, password, mode, local, target);

            setStatus("connected_text");

            try {
                mInterface = establish(name, "10.37.0.2/24", "8.8.8.8", 1500);
                nativeLib.startByFD(mInterface.getFd(), "tun0");

                // Block until stop() marks this thread stopped
                synchronized(mLock) {
                    while (!mStopped) mLock.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed on every path, including when establish or startByFD throws.
                if (mInterface != null) {
                    try {
                        mInterface.close();
                    } catch (Exception e) {
                    }
                    mInterface = null;
                }
            }

			// The fd-based forwarding is stopped before the native connection is dropped.
			nativeLib.stop();
			setStatus("disconnecting");
			nativeLib.disconnect();
		}

		setStatus("disconnected");

		// Once cleared, a later stop() sees no thread and returns at once.
		mThread = null;
	}

	private ParcelFileDescriptor establish(String session, String address, String dns, int mtu) {
		Builder builder = new Builder();
		builder.setSession(session);
		builder.setMtu(mtu);

		String[] addr = address.split("/");
		builder.addAddress(addr[0], Integer.parseInt(addr[1]));
		builder.addRoute("0.0.0.0", 0);
		builder.addDnsServer(dns);

		return builder.establish();
	}

	public String getStatus() {
		return mStatus;
	}

	private final List<StatusListener> mListeners = new ArrayList<StatusListener>();

	public interface StatusListener {
		public void statusChanged(String status);
	}

	public void registerListener(StatusListener listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(StatusListener listener) {
		mListeners.remove(listener);
	}

	private Handler mHandler = new Handler();

	private void notifyListeners(final String status) {
		// Listeners run on the Handler's looper thread, not on the worker that changed the status.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusListener listener : mListeners) {
					listener.statusChanged(status);
				}
			}
		});
	}

	public void setStatus(String status) {
		// Repeating the current status fires no notification.
		if (!status.equals(mStatus)) {
			mStatus = status;
			notifyListeners(status);
		}
	}
}
