/*
 * Static facade for an online customer-service chat SDK that keeps process-wide state in static
 * fields and hands the real work to the manager classes and TIMClient. That state is the
 * application context, the access credentials, the current visitor and session, and the
 * last-message counters. The expected order is init, then getToken to build currentUserInfo, then
 * connect, then visitorReady to open a session. After that, sendMessage and the resource senders
 * work against that user and against the endpoint id stored on the connect option. Session changes
 * go through setSessionInfo, which maps the session status onto OnlineMessageManager's online
 * status and notifies a registered SessionInfoResult.
 */
package com.sytenix.oslib;

import android.content.Context;
import android.text.TextUtils;

import com.sytenix.oslib.config.TOSInitOption;
import com.sytenix.oslib.listener.GetOnlineClientInfoListener;
import com.sytenix.oslib.listener.GetTokenListener;
import com.sytenix.oslib.listener.OnLastMessageResult;
import com.sytenix.oslib.listener.OnlineConnectResultCallback;
import com.sytenix.oslib.listener.OnlineConnectStatusListener;
import com.sytenix.oslib.listener.OnlineDisconnectListener;
import com.sytenix.oslib.listener.OnlineEventListener;
import com.sytenix.oslib.listener.OnlineMessageHistoryCallback;
import com.sytenix.oslib.listener.OnlineMessageListener;
import com.sytenix.oslib.listener.OnlineSendMessageCallback;
import com.sytenix.oslib.listener.SendResourceListener;
import com.sytenix.oslib.listener.SessionInfoResult;
import com.sytenix.oslib.listener.VisitorReadyListener;
import com.sytenix.oslib.listener.impl.SendResourceListenerImpl;
import com.sytenix.oslib.manager.OnlineConnectManager;
import com.sytenix.oslib.manager.OnlineManager;
import com.sytenix.oslib.manager.OnlineMessageManager;
import com.sytenix.oslib.manager.OnlineResourceManager;
import com.sytenix.oslib.manager.OnlineSessionManager;
import com.sytenix.oslib.model.bean.SessionInfo;
import com.sytenix.oslib.model.bean.TokenInfo;
import com.sytenix.oslib.model.bean.UserInfo;
import com.sytenix.oslib.model.message.OnlineMessage;
import com.sytenix.oslib.model.message.content.ChatLeaveQueueMessage;
import com.sytenix.oslib.model.message.content.ChatOfflineMessage;
import com.sytenix.oslib.model.message.content.ChatOnlineMessage;
import com.sytenix.oslib.model.message.content.FileMessage;
import com.sytenix.oslib.model.message.content.ImageMessage;
import com.sytenix.oslib.model.message.content.OnlineServiceMessage;
import com.sytenix.oslib.model.message.content.VideoMessage;
import com.sytenix.oslib.model.message.content.VoiceMessage;
import com.sytenix.oslib.utils.ConnectHelper;
import com.sytenix.spanhtml.JsoupUtil;
import com.sytenix.timclientlib.TIMClient;
import com.sytenix.timclientlib.callback.TConnectResultCallback;
import com.sytenix.timclientlib.callback.TSendMessageCallback;
import com.sytenix.timclientlib.manager.TIMMqttManager;
import com.sytenix.timclientlib.model.bean.TIMMessage;
import com.sytenix.timclientlib.model.message.TextMessage;
import com.sytenix.timclientlib.model.options.TIMConnectOption;
import com.sytenix.timclientlib.model.options.TIMInitOption;
import com.sytenix.timclientlib.model.options.TIMMessageSendOption;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Every member is static, so there is one visitor and one session per process, and each successful
 * getToken or visitorReady replaces the previous value.
 */
public class OnlineServiceClient {
    /**
     * Set only by init and returned by getContext; it stays null until init has run.
     */
    private static Context mContext;
    /**
     * The three credential fields are copied from TOSInitOption in init, so before init the
     * getters return null, null and 0.
     */
    private static String ACCESS_SECRET;
    private static String ACCESS_ID;
    private static long ENTERPRISED_ID;
    /**
     * Written only on the success path of getToken; connect, visitorReady(listener),
     * getMessageHistory and every resource upload read it.
     */
    private static UserInfo currentUserInfo;
    /**
     * A non-null value is what isSessionOpen treats as an open session; it is written only through
     * setSessionInfo.
     */
    private static SessionInfo currentSessionInfo;
    /**
     * A single slot, so each getCurrentSessionInfo(listener) call replaces the previous listener.
     */
    private static SessionInfoResult sessionInfoResult;

    public static String getAccessId() {
        return ACCESS_ID;
    }

    public static String getAccessSecret() {
        return ACCESS_SECRET;
    }

    public static long getEnterprisedId() {
        return ENTERPRISED_ID;
    }

    /**
     * Stores the session, then maps its status onto OnlineMessageManager: 4 becomes 2, 8 becomes 1
     * and 7 becomes 0, and any other status leaves the previous online status unchanged. For
     * example, a session with status 8 sets online status 1 before the listener is told.
     */
    private static void setSessionInfo(SessionInfo sessionInfo) {
        currentSessionInfo = sessionInfo;
        if (null != currentSessionInfo) {
            if (currentSessionInfo.getStatus() == 4) {//排队
                OnlineMessageManager.setCurrentOnlineStatus(2);
            } else if (currentSessionInfo.getStatus() == 8) {//在线
                OnlineMessageManager.setCurrentOnlineStatus(1);
            } else if (currentSessionInfo.getStatus() == 7) {//离线
                OnlineMessageManager.setCurrentOnlineStatus(0);
            }
        }
        // isSessionOpen reads the field just assigned, so passing null clears the session without
        // notifying the listener.
        if (isSessionOpen() && sessionInfoResult != null) {
            sessionInfoResult.sessionInfo(sessionInfo);
        }
    }

    public static SessionInfo getCurrentSessionInfo() {
        return currentSessionInfo;
    }

    /**
     * Registers the listener and delivers the current session at once if one is open; otherwise
     * the listener is reached only by the next non-null setSessionInfo.
     */
    public static void getCurrentSessionInfo(SessionInfoResult mSessionInfoResult) {
        sessionInfoResult = mSessionInfoResult;
        if (isSessionOpen() && sessionInfoResult != null) {
            sessionInfoResult.sessionInfo(getCurrentSessionInfo());
        }
    }

    /**
     * Counters reset by getLastMessageInfo and updated by setLastMessageInfo; getUnreadCount and
     * getLastMessage return the latest values.
     */
    private static int unreadCount = 0;
    private static String lastMessage = "";
    /**
     * A single slot that receives every setLastMessageInfo update until another getLastMessageInfo
     * call replaces it.
     */
    private static OnLastMessageResult chatRecordResult;

    /**
     * 获取上次聊天记录信息
     */
    public static void getLastMessageInfo(String etId, OnLastMessageResult onLastMessageResult) {
        // The callback is stored and the counters are zeroed before the request, so no earlier
        // total leaks into the new query.
        chatRecordResult = onLastMessageResult;
        unreadCount = 0;
        lastMessage = "";
        // Nothing is returned here; the callback only fires when setLastMessageInfo is later
        // invoked.
        OnlineManager.sessionInfo(etId);
    }

    public static int getUnreadCount(){
        return unreadCount;
    }

    public static String getLastMessage(){
        return lastMessage;
    }

    public static void setLastMessageInfo(int unreadCount, String lastMessage){
        // A zero argument resets the total and any other value adds to it. For example, from 3,
        // passing 2 gives 5, and then passing 0 gives 0.
        OnlineServiceClient.unreadCount = unreadCount==0?0:OnlineServiceClient.getUnreadCount()  + unreadCount;
        OnlineServiceClient.lastMessage = lastMessage;
        // The callback receives the accumulated total, not the value just passed in.
        if(chatRecordResult != null){
            chatRecordResult.onLastMessage(OnlineServiceClient.unreadCount,OnlineServiceClient.lastMessage);
        }
    }

    /**
     * Passing null skips both the status mapping and the SessionInfoResult callback, so
     * OnlineMessageManager keeps its last online status.
     */
    public static void closeClientSession() {
        setSessionInfo(null);
    }

    public static boolean isSessionOpen() {
        return currentSessionInfo != null;
    }

    public static UserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * 初始化操作
     *
     * @param context 针对sdk初始化操作,需要Application的上下文
     */
    public static void init(Context context, TOSInitOption initOption) {
        // Must run before the other calls, because the credentials, the base URLs and TIMClient
        // all come from here.
        mContext = context;
        ACCESS_ID = initOption.getAccessId();
        ACCESS_SECRET = initOption.getAccessSecret();
        ENTERPRISED_ID = initOption.getEnterpriseId();
        // The transport options are built field by field from TOSInitOption.
        TIMInitOption option = new TIMInitOption();
        option.setApiVersion2(initOption.isApiVersion2());
        option.setApiUrl(initOption.getApiUrl());
        option.setDebug(initOption.isDebug());
        option.setAdvanceParams(initOption.getAdvanceParams());
        // The same online URL is written to both static base URLs, so the two always point to one
        // host.
        Api.BASE_URL = initOption.getOnlineUrl();
        JsoupUtil.BASE_URL = initOption.getOnlineUrl();
        // TIMClient is initialised last, after every static field above has been set.
        TIMClient.init(context, option);
    }

    public static void addOnlineConntectStatusListener(OnlineConnectStatusListener listener){
        OnlineConnectManager.getConnectManager().addOnlineConntectStatusListener(listener);
    }

    public static void removeOnlineConnectStatusListener(OnlineConnectStatusListener listener){
        OnlineConnectManager.getConnectManager().removeOnlineConnectStatusListener(listener);
    }

    /**
     * 获取连接token的信息
     *
     * @param visitorId 访客id
     * @param mobile    访客手机号
     * @param listener  回调函数
     */
    public static void getToken(final String visitorId, final String userNickname, final String headerUrl, final String mobile, final Map<String, Object> extraInfo, final GetTokenListener listener) {
        // Only visitorId goes to the token request; nickname, avatar, mobile and extra info are
        // kept locally on the UserInfo. On error currentUserInfo keeps its previous value.
        OnlineManager.getToken(visitorId, new GetTokenListener() {
            @Override
            public void onSuccess(TokenInfo info) {
                UserInfo userInfo = new UserInfo();
                userInfo.setVisitorId(visitorId);
                userInfo.setHeaderUrl(headerUrl);
                userInfo.setVisitorName(userNickname);
                userInfo.setTokenInfo(info);
                // A null map is replaced by an empty HashMap so the phoneNumber put below always
                // has a map. A caller's map is used as is and gains the phoneNumber entry.
                if (null != extraInfo) {
                    userInfo.setExtraInfo(extraInfo);
                } else {
                    userInfo.setExtraInfo(new HashMap<String, Object>());
                }
                // A null or empty mobile adds no phoneNumber key.
                if (!TextUtils.isEmpty(mobile)) {
                    userInfo.getExtraInfo().put("phoneNumber", mobile);
                }
                // Assigned before the listener runs, so the listener can call connect or
                // visitorReady straight away.
                currentUserInfo = userInfo;
                if (null != listener) {
                    listener.onSuccess(info);
                }
            }

            @Override
            public void onError(Exception e) {
                if (null != listener) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * 访客准备就绪---创建会话
     */
    public static void visitorReady(final VisitorReadyListener listener) {
        // Uses the user built by getToken; without one, the error goes to the listener and no
        // request is made.
        if (null != currentUserInfo) {
            visitorReady(currentUserInfo, listener);
        } else {
            listener.onError(new IllegalArgumentException("user is null"));
        }
    }

    /**
     * 访客准备就绪---创建会话
     *
     * @param mUserInfo 当前用户信息
     * @param listener  回调函数
     */
    public static void visitorReady(final UserInfo mUserInfo, final VisitorReadyListener listener) {
        // On ready, the order is: store the session (which maps status and notifies
        // SessionInfoResult), create the message session, notify the caller, send the online
        // notice, send a read receipt, then request session info for this visitor.
        OnlineManager.visitorReady(mUserInfo, new VisitorReadyListener() {
            @Override
            public void onReady(SessionInfo sessionInfo) {
                // Must run before chatOnline so that isSessionOpen is already true when the online
                // notice is sent.
                setSessionInfo(sessionInfo);//从新建立session,重新发送上线消息
                OnlineMessageManager.sessionCreate();
                if (null != listener) {
                    listener.onReady(sessionInfo);
                }
                // A null callback is allowed because sendMessage checks for null before each
                // forward, so the result of the online notice is ignored.
                chatOnline(null);
                OnlineManager.visitorReadReceipt();
                //如果是离线状态没有的位置信息
                OnlineManager.sessionInfo(mUserInfo.getVisitorId());
            }

            @Override
            public void onError(Exception e) {
                if (null != listener) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * 关闭session的方法
     */
    public static void visitorLeave(OnlineMessage onlineMessage) {
        // Only delegates to OnlineMessageManager; currentSessionInfo is not changed here.
        OnlineMessageManager.sessionDestory(onlineMessage);
    }

    /**
     * 获取会话id
     */
    public static String getEndpointId() {
        // Reads the tag stored by connect and returns null when the tag is absent.
        Object obj = TIMClient.getConnectOption().getTag("endpointId");
        if (null != obj) {
            return obj.toString();
        }
        return null;
    }

    /**
     * 建立连接
     *
     * @param connectResultCallback 回调函数
     */
    public static void connect(final OnlineConnectResultCallback connectResultCallback) {
        // When getToken has not succeeded, this returns without invoking the callback.
        UserInfo info = currentUserInfo;
        if (null == info) {
            return;
        }
        TIMConnectOption connectOption = new TIMConnectOption();
        // All four connect values come from the TokenInfo saved by getToken.
        connectOption.setAccessToken(info.getTokenInfo().getAccessToken());
        connectOption.setAppId(info.getTokenInfo().getAppId());
        connectOption.setUserId(info.getTokenInfo().getUserId());
        // Stored as a tag so getEndpointId can supply the target id for every sendMessage.
        connectOption.setTag("endpointId", info.getTokenInfo().getEndpointId());
        TIMClient.connect(connectOption, true, new TConnectResultCallback() {
            @Override
            public void onSuccess(String data) {
                if (null != connectResultCallback) {
                    connectResultCallback.onSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                if (connectResultCallback != null) {
                    connectResultCallback.onError(errorCode, errorDesc);
                }
            }
        });
    }

    /**
     * 获取历史消息列表
     *
     * @param lastTime                   上一次查询消息的最早时间
     * @param limit                      查询消息的数量
     * @param onlineMessageHistoryCallback 回调
     */
    public static void getMessageHistory(long lastTime, int limit, OnlineMessageHistoryCallback onlineMessageHistoryCallback) {
        // Without a user, the callback gets error code -1 and no request is made; a null callback
        // makes this a no-op.
        if (currentUserInfo == null) {
            if (null != onlineMessageHistoryCallback) {
                onlineMessageHistoryCallback.onError(-1, "current user is null");
            }
        } else {
            OnlineManager.historyMessage(currentUserInfo.getVisitorId(), lastTime, limit, onlineMessageHistoryCallback);
        }
    }

    /**
     * 发送消息
     */
    public static void sendMessage(TIMMessage message, final OnlineSendMessageCallback onlineSendMessageCallback) {
        // Every message goes to the endpoint id from the current connect option.
        TIMMessageSendOption option = new TIMMessageSendOption();
        option.setTargetId(getEndpointId());
        option.setContent(message);
        // Each callback sets the status on the TIMMessage before forwarding, so the caller sees 0,
        // 1 or -1 already set on the object it receives.
        TIMClient.sendMessage(option, new TSendMessageCallback() {
            @Override
            public void onProgress(TIMMessage timMessage, int progress) {
                timMessage.setStatus(0);//发送中
                if (null != onlineSendMessageCallback) {
                    onlineSendMessageCallback.onProgress(timMessage, progress);
                }
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
                timMessage.setStatus(1);//发送成功
                if (null != onlineSendMessageCallback) {
                    onlineSendMessageCallback.onSuccess(timMessage);
                }
            }

            @Override
            public void onError(TIMMessage timMessage, int errorCode, String errorDesc) {
                timMessage.setStatus(-1);//发送失败
                if (null != onlineSendMessageCallback) {
                    onlineSendMessageCallback.onError(timMessage, errorCode, errorDesc);
                }
            }
        });
    }

    /**
     * 发送消息
     */
    public static void sendMessage(OnlineMessage message, final OnlineSendMessageCallback onlineSendMessageCallback) {
        // Dispatches on the content's message type: a null type and any unlisted type are sent as
        // text, while types 2, 7, 4 and 3 get new ids and go through an upload.
        OnlineServiceMessage onlineServiceMessage = message.getOnlineContent();
        if (null == onlineServiceMessage.getMessageType()) {//普通文本消息
            // The text path sends a TextMessage with empty text that carries the original
            // content's extra.
            TextMessage textMessage = TextMessage.obtain("");
            textMessage.setExtra(message.getContent().getExtra());
            // The sender comes from msgFrom and the caller's message UUID is kept on the outgoing
            // TIMMessage.
            TIMMessage timMessage = TIMMessage.obgain(message.getMsgFrom(), textMessage);
            timMessage.setMessageUUID(message.getMessageUUID());
            sendMessage(timMessage, onlineSendMessageCallback);
        } else if (onlineServiceMessage.getMessageType() == 2) {//2 图片
            // Two separate random UUIDs are made, so the message UUID and the content's unique id
            // always differ.
            message.setMessageUUID(UUID.randomUUID().toString());
            onlineServiceMessage.setMessageUniqueId(UUID.randomUUID().toString());
            sendImageMessage(message, onlineSendMessageCallback);
        } else if (onlineServiceMessage.getMessageType() == 7) {//7 音频
            message.setMessageUUID(UUID.randomUUID().toString());
            onlineServiceMessage.setMessageUniqueId(UUID.randomUUID().toString());
            sendVoiceMessage(message, onlineSendMessageCallback);
        } else if (onlineServiceMessage.getMessageType() == 4) {//4 视频
            onlineServiceMessage.setMessageUniqueId(UUID.randomUUID().toString());
            message.setMessageUUID(UUID.randomUUID().toString());
            sendVideoMessage(message, onlineSendMessageCallback);
        }else if (onlineServiceMessage.getMessageType() == 3) {//3 文件
            onlineServiceMessage.setMessageUniqueId(UUID.randomUUID().toString());
            message.setMessageUUID(UUID.randomUUID().toString());
            sendFileMessage(message, onlineSendMessageCallback);
        } else {
            TextMessage textMessage = TextMessage.obtain("");
            textMessage.setExtra(message.getContent().getExtra());
            TIMMessage timMessage = TIMMessage.obgain(message.getMsgFrom(), textMessage);
            timMessage.setMessageUUID(message.getMessageUUID());
            sendMessage(timMessage, onlineSendMessageCallback);
        }
    }

    /**
     * Delegates the lookup of a sender's profile straight to OnlineSessionManager.
     */
    public static void getClientInfo(String sender, int senderType, final GetOnlineClientInfoListener listener) {
        OnlineSessionManager.getClientInfo(sender, senderType, listener);
    }

    /**
     * 发送音频消息
     */
    public static void sendVoiceMessage(OnlineMessage message, final OnlineSendMessageCallback onlineSendMessageCallback) {
        // The send time is stamped before the type check, so even a rejected message carries it.
        message.setSendTime(System.currentTimeMillis());
        OnlineServiceMessage onlineServiceMessage = message.getOnlineContent();
        // The check uses the content's class rather than its messageType; on a mismatch the
        // callback gets -1 and nothing is uploaded.
        if (onlineServiceMessage instanceof VoiceMessage) {
            VoiceMessage voiceMessage = (VoiceMessage) onlineServiceMessage;
            // Upload results go to a SendResourceListenerImpl built around the message and the
            // caller's callback.
            sendVoiceMessage(voiceMessage.getUri(), new SendResourceListenerImpl(message, onlineSendMessageCallback));
        } else {
            if (null != onlineSendMessageCallback) {
                onlineSendMessageCallback.onError(message, -1, "is not voice message");
            }
        }
    }

    /**
     * 发送视频消息
     */
    public static void sendVideoMessage(OnlineMessage message, final OnlineSendMessageCallback onlineSendMessageCallback) {
        // Same pattern as the voice sender: stamp the time, check the class, then upload by URI or
        // report -1.
        message.setSendTime(System.currentTimeMillis());
        OnlineServiceMessage onlineServiceMessage = message.getOnlineContent();
        if (onlineServiceMessage instanceof VideoMessage) {
            VideoMessage videoMessage = (VideoMessage) onlineServiceMessage;
            sendVideoMessage(videoMessage.getUri(), new SendResourceListenerImpl(message, onlineSendMessageCallback));
        } else {
            if (null != onlineSendMessageCallback) {
                onlineSendMessageCallback.onError(message, -1, "is not video message");
            }
        }
    }

    /**
     * 发送图片消息
     */
    public static void sendImageMessage(OnlineMessage message, final OnlineSendMessageCallback onlineSendMessageCallback) {
        // Same pattern for images; sendMessage routes type 2 here after assigning new ids.
        message.setSendTime(System.currentTimeMillis());
        OnlineServiceMessage onlineServiceMessage = message.getOnlineContent();
        if (onlineServiceMessage instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) onlineServiceMessage;
            sendImageMessage(imageMessage.getUri(), new SendResourceListenerImpl(message, onlineSendMessageCallback));
        } else {
            if (null != onlineSendMessageCallback) {
                onlineSendMessageCallback.onError(message, -1, "is not image message");
            }
        }
    }

    /**
     * 发送文件或视频消息
     */
    public static void sendFileMessage(OnlineMessage message, final OnlineSendMessageCallback onlineSendMessageCallback) {
        // Accepts a VideoMessage as well as a FileMessage and checks for video first, so video
        // content goes to the video upload even through this entry.
        message.setSendTime(System.currentTimeMillis());
        OnlineServiceMessage onlineServiceMessage = message.getOnlineContent();
        if (onlineServiceMessage instanceof VideoMessage) {
            VideoMessage videoMessage = (VideoMessage) onlineServiceMessage;
            sendVideoMessage(videoMessage.getUri(), new SendResourceListenerImpl(message, onlineSendMessageCallback));
        } else if (onlineServiceMessage instanceof FileMessage){
            FileMessage fileMessage = (FileMessage)onlineServiceMessage;
            sendFileMessage(fileMessage.getUri(), new SendResourceListenerImpl(message, onlineSendMessageCallback));
        }else {
            if (null != onlineSendMessageCallback) {
                onlineSendMessageCallback.onError(message, -1, "is not video or file message");
            }
        }
    }

    /**
     * Each private path-based sender needs a current user whose visitorId goes with the upload;
     * without one, the listener gets a RuntimeException, so the listener must be non-null.
     */
    private static void sendImageMessage(String path, final SendResourceListener listener) {
        UserInfo userInfo = getCurrentUserInfo();
        if (null == userInfo) {
            listener.onFailure(new RuntimeException("current user is null"));
        } else {
            OnlineResourceManager.sendImageMessage(path, userInfo.getVisitorId(), listener);
        }
    }

    /**
     * Same user check as the image sender, then a voice upload under the visitor id.
     */
    private static void sendVoiceMessage(String path, final SendResourceListener listener) {
        UserInfo userInfo = getCurrentUserInfo();
        if (null == userInfo) {
            listener.onFailure(new RuntimeException("current user is null"));
        } else {
            OnlineResourceManager.sendVoiceMessage(path, userInfo.getVisitorId(), listener);
        }
    }

    /**
     * Same user check, then a video upload; it serves both sendVideoMessage and sendFileMessage.
     */
    private static void sendVideoMessage(String path, final SendResourceListener listener) {
        UserInfo userInfo = getCurrentUserInfo();
        if (null == userInfo) {
            listener.onFailure(new RuntimeException("current user is null"));
        } else {
            OnlineResourceManager.sendVideoMessage(path, userInfo.getVisitorId(), listener);
        }
    }

    /**
     * 发送文件信息调用此方法
     */
    public static void sendFileMessage(String path, final SendResourceListener listener){
        UserInfo userInfo = getCurrentUserInfo();
        if (null == userInfo) {
            listener.onFailure(new RuntimeException("current user is null"));
        } else {
            OnlineResourceManager.sendFileMessage(path, userInfo.getVisitorId(), listener);
        }
    }

    /**
     * 离开排队
     */
    public static void cancelQueue(final OnlineSendMessageCallback onlineSendMessageCallback) {
        // The leave-queue content goes through sendMessage(OnlineMessage), so its message type
        // decides which branch sends it.
        final OnlineMessage message = OnlineMessage.obtain(ChatLeaveQueueMessage.obtain());
        sendMessage(message, onlineSendMessageCallback);
    }

    /**
     * 离线消息
     */
    public static void chatOffline(final OnlineSendMessageCallback onlineSendMessageCallback) {
        // Builds offline-notice content and dispatches it the same way; disConnect relies on it.
        final OnlineMessage message = OnlineMessage.obtain(ChatOfflineMessage.obtain());
        sendMessage(message, onlineSendMessageCallback);
    }

    /**
     * 上线消息
     */
    public static void chatOnline(final OnlineSendMessageCallback onlineSendMessageCallback) {
        // Called with a null callback from visitorReady after every new session.
        final OnlineMessage message = OnlineMessage.obtain(ChatOnlineMessage.obtain());
        sendMessage(message, onlineSendMessageCallback);
    }

    /**
     * 断开连接
     *
     * @param isReceivePush true false
     * @param listener      回调
     */
    public static void disConnect(final boolean isReceivePush, final OnlineDisconnectListener listener) {
        // Returns without touching the listener when not connected.
        if(!isConnected()){
            return;
        }
        // The offline notice is sent first, and both success and error go on to disconnect, so a
        // failed notice never leaves the connection open.
        chatOffline(new OnlineSendMessageCallback() {
            @Override
            public void onProgress(OnlineMessage message, int progress) {

            }

            @Override
            public void onSuccess(OnlineMessage message) {
                ConnectHelper.getConnectHelper().disConnect(isReceivePush,false,listener);
            }

            @Override
            public void onError(OnlineMessage message, int errorCode, String errorDesc) {
                ConnectHelper.getConnectHelper().disConnect(isReceivePush,false,listener);
            }
        });
        // Runs as soon as the offline send is started, without waiting for its callback.
        OnlineResourceManager.clearQueue();
    }

    //messageListeners
    /**
     * 添加在线客服消息事件接口
     */
    public static void addOnlineEventListener(OnlineEventListener onlineEventListener){
        // Event listeners are held by OnlineMessageManager; this class keeps no copy.
        OnlineMessageManager.addOnlineEventListener(onlineEventListener);
    }

    /**
     * 移除在线客服消息事件接口
     */
    public static void removeOnlineEventListener(OnlineEventListener onlineEventListener){
        OnlineMessageManager.removeOnlineEventListener(onlineEventListener);
    }

    /**
     * Uses the single-listener setter, unlike the add and remove pair below.
     */
    @Deprecated
    public static void setOnlineMessageListener(OnlineMessageListener onlineMessageListener) {
        OnlineMessageManager.setOnlineMessageListener(onlineMessageListener);
    }

    /**
     * 添加SDK消息接收监听
     */
    public static void addOnlineMessageListener(OnlineMessageListener onlineMessageListener) {
        // Message listeners are added to OnlineMessageManager, and removeOnlineMessageListener
        // undoes this.
        OnlineMessageManager.addOnlineMessageListener(onlineMessageListener);
    }

    /**
     * 移除SDK消息监听
     */
    public static void removeOnlineMessageListener(OnlineMessageListener onlineMessageListener) {
        OnlineMessageManager.removeOnlineMessageListener(onlineMessageListener);
    }

    /**
     * Reads TIMMqttManager's connection flag; disConnect uses it to decide whether to do anything.
     */
    public static boolean isConnected() {
        return TIMMqttManager.getInstance().isConnectStatus();
    }

    /**
     * Reports the in-progress connect state kept separately by TIMMqttManager.
     */
    public static boolean isConnecting() {
        return TIMMqttManager.getInstance().isConnectingStatus();
    }

    /**
     * Returns a fixed constant rather than reading it from build metadata.
     */
    public static String getSDKVersion() {
        return "1.5.8";
    }

}
