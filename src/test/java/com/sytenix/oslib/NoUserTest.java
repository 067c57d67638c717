/*
 * Checks how OnlineServiceClient behaves before any visitor token exists. Each test starts from
 * Host.start(), makes one client call, and records what the callbacks report as strings in heard,
 * so the assertions compare one joined list. recorder() also keeps the message from its last error
 * in failed, so a test can inspect the message the SDK handed back. Tests whose answers come on
 * another thread wait with Host.await on a condition before asserting. The others assert straight
 * after the call, which expects their callbacks to have already fired.
 */
package com.sytenix.oslib;

import com.sytenix.oslib.listener.GetTokenListener;
import com.sytenix.oslib.listener.OnlineMessageHistoryCallback;
import com.sytenix.oslib.listener.OnlineSendMessageCallback;
import com.sytenix.oslib.listener.VisitorReadyListener;
import com.sytenix.oslib.model.bean.SessionInfo;
import com.sytenix.oslib.model.bean.TokenInfo;
import com.sytenix.oslib.model.message.OnlineMessage;
import com.sytenix.oslib.model.message.content.ImageMessage;
import com.sytenix.oslib.model.message.content.OnlineServiceMessage;
import com.sytenix.oslib.model.message.content.VoiceMessage;
import com.sytenix.spanhtml.JsoupUtil;
import com.sytenix.timclientlib.manager.TIMBaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * What the SDK does before a visitor has a token.
 */
@RunWith(RobolectricTestRunner.class)
public class NoUserTest {
    /**
     * Strings appended by every callback in arrival order; tests compare its toString(), for
     * example "[error]".
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Message last passed to recorder()'s onError, so a test can check its status and content
     * after the failure.
     */
    OnlineMessage failed;

    @Before
    public void setUp() {
        // Runs before every test; initSetsBaseUrlsCredentialsAndContext asserts the values this
        // start is expected to leave behind.
        Host.start();
    }

    @Test
    public void initSetsBaseUrlsCredentialsAndContext() {
        assertEquals(Host.SERVER, Api.BASE_URL);
        assertEquals(Host.SERVER, JsoupUtil.BASE_URL);
        assertEquals("access-id", OnlineServiceClient.getAccessId());
        assertEquals("access-secret", OnlineServiceClient.getAccessSecret());
        assertEquals(1, OnlineServiceClient.getEnterprisedId());
        assertNotNull(TIMBaseManager.getInstance().getContext());
        assertEquals("1.5.8", OnlineServiceClient.getSDKVersion());
        // The endpoint id stays null while no token has been fetched; VisitorTest expects
        // "stub-endpoint" once logged in.
        assertNull(OnlineServiceClient.getEndpointId());
    }

    @Test
    public void failedTokenKeepsNoUser() {
        // Pointing Api at localhost port 1 makes the token request fail to connect, so only
        // onError should fire.
        Api.BASE_URL = "http://localhost:1";
        OnlineServiceClient.getToken("visitor", "name", null, "123", null, new GetTokenListener() {
            @Override
            public void onSuccess(TokenInfo info) {
                heard.add("token");
            }

            @Override
            public void onError(Exception e) {
                heard.add("error");
            }
        });
        // The error arrives asynchronously, so the test waits until anything has been heard.
        Host.await("token error", () -> !heard.isEmpty());
        assertEquals("[error]", heard.toString());
        // A failed token request must leave no current user behind.
        assertNull(OnlineServiceClient.getCurrentUserInfo());
    }

    @Test
    public void withoutUserEachCallReportsIt() {
        OnlineServiceClient.visitorReady(new VisitorReadyListener() {
            @Override
            public void onReady(SessionInfo sessionInfo) {
            }

            @Override
            public void onError(Exception e) {
                heard.add(e.getMessage());
            }
        });
        OnlineServiceClient.getMessageHistory(0, 10, new OnlineMessageHistoryCallback() {
            @Override
            public void onSuccess(List<OnlineMessage> messages) {
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                heard.add(errorCode + " " + errorDesc);
            }
        });
        OnlineServiceClient.sendMessage(OnlineMessage.obtain(ImageMessage.obtain("a.png")), recorder());
        // All three calls report before returning, so no await is needed: visitorReady gives an
        // Exception saying "user is null", while the history and send callbacks get code -1 with
        // "current user is null".
        assertEquals("[user is null, -1 current user is null, -1 current user is null]", heard.toString());
    }

    @Test
    public void contentOfAnotherTypeIsRefused() {
        // Typed sends check the content class first: voice content given to sendImageMessage and
        // text given to sendVoiceMessage are each refused with -1.
        OnlineServiceClient.sendImageMessage(OnlineMessage.obtain(VoiceMessage.obtain("a.amr")), recorder());
        OnlineServiceClient.sendVoiceMessage(OnlineMessage.obtain(OnlineServiceMessage.obtain("text")), recorder());
        assertEquals("[-1 is not image message, -1 is not voice message]", heard.toString());
    }

    @Test
    public void textWithoutLoginFailsForItsTarget() {
        OnlineMessage message = OnlineMessage.obtain(OnlineServiceMessage.obtain("hello"));
        // Plain text passes the user check here and fails later and asynchronously, with code 1001
        // for the missing targetId.
        OnlineServiceClient.sendMessage(message, recorder());
        Host.await("send error", () -> !heard.isEmpty());
        assertEquals("[1001 invalid parameter: targetId]", heard.toString());
        // The failed message comes back with status -1 and its text content unchanged.
        assertEquals(-1, failed.getStatus());
        assertEquals("hello", failed.getOnlineContent().getContent());
    }

    @Test
    public void disConnectWhenNotConnectedDoesNothing() {
        // When nothing is connected, the callback given to disConnect is expected never to run.
        OnlineServiceClient.disConnect(false, () -> heard.add("disconnected"));
        Host.await("nothing", () -> true);
        assertFalse(OnlineServiceClient.isConnected());
        assertEquals("[]", heard.toString());
    }

    @Test
    public void unreadCountsAddUpUntilZero() {
        // The 4 set before getLastMessageInfo does not survive that call for an unknown visitor:
        // getUnreadCount is 0 afterwards, and the listener it registers then hears each later
        // setLastMessageInfo.
        OnlineServiceClient.setLastMessageInfo(4, "old");
        OnlineServiceClient.getLastMessageInfo("unknown", (unreadCount, lastMessage) -> heard.add(unreadCount + " " + lastMessage));
        assertEquals(0, OnlineServiceClient.getUnreadCount());
        OnlineServiceClient.setLastMessageInfo(3, "a");
        OnlineServiceClient.setLastMessageInfo(2, "b");
        OnlineServiceClient.setLastMessageInfo(0, "c");
        // Trace: 3 gives "3 a"; 2 is added to make "5 b"; 0 resets the count, giving "0 c". The
        // last message text follows each call.
        assertEquals("[3 a, 5 b, 0 c]", heard.toString());
        assertEquals("c", OnlineServiceClient.getLastMessage());
    }

    /**
     * Records onSuccess as "sent" and onError as "code description", keeping the failed message;
     * progress is ignored.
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
                failed = message;
                heard.add(errorCode + " " + errorDesc);
            }
        };
    }
}
