/*
 * Receives an unread count together with a last message text.
 */
package com.sytenix.oslib.listener;

public interface OnLastMessageResult {
    void onLastMessage(int unreadCount, String lastMessage);
}
