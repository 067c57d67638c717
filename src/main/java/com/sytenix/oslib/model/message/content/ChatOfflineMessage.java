/*
 * Builds notice content with messageType 12 and no file.
 */
package com.sytenix.oslib.model.message.content;

/**
 * 离线通知
 */
public class ChatOfflineMessage extends OnlineServiceMessage {
    public static ChatOfflineMessage obtain() {
        return obtain(new ChatOfflineMessage(), 12, null);
    }
}
