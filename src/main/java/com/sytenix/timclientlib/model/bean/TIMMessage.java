/*
 * Message model shared by sending and receiving: obgain sets the origin and content and the
 * setters fill in the rest. Content cannot be replaced afterwards, since it has no setter.
 */
package com.sytenix.timclientlib.model.bean;

import com.sytenix.timclientlib.model.message.TextMessage;

/**
 * IM消息: direction 1 is sent and 2 received; status 0 sending, 1 sent and -1 failed.
 */
public class TIMMessage {
    private String msgFrom;
    private String senderId;
    private String receiverId;
    private long sendTime;
    private int status;
    private int messageDirection;
    /**
     * Sent as the uuid field of the published JSON; the server's ack carries it back, and
     * distributionMessage passes it on to report the send status.
     */
    private String messageUUID;
    private String msgId;//服务端消息id
    /**
     * publishMessage reads both the text and the extra from this, so a message to be sent needs
     * one.
     */
    private TextMessage content;

    /**
     * Leaves every other field at its default: sendTime 0, status 0 (sending), direction 0
     * (neither value) until it is set, and the ids null.
     */
    public static TIMMessage obgain(String msgFrom, TextMessage content) {
        TIMMessage message = new TIMMessage();
        message.msgFrom = msgFrom;
        message.content = content;
        return message;
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(int messageDirection) {
        this.messageDirection = messageDirection;
    }

    public String getMessageUUID() {
        return messageUUID;
    }

    public void setMessageUUID(String messageUUID) {
        this.messageUUID = messageUUID;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public TextMessage getContent() {
        return content;
    }
}
