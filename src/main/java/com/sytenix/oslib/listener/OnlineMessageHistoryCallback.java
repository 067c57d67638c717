/*
 * Receives the history messages in reply order, or an error; OnlineManager reports failures as -1.
 */
package com.sytenix.oslib.listener;

import com.sytenix.oslib.model.message.OnlineMessage;

import java.util.List;

public interface OnlineMessageHistoryCallback {
    void onSuccess(List<OnlineMessage> messages);

    void onError(int errorCode, String errorDesc);
}
