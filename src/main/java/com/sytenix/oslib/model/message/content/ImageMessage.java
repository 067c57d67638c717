package com.sytenix.oslib.model.message.content;

/**
 * 图片消息: the local file at uri is uploaded before the message is sent.
 */
public class ImageMessage extends OnlineServiceMessage {
    public static ImageMessage obtain(String uri) {
        return obtain(new ImageMessage(), 2, uri);
    }
}
