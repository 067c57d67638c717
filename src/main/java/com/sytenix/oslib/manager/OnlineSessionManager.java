/*
 * Fetches a message sender's profile by posting the sender id and sender type to the client-info
 * endpoint. The JSON reply goes to the listener without parsing.
 */
package com.sytenix.oslib.manager;

import com.sytenix.oslib.Api;
import com.sytenix.oslib.listener.GetOnlineClientInfoListener;
import com.sytenix.timclientlib.utils.TNetWorkUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 会话成员信息
 */
public class OnlineSessionManager {

    public static void getClientInfo(String sender, int senderType, final GetOnlineClientInfoListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("sender", sender);
        params.put("senderType", senderType);
        TNetWorkUtil.post(Api.BASE_URL + Api.CLIENT_INFO, params, new TNetWorkUtil.HttpCallback() {
            @Override
            public void onResponse(JSONObject data) {
                // The whole reply object is passed through, so callers read its keys themselves.
                listener.onSuccess(data);
            }

            @Override
            public void onFailure(Exception e) {
                listener.onError(e);
            }
        });
    }
}
