/*
 * Stand-in for the realtime (Pusher protocol 7) websocket server that the support SDK's chat uses, which
 * can't be had here. Part of SupportServer: connection established with a socket id, subscribe to public,
 * private- and presence- channels (the auth must be the HMAC signature the chat API's /v1/pusher/auth
 * issued), ping/pong, client- events relayed to the channel's other members, server events pushed to
 * every member of a channel.
 */
package com.cytera.android.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

final class RealtimeServer extends WebSocketServer {

    private final String appKey;
    private final String secret;
    private final BiConsumer<String, JsonObject> clientEvents;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong socketIds = new AtomicLong(1000);
    /** channel -> (socket -> presence member json, or "" for a private/public channel) */
    private final Map<String, Map<WebSocket, String>> channels = new ConcurrentHashMap<>();

    RealtimeServer(String host, int port, String appKey, String secret, BiConsumer<String, JsonObject> clientEvents) {
        super(new InetSocketAddress(host, port));
        this.appKey = appKey;
        this.secret = secret;
        this.clientEvents = clientEvents;
        setReuseAddr(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("realtime server did not start");
    }

    /** Pusher's channel auth: "key:hex(HMAC-SHA256(secret, socketId:channel[:channelData]))". */
    String sign(String socketId, String channel, String channelData) {
        String text = socketId + ":" + channel + (channelData == null ? "" : ":" + channelData);
        return appKey + ":" + SupportServer.hmac(secret, text);
    }

    /** Pushes a server event to every member of the channel; data is sent as a JSON string, as Pusher does. */
    void publish(String channel, String event, JsonElement data) {
        Map<WebSocket, String> members = channels.get(channel);
        if (members == null) return;
        String frame = frame(event, channel, data.toString());
        for (WebSocket socket : members.keySet()) if (socket.isOpen()) socket.send(frame);
    }

    boolean hasMembers(String channel) {
        Map<WebSocket, String> members = channels.get(channel);
        return members != null && !members.isEmpty();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        // Pusher answers a path outside /app/ with 4005 and a missing or unsupported protocol
        // version with 4008 or 4007; this stub ignores the query and sends 4001 for any key that
        // does not match.
        String key = path.startsWith("/app/") ? path.substring(5).split("\\?")[0] : "";
        if (!key.equals(appKey)) {
            socket.send(error(4001, "App key " + key + " not in this cluster. Did you forget to specify the cluster?"));
            socket.close(4001, "unknown app key");
            return;
        }
        String socketId = socketIds.incrementAndGet() + "." + (socketIds.get() * 7919 % 1000003);
        socket.setAttachment(socketId);
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", 120);
        socket.send(frame("pusher:connection_established", null, data.toString()));
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        JsonObject msg;
        try {
            msg = new JsonParser().parse(message).getAsJsonObject();
        } catch (RuntimeException e) {
            socket.send(error(4200, "Invalid message"));
            return;
        }
        String event = string(msg, "event");
        JsonObject data = dataOf(msg);
        if ("pusher:ping".equals(event)) {
            socket.send(frame("pusher:pong", null, "{}"));
        } else if ("pusher:subscribe".equals(event)) {
            subscribe(socket, data);
        } else if ("pusher:unsubscribe".equals(event)) {
            leave(socket, string(data, "channel"));
        } else if (event != null && event.startsWith("client-")) {
            String channel = string(msg, "channel");
            Map<WebSocket, String> members = channel == null ? null : channels.get(channel);
            if (channel != null && (channel.startsWith("private-") || channel.startsWith("presence-"))) {
                if (members == null || !members.containsKey(socket)) {
                    socket.send(error(4301, "Client event rejected: not subscribed to " + channel));
                    return;
                }
                String raw = msg.get("data") == null ? "{}" : msg.get("data").isJsonPrimitive()
                        ? msg.get("data").getAsString() : msg.get("data").toString();
                // On presence channels Pusher adds the sender's user_id to a relayed client event
                // and limits a connection to 10 client events a second; this stub relays every
                // event without user_id.
                String frame = frame(event, channel, raw);
                for (WebSocket other : members.keySet()) if (other != socket && other.isOpen()) other.send(frame);
                JsonObject copy = new JsonObject();
                copy.addProperty("event", event);
                copy.addProperty("data", raw);
                clientEvents.accept(channel, copy);
            } else {
                socket.send(error(4301, "Client events are only allowed on private and presence channels"));
            }
        }
    }

    private void subscribe(WebSocket socket, JsonObject data) {
        String channel = string(data, "channel");
        if (channel == null || channel.isEmpty()) {
            socket.send(error(4200, "No channel given"));
            return;
        }
        String member = "";
        if (channel.startsWith("private-") || channel.startsWith("presence-")) {
            String channelData = channel.startsWith("presence-") ? string(data, "channel_data") : null;
            String auth = string(data, "auth");
            if (auth == null || !auth.equals(sign((String) socket.getAttachment(), channel, channelData))) {
                JsonObject err = new JsonObject();
                err.addProperty("type", "AuthError");
                err.addProperty("error", "Invalid signature for " + channel);
                err.addProperty("status", 401);
                socket.send(frame("pusher:subscription_error", channel, err.toString()));
                return;
            }
            if (channelData != null) member = channelData;
        }
        Map<WebSocket, String> members = channels.computeIfAbsent(channel, c -> new ConcurrentHashMap<>());
        members.put(socket, member);
        String succeeded = "{}";
        if (channel.startsWith("presence-")) {
            JsonObject hash = new JsonObject();
            com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
            for (String m : members.values()) {
                JsonObject info = new JsonParser().parse(m).getAsJsonObject();
                String id = info.get("user_id").getAsString();
                ids.add(new JsonParser().parse("\"" + id + "\""));
                hash.add(id, info.has("user_info") ? info.get("user_info") : new JsonObject());
            }
            JsonObject presence = new JsonObject();
            presence.add("ids", ids);
            presence.add("hash", hash);
            // Pusher's count is the number of distinct user_ids; here it counts connections, so
            // one user on two sockets counts twice.
            presence.addProperty("count", members.size());
            JsonObject wrapper = new JsonObject();
            wrapper.add("presence", presence);
            succeeded = wrapper.toString();
            // Pusher sends member_added only when a user_id first joins the channel; this stub
            // sends it on every presence subscription.
            for (WebSocket other : members.keySet()) {
                if (other != socket && other.isOpen()) other.send(frame("pusher_internal:member_added", channel, member));
            }
        }
        socket.send(frame("pusher_internal:subscription_succeeded", channel, succeeded));
    }

    private void leave(WebSocket socket, String channel) {
        Map<WebSocket, String> members = channel == null ? null : channels.get(channel);
        if (members == null) return;
        String member = members.remove(socket);
        // Pusher sends member_removed only when a user_id's last connection leaves; this stub
        // sends it whenever any presence connection leaves.
        if (member != null && !member.isEmpty()) {
            JsonObject info = new JsonParser().parse(member).getAsJsonObject();
            JsonObject removed = new JsonObject();
            removed.add("user_id", info.get("user_id"));
            for (WebSocket other : members.keySet()) {
                if (other.isOpen()) other.send(frame("pusher_internal:member_removed", channel, removed.toString()));
            }
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Set<String> names = channels.keySet();
        for (String channel : names) leave(socket, channel);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.err.println("realtime: " + e);
    }

    private static JsonObject dataOf(JsonObject msg) {
        JsonElement data = msg.get("data");
        if (data == null || data.isJsonNull()) return new JsonObject();
        if (data.isJsonObject()) return data.getAsJsonObject();
        try {
            return new JsonParser().parse(data.getAsString()).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String frame(String event, String channel, String data) {
        JsonObject f = new JsonObject();
        f.addProperty("event", event);
        if (channel != null) f.addProperty("channel", channel);
        f.addProperty("data", data);
        return f.toString();
    }

    private static String error(int code, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.addProperty("message", message);
        JsonObject f = new JsonObject();
        f.addProperty("event", "pusher:error");
        f.add("data", data);
        return f.toString();
    }
}
