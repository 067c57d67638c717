/*
 * Holds the online-service client's state in static fields: an online status code, a flag for
 * whether a message session exists, and the listeners for messages and server events. onMessage
 * wraps a TIMMessage, updates the last-message info, then tells the single settable listener first
 * and every added listener after it. sessionDestory resets both state fields before it optionally
 * sends a closing message. The state fields are plain statics with no locking, while the two
 * listener lists are copy-on-write.
 */
package com.sytenix.oslib.manager;

import com.sytenix.oslib.OnlineServiceClient;
import com.sytenix.oslib.listener.OnlineEventListener;
import com.sytenix.oslib.listener.OnlineMessageListener;
import com.sytenix.oslib.model.message.OnlineMessage;
import com.sytenix.timclientlib.model.bean.TIMMessage;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 在线客服消息管理: the visitor's online status (0 offline, 1 with an agent, 2 in the queue), the
 * message session, and the listeners that hear what the server sends.
 */
public class OnlineMessageManager {
    private static int currentOnlineStatus = 0;
    private static boolean sessionCreated = false;
    /**
     * A single slot apart from the list: setting it replaces the previous listener, and null
     * clears it.
     */
    private static OnlineMessageListener onlineMessageListener;
    private static final List<OnlineMessageListener> onlineMessageListeners = new CopyOnWriteArrayList<>();
    private static final List<OnlineEventListener> onlineEventListeners = new CopyOnWriteArrayList<>();

    public static int getCurrentOnlineStatus() {
        return currentOnlineStatus;
    }

    public static void setCurrentOnlineStatus(int status) {
        currentOnlineStatus = status;
    }

    public static boolean isSessionCreated() {
        return sessionCreated;
    }

    public static void sessionCreate() {
        sessionCreated = true;
    }

    /**
     * Ends the message session: the visitor is offline, and the leave message goes to the server.
     */
    public static void sessionDestory(OnlineMessage onlineMessage) {
        sessionCreated = false;
        currentOnlineStatus = 0;
        if (null != onlineMessage) {
            // Sent with a null callback, so the send's outcome is not reported here.
            OnlineServiceClient.sendMessage(onlineMessage, null);
        }
    }

    public static void setOnlineMessageListener(OnlineMessageListener listener) {
        onlineMessageListener = listener;
    }

    public static void addOnlineMessageListener(OnlineMessageListener listener) {
        onlineMessageListeners.add(listener);
    }

    public static void removeOnlineMessageListener(OnlineMessageListener listener) {
        onlineMessageListeners.remove(listener);
    }

    public static void addOnlineEventListener(OnlineEventListener listener) {
        onlineEventListeners.add(listener);
    }

    public static void removeOnlineEventListener(OnlineEventListener listener) {
        onlineEventListeners.remove(listener);
    }

    /**
     * A message from the agent: one more unread, then every message listener.
     */
    public static void onMessage(TIMMessage timMessage) {
        OnlineMessage message = OnlineMessage.obtain(timMessage);
        // Passes the count 1 and the content's text to the client's last-message info before any
        // listener runs.
        OnlineServiceClient.setLastMessageInfo(1, message.getOnlineContent().getContent());
        if (null != onlineMessageListener) {
            onlineMessageListener.onMessage(message);
        }
        for (OnlineMessageListener listener : onlineMessageListeners) {
            listener.onMessage(message);
        }
    }

    /**
     * Events go only to the added event listeners; neither kind of message listener gets them.
     */
    public static void onEvent(JSONObject event) {
        for (OnlineEventListener listener : onlineEventListeners) {
            listener.onEvent(event);
        }
    }
}
