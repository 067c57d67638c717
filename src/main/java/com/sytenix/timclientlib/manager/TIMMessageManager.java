/*
 * Keeps outgoing messages in a queue together with their callbacks and reports each message's send
 * result back to the right callback. The two-argument sendMessage checks the option and its
 * content, then appends the option and its callback at the same index in two parallel lists.
 * sendMessageFromLocal starts the first queued option not yet marked as started, through the
 * one-argument sendMessage. That overload stamps the message and either fails it at once or marks
 * it in progress and hands it to the distribution manager. notifyMessageSendStatus finds the entry
 * by message UUID, updates it and calls its callback; a final status removes the entry and looks
 * for the next unstarted option.
 */
package com.sytenix.timclientlib.manager;

import android.text.TextUtils;

import com.sytenix.timclientlib.callback.TSendMessageCallback;
import com.sytenix.timclientlib.common.enums.TResultCode;
import com.sytenix.timclientlib.model.bean.TIMMessage;
import com.sytenix.timclientlib.model.options.TIMMessageSendOption;
import com.sytenix.timclientlib.utils.TLogUtils;
import com.sytenix.timclientlib.utils.TNetWorkUtil;
import com.sytenix.timclientlib.utils.TStringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * 消息管理
 */
public class TIMMessageManager {
    /**
     * Index-aligned with tSendMessageCallbacks: the callback for the option at position i is at
     * position i there, because entries are always appended and removed in pairs.
     */
    private List<TIMMessageSendOption> mSendMessageList = new ArrayList<>(); //消息列表
    private List<TSendMessageCallback> tSendMessageCallbacks = new ArrayList<>(); //消息回调列表
    /**
     * Options already passed to the one-argument sendMessage; lookups use the option's equals and
     * hashCode, so the same option object is never started twice while it is queued.
     */
    private HashSet<TIMMessageSendOption> hasAddToSend = new HashSet<>(); //用于标记是否有添加到发送中

    //初始化/IM模块退出，清理消息列表
    public synchronized void clearUnSendMessageAndListener() {
        mSendMessageList.clear();
        tSendMessageCallbacks.clear();
        hasAddToSend.clear();
    }

    /**
     * 发送消息
     *
     * @param messageSendOption  消息体
     * @param tSendMessageCallback 发送消息回调
     */
    public synchronized void sendMessage(TIMMessageSendOption messageSendOption, TSendMessageCallback tSendMessageCallback) {
        // Each failed check reports INVALID_PARAMETER to the callback with the offending field
        // name formatted into the description, and nothing is queued.
        if (messageSendOption == null) {
            tSendMessageCallback.onErrorHandler(null, TResultCode.INVALID_PARAMETER.getCode(), String.format(TResultCode.INVALID_PARAMETER.getDescription(), "messageSendOption"));
            return;
        }
        if (TStringUtils.isEmpty(messageSendOption.getTargetId())) {
            tSendMessageCallback.onErrorHandler(messageSendOption.getContent(), TResultCode.INVALID_PARAMETER.getCode(), String.format(TResultCode.INVALID_PARAMETER.getDescription(), "targetId"));
            return;
        }
        TIMMessage timMessage = messageSendOption.getContent();
        if (timMessage == null) {
            tSendMessageCallback.onErrorHandler(timMessage, TResultCode.INVALID_PARAMETER.getCode(), String.format(TResultCode.INVALID_PARAMETER.getDescription(), "tIMMessage"));
            return;
        }
        if (timMessage.getContent() == null) {
            tSendMessageCallback.onErrorHandler(timMessage, TResultCode.INVALID_PARAMETER.getCode(), String.format(TResultCode.INVALID_PARAMETER.getDescription(), "tIMMesageContent"));
            return;
        }
        mSendMessageList.add(messageSendOption);
        tSendMessageCallbacks.add(tSendMessageCallback);
        if (mSendMessageList.size() > 0) {
            sendMessageFromLocal();
        }
    }

    private synchronized void sendMessageFromLocal() {
        TIMMessageSendOption messageSendOption = null;
        try {
            for (int i = 0; i < mSendMessageList.size(); ++i) {
                messageSendOption = mSendMessageList.get(i);
                // Options already started are skipped but stay in the list until
                // notifyMessageSendStatus receives a final status for them.
                if (!hasAddToSend.contains(messageSendOption)) {
                    hasAddToSend.add(messageSendOption);
                    sendMessage(messageSendOption);
                    // The nested send can call notifyMessageSendStatus synchronously and shorten
                    // the list, so the loop must stop here and not keep indexing it.
                    break;
                }
            }
        } catch (Exception e) {
            // A start that throws fails its entry, so its callback hears of it and it leaves the
            // queue.
            int index = mSendMessageList.indexOf(messageSendOption);
            if (index != -1) {
                mSendMessageList.remove(index);
                hasAddToSend.remove(messageSendOption);
                tSendMessageCallbacks.remove(index).onErrorHandler(messageSendOption.getContent(), TResultCode.FAILED.getCode(), String.format(TResultCode.FAILED.getDescription(), e.getMessage()));
            }
        }
    }

    public void sendMessage(TIMMessageSendOption messageSendOption) {
        // Fills in sender, receiver, send time, status 0 and direction 1 before any check, so a
        // message that fails below still carries these values in its error callback.
        TIMMessage timMessage = messageSendOption.getContent();
        timMessage.setSenderId(TIMBaseManager.getInstance().getConnectOption().getUserId());
        timMessage.setReceiverId(messageSendOption.getTargetId());
        timMessage.setSendTime(System.currentTimeMillis());
        timMessage.setStatus(0);
        timMessage.setMessageDirection(1);
        // A UUID already present is kept; the result is always matched back to its queue entry by
        // this UUID.
        if (TextUtils.isEmpty(timMessage.getMessageUUID())) {
            timMessage.setMessageUUID(UUID.randomUUID().toString());//消息体的唯一uuid
        }
        // With no network or no login, status -1 goes through notifyMessageSendStatus, which calls
        // onErrorHandler with code -1 and an empty text and removes the entry from the queue.
        if (!TNetWorkUtil.isNetworkConnected(TIMBaseManager.getInstance().getContext())) {
            notifyMessageSendStatus(timMessage.getMessageUUID(), timMessage.getMsgId(), -1);
            return;
        }
        if (!TIMBaseManager.getInstance().checkLoginStatus()) {
            notifyMessageSendStatus(timMessage.getMessageUUID(), timMessage.getMsgId(), -1);
            return;
        }
        // Status 0 only raises onProgress and leaves the entry queued; a later call with 1 or -1
        // completes it.
        notifyMessageSendStatus(timMessage.getMessageUUID(), timMessage.getMsgId(), 0);
        TIMMessageDistributionManager.getInstance().publishMessage(timMessage);
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this nested class, and
     * JVM class initialization makes that creation thread-safe.
     */
    static class SingletonHolder {
        static TIMMessageManager sInstance = new TIMMessageManager();
    }

    public static TIMMessageManager getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * 消息状态变更
     */
    public synchronized void notifyMessageSendStatus(String messageUuid, String msgId, int status) {
        // An empty UUID can't match any queued message, so the call is ignored.
        if (TextUtils.isEmpty(messageUuid)) {
            return;
        }
        boolean isSending = false;
        int messageIndex = -1;
        // Linear search by UUID; if two queued messages share a UUID, only the first one is ever
        // updated.
        for (int index = 0; index < mSendMessageList.size(); index++) {
            if (messageUuid.equals(mSendMessageList.get(index).getContent().getMessageUUID())) {
                messageIndex = index;
                break;
            }
        }
        if (messageIndex == -1) {
            TLogUtils.d("未找到" + messageUuid + "消息");
            return;
        }
        TIMMessageSendOption mTIMMessageSendOption = mSendMessageList.get(messageIndex);
        TIMMessage message = mTIMMessageSendOption.getContent();
        // The callback at the same index belongs to this option because both lists change
        // together.
        TSendMessageCallback listener = tSendMessageCallbacks.get(messageIndex);
        message.setMsgId(msgId);
        message.setStatus(status);
        // Status 1 means success and -1 means failure; any other value, such as 0, counts as still
        // sending and keeps the entry.
        if (message.getStatus() == 1) {
            listener.onSuccessHandler(message);
        } else if (message.getStatus() == -1) {
            listener.onErrorHandler(message, -1, "");
        } else {
            listener.onProgress(message, 0);
            isSending = true;
        }
        if (!isSending) {
            // The entry is removed from all three collections, so the same option object can be
            // queued and sent again later.
            mSendMessageList.remove(messageIndex);
            tSendMessageCallbacks.remove(messageIndex);
            hasAddToSend.remove(mTIMMessageSendOption);
            if (mSendMessageList.size() > 0) {
                sendMessageFromLocal();
            }
        }
    }
}
