/*
 * Receives a SessionInfo that carries a session id and a status.
 */
package com.sytenix.oslib.listener;

import com.sytenix.oslib.model.bean.SessionInfo;

public interface SessionInfoResult {
    void sessionInfo(SessionInfo sessionInfo);
}
