package com.sytenix.oslib.listener;

import com.sytenix.oslib.model.message.OnlineMessage;
import com.sytenix.timclientlib.model.bean.TIMMessage;

/**
 * 发送消息回调: the IM layer reports a TIMMessage, which reaches the OnlineMessage forms as the
 * OnlineMessage that it carries.
 */
public interface OnlineSendMessageCallback {
    void onProgress(OnlineMessage message, int progress);

    void onSuccess(OnlineMessage message);

    void onError(OnlineMessage message, int errorCode, String errorDesc);

    default void onProgress(TIMMessage message, int progress) {
        onProgress(OnlineMessage.obtain(message), progress);
    }

    default void onSuccess(TIMMessage message) {
        onSuccess(OnlineMessage.obtain(message));
    }

    default void onError(TIMMessage message, int errorCode, String errorDesc) {
        onError(OnlineMessage.obtain(message), errorCode, errorDesc);
    }
}
