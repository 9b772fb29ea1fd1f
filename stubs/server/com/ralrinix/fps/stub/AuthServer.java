/*
 * Stand-in for the bank's two OpenID sign-in servers, which can't be had here: the one that
 * auth/AuthConfig names (the bank sign-in of registration, amendment and forgotten PIN) and the
 * one that auth/AuthConfiguration names (the PIN sign-in and the transaction PIN). One server
 * answers for both, as one realm: the discovery document, the sign-in pages of the authorization
 * endpoint (a form; its answer redirects to the redirect_uri with a code and the state, or with
 * error and error_code), and the token endpoint (authorization code with PKCE, and refresh token).
 * Access tokens come from Tokens.issue, with the claims the app reads.
 * It serves https with a certificate made for this run, which start() installs as trusted
 * (HttpsURLConnection's default socket factory) and points the app at it through the system
 * properties "fps.auth.discovery.url" and "fps.pin.discovery.url". One server runs for the whole
 * run, because the app keeps its sign-in settings and the discovered endpoints across screens.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class AuthServer extends Dispatcher {

    private static final String REALM = "/auth/realms/ifps";
    private static final String AUTH = REALM + "/protocol/openid-connect/auth";
    private static final String TOKEN = REALM + "/protocol/openid-connect/token";
    private static final long TOKEN_LIFETIME = 300000;


    private static AuthServer running;

    /** A bank customer: internet-banking password, FPS PIN and the services open to them. */
    public static class User {
        public String password;
        public String pin;
        public String pinChange = "N";
        public final Map<String, Object> services = new HashMap<>();

        User(String password, String pin) {
            this.password = password;
            this.pin = pin;
            for (String service : new String[] {"PAYMENT", "EDDA", "EMQ"}) {
                services.put(service + "_ALLOWED_IND", "Y");
            }
        }
    }

    /** What a code or a refresh token stands for. */
    static class Grant {
        String user;
        String clientId;
        String redirectUri;
        String challenge;
        String challengeMethod;
        Map<String, Object> purpose = new HashMap<>();
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    /**
     * When set, every sign-in page answers that the service is down for maintenance, and the token
     * endpoint answers 503.
     */
    public volatile boolean maintenance;
    private int tokenRequests;

    /** Starts the server, or hands back the one running, in service. */
    public static synchronized AuthServer start() throws IOException {
        if (running == null) {
            running = new AuthServer();
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost")
                    .build();
            running.server.useHttps(new HandshakeCertificates.Builder()
                    .heldCertificate(certificate).build().sslSocketFactory(), false);
            running.server.setDispatcher(running);
            running.server.start(InetAddress.getByName("127.0.0.1"), 0);
            HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                    .addTrustedCertificate(certificate.certificate())
                    .addPlatformTrustedCertificates().build().sslSocketFactory());
            String discovery = running.server.url(REALM + "/.well-known/openid-configuration")
                    .toString();
            System.setProperty("fps.auth.discovery.url", discovery);
            System.setProperty("fps.pin.discovery.url", discovery);
        }
        running.maintenance = false;
        return running;
    }

    /** Adds (or replaces) a bank customer. */
    public User addUser(String name, String password, String pin) {
        User user = new User(password, pin);
        users.put(name, user);
        return user;
    }

    public User user(String name) {
        return users.get(name);
    }

    /** How many requests the token endpoint has had. */
    public synchronized int tokenRequests() {
        return tokenRequests;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        Map<String, String> form = new HashMap<>();
        HttpUrl url = request.getRequestUrl();
        for (String name : url.queryParameterNames()) {
            form.put(name, url.queryParameter(name));
        }
        HttpUrl body = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
        for (String name : body.queryParameterNames()) {
            form.put(name, body.queryParameter(name));
        }
        if (path.equals(REALM + "/.well-known/openid-configuration")) {
            return discovery();
        }
        if (path.equals(AUTH)) {
            return "GET".equals(request.getMethod()) ? page(form) : signIn(form);
        }
        if (path.equals(TOKEN) && "POST".equals(request.getMethod())) {
            tokenRequests++;
            return maintenance ? new MockResponse().setResponseCode(503).setBody("Service Unavailable") : token(form);
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse discovery() {
        String issuer = server.url(REALM).toString();
        JsonObject document = new JsonObject();
        document.addProperty("issuer", issuer);
        document.addProperty("authorization_endpoint", server.url(AUTH).toString());
        document.addProperty("token_endpoint", server.url(TOKEN).toString());
        // The userinfo, logout and certs URLs named here are never served: dispatch answers 404
        // for them.
        document.addProperty("userinfo_endpoint", issuer + "/protocol/openid-connect/userinfo");
        document.addProperty("end_session_endpoint", issuer + "/protocol/openid-connect/logout");
        document.addProperty("jwks_uri", issuer + "/protocol/openid-connect/certs");
        document.add("response_types_supported", array("code"));
        document.add("subject_types_supported", array("public"));
        document.add("id_token_signing_alg_values_supported", array("RS256"));
        document.add("code_challenge_methods_supported", array("S256", "plain"));
        document.add("grant_types_supported", array("authorization_code", "refresh_token"));
        return json(200, document);
    }

    /** The sign-in page: the PIN page when the app names a login method (lm), else the bank's. */
    private MockResponse page(Map<String, String> query) {
        boolean pinPage = query.containsKey("lm");
        StringBuilder html = new StringBuilder("<html><body><form method=\"post\">");
        html.append(field("username", query.get("login_hint")));
        html.append(field(pinPage ? "pin" : "password", null));
        if ("changepin".equals(query.get("mp")) || "forgetPin".equals(query.get("rc"))) {
            html.append(field("newPin", null));
        }
        html.append("<button type=\"submit\">OK</button>");
        if (pinPage) {
            html.append("<button name=\"action\" value=\"forgetPin\">Forgot PIN</button>");
        }
        html.append("</form></body></html>");
        return new MockResponse().setHeader("Content-Type", "text/html").setBody(html.toString());
    }

    /** The page's form sent back: checks it and redirects to the app. */
    private MockResponse signIn(Map<String, String> form) {
        String redirectUri = form.get("redirect_uri");
        if (redirectUri == null || !"code".equals(form.get("response_type"))) {
            return new MockResponse().setResponseCode(400).setBody("invalid request");
        }
        boolean pinPage = form.containsKey("lm");
        if (maintenance) {
            return redirect(redirectUri, "error", "MS0006");
        }
        if (pinPage && "forgetPin".equals(form.get("action"))) {
            return redirect(redirectUri, "error", "login_required", "error_code", "forgetPin");
        }
        String name = form.containsKey("username") ? form.get("username") : form.get("login_hint");
        User user = name == null ? null : users.get(name);
        if (pinPage && (user == null || !user.pin.equals(form.get("pin")))) {
            return redirect(redirectUri, "error", "access_denied", "error_code", "PN0001");
        }
        if (!pinPage && (user == null || !user.password.equals(form.get("password")))) {
            return redirect(redirectUri, "error", "access_denied",
                    "error_code", "The user name or password is incorrect.");
        }
        if ("changepin".equals(form.get("mp")) || "forgetPin".equals(form.get("rc"))) {
            String newPin = form.get("newPin");
            if (newPin == null || !newPin.matches("\\d{6}") || newPin.equals(user.pin)) {
                return redirect(redirectUri, "error", "invalid_request",
                        "error_code", "Please choose a new PIN of 6 digits.");
            }
            user.pin = newPin;
            user.pinChange = "N";
        }
        Grant grant = new Grant();
        grant.user = name;
        grant.clientId = form.get("client_id");
        grant.redirectUri = redirectUri;
        grant.challenge = form.get("code_challenge");
        grant.challengeMethod = form.get("code_challenge_method");
        for (String key : new String[] {"lm", "mp", "rn"}) {
            if (form.containsKey(key)) {
                grant.purpose.put(key, form.get(key));
            }
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, grant);
        return form.containsKey("state")
                ? redirect(redirectUri, "code", code, "state", form.get("state"))
                : redirect(redirectUri, "code", code);
    }

    private MockResponse token(Map<String, String> form) {
        Grant grant;
        if ("authorization_code".equals(form.get("grant_type"))) {
            grant = codes.remove(String.valueOf(form.get("code")));
            if (grant == null || !grant.redirectUri.equals(form.get("redirect_uri"))
                    || !Objects.equals(grant.clientId, form.get("client_id"))
                    || !verifierMatches(grant, form.get("code_verifier"))) {
                return tokenError("invalid_grant");
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            // A refresh token is looked up by its value alone and the client_id sent is not
            // compared. RFC 6749 ties a refresh token to the client it was issued to. The same
            // token is also handed back again rather than a new one.
            grant = refreshTokens.get(String.valueOf(form.get("refresh_token")));
            if (grant == null) {
                return tokenError("invalid_grant");
            }
        } else {
            return tokenError("unsupported_grant_type");
        }
        User user = users.get(grant.user);
        Map<String, Object> claims = new HashMap<>(user.services);
        claims.put("pinchangeind", user.pinChange);
        claims.putAll(grant.purpose);
        JsonObject answer = new JsonObject();
        // No id_token is returned, though an OpenID Connect code flow answers with one when the
        // openid scope is asked for. The scope below is fixed rather than taken from the request.
        answer.addProperty("access_token", Tokens.issue(grant.user, claims, TOKEN_LIFETIME));
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", TOKEN_LIFETIME / 1000);
        answer.addProperty("scope", "openid email profile");
        // A transaction token (one that names the pending transaction) is used once: no refresh.
        if (!grant.purpose.containsKey("rn")) {
            String refreshToken = "refresh_token".equals(form.get("grant_type"))
                    ? form.get("refresh_token") : UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, grant);
            answer.addProperty("refresh_token", refreshToken);
        }
        return json(200, answer);
    }

    private static boolean verifierMatches(Grant grant, String verifier) {
        if (grant.challenge == null) {
            return verifier == null;
        }
        if (verifier == null) {
            return false;
        }
        // A challenge sent without a method falls through to the SHA-256 check below, while RFC
        // 7636 treats an absent method as plain.
        if ("plain".equals(grant.challengeMethod)) {
            return grant.challenge.equals(verifier);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return grant.challenge.equals(
                    Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    private static MockResponse tokenError(String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        return json(400, answer);
    }

    /** A 302 to the app's redirect URI with the given query parameters, in this order. */
    private static MockResponse redirect(String redirectUri, String... parameters) {
        Map<String, String> query = new LinkedHashMap<>();
        for (int i = 0; i < parameters.length; i += 2) {
            query.put(parameters[i], parameters[i + 1]);
        }
        StringBuilder location = new StringBuilder(redirectUri);
        char separator = '?';
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            try {
                location.append(separator).append(parameter.getKey()).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), "UTF-8")
                                .replace("+", "%20"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            separator = '&';
        }
        return new MockResponse().setResponseCode(302).setHeader("Location", location);
    }

    private static String field(String name, String value) {
        return "<input name=\"" + name + "\"" + (value == null ? "" : " value=\"" + value + "\"")
                + ">";
    }

    private static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static MockResponse json(int status, JsonObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
