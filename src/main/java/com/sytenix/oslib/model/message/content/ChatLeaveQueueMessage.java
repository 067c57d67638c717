/*
 * Builds notice content with messageType 11 and no local file to upload.
 */
package com.sytenix.oslib.model.message.content;

/**
 * 离开排队通知
 */
public class ChatLeaveQueueMessage extends OnlineServiceMessage {
    public static ChatLeaveQueueMessage obtain() {
        return obtain(new ChatLeaveQueueMessage(), 11, null);
    }
}
