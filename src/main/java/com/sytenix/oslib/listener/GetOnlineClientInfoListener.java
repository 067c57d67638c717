/*
 * Receives the sender profile JSON from getClientInfo, or the failure.
 */
package com.sytenix.oslib.listener;

import org.json.JSONObject;

public interface GetOnlineClientInfoListener {
    void onSuccess(JSONObject clientInfo);

    void onError(Exception e);
}
