/*
 * ConnectHelper calls this after its disconnect steps have run.
 */
package com.sytenix.oslib.listener;

public interface OnlineDisconnectListener {
    void onDisconnect();
}
