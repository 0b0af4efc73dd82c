// STAND-IN (part of the backend stand-in, see BackendServer): the assistant's editable files, the
// contract-review guidance rules and reviews, and the training assistant (uploads, knowledge base,
// text draft, text and URL histories, test chat). Everything lives in memory per user. A URL is
// stored with its host as title and is never fetched; the test chat answers with the stored
// sentences that share words with the question; a review lists the document's paragraphs that carry
// a risk term, seen from the chosen stance.
package com.rennetro.stub;

import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds its routes to the given server through register, which builds one instance so that every
 * handler shares the same blobs map, per-user stores and clock. Each handler finds the caller's
 * Store through requireUser and holds that Store's lock while it reads or changes the Store's
 * lists or draft. Uploaded bytes are kept apart in blobs, under an id from server.newId, and are
 * reached either with a check that the stored owner is the caller or through an item in the
 * caller's own Store. Records take their times from now, which rises by at least one millisecond
 * per call, and lists are returned sorted on those time strings in descending order.
 */
final class AssistantEndpoints {
    private static final Set<String> TEXT_EXTS = Set.of("txt", "md", "csv", "json", "html", "htm");

    /** Bytes served by /api/newfiles/{id}: documents by docId, training uploads by ossKey. */
    private static final class Blob {
        final String owner;
        final String name;
        final byte[] data;

        Blob(String owner, String name, byte[] data) {
            this.owner = owner;
            this.name = name;
            this.data = data;
        }
    }

    private static final class Store {
        final List<JSONObject> files = new ArrayList<>();
        final List<JSONObject> guidances = new ArrayList<>();
        final List<JSONObject> reviews = new ArrayList<>();
        final List<JSONObject> knowledge = new ArrayList<>();
        String draft;
    }

    private final BackendServer server;
    private final Map<String, Blob> blobs = new ConcurrentHashMap<>();
    private final Map<String, Store> stores = new ConcurrentHashMap<>();
    private final AtomicLong clock = new AtomicLong();

    private AssistantEndpoints(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        AssistantEndpoints a = new AssistantEndpoints(server);
        a.registerFiles();
        a.registerGuidance();
        a.registerReview();
        a.registerTraining();
    }

    private void registerFiles() {
        server.route("GET", "/api/my/files", ex -> {
            Store s = store(ex);
            synchronized (s) {
                ex.ok(new JSONObject().put("files", newestFirst(s.files, "updatedAt")));
            }
        });
        server.route("POST", "/api/my/upload", ex -> {
            String user = ex.requireUser();
            Map<String, byte[]> parts = ex.multipart();
            String name = fileName(parts);
            String id = server.newId("doc");
            blobs.put(id, new Blob(user, name, parts.get("file")));
            String now = now();
            String url = host(ex) + "/api/newfiles/" + id;
            JSONObject file = new JSONObject().put("id", id).put("name", name).put("ext", ext(name))
                .put("sizeBytes", parts.get("file").length).put("createdAt", now).put("updatedAt", now)
                .put("originalStorageKey", id).put("fileUrl", url);
            Store s = store(ex);
            synchronized (s) {
                s.files.add(file);
            }
            ex.ok(new JSONObject().put("docId", id).put("name", name).put("ext", file.get("ext"))
                .put("sizeBytes", file.get("sizeBytes")).put("url", url));
        });
        server.route("GET", "/api/newfiles/{docId}", ex -> {
            Blob blob = blobs.get(ex.var("docId"));
            if (blob == null || !blob.owner.equals(ex.requireUser())) throw new BackendServer.HttpError(404, "文件不存在");
            sendFile(ex, blob);
        });
        server.route("GET", "/api/database/editor", ex -> {
            JSONObject file = document(ex, ex.query("kind"), ex.query("id"));
            ex.send(new JSONObject().put("success", true).put("doc_id", file.get("id")).put("name", file.get("name"))
                .put("ext", file.get("ext")).put("url", file.get("fileUrl")).put("fileUrl", file.get("fileUrl"))
                .put("key", file.get("originalStorageKey")));
        });
        server.route("GET", "/api/database/download-item", ex -> {
            // Model-chat attachments are kept by the model stand-in.
            if ("chat-file".equals(ex.query("kind"))) {
                ModelEndpoints.downloadItem(ex);
                return;
            }
            JSONObject file = document(ex, ex.query("kind"), ex.query("id"));
            ex.send(new JSONObject().put("success", true).put("url", file.get("fileUrl")).put("name", file.get("name")));
        });
        server.route("POST", "/api/database/rename", ex -> {
            JSONObject body = ex.json();
            String newName = body.optString("newName").trim();
            if (newName.isEmpty()) throw new BackendServer.HttpError(400, "名称不能为空");
            JSONObject file = document(ex, body.optString("kind"), body.optString("id"));
            synchronized (store(ex)) {
                file.put("name", newName).put("updatedAt", now());
            }
            ex.send(new JSONObject().put("success", true));
        });
        server.route("POST", "/api/database/delete", ex -> {
            JSONObject body = ex.json();
            JSONObject file = document(ex, body.optString("kind"), body.optString("id"));
            Store s = store(ex);
            synchronized (s) {
                s.files.remove(file);
            }
            blobs.remove(file.getString("id"));
            ex.send(new JSONObject().put("success", true));
        });
    }

    private void registerGuidance() {
        server.route("GET", "/api/review/guidance", ex -> {
            Store s = store(ex);
            synchronized (s) {
                ex.ok(new JSONObject().put("guidances", newestFirst(s.guidances, "updatedAt")));
            }
        });
        server.route("POST", "/api/review/guidance", ex -> {
            String content = guidanceContent(ex);
            String now = now();
            JSONObject rule = new JSONObject().put("id", server.newId("g")).put("createdAt", now);
            Store s = store(ex);
            synchronized (s) {
                s.guidances.add(setGuidance(rule, content, now));
            }
            ex.ok(new JSONObject().put("guidance", rule));
        });
        server.route("PATCH", "/api/review/guidance/{id}", ex -> {
            String content = guidanceContent(ex);
            Store s = store(ex);
            synchronized (s) {
                JSONObject rule = find(s.guidances, ex.var("id"), "审查规则不存在");
                ex.ok(new JSONObject().put("guidance", setGuidance(rule, content, now())));
            }
        });
        server.route("DELETE", "/api/review/guidance/{id}", ex -> {
            Store s = store(ex);
            synchronized (s) {
                s.guidances.remove(find(s.guidances, ex.var("id"), "审查规则不存在"));
            }
            ex.ok(new JSONObject());
        });
    }

    /**
     * Contract reviews, asked for by the editor page through the app's bridge. The stand-in reviewer
     * reads the document's paragraphs and lists those that carry a risk term, with whose side the
     * clause binds as seen from the chosen stance, the user's instruction and the saved rules applied.
     */
    private void registerReview() {
        server.route("POST", "/api/review/start", ex -> {
            String user = ex.requireUser();
            JSONObject body = ex.json();
            Blob blob = blobs.get(body.optString("docId"));
            if (blob == null || !blob.owner.equals(user)) throw new BackendServer.HttpError(404, "文件不存在");
            String stance = body.optString("stance", "default");
            Store s = store(ex);
            List<String> rules = new ArrayList<>();
            synchronized (s) {
                if (body.optBoolean("useGeneralGuidance")) for (JSONObject g : s.guidances) rules.add(g.optString("preview"));
            }
            String html = reviewHtml(documentText(blob), stance, body.optString("instruction").trim(), rules);
            JSONObject review = new JSONObject().put("id", server.newId("review")).put("docId", body.optString("docId"))
                .put("fileName", body.optString("fileName", blob.name)).put("stance", stance)
                .put("instruction", body.optString("instruction")).put("useGeneralGuidance", body.optBoolean("useGeneralGuidance"))
                .put("status", "done").put("createdAt", now()).put("resultHtml", html);
            synchronized (s) {
                s.reviews.add(review);
            }
            ex.ok(new JSONObject().put("review", review));
        });
        server.route("GET", "/api/review/records", ex -> {
            Store s = store(ex);
            synchronized (s) {
                ex.ok(new JSONObject().put("records", newestFirst(s.reviews, "createdAt")));
            }
        });
    }

    private static final String[] RISK_TERMS = {"违约", "赔偿", "解除", "付款", "支付", "期限", "责任", "保密", "争议", "罚"};

    private static String reviewHtml(String text, String stance, String instruction, List<String> rules) {
        String own = "party_a".equals(stance) ? "甲方" : "party_b".equals(stance) ? "乙方" : null;
        String other = "party_a".equals(stance) ? "乙方" : "party_b".equals(stance) ? "甲方" : null;
        StringBuilder out = new StringBuilder("<h3>审查立场：").append(stanceLabel(stance)).append("</h3>");
        if (!instruction.isEmpty()) out.append("<p>审查要求：").append(escape(instruction)).append("</p>");
        for (String rule : rules) out.append("<p>已应用规则：").append(escape(rule)).append("</p>");
        int flagged = 0;
        StringBuilder items = new StringBuilder();
        for (String paragraph : text.split("\\n+")) {
            String p = paragraph.trim();
            String term = null;
            for (String t : RISK_TERMS) if (term == null && p.contains(t)) term = t;
            if (term == null) continue;
            flagged++;
            String side = own == null ? "请双方核对权责是否对等"
                : p.contains(own) && !p.contains(other) ? "此条约束" + own + "，请重点核对" : p.contains(other) ? "此条约束" + other + "，可据此主张权利" : "未写明责任方，建议明确";
            items.append("<li><b>").append(term).append("</b>：").append(escape(p)).append("<br/>").append(side).append("</li>");
        }
        out.append("<p>共 ").append(text.isBlank() ? 0 : text.split("\\n+").length).append(" 段，发现 ").append(flagged).append(" 处需关注的条款。</p>");
        if (flagged > 0) out.append("<ol>").append(items).append("</ol>");
        return out.toString();
    }

    private static String stanceLabel(String stance) {
        switch (stance) {
            case "party_a": return "甲方";
            case "party_b": return "乙方";
            case "neutral": return "中立";
            default: return "默认";
        }
    }

    /** The text of a plain-text or .docx document; other formats give no text. */
    private static String documentText(Blob blob) throws Exception {
        String ext = ext(blob.name);
        if (TEXT_EXTS.contains(ext)) return new String(blob.data, StandardCharsets.UTF_8);
        if (!"docx".equals(ext)) return "";
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(blob.data))) {
            for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().equals("word/document.xml")) {
                    String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                    return plainText(xml.replace("</w:p>", "<br/>"));
                }
            }
        }
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void registerTraining() {
        server.route("POST", "/api/user-law/upload", ex -> {
            String user = ex.requireUser();
            Map<String, byte[]> parts = ex.multipart();
            String name = fileName(parts);
            String key = server.newId("law");
            blobs.put(key, new Blob(user, name, parts.get("file")));
            ex.ok(new JSONObject().put("fileName", name).put("ext", ext(name)).put("fileSize", parts.get("file").length)
                .put("ossKey", key).put("ossFileUrl", host(ex) + "/api/newfiles/" + key));
        });
        server.route("POST", "/api/user-law/ingest", ex -> {
            JSONObject body = ex.json();
            String key = body.optString("ossKey");
            Blob blob = blobs.get(key);
            if (blob == null || !blob.owner.equals(ex.requireUser())) throw new BackendServer.HttpError(400, "文件不存在或已过期");
            String name = body.optString("fileName").trim();
            if (name.isEmpty()) name = blob.name;
            String ext = body.optString("ext").trim().isEmpty() ? ext(name) : body.optString("ext").trim().toLowerCase();
            String text = "";
            if (TEXT_EXTS.contains(ext)) {
                text = new String(blob.data, StandardCharsets.UTF_8);
                if (ext.startsWith("htm")) text = plainText(text);
            }
            JSONObject item = addKnowledge(ex, "file", name, text)
                .put("fileExt", ext).put("fileSize", blob.data.length).put("ossKey", key).put("fileUrl", body.optString("ossFileUrl"));
            ex.send(new JSONObject().put("success", true).put("id", item.get("id")));
        });
        server.route("GET", "/api/user-law/files", ex -> {
            JSONArray files = new JSONArray();
            for (JSONObject item : knowledge(ex, "file")) {
                files.put(new JSONObject().put("id", item.get("id")).put("name", item.get("name"))
                    .put("ext", item.get("fileExt")).put("sizeBytes", item.get("fileSize")).put("status", item.get("status"))
                    .put("createdAt", item.get("createdAt")).put("fileUrl", item.get("fileUrl")));
            }
            ex.ok(new JSONObject().put("files", files));
        });
        server.route("DELETE", "/api/user-law/files", ex -> {
            JSONObject item = removeKnowledge(ex, ex.query("id"), "file");
            blobs.remove(item.optString("ossKey"));
            ex.ok(new JSONObject());
        });
        server.route("GET", "/api/user-law/download", ex -> {
            Store s = store(ex);
            JSONObject item;
            synchronized (s) {
                item = s.knowledge.stream().filter(k -> k.optString("id").equals(ex.query("id"))).findFirst().orElse(null);
            }
            Blob blob = item == null ? null : blobs.get(item.optString("ossKey"));
            // The app shows a failed download's body as it is, so the reason goes out as plain text.
            if (blob == null) {
                ex.send(404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
                return;
            }
            sendFile(ex, new Blob(blob.owner, item.optString("name"), blob.data));
        });
        server.route("POST", "/api/user-law/ingest-text", ex -> {
            JSONObject body = ex.json();
            String text = body.optString("text").trim();
            if (text.isEmpty()) throw new BackendServer.HttpError(400, "文本内容不能为空");
            JSONObject item = addKnowledge(ex, "text", body.optString("title").trim(), text);
            ex.send(new JSONObject().put("success", true).put("id", item.get("id")));
        });
        server.route("GET", "/api/user-law/text-history", ex -> {
            JSONArray items = new JSONArray();
            for (JSONObject item : knowledge(ex, "text")) {
                if (items.length() >= ex.queryInt("take", Integer.MAX_VALUE)) break;
                items.put(new JSONObject().put("id", item.get("id")).put("title", item.get("name"))
                    .put("rawText", item.get("plainText")).put("createdAt", item.get("createdAt")));
            }
            ex.ok(new JSONObject().put("items", items));
        });
        server.route("DELETE", "/api/user-law/text-history/{id}", ex -> {
            removeKnowledge(ex, ex.var("id"), "text");
            ex.send(new JSONObject().put("success", true));
        });
        server.route("POST", "/api/user-law/ingest-url", ex -> {
            String url = ex.json().optString("url").trim();
            URI uri;
            try {
                uri = new URI(url);
            } catch (Exception e) {
                uri = null;
            }
            if (uri == null || uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                throw new BackendServer.HttpError(400, "链接格式不正确");
            }
            addKnowledge(ex, "url", uri.getHost(), "").put("sourceUrl", url);
            ex.send(new JSONObject().put("success", true));
        });
        server.route("GET", "/api/user-law/url-history", ex -> {
            JSONArray items = new JSONArray();
            for (JSONObject item : knowledge(ex, "url")) {
                items.put(new JSONObject().put("id", item.get("id")).put("url", item.get("sourceUrl"))
                    .put("title", item.get("name")).put("status", item.get("status")).put("createdAt", item.get("createdAt")));
            }
            ex.ok(new JSONObject().put("items", items));
        });
        server.route("DELETE", "/api/user-law/url-history/{id}", ex -> {
            removeKnowledge(ex, ex.var("id"), "url");
            ex.ok(new JSONObject());
        });
        server.route("GET", "/api/user-law/knowledge", ex -> {
            JSONArray items = new JSONArray();
            for (JSONObject item : knowledge(ex, null)) items.put(item);
            ex.ok(new JSONObject().put("items", items));
        });
        server.route("GET", "/api/user-law/knowledge/{id}", ex -> {
            Store s = store(ex);
            synchronized (s) {
                ex.ok(new JSONObject().put("item", find(s.knowledge, ex.var("id"), "知识不存在")));
            }
        });
        server.route("PATCH", "/api/user-law/knowledge/{id}", ex -> {
            JSONObject body = ex.json();
            Store s = store(ex);
            synchronized (s) {
                JSONObject item = find(s.knowledge, ex.var("id"), "知识不存在");
                if (body.has("title")) {
                    String title = body.optString("title").trim();
                    if (title.isEmpty()) throw new BackendServer.HttpError(400, "名称不能为空");
                    item.put("name", title);
                }
                if (body.has("htmlContent")) {
                    String html = body.optString("htmlContent");
                    String text = plainText(html);
                    item.put("htmlContent", html).put("plainText", text).put("contentLength", text.length());
                }
                ex.send(new JSONObject().put("success", true).put("item", item.put("updatedAt", now())));
            }
        });
        server.route("DELETE", "/api/user-law/knowledge/{id}", ex -> {
            JSONObject item = removeKnowledge(ex, ex.var("id"), null);
            blobs.remove(item.optString("ossKey"));
            ex.ok(new JSONObject());
        });
        server.route("GET", "/api/trainer/text/draft", ex -> draft(ex, store(ex)));
        server.route("POST", "/api/trainer/text/draft", ex -> {
            Store s = store(ex);
            String text = ex.json().optString("text");
            synchronized (s) {
                s.draft = text.isBlank() ? null : text;
            }
            draft(ex, s);
        });
        server.route("DELETE", "/api/trainer/text/draft", ex -> {
            Store s = store(ex);
            synchronized (s) {
                s.draft = null;
            }
            draft(ex, s);
        });
        server.route("POST", "/api/user-law/test-chat", this::testChat);
    }

    /**
     * Streams, as plain text, every stored sentence that shares a word (or, in Chinese, two
     * neighbouring characters) with the last user question, then a metadata line with the number of
     * knowledge items they came from.
     */
    private void testChat(BackendServer.Exchange ex) throws Exception {
        Store s = store(ex);
        JSONArray messages = ex.json().optJSONArray("messages");
        String question = "";
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m != null && "user".equals(m.optString("role"))) question = m.optString("content").trim();
        }
        // The app shows a failed answer's body as it is, so the reason goes out as plain text.
        if (question.isEmpty()) {
            ex.send(400, "text/plain; charset=utf-8", "问题不能为空".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Set<String> terms = terms(question);
        List<String> lines = new ArrayList<>();
        Set<String> sources = new LinkedHashSet<>();
        synchronized (s) {
            for (JSONObject item : s.knowledge) {
                for (String sentence : item.optString("plainText").split("[。！？!?；;\\n]+")) {
                    String lower = sentence.trim().toLowerCase();
                    if (lower.isEmpty() || terms.stream().noneMatch(lower::contains)) continue;
                    String title = item.optString("name").isBlank() ? "未命名" : item.optString("name");
                    lines.add("- " + sentence.trim() + "（来源：" + title + "）\n");
                    sources.add(item.optString("id"));
                }
            }
        }
        ex.http.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.http.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.http.getResponseBody()) {
            write(out, lines.isEmpty() ? "知识库中没有找到与“" + question + "”相关的内容。" : "根据知识库中的内容：\n");
            for (String line : lines) write(out, line);
            write(out, "__METADATA__:" + new JSONObject().put("sourcesCount", sources.size()) + "\n");
        }
    }

    private static void write(OutputStream out, String text) throws Exception {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static Set<String> terms(String question) {
        Set<String> terms = new LinkedHashSet<>();
        for (String word : question.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (word.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
                for (int i = 0; i + 2 <= word.length(); i++) terms.add(word.substring(i, i + 2));
            } else if (word.length() >= 2) {
                terms.add(word);
            }
        }
        return terms;
    }

    private void draft(BackendServer.Exchange ex, Store s) throws Exception {
        synchronized (s) {
            ex.ok(new JSONObject().put("exists", s.draft != null).put("text", s.draft == null ? "" : s.draft));
        }
    }

    private JSONObject addKnowledge(BackendServer.Exchange ex, String source, String name, String text) throws Exception {
        String now = now();
        JSONObject item = new JSONObject().put("id", server.newId("k")).put("name", name).put("source", source)
            .put("status", "success").put("processStatus", "success").put("plainText", text)
            .put("contentLength", text.length()).put("createdAt", now).put("updatedAt", now);
        Store s = store(ex);
        synchronized (s) {
            s.knowledge.add(item);
        }
        return item;
    }

    /** The user's knowledge items of one source (all when null), newest first. */
    private List<JSONObject> knowledge(BackendServer.Exchange ex, String source) throws Exception {
        Store s = store(ex);
        List<JSONObject> items = new ArrayList<>();
        synchronized (s) {
            for (JSONObject item : s.knowledge) if (source == null || source.equals(item.optString("source"))) items.add(item);
        }
        items.sort(Comparator.comparing((JSONObject o) -> o.optString("createdAt")).reversed());
        return items;
    }

    private JSONObject removeKnowledge(BackendServer.Exchange ex, String id, String source) throws Exception {
        Store s = store(ex);
        synchronized (s) {
            JSONObject item = find(s.knowledge, id, "知识不存在");
            if (source != null && !source.equals(item.optString("source"))) throw new BackendServer.HttpError(404, "知识不存在");
            s.knowledge.remove(item);
            return item;
        }
    }

    private JSONObject document(BackendServer.Exchange ex, String kind, String id) throws Exception {
        if (!"document".equals(kind)) throw new BackendServer.HttpError(400, "不支持的类型：" + kind);
        Store s = store(ex);
        synchronized (s) {
            return find(s.files, id, "文件不存在");
        }
    }

    private String guidanceContent(BackendServer.Exchange ex) throws Exception {
        String content = ex.json().optString("content").trim();
        if (content.isEmpty()) throw new BackendServer.HttpError(400, "请先输入审查规则");
        return content;
    }

    private static JSONObject setGuidance(JSONObject rule, String content, String now) throws Exception {
        String firstLine = content.split("\n", 2)[0].trim();
        String preview = firstLine.length() > 60 ? firstLine.substring(0, 60) + "…" : firstLine;
        return rule.put("content", content).put("preview", preview).put("updatedAt", now);
    }

    private Store store(BackendServer.Exchange ex) throws Exception {
        return stores.computeIfAbsent(ex.requireUser(), k -> new Store());
    }

    private static JSONObject find(List<JSONObject> list, String id, String missing) {
        for (JSONObject o : list) if (o.optString("id").equals(id)) return o;
        throw new BackendServer.HttpError(404, missing);
    }

    private static JSONArray newestFirst(List<JSONObject> list, String field) {
        List<JSONObject> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing((JSONObject o) -> o.optString(field)).reversed());
        return new JSONArray(sorted);
    }

    private static String fileName(Map<String, byte[]> parts) {
        if (parts.get("file") == null) throw new BackendServer.HttpError(400, "缺少文件");
        byte[] name = parts.get("file.filename");
        String text = name == null ? "" : new String(name, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? "未命名文件" : text;
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private static String plainText(String html) {
        return html.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n").replaceAll("<[^>]*>", "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }

    private static String host(BackendServer.Exchange ex) {
        return "http://" + ex.header("Host");
    }

    private static void sendFile(BackendServer.Exchange ex, Blob blob) throws Exception {
        String encoded = URLEncoder.encode(blob.name, StandardCharsets.UTF_8).replace("+", "%20");
        ex.http.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + encoded);
        ex.send(200, "application/octet-stream", blob.data);
    }

    /** Times strictly increase, so "newest first" holds even within one millisecond. */
    private String now() {
        long t = clock.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
        return BackendServer.time(Instant.ofEpochMilli(t));
    }
}
