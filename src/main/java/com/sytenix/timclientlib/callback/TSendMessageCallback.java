/*
 * Send callback for one message: onSuccessHandler and onErrorHandler post onSuccess and onError to
 * the main looper, so they run there later, even when called from it.
 */
package com.sytenix.timclientlib.callback;

import com.sytenix.timclientlib.model.bean.TIMMessage;
import com.sytenix.timclientlib.utils.TCommonUtils;

/**
 * 发送消息回调; the handlers deliver the final result on the main thread.
 */
public abstract class TSendMessageCallback {
    /**
     * No handler posts this one, so it runs on whatever thread the caller uses.
     */
    public abstract void onProgress(TIMMessage timMessage, int progress);

    public abstract void onSuccess(TIMMessage timMessage);

    public abstract void onError(TIMMessage timMessage, int errorCode, String errorDesc);

    public void onSuccessHandler(final TIMMessage timMessage) {
        TCommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onSuccess(timMessage);
            }
        });
    }

    public void onErrorHandler(final TIMMessage timMessage, final int errorCode, final String errorDesc) {
        TCommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onError(timMessage, errorCode, errorDesc);
            }
        });
    }
}
