package com.sytenix.oslib.model.bean;

/**
 * 会话信息: status 4 in the queue, 8 with an agent, 7 offline.
 */
public class SessionInfo {
    private String sessionId;
    private int status;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
