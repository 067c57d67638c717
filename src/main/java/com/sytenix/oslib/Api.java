package com.sytenix.oslib;

/**
 * 在线客服接口: BASE_URL is TOSInitOption's onlineUrl, set by init; each path takes a JSON body,
 * and the upload the file's bytes.
 */
public class Api {
    public static String BASE_URL;

    public static final String TOKEN = "/visitor/token";//{visitorId} -> {accessToken, appId, userId, endpointId}
    public static final String VISITOR_READY = "/visitor/ready";//{visitorId, visitorName, headerUrl, extraInfo} -> {sessionId, status}
    public static final String READ_RECEIPT = "/visitor/readReceipt";//{visitorId, sessionId}
    public static final String SESSION_INFO = "/session/info";//{visitorId} -> {unreadCount, lastMessage}
    public static final String HISTORY = "/message/history";//{visitorId, lastTime, limit} -> {messages: [...]}, oldest first
    public static final String UPLOAD = "/resource/upload";//?visitorId=&type=&name= -> {url}
    public static final String CLIENT_INFO = "/client/info";//{sender, senderType} -> the sender's profile
}
