/*
 * Robolectric test that drives the client through a visitor's whole session: init, token and
 * connect, session start, four sends, history, info lookups, leave and disconnect. Each result
 * callback prints a line that is kept in steps. Each phase waits with Host.await until the
 * expected lines appear, and the wait also pumps the main looper where the callbacks run. The
 * waits check that a result came, not that it succeeded, because error lines carry the same prefix
 * as success lines.
 */
package com.sytenix.oslib;

import android.app.Application;

import com.sytenix.oslib.listener.GetOnlineClientInfoListener;
import com.sytenix.oslib.listener.GetTokenListener;
import com.sytenix.oslib.listener.OnlineConnectResultCallback;
import com.sytenix.oslib.listener.OnlineMessageHistoryCallback;
import com.sytenix.oslib.listener.OnlineSendMessageCallback;
import com.sytenix.oslib.listener.VisitorReadyListener;
import com.sytenix.oslib.model.bean.SessionInfo;
import com.sytenix.oslib.model.bean.TokenInfo;
import com.sytenix.oslib.model.message.OnlineMessage;
import com.sytenix.oslib.model.message.content.ChatOfflineMessage;
import com.sytenix.oslib.model.message.content.FileMessage;
import com.sytenix.oslib.model.message.content.ImageMessage;
import com.sytenix.oslib.model.message.content.OnlineServiceMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The example run: a visitor's chat through OnlineServiceClient, each step's result printed as
 * it comes back. Run it with {@code mvn -B test -Dtest=ChatExample} while the stand-in server runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    /**
     * Every printed line, in order; count and came read it by prefix.
     */
    final List<String> steps = new ArrayList<>();

    void print(String step) {
        System.out.println("[example] " + step);
        steps.add(step);
    }

    long count(String name) {
        // Matches the name followed by a colon, so count("sent") counts both "sent: status ..."
        // and "sent: failed ..." lines.
        return steps.stream().filter(step -> step.startsWith(name + ":")).count();
    }

    boolean came(String name) {
        return count(name) > 0;
    }

    @Test
    public void chat() throws Exception {
        // Binding comes first so that init finds MqttService ready to bind.
        Application app = Host.bind();
        OnlineServiceClient.init(app, Host.option());
        print("init: " + Api.BASE_URL);
        // Added before connect so that the connecting and connected statuses, and the final
        // disconnected one, reach steps.
        OnlineServiceClient.addOnlineConntectStatusListener(Host.statusListener(status -> print("status: " + status)));
        // connect runs only inside getToken's success, since it needs the token. A token error
        // prints its line and the connect wait then times out.
        OnlineServiceClient.getToken("example-visitor", "Ann", null, "13800000000", null, new GetTokenListener() {
            public void onSuccess(TokenInfo info) {
                print("getToken: userId " + info.getUserId());
                OnlineServiceClient.connect(new OnlineConnectResultCallback() {
                    public void onSuccess() { print("connect: ok"); }
                    public void onError(int errorCode, String errorDesc) { print("connect: " + errorCode + " " + errorDesc); }
                });
            }
            public void onError(Exception e) { print("getToken: " + e); }
        });
        Host.await("connect", () -> came("connect"));
        // Added before visitorReady and the sends, so that replies and events caused by them are
        // recorded.
        OnlineServiceClient.addOnlineMessageListener(message -> print("received: " + message.getOnlineContent().getContent()));
        OnlineServiceClient.addOnlineEventListener(event -> print("event: " + event));
        OnlineServiceClient.visitorReady(new VisitorReadyListener() {
            public void onReady(SessionInfo sessionInfo) { print("visitorReady: session " + sessionInfo.getSessionId() + " status " + sessionInfo.getStatus()); }
            public void onError(Exception e) { print("visitorReady: " + e); }
        });
        Host.await("visitorReady", () -> came("visitorReady"));
        // One callback serves all four sends; onProgress prints nothing, so only final results are
        // counted.
        OnlineSendMessageCallback sent = new OnlineSendMessageCallback() {
            public void onProgress(OnlineMessage message, int progress) { }
            public void onSuccess(OnlineMessage message) { print("sent: status " + message.getStatus() + " " + message.getOnlineContent().toJson()); }
            public void onError(OnlineMessage message, int errorCode, String errorDesc) { print("sent: failed " + errorCode + " " + errorDesc); }
        };
        OnlineServiceClient.sendMessage(OnlineMessage.obtain(OnlineServiceMessage.obtain("Hello")), sent);
        OnlineServiceClient.sendMessage(OnlineMessage.obtain(OnlineServiceMessage.obtain("Where is my order?")), sent);
        // A three-byte temp file, sent once as an image and once through sendFileMessage.
        File file = File.createTempFile("receipt", ".png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        OnlineServiceClient.sendMessage(OnlineMessage.obtain(ImageMessage.obtain(file.getPath())), sent);
        OnlineServiceClient.sendFileMessage(OnlineMessage.obtain(FileMessage.obtain(file.getPath())), sent);
        // Waits for four send results, success or failure, and at least one received message.
        Host.await("acks and a reply", () -> count("sent") == 4 && came("received"));
        OnlineServiceClient.getMessageHistory(0, 20, new OnlineMessageHistoryCallback() {
            public void onSuccess(List<OnlineMessage> messages) { print("history: " + messages.size() + " messages"); }
            public void onError(int errorCode, String errorDesc) { print("history: " + errorCode + " " + errorDesc); }
        });
        Host.await("history", () -> came("history"));
        String userId = OnlineServiceClient.getCurrentUserInfo().getTokenInfo().getUserId();
        OnlineServiceClient.getLastMessageInfo("example-visitor", (unreadCount, lastMessage) -> print("lastMessage: " + unreadCount + " unread, " + lastMessage));
        // Not awaited, so its line may arrive during a later wait or not at all.
        OnlineServiceClient.getCurrentSessionInfo(sessionInfo -> print("sessionInfo: " + sessionInfo.getSessionId()));
        OnlineServiceClient.getClientInfo(userId, 1, new GetOnlineClientInfoListener() {
            public void onSuccess(JSONObject clientInfo) { print("clientInfo: " + clientInfo); }
            public void onError(Exception e) { print("clientInfo: " + e); }
        });
        Host.await("lastMessage and clientInfo", () -> came("clientInfo") && came("lastMessage"));
        OnlineServiceClient.visitorLeave(OnlineMessage.obtain(ChatOfflineMessage.obtain()));
        // Read straight after visitorLeave, before the main looper is pumped again.
        print("visitorLeave: session open " + OnlineServiceClient.isSessionOpen());
        OnlineServiceClient.disConnect(false, () -> print("disConnect: done"));
        // Waits for the status listener's disconnected line, not for the disConnect callback's own
        // line.
        Host.await("disConnect", () -> steps.contains("status: disconnected"));
    }
}
