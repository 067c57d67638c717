package com.sytenix.timclientlib.model.options;

import java.util.HashMap;
import java.util.Map;

/**
 * 连接参数: the login of one user, with tags that other parts store on it.
 */
public class TIMConnectOption {
    private String accessToken;
    private String appId;
    private String userId;
    private final Map<String, Object> tags = new HashMap<>();

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Object getTag(String key) {
        return tags.get(key);
    }

    public void setTag(String key, Object value) {
        tags.put(key, value);
    }

    /**
     * What the operation log records of the login; the access token stays out.
     */
    @Override
    public String toString() {
        return "{appId=" + appId + ", userId=" + userId + ", tags=" + tags + "}";
    }
}
