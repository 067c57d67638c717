/*
 * Holder for one send: the target id and the message, both null until set, with no checks on
 * either.
 */
package com.sytenix.timclientlib.model.options;

import com.sytenix.timclientlib.model.bean.TIMMessage;

/**
 * 发送参数: the message and the id it goes to.
 */
public class TIMMessageSendOption {
    private String targetId;
    private TIMMessage content;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public TIMMessage getContent() {
        return content;
    }

    public void setContent(TIMMessage content) {
        this.content = content;
    }
}
