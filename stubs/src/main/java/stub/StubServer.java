/*
 * Stand-in for the SDK's customer-service server, to try the SDK on this machine; it is not the
 * real server. An embedded Moquette broker on TLS port 8883, its key store made at start with
 * keytool, lets in only the MQTT credentials that /im/connect handed out; the HTTP API on stub.port
 * serves the paths that the SDK's Api and TIMClient name. A visitor's session gets a stand-in agent
 * while one is free (status 8) or waits in the queue (status 4); an offline or leave-queue notice
 * ends it (status 7), and each change goes to the visitor as an event. Every message that a visitor
 * publishes is kept for the history and acked with a server msgId, and the agent answers each text.
 * Settings (system properties): stub.host (localhost), stub.port (8090), stub.dir (target/stub),
 * stub.agents (1). senderType in /client/info: 1 visitor, 2 agent.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final String HOST = System.getProperty("stub.host", "localhost");
    static final int PORT = Integer.getInteger("stub.port", 8090);
    static final File DIR = new File(System.getProperty("stub.dir", "target/stub"));
    static final String KEY_STORE_PASSWORD = "stubpass";
    static final String APP_ID = "stub-app";
    static final String ENDPOINT_ID = "stub-endpoint";
    static final int CHAT_LEAVE_QUEUE = 11, CHAT_ONLINE = 13;//notices: 11 leave queue, 12 offline, 13 online

    static class Visitor {
        String visitorId, userId, accessToken;
        JSONObject profile = new JSONObject();
        final List<JSONObject> messages = new ArrayList<>();
        int read;//messages before this index have been read
        Session session;
    }

    static class Session {
        final String id = UUID.randomUUID().toString();
        Visitor visitor;
        int status;
        String agent;
    }

    final Map<String, Visitor> visitors = new HashMap<>();//by visitorId
    final Map<String, Visitor> users = new HashMap<>();//by userId
    final Map<String, String> mqttPasswords = new HashMap<>();//password -> userId
    final Map<String, String> agents = new LinkedHashMap<>();//agentId -> name
    final Map<String, Session> busy = new HashMap<>();//agentId -> session
    final Deque<Session> queue = new ArrayDeque<>();
    final List<JSONObject> logs = new ArrayList<>();
    final Server broker = new Server();

    public static void main(String[] args) throws Exception {
        new StubServer().start();
    }

    void start() throws Exception {
        for (int i = 1; i <= Integer.getInteger("stub.agents", 1); i++) {
            agents.put("agent-" + i, "Agent " + i);
        }
        Properties config = new Properties();
        config.setProperty("host", HOST);
        config.setProperty("port", "disabled");
        config.setProperty("ssl_port", "8883");
        config.setProperty("jks_path", makeKeyStore().getPath());
        config.setProperty("key_store_type", "pkcs12");
        config.setProperty("key_store_password", KEY_STORE_PASSWORD);
        config.setProperty("key_manager_password", KEY_STORE_PASSWORD);
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(new MemoryConfig(config), List.of(new Interceptor()), null, (clientId, username, password) -> {
            synchronized (this) {
                return password != null && username != null && username.equals(mqttPasswords.get(new String(password, UTF_8)));
            }
        }, null);
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("stub server ready: http://" + HOST + ":" + PORT + " ssl://" + HOST + ":8883");
    }

    File makeKeyStore() throws Exception {
        File keyStore = new File(DIR, "stub.p12");
        if (!keyStore.exists()) {
            DIR.mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", KEY_STORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        return keyStore;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] out;
        int status = 200;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                out = Files.readAllBytes(new File(new File(DIR, "files"), new File(URLDecoder.decode(path.substring(7), UTF_8)).getName()).toPath());
            } else {
                Object data;
                synchronized (this) {
                    data = route(path, exchange, body);
                }
                out = new JSONObject().put("code", 0).put("data", data).toString().getBytes(UTF_8);
            }
        } catch (IOException e) {
            status = 404;
            out = String.valueOf(e).getBytes(UTF_8);
        } catch (RuntimeException e) {
            out = new JSONObject().put("code", 1).put("message", String.valueOf(e.getMessage())).toString().getBytes(UTF_8);
        }
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    Object route(String path, HttpExchange exchange, byte[] body) throws IOException {
        if (path.equals("/resource/upload")) {
            return upload(exchange.getRequestURI().getRawQuery(), body);
        }
        JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, UTF_8));
        switch (path) {
            case "/visitor/token":
                return token(request.getString("visitorId"));
            case "/im/connect":
                return connect(request);
            case "/im/log":
                if (exchange.getRequestMethod().equals("GET")) {
                    return new JSONArray(logs);
                }
                logs.add(request);
                return new JSONObject();
            case "/visitor/ready":
                return ready(request);
            case "/visitor/readReceipt":
                visitor(request).read = visitor(request).messages.size();
                return new JSONObject();
            case "/session/info":
                return sessionInfo(visitor(request));
            case "/message/history":
                return history(visitor(request), request.optLong("lastTime"), request.optInt("limit", 20));
            case "/client/info":
                return clientInfo(request.getString("sender"), request.getInt("senderType"));
            default:
                throw new IllegalArgumentException("no such path: " + path);
        }
    }

    Visitor visitor(JSONObject request) {
        Visitor visitor = visitors.get(request.optString("visitorId"));
        if (visitor == null) {
            throw new IllegalArgumentException("unknown visitor");
        }
        return visitor;
    }

    JSONObject token(String visitorId) {
        Visitor visitor = visitors.computeIfAbsent(visitorId, id -> {
            Visitor created = new Visitor();
            created.visitorId = id;
            created.userId = "visitor-" + id;
            users.put(created.userId, created);
            return created;
        });
        visitor.accessToken = UUID.randomUUID().toString();
        return new JSONObject().put("accessToken", visitor.accessToken).put("appId", APP_ID).put("userId", visitor.userId).put("endpointId", ENDPOINT_ID);
    }

    JSONObject connect(JSONObject request) {
        Visitor visitor = users.get(request.optString("userId"));
        if (visitor == null || !request.optString("accessToken").equals(visitor.accessToken) || !APP_ID.equals(request.optString("appId"))) {
            throw new IllegalArgumentException("invalid token");
        }
        String password = UUID.randomUUID().toString();
        mqttPasswords.put(password, visitor.userId);
        return new JSONObject().put("clientId", visitor.userId + "-" + password.substring(0, 8)).put("clientEndPoint", HOST)
                .put("username", visitor.userId).put("password", password)
                .put("subTopics", new JSONArray().put("visitor/" + visitor.userId)).put("pubTopic", "server/" + visitor.userId);
    }

    JSONObject ready(JSONObject request) {
        Visitor visitor = visitor(request);
        visitor.profile = new JSONObject().put("id", visitor.userId).put("name", request.optString("visitorName"))
                .put("headerUrl", request.optString("headerUrl")).put("extraInfo", request.optJSONObject("extraInfo"));
        if (visitor.session == null || visitor.session.status == 7) {
            visitor.session = new Session();
            visitor.session.visitor = visitor;
            String agent = agents.keySet().stream().filter(id -> !busy.containsKey(id)).findFirst().orElse(null);
            if (agent != null) {
                assign(visitor.session, agent);
            } else {
                visitor.session.status = 4;
                queue.add(visitor.session);
            }
        }
        return new JSONObject().put("sessionId", visitor.session.id).put("status", visitor.session.status);
    }

    void assign(Session session, String agent) {
        session.agent = agent;
        session.status = 8;
        busy.put(agent, session);
    }

    void endSession(Session session) {
        if (session.status == 7) {
            return;
        }
        session.status = 7;
        queue.remove(session);
        if (session.agent != null && busy.remove(session.agent) == session && !queue.isEmpty()) {
            Session next = queue.poll();
            assign(next, session.agent);
            pushEvent(next);
        }
        pushEvent(session);
    }

    void pushEvent(Session session) {
        publish(session.visitor, new JSONObject().put("type", "event").put("event", "session").put("sessionId", session.id).put("status", session.status));
    }

    JSONObject sessionInfo(Visitor visitor) {
        int unread = 0;
        for (JSONObject message : visitor.messages.subList(visitor.read, visitor.messages.size())) {
            if (!visitor.userId.equals(message.getString("senderId"))) {
                unread++;
            }
        }
        String last = visitor.messages.isEmpty() ? "" : text(visitor.messages.get(visitor.messages.size() - 1));
        return new JSONObject().put("unreadCount", unread).put("lastMessage", last);
    }

    JSONObject history(Visitor visitor, long lastTime, int limit) {
        List<JSONObject> before = new ArrayList<>();
        for (JSONObject message : visitor.messages) {
            if (lastTime <= 0 || message.getLong("sendTime") < lastTime) {
                before.add(message);
            }
        }
        return new JSONObject().put("messages", new JSONArray(before.subList(Math.max(0, before.size() - limit), before.size())));
    }

    JSONObject clientInfo(String sender, int senderType) {
        if (senderType == 2 && agents.containsKey(sender)) {
            return new JSONObject().put("id", sender).put("name", agents.get(sender));
        }
        if (senderType == 1 && users.containsKey(sender)) {
            return users.get(sender).profile;
        }
        throw new IllegalArgumentException("unknown sender: " + sender);
    }

    JSONObject upload(String query, byte[] body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
        }
        if (!visitors.containsKey(params.get("visitorId"))) {
            throw new IllegalArgumentException("unknown visitor");
        }
        String name = UUID.randomUUID() + "-" + new File(params.getOrDefault("name", "file")).getName();
        File files = new File(DIR, "files");
        files.mkdirs();
        Files.write(new File(files, name).toPath(), body);
        return new JSONObject().put("url", "http://" + HOST + ":" + PORT + "/files/" + URLEncoder.encode(name, UTF_8));
    }

    static JSONObject extra(JSONObject message) {
        try {
            return new JSONObject(message.optString("extra", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static String text(JSONObject message) {
        JSONObject extra = extra(message);
        return extra.optString("content", extra.optString("url", message.optString("content")));
    }

    JSONObject message(String uuid, String senderId, String receiverId, String content, String extra) {
        return new JSONObject().put("type", "message").put("uuid", uuid).put("msgId", UUID.randomUUID().toString())
                .put("from", senderId).put("senderId", senderId).put("receiverId", receiverId)
                .put("sendTime", System.currentTimeMillis()).put("content", content).put("extra", extra);
    }

    void publish(Visitor visitor, JSONObject json) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName("visitor/" + visitor.userId).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(json.toString(), UTF_8)).build(), "stub");
    }

    /**
     * What a visitor publishes on server/userId: the heartbeat, or a message to keep, ack and answer.
     */
    void received(String topic, String payload) {
        Visitor visitor = users.get(topic.substring(topic.indexOf('/') + 1));
        if (!topic.startsWith("server/") || visitor == null || payload.startsWith("[PING]")) {
            return;
        }
        JSONObject in = new JSONObject(payload);
        JSONObject message = message(in.optString("uuid", UUID.randomUUID().toString()), visitor.userId, in.optString("receiverId"),
                in.optString("content"), in.optString("extra", null));
        publish(visitor, new JSONObject().put("type", "ack").put("uuid", message.getString("uuid")).put("msgId", message.getString("msgId")));
        int type = extra(message).optInt("messageType", 0);
        if (type >= CHAT_LEAVE_QUEUE) {
            if (type != CHAT_ONLINE && visitor.session != null) {
                endSession(visitor.session);
            }
            return;
        }
        visitor.messages.add(message);
        Session session = visitor.session;
        if (type == 0 && session != null && session.status == 8) {
            JSONObject reply = message(UUID.randomUUID().toString(), session.agent, visitor.userId, "",
                    new JSONObject().put("content", agents.get(session.agent) + " read: " + text(message)).toString());
            visitor.messages.add(reply);
            publish(visitor, reply);
        }
    }

    class Interceptor extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "stub";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            try {
                String payload = msg.getPayload().toString(UTF_8);
                synchronized (StubServer.this) {
                    received(msg.getTopicName(), payload);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                msg.getPayload().release();
            }
        }
    }
}
