/*
 * Runs a single MQTT connection for the IM client: it sets it up, subscribes to topics, sends
 * heartbeats, publishes messages and reconnects. initMqtt must run first, in a fixed order: it
 * stores the topics and result callback, reads credentials from JSON, builds the client with its
 * callback, and then connects. A successful connect sets offline buffering and subscribes; a
 * successful subscription starts the heartbeat and reports success with the user id. Connect
 * failures and lost connections set the static status to need-reconnect. They then schedule a
 * Handler check that retries every second while that status holds. Incoming payloads go to the
 * distribution manager as strings.
 */
package com.sytenix.timclientlib.manager;

import android.os.Handler;
import android.util.Log;

import com.sytenix.timclientlib.callback.TConnectResultCallback;
import com.sytenix.timclientlib.common.enums.TResultCode;
import com.sytenix.timclientlib.model.options.TIMConnectOption;
import com.sytenix.timclientlib.utils.TCommonUtils;
import com.sytenix.timclientlib.utils.TGetDeviceId;
import com.sytenix.timclientlib.utils.TLogUtils;
import com.sytenix.timclientlib.utils.TNetWorkUtil;
import com.sytenix.timclientlib.utils.TOperatorLog;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * mqtt管理类
 */
public class TIMMqttManager {
    /**
     * QoS 2, the MQTT exactly-once level, used for every subscription.
     */
    private final int MQTT_DEFAULT_QOS = 2;//默认QOS
    /**
     * QoS 1 is at-least-once delivery, so a heartbeat may arrive more than once.
     */
    private final int MQTT_DEFAULT_QOS_PING = 1;//心跳包QOS，至少交付一次
    /**
     * 1000 * 60 = 60000 ms, so one heartbeat per minute.
     */
    private final int PING_TIMER_TIME = 1000 * 60;// 定时ping命令的间隔时间：
    /**
     * Interval in milliseconds between reconnect checks while the status stays at need-reconnect.
     */
    private final int CHECK_RECONNECT_TIME = 1000;//检测重连的时间间隔

    /**
     * Topic used for both heartbeats and publishMessage.
     */
    private String mPubTopic;//发消息到的具体主题
    private String[] mSubTopics;//订阅主题数组

    /**
     * Heartbeat payload, built in startSendPing and resent by mPingRunnable.
     */
    private String publishPingMessage;//发送心跳包的信息内容
    /**
     * Set by startSendPing and cleared by disconnectMqtt; mPingRunnable reschedules itself only
     * while it is true.
     */
    private boolean mPingFlag = true;//用于修改判断是否发送ping的标识
    /**
     * Static, so the state is shared by every instance and read by the three is...Status methods;
     * only this class's callbacks and reconnect logic change it.
     */
    private static int mConnectStatus = TIMMqttManager.MQTT_CONNECT_DEFAULT;//连接状态
    private static final int MQTT_CONNECT_DEFAULT = 0;//未初始化连接
    private static final int MQTT_CONNECT_SUCCESS = 1;//连接成功
    private static final int MQTT_CONNECT_NEED_RECONNECT = -1;//连接断开 需要重连
    private static final int MQTT_CONNECT_ING = -2;//正在重试连接中

    private static final String PING = "[PING]";//发送[PING]的具体内容
    MqttAndroidClient mqttAndroidClient;

    /**
     * Kept as a char array because MqttConnectOptions.setPassword takes one.
     */
    private char[] password;//mqtt服务的密码
    private String username;//mqtt服务的用户名
    private String clientId;//mqtt客户端id
    private String clientEndPoint;//mqtt服务地址

    /**
     * Gets the result of connect and subscribe; each connect and subscribe path ends in
     * onSuccessHandler, onErrorHandler or a scheduled reconnect check.
     */
    private TConnectResultCallback mTConnectResultCallback;

    //初始mqtt
    public void initMqtt(String[] subTopics,String pubTopic,JSONObject mqttJsonObj,TConnectResultCallback tConnectResultCallback) {
        mSubTopics = subTopics;
        mPubTopic = pubTopic;
        mTConnectResultCallback = tConnectResultCallback;
        // Parsing must come before initMqttListener, because the client is built from
        // clientEndPoint and clientId.
        parseMqttParameters(mqttJsonObj);
        initMqttListener();
        connectMqtt();
    }

    //mqtt初始化解析参数
    private void parseMqttParameters (JSONObject mMqttJsonObj){
        try {
            clientId = mMqttJsonObj.getString("clientId");
            clientEndPoint = "ssl://"+mMqttJsonObj.getString("clientEndPoint")+":8883";
            username = mMqttJsonObj.getString("username");
            password = mMqttJsonObj.getString("password").toCharArray();

        } catch (JSONException e) {
            // If a key is missing, the fields read before it keep their new values and the rest
            // keep their old ones (null on first init), and nothing is reported to the callback.
            e.printStackTrace();
        }
    }

    private void initMqttListener() {
        // The application context keeps the client from holding onto an Activity.
        mqttAndroidClient = new MqttAndroidClient(TIMBaseManager.getInstance().getContext().getApplicationContext(), clientEndPoint, clientId);//mqtt初始化
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {//收信队列Callback
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // Both a first connect and a reconnect mark the status as connected.
                mConnectStatus = MQTT_CONNECT_SUCCESS;
                if (reconnect) {
                    // The session is clean, so the broker drops earlier subscriptions and they
                    // must be made again after a reconnect.
                    subscribeToTopic();
                    TLogUtils.i("Reconnected to : " + serverURI);
                    if (TIMBaseManager.getInstance().getConnectStatusListener() != null) {
                        TIMBaseManager.getInstance().getConnectStatusListener().onReconnected();
                    }
                } else {
                    TLogUtils.i("Connected to: " + serverURI);
                    if (TIMBaseManager.getInstance().getConnectStatusListener() != null) {
                        TIMBaseManager.getInstance().getConnectStatusListener().onConnected();
                    }
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                // Status is set to need-reconnect even when cause is null, but only a non-null
                // cause schedules the reconnect check here.
                mConnectStatus = MQTT_CONNECT_NEED_RECONNECT;
                if (TIMBaseManager.getInstance().getConnectStatusListener() != null) {
                    TIMBaseManager.getInstance().getConnectStatusListener().onDisconnected();
                }
                if (cause != null) {
                    TLogUtils.i("The Connection was lost:" + cause.toString());
                    TLogUtils.e(" connectionLost error 异常断开 尝试重连 ：" + cause.toString());
                    startReconnectChecking(); //主动重连  异常断开
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {//收到消息
                if (message != null && message.getPayload() != null) {
                    // The payload is decoded with the platform default charset, which is UTF-8 on
                    // Android.
                    String receiveJsonStr = new String(message.getPayload());//收到的消息
                    TLogUtils.i("Message Arrived: " + "\n topic:" + topic + " \nmessage: \n" + receiveJsonStr);
                    TIMMessageDistributionManager.getInstance().distributionMessage(receiveJsonStr);//分发消息
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });
    }

    private void connectMqtt() {
        TLogUtils.i("mqtt start connect:");
        if (TIMBaseManager.getInstance().getConnectStatusListener() != null) {
            TIMBaseManager.getInstance().getConnectStatusListener().onConnecting();
        }
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // Reconnection is done by this class's Handler loop, not by the MQTT library.
        mqttConnectOptions.setAutomaticReconnect(false);//关闭自动重连
        mqttConnectOptions.setCleanSession(true);//清除会话
        // A 30-second MQTT keep-alive at protocol level, separate from the app-level heartbeat
        // every 60 seconds.
        mqttConnectOptions.setKeepAliveInterval(30);//心跳间隔（秒）
        mqttConnectOptions.setUserName(username);//用户名
        mqttConnectOptions.setPassword(password);
        if (mqttAndroidClient == null) {
            TLogUtils.e("mqttAndroidClient is null ");
            return;
        }
        // If the client is already connected, success is reported with the user id at once and no
        // new connect is tried.
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            mTConnectResultCallback.onSuccessHandler(TIMBaseManager.getInstance().getConnectOption().getUserId());//已连接
            return;
        }
        try {
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    TLogUtils.i("mqtt connect onSuccess");//mqtt连接成功
                    // While disconnected, up to 100 outgoing messages are buffered in memory only,
                    // with oldest-message deletion turned off.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    if (mqttAndroidClient != null) {
                        mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    }
                    // Connect success is not reported to the caller here; onSuccessHandler fires
                    // only after the subscription succeeds.
                    subscribeToTopic();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // Status must be need-reconnect before the check is scheduled, because
                    // mReconnectMqttRunnable does nothing for any other status.
                    mConnectStatus = MQTT_CONNECT_NEED_RECONNECT;
                    exception.printStackTrace();
                    TLogUtils.e("Failed to connect to 尝试重连: \n" + exception.toString());//mqtt连接失败
                    startReconnectChecking();
                }
            });//认证连接
        } catch (MqttException e) {
            TLogUtils.e("mqtt connect error:" + e.toString());//mqtt连接异常
            mTConnectResultCallback.onErrorHandler(TResultCode.FAILED.getCode(), String.format(TResultCode.FAILED.getDescription(), "连接失败，请重新登录"));
            e.printStackTrace();
        }
    }

    //订阅队列
    private void subscribeToTopic() {
        // One QoS value per topic, all set to 2; three topics give {2, 2, 2}.
        int[] qos = new int[mSubTopics.length];
        Arrays.fill(qos, MQTT_DEFAULT_QOS);
        if (mqttAndroidClient == null) {
            TLogUtils.e("subscribeToTopic error : mqttAndroidClient is null ");
            mTConnectResultCallback.onErrorHandler(TResultCode.FAILED.getCode(), String.format(TResultCode.FAILED.getDescription(), "连接失败，请重新登录"));
            return;
        }
        try {
            // Any existing subscription to these topics is removed before they are subscribed
            // again, for example after a reconnect.
            mqttAndroidClient.unsubscribe(mSubTopics);//退订队列
            mqttAndroidClient.subscribe(mSubTopics, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    TLogUtils.i("Subscribed:" + Arrays.toString(asyncActionToken.getTopics()));//订阅成功
                    try {
                        // The heartbeat starts before success is reported; if building it throws,
                        // the caller gets onErrorHandler instead of success.
                        startSendPing();//每隔一段时间发送
                        mTConnectResultCallback.onSuccessHandler(TIMBaseManager.getInstance().getConnectOption().getUserId());
                    } catch (Exception e) {
                        TLogUtils.e("subscribe error:" + e.toString());//订阅异常
                        mTConnectResultCallback.onErrorHandler(TResultCode.FAILED.getCode(), String.format(TResultCode.FAILED.getDescription(), "连接失败，请重新登录"));
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {//订阅失败
                    TLogUtils.i("Failed to subscribe topics:" + Arrays.toString(asyncActionToken.getTopics()));
                    if (exception != null) {
                        TLogUtils.i("Failed to subscribe" + exception.toString());
                        mTConnectResultCallback.onErrorHandler(TResultCode.FAILED.getCode(), String.format(TResultCode.FAILED.getDescription(), "连接失败，请重新登录"));
                    }
                    // The check only reconnects if the status is need-reconnect when it runs;
                    // after connectComplete has set it to connected, this check does nothing.
                    startReconnectChecking();
                }
            });//订阅队列
            //收信队列
            mqttAndroidClient.subscribe(mSubTopics, qos, new IMqttMessageListener[]{new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    if (message != null && message.getPayload() != null) {
                        String receiveJsonStr = new String(message.getPayload());//收到的消息
                        TLogUtils.i("Message Arrived: " + "\n topic:" + topic + " \nmessage: \n" + receiveJsonStr);
                        TIMMessageDistributionManager.getInstance().distributionMessage(receiveJsonStr);//分发消息
                    }
                }
            }});
        } catch (MqttException e) {
            TLogUtils.e("mqtt subscribe error:" + e.toString());
            mTConnectResultCallback.onErrorHandler(TResultCode.FAILED.getCode(), String.format(TResultCode.FAILED.getDescription(), "连接失败，请重新登录"));
            e.printStackTrace();
        }
    }


    //mqtt增加订阅
    public void addSubscribeToTopic(String topic) {
        // Subscribes one more topic at QoS 2; success and failure are only logged, and no result
        // callback is called.
        if (mqttAndroidClient == null) {
            TLogUtils.e("addSubscribeToTopic error : mqttAndroidClient is null ");
            return;
        }
        try {
            mqttAndroidClient.subscribe(topic, MQTT_DEFAULT_QOS, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    TLogUtils.i("Subscribed:" + Arrays.toString(asyncActionToken.getTopics()));//订阅成功
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {//订阅失败
                    TLogUtils.i("Failed to subscribe topics:" + Arrays.toString(asyncActionToken.getTopics()));
                    if (exception != null) {
                        TLogUtils.i("Failed to subscribe" + exception.toString());
                    }
                }
            });
            mqttAndroidClient.subscribe(topic, MQTT_DEFAULT_QOS, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    String receiveJsonStr = new String(message.getPayload());//收到的消息
                    TLogUtils.i("Message Arrived: " + "\n topic:" + topic + " \nmessage: \n" + receiveJsonStr);
                    TIMMessageDistributionManager.getInstance().distributionMessage(receiveJsonStr);//分发消息
                }
            });
        } catch (MqttException e) {
            TLogUtils.e("mqtt addSubscribeToTopic error:" + e.toString());
            e.printStackTrace();
        }
    }

    //mqtt取消订阅
    public void unSubscribeToTopic(final String topic) {
        if (mqttAndroidClient == null) {
            TLogUtils.e("unSubscribeToTopic error : mqttAndroidClient is null ");
            return;
        }
        try {
            // Unsubscribing is asynchronous, and its result is only logged.
            mqttAndroidClient.unsubscribe(topic, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {//取消订阅成功
                    TLogUtils.i("unsubscribe: \n topic:" + topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {//取消订阅失败
                    TLogUtils.e("unsubscribe fail: \n topic:" + topic);
                }
            });
        } catch (MqttException ex) {
            TLogUtils.e("unsubscribe fail: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * 发布心跳包
     *
     * @param messageContent 消息体
     */
    private void publishPingMessage(String messageContent) {
        if (mqttAndroidClient == null) {
            TLogUtils.e("mqttAndroidClient is null ");
            return;
        }
        // When connected, the heartbeat is published to mPubTopic at QoS 1, not retained; when
        // disconnected, a reconnect check is scheduled and this heartbeat is not sent.
        if (mqttAndroidClient.isConnected()) {
            Log.i("---Sytenix---", TCommonUtils.getDate(System.currentTimeMillis()) + ":" + messageContent);//mqtt心跳包
            try {
                mqttAndroidClient.publish(mPubTopic, messageContent.getBytes(), MQTT_DEFAULT_QOS_PING, false, TIMBaseManager.getInstance().getContext(), null);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {//重连
            startReconnectChecking();
        }
    }

    /**
     * 发布消息
     *
     * @param messageContent 消息体
     */
    public void publishMessage(String messageContent) {
        MqttMessage message = new MqttMessage();
        message.setPayload(messageContent.getBytes());
        if (mqttAndroidClient == null) {
            TLogUtils.e("mqttAndroidClient is null ");
            return;
        }
        if (mqttAndroidClient.isConnected()) {
            TLogUtils.i("mPubTopic:"+mPubTopic+"\npublishMessage:\n" + messageContent);
            try {
                // Published with the two-argument publish, so the QoS and retained flag come from
                // the MqttMessage defaults.
                mqttAndroidClient.publish(mPubTopic, message);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {//重连
            TLogUtils.e(" messages publish error 尝试重连");
            // When disconnected, the content is not kept here for a later send; only a reconnect
            // check is scheduled.
            startReconnectChecking();
        }
    }


    /**
     * Bound to the Looper of the thread that creates the singleton, so that thread must have one;
     * all heartbeat and reconnect runnables run on it.
     */
    private Handler mHandler = new Handler();


    //延迟检查是否需要重连
    public void startReconnectChecking() {
        // Removing first turns repeated calls into one pending check, one second after the latest
        // call.
        mHandler.removeCallbacks(mReconnectMqttRunnable);
        mHandler.postDelayed(mReconnectMqttRunnable, CHECK_RECONNECT_TIME);
    }

    public void startReconnect() {
        // In the background or offline, the status stays need-reconnect, so mReconnectMqttRunnable
        // keeps retrying every second until both conditions hold.
        if (!TCommonUtils.isForeground(TIMBaseManager.getInstance().getContext()) || !TNetWorkUtil.isNetworkConnected(TIMBaseManager.getInstance().getContext().getApplicationContext())) {//应用处于后台或网络异常
            Log.i("---Sytenix---", "应用处于后台或网络异常，暂时无法重连");
        } else {
            TLogUtils.i("mqtt服务连接中:");
            // Setting the connecting status stops the runnable at its next run; if connecting
            // fails, onFailure sets need-reconnect again and restarts the checks.
            mConnectStatus = MQTT_CONNECT_ING;
            //埋点数据：重连IM
            TIMConnectOption connectOption = TIMBaseManager.getInstance().getConnectOption();
            if (connectOption != null) {
                // Records the reconnect attempt time on the connect option and uploads it as an
                // operation log entry.
                connectOption.setTag("TIM_KEY_TIME_MILLIS", String.valueOf(System.currentTimeMillis()));
                HashMap<String, Object> params = new HashMap<>();
                params.put("KEY_TAG", connectOption);
                params.put("KEY_OPERATION", "OPERATION_CONNECT");
                params.put("KEY_STEP", "服务重接");
                params.put("KEY_CONTENT", connectOption);
                TOperatorLog.upload(params);
            }
            if(TIMBaseManager.getInstance().getConnectStatusListener()!=null){
                TIMBaseManager.getInstance().getConnectStatusListener().onReConnecting();
            }
            connectMqtt();
        }
    }

    //发送用于保持mqtt连接的心跳包
    public void startSendPing() {
        // Re-enables the heartbeat after an earlier disconnectMqtt turned it off.
        mPingFlag = true;
        //[PING]|APPID|USERID|DEVEICEID
        publishPingMessage = PING + "|" + TIMBaseManager.getInstance().getConnectOption().getAppId() + "|" + TIMBaseManager.getInstance().getConnectOption().getUserId() + "|" + TGetDeviceId.getDeviceId(TIMBaseManager.getInstance().getContext());
        // Removing before posting keeps a single heartbeat chain; the first heartbeat goes out at
        // once, then one every 60 seconds.
        mHandler.removeCallbacks(mPingRunnable);
        mHandler.post(mPingRunnable);
    }

    //停止发送心跳包，取消订阅并断开mqtt连接
    public void disconnectMqtt() {
        // Only the first call after startSendPing does anything; a second call finds the flag
        // already false and returns.
        if (mPingFlag == true) {//第一次服务注销的时候才会执行
            mPingFlag = false;
            if (mPingRunnable != null && mHandler != null) {
                mHandler.removeCallbacks(mPingRunnable);//停止发送心跳包
                mHandler.removeCallbacks(mReconnectMqttRunnable);//停止重连检测
            }
            // Unsubscribing and disconnecting happen only if the client is connected; a client
            // whose connection is lost is dropped at once, so no reconnect check brings it back.
            if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {//判断是否连接着mqtt
                try {
                    mqttAndroidClient.unsubscribe(mSubTopics);//取消订阅
                    mqttAndroidClient.disconnect();//断开mqtt
                    // With the client null, later publish and subscribe calls log and return until
                    // initMqtt builds a new client.
                    mqttAndroidClient = null;
                    mConnectStatus = MQTT_CONNECT_DEFAULT;
                    TLogUtils.i("已断开IM服务");
                } catch (MqttException e) {
                    TLogUtils.e(e.toString());
                    e.printStackTrace();
                }
            } else {
                mqttAndroidClient = null;
                mConnectStatus = MQTT_CONNECT_DEFAULT;
            }
        }
    }

    public boolean isConnectStatus() {
        return mConnectStatus == MQTT_CONNECT_SUCCESS;
    }

    public boolean isConnectingStatus() {
        return mConnectStatus == MQTT_CONNECT_ING;
    }

    public boolean isNeedToReconnect() {
        return mConnectStatus == MQTT_CONNECT_NEED_RECONNECT;
    }

    //发送心跳包线程
    Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run sends a heartbeat and posts itself again; clearing mPingFlag ends the chain
            // at the next run.
            if (mPingFlag == true) {
                publishPingMessage(publishPingMessage);
                mHandler.postDelayed(this, PING_TIMER_TIME);
            }
        }
    };

    //需要重连时尝试重连，并继续定时检测
    Runnable mReconnectMqttRunnable = new Runnable() {
        @Override
        public void run() {
            // A trace: at status -1 it calls startReconnect, which may set -2, and posts itself
            // again; at the next run the status is -2 and the loop stops.
            if (mConnectStatus == MQTT_CONNECT_NEED_RECONNECT) {
                startReconnect();
                mHandler.postDelayed(this, CHECK_RECONNECT_TIME);
            }
        }
    };

    /**
     * Holder idiom: the instance, and with it mHandler, is created on the thread that first calls
     * getInstance.
     */
    static class SingletonHolder {
        static TIMMqttManager sInstance = new TIMMqttManager();
    }

    public static TIMMqttManager getInstance() {
        return TIMMqttManager.SingletonHolder.sInstance;
    }
}
