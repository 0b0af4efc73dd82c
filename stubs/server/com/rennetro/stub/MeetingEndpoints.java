// STAND-IN (part of the backend stand-in, see BackendServer): meetings (history, notes, recordings,
// transcript, minutes, tasks) and the task list across meetings with personal tasks, kept in memory
// per user. Speech-to-text and the minutes and task generators are plain stand-ins: one transcript
// segment per uploaded recording (its length read from the MP4 or WAV header), minutes and tasks
// built from the transcript text they are given.
package com.rennetro.stub;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

final class MeetingEndpoints {
    private static final String[] TASK_FIELDS = {"title", "assigneeName", "assigneeRole", "dueAt", "status"};

    /** One meeting of one user; it is created when the client first writes to its id. */
    private static final class Meeting {
        final String id;
        final String createdAt = BackendServer.now();
        String title = "";
        String mode = "";
        JSONObject note;
        JSONObject recording;
        JSONObject minute;
        /** Uploaded files: url, fileName, size, mimeType, durationMs (-1 when unknown). */
        final List<JSONObject> uploads = new ArrayList<>();
        final List<JSONObject> segments = new ArrayList<>();
        final List<JSONObject> tasks = new ArrayList<>();

        Meeting(String id) {
            this.id = id;
        }

        JSONObject item() throws Exception {
            return new JSONObject().put("meetingId", id).put("title", title).put("createdAt", createdAt).put("mode", mode);
        }
    }

    private final BackendServer server;
    /** user id to its meetings, oldest first. */
    private final Map<String, List<Meeting>> meetings = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> personalTasks = new ConcurrentHashMap<>();
    /** Uploaded recordings by file id: bytes and mime type. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();

    private MeetingEndpoints(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        MeetingEndpoints m = new MeetingEndpoints(server);
        m.on("GET", "/api/meetings/history", m::history);
        m.on("PATCH", "/api/meetings/history/{meetingId}", ex -> {
            Meeting meeting = m.existing(ex, ex.var("meetingId"));
            String title = ex.json().optString("title").trim();
            if (title.isEmpty()) throw new BackendServer.HttpError(400, "标题不能为空");
            meeting.title = title;
            if (meeting.note != null) meeting.note.put("title", title);
            ex.ok(new JSONObject().put("data", meeting.item()));
        });
        m.on("DELETE", "/api/meetings/history/{meetingId}", ex -> {
            m.mine(ex).remove(m.existing(ex, ex.var("meetingId")));
            ex.ok(new JSONObject());
        });
        m.on("POST", "/api/meetings/notes/get", ex -> {
            Meeting meeting = m.find(ex, ex.json().optString("meetingId"));
            ex.ok(new JSONObject().put("data", meeting == null ? null : meeting.note));
        });
        m.on("POST", "/api/meetings/notes/upsert", m::upsertNote);
        m.on("POST", "/api/meetings/recording/upload", m::upload);
        m.on("GET", "/api/meetings/recording/file/{fileId}", ex -> {
            byte[] bytes = m.files.get(ex.var("fileId"));
            if (bytes == null) throw new BackendServer.HttpError(404, "文件不存在");
            ex.send(200, m.fileTypes.get(ex.var("fileId")), bytes);
        });
        m.on("POST", "/api/meetings/recording/save", m::saveRecording);
        m.on("POST", "/api/meetings/recording/get", ex -> {
            Meeting meeting = m.find(ex, ex.json().optString("meetingId"));
            JSONObject recording = meeting == null ? null : meeting.recording;
            if (recording != null) recording.put("title", meeting.title);
            ex.ok(new JSONObject().put("data", recording));
        });
        m.on("POST", "/api/meetings/recording/sign", ex -> {
            Meeting meeting = m.find(ex, ex.json().optString("meetingId"));
            if (meeting == null || meeting.recording == null) throw new BackendServer.HttpError(404, "暂无录音");
            long expires = Instant.now().getEpochSecond() + 3600;
            ex.ok(new JSONObject().put("url", meeting.recording.getString("url") + "?expires=" + expires));
        });
        m.on("POST", "/api/meetings/transcribe", m::transcribe);
        m.on("POST", "/api/meetings/transcribe/save", m::saveTranscript);
        m.on("GET", "/api/meetings/transcribe/get", ex -> {
            Meeting meeting = m.find(ex, ex.query("meetingId"));
            JSONArray segments = new JSONArray(meeting == null ? List.of() : meeting.segments);
            ex.ok(new JSONObject().put("transcript", new JSONObject().put("segments", segments)));
        });
        m.on("PATCH", "/api/meetings/transcribe/speaker", ex -> {
            JSONObject body = ex.json();
            Meeting meeting = m.existing(ex, body.optString("meetingId"));
            String name = body.optString("name").trim();
            if (name.isEmpty()) throw new BackendServer.HttpError(400, "名称不能为空");
            int updated = 0;
            for (JSONObject s : meeting.segments) {
                if (s.optString("speakerKey").equals(body.optString("speakerKey"))) {
                    s.put("speakerName", name);
                    updated++;
                }
            }
            ex.ok(new JSONObject().put("updatedSegments", updated));
        });
        m.on("PATCH", "/api/meetings/transcribe/segment", ex -> {
            JSONObject body = ex.json();
            m.byId(m.existing(ex, body.optString("meetingId")).segments, "externalId", body.optString("externalId"), "片段不存在")
                .put("text", body.optString("text"));
            ex.ok(new JSONObject());
        });
        m.on("DELETE", "/api/meetings/transcribe/segment", ex -> {
            JSONObject body = ex.json();
            List<JSONObject> segments = m.existing(ex, body.optString("meetingId")).segments;
            segments.remove(m.byId(segments, "externalId", body.optString("externalId"), "片段不存在"));
            ex.ok(new JSONObject());
        });
        m.on("POST", "/api/meetings/minutes/generate", m::generateMinutes);
        m.on("POST", "/api/meetings/minutes/save", ex -> {
            JSONObject body = ex.json();
            Meeting meeting = m.meeting(ex, body.optString("meetingId"));
            meeting.minute = new JSONObject().put("id", "minute-" + meeting.id).put("meetingId", meeting.id)
                .put("minutesMarkdown", body.optString("minutesMarkdown")).put("modelName", "stand-in");
            ex.ok(new JSONObject());
        });
        m.on("GET", "/api/meetings/minutes/get", ex -> {
            Meeting meeting = m.find(ex, ex.query("meetingId"));
            ex.ok(new JSONObject().put("minute", meeting == null ? null : meeting.minute));
        });
        m.on("POST", "/api/meetings/tasks/generate", m::generateTasks);
        m.on("POST", "/api/meetings/tasks/save", m::saveTasks);
        m.on("GET", "/api/meetings/tasks/list", ex -> {
            Meeting meeting = m.find(ex, ex.query("meetingId"));
            JSONArray tasks = new JSONArray(meeting == null ? List.of() : meeting.tasks);
            ex.ok(new JSONObject().put("data", new JSONObject().put("tasks", tasks)));
        });
        m.on("POST", "/api/meetings/tasks/create", ex -> {
            JSONObject body = ex.json();
            Meeting meeting = m.meeting(ex, body.optString("meetingId"));
            JSONObject task = m.newTask(body).put("meetingId", meeting.id);
            meeting.tasks.add(task);
            ex.ok(new JSONObject().put("data", task));
        });
        m.on("PATCH", "/api/meetings/tasks/update", ex -> {
            JSONObject body = ex.json();
            JSONObject task = m.byId(m.existing(ex, body.optString("meetingId")).tasks, "id", body.optString("taskId"), "任务不存在");
            ex.ok(new JSONObject().put("data", copyTaskFields(body, task)));
        });
        m.on("DELETE", "/api/meetings/tasks/delete", ex -> {
            JSONObject body = ex.json();
            List<JSONObject> tasks = m.existing(ex, body.optString("meetingId")).tasks;
            tasks.remove(m.byId(tasks, "id", body.optString("taskId"), "任务不存在"));
            ex.ok(new JSONObject());
        });
        m.on("GET", "/api/tasks/all", m::allTasks);
        m.on("POST", "/api/tasks/personal/create", ex -> {
            JSONObject task = m.newTask(ex.json()).put("scope", "personal");
            m.personalTasks.computeIfAbsent(ex.requireUser(), k -> new ArrayList<>()).add(task);
            ex.ok(new JSONObject().put("data", new JSONObject().put("task", task)));
        });
        m.on("PATCH", "/api/tasks/personal/update", ex -> {
            JSONObject body = ex.json();
            JSONObject task = m.byId(m.personal(ex), "id", body.optString("taskId"), "任务不存在");
            ex.ok(new JSONObject().put("data", new JSONObject().put("task", copyTaskFields(body, task))));
        });
        m.on("DELETE", "/api/tasks/personal/delete", ex -> {
            List<JSONObject> tasks = m.personal(ex);
            tasks.remove(m.byId(tasks, "id", ex.json().optString("taskId"), "任务不存在"));
            ex.ok(new JSONObject());
        });
    }

    /** Every handler runs under one lock: the state is a handful of plain lists. */
    private void on(String method, String pattern, BackendServer.Handler handler) {
        server.route(method, pattern, ex -> {
            synchronized (this) {
                handler.handle(ex);
            }
        });
    }

    private List<Meeting> mine(BackendServer.Exchange ex) throws Exception {
        return meetings.computeIfAbsent(ex.requireUser(), k -> new ArrayList<>());
    }

    private List<JSONObject> personal(BackendServer.Exchange ex) throws Exception {
        return personalTasks.computeIfAbsent(ex.requireUser(), k -> new ArrayList<>());
    }

    private Meeting find(BackendServer.Exchange ex, String meetingId) throws Exception {
        for (Meeting m : mine(ex)) if (m.id.equals(meetingId)) return m;
        return null;
    }

    private Meeting existing(BackendServer.Exchange ex, String meetingId) throws Exception {
        Meeting m = find(ex, meetingId);
        if (m == null) throw new BackendServer.HttpError(404, "会议不存在");
        return m;
    }

    /** The meeting the client names, created on first use. */
    private Meeting meeting(BackendServer.Exchange ex, String meetingId) throws Exception {
        if (meetingId == null || meetingId.isBlank()) throw new BackendServer.HttpError(400, "缺少 meetingId");
        Meeting m = find(ex, meetingId);
        if (m == null) {
            m = new Meeting(meetingId);
            mine(ex).add(m);
        }
        return m;
    }

    private JSONObject byId(List<JSONObject> list, String key, String id, String missing) {
        for (JSONObject item : list) if (item.optString(key).equals(id)) return item;
        throw new BackendServer.HttpError(404, missing);
    }

    private void history(BackendServer.Exchange ex) throws Exception {
        List<Meeting> newestFirst = new ArrayList<>(mine(ex));
        java.util.Collections.reverse(newestFirst);
        int start = 0;
        String cursor = ex.query("cursor");
        for (int i = 0; cursor != null && i < newestFirst.size(); i++) {
            if (newestFirst.get(i).id.equals(cursor)) start = i + 1;
        }
        int end = Math.min(newestFirst.size(), start + ex.queryInt("take", 20));
        JSONArray data = new JSONArray();
        for (Meeting m : newestFirst.subList(start, end)) data.put(m.item());
        boolean hasMore = end < newestFirst.size();
        ex.ok(new JSONObject().put("data", data).put("hasMore", hasMore)
            .put("nextCursor", hasMore ? newestFirst.get(end - 1).id : null));
    }

    private void upsertNote(BackendServer.Exchange ex) throws Exception {
        JSONObject body = ex.json();
        Meeting m = meeting(ex, body.optString("meetingId"));
        String now = BackendServer.now();
        if (m.note == null) {
            m.note = new JSONObject().put("id", server.newId("note-")).put("meetingId", m.id).put("status", "saved").put("createdAt", now);
        }
        String html = body.optString("contentHtml");
        String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n").replaceAll("<[^>]*>", "").trim();
        String title = body.optString("title").trim();
        if (!title.isEmpty()) m.title = title;
        m.note.put("title", m.title).put("contentHtml", html).put("contentText", text).put("updatedAt", now);
        ex.ok(new JSONObject().put("data", m.note));
    }

    private void upload(BackendServer.Exchange ex) throws Exception {
        Map<String, byte[]> parts = ex.multipart();
        byte[] bytes = parts.get("file");
        if (bytes == null || bytes.length == 0) throw new BackendServer.HttpError(400, "缺少文件");
        Meeting m = meeting(ex, new String(parts.getOrDefault("meetingId", new byte[0]), StandardCharsets.UTF_8).trim());
        String fileId = UUID.randomUUID().toString();
        String mimeType = mimeOf(parts);
        files.put(fileId, bytes);
        fileTypes.put(fileId, mimeType);
        String url = "http://" + ex.header("Host") + "/api/meetings/recording/file/" + fileId;
        String fileName = new String(parts.getOrDefault("file.filename", fileId.getBytes()), StandardCharsets.UTF_8);
        m.uploads.add(new JSONObject().put("url", url).put("fileName", fileName).put("size", bytes.length)
            .put("mimeType", mimeType).put("durationMs", durationMs(bytes)));
        ex.ok(new JSONObject().put("url", url).put("size", bytes.length).put("mimeType", mimeType));
    }

    /** The multipart reader keeps no part headers: the type is told by the file name's extension. */
    private static String mimeOf(Map<String, byte[]> parts) {
        String name = new String(parts.getOrDefault("file.filename", new byte[0]), StandardCharsets.UTF_8).toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "m4a": case "mp4": case "aac": return "audio/mp4";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    private void saveRecording(BackendServer.Exchange ex) throws Exception {
        JSONObject body = ex.json();
        Meeting m = meeting(ex, body.optString("meetingId"));
        JSONObject upload = byId(m.uploads, "url", body.optString("url"), "录音文件不存在");
        if (upload.getLong("durationMs") < 0 && body.optInt("duration") > 0) upload.put("durationMs", body.optInt("duration") * 1000L);
        long durationMs = upload.getLong("durationMs");
        String now = BackendServer.now();
        if (m.mode.isEmpty()) m.mode = body.optString("mode");
        m.recording = new JSONObject().put("meetingId", m.id).put("url", upload.getString("url"))
            .put("fileName", upload.getString("fileName")).put("fileSize", upload.getInt("size"))
            .put("mimeType", upload.getString("mimeType")).put("mode", body.optString("mode"))
            .put("duration", durationMs < 0 ? body.optInt("duration") : (durationMs + 999) / 1000)
            .put("createdAt", m.recording == null ? now : m.recording.getString("createdAt")).put("updatedAt", now);
        ex.ok(new JSONObject());
    }

    /** Stand-in speech-to-text: one segment per uploaded recording, spanning its length. */
    private void transcribe(BackendServer.Exchange ex) throws Exception {
        Meeting m = find(ex, ex.json().optString("meetingId"));
        if (m == null || m.uploads.isEmpty()) throw new BackendServer.HttpError(400, "暂无可转写的录音");
        JSONArray data = new JSONArray();
        long start = 0;
        for (int i = 0; i < m.uploads.size(); i++) {
            JSONObject up = m.uploads.get(i);
            long duration = up.getLong("durationMs");
            JSONObject segment = new JSONObject().put("id", server.newId("seg-")).put("speakerKey", "speaker-" + (i + 1))
                .put("speakerName", "说话人" + (i + 1)).put("startMs", start)
                .put("text", "录音 " + up.getString("fileName") + "（" + up.getInt("size") + " 字节）");
            if (duration >= 0) {
                segment.put("endMs", start + duration);
                start += duration;
            }
            data.put(segment);
        }
        ex.ok(new JSONObject().put("data", data));
    }

    private void saveTranscript(BackendServer.Exchange ex) throws Exception {
        JSONObject body = ex.json();
        Meeting m = meeting(ex, body.optString("meetingId"));
        JSONArray in = body.optJSONArray("segments");
        m.segments.clear();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject s = in.getJSONObject(i);
            JSONObject segment = new JSONObject().put("id", s.optString("id")).put("externalId", s.optString("id"))
                .put("speakerKey", s.optString("speakerId")).put("speakerName", s.optString("speakerName"))
                .put("startMs", s.optLong("startMs")).put("text", s.optString("text"));
            if (!s.isNull("endMs")) segment.put("endMs", s.optLong("endMs"));
            m.segments.add(segment);
        }
        ex.ok(new JSONObject().put("count", m.segments.size()));
    }

    /** The segments the client sends, else the meeting's stored transcript. */
    private List<JSONObject> sourceSegments(BackendServer.Exchange ex, JSONObject body) throws Exception {
        JSONArray in = body.optJSONArray("segments");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; in != null && i < in.length(); i++) out.add(in.getJSONObject(i));
        Meeting m = find(ex, body.optString("meetingId"));
        return out.isEmpty() && m != null ? m.segments : out;
    }

    /** Stand-in minutes writer: Markdown built from the transcript and the note, streamed as delta events. */
    private void generateMinutes(BackendServer.Exchange ex) throws Exception {
        JSONObject body = ex.json();
        List<JSONObject> segments = sourceSegments(ex, body);
        Meeting m = find(ex, body.optString("meetingId"));
        List<String> lines = new ArrayList<>();
        lines.add("# " + (m == null || m.title.isEmpty() ? "会议纪要" : m.title));
        if (!segments.isEmpty()) lines.add("## 发言要点");
        for (JSONObject s : segments) {
            long sec = s.optLong("startMs") / 1000;
            lines.add(String.format("- **%s** [%02d:%02d]：%s", s.optString("speakerName"), sec / 60, sec % 60, s.optString("text")));
        }
        String note = body.optString("noteText").trim();
        if (!note.isEmpty()) {
            lines.add("## 笔记");
            lines.add(note);
        }
        ex.http.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.http.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.http.getResponseBody()) {
            if (segments.isEmpty() && note.isEmpty()) {
                out.write(("event: error\ndata: " + new JSONObject().put("error", "没有可生成纪要的内容") + "\n\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            for (String line : lines) {
                out.write(("event: delta\ndata: " + new JSONObject().put("delta", line + "\n") + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("event: done\ndata: {}\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stand-in task finder: each sentence of the transcript becomes a task for its speaker. */
    private void generateTasks(BackendServer.Exchange ex) throws Exception {
        JSONObject body = ex.json();
        JSONArray tasks = new JSONArray();
        for (JSONObject s : sourceSegments(ex, body)) {
            for (String sentence : s.optString("text").split("[。！？；!?;\\n]")) {
                if (sentence.isBlank()) continue;
                tasks.put(new JSONObject().put("meetingId", body.optString("meetingId")).put("title", sentence.trim())
                    .put("assigneeName", s.optString("speakerName")).put("assigneeRole", "").put("dueAt", "")
                    .put("status", "todo").put("source", "ai"));
            }
        }
        ex.ok(new JSONObject().put("data", new JSONObject().put("tasks", tasks)));
    }

    /** Keeps the tasks sent (by id, else new); drops the other AI tasks, or all others when replaceAiOnly is false. */
    private void saveTasks(BackendServer.Exchange ex) throws Exception {
        JSONObject body = ex.json();
        Meeting m = meeting(ex, body.optString("meetingId"));
        JSONArray in = body.optJSONArray("tasks");
        List<JSONObject> kept = new ArrayList<>();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject t = in.getJSONObject(i);
            JSONObject task = null;
            for (JSONObject old : m.tasks) if (old.optString("id").equals(t.optString("id"))) task = old;
            if (task == null) task = newTask(t);
            kept.add(copyTaskFields(t, task).put("meetingId", m.id).put("source", t.optString("source", task.optString("source"))));
        }
        boolean aiOnly = body.optBoolean("replaceAiOnly", true);
        for (Iterator<JSONObject> it = m.tasks.iterator(); it.hasNext(); ) {
            JSONObject old = it.next();
            if (kept.contains(old) || (!aiOnly || "ai".equals(old.optString("source")))) it.remove();
        }
        m.tasks.addAll(kept);
        ex.ok(new JSONObject().put("data", new JSONObject().put("tasks", new JSONArray(m.tasks))));
    }

    private void allTasks(BackendServer.Exchange ex) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject t : personal(ex)) data.put(t);
        for (Meeting m : mine(ex)) {
            for (JSONObject t : m.tasks) {
                data.put(new JSONObject(t.toString()).put("scope", "meeting").put("meetingTitle", m.title));
            }
        }
        ex.ok(new JSONObject().put("data", data));
    }

    private JSONObject newTask(JSONObject body) throws Exception {
        if (body.optString("title").isBlank()) throw new BackendServer.HttpError(400, "任务标题不能为空");
        String now = BackendServer.now();
        JSONObject task = new JSONObject().put("id", server.newId("task-")).put("source", body.optString("source", "manual"))
            .put("status", "todo").put("createdAt", now);
        return copyTaskFields(body, task);
    }

    /** Copies the task fields present in the body (a partial update) and stamps updatedAt. */
    private static JSONObject copyTaskFields(JSONObject body, JSONObject task) throws Exception {
        for (String field : TASK_FIELDS) {
            if (body.has(field) && !(field.equals("status") && body.optString(field).isBlank())) task.put(field, body.optString(field));
        }
        return task.put("updatedAt", BackendServer.now());
    }

    /** Length in ms told by an MP4/M4A file's mvhd box or a WAV file's header; -1 when the bytes don't tell. */
    static long durationMs(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        if (bytes.length >= 12 && new String(bytes, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
            long byteRate = -1;
            for (int p = 12; p + 8 <= bytes.length; p += 8 + buf.getInt(p + 4) + (buf.getInt(p + 4) & 1)) {
                String id = new String(bytes, p, 4, StandardCharsets.ISO_8859_1);
                if (id.equals("fmt ") && p + 20 <= bytes.length) byteRate = buf.getInt(p + 16) & 0xffffffffL;
                if (id.equals("data") && byteRate > 0) return (buf.getInt(p + 4) & 0xffffffffL) * 1000 / byteRate;
                if (buf.getInt(p + 4) < 0) break;
            }
            return -1;
        }
        return mp4Duration(bytes, buf, 0, bytes.length);
    }

    private static long mp4Duration(byte[] bytes, ByteBuffer buf, int from, int to) {
        for (int p = from; p + 8 <= to; ) {
            long size = buf.getInt(p) & 0xffffffffL;
            String type = new String(bytes, p + 4, 4, StandardCharsets.ISO_8859_1);
            if (size == 0) size = to - p;
            if (size < 8 || p + size > to) return -1;
            if (type.equals("moov")) return mp4Duration(bytes, buf, p + 8, (int) (p + size));
            if (type.equals("mvhd") && size >= 32) {
                boolean v1 = bytes[p + 8] == 1;
                long scale = buf.getInt(p + (v1 ? 28 : 20)) & 0xffffffffL;
                long duration = v1 ? buf.getLong(p + 32) : buf.getInt(p + 24) & 0xffffffffL;
                return scale > 0 ? duration * 1000 / scale : -1;
            }
            p += (int) size;
        }
        return -1;
    }
}
