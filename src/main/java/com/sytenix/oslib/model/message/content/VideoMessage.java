package com.sytenix.oslib.model.message.content;

/**
 * 视频消息: the local file at uri is uploaded before the message is sent.
 */
public class VideoMessage extends OnlineServiceMessage {
    public static VideoMessage obtain(String uri) {
        return obtain(new VideoMessage(), 4, uri);
    }
}
