/*
 * Reports a successful connect, or an error code and description.
 */
package com.sytenix.oslib.listener;

public interface OnlineConnectResultCallback {
    void onSuccess();

    void onError(int errorCode, String errorDesc);
}
