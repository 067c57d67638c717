/*
 * Turns messages into the JSON sent over MQTT and sorts what comes back. publishMessage serializes
 * a message and hands the string to the MQTT manager. distributionMessage moves to the main looper
 * and reads the type: acks go to the message manager's send status, events go to
 * OnlineMessageManager.onEvent, and everything else goes through parseMessage to
 * OnlineMessageManager.onMessage. parseMessage reads the stored connect option's userId to tell
 * sent messages from received ones.
 */
package com.sytenix.timclientlib.manager;

import com.sytenix.oslib.manager.OnlineMessageManager;
import com.sytenix.timclientlib.model.bean.TIMMessage;
import com.sytenix.timclientlib.model.message.TextMessage;
import com.sytenix.timclientlib.utils.TCommonUtils;
import com.sytenix.timclientlib.utils.TLogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息分发: the JSON of the MQTT topics. A message is
 * {"type":"message","uuid","msgId","from","senderId","receiverId","sendTime","content","extra"};
 * the server answers each one that it received with {"type":"ack","uuid","msgId"} and sends events
 * as {"type":"event",...}.
 */
public class TIMMessageDistributionManager {

    public void publishMessage(TIMMessage message) {
        // The message must hold a TextMessage, since both its text and its extra are read from it.
        Map<String, Object> json = new HashMap<>();
        json.put("type", "message");
        json.put("uuid", message.getMessageUUID());
        json.put("from", message.getMsgFrom());
        json.put("senderId", message.getSenderId());
        json.put("receiverId", message.getReceiverId());
        json.put("sendTime", message.getSendTime());
        json.put("content", message.getContent().getContent());
        json.put("extra", message.getContent().getExtra());
        TIMMqttManager.getInstance().publishMessage(new JSONObject(json).toString());
    }

    /**
     * Runs on the main thread, where the send callbacks and the listeners are heard.
     */
    public void distributionMessage(final String receiveJsonStr) {
        TCommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(receiveJsonStr);
                    String type = json.optString("type");
                    // An ack is matched by the uuid sent in publishMessage. A missing uuid throws
                    // and is logged, a missing msgId passes as an empty string, and 1 is the sent
                    // status.
                    if ("ack".equals(type)) {//服务端已收到
                        TIMMessageManager.getInstance().notifyMessageSendStatus(json.getString("uuid"), json.optString("msgId"), 1);
                    } else if ("event".equals(type)) {
                        OnlineMessageManager.onEvent(json);
                    } else {
                        // Any other type, or none at all, is read as a message.
                        OnlineMessageManager.onMessage(parseMessage(json));
                    }
                } catch (JSONException e) {
                    TLogUtils.e("distributionMessage error:" + e);
                }
            }
        });
    }

    /**
     * A message as the server has it, received or from the history, so its status is 1.
     */
    public TIMMessage parseMessage(JSONObject json) throws JSONException {
        // Missing content becomes an empty string, while the optional fields below fall back to
        // null and sendTime falls back to 0.
        TextMessage textMessage = TextMessage.obtain(json.optString("content"));
        textMessage.setExtra(json.optString("extra", null));
        TIMMessage message = TIMMessage.obgain(json.optString("from", null), textMessage);
        message.setMessageUUID(json.optString("uuid", null));
        message.setMsgId(json.optString("msgId", null));
        message.setSenderId(json.getString("senderId"));
        message.setReceiverId(json.optString("receiverId", null));
        message.setSendTime(json.optLong("sendTime"));
        message.setStatus(1);
        // Direction is 1 when the sender is the connected user, e.g. the user's own messages read
        // back from history, and 2 otherwise. Before connect the userId is null, so every message
        // counts as received.
        message.setMessageDirection(message.getSenderId().equals(TIMBaseManager.getInstance().getConnectOption().getUserId()) ? 1 : 2);
        return message;
    }

    static class SingletonHolder {
        static TIMMessageDistributionManager sInstance = new TIMMessageDistributionManager();
    }

    public static TIMMessageDistributionManager getInstance() {
        return SingletonHolder.sInstance;
    }
}
