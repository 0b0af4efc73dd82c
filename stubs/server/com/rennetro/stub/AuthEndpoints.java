// STAND-IN (part of the backend stand-in, see BackendServer): sign-up, sign-in and password reset.
// Accounts live in memory; each verification code is made fresh per request and printed to the log.
package com.rennetro.stub;

import org.json.JSONObject;

final class AuthEndpoints {
    private AuthEndpoints() {}

    static void register(BackendServer server) {
        BackendServer.Accounts accounts = server.accounts;
        server.route("POST", "/api/sms/send", ex -> sendCode(ex, "sms", ex.json().optString("phone").trim()));
        server.route("POST", "/api/email/send", ex -> sendCode(ex, "email", ex.json().optString("email").trim().toLowerCase()));
        server.route("POST", "/api/sms/verify", ex -> verify(ex, "sms", "phone"));
        server.route("POST", "/api/email/verify", ex -> verify(ex, "email", "email"));
        server.route("POST", "/api/auth/phone/signup", ex -> signUp(ex, "sms", "phone"));
        server.route("POST", "/api/email/signup", ex -> signUp(ex, "email", "email"));
        server.route("POST", "/api/auth/login", ex -> {
            JSONObject body = ex.json();
            JSONObject user = accounts.byField("email", body.optString("email").trim());
            if (user == null || !user.optString("password").equals(body.optString("password"))) {
                throw new BackendServer.HttpError(401, "账号或密码错误");
            }
            loggedIn(ex, user);
        });
        server.route("POST", "/api/auth/phone/login", ex -> {
            JSONObject body = ex.json();
            String phone = body.optString("phone").trim();
            JSONObject user = accounts.byField("phone", phone);
            if (user == null) throw new BackendServer.HttpError(401, "账号不存在");
            if ("code".equals(body.optString("type"))) {
                if (!accounts.checkCode("sms", phone, "login", body.optString("code").trim())) {
                    throw new BackendServer.HttpError(401, "验证码错误");
                }
            } else if (!user.optString("password").equals(body.optString("password"))) {
                throw new BackendServer.HttpError(401, "账号或密码错误");
            }
            loggedIn(ex, user);
        });
        server.route("POST", "/api/auth/phone/reset", ex -> {
            JSONObject body = ex.json();
            String phone = body.optString("phone").trim();
            JSONObject user = accounts.byField("phone", phone);
            if (user == null || !accounts.checkCode("sms", phone, "reset", body.optString("code").trim())) {
                throw new BackendServer.HttpError(400, "验证码错误");
            }
            user.put("password", body.optString("newPassword"));
            loggedIn(ex, user);
        });
        server.route("POST", "/api/auth/email/reset", ex -> {
            JSONObject body = ex.json();
            String email = accounts.useTicket(body.optString("ticket"), "email", "reset");
            JSONObject user = email == null ? null : accounts.byField("email", email);
            if (user == null) throw new BackendServer.HttpError(400, "ticket 无效或已过期");
            user.put("password", body.optString("newPassword"));
            loggedIn(ex, user);
        });
    }

    private static void sendCode(BackendServer.Exchange ex, String channel, String address) throws Exception {
        String scene = ex.json().optString("scene");
        if (address.isEmpty()) throw new BackendServer.HttpError(400, "缺少手机号或邮箱");
        if (channel.equals("sms") && !address.matches("[0-9]{10,15}")) throw new BackendServer.HttpError(400, "手机号格式不正确");
        String field = channel.equals("sms") ? "phone" : "email";
        boolean known = ex.server.accounts.byField(field, address) != null;
        if (scene.equals("signup") && known) throw new BackendServer.HttpError(409, "该账号已注册");
        if ((scene.equals("login") || scene.equals("reset")) && !known) throw new BackendServer.HttpError(400, "账号不存在");
        ex.server.accounts.sendCode(channel, address, scene);
        ex.ok(new JSONObject());
    }

    private static void verify(BackendServer.Exchange ex, String channel, String field) throws Exception {
        JSONObject body = ex.json();
        String address = body.optString(field).trim();
        if (channel.equals("email")) address = address.toLowerCase();
        String scene = body.optString("scene");
        if (!ex.server.accounts.checkCode(channel, address, scene, body.optString("code").trim())) {
            throw new BackendServer.HttpError(400, "验证码错误");
        }
        ex.ok(new JSONObject().put("ticket", ex.server.accounts.newTicket(channel, address, scene)));
    }

    private static void signUp(BackendServer.Exchange ex, String channel, String field) throws Exception {
        JSONObject body = ex.json();
        BackendServer.Accounts accounts = ex.server.accounts;
        String address = accounts.useTicket(body.optString("ticket"), channel, "signup");
        if (address == null) throw new BackendServer.HttpError(400, "ticket 无效或已过期");
        if (accounts.byField(field, address) != null) throw new BackendServer.HttpError(409, "该账号已注册");
        String password = body.optString("password");
        if (password.length() < 8) throw new BackendServer.HttpError(400, "密码至少 8 位");
        String id = ex.server.newId("u");
        JSONObject user = new JSONObject()
            .put("id", id)
            .put("displayName", body.optString("displayName").trim())
            .put(field, address)
            .put("password", password);
        accounts.users.put(id, user);
        loggedIn(ex, user);
    }

    private static void loggedIn(BackendServer.Exchange ex, JSONObject user) throws Exception {
        String id = user.getString("id");
        ex.ok(new JSONObject()
            .put("sessionToken", ex.server.accounts.newSession(id))
            .put("objectId", id)
            .put("user", ex.server.accounts.publicUser(user)));
    }
}
