/*
 * The payment server stand-in's registration and session endpoints: the device login code
 * (login-code), the device registration (register-user) and the sign-out (openid-connect/logout);
 * the FPS profile is ProfileRoutes'. A device is known by its id and the public key it registered,
 * and every device-signed JWS is checked against that key; the push token it registers with goes
 * into the user's profile.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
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
    }

    final Map<String, Device> devices = new HashMap<>();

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
        if (!route.startsWith(API + "ifps/register-user")) {
            return null;
        }
        String user = PaymentServer.user(request);
        if (user == null) {
            return PaymentServer.unauthorized();
        }
        if (route.equals(API + "ifps/register-user")) {
            return register(server, user, body);
        }
        return null;
    }

    private MockResponse register(PaymentServer server, String user, JsonObject body) {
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
        devices.put(deviceId, device);
        // The phone's notifications are addressed to the push token it registered with.
        ProfileRoutes.profile(server, user).addProperty("pushToken", string(body, "pushToken"));
        return PaymentServer.ok(new JsonObject());
    }

    /**
     * The device whose id the JWS names, when the JWS is signed with its key (or with the given
     * key, for a device being registered); null otherwise.
     */
    private Device verifiedDevice(String jws, PublicKey key) {
        try {
            String payload = PaymentServer.decode(jws.split("\\.")[1]);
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
}
