package com.sytenix.oslib.listener.impl;

import com.sytenix.oslib.OnlineServiceClient;
import com.sytenix.oslib.listener.OnlineSendMessageCallback;
import com.sytenix.oslib.listener.SendResourceListener;
import com.sytenix.oslib.model.message.OnlineMessage;
import com.sytenix.timclientlib.model.bean.TIMMessage;

/**
 * Once the file is uploaded, the message goes out with the file's URL.
 */
public class SendResourceListenerImpl implements SendResourceListener {
    private final OnlineMessage message;
    private final OnlineSendMessageCallback onlineSendMessageCallback;

    public SendResourceListenerImpl(OnlineMessage message, OnlineSendMessageCallback onlineSendMessageCallback) {
        this.message = message;
        this.onlineSendMessageCallback = onlineSendMessageCallback;
    }

    @Override
    public void onSuccess(String url) {
        message.getOnlineContent().setUrl(url);
        // sent as the TIMMessage that it is, so that it is not uploaded again
        OnlineServiceClient.sendMessage((TIMMessage) message, onlineSendMessageCallback);
    }

    @Override
    public void onFailure(Exception e) {
        if (null != onlineSendMessageCallback) {
            onlineSendMessageCallback.onError(message, -1, e.getMessage());
        }
    }
}
