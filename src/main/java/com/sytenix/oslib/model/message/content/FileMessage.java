package com.sytenix.oslib.model.message.content;

/**
 * 文件消息: the local file at uri is uploaded before the message is sent.
 */
public class FileMessage extends OnlineServiceMessage {
    public static FileMessage obtain(String uri) {
        return obtain(new FileMessage(), 3, uri);
    }
}
