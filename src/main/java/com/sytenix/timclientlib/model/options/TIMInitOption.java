package com.sytenix.timclientlib.model.options;

import java.util.Map;

/**
 * 初始化参数: apiUrl is the base of the IM server's HTTP API; debug turns on the i and d logs.
 */
public class TIMInitOption {
    private boolean apiVersion2;
    private String apiUrl;
    private boolean debug;
    private Map<String, Object> advanceParams;

    public boolean isApiVersion2() {
        return apiVersion2;
    }

    public void setApiVersion2(boolean apiVersion2) {
        this.apiVersion2 = apiVersion2;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Map<String, Object> getAdvanceParams() {
        return advanceParams;
    }

    public void setAdvanceParams(Map<String, Object> advanceParams) {
        this.advanceParams = advanceParams;
    }
}
