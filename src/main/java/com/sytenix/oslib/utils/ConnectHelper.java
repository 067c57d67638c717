/*
 * Singleton that takes down the IM connection in a fixed order. MQTT is disconnected first, then
 * the stored connect option and the pending messages are optionally cleared, and the listener runs
 * last.
 */
package com.sytenix.oslib.utils;

import com.sytenix.oslib.listener.OnlineDisconnectListener;
import com.sytenix.timclientlib.manager.TIMBaseManager;
import com.sytenix.timclientlib.manager.TIMMessageManager;
import com.sytenix.timclientlib.manager.TIMMqttManager;
import com.sytenix.timclientlib.model.options.TIMConnectOption;

/**
 * 断开连接: ends the MQTT connection. Without push the login is dropped as well, and
 * isClearMessage drops the messages not yet sent.
 */
public class ConnectHelper {

    static class SingletonHolder {
        static ConnectHelper sInstance = new ConnectHelper();
    }

    public static ConnectHelper getConnectHelper() {
        return SingletonHolder.sInstance;
    }

    public void disConnect(boolean isReceivePush, boolean isClearMessage, OnlineDisconnectListener listener) {
        TIMMqttManager.getInstance().disconnectMqtt();
        if (!isReceivePush) {
            // A new TIMConnectOption replaces the one that connect stored, along with its token
            // and user id.
            TIMBaseManager.getInstance().setConnectOption(new TIMConnectOption());
        }
        if (isClearMessage) {
            TIMMessageManager.getInstance().clearUnSendMessageAndListener();
        }
        // The listener is optional and is called once the calls above have returned.
        if (null != listener) {
            listener.onDisconnect();
        }
    }
}
