/*
 * Watches Android connectivity broadcasts and passes each change to registered listeners and to
 * the app event bus. register and unregister attach and detach one shared receiver, and the
 * registered flag turns repeated calls into no-ops. The receiver ignores broadcasts while
 * unregistered and drops the first one it sees. After that it looks up the current network type
 * and calls notifyListeners.
 */
package app.device.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.zennerel.core.event.TcpConnectStateEvent;

public class NetworkMonitor {
    public List<NetworkListener> listeners = new ArrayList<>();
    public boolean registered;
    public ConnectivityReceiver receiver = new ConnectivityReceiver();
    /**
     * 防止注册广播的时候调用一次
     */
    public boolean notifyEnabled = true;

    /**
     * There is no duplicate check, so a listener added twice is called twice per change, and
     * removeListener drops only one copy.
     */
    public void addListener(NetworkListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public synchronized void register(Context context) {
        if (!registered) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public synchronized void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public final void notifyListeners(int netType) {
        for (NetworkListener listener : listeners) {
            listener.onNetTypeChanged(netType);
        }

        TcpConnectStateEvent event = new TcpConnectStateEvent();
        event.netType = netType;
        // Listeners are called first, in list order; then a TcpConnectStateEvent carrying the same
        // netType goes to the shared EventBus.
        EventBus.getDefault().post(event);
    }

    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && registered) {
                // notifyEnabled is never set back to true, so only the first broadcast in this
                // object's life is skipped, even across unregister and register.
                if (notifyEnabled) {
                    notifyEnabled = false;
                    return ;
                }
                int netType = NetworkManager.NetworkHelper.getNetworkType(context);
                notifyListeners(netType);
            }
        }
    }

    public interface NetworkListener {
        void onNetTypeChanged(int netType);
    }
}
