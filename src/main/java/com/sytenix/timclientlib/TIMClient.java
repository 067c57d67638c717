/*
 * Entry point to the IM layer. init stores the context and options and clears pending messages.
 * connect stores the connect option and posts the login fields, plus the push flag, to the API URL
 * from the init option. It then passes the returned topics and the whole reply to TIMMqttManager,
 * which takes over the callback. init must run first, because connect reads its URL from the init
 * option.
 */
package com.sytenix.timclientlib;

import android.content.Context;

import com.sytenix.timclientlib.callback.TConnectResultCallback;
import com.sytenix.timclientlib.callback.TSendMessageCallback;
import com.sytenix.timclientlib.common.enums.TResultCode;
import com.sytenix.timclientlib.manager.TIMBaseManager;
import com.sytenix.timclientlib.manager.TIMMessageManager;
import com.sytenix.timclientlib.manager.TIMMqttManager;
import com.sytenix.timclientlib.model.options.TIMConnectOption;
import com.sytenix.timclientlib.model.options.TIMInitOption;
import com.sytenix.timclientlib.model.options.TIMMessageSendOption;
import com.sytenix.timclientlib.utils.TNetWorkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * IM客户端入口: init, then connect, which asks the server for the MQTT parameters and topics of
 * the login and hands them to TIMMqttManager.
 */
public class TIMClient {
    private static final String MQTT_PARAMETERS = "/im/connect";//mqtt参数与主题

    public static void init(Context context, TIMInitOption initOption) {
        TIMBaseManager.getInstance().setContext(context);
        TIMBaseManager.getInstance().setInitOption(initOption);
        // Clears unsent messages and their listeners, so a repeated init starts empty.
        TIMMessageManager.getInstance().clearUnSendMessageAndListener();
    }

    public static TIMConnectOption getConnectOption() {
        return TIMBaseManager.getInstance().getConnectOption();
    }

    public static void connect(final TIMConnectOption connectOption, boolean isReceivePush, final TConnectResultCallback callback) {
        // Stored before the request, so getConnectOption returns it even when the request then
        // fails.
        TIMBaseManager.getInstance().setConnectOption(connectOption);
        Map<String, Object> params = new HashMap<>();
        params.put("accessToken", connectOption.getAccessToken());
        params.put("appId", connectOption.getAppId());
        params.put("userId", connectOption.getUserId());
        params.put("receivePush", isReceivePush);
        TNetWorkUtil.post(TIMBaseManager.getInstance().getInitOption().getApiUrl() + MQTT_PARAMETERS, params, new TNetWorkUtil.HttpCallback() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                JSONArray topics = data.getJSONArray("subTopics");
                // Sized from the reply: two topics give a two-element array, filled in order.
                String[] subTopics = new String[topics.length()];
                for (int i = 0; i < subTopics.length; i++) {
                    subTopics[i] = topics.getString(i);
                }
                // The callback is handed on, so the MQTT manager reports success, not this method.
                TIMMqttManager.getInstance().initMqtt(subTopics, data.getString("pubTopic"), data, callback);
            }

            @Override
            public void onFailure(Exception e) {
                // The description is the FAILED template formatted with the exception's message.
                callback.onErrorHandler(TResultCode.FAILED.getCode(), String.format(TResultCode.FAILED.getDescription(), e.getMessage()));
            }
        });
    }

    public static void sendMessage(TIMMessageSendOption messageSendOption, TSendMessageCallback callback) {
        TIMMessageManager.getInstance().sendMessage(messageSendOption, callback);
    }
}
