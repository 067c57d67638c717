package com.sytenix.oslib.listener;

import org.json.JSONObject;

/**
 * 在线客服事件: what the server tells of the session, for instance {"type":"event","event":"session","status":8}.
 */
public interface OnlineEventListener {
    void onEvent(JSONObject event);
}
