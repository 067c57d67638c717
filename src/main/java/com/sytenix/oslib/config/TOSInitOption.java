/*
 * Carries the online-service account settings on top of the inherited IM init options, so one
 * object serves both layers. It holds the access id and secret, the enterprise id and the base URL
 * for online-service HTTP calls.
 */
package com.sytenix.oslib.config;

import com.sytenix.timclientlib.model.options.TIMInitOption;

/**
 * 在线客服初始化参数: the credentials and the online URL, beside the IM options that init hands on.
 */
public class TOSInitOption extends TIMInitOption {
    private String accessId;
    private String accessSecret;
    /**
     * A primitive long, so it reads 0 until setEnterpriseId is called.
     */
    private long enterpriseId;
    private String onlineUrl;

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public String getAccessSecret() {
        return accessSecret;
    }

    public void setAccessSecret(String accessSecret) {
        this.accessSecret = accessSecret;
    }

    public long getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(long enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getOnlineUrl() {
        return onlineUrl;
    }

    public void setOnlineUrl(String onlineUrl) {
        this.onlineUrl = onlineUrl;
    }
}
