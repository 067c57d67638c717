/*
 * Uploads one operator log entry. Each value becomes its String.valueOf text, e.g. 5 becomes "5"
 * and null becomes "null", and the map is posted to the apiUrl plus /im/log.
 */
package com.sytenix.timclientlib.utils;

import com.sytenix.timclientlib.manager.TIMBaseManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作日志: posts one entry (its values as text) to the IM server's log.
 */
public class TOperatorLog {
    private static final String OPERATOR_LOG = "/im/log";

    public static void upload(Map<String, Object> params) {
        Map<String, Object> entry = new HashMap<>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            entry.put(param.getKey(), String.valueOf(param.getValue()));
        }
        // Needs init to have stored the option with its apiUrl. A success is ignored and a failure
        // is only logged, so callers learn nothing of the outcome.
        TNetWorkUtil.post(TIMBaseManager.getInstance().getInitOption().getApiUrl() + OPERATOR_LOG, entry, new TNetWorkUtil.HttpCallback() {
            @Override
            public void onResponse(JSONObject data) {
            }

            @Override
            public void onFailure(Exception e) {
                TLogUtils.e("operator log upload error:" + e);
            }
        });
    }
}
