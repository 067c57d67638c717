/*
 * Visitor profile whose first four fields visitorReady sends as request parameters, with a further
 * slot for a TokenInfo.
 */
package com.sytenix.oslib.model.bean;

import java.util.Map;

/**
 * 访客信息
 */
public class UserInfo {
    private String visitorId;
    private String visitorName;
    private String headerUrl;
    /**
     * visitorReady sends the map as it is under extraInfo; TNetWorkUtil does the serialising.
     */
    private Map<String, Object> extraInfo;
    private TokenInfo tokenInfo;

    public String getVisitorId() {
        return visitorId;
    }

    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public String getHeaderUrl() {
        return headerUrl;
    }

    public void setHeaderUrl(String headerUrl) {
        this.headerUrl = headerUrl;
    }

    /**
     * Returns the stored map itself, so a caller's changes show up in later requests.
     */
    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Map<String, Object> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }
}
