/*
 * Passes connection-status events from the IM layer on to any number of listeners. The single
 * instance is built on the first getConnectManager call, and its constructor registers it with
 * TIMBaseManager, so listeners hear no status before that first call. Listeners are kept in a
 * copy-on-write list, so adding or removing one inside a callback does not disturb the loop
 * already running.
 */
package com.sytenix.oslib.manager;

import com.sytenix.oslib.listener.OnlineConnectStatusListener;
import com.sytenix.timclientlib.manager.TIMBaseManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 连接状态管理: the IM layer's one connect-status listener, which tells every added listener.
 */
public class OnlineConnectManager implements OnlineConnectStatusListener {
    private final List<OnlineConnectStatusListener> listeners = new CopyOnWriteArrayList<>();

    private OnlineConnectManager() {
        TIMBaseManager.getInstance().setConnectStatusListener(this);
    }

    /**
     * Holder idiom: the JVM builds sInstance once, on first access, with no explicit locking.
     */
    static class SingletonHolder {
        static OnlineConnectManager sInstance = new OnlineConnectManager();
    }

    public static OnlineConnectManager getConnectManager() {
        return SingletonHolder.sInstance;
    }

    /**
     * A listener added twice is held twice and is told of each event twice.
     */
    public void addOnlineConntectStatusListener(OnlineConnectStatusListener listener) {
        listeners.add(listener);
    }

    public void removeOnlineConnectStatusListener(OnlineConnectStatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onConnecting() {
        for (OnlineConnectStatusListener listener : listeners) {
            listener.onConnecting();
        }
    }

    @Override
    public void onConnected() {
        for (OnlineConnectStatusListener listener : listeners) {
            listener.onConnected();
        }
    }

    @Override
    public void onReconnected() {
        for (OnlineConnectStatusListener listener : listeners) {
            listener.onReconnected();
        }
    }

    @Override
    public void onDisconnected() {
        for (OnlineConnectStatusListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onReConnecting() {
        for (OnlineConnectStatusListener listener : listeners) {
            listener.onReConnecting();
        }
    }
}
