/*
 * Builds notice content with messageType 13 and no file.
 */
package com.sytenix.oslib.model.message.content;

/**
 * 上线通知
 */
public class ChatOnlineMessage extends OnlineServiceMessage {
    public static ChatOnlineMessage obtain() {
        return obtain(new ChatOnlineMessage(), 13, null);
    }
}
