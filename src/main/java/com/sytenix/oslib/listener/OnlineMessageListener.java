/*
 * Receives each OnlineMessage that OnlineMessageManager passes on.
 */
package com.sytenix.oslib.listener;

import com.sytenix.oslib.model.message.OnlineMessage;

public interface OnlineMessageListener {
    void onMessage(OnlineMessage message);
}
