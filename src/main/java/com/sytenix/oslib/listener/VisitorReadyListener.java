/*
 * Receives the session from visitorReady, or the failure that stopped it.
 */
package com.sytenix.oslib.listener;

import com.sytenix.oslib.model.bean.SessionInfo;

public interface VisitorReadyListener {
    void onReady(SessionInfo sessionInfo);

    void onError(Exception e);
}
