/*
 * Plain holder for the four strings that getToken reads from the token reply; each stays null
 * until its setter is called.
 */
package com.sytenix.oslib.model.bean;

/**
 * 连接token: the login for the IM connection, and the endpoint that the visitor's messages go to.
 */
public class TokenInfo {
    private String accessToken;
    private String appId;
    private String userId;
    /**
     * Set from the reply's "endpointId" key, along with the other three, in getToken.
     */
    private String endpointId;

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

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }
}
