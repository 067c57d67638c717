package com.sytenix.timclientlib.model.message;

/**
 * 文本消息: the text, and an extra that carries what the layer above puts in it.
 */
public class TextMessage {
    private String content;
    private String extra;

    public static TextMessage obtain(String content) {
        TextMessage textMessage = new TextMessage();
        textMessage.content = content;
        return textMessage;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
