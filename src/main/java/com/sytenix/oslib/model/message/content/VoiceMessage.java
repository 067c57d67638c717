package com.sytenix.oslib.model.message.content;

/**
 * 音频消息: the local file at uri is uploaded before the message is sent.
 */
public class VoiceMessage extends OnlineServiceMessage {
    public static VoiceMessage obtain(String uri) {
        return obtain(new VoiceMessage(), 7, uri);
    }
}
