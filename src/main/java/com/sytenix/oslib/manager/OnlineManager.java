/*
 * Wraps the online-service HTTP endpoints. Each method builds a parameter map, posts it through
 * TNetWorkUtil to Api.BASE_URL plus the endpoint path, and turns the JSON reply into a bean or a
 * callback call. Api.BASE_URL is joined at call time, so it must be set before the first request.
 * getToken and visitorReady pass failures to their listeners, while the read receipt and session
 * info only log them.
 */
package com.sytenix.oslib.manager;

import com.sytenix.oslib.Api;
import com.sytenix.oslib.OnlineServiceClient;
import com.sytenix.oslib.listener.GetTokenListener;
import com.sytenix.oslib.listener.OnlineMessageHistoryCallback;
import com.sytenix.oslib.listener.VisitorReadyListener;
import com.sytenix.oslib.model.bean.SessionInfo;
import com.sytenix.oslib.model.bean.TokenInfo;
import com.sytenix.oslib.model.bean.UserInfo;
import com.sytenix.oslib.model.message.OnlineMessage;
import com.sytenix.timclientlib.manager.TIMMessageDistributionManager;
import com.sytenix.timclientlib.utils.TLogUtils;
import com.sytenix.timclientlib.utils.TNetWorkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在线客服接口调用, over HTTP to Api.BASE_URL.
 */
public class OnlineManager {

    /**
     * listener must be non-null, since both the success path and the failure path call it without
     * a check.
     */
    public static void getToken(String visitorId, final GetTokenListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("visitorId", visitorId);
        TNetWorkUtil.post(Api.BASE_URL + Api.TOKEN, params, new TNetWorkUtil.HttpCallback() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                TokenInfo info = new TokenInfo();
                // getString throws JSONException if any of the four keys is missing, so onSuccess
                // is reached only once all four are set.
                info.setAccessToken(data.getString("accessToken"));
                info.setAppId(data.getString("appId"));
                info.setUserId(data.getString("userId"));
                info.setEndpointId(data.getString("endpointId"));
                listener.onSuccess(info);
            }

            @Override
            public void onFailure(Exception e) {
                listener.onError(e);
            }
        });
    }

    public static void visitorReady(UserInfo userInfo, final VisitorReadyListener listener) {
        Map<String, Object> params = new HashMap<>();
        // userInfo must be non-null; a null field goes into the map as a null value.
        params.put("visitorId", userInfo.getVisitorId());
        params.put("visitorName", userInfo.getVisitorName());
        params.put("headerUrl", userInfo.getHeaderUrl());
        params.put("extraInfo", userInfo.getExtraInfo());
        TNetWorkUtil.post(Api.BASE_URL + Api.VISITOR_READY, params, new TNetWorkUtil.HttpCallback() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                SessionInfo sessionInfo = new SessionInfo();
                sessionInfo.setSessionId(data.getString("sessionId"));
                // getInt throws if status is absent, and onReady is then not called.
                sessionInfo.setStatus(data.getInt("status"));
                listener.onReady(sessionInfo);
            }

            @Override
            public void onFailure(Exception e) {
                listener.onError(e);
            }
        });
    }

    /**
     * 已读回执: the agent's messages of the current session so far count as read.
     */
    public static void visitorReadReceipt() {
        Map<String, Object> params = new HashMap<>();
        // Both ids come from the client's current state, so the visitor info and the session must
        // exist before this is called.
        params.put("visitorId", OnlineServiceClient.getCurrentUserInfo().getVisitorId());
        params.put("sessionId", OnlineServiceClient.getCurrentSessionInfo().getSessionId());
        TNetWorkUtil.post(Api.BASE_URL + Api.READ_RECEIPT, params, new TNetWorkUtil.HttpCallback() {
            // The reply body is not read; success needs no further step.
            @Override
            public void onResponse(JSONObject data) {
            }

            @Override
            public void onFailure(Exception e) {
                TLogUtils.e("visitorReadReceipt error:" + e);
            }
        });
    }

    /**
     * 会话信息: the unread count and the last message reach OnlineServiceClient.setLastMessageInfo.
     */
    public static void sessionInfo(String visitorId) {
        Map<String, Object> params = new HashMap<>();
        params.put("visitorId", visitorId);
        TNetWorkUtil.post(Api.BASE_URL + Api.SESSION_INFO, params, new TNetWorkUtil.HttpCallback() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                // unreadCount is required, while lastMessage is optional: optString gives an empty
                // string when the key is absent.
                OnlineServiceClient.setLastMessageInfo(data.getInt("unreadCount"), data.optString("lastMessage"));
            }

            @Override
            public void onFailure(Exception e) {
                TLogUtils.e("sessionInfo error:" + e);
            }
        });
    }

    public static void historyMessage(String visitorId, long lastTime, int limit, final OnlineMessageHistoryCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("visitorId", visitorId);
        params.put("lastTime", lastTime);
        params.put("limit", limit);
        TNetWorkUtil.post(Api.BASE_URL + Api.HISTORY, params, new TNetWorkUtil.HttpCallback() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                JSONArray array = data.getJSONArray("messages");
                List<OnlineMessage> messages = new ArrayList<>();
                // The distribution manager parses each JSON entry into a TIMMessage, which is then
                // wrapped as an OnlineMessage, keeping the reply's order.
                for (int i = 0; i < array.length(); i++) {
                    messages.add(OnlineMessage.obtain(TIMMessageDistributionManager.getInstance().parseMessage(array.getJSONObject(i))));
                }
                // callback may be null: the request still runs, and the result is dropped.
                if (null != callback) {
                    callback.onSuccess(messages);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (null != callback) {
                    // Failures report -1 as the code and the exception's message as the
                    // description.
                    callback.onError(-1, e.getMessage());
                }
            }
        });
    }
}
