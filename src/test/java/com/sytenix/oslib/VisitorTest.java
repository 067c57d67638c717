/*
 * Drives a logged-in visitor through OnlineServiceClient: token and MQTT connect, opening and
 * queueing a session, sending text, images and files, history, client info, leaving and
 * disconnecting. setUp registers one status listener and one message listener that write into
 * heard and received. tearDown disconnects and removes both, so they do not pile up across tests.
 * Most tests call Host.login first and then ready() before anything that needs an open session.
 * ready() and send() block on Host.await until their callback fires, so the assertions that follow
 * see the result.
 */
package com.sytenix.oslib;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sytenix.oslib.listener.GetOnlineClientInfoListener;
import com.sytenix.oslib.listener.GetTokenListener;
import com.sytenix.oslib.listener.OnlineConnectResultCallback;
import com.sytenix.oslib.listener.OnlineConnectStatusListener;
import com.sytenix.oslib.listener.OnlineMessageHistoryCallback;
import com.sytenix.oslib.listener.OnlineMessageListener;
import com.sytenix.oslib.listener.OnlineSendMessageCallback;
import com.sytenix.oslib.listener.VisitorReadyListener;
import com.sytenix.oslib.manager.OnlineMessageManager;
import com.sytenix.oslib.model.bean.SessionInfo;
import com.sytenix.oslib.model.bean.TokenInfo;
import com.sytenix.oslib.model.bean.UserInfo;
import com.sytenix.oslib.model.message.OnlineMessage;
import com.sytenix.oslib.model.message.content.ChatOfflineMessage;
import com.sytenix.oslib.model.message.content.FileMessage;
import com.sytenix.oslib.model.message.content.ImageMessage;
import com.sytenix.oslib.model.message.content.OnlineServiceMessage;
import com.sytenix.timclientlib.manager.TIMMqttManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a visitor does against the stand-in server, through OnlineServiceClient.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorTest {
    /**
     * Connection statuses, callback results and event strings in arrival order; several tests
     * compare it whole, so every entry added is part of the expectation.
     */
    final List<String> heard = new ArrayList<>();
    final List<OnlineMessage> received = new ArrayList<>();
    /**
     * Kept as fields so tearDown removes the same instances that setUp added.
     */
    final OnlineMessageListener messageListener = received::add;
    /**
     * Host.statusListener turns each connection status into a word in heard, such as connecting,
     * connected or disconnected.
     */
    final OnlineConnectStatusListener statusListener = Host.statusListener(heard::add);
    /**
     * Kept so sendWithoutNetworkFails can reach the ConnectivityManager shadow.
     */
    Context context;

    @Before
    public void setUp() {
        context = Host.start();
        OnlineServiceClient.addOnlineConntectStatusListener(statusListener);
        OnlineServiceClient.addOnlineMessageListener(messageListener);
    }

    @After
    public void tearDown() {
        // Checked before disConnect, which may itself add to heard.
        boolean connected = heard.contains("connected");
        OnlineServiceClient.disConnect(false, null);
        if (connected) {//the next test must not hear this one's disconnect
            // isNeedToReconnect turning true is taken as the sign that the disconnect has
            // completed.
            Host.await("disconnected", () -> TIMMqttManager.getInstance().isNeedToReconnect());
        }
        // Listeners are removed only after the wait, so they keep hearing until the disconnect is
        // done.
        OnlineServiceClient.removeOnlineConnectStatusListener(statusListener);
        OnlineServiceClient.removeOnlineMessageListener(messageListener);
    }

    @Test
    public void tokenMakesTheUserAndConnectReportsEachStatus() {
        // Host.login returns the visitor id it used; the phone number it is given shows up in the
        // user's extra info under phoneNumber.
        String visitorId = Host.login("13800000000");
        UserInfo userInfo = OnlineServiceClient.getCurrentUserInfo();
        assertEquals(visitorId, userInfo.getVisitorId());
        assertEquals("Visitor", userInfo.getVisitorName());
        assertEquals("13800000000", userInfo.getExtraInfo().get("phoneNumber"));
        // "stub-endpoint" is the endpointId carried in StubServer's token answer.
        assertEquals("stub-endpoint", OnlineServiceClient.getEndpointId());
        // Logging in on its own should emit exactly connecting and then connected.
        assertEquals("[connecting, connected]", heard.toString());
        assertTrue(OnlineServiceClient.isConnected());
        assertFalse(OnlineServiceClient.isConnecting());
    }

    @Test
    public void staleTokenFailsToConnect() {
        // Gets the token directly instead of through Host.login, so only this callback chain runs.
        OnlineServiceClient.getToken("stale", null, null, null, null, new GetTokenListener() {
            @Override
            public void onSuccess(TokenInfo info) {
                // Asking the server for another token for the same visitor replaces the
                // accessToken just received, so connect presents an outdated one.
                Host.post(Api.TOKEN, "visitorId", "stale");//the server hands out a newer one
                OnlineServiceClient.connect(new OnlineConnectResultCallback() {
                    @Override
                    public void onSuccess() {
                        heard.add("connected");
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        heard.add(errorCode + " " + errorDesc);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                heard.add(e.toString());
            }
        });
        Host.await("connect error", () -> !heard.isEmpty());
        // Expected failure: code 1000, with the server's message "invalid token" after "failed: ".
        assertEquals("[1000 failed: invalid token]", heard.toString());
        // The token still creates the user, but the failed connect leaves its extra info empty.
        assertTrue(OnlineServiceClient.getCurrentUserInfo().getExtraInfo().isEmpty());
    }

    @Test
    public void visitorReadyOpensSessionWithAnAgent() {
        Host.login(null);
        SessionInfo sessionInfo = ready();
        // Status 8 is what StubServer gives when a free agent is assigned; the manager's online
        // status is then 1.
        assertEquals(8, sessionInfo.getStatus());
        assertEquals(1, OnlineMessageManager.getCurrentOnlineStatus());
        assertTrue(OnlineMessageManager.isSessionCreated());
        // The callback form answers before returning, with the same session id that ready() got.
        OnlineServiceClient.getCurrentSessionInfo(session -> heard.add(session.getSessionId()));
        assertEquals("[connecting, connected, " + sessionInfo.getSessionId() + "]", heard.toString());
        // Closing drops the cached session info, but the online status stays 1.
        OnlineServiceClient.closeClientSession();
        assertFalse(OnlineServiceClient.isSessionOpen());
        assertNull(OnlineServiceClient.getCurrentSessionInfo());
        assertEquals(1, OnlineMessageManager.getCurrentOnlineStatus());
    }

    @Test
    public void queuedVisitorLeavesTheQueue() throws Exception {
        // Visitor "busy" is readied first and gets status 8, taking the agent, so this visitor is
        // queued with status 4 and online status 2.
        MqttClient other = Host.mqttClient("busy", null);
        assertEquals(8, Host.post(Api.VISITOR_READY, "visitorId", "busy").getInt("status"));
        Host.login(null);
        // Session events are recorded by their status; leaving the queue should end the session
        // with status 7.
        OnlineServiceClient.addOnlineEventListener(event -> heard.add("event " + event.optInt("status")));
        assertEquals(4, ready().getStatus());
        assertEquals(2, OnlineMessageManager.getCurrentOnlineStatus());
        // cancelQueue sends its notice as a message, so success shows up as "sent" from
        // recorder().
        OnlineServiceClient.cancelQueue(recorder());
        Host.await("queue event", () -> heard.contains("event 7"));
        assertTrue(heard.contains("sent"));
        // Sends a messageType 12 notice for busy, which ends its session in StubServer and frees
        // the agent before the other client disconnects.
        other.publish("server/visitor-busy", ("{\"extra\":\"{\\\"messageType\\\":12}\"}").getBytes(), 1, false);
        other.disconnect();
    }

    @Test
    public void textIsSentThenAckedAndTheAgentReplies() {
        Host.login(null);
        ready();
        final List<OnlineMessage> alsoReceived = new ArrayList<>();
        // Adds a second receiver; after messageListener is removed, only this one should keep
        // getting replies.
        OnlineServiceClient.setOnlineMessageListener(alsoReceived::add);
        // send() waits for the ack. Progress is reported first with status 0, and the acked
        // message has status 1 and a server msgId.
        OnlineMessage sent = send("hello");
        assertTrue(heard.contains("progress 0"));
        assertEquals(1, sent.getStatus());
        assertTrue(sent.getMsgId() != null);
        Host.await("reply", () -> received.size() == 1);
        OnlineMessage reply = received.get(0);
        assertEquals("Agent 1 read: hello", reply.getOnlineContent().getContent());
        // Direction 2 marks the received reply, while sent messages have 1, as the history test
        // also expects.
        assertEquals(2, reply.getMessageDirection());
        assertEquals(1, alsoReceived.size());
        OnlineServiceClient.removeOnlineMessageListener(messageListener);
        send("again");
        Host.await("second reply", () -> alsoReceived.size() == 2);
        // received does not grow with the second reply, which shows that the removal took effect.
        assertEquals(1, received.size());
    }

    @Test
    public void sendWithoutNetworkFails() {
        Host.login(null);
        // Clearing the active network in Robolectric's ConnectivityManager shadow should make the
        // send fail with status -1 and an empty description.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        OnlineServiceClient.sendMessage(OnlineMessage.obtain(OnlineServiceMessage.obtain("hello")), recorder());
        Host.await("failure", () -> heard.contains("error -1 "));
    }

    @Test
    public void sendWhoseStartThrowsFailsItsCallback() {
        Host.login(null);
        final OnlineSendMessageCallback recorder = recorder();
        OnlineServiceClient.sendMessage(OnlineMessage.obtain(OnlineServiceMessage.obtain("hello")), new OnlineSendMessageCallback() {
            @Override
            public void onProgress(OnlineMessage message, int progress) {
                // A fault thrown from the app's own progress callback is expected to come back
                // through onError as "failed: app fault" rather than escape sendMessage.
                throw new IllegalStateException("app fault");
            }

            @Override
            public void onSuccess(OnlineMessage message) {
                recorder.onSuccess(message);
            }

            @Override
            public void onError(OnlineMessage message, int errorCode, String errorDesc) {
                recorder.onError(message, errorCode, errorDesc);
            }
        });
        Host.await("failure", () -> heard.contains("error -1 failed: app fault"));
    }

    @Test
    public void imageAndFileAreUploadedThenSent() throws Exception {
        Host.login(null);
        ready();
        // One three-byte temp file serves as both the image and the file.
        File image = File.createTempFile("photo", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        OnlineMessage imageMessage = OnlineMessage.obtain(ImageMessage.obtain(image.getPath()));
        OnlineServiceClient.sendMessage(imageMessage, recorder());
        OnlineMessage fileMessage = OnlineMessage.obtain(FileMessage.obtain(image.getPath()));
        OnlineServiceClient.sendFileMessage(fileMessage, recorder());
        // Both sends run at once; the test waits until each message has status 1.
        Host.await("two sends", () -> imageMessage.getStatus() == 1 && fileMessage.getStatus() == 1);
        // The uploaded image's URL must serve back the same three bytes.
        try (java.io.InputStream in = new URL(imageMessage.getOnlineContent().getUrl()).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        // The file URL keeps the local file name, which StubServer's upload appends after a random
        // UUID.
        assertTrue(fileMessage.getOnlineContent().getUrl().contains(image.getName()));
    }

    @Test
    public void historyHoldsWhatWasSentAndReceived() {
        Host.login(null);
        ready();
        // One sent text plus the agent's reply should give a history of exactly two.
        send("hi");
        Host.await("reply", () -> received.size() == 1);
        final List<OnlineMessage> history = new ArrayList<>();
        OnlineServiceClient.getMessageHistory(0, 10, new OnlineMessageHistoryCallback() {
            @Override
            public void onSuccess(List<OnlineMessage> messages) {
                history.addAll(messages);
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                heard.add(errorDesc);
            }
        });
        Host.await("history", () -> !history.isEmpty());
        // History is oldest first: the sent "hi" with direction 1, then the reply with direction
        // 2.
        assertEquals(2, history.size());
        assertEquals("hi", history.get(0).getOnlineContent().getContent());
        assertEquals(1, history.get(0).getMessageDirection());
        assertEquals("Agent 1 read: hi", history.get(1).getOnlineContent().getContent());
        assertEquals(2, history.get(1).getMessageDirection());
    }

    @Test
    public void clientInfoOfTheVisitorAndOfNobody() {
        Host.login(null);
        ready();
        GetOnlineClientInfoListener listener = new GetOnlineClientInfoListener() {
            @Override
            public void onSuccess(JSONObject clientInfo) {
                heard.add(clientInfo.optString("name"));
            }

            @Override
            public void onError(Exception e) {
                heard.add(e.getMessage());
            }
        };
        // Sender type 1 asks for the visitor's profile, which ready() filled with the name
        // "Visitor". Type 2 with an unknown id fails with the server's message.
        OnlineServiceClient.getClientInfo(OnlineServiceClient.getCurrentUserInfo().getTokenInfo().getUserId(), 1, listener);
        OnlineServiceClient.getClientInfo("nobody", 2, listener);
        // Four entries: the two statuses from login plus one answer for each query.
        Host.await("client info", () -> heard.size() == 4);
        assertEquals("[connecting, connected, Visitor, unknown sender: nobody]", heard.toString());
    }

    @Test
    public void visitorLeaveEndsTheSession() {
        Host.login(null);
        ready();
        OnlineServiceClient.addOnlineEventListener(event -> heard.add("event " + event.optInt("status")));
        // visitorLeave resets the local state before returning (status 0, no session); the
        // server's end event with status 7 arrives later.
        OnlineServiceClient.visitorLeave(OnlineMessage.obtain(ChatOfflineMessage.obtain()));
        assertEquals(0, OnlineMessageManager.getCurrentOnlineStatus());
        assertFalse(OnlineMessageManager.isSessionCreated());
        Host.await("session event", () -> heard.contains("event 7"));
    }

    @Test
    public void disConnectSendsOfflineThenDisconnects() {
        Host.login(null);
        // The expected order shows that the disConnect callback runs before the listener hears
        // "disconnected".
        OnlineServiceClient.disConnect(false, () -> heard.add("disconnected by listener"));
        Host.await("disconnect", () -> heard.contains("disconnected"));
        assertFalse(OnlineServiceClient.isConnected());
        // The endpoint id is cleared again on disconnect.
        assertNull(OnlineServiceClient.getEndpointId());
        assertEquals("[connecting, connected, disconnected by listener, disconnected]", heard.toString());
    }

    @Test
    public void lastMessageInfoComesFromTheServer() {
        String visitorId = Host.login(null);
        ready();
        send("hi");
        // getUnreadCount reaching 1 shows that the agent's reply has arrived.
        Host.await("reply", () -> OnlineServiceClient.getUnreadCount() == 1);
        // For a known visitor, the count and text come from the server: the reply is both the one
        // unread message and the last message.
        OnlineServiceClient.getLastMessageInfo(visitorId, (unreadCount, lastMessage) -> heard.add(unreadCount + " " + lastMessage));
        Host.await("last message", () -> heard.contains("1 Agent 1 read: hi"));
    }

    /**
     * Calls visitorReady and blocks until onReady fires. On error the list stays empty, so the
     * await cannot succeed, and the error text lands in heard.
     */
    SessionInfo ready() {
        final List<SessionInfo> sessions = new ArrayList<>();
        OnlineServiceClient.visitorReady(new VisitorReadyListener() {
            @Override
            public void onReady(SessionInfo sessionInfo) {
                sessions.add(sessionInfo);
            }

            @Override
            public void onError(Exception e) {
                heard.add(e.toString());
            }
        });
        Host.await("ready", () -> !sessions.isEmpty());
        assertTrue(OnlineServiceClient.isSessionOpen());
        return sessions.get(0);
    }

    /**
     * Sends text and returns the message given to onSuccess once it arrives; each progress call
     * adds "progress" and the message status to heard.
     */
    OnlineMessage send(String text) {
        final List<OnlineMessage> sent = new ArrayList<>();
        OnlineServiceClient.sendMessage(OnlineMessage.obtain(OnlineServiceMessage.obtain(text)), new OnlineSendMessageCallback() {
            @Override
            public void onProgress(OnlineMessage message, int progress) {
                heard.add("progress " + message.getStatus());
            }

            @Override
            public void onSuccess(OnlineMessage message) {
                sent.add(message);
            }

            @Override
            public void onError(OnlineMessage message, int errorCode, String errorDesc) {
                heard.add(errorDesc);
            }
        });
        Host.await("ack", () -> !sent.isEmpty());
        return sent.get(0);
    }

    /**
     * Unlike NoUserTest's recorder, this one puts the message status into each error entry, for
     * example "error -1 failed: app fault".
     */
    OnlineSendMessageCallback recorder() {
        return new OnlineSendMessageCallback() {
            @Override
            public void onProgress(OnlineMessage message, int progress) {
            }

            @Override
            public void onSuccess(OnlineMessage message) {
                heard.add("sent");
            }

            @Override
            public void onError(OnlineMessage message, int errorCode, String errorDesc) {
                heard.add("error " + message.getStatus() + " " + errorDesc);
            }
        };
    }
}
