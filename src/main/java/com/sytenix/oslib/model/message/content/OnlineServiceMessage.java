/*
 * Content carried inside online messages, turned to and from the JSON kept in a text message's
 * extra. Subclasses are built through the generic obtain, which sets the type and the local uri on
 * the given instance. fromContent picks the subclass from the type number when parsing. toJson
 * writes only messageType, messageUniqueId, content and url, so uri is not written.
 */
package com.sytenix.oslib.model.message.content;

import android.text.TextUtils;

import com.sytenix.timclientlib.model.message.TextMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 在线客服消息内容: messageType is null for text, 2 image, 3 file, 4 video and 7 voice; the other
 * types are notices. uri is the local file to upload and url where the server keeps it.
 */
public class OnlineServiceMessage {
    /**
     * Boxed so that plain text can have no type; toJson then leaves the key out.
     */
    private Integer messageType;
    private String messageUniqueId;
    private String content;
    private String uri;
    private String url;

    public static OnlineServiceMessage obtain(String content) {
        OnlineServiceMessage message = new OnlineServiceMessage();
        message.content = content;
        return message;
    }

    /**
     * The OnlineServiceMessage variable is what allows the private fields to be written, since
     * they cannot be reached through T.
     */
    static <T extends OnlineServiceMessage> T obtain(T message, int messageType, String uri) {
        OnlineServiceMessage content = message;
        content.messageType = messageType;
        content.uri = uri;
        return message;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public String getMessageUniqueId() {
        return messageUniqueId;
    }

    public void setMessageUniqueId(String messageUniqueId) {
        this.messageUniqueId = messageUniqueId;
    }

    public String getContent() {
        return content;
    }

    public String getUri() {
        return uri;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String toJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("messageType", messageType);
        json.put("messageUniqueId", messageUniqueId);
        json.put("content", content);
        json.put("url", url);
        // Drops null entries; a text with content "hi" gives {"content":"hi"}.
        json.values().removeAll(Collections.singleton(null));
        return new JSONObject(json).toString();
    }

    /**
     * The online content that a TIMMessage's text carries in its extra; without one, the text.
     */
    public static OnlineServiceMessage fromContent(TextMessage textMessage) {
        // IM text with no extra becomes untyped content that holds the text.
        if (TextUtils.isEmpty(textMessage.getExtra())) {
            return obtain(textMessage.getContent());
        }
        try {
            JSONObject json = new JSONObject(textMessage.getExtra());
            OnlineServiceMessage message = new OnlineServiceMessage();
            if (json.has("messageType")) {
                switch (json.getInt("messageType")) {
                    case 2:
                        message = new ImageMessage();
                        break;
                    case 3:
                        message = new FileMessage();
                        break;
                    case 4:
                        message = new VideoMessage();
                        break;
                    case 7:
                        message = new VoiceMessage();
                        break;
                }
                // Unlisted numbers, such as the notice types 11 to 13, keep the base class but
                // still carry their number.
                message.messageType = json.getInt("messageType");
            }
            // optString with a null fallback leaves absent keys as null, not empty strings.
            message.messageUniqueId = json.optString("messageUniqueId", null);
            message.content = json.optString("content", null);
            message.url = json.optString("url", null);
            return message;
        } catch (JSONException e) {
            // An extra that is not valid JSON becomes the content text.
            return obtain(textMessage.getExtra());
        }
    }
}
