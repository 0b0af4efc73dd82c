// STAND-IN (part of the backend stand-in, see BackendServer): friends (requests, list, settings,
// lookup, relationship check) and favorites. State lives in memory; the users are the
// sign-in stand-in's Accounts.
package com.rennetro.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

final class FriendEndpoints {
    private final BackendServer server;
    /** owner id to (friend id to the owner's setting for that friend); a key present means friends. */
    private final Map<String, Map<String, JSONObject>> friends = new ConcurrentHashMap<>();
    /** request id to {id, requesterId, targetId, message, status, createdAt}. */
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    /** favorite id to the stored favorite, with its owner under "ownerId". */
    private final Map<String, JSONObject> favorites = new ConcurrentHashMap<>();

    private FriendEndpoints(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        FriendEndpoints f = new FriendEndpoints(server);
        server.route("GET", "/api/friends/list", f::list);
        server.route("GET", "/api/friends/requests", f::requests);
        server.route("POST", "/api/friends/request", f::sendRequest);
        server.route("POST", "/api/friends/request/{id}/accept", ex -> f.answerRequest(ex, "accepted"));
        server.route("POST", "/api/friends/request/{id}/reject", ex -> f.answerRequest(ex, "rejected"));
        server.route("DELETE", "/api/friends/{id}", f::deleteFriend);
        server.route("PATCH", "/api/friends/settings/{id}", f::updateSetting);
        server.route("GET", "/api/friends/lookup", f::lookup);
        server.route("POST", "/api/friends/relationships/check", f::check);
        server.route("GET", "/api/favorites", f::listFavorites);
        server.route("POST", "/api/favorites", f::createFavorite);
        server.route("PUT", "/api/favorites/{id}/tags", f::retagFavorite);
        server.route("DELETE", "/api/favorites/{id}", f::deleteFavorite);
    }

    private Map<String, JSONObject> friendsOf(String userId) {
        return friends.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
    }

    /** A user as another user sees them: no password, and a name even when only displayName is stored. */
    private JSONObject userView(JSONObject user) throws Exception {
        JSONObject view = server.accounts.publicUser(user);
        if (view.optString("name").isEmpty()) view.put("name", user.optString("displayName"));
        return view;
    }

    private void list(BackendServer.Exchange ex) throws Exception {
        String me = ex.requireUser();
        JSONArray items = new JSONArray();
        for (Map.Entry<String, JSONObject> e : friendsOf(me).entrySet()) {
            JSONObject friend = server.accounts.byId(e.getKey());
            if (friend != null) items.put(new JSONObject().put("friend", userView(friend)).put("setting", e.getValue()));
        }
        ex.ok(new JSONObject().put("items", items));
    }

    private void requests(BackendServer.Exchange ex) throws Exception {
        String me = ex.requireUser();
        boolean outgoing = "outgoing".equals(ex.query("type"));
        String status = ex.query("status");
        JSONArray items = new JSONArray();
        for (JSONObject r : requests.values()) {
            if (!me.equals(r.getString(outgoing ? "requesterId" : "targetId"))) continue;
            if (status != null && !status.isEmpty() && !status.equals(r.getString("status"))) continue;
            JSONObject item = new JSONObject(r.toString());
            JSONObject requester = server.accounts.byId(r.getString("requesterId"));
            JSONObject target = server.accounts.byId(r.getString("targetId"));
            if (requester != null) item.put("requester", userView(requester));
            if (target != null) item.put("target", userView(target));
            items.put(item);
        }
        ex.ok(new JSONObject().put("items", items));
    }

    private JSONObject findUser(String targetUserId, String keyword) throws Exception {
        BackendServer.Accounts accounts = server.accounts;
        if (targetUserId != null && !targetUserId.isBlank()) {
            JSONObject user = accounts.byId(targetUserId.trim());
            if (user != null) return user;
        }
        if (keyword == null || keyword.isBlank()) return null;
        String k = keyword.trim();
        JSONObject user = accounts.byField("email", k.toLowerCase());
        if (user == null) user = accounts.byField("phone", k.replace(" ", "").replace("-", ""));
        return user;
    }

    private void sendRequest(BackendServer.Exchange ex) throws Exception {
        String me = ex.requireUser();
        JSONObject body = ex.json();
        JSONObject target = findUser(body.optString("targetUserId"),
            body.optString("email").isEmpty() ? body.optString("phone") : body.optString("email"));
        if (target == null) throw new BackendServer.HttpError(404, "用户不存在");
        String targetId = target.getString("id");
        if (targetId.equals(me)) throw new BackendServer.HttpError(400, "不能添加自己为好友");
        if (friendsOf(me).containsKey(targetId)) throw new BackendServer.HttpError(409, "对方已是你的好友");
        JSONObject request = null;
        for (JSONObject r : requests.values()) {
            if (me.equals(r.getString("requesterId")) && targetId.equals(r.getString("targetId"))
                && "pending".equals(r.getString("status"))) request = r;
        }
        if (request == null) {
            request = new JSONObject().put("id", server.newId("fr")).put("requesterId", me).put("targetId", targetId)
                .put("status", "pending").put("createdAt", BackendServer.now());
            requests.put(request.getString("id"), request);
        }
        request.put("message", body.optString("message"));
        ex.ok(new JSONObject().put("request", request));
    }

    private void answerRequest(BackendServer.Exchange ex, String status) throws Exception {
        String me = ex.requireUser();
        JSONObject request = requests.get(ex.var("id"));
        if (request == null || !me.equals(request.getString("targetId"))) {
            throw new BackendServer.HttpError(404, "好友申请不存在");
        }
        if (!"pending".equals(request.getString("status"))) throw new BackendServer.HttpError(409, "该申请已处理");
        request.put("status", status);
        if (status.equals("accepted")) {
            String requester = request.getString("requesterId");
            friendsOf(me).putIfAbsent(requester, newSetting());
            friendsOf(requester).putIfAbsent(me, newSetting());
        }
        ex.ok(new JSONObject().put("request", request));
    }

    private static JSONObject newSetting() throws Exception {
        return new JSONObject().put("remark", "").put("isMuted", false).put("isPinned", false)
            .put("isBlocked", false).put("updatedAt", BackendServer.now());
    }

    private void deleteFriend(BackendServer.Exchange ex) throws Exception {
        String me = ex.requireUser();
        String friendId = ex.var("id");
        if (friendsOf(me).remove(friendId) == null) throw new BackendServer.HttpError(404, "好友不存在");
        friendsOf(friendId).remove(me);
        ex.ok(new JSONObject());
    }

    private void updateSetting(BackendServer.Exchange ex) throws Exception {
        String me = ex.requireUser();
        JSONObject setting = friendsOf(me).get(ex.var("id"));
        if (setting == null) throw new BackendServer.HttpError(404, "好友不存在");
        JSONObject body = ex.json();
        if (body.has("remark")) setting.put("remark", body.optString("remark").trim());
        for (String flag : new String[] {"isMuted", "isPinned", "isBlocked"}) {
            if (body.has(flag)) setting.put(flag, body.getBoolean(flag));
        }
        setting.put("updatedAt", BackendServer.now());
        ex.ok(new JSONObject().put("setting", setting));
    }

    private void lookup(BackendServer.Exchange ex) throws Exception {
        ex.requireUser();
        JSONObject user = findUser(ex.query("targetUserId"), ex.query("keyword"));
        JSONObject answer = new JSONObject();
        if (user != null) answer.put("user", userView(user));
        ex.ok(answer);
    }

    private void check(BackendServer.Exchange ex) throws Exception {
        String me = ex.requireUser();
        JSONArray ids = ex.json().optJSONArray("friendIds");
        JSONArray items = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            items.put(new JSONObject().put("friendId", id).put("isFriend", friendsOf(me).containsKey(id)));
        }
        ex.ok(new JSONObject().put("items", items));
    }

    private void listFavorites(BackendServer.Exchange ex) throws Exception {
        String me = ex.requireUser();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject f : favorites.values()) if (me.equals(f.getString("ownerId"))) mine.add(f);
        mine.sort((a, b) -> b.optString("sortAt").compareTo(a.optString("sortAt")));
        int page = Math.max(1, ex.queryInt("page", 1));
        int size = Math.max(1, ex.queryInt("pageSize", 20));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) items.put(mine.get(i));
        ex.ok(new JSONObject().put("items", items).put("total", mine.size()).put("page", page).put("pageSize", size));
    }

    private static JSONArray tagObjects(JSONArray tags) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONObject o = tags.optJSONObject(i);
            String name = (o != null ? o.optString("name") : tags.optString(i)).trim();
            if (!name.isEmpty()) out.put(new JSONObject().put("name", name));
        }
        return out;
    }

    private void createFavorite(BackendServer.Exchange ex) throws Exception {
        String me = ex.requireUser();
        JSONObject body = ex.json();
        if (body.optString("kind").isBlank()) throw new BackendServer.HttpError(400, "缺少收藏类型");
        String now = BackendServer.now();
        JSONObject item = new JSONObject(body.toString())
            .put("id", server.newId("fav"))
            .put("ownerId", me)
            .put("tags", tagObjects(body.optJSONArray("tags")))
            .put("sortAt", body.optString("sortAt").isBlank() ? now : body.optString("sortAt"))
            .put("createdAt", now);
        favorites.put(item.getString("id"), item);
        ex.ok(new JSONObject().put("item", item));
    }

    private JSONObject ownFavorite(BackendServer.Exchange ex) throws Exception {
        String me = ex.requireUser();
        JSONObject item = favorites.get(ex.var("id"));
        if (item == null || !me.equals(item.getString("ownerId"))) throw new BackendServer.HttpError(404, "收藏不存在");
        return item;
    }

    private void retagFavorite(BackendServer.Exchange ex) throws Exception {
        JSONObject item = ownFavorite(ex);
        item.put("tags", tagObjects(ex.json().optJSONArray("tags")));
        ex.ok(new JSONObject().put("item", item));
    }

    private void deleteFavorite(BackendServer.Exchange ex) throws Exception {
        favorites.remove(ownFavorite(ex).getString("id"));
        ex.ok(new JSONObject());
    }
}
