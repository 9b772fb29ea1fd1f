/*
 * The payment server stand-in's part for the FPS profile (the real server can't be had here): each
 * user's profile, kept in PaymentServer.profiles, read by the home screen (with the last-login
 * update and the unread-message flag from PaymentServer.messages) and changed by the nickname,
 * language and push-token calls.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class ProfileRoutes implements PaymentServer.Routes {

    private static final String PATH = "/gw/ifpsmicroservice/api/ifps/profile";

    /**
     * The user's profile, made on first use as a registration leaves it: no nickname, no login
     * yet, an active FPS addressing, an HKD and a USD account at the bank.
     */
    public static JsonObject profile(PaymentServer server, String user) {
        synchronized (server) {
            JsonObject profile = server.profiles.get(user);
            if (profile == null) {
                profile = new JsonObject();
                profile.addProperty("nickname", "");
                profile.addProperty("regTime", PaymentServer.now());
                profile.addProperty("mobileNo", "");
                profile.addProperty("lastLoginTime", "");
                profile.addProperty("isActiveHkiclAcc", true);
                JsonArray accounts = new JsonArray();
                for (String ccy : new String[] {"HKD", "USD"}) {
                    JsonObject account = new JsonObject();
                    account.addProperty("accountNo", "012-" + Math.abs(user.hashCode() % 1000000)
                            + (ccy.equals("HKD") ? "-001" : "-201"));
                    account.addProperty("ccy", ccy);
                    accounts.add(account);
                }
                profile.add("AccountList", accounts);
                profile.add("remittanceCountryList", new JsonArray());
                server.profiles.put(user, profile);
            }
            return profile;
        }
    }

    @Override
    public MockResponse answer(PaymentServer server, RecordedRequest request, String path,
                               JsonObject body) {
        HttpUrl url = request.getRequestUrl();
        String route = url.encodedPath();
        if (!route.equals(PATH) && !route.startsWith(PATH + "/")) {
            return null;
        }
        String user = PaymentServer.user(request);
        if (user == null) {
            return PaymentServer.unauthorized();
        }
        JsonObject profile = profile(server, user);
        JsonObject answer = new JsonObject();
        String method = request.getMethod();
        if (method.equals("GET") && route.equals(PATH)) {
            answer = profile.deepCopy();
            answer.remove("lang");
            answer.remove("pushToken");
            if ("Y".equals(url.queryParameter("isUpdateLastLoginTime"))) {
                profile.addProperty("lastLoginTime", PaymentServer.now());
            }
            if (!"Y".equals(url.queryParameter("checkIsActiveHkiclAcc"))) {
                answer.remove("isActiveHkiclAcc");
            }
            boolean unread = false;
            for (JsonObject message : server.messages) {
                unread |= message.get("user").getAsString().equals(user)
                        && !message.get("readOrNotStatus").getAsBoolean();
            }
            answer.addProperty("remainUnreadMessages", unread);
            return PaymentServer.ok(answer);
        }
        if (!method.equals("PUT")) {
            return null;
        }
        switch (route.substring(PATH.length())) {
            case "/updateNickname":
                String nickname = PaymentServer.text(body, "nickname");
                if (nickname.trim().isEmpty() || nickname.length() > 20) {
                    return PaymentServer.error(answer, "PF0001", "Please enter a nickname of 1 to 20 characters.");
                }
                profile.addProperty("nickname", nickname);
                return PaymentServer.ok(answer);
            case "/updatePushToken":
                String token = PaymentServer.text(body, "pushToken");
                if (token.isEmpty()) {
                    return PaymentServer.error(answer, "PF0002", "The push token is missing.");
                }
                profile.addProperty("pushToken", token);
                return PaymentServer.ok(answer);
            case "/updateLang":
                String lang = url.queryParameter("lang");
                if (lang == null || lang.isEmpty()) {
                    return PaymentServer.error(answer, "PF0003", "The language is missing.");
                }
                profile.addProperty("lang", lang);
                return PaymentServer.ok(answer);
            default:
                return null;
        }
    }
}
