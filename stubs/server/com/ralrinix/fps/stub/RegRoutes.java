/*
 * The payment server stand-in's registration and session endpoints: the device login code
 * (login-code), the device registration (register-user), the FPS profile with its nickname and
 * language, and the sign-out (openid-connect/logout). A device is known by its id and the public
 * key it registered, and every device-signed JWS is checked against that key.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.jsonwebtoken.Jwts;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class RegRoutes implements PaymentServer.Routes {

    private static final String API = "/gw/ifpsmicroservice/api/";

    /** A registered device: its bank user and its public key. */
    static class Device {
        String user;
        PublicKey key;
        String pushToken;
    }

    /** The FPS profile of a bank user, made at their first registration. */
    static class Profile {
        String nickname = "";
        String lang;
        String regTime;
        String lastLoginTime = "";
    }

    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Profile> profiles = new HashMap<>();

    @Override
    public MockResponse answer(PaymentServer server, RecordedRequest request, String path,
                               JsonObject body) {
        HttpUrl url = request.getRequestUrl();
        String route = url.encodedPath();
        if (route.equals("/auth/realms/ifps/protocol/openid-connect/logout")) {
            // The app drops its tokens before it signs out, so there is nothing left to revoke.
            return new MockResponse().setResponseCode(204);
        }
        if (route.equals(API + "authz/p/login-code")) {
            Device device = verifiedDevice(string(body, "jws"), null);
            if (device == null) {
                return PaymentServer.error(new JsonObject(), "LC0001",
                        "This device is not registered for FPS.");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("un", device.user);
            return PaymentServer.ok(answer);
        }
        if (!route.startsWith(API + "ifps/register-user")
                && !route.startsWith(API + "ifps/profile")) {
            return null;
        }
        String user = PaymentServer.user(request);
        if (user == null) {
            return PaymentServer.unauthorized();
        }
        if (route.equals(API + "ifps/register-user")) {
            return register(user, body);
        }
        Profile profile = profiles.get(user);
        if (profile == null) {
            return PaymentServer.error(new JsonObject(), "PF0001",
                    "There is no FPS registration for this user.");
        }
        if (route.equals(API + "ifps/profile/updateLang")) {
            profile.lang = url.queryParameter("lang");
            return PaymentServer.ok(new JsonObject());
        }
        if (route.equals(API + "ifps/profile/updateNickname")) {
            String nickname = string(body, "nickname");
            if (nickname == null || nickname.trim().isEmpty() || nickname.length() > 20) {
                return PaymentServer.error(new JsonObject(), "PF0002",
                        "Please enter a nickname of up to 20 characters.");
            }
            profile.nickname = nickname;
            return PaymentServer.ok(new JsonObject());
        }
        if (route.equals(API + "ifps/profile")) {
            return profile(profile, url);
        }
        return null;
    }

    private MockResponse register(String user, JsonObject body) {
        String deviceId = string(body, "deviceId");
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(string(body, "publicKey"))));
        } catch (Exception e) {
            key = null;
        }
        if (deviceId == null || key == null || verifiedDevice(string(body, "jws"), key) == null) {
            return PaymentServer.error(new JsonObject(), "RG0001",
                    "The device could not be verified.");
        }
        // A new registration of the user replaces their earlier device.
        devices.values().removeIf(device -> device.user.equals(user));
        Device device = new Device();
        device.user = user;
        device.key = key;
        device.pushToken = string(body, "pushToken");
        devices.put(deviceId, device);
        if (!profiles.containsKey(user)) {
            Profile profile = new Profile();
            profile.lang = string(body, "lang");
            profile.regTime = now();
            profiles.put(user, profile);
        }
        return PaymentServer.ok(new JsonObject());
    }

    private MockResponse profile(Profile profile, HttpUrl url) {
        JsonObject answer = new JsonObject();
        answer.addProperty("nickname", profile.nickname);
        answer.addProperty("regTime", profile.regTime);
        answer.addProperty("remainUnreadMessages", false);
        answer.addProperty("lastLoginTime", profile.lastLoginTime);
        if ("Y".equals(url.queryParameter("isUpdateLastLoginTime"))) {
            profile.lastLoginTime = now();
        }
        if ("Y".equals(url.queryParameter("checkIsActiveHkiclAcc"))) {
            answer.addProperty("isActiveHkiclAcc", true);
        }
        JsonArray accounts = new JsonArray();
        String[][] accountList = {{"012-345678-001", "HKD"}, {"012-345678-002", "CNY"}};
        for (String[] account : accountList) {
            JsonObject entry = new JsonObject();
            entry.addProperty("accountNo", account[0]);
            entry.addProperty("ccy", account[1]);
            accounts.add(entry);
        }
        answer.add("AccountList", accounts);
        JsonArray countries = new JsonArray();
        countries.add("IDN");
        countries.add("PHL");
        answer.add("remittanceCountryList", countries);
        return PaymentServer.ok(answer);
    }

    /**
     * The device whose id the JWS names, when the JWS is signed with its key (or with the given
     * key, for a device being registered); null otherwise.
     */
    private Device verifiedDevice(String jws, PublicKey key) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(jws.split("\\.")[1]),
                    StandardCharsets.UTF_8);
            String deviceId = string(new JsonParser().parse(payload).getAsJsonObject(), "deviceId");
            Device device = key == null ? devices.get(deviceId) : new Device();
            if (device == null || deviceId == null) {
                return null;
            }
            Jwts.parser().setSigningKey(key == null ? device.key : key).parseClaimsJws(jws);
            return device;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString() : null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }
}
