// STAND-IN (part of the backend stand-in, see BackendServer): one-to-one instant messaging between
// the stand-in's users. Conversations keep their messages in memory with increasing server sequence
// numbers; media, call sessions, reminders and device keys are in memory too. Events reach the
// other side through the Server-Sent-Events stream /api/realtime/im/stream.
package com.rennetro.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

final class ImEndpoints {
    private static final Set<String> MESSAGE_TYPES =
            Set.of("text", "image", "video", "voice", "file", "location", "mergedForward");
    private static final Set<String> FINISHED = Set.of("ended", "canceled", "missed", "rejected");

    private static final class Conversation {
        final String id;
        final List<String> members;
        final List<JSONObject> messages = new ArrayList<>();
        final Map<String, Long> readSeq = new ConcurrentHashMap<>();
        long seq;

        Conversation(String id, List<String> members) {
            this.id = id;
            this.members = members;
        }

        String other(String user) {
            return members.get(0).equals(user) ? members.get(1) : members.get(0);
        }
    }

    private static final class Media {
        final String id, ossKey, conversationId, mimeType;
        final byte[] bytes;

        Media(String id, String ossKey, String conversationId, String mimeType, byte[] bytes) {
            this.id = id;
            this.ossKey = ossKey;
            this.conversationId = conversationId;
            this.mimeType = mimeType;
            this.bytes = bytes;
        }
    }

    private final BackendServer server;
    private final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
    private final Map<String, String> conversationByPair = new ConcurrentHashMap<>();
    private final Map<String, Media> mediaByKey = new ConcurrentHashMap<>();
    private final Map<String, Media> mediaById = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> calls = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> reminders = new ConcurrentHashMap<>();
    /** user id to device key to platform. */
    private final Map<String, Map<String, String>> deviceKeys = new ConcurrentHashMap<>();
    private final Map<String, List<BlockingQueue<String>>> streams = new ConcurrentHashMap<>();
    private final String rtcSecret = java.util.UUID.randomUUID().toString();

    private ImEndpoints(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        ImEndpoints im = new ImEndpoints(server);
        server.route("POST", "/api/im/conversations", im::ensureConversation);
        server.route("GET", "/api/im/conversations", im::listConversations);
        server.route("GET", "/api/im/conversations/{id}/messages", im::listMessages);
        server.route("POST", "/api/im/conversations/{id}/read", im::markRead);
        server.route("POST", "/api/im/messages", im::sendMessage);
        server.route("POST", "/api/im/messages/revoke", im::revoke);
        server.route("POST", "/api/im/media/upload", im::upload);
        server.route("GET", "/api/im/media/file/{id}", im::download);
        server.route("POST", "/api/im/media/url", im::mediaUrl);
        server.route("POST", "/api/im/voice/transcribe", im::transcribe);
        server.route("POST", "/api/im/calls", im::createCall);
        server.route("POST", "/api/im/calls/{id}/answer", im::answerCall);
        server.route("POST", "/api/im/calls/{id}/end", im::endCall);
        server.route("GET", "/api/im/calls/{id}/rtc-auth", im::rtcAuth);
        server.route("POST", "/api/im/devices/keys", im::registerDeviceKey);
        server.route("POST", "/api/push/android/register", im::registerPushDevice);
        server.route("POST", "/api/im/reminders", ex -> im.createReminder(ex, false));
        server.route("POST", "/api/im/reminders/android", ex -> im.createReminder(ex, true));
        server.route("GET", "/api/im/reminders", im::listReminders);
        server.route("PATCH", "/api/im/reminders/{id}", im::updateReminder);
        server.route("DELETE", "/api/im/reminders/{id}", im::deleteReminder);
        server.route("GET", "/api/realtime/im/stream", im::stream);
    }

    // ---- conversations and messages ----

    private void ensureConversation(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        String peer = ex.json().optString("peerUserId").trim();
        if (peer.isEmpty() || server.accounts.byId(peer) == null) throw new BackendServer.HttpError(404, "用户不存在");
        if (peer.equals(user)) throw new BackendServer.HttpError(400, "不能和自己聊天");
        String pair = user.compareTo(peer) < 0 ? user + "|" + peer : peer + "|" + user;
        String id = conversationByPair.computeIfAbsent(pair, k -> {
            Conversation c = new Conversation(server.newId("conv"), List.of(user, peer));
            conversations.put(c.id, c);
            return c.id;
        });
        ex.ok(new JSONObject().put("conversationId", id)
                .put("conversation", new JSONObject().put("id", id).put("peerUserId", peer)));
    }

    private void listConversations(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        JSONArray items = new JSONArray();
        for (Conversation c : conversations.values()) {
            if (!c.members.contains(user)) continue;
            synchronized (c) {
                items.put(new JSONObject().put("conversationId", c.id).put("peerUserId", c.other(user))
                        .put("lastServerSeq", c.seq).put("lastReadServerSeq", c.readSeq.getOrDefault(user, 0L)));
            }
        }
        ex.ok(new JSONObject().put("items", items));
    }

    /** Messages after afterSeq (oldest first), or the newest ones before beforeSeq. */
    private void listMessages(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        Conversation c = member(ex.var("id"), user);
        long after = parseLong(ex.query("afterSeq"));
        long before = parseLong(ex.query("beforeSeq"));
        int limit = Math.max(1, Math.min(500, ex.queryInt("limit", 50)));
        boolean includeEphemeral = "true".equals(ex.query("includeEphemeral"));
        List<JSONObject> picked = new ArrayList<>();
        synchronized (c) {
            for (JSONObject m : c.messages) {
                long seq = m.getLong("serverSeq");
                if (!includeEphemeral && m.optBoolean("ephemeral")) continue;
                if (before > 0 ? seq < before : seq > after) picked.add(m);
            }
        }
        boolean hasMore = picked.size() > limit;
        List<JSONObject> page = before > 0 ? picked.subList(Math.max(0, picked.size() - limit), picked.size())
                : picked.subList(0, Math.min(limit, picked.size()));
        ex.ok(new JSONObject().put("items", new JSONArray(page)).put("hasMore", hasMore)
                .put("lastReadServerSeq", c.readSeq.getOrDefault(user, 0L)));
    }

    private void sendMessage(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        JSONObject body = ex.json();
        Conversation c = member(body.optString("conversationId"), user);
        String type = body.optString("msgType").trim();
        if (!MESSAGE_TYPES.contains(type)) throw new BackendServer.HttpError(400, "不支持的消息类型");
        String content = body.optString("content");
        if (content.isBlank()) throw new BackendServer.HttpError(400, "消息不能为空");
        String clientMsgId = body.optString("clientMsgId").trim();
        JSONObject message;
        synchronized (c) {
            for (JSONObject m : c.messages) {
                // A resend of the same client id answers the stored message instead of a second copy.
                if (!clientMsgId.isEmpty() && m.getString("msgId").equals(clientMsgId) && m.getString("senderId").equals(user)) {
                    ex.ok(new JSONObject().put("message", m));
                    return;
                }
            }
            message = new JSONObject()
                    .put("msgId", clientMsgId.isEmpty() ? server.newId("msg") : clientMsgId)
                    .put("conversationId", c.id).put("senderId", user).put("peerUserId", c.other(user))
                    .put("msgType", type).put("content", content)
                    .put("serverSeq", ++c.seq).put("serverTimeMs", System.currentTimeMillis())
                    .put("ephemeral", body.optBoolean("ephemeral"));
            c.messages.add(message);
        }
        publishMessage(c, message, user);
        ex.ok(new JSONObject().put("message", message));
    }

    private void revoke(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        JSONObject body = ex.json();
        Conversation c = member(body.optString("conversationId"), user);
        String msgId = body.optString("msgId").trim();
        JSONObject found = null;
        synchronized (c) {
            for (JSONObject m : c.messages) if (m.getString("msgId").equals(msgId)) found = m;
            if (found == null) throw new BackendServer.HttpError(404, "消息不存在");
            if (!found.getString("senderId").equals(user)) throw new BackendServer.HttpError(403, "只能撤回自己的消息");
            found.put("msgType", "revoked").put("content", "撤回了一条消息");
        }
        publishMessage(c, found, user);
        ex.ok(new JSONObject().put("message", found));
    }

    /**
     * Speech-to-text, a plain stand-in: no recogniser runs; the text is made from the clip it is
     * sent, its length and size, so two different clips read differently.
     */
    private void transcribe(BackendServer.Exchange ex) throws Exception {
        ex.requireUser();
        JSONObject body = ex.json();
        byte[] audio;
        try {
            audio = java.util.Base64.getDecoder().decode(body.optString("audioBase64"));
        } catch (IllegalArgumentException e) {
            throw new BackendServer.HttpError(400, "语音数据无效");
        }
        if (audio.length == 0) throw new BackendServer.HttpError(400, "缺少语音");
        long durationMs = Math.max(0, body.optLong("durationMs"));
        String text = String.format(java.util.Locale.ROOT, "一段%.1f秒的语音，共%d字节", durationMs / 1000.0, audio.length);
        ex.ok(new JSONObject().put("text", text).put("durationMs", durationMs));
    }

    private void markRead(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        Conversation c = member(ex.var("id"), user);
        long read;
        synchronized (c) {
            long wanted = Math.min(ex.json().optLong("serverSeq"), c.seq);
            read = Math.max(c.readSeq.getOrDefault(user, 0L), wanted);
            c.readSeq.put(user, read);
        }
        publish(c.other(user), "im_receipt", new JSONObject().put("conversationId", c.id)
                .put("readerId", user).put("lastReadServerSeq", String.valueOf(read)));
        ex.ok(new JSONObject().put("lastReadServerSeq", read));
    }

    private void publishMessage(Conversation c, JSONObject message, String sender) throws Exception {
        publish(c.other(sender), "im_message", new JSONObject().put("conversationId", c.id)
                .put("senderId", sender).put("msgId", message.getString("msgId"))
                .put("serverSeq", String.valueOf(message.getLong("serverSeq"))));
    }

    // ---- media ----

    private void upload(BackendServer.Exchange ex) throws Exception {
        ex.requireUser();
        Map<String, byte[]> parts = ex.multipart();
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) throw new BackendServer.HttpError(400, "缺少文件");
        String conversationId = text(parts.get("conversationId"));
        if (!conversationId.isEmpty()) member(conversationId, ex.userId());
        String mimeType = text(parts.get("mimeType"));
        String id = server.newId("media");
        Media media = new Media(id, "im/" + (conversationId.isEmpty() ? "misc" : conversationId) + "/" + id,
                conversationId.isEmpty() ? null : conversationId,
                mimeType.isEmpty() ? "application/octet-stream" : mimeType, file);
        mediaById.put(id, media);
        mediaByKey.put(media.ossKey, media);
        ex.ok(new JSONObject().put("ossKey", media.ossKey).put("fileUrl", fileUrl(ex, media))
                .put("mimeType", media.mimeType).put("fileBytes", file.length));
    }

    /** The address answers without sign-in, as a signed storage link would. */
    private void download(BackendServer.Exchange ex) throws Exception {
        Media media = mediaById.get(ex.var("id"));
        if (media == null) throw new BackendServer.HttpError(404, "文件不存在");
        ex.send(200, media.mimeType, media.bytes);
    }

    private void mediaUrl(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        JSONObject body = ex.json();
        Media media = mediaByKey.get(body.optString("ossKey").trim());
        if (media == null) throw new BackendServer.HttpError(404, "文件不存在");
        if (media.conversationId != null) member(media.conversationId, user);
        JSONObject answer = new JSONObject().put("fileUrl", fileUrl(ex, media));
        Media thumb = mediaByKey.get(body.optString("thumbnailOssKey").trim());
        if (thumb != null) answer.put("thumbnailUrl", fileUrl(ex, thumb));
        ex.ok(answer);
    }

    // ---- calls ----

    private void createCall(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        JSONObject body = ex.json();
        Conversation c = member(body.optString("conversationId"), user);
        String type = body.optString("type").trim();
        if (!type.equals("audio") && !type.equals("video")) throw new BackendServer.HttpError(400, "不支持的通话类型");
        JSONObject session;
        synchronized (calls) {
            for (JSONObject call : calls.values()) {
                if (FINISHED.contains(call.getString("status"))) continue;
                if (c.members.contains(call.getString("initiatorId")) || c.members.contains(call.getString("calleeId"))) {
                    byte[] refusal = new JSONObject().put("ok", false).put("code", "CALL_ALREADY_ACTIVE")
                            .put("sessionId", call.getString("id")).put("error", "已有进行中的通话")
                            .toString().getBytes(StandardCharsets.UTF_8);
                    ex.send(409, "application/json; charset=utf-8", refusal);
                    return;
                }
            }
            String id = server.newId("call");
            session = new JSONObject().put("id", id).put("sessionId", id).put("conversationId", c.id)
                    .put("initiatorId", user).put("calleeId", c.other(user)).put("type", type)
                    .put("status", "ringing").put("createdAt", BackendServer.now());
            calls.put(id, session);
        }
        publishCall("call_session_created", session);
        ex.ok(new JSONObject().put("session", session).put("sessionId", session.getString("id")));
    }

    private void answerCall(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        JSONObject session = call(ex.var("id"), user);
        synchronized (calls) {
            if (!session.getString("calleeId").equals(user)) throw new BackendServer.HttpError(403, "只能由被叫接听");
            if (!session.getString("status").equals("ringing")) throw new BackendServer.HttpError(409, "通话已结束");
            session.put("status", "active").put("startedAt", BackendServer.now());
        }
        publishCall("call_session_updated", session);
        ex.ok(new JSONObject().put("session", session));
    }

    /** Ending twice answers the finished session again. */
    private void endCall(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        JSONObject session = call(ex.var("id"), user);
        String reason = ex.json().optString("reason").trim();
        synchronized (calls) {
            String status = session.getString("status");
            if (FINISHED.contains(status)) {
                ex.ok(new JSONObject().put("session", session));
                return;
            }
            String next;
            if (reason.equals("reject")) next = "rejected";
            else if (reason.equals("cancel")) next = "canceled";
            else if (status.equals("active")) next = "ended";
            else next = session.getString("initiatorId").equals(user) ? "canceled" : "rejected";
            session.put("status", next).put("endedAt", BackendServer.now()).put("endedBy", user);
        }
        publishCall("call_session_updated", session);
        ex.ok(new JSONObject().put("session", session));
    }

    /** Join values for the call SDK: the channel is the session, the token is bound to user and channel. */
    private void rtcAuth(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        JSONObject session = call(ex.var("id"), user);
        if (FINISHED.contains(session.getString("status"))) throw new BackendServer.HttpError(409, "通话已结束");
        String channel = session.getString("id");
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((channel + ":" + user + ":" + rtcSecret).getBytes(StandardCharsets.UTF_8));
        StringBuilder token = new StringBuilder();
        for (byte b : digest) token.append(String.format("%02x", b));
        String host = ex.header("Host");
        ex.ok(new JSONObject().put("data", new JSONObject().put("appId", "rennetro-stand-in")
                .put("channelId", channel).put("userId", user).put("token", token.toString())
                .put("gslb", "http://" + (host == null ? "127.0.0.1" : host) + "/rtc/gslb")));
    }

    private JSONObject call(String id, String user) throws Exception {
        JSONObject session = id == null ? null : calls.get(id);
        if (session == null) throw new BackendServer.HttpError(404, "通话不存在");
        if (!session.getString("initiatorId").equals(user) && !session.getString("calleeId").equals(user)) {
            throw new BackendServer.HttpError(403, "无权访问该通话");
        }
        return session;
    }

    private void publishCall(String type, JSONObject session) throws Exception {
        JSONObject payload = new JSONObject(session.toString()).put("sessionId", session.getString("id"));
        publish(session.getString("initiatorId"), type, payload);
        publish(session.getString("calleeId"), type, payload);
    }

    // ---- device keys and reminders ----

    private void registerDeviceKey(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        JSONObject body = ex.json();
        String key = body.optString("deviceKey").trim();
        if (key.isEmpty()) throw new BackendServer.HttpError(400, "缺少设备密钥");
        Map<String, String> keys = deviceKeys.computeIfAbsent(user, k -> new ConcurrentHashMap<>());
        keys.put(key, body.optString("platform", "android"));
        ex.ok(new JSONObject().put("deviceCount", keys.size()));
    }

    /** A push device: it counts as the user's android device, and the user record keeps its id. */
    private void registerPushDevice(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        String device = ex.json().optString("deviceId").trim();
        if (device.isEmpty()) throw new BackendServer.HttpError(400, "缺少设备");
        deviceKeys.computeIfAbsent(user, k -> new ConcurrentHashMap<>()).put(device, "android");
        server.accounts.byId(user).put("pushDeviceId", device);
        ex.ok(new JSONObject().put("deviceId", device));
    }

    /**
     * The android path delivers through this user's registered android devices and says so when
     * there is none; the other path only records. The same message and time give the same reminder.
     */
    private void createReminder(BackendServer.Exchange ex, boolean android) throws Exception {
        String user = ex.requireUser();
        JSONObject body = ex.json();
        member(body.optString("conversationId"), user);
        String messageId = body.optString("messageId").trim();
        if (messageId.isEmpty()) throw new BackendServer.HttpError(400, "缺少消息");
        Instant remindAt;
        try {
            remindAt = Instant.parse(body.optString("remindAt"));
        } catch (Exception e) {
            throw new BackendServer.HttpError(400, "提醒时间无效");
        }
        JSONObject item = null;
        synchronized (reminders) {
            for (JSONObject r : reminders.values()) {
                if (r.getString("userId").equals(user) && r.getString("messageId").equals(messageId)
                        && r.getString("remindAt").equals(BackendServer.time(remindAt))) item = r;
            }
            if (item == null) {
                item = new JSONObject(body.toString()).put("id", server.newId("reminder")).put("userId", user)
                        .put("messageId", messageId).put("remindAt", BackendServer.time(remindAt)).put("status", "pending")
                        .put("createdAt", BackendServer.now()).put("updatedAt", BackendServer.now());
                reminders.put(item.getString("id"), item);
            }
        }
        boolean future = remindAt.isAfter(Instant.now());
        JSONObject answer = new JSONObject().put("item", item);
        if (android) {
            boolean device = deviceKeys.getOrDefault(user, Map.of()).containsValue("android");
            answer.put("scheduled", device && future);
            if (!device) answer.put("warning", "no_active_android_push_device");
        } else {
            answer.put("scheduled", future);
        }
        ex.ok(answer);
    }

    private void listReminders(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        String status = ex.query("status");
        int limit = Math.max(1, ex.queryInt("limit", 200));
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject r : reminders.values()) {
            if (!r.getString("userId").equals(user)) continue;
            if (status != null && !status.equals("all") && !status.equals(r.getString("status"))) continue;
            mine.add(r);
        }
        mine.sort((a, b) -> a.optString("remindAt").compareTo(b.optString("remindAt")));
        ex.ok(new JSONObject().put("items", new JSONArray(mine.subList(0, Math.min(limit, mine.size())))));
    }

    private void updateReminder(BackendServer.Exchange ex) throws Exception {
        JSONObject item = ownReminder(ex);
        String status = ex.json().optString("status").trim();
        if (status.isEmpty()) throw new BackendServer.HttpError(400, "缺少状态");
        item.put("status", status).put("updatedAt", BackendServer.now());
        ex.ok(new JSONObject().put("item", item));
    }

    private void deleteReminder(BackendServer.Exchange ex) throws Exception {
        reminders.remove(ownReminder(ex).getString("id"));
        ex.ok(new JSONObject());
    }

    private JSONObject ownReminder(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        JSONObject item = reminders.get(ex.var("id"));
        if (item == null || !item.getString("userId").equals(user)) throw new BackendServer.HttpError(404, "提醒不存在");
        return item;
    }

    // ---- realtime stream ----

    /** Holds the request open and writes each event as `event: im` with one line of JSON; `:` lines keep it alive. */
    private void stream(BackendServer.Exchange ex) throws Exception {
        String user = ex.requireUser();
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        List<BlockingQueue<String>> mine = streams.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
        mine.add(queue);
        try {
            ex.http.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            ex.http.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.http.sendResponseHeaders(200, 0);
            java.io.OutputStream out = ex.http.getResponseBody();
            out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                String event = queue.poll(15, TimeUnit.SECONDS);
                String chunk = event == null ? ": keep-alive\n\n" : "event: im\ndata: " + event + "\n\n";
                out.write(chunk.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (java.io.IOException closed) {
            // The client went away.
        } finally {
            mine.remove(queue);
        }
    }

    private void publish(String user, String type, JSONObject payload) throws Exception {
        String line = new JSONObject().put("type", type).put("payload", payload).toString();
        for (BlockingQueue<String> queue : streams.getOrDefault(user, List.of())) queue.offer(line);
    }

    // ---- helpers ----

    private Conversation member(String conversationId, String user) {
        Conversation c = conversationId == null ? null : conversations.get(conversationId.trim());
        if (c == null) throw new BackendServer.HttpError(404, "会话不存在");
        if (!c.members.contains(user)) throw new BackendServer.HttpError(403, "不是该会话成员");
        return c;
    }

    private static String fileUrl(BackendServer.Exchange ex, Media media) {
        String host = ex.header("Host");
        return "http://" + (host == null ? "127.0.0.1:" + BackendServer.DEFAULT_PORT : host) + "/api/im/media/file/" + media.id;
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8).trim();
    }

    private static long parseLong(String value) {
        try {
            return value == null || value.isBlank() ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
