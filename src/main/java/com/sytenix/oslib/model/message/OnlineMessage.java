/*
 * Lets online-service content travel over the IM layer as a TIMMessage. Outgoing content is
 * wrapped by obtain(OnlineServiceMessage), and getContent encodes it as JSON in an empty text's
 * extra. obtain(TIMMessage) turns an incoming message back by reading that extra.
 */
package com.sytenix.oslib.model.message;

import com.sytenix.oslib.model.message.content.OnlineServiceMessage;
import com.sytenix.timclientlib.TIMClient;
import com.sytenix.timclientlib.model.bean.TIMMessage;
import com.sytenix.timclientlib.model.message.TextMessage;

/**
 * 在线客服消息: a TIMMessage whose content is an empty text with the online content as its extra.
 */
public class OnlineMessage extends TIMMessage {
    private OnlineServiceMessage onlineContent;

    public static OnlineMessage obtain(OnlineServiceMessage onlineContent) {
        OnlineMessage message = new OnlineMessage();
        message.onlineContent = onlineContent;
        // Marks the message as sent by the connected user, so the connect option must be set
        // first.
        message.setMsgFrom(TIMClient.getConnectOption().getUserId());
        return message;
    }

    /**
     * The OnlineMessage that a TIMMessage is or carries.
     */
    public static OnlineMessage obtain(TIMMessage timMessage) {
        if (timMessage instanceof OnlineMessage) {
            return (OnlineMessage) timMessage;
        }
        // Copies each header field, so the wrapped form keeps the original ids, time, direction
        // and status.
        OnlineMessage message = obtain(OnlineServiceMessage.fromContent(timMessage.getContent()));
        message.setMsgFrom(timMessage.getMsgFrom());
        message.setSenderId(timMessage.getSenderId());
        message.setReceiverId(timMessage.getReceiverId());
        message.setSendTime(timMessage.getSendTime());
        message.setStatus(timMessage.getStatus());
        message.setMessageDirection(timMessage.getMessageDirection());
        message.setMessageUUID(timMessage.getMessageUUID());
        message.setMsgId(timMessage.getMsgId());
        return message;
    }

    public OnlineServiceMessage getOnlineContent() {
        return onlineContent;
    }

    @Override
    public TextMessage getContent() {
        // Builds a new TextMessage on each call, so changes to onlineContent, such as the URL set
        // after upload, show on the next call.
        TextMessage textMessage = TextMessage.obtain("");
        textMessage.setExtra(onlineContent.toJson());
        return textMessage;
    }
}
