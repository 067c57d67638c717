package com.sytenix.oslib.listener;

/**
 * 连接状态: what the MQTT connection goes through.
 */
public interface OnlineConnectStatusListener {
    void onConnecting();

    void onConnected();

    void onReconnected();

    void onDisconnected();

    void onReConnecting();
}
