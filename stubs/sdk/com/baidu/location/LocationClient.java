// Stand-in for the Baidu location SDK client.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No positioning is available here: each request reports the fix a test set with
 * setLastKnownLocation, or a "no fix" result (TypeCriteriaException).
 */
public class LocationClient {
    private static volatile BDLocation lastKnown;

    private final Context context;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private Handler handler;

    public LocationClient(Context context) {
        this.context = context;
    }

    /** Stand-in only: the fix every client reports from now on (null: no fix). */
    public static void setLastKnownLocation(BDLocation location) {
        lastKnown = location == null ? null : new BDLocation(location);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    /** Starts locating: a result reaches the listeners on the main thread, then every scan span. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler = new Handler(Looper.getMainLooper());
        handler.post(tick);
    }

    public void stop() {
        started = false;
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation fix = lastKnown;
            for (BDLocationListener l : listeners) {
                l.onReceiveLocation(fix != null ? new BDLocation(fix) : new BDLocation());
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            } else {
                started = false;
            }
        }
    };
}
