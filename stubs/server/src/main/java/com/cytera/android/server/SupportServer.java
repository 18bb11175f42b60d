/*
 * Stand-in for the support SDK's servers, which can't be had here: the API (https://api.helpdesk.example/v1/),
 * the CDN (https://beacon-cdn.example/v1/<beaconId> config, agents and docs suggestions; docs search and
 * articles), the chat API (https://chatapi.support.example/) and the realtime Pusher-protocol websocket
 * (RealtimeServer). One small server, in memory: it serves the beacon config, custom fields, agents,
 * suggestions and articles of its data files (support-server/beacons.json, support-server/articles.json),
 * and stores the customers, conversations, threads, attachments, push tokens and chats the app sends.
 * Every base URL maps to the server's root with the real paths: api and cdn -> <base>/v1/, chat -> <base>/.
 * An agent side (join, type, reply, end; agent availability) is driven by the Java API below or by
 * POST <base>/_agent/... . Start: SupportServer.start(0).baseUrl() in a test, or
 * `mvn -q -pl stubs/server exec:java [-Dexec.args=PORT]` (8080); the realtime websocket listens on the port + 1.
 */
package com.cytera.android.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SupportServer {

    /** The realtime app key the app's Pusher client sends (what ChatRealtimeModule names). */
    public static final String APP_KEY = "YOUR_PUSHER_APP_KEY";
    private static final String APP_SECRET = "support-server-secret";
    private static final int ARTICLES_PAGE = 5, CONVERSATIONS_PAGE = 10, THREADS_PAGE = 10, EVENTS_PAGE = 20;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final JsonObject beacons;
    private final JsonObject articles;
    private final HttpServer http;
    private final RealtimeServer realtime;
    private final String host;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<Long, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Attachment> attachments = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private boolean agentsAvailable = true;
    private long ids = 1000;
    private Instant lastTime = Instant.EPOCH;

    private SupportServer(String host, int port) throws IOException {
        this.host = host;
        beacons = load("beacons.json");
        articles = load("articles.json");
        HttpServer server = null;
        // the realtime server listens on the HTTP port + 1, so the base URL alone tells where both are
        for (int tries = 0; server == null; tries++) {
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
            try (ServerSocket next = new ServerSocket(server.getAddress().getPort() + 1, 0, InetAddress.getByName(host))) {
                next.setReuseAddress(true);
            } catch (IOException busy) {
                server.stop(0);
                if (port != 0 || tries > 20) throw busy;
                server = null;
            }
        }
        http = server;
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        realtime = new RealtimeServer(host, http.getAddress().getPort() + 1, APP_KEY, APP_SECRET, this::onClientEvent);
    }

    /**
     * Starts the HTTP server on the port (0: any free port) and the realtime websocket on that port + 1.
     * The app is pointed at baseUrl(): api and cdn at baseUrl() + "/v1/", chat at baseUrl() + "/", realtime
     * at ws://realtimeHost():realtimePort() (unencrypted).
     */
    public static SupportServer start(int port) throws IOException {
        SupportServer server = new SupportServer("127.0.0.1", port);
        server.http.start();
        try {
            server.realtime.startAndWait();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return server;
    }

    /** The root every base URL maps to, e.g. http://127.0.0.1:8080 (api: + "/v1/", chat: + "/"). */
    public String baseUrl() {
        return "http://" + host + ":" + http.getAddress().getPort();
    }

    public String realtimeHost() {
        return host;
    }

    /** The plain ws:// port of the realtime server (PusherOptions: host, wsPort, encrypted false). */
    public int realtimePort() {
        return realtime.getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
        try {
            realtime.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SupportServer server = start(port);
        System.out.println("support server: " + server.baseUrl() + " (api/cdn " + server.baseUrl() + "/v1/, chat "
                + server.baseUrl() + "/), realtime ws://" + server.realtimeHost() + ":" + server.realtimePort()
                + "/app/" + APP_KEY + ", agent side: POST " + server.baseUrl() + "/_agent/chats/latest/{join,typing,reply,end}");
    }

    // ---------------------------------------------------------------- the agent side

    /** Id of the chat started last, or null. */
    public synchronized String latestChatId() {
        String last = null;
        for (String id : chats.keySet()) last = id;
        return last;
    }

    /** Whether the chat API reports the beacon's agents as available (the chooser's choice). */
    public synchronized void setAgentsAvailable(boolean available) {
        agentsAvailable = available;
    }

    /** An agent (an id from beacons.json, or 0 for the first) is assigned and joins the presence channel. */
    public synchronized JsonObject agentJoin(String chatId, long agentId) {
        Chat chat = chatForAgent(chatId);
        JsonObject agent = null;
        for (JsonElement a : beacon(chat.beaconId).getAsJsonArray("agents")) {
            if (agentId == 0 || a.getAsJsonObject().get("id").getAsLong() == agentId) {
                agent = a.getAsJsonObject();
                break;
            }
        }
        if (agent == null) throw new Http(404, "No agent " + agentId);
        chat.agent = obj("id", agent.get("id"), "type", "agent", "displayName", agent.get("name"),
                "initials", agent.get("initials"), "photo", agent.get("image"));
        chat.updatedAt = now();
        realtime.publish(chat.presence(), "client-agent-joined-chat", chat.agent);
        return chat.agent;
    }

    /** The assigned agent starts or stops typing (presence channel client event, as the agent's client sends it). */
    public synchronized void agentTyping(String chatId, boolean typing) {
        Chat chat = chatForAgent(chatId);
        if (chat.agent == null) throw new Http(409, "No agent has joined chat " + chat.id);
        realtime.publish(chat.presence(), typing ? "client-user-typing" : "client-user-typing-stopped",
                obj("user", chat.agent, "isNote", false));
    }

    /** The assigned agent replies: a message event is stored and announced on the private channel. */
    public synchronized String agentReply(String chatId, String text) {
        Chat chat = chatForAgent(chatId);
        if (chat.agent == null) throw new Http(409, "No agent has joined chat " + chat.id);
        if (chat.endedAt != null) throw new Http(409, "Chat " + chat.id + " has ended");
        JsonObject event = chat.add(event(UUID.randomUUID().toString(), "message", text, chat.agent, new JsonArray()));
        announce(chat, "message-added", event.get("id").getAsString());
        return event.get("id").getAsString();
    }

    /** The agent ends the chat. */
    public synchronized void agentEnd(String chatId) {
        Chat chat = chatForAgent(chatId);
        if (chat.endedAt == null) chat.endedAt = chat.updatedAt = now();
        announce(chat, "chat-ended", null);
    }

    /** Whether the customer's client has subscribed to both of the chat's realtime channels. */
    public synchronized boolean customerSubscribed(String chatId) {
        Chat chat = chatForAgent(chatId);
        return realtime.hasMembers(chat.presence()) && realtime.hasMembers(chat.privateChannel());
    }

    /** What the customer's client last sent on the chat's presence channel (e.g. client-user-typing), or null. */
    public synchronized String customerTyping(String chatId) {
        return chatForAgent(chatId).customerTyping;
    }

    /** An agent (the beacon's first) replies to a conversation; returns the new thread id. */
    public synchronized long agentReplyToConversation(long conversationId, String text) {
        Conversation c = conversations.get(conversationId);
        if (c == null) throw new Http(404, "No conversation " + conversationId);
        JsonObject agent = beacon(c.beaconId).getAsJsonArray("agents").get(0).getAsJsonObject();
        Post t = new Post(++ids, now(), false, agent.get("name").getAsString(), text, new ArrayList<>());
        t.agent = agent;
        c.threads.add(t);
        return t.id;
    }

    /** The conversation started last as stored: subject, the customer's email and name, custom fields and threads (newest first), or null. */
    public synchronized JsonObject latestConversation() {
        Conversation last = null;
        for (Conversation c : conversations.values()) last = c;
        if (last == null) return null;
        JsonArray threads = new JsonArray();
        for (JsonElement t : last.newestFirst()) threads.add(t);
        return obj("id", last.id, "subject", last.subject, "email", last.customer.email, "name", last.customer.name,
                "customFields", last.customFields, "threads", threads);
    }

    private void announce(Chat chat, String event, String eventId) {
        JsonObject data = obj("action", event, "chatId", chat.id, "eventId", eventId,
                "timestamp", System.currentTimeMillis());
        realtime.publish(chat.privateChannel(), event, obj("data", data));
    }

    private synchronized void onClientEvent(String channel, JsonObject event) {
        for (Chat chat : chats.values()) {
            if (chat.presence().equals(channel)) chat.customerTyping = event.get("event").getAsString();
        }
    }

    private Chat chatForAgent(String chatId) {
        Chat chat = chats.get("latest".equals(chatId) ? latestChatId() : chatId);
        if (chat == null) throw new Http(404, "No chat " + chatId);
        return chat;
    }

    private JsonElement agentApi(Req r) {
        if (r.is("GET", "_agent", "chats")) {
            JsonArray list = new JsonArray();
            for (Chat chat : chats.values()) {
                JsonObject o = chat.envelope();
                JsonArray events = new JsonArray();
                for (JsonElement e : chat.events) events.add(e);
                o.add("events", events);
                o.addProperty("customerTyping", chat.customerTyping);
                list.add(o);
            }
            return list;
        }
        if (r.is("POST", "_agent", "agents")) {
            setAgentsAvailable(Boolean.parseBoolean(r.query("available")));
            return obj("available", agentsAvailable);
        }
        if (r.is("POST", "_agent", "chats", "*", "join")) {
            String agent = r.query("agentId");
            return agentJoin(r.wildcard(0), agent == null ? 0 : Long.parseLong(agent));
        }
        if (r.is("POST", "_agent", "chats", "*", "typing")) {
            agentTyping(r.wildcard(0), !"false".equals(r.query("typing")));
            return obj("typing", !"false".equals(r.query("typing")));
        }
        if (r.is("POST", "_agent", "chats", "*", "reply")) return obj("eventId", agentReply(r.wildcard(0), r.text()));
        if (r.is("POST", "_agent", "chats", "*", "end")) {
            agentEnd(r.wildcard(0));
            return chatForAgent(r.wildcard(0)).envelope();
        }
        if (r.is("POST", "_agent", "conversations", "*", "reply")) {
            return obj("threadId", agentReplyToConversation(Long.parseLong(r.wildcard(0)), r.text()));
        }
        throw new Http(404, "Not found");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Req r = new Req(exchange);
        int status = 200;
        JsonElement body;
        try {
            synchronized (this) {
                body = route(r);
            }
            if (r.status != 0) status = r.status;
        } catch (Http e) {
            status = e.status;
            body = obj("status", e.status, "message", e.getMessage(), "logRef", UUID.randomUUID().toString());
        } catch (RuntimeException e) {
            status = 400;
            body = obj("status", 400, "message", "Bad request: " + e, "logRef", UUID.randomUUID().toString());
        }
        byte[] bytes;
        if (r.file != null && status == 200) {
            bytes = r.file.data;
            exchange.getResponseHeaders().set("Content-Type", r.file.mime);
        } else {
            bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private JsonElement route(Req r) {
        if (r.segs.length > 0 && r.segs[0].equals("_agent")) return agentApi(r);
        if (r.is("GET", "files", "*")) {
            r.file = attachments.get(r.wildcard(0));
            if (r.file == null) throw new Http(404, "No file " + r.wildcard(0));
            return null;
        }
        JsonElement chat = chatApi(r);
        if (chat != null) return chat;
        return beaconApi(r);
    }

    // ---------------------------------------------------------------- api and cdn: <base>/v1/{beaconId}/...

    private JsonElement beaconApi(Req r) {
        if (r.segs.length < 2 || !r.segs[0].equals("v1")) throw new Http(404, "Not found");
        String beaconId = r.segs[1];
        JsonObject beacon = beacon(beaconId);
        // cdn, no auth
        if (r.is("GET", "v1", "*")) return beacon.get("config");
        if (r.is("GET", "v1", "*", "agents")) return obj("items", beacon.get("agents"));
        if (r.is("GET", "v1", "*", "fields", "contact-form")) return obj("items", beacon.get("fields"));
        if (r.is("GET", "v1", "*", "docs", "suggestions")) return suggestions(beaconId, beacon);
        if (r.is("GET", "v1", "*", "docs", "search")) return search(beaconId, r);
        if (r.is("GET", "v1", "*", "docs", "articles", "*")) return article(beaconId, r.wildcard(1));
        // api, Authorization: Beacon Email=...,DeviceId=... | Beacon Email=...,Signature=...
        String key = customerKey(r, beaconId, beacon);
        Customer customer = customers.get(beaconId + "|" + key);
        if (r.is("PUT", "v1", "*", "customers")) {
            JsonObject body = r.json();
            if (customer == null) return obj("status", "NOT_CREATED");
            if (body.has("name") && !body.get("name").isJsonNull()) customer.name = body.get("name").getAsString();
            if (body.has("attributes") && body.get("attributes").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("attributes").entrySet()) {
                    customer.attributes.add(e.getKey(), e.getValue());
                }
            }
            return obj("status", "UPDATED");
        }
        if (r.is("GET", "v1", "*", "chat", "token")) {
            String deviceId = r.query("deviceId");
            if (deviceId == null || deviceId.isEmpty()) throw new Http(400, "deviceId is required");
            Session s = new Session(UUID.randomUUID().toString(), beaconId, key, deviceId, r.query("name"));
            sessions.put(s.token, s);
            return obj("token", s.token);
        }
        if (r.is("POST", "v1", "*", "attachments")) {
            Attachment a = r.multipartFile("file");
            a.owner = beaconId + "|" + key;
            attachments.put(a.id, a);
            r.status = 201;
            r.header("Resource-Id", a.id);
            return obj("id", a.id);
        }
        if (r.is("GET", "v1", "*", "attachments", "*") || r.is("DELETE", "v1", "*", "attachments", "*")) {
            Attachment a = attachments.get(r.wildcard(1));
            if (a == null || !a.owner.equals(beaconId + "|" + key)) throw new Http(404, "No attachment " + r.wildcard(1));
            if (r.method.equals("DELETE")) {
                attachments.remove(a.id);
                r.status = 204;
                return null;
            }
            r.file = a;
            return null;
        }
        if (r.is("POST", "v1", "*", "conversations")) return createConversation(r, beaconId, beacon, key, customer);
        if (customer == null && r.is("GET", "v1", "*", "conversations")) return page(new ArrayList<>(), r.page(), CONVERSATIONS_PAGE);
        if (customer == null) throw new Http(404, "No customer for this email or device");
        if (r.is("PUT", "v1", "*", "mobile-apps", "*", "push-tokens", "*")) {
            String token = r.json().get("token").getAsString();
            customer.pushTokens.put(r.wildcard(2), token);
            r.status = 204;
            return null;
        }
        if (r.is("GET", "v1", "*", "conversations", "count")) {
            int count = 0;
            for (Conversation c : conversations.values()) if (c.customer == customer) count++;
            return obj("count", count);
        }
        if (r.is("GET", "v1", "*", "conversations")) {
            List<JsonElement> mine = new ArrayList<>();
            List<Conversation> all = new ArrayList<>(conversations.values());
            for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).customer == customer) mine.add(all.get(i).preview());
            return page(mine, r.page(), CONVERSATIONS_PAGE);
        }
        Conversation c = r.segs.length > 3 && r.segs[2].equals("conversations") ? conversation(r.segs[3], customer) : null;
        if (r.is("GET", "v1", "*", "conversations", "*")) {
            JsonObject o = c.preview();
            o.add("threads", page(c.newestFirst(), 1, THREADS_PAGE).get("items"));
            for (Post t : c.threads) t.customerViewed = true;
            return o;
        }
        if (r.is("GET", "v1", "*", "conversations", "*", "threads")) return page(c.newestFirst(), r.page(), THREADS_PAGE);
        if (r.is("POST", "v1", "*", "conversations", "*", "reply")) {
            JsonObject body = r.json();
            String text = string(body, "text");
            List<Attachment> files = attachmentsOf(body.get("attachments"), beaconId + "|" + key);
            if ((text == null || text.trim().isEmpty()) && files.isEmpty()) throw new Http(400, "text is required");
            c.threads.add(new Post(++ids, now(), true, customer.displayName(), text == null ? "" : text, files));
            r.status = 201;
            r.header("Resource-ID", String.valueOf(ids));
            return null;
        }
        if (r.is("GET", "v1", "*", "conversations", "*", "attachments", "*")) {
            for (Post t : c.threads) for (Attachment a : t.files) if (a.id.equals(r.wildcard(2))) r.file = a;
            if (r.file == null) throw new Http(404, "No attachment " + r.wildcard(2) + " in conversation " + c.id);
            return null;
        }
        if (r.is("PUT", "v1", "*", "conversations", "*", "mobile-subscriber")) {
            String deviceId = string(r.json(), "deviceId");
            if (deviceId == null || deviceId.isEmpty()) throw new Http(400, "deviceId is required");
            c.subscribers.add(deviceId);
            r.status = 204;
            return null;
        }
        throw new Http(404, "Not found");
    }

    private JsonElement createConversation(Req r, String beaconId, JsonObject beacon, String key, Customer customer) {
        JsonObject body = r.json();
        String text = string(body, "text");
        if (text == null || text.trim().isEmpty()) throw new Http(400, "text is required");
        List<Attachment> files = attachmentsOf(body.get("attachments"), beaconId + "|" + key);
        JsonArray values = body.has("customFields") && body.get("customFields").isJsonArray()
                ? body.getAsJsonArray("customFields") : new JsonArray();
        for (JsonElement v : values) {
            boolean known = false;
            for (JsonElement f : beacon.getAsJsonArray("fields")) {
                known |= f.getAsJsonObject().get("id").getAsLong() == v.getAsJsonObject().get("id").getAsLong();
            }
            if (!known) throw new Http(400, "Unknown custom field " + v.getAsJsonObject().get("id"));
        }
        if (customer == null) customer = customer(beaconId, key, r.authEmail);
        String name = string(body, "name");
        if (name != null && !name.trim().isEmpty()) customer.name = name;
        Conversation c = new Conversation(++ids, beaconId, customer, string(body, "subject"));
        c.customFields = values;
        c.timeline = body.get("timeline");
        c.metadata = body.get("clientMetadata");
        c.threads.add(new Post(++ids, now(), true, customer.displayName(), text, files));
        conversations.put(c.id, c);
        r.status = 201;
        r.header("Resource-ID", String.valueOf(c.id));
        return null;
    }

    private Conversation conversation(String id, Customer customer) {
        Conversation c;
        try {
            c = conversations.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            c = null;
        }
        if (c == null || c.customer != customer) throw new Http(404, "No conversation " + id);
        return c;
    }

    private List<Attachment> attachmentsOf(JsonElement ids, String owner) {
        List<Attachment> files = new ArrayList<>();
        if (ids == null || !ids.isJsonArray()) return files;
        for (JsonElement id : ids.getAsJsonArray()) {
            Attachment a = attachments.get(id.getAsString());
            if (a == null || !a.owner.equals(owner)) throw new Http(400, "Unknown attachment " + id.getAsString());
            files.add(a);
        }
        return files;
    }

    private Customer customer(String beaconId, String key, String email) {
        Customer c = customers.get(beaconId + "|" + key);
        if (c == null) {
            c = new Customer(++ids, email);
            customers.put(beaconId + "|" + key, c);
        }
        return c;
    }

    private String customerKey(Req r, String beaconId, JsonObject beacon) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Beacon ")) throw new Http(401, "Authorization required");
        Map<String, String> kv = new LinkedHashMap<>();
        for (String part : auth.substring(7).split(",")) {
            String[] pair = part.trim().split("=", 2);
            kv.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        String email = kv.getOrDefault("Email", "").trim().toLowerCase(Locale.ROOT);
        r.authEmail = email;
        if (kv.containsKey("Signature")) {
            if (email.isEmpty() || !kv.get("Signature").equals(hmac(beacon.get("secretKey").getAsString(), email))) {
                throw new Http(401, "Invalid signature");
            }
            return "email:" + email;
        }
        String deviceId = kv.getOrDefault("DeviceId", "");
        if (!email.isEmpty()) {
            // an email given later takes over what the device sent without one
            String prefix = beaconId + "|";
            Customer byDevice = customers.get(prefix + "device:" + deviceId);
            if (byDevice != null && !customers.containsKey(prefix + "email:" + email)) {
                customers.remove(prefix + "device:" + deviceId);
                customers.put(prefix + "email:" + email, byDevice);
                byDevice.email = email;
                for (Attachment a : attachments.values()) if (a.owner.equals(prefix + "device:" + deviceId)) a.owner = prefix + "email:" + email;
            }
            return "email:" + email;
        }
        if (deviceId.isEmpty()) throw new Http(401, "Email, DeviceId or Signature required");
        return "device:" + deviceId;
    }

    // ---------------------------------------------------------------- docs

    private JsonArray articles(String beaconId) {
        return articles.has(beaconId) ? articles.getAsJsonArray(beaconId) : new JsonArray();
    }

    private JsonObject findArticle(String beaconId, String id) {
        for (JsonElement a : articles(beaconId)) if (a.getAsJsonObject().get("id").getAsString().equals(id)) return a.getAsJsonObject();
        return null;
    }

    private static String plain(JsonObject article) {
        return article.get("text").getAsString().replaceAll("<[^>]*>", "").replaceAll("&nbsp;", " ").trim();
    }

    private static String snippet(String text) {
        return text.length() <= 120 ? text : text.substring(0, 117) + "...";
    }

    private JsonElement suggestions(String beaconId, JsonObject beacon) {
        JsonArray items = new JsonArray();
        for (JsonElement e : beacon.getAsJsonArray("suggestions")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("type").getAsString().equals("link")) {
                items.add(obj("type", "link", "suggestion", obj("url", s.get("url"), "text", s.get("text"))));
            } else {
                JsonObject a = findArticle(beaconId, s.get("id").getAsString());
                if (a == null) continue;
                items.add(obj("type", "article", "suggestion",
                        obj("id", a.get("id"), "name", a.get("name"), "url", a.get("url"), "text", snippet(plain(a)))));
            }
        }
        return obj("items", items);
    }

    private JsonObject search(String beaconId, Req r) {
        String query = r.query("query");
        if (query == null || query.trim().isEmpty()) throw new Http(400, "query is required");
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("[^\\p{L}\\p{N}]+");
        List<JsonElement> byName = new ArrayList<>(), byText = new ArrayList<>();
        for (JsonElement e : articles(beaconId)) {
            JsonObject a = e.getAsJsonObject();
            String name = a.get("name").getAsString().toLowerCase(Locale.ROOT);
            String all = name + " " + plain(a).toLowerCase(Locale.ROOT);
            boolean inName = true, inAll = true;
            for (String w : words) {
                inName &= name.contains(w);
                inAll &= all.contains(w);
            }
            JsonObject hit = obj("id", a.get("id"), "name", a.get("name"), "preview", snippet(plain(a)), "url", a.get("url"));
            if (inName) byName.add(hit);
            else if (inAll) byText.add(hit);
        }
        byName.addAll(byText);
        return page(byName, r.page(), ARTICLES_PAGE);
    }

    private JsonObject article(String beaconId, String id) {
        JsonObject a = findArticle(beaconId, id);
        if (a == null) throw new Http(404, "No article " + id);
        JsonArray related = new JsonArray();
        for (JsonElement rid : a.getAsJsonArray("related")) {
            JsonObject o = findArticle(beaconId, rid.getAsString());
            if (o != null) related.add(obj("id", o.get("id"), "name", o.get("name"), "url", o.get("url"), "preview", snippet(plain(o))));
        }
        JsonObject linked = new JsonObject();
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(a.get("text").getAsString());
        while (m.find()) {
            for (JsonElement e : articles(beaconId)) {
                if (e.getAsJsonObject().get("url").getAsString().equals(m.group(1))) linked.add(m.group(1), e.getAsJsonObject().get("id"));
            }
        }
        return obj("id", a.get("id"), "name", a.get("name"), "text", a.get("text"), "url", a.get("url"),
                "related", related, "linkedArticleIds", linked);
    }

    // ---------------------------------------------------------------- chat API: <base>/v1/chats/..., /v1/pusher/auth, /v2/beacon/...

    private JsonElement chatApi(Req r) {
        if (r.is("GET", "v2", "beacon", "*", "agents")) {
            JsonObject beacon = beacon(r.wildcard(0));
            if (r.query("deviceId") == null) throw new Http(400, "deviceId is required");
            return obj("agents", agentsAvailable ? beacon.getAsJsonArray("agents") : new JsonArray());
        }
        boolean auth = r.is("POST", "v1", "pusher", "auth");
        if (!auth && !(r.segs.length >= 3 && r.segs[0].equals("v1") && r.segs[1].equals("chats"))) return null;
        String bearer = r.header("Authorization");
        Session session = bearer != null && bearer.startsWith("Bearer ") ? sessions.get(bearer.substring(7)) : null;
        if (session == null) throw new Http(401, "Invalid chat token");
        if (auth) return pusherAuth(r, session);
        String chatId = r.segs[2];
        if (r.is("PUT", "v1", "chats", "*")) {
            Chat chat = chats.get(chatId);
            if (chat != null && !chat.session.customerKey.equals(session.customerKey)) throw new Http(403, "Not your chat");
            if (chat == null) {
                JsonObject body = r.json();
                if (!body.has("timeline") || !body.get("timeline").isJsonArray()) throw new Http(400, "timeline is required");
                Customer customer = customer(session.beaconId, session.customerKey,
                        session.customerKey.startsWith("email:") ? session.customerKey.substring(6) : "");
                if (session.name != null && !session.name.isEmpty() && customer.name == null) customer.name = session.name;
                chat = new Chat(chatId, session, customer, string(body, "subject"));
                chat.timeline = body.get("timeline");
                chats.put(chatId, chat);
            }
            return chat.envelope();
        }
        Chat chat = chats.get(chatId);
        if (chat == null) throw new Http(404, "No chat " + chatId);
        if (!chat.session.customerKey.equals(session.customerKey)) throw new Http(403, "Not your chat");
        if (r.is("GET", "v1", "chats", "*")) return chat.envelope();
        if (r.is("GET", "v1", "chats", "*", "events")) return page(chat.events, r.page(), EVENTS_PAGE, "results", "pagination");
        if (r.is("GET", "v1", "chats", "*", "events", "count")) {
            int messages = 0;
            for (JsonElement e : chat.events) if (e.getAsJsonObject().get("type").getAsString().equals("message")) messages++;
            JsonObject results = new JsonObject();
            results.addProperty(chat.id, messages);
            return obj("results", results);
        }
        if (r.is("GET", "v1", "chats", "*", "events", "*")) {
            for (JsonElement e : chat.events) if (e.getAsJsonObject().get("id").getAsString().equals(r.wildcard(1))) return e;
            throw new Http(404, "No event " + r.wildcard(1));
        }
        if (r.is("PUT", "v1", "chats", "*", "beacon-closed")) {
            chat.beaconClosed = true;
            return chat.customerUser();
        }
        if (chat.endedAt != null) throw new Http(409, "Chat " + chat.id + " has ended");
        if (r.is("PUT", "v1", "chats", "*", "leave")) {
            chat.endedAt = chat.updatedAt = now();
            return chat.envelope();
        }
        if (r.is("PUT", "v1", "chats", "*", "messages", "*")) {
            JsonObject body = r.json();
            String text = string(body, "body");
            JsonArray files = new JsonArray();
            if (body.has("attachments") && body.get("attachments").isJsonArray()) {
                for (JsonElement a : body.getAsJsonArray("attachments")) {
                    Attachment file = attachments.get(a.getAsJsonObject().get("id").getAsString());
                    if (file == null) throw new Http(400, "Unknown attachment " + a.getAsJsonObject().get("id"));
                    files.add(chatAttachment(file));
                }
            }
            if ((text == null || text.trim().isEmpty()) && files.size() == 0) throw new Http(400, "body is required");
            boolean known = false;
            for (JsonElement e : chat.events) known |= e.getAsJsonObject().get("id").getAsString().equals(r.wildcard(1));
            if (!known) chat.add(event(r.wildcard(1), "message", text == null ? "" : text, chat.customerUser(), files));
            return chat.envelope();
        }
        if (r.is("POST", "v1", "chats", "*", "attachments")) {
            Attachment file = r.multipartFile("attachments[]");
            file.owner = session.beaconId + "|" + session.customerKey;
            attachments.put(file.id, file);
            JsonArray files = new JsonArray();
            files.add(chatAttachment(file));
            return chat.add(event(UUID.randomUUID().toString(), "attachment", "", chat.customerUser(), files));
        }
        throw new Http(404, "Not found");
    }

    private JsonElement pusherAuth(Req r, Session session) {
        Map<String, String> form = r.multipartFields();
        String socketId = form.get("socket_id");
        if (socketId == null || socketId.isEmpty()) throw new Http(400, "socket_id is required");
        JsonObject result = new JsonObject();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (!e.getKey().startsWith("channel_name")) continue;
            String channel = e.getValue();
            Chat chat = null;
            for (Chat c : chats.values()) {
                if ((c.presence().equals(channel) || c.privateChannel().equals(channel))
                        && c.session.customerKey.equals(session.customerKey)) chat = c;
            }
            if (chat == null) {
                result.add(channel, obj("status", 403, "data", obj("auth", "")));
                continue;
            }
            String channelData = null;
            if (channel.startsWith("presence-")) {
                JsonObject user = chat.customerUser();
                channelData = obj("user_id", user.get("id").getAsString(), "user_info", user).toString();
            }
            result.add(channel, obj("status", 200, "data",
                    obj("auth", realtime.sign(socketId, channel, channelData), "channel_data", channelData)));
        }
        if (result.entrySet().isEmpty()) throw new Http(400, "channel_name is required");
        return result;
    }

    private JsonObject chatAttachment(Attachment a) {
        String url = baseUrl() + "/files/" + a.id;
        return obj("id", a.id, "name", a.filename, "url", url, "size", a.data.length, "mime", a.mime,
                "thumbnail_url", a.mime.startsWith("image/") ? obj("small", url, "med", url, "large", url) : null);
    }

    private JsonObject event(String id, String type, String body, JsonObject author, JsonArray files) {
        return obj("id", id, "type", type, "rawBody", body, "createdAt", now(), "author", author,
                "attachments", files, "unfurledMedia", new JsonArray());
    }

    // ---------------------------------------------------------------- the store

    private final class Customer {
        final long id;
        String email;
        String name;
        final JsonObject attributes = new JsonObject();
        final Map<String, String> pushTokens = new LinkedHashMap<>();

        Customer(long id, String email) {
            this.id = id;
            this.email = email;
        }

        String displayName() {
            return name != null && !name.isEmpty() ? name : email != null && !email.isEmpty() ? email : "Customer";
        }
    }

    /** A thread of a conversation: a message of the customer or a reply of an agent. */
    private final class Post {
        final long id;
        final String createdAt, name, body;
        final boolean fromCustomer;
        final List<Attachment> files;
        JsonObject agent;
        boolean customerViewed;

        Post(long id, String createdAt, boolean fromCustomer, String name, String body, List<Attachment> files) {
            this.id = id;
            this.createdAt = createdAt;
            this.fromCustomer = fromCustomer;
            this.name = name;
            this.body = body;
            this.files = files;
            this.customerViewed = fromCustomer;
        }

        JsonObject createdBy() {
            return obj("type", fromCustomer ? "customer" : "user", "name", name, "initials", initials(name),
                    "image", agent == null ? null : agent.get("image"));
        }

        JsonObject json() {
            JsonArray list = new JsonArray();
            for (Attachment a : files) {
                list.add(obj("id", a.id, "filename", a.filename, "mimeType", a.mime, "size", a.data.length,
                        "url", baseUrl() + "/files/" + a.id));
            }
            return obj("id", id, "type", "message", "body", body, "preview", snippet(body), "createdAt", createdAt,
                    "createdBy", createdBy(), "customerViewed", customerViewed, "attachments", list);
        }
    }

    private final class Conversation {
        final long id;
        final String beaconId, subject;
        final Customer customer;
        final List<Post> threads = new ArrayList<>();
        final List<String> subscribers = new ArrayList<>();
        JsonArray customFields;
        JsonElement timeline, metadata;

        Conversation(long id, String beaconId, Customer customer, String subject) {
            this.id = id;
            this.beaconId = beaconId;
            this.customer = customer;
            this.subject = subject;
        }

        List<JsonElement> newestFirst() {
            List<JsonElement> list = new ArrayList<>();
            for (int i = threads.size() - 1; i >= 0; i--) list.add(threads.get(i).json());
            return list;
        }

        JsonObject preview() {
            Post first = threads.get(0), last = threads.get(threads.size() - 1);
            JsonArray agents = new JsonArray();
            List<String> seen = new ArrayList<>();
            boolean unread = false;
            for (Post t : threads) {
                unread |= !t.customerViewed;
                if (t.agent != null && !seen.contains(t.name)) {
                    seen.add(t.name);
                    agents.add(obj("id", t.agent.get("id"), "name", t.name, "initials", initials(t.name), "image", t.agent.get("image")));
                }
            }
            return obj("id", id, "subject", subject, "threadCount", threads.size(),
                    "firstThread", obj("preview", snippet(first.body), "createdAt", first.createdAt, "createdBy", first.createdBy()),
                    "lastThread", threads.size() < 2 ? null
                            : obj("preview", snippet(last.body), "createdAt", last.createdAt, "createdBy", last.createdBy()),
                    "agents", agents, "unread", unread, "createdAt", first.createdAt, "updatedAt", last.createdAt);
        }
    }

    private static final class Attachment {
        final String id = UUID.randomUUID().toString(), filename, mime;
        final byte[] data;
        String owner;

        Attachment(String filename, String mime, byte[] data) {
            this.filename = filename;
            this.mime = mime;
            this.data = data;
        }
    }

    private static final class Session {
        final String token, beaconId, customerKey, deviceId, name;

        Session(String token, String beaconId, String customerKey, String deviceId, String name) {
            this.token = token;
            this.beaconId = beaconId;
            this.customerKey = customerKey;
            this.deviceId = deviceId;
            this.name = name;
        }
    }

    private final class Chat {
        final String id, beaconId, createdAt, subject;
        final Session session;
        final Customer customer;
        final List<JsonElement> events = new ArrayList<>();
        JsonObject agent;
        JsonElement timeline;
        String updatedAt, endedAt, customerTyping;
        boolean beaconClosed;

        Chat(String id, Session session, Customer customer, String subject) {
            this.id = id;
            this.session = session;
            this.beaconId = session.beaconId;
            this.customer = customer;
            this.subject = subject;
            this.createdAt = now();
        }

        String presence() {
            return "presence-chat-" + id;
        }

        String privateChannel() {
            return "private-chat-" + id;
        }

        JsonObject customerUser() {
            return obj("id", customer.id, "type", "customer", "displayName", customer.displayName(),
                    "initials", initials(customer.displayName()), "photo", null);
        }

        JsonObject add(JsonObject event) {
            events.add(event);
            updatedAt = event.get("createdAt").getAsString();
            return event;
        }

        JsonObject envelope() {
            JsonArray pusher = new JsonArray();
            pusher.add(new JsonPrimitive(presence()));
            pusher.add(new JsonPrimitive(privateChannel()));
            return obj("id", id, "createdAt", createdAt, "updatedAt", updatedAt, "endedAt", endedAt,
                    "agent", agent, "customer", customerUser(), "pusher", pusher);
        }
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject beacon(String beaconId) {
        if (!beacons.has(beaconId)) throw new Http(404, "No beacon " + beaconId);
        return beacons.getAsJsonObject(beaconId);
    }

    /** A strictly increasing UTC timestamp, ISO-8601 (e.g. 2026-12-12T22:00:00.123Z). */
    private String now() {
        Instant t = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        if (!t.isAfter(lastTime)) t = lastTime.plusMillis(1);
        lastTime = t;
        return t.toString();
    }

    private static String initials(String name) {
        StringBuilder b = new StringBuilder();
        for (String w : name.trim().split("\\s+")) if (!w.isEmpty() && b.length() < 2) b.append(Character.toUpperCase(w.charAt(0)));
        return b.toString();
    }

    private static JsonObject page(List<JsonElement> all, int page, int size) {
        return page(all, page, size, "items", "paging");
    }

    private static JsonObject page(List<JsonElement> all, int page, int size, String itemsName, String pagingName) {
        if (page < 1) throw new Http(400, "page must be 1 or more");
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) items.add(all.get(i));
        int pages = Math.max(1, (all.size() + size - 1) / size);
        JsonObject o = new JsonObject();
        o.add(itemsName, items);
        o.add(pagingName, obj("page", page, "pages", pages, "pageSize", size, "count", all.size()));
        return o;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean
                    ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject load(String name) throws IOException {
        try (InputStream in = SupportServer.class.getResourceAsStream("/support-server/" + name)) {
            if (in == null) throw new IOException("missing data file support-server/" + name);
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static final class Http extends RuntimeException {
        final int status;

        Http(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, path segments (captured by "*" in is()), query, headers, body. */
    private static final class Req {
        final HttpExchange exchange;
        final String method;
        final String[] segs;
        final Map<String, String> query;
        final byte[] body;
        final List<String> captured = new ArrayList<>();
        int status;
        Attachment file;
        String authEmail;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            segs = path.isEmpty() ? new String[0] : path.split("/+");
            for (int i = 0; i < segs.length; i++) segs[i] = URLDecoder.decode(segs[i], StandardCharsets.UTF_8);
            query = params(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(out);
            body = out.toByteArray();
        }

        boolean is(String m, String... pattern) {
            if (!method.equals(m) || pattern.length != segs.length) return false;
            captured.clear();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].equals("*")) captured.add(segs[i]);
                else if (!pattern[i].equals(segs[i])) return false;
            }
            return true;
        }

        String wildcard(int index) {
            return captured.get(index);
        }

        String query(String name) {
            return query.get(name);
        }

        int page() {
            String p = query("page");
            try {
                return p == null ? 1 : Integer.parseInt(p);
            } catch (NumberFormatException e) {
                throw new Http(400, "Bad page " + p);
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        void header(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            try {
                JsonElement e = new JsonParser().parse(text());
                if (!e.isJsonObject()) throw new Http(400, "A JSON object is required");
                return e.getAsJsonObject();
            } catch (com.google.gson.JsonParseException e) {
                throw new Http(400, "Malformed JSON");
            }
        }

        /** The file part (named part) of a multipart/form-data body. */
        Attachment multipartFile(String part) {
            String type = header("Content-Type");
            Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m == null || !m.find()) throw new Http(400, "multipart/form-data required");
            byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                if (next < 0) break;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, Math.max(0, headersEnd - start), StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (headersEnd > 0 && headersEnd < next && name.find() && name.group(1).equals(part) && filename.find()) {
                    Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                    byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                    if (data.length == 0) throw new Http(400, "The file is empty");
                    return new Attachment(filename.group(1), ct.find() ? ct.group(1).trim() : "application/octet-stream", data);
                }
                at = next;
            }
            throw new Http(400, "A file part is required");
        }

        /** The text fields of a multipart/form-data body (as the app's realtime auth request sends them). */
        Map<String, String> multipartFields() {
            Map<String, String> map = new LinkedHashMap<>();
            Matcher m = Pattern.compile("name=\"([^\"]*)\"(?:\r\n[^\r\n]+)*\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(text());
            while (m.find()) map.put(m.group(1), m.group(2));
            return map;
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
                return i;
            }
            return -1;
        }

        static Map<String, String> params(String raw) {
            Map<String, String> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return map;
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            return map;
        }
    }
}
