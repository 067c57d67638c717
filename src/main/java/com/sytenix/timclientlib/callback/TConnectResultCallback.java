/*
 * Connection result callback: a caller reports through onSuccessHandler or onErrorHandler, and
 * each posts the matching abstract method to the main looper. A subclass's onSuccess or onError
 * therefore runs on the main thread, later than the handler call, even when the handler is called
 * from the main thread.
 */
package com.sytenix.timclientlib.callback;

import com.sytenix.timclientlib.utils.TCommonUtils;

/**
 * 连接结果回调; the handlers deliver the result on the main thread.
 */
public abstract class TConnectResultCallback {
    public abstract void onSuccess(String data);

    public abstract void onError(int errorCode, String errorDesc);

    public void onSuccessHandler(final String data) {
        TCommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onSuccess(data);
            }
        });
    }

    public void onErrorHandler(final int errorCode, final String errorDesc) {
        TCommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onError(errorCode, errorDesc);
            }
        });
    }
}
