/*
 * Stand-in for the FPS payment server that utils/ApiClient talks to, which can't be had here.
 * A small HTTP server on this machine (okhttp's MockWebServer with a dispatcher of our own): it
 * keeps its state in memory and computes each answer from the request, in the wire format that
 * utils/ApiResponseCallback reads: a success is HTTP 200 with the payload object; a business error
 * is HTTP 200 with {"errorCode", "errorMessage", ...payload keys}.
 * start() points the app at it through the system property "fps.api.url" that ApiClient reads.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class PaymentServer extends Dispatcher {

    /** The endpoints of one part of the app; answers null for a request that isn't its own. */
    public interface Routes {
        MockResponse answer(PaymentServer server, RecordedRequest request, String path,
                            JsonObject body);
    }

    private final MockWebServer server = new MockWebServer();
    private final List<Routes> routes = new ArrayList<>();

    // Android app versions: the newest one, the oldest one still allowed, and withdrawn ones.
    public int latestVersion = 53;
    public int minimumVersion = 53;
    public final Set<Integer> withdrawnVersions = new HashSet<>();
    // Whether a user of an older but allowed version is asked to upgrade (VC0000) or only told (VC0002).
    public boolean promptUpgrade = true;
    public int tcVersion = 1;
    public String mobileLink = "https://www.bank.example/fps/download";
    public String tcLink = "https://www.bank.example/fps/terms";
    public String regTcLink = "https://www.bank.example/fps/registration-terms";
    public String privacyPolicyLink = "https://www.bank.example/fps/privacy";
    // The message centre's messages of all users, with their read state (MessageRoutes).
    public final List<JsonObject> messages = new ArrayList<>();
    // Each user's FPS profile (ProfileRoutes), which other parts read too (addressing, accounts).
    public final Map<String, JsonObject> profiles = new HashMap<>();
    // The payments made (pay, transfer to bank, remittance, eDDA debits), each with its user under
    // "user", for the transaction history.
    public final List<JsonObject> payments = new ArrayList<>();
    // Answers that a test sets by path, each given once in place of the computed one (e.g. a list
    // that the server sends empty or as a JSON null value).
    public final Map<String, JsonObject> once = new HashMap<>();

    public PaymentServer() {
        routes.add(new EmqRoutes());
        routes.add(new ProfileRoutes());
        routes.add(new EddaRoutes(this));
        routes.add(new PayRoutes());
        routes.add(new TranbankRoutes());
        routes.add(new MessageRoutes());
        routes.add(new QrRoutes());
        routes.add(new TransactionRoutes());
        routes.add(new RegRoutes());
    }

    public PaymentServer start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("fps.api.url", server.url("/").toString());
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Records a payment made in the user's transaction history, dated now; the part that made it
     * adds the rest (status, counterparty, amounts).
     */
    public JsonObject record(String user, String trxId, String trxType, String direction) {
        JsonObject payment = new JsonObject();
        payment.addProperty("user", user);
        payment.addProperty("trxId", trxId);
        payment.addProperty("trxType", trxType);
        payment.addProperty("direction", direction);
        payment.addProperty("trxDate", now());
        payments.add(payment);
        return payment;
    }

    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest();
    }

    public int requestCount() {
        return server.getRequestCount();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        JsonObject body = parse(request.getBody().readUtf8());
        if (path.startsWith("/gw/ifpsmicroservice/api/authz/p/versionCheck")) {
            return versionCheck(body);
        }
        JsonObject set = once.remove(request.getRequestUrl().encodedPath());
        if (set != null) {
            return ok(set);
        }
        for (Routes part : routes) {
            MockResponse answer = part.answer(this, request, path, body);
            if (answer != null) {
                return answer;
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse versionCheck(JsonObject body) {
        int version = Integer.parseInt(body.get("version").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("tcVersion", String.valueOf(tcVersion));
        answer.addProperty("tcLink", tcLink);
        answer.addProperty("regTcLink", regTcLink);
        answer.addProperty("privacyPolicyLink", privacyPolicyLink);
        answer.addProperty("mobileLink", mobileLink);
        if (withdrawnVersions.contains(version)) {
            return error(answer, "VC0003", "This version has been withdrawn. Please upgrade.");
        }
        if (version < minimumVersion) {
            return error(answer, "VC0001", "This version is no longer supported. Please upgrade.");
        }
        if (version < latestVersion) {
            return promptUpgrade
                    ? error(answer, "VC0000", "A new version is available.")
                    : error(answer, "VC0002", "A new version is available in the store.");
        }
        return ok(answer);
    }

    /** The signed-in user that the request's bearer token names, or null (answered with 401). */
    public static String user(RecordedRequest request) {
        return Tokens.user(request.getHeader("Authorization"));
    }

    public static MockResponse unauthorized() {
        return new MockResponse().setResponseCode(401);
    }

    public static JsonObject parse(String text) {
        if (text == null || !text.startsWith("{")) {
            return new JsonObject();
        }
        return new JsonParser().parse(text).getAsJsonObject();
    }

    public static MockResponse ok(JsonObject payload) {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(payload.toString());
    }

    public static MockResponse error(JsonObject payload, String code, String message) {
        payload.addProperty("errorCode", code);
        payload.addProperty("errorMessage", message);
        return ok(payload);
    }

    /** The value under the key as text; "" when it is missing or null. */
    public static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    /** The UTF-8 text of a Base64url string (a path segment, a part of a JWS). */
    public static String decode(String base64url) {
        return new String(Base64.getUrlDecoder().decode(base64url), StandardCharsets.UTF_8);
    }

    /** The time now, as the server writes its times: yyyy-MM-dd'T'HH:mm:ss. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /**
     * The claims of a device-signed compact JWS; the device's public key isn't known here, so it
     * is read unverified. Empty when there is none or it can't be read.
     */
    static JsonObject claims(String jws) {
        String[] parts = jws == null ? new String[0] : jws.split("\\.");
        if (parts.length < 2) {
            return new JsonObject();
        }
        try {
            return parse(decode(parts[1]));
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /**
     * Whether the request is signed: the "hash" claim of its jws header must be the SHA-256
     * (Base64, no padding) of the body as sent. The dispatcher has read the body; written again
     * in its order it is the text hashed.
     */
    static boolean signedBody(RecordedRequest request, JsonObject body) {
        JsonElement hash = claims(request.getHeader("jws")).get("hash");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(body.toString().getBytes(StandardCharsets.UTF_8));
            return hash != null && hash.getAsString()
                    .equals(Base64.getEncoder().withoutPadding().encodeToString(digest));
        } catch (Exception e) {
            return false;
        }
    }
}
