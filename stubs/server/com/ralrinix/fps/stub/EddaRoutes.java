/*
 * Stand-in for the payment server's eDDA (direct-debit authorisation) endpoints: the merchant
 * directory, the user's mandates and merchant requests by list type (R rejected, A active,
 * P pending / past transactions), and the two-step set-up, cancellation and merchant-request
 * answer, each created with the session token and confirmed once with a transaction token. The
 * debits that merchants collect under active mandates go into PaymentServer.payments.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class EddaRoutes implements PaymentServer.Routes {

    private static final String P = "/gw/ifpsmicroservice/api/ifps/";

    /** Merchants that accept eDDA, in directory order. */
    public final List<JsonObject> corporates = new ArrayList<>();
    /** Mandates and merchant requests by user, in order of creation. */
    public final Map<String, List<JsonObject>> mandates = new HashMap<>();
    private final PaymentServer server;
    /** Instructions awaiting their confirm, by resourceId. */
    private final Map<String, Pending> pending = new HashMap<>();
    /** The eDDA requests answered here, as "METHOD path?query", in order. */
    public final List<String> served = new ArrayList<>();
    private final Set<String> usedTokens = new HashSet<>();
    private int sequence = 1000;

    private static class Pending {
        String user, kind, trxId;
        JsonObject request, mandate;
    }

    /** The routes of the server made last, for tests to add what other parties send (merchant requests). */
    public static EddaRoutes current;

    public EddaRoutes(PaymentServer server) {
        this.server = server;
        current = this;
        corporate("C001", "EDA10001", "Harbour Power Company", "003");
        corporate("C002", "EDA10002", "Lantern City Water Services", "004");
        corporate("C003", "EDA10003", "Kowloon Gas Supply", "009");
        corporate("C004", "EDA10004", "Peak Line Telecom", "012");
    }

    public void corporate(String customerId, String edaId, String name, String clearingCode) {
        JsonObject c = new JsonObject();
        c.addProperty("customerId", customerId);
        c.addProperty("proxyId", edaId);
        c.addProperty("proxyIdType", "BBAN");
        c.addProperty("cusDisplayedNameEn", name);
        c.addProperty("cusFullNameEn", name + " Limited");
        c.addProperty("clearingCode", clearingCode);
        corporates.add(c);
    }

    /** A merchant asks the user to authorise a direct debit: an inward request pending the user's answer. */
    public JsonObject merchantRequest(String user, String edaId, double maxAmt, String billNo) {
        JsonObject c = find(corporates, "proxyId", edaId);
        JsonObject m = new JsonObject();
        m.addProperty("mandateId", "MD" + (++sequence));
        m.addProperty("trxId", "TX" + (++sequence));
        m.addProperty("type", "P");
        m.addProperty("inOut", "I");
        m.addProperty("trxStatus", "I");
        m.addProperty("trxType", "E51");
        m.addProperty("creditorName", c.get("cusDisplayedNameEn").getAsString());
        m.addProperty("creditorAcctId", edaId);
        m.addProperty("creditorAcctIdType", c.get("proxyIdType").getAsString());
        m.addProperty("creditorReference", billNo);
        m.addProperty("debtorAcctId", accountsOf(user).get(0).getAsJsonObject().get("accountNo").getAsString());
        m.addProperty("debtorName", user);
        m.addProperty("maxAmt", maxAmt);
        m.addProperty("maxAmtCcy", "HKD");
        m.addProperty("periodType", "MONTHLY");
        m.addProperty("fromDate", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
        m.addProperty("creationDatetime", PaymentServer.now());
        mandatesOf(user).add(m);
        return m;
    }

    /** The merchant debits the user under an active mandate: a direct debit (trxType 02) in the history. */
    public JsonObject collect(String user, String mandateId, double amount) {
        JsonObject m = find(mandatesOf(user), "mandateId", mandateId);
        if (m == null || !"A".equals(PaymentServer.text(m, "type"))
                || amount > (m.has("maxAmt") ? m.get("maxAmt") : m.get("collectionAmt")).getAsDouble()) {
            throw new IllegalStateException("No active mandate allows this debit.");
        }
        JsonObject debit = server.record(user, "TX" + (++sequence), "02", "I");
        debit.addProperty("status", "C");
        debit.addProperty("cpNameEn", PaymentServer.text(m, "creditorName"));
        debit.addProperty("cpProxyId", PaymentServer.text(m, "creditorAcctId"));
        debit.addProperty("cpProxyIdType", PaymentServer.text(m, "creditorAcctIdType"));
        debit.addProperty("debtorReference", PaymentServer.text(m, "creditorReference"));
        debit.addProperty("ccy", m.has("maxAmtCcy") ? PaymentServer.text(m, "maxAmtCcy")
                : PaymentServer.text(m, "collectionAmtCcy"));
        debit.addProperty("amount", amount);
        debit.addProperty("displayTrxRef", debit.get("trxId").getAsString());
        return debit;
    }

    public List<JsonObject> mandatesOf(String user) {
        return mandates.computeIfAbsent(user, u -> new ArrayList<>());
    }

    /** The user's debit accounts ({accountNo, ccy}), from the profile. */
    private JsonArray accountsOf(String user) {
        return ProfileRoutes.profile(server, user).getAsJsonArray("AccountList");
    }

    @Override
    public MockResponse answer(PaymentServer server, RecordedRequest request, String path,
                               JsonObject body) {
        HttpUrl url = request.getRequestUrl();
        String p = url.encodedPath();
        if (!p.startsWith(P)) {
            return null;
        }
        String[] s = p.substring(P.length()).split("/");
        boolean get = "GET".equals(request.getMethod());
        boolean mine = get ? (s.length == 1 && (s[0].equals("edda") || s[0].equals("corporates"))
                || s.length == 3 && s[0].equals("edda") && s[2].equals("detail"))
                : (s[0].equals("edda") || s[0].equals("eddaCallback"));
        if (!mine) {
            return null;
        }
        served.add(request.getMethod() + " " + path);
        String user = PaymentServer.user(request);
        if (user == null) {
            return PaymentServer.unauthorized();
        }
        if (get) {
            int page = s.length == 1 ? Integer.parseInt(url.queryParameter("page")) : 0;
            int size = s.length == 1 ? Integer.parseInt(url.queryParameter("size")) : 0;
            if (s[0].equals("corporates")) {
                String name = url.queryParameter("name");
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject c : corporates) {
                    if (name == null || c.get("cusDisplayedNameEn").getAsString().toLowerCase(Locale.ENGLISH)
                            .contains(name.toLowerCase(Locale.ENGLISH))) {
                        found.add(c);
                    }
                }
                return list("corporateList", found, page, size);
            }
            String type = url.queryParameter("type");
            List<JsonObject> ofType = new ArrayList<>();
            for (JsonObject m : mandatesOf(user)) {
                if (m.get("type").getAsString().equals(type)) {
                    ofType.add(m);
                }
            }
            if (s.length == 1) {
                return list("mandateList", ofType, page, size);
            }
            String id = PaymentServer.decode(s[1]);
            JsonObject m = find(ofType, "A".equals(type) ? "mandateId" : "trxId", id);
            if (m == null) {
                return PaymentServer.error(new JsonObject(), "ED0404", "The mandate could not be found.");
            }
            JsonArray one = new JsonArray();
            one.add(m);
            JsonObject answer = new JsonObject();
            answer.add("mandateList", one);
            return PaymentServer.ok(answer);
        }
        if (s.length == 1 && s[0].equals("edda")) {
            return setUp(user, request, body);
        }
        if (s.length == 1) {
            return callback(user, body);
        }
        if (s.length == 3 && s[2].equals("cancellation")) {
            return cancellation(user, PaymentServer.decode(s[1]), body);
        }
        String kind = s[0].equals("eddaCallback") ? "callback"
                : s.length == 3 && s[2].equals("confirm") ? "setup"
                : s.length == 4 && s[2].equals("cancellation") && s[3].equals("confirm") ? "cancel" : null;
        if (kind == null) {
            return null;
        }
        return confirm(user, kind, s[1], request, body);
    }

    private MockResponse setUp(String user, RecordedRequest request, JsonObject body) {
        if (!PaymentServer.signedBody(request, body)) {
            return PaymentServer.error(new JsonObject(), "ED0100", "The request signature is not valid.");
        }
        JsonObject c = find(corporates, "proxyId", PaymentServer.text(body, "creditorAcctId"));
        if (c == null) {
            return PaymentServer.error(new JsonObject(), "ED0101", "The merchant is not registered for eDDA.");
        }
        boolean fixed = body.has("fixedAmt");
        double amount = body.has(fixed ? "fixedAmt" : "maximumAmt")
                ? body.get(fixed ? "fixedAmt" : "maximumAmt").getAsDouble() : 0;
        String ccy = PaymentServer.text(body, fixed ? "fixedCcy" : "maximumCcy");
        if (amount < 1) {
            return PaymentServer.error(new JsonObject(), "ED0102", "The amount must be at least 1.00.");
        }
        if (PaymentServer.text(body, "billNo").isEmpty() || PaymentServer.text(body, "fromDate").isEmpty()
                || PaymentServer.text(body, "frequency").isEmpty()) {
            return PaymentServer.error(new JsonObject(), "ED0103", "The bill number, start date and frequency are required.");
        }
        if (!PaymentServer.text(body, "toDate").isEmpty()
                && PaymentServer.text(body, "toDate").compareTo(PaymentServer.text(body, "fromDate")) <= 0) {
            return PaymentServer.error(new JsonObject(), "ED0104", "The end date must be later than the start date.");
        }
        JsonObject account = null;
        for (JsonElement a : accountsOf(user)) {
            if (a.getAsJsonObject().get("ccy").getAsString().equalsIgnoreCase(ccy)) {
                account = a.getAsJsonObject();
            }
        }
        if (account == null) {
            return PaymentServer.error(new JsonObject(), "ED0105", "You have no account in " + ccy + ".");
        }
        JsonObject m = new JsonObject();
        m.addProperty("mandateId", "MD" + (++sequence));
        m.addProperty("type", "A");
        m.addProperty("inOut", "O");
        m.addProperty("trxStatus", "C");
        m.addProperty("trxType", "E01");
        m.addProperty("creditorName", c.get("cusDisplayedNameEn").getAsString());
        m.addProperty("creditorAcctId", PaymentServer.text(body, "creditorAcctId"));
        m.addProperty("creditorAcctIdType", PaymentServer.text(body, "creditorAcctIdType"));
        m.addProperty("creditorReference", PaymentServer.text(body, "billNo"));
        m.addProperty("debtorAcctId", account.get("accountNo").getAsString());
        m.addProperty("debtorName", user);
        m.addProperty("ultimateDebtorName", PaymentServer.text(body, "ultimateDebtorName"));
        m.addProperty(fixed ? "collectionAmt" : "maxAmt", amount);
        m.addProperty(fixed ? "collectionAmtCcy" : "maxAmtCcy", ccy);
        m.addProperty("periodType", PaymentServer.text(body, "frequency"));
        m.addProperty("fromDate", PaymentServer.text(body, "fromDate"));
        if (!PaymentServer.text(body, "toDate").isEmpty()) {
            m.addProperty("toDate", PaymentServer.text(body, "toDate"));
        }
        return instruct(user, "setup", m, body);
    }

    private MockResponse cancellation(String user, String mandateId, JsonObject body) {
        JsonObject m = find(mandatesOf(user), "mandateId", mandateId);
        if (m == null || !"A".equals(PaymentServer.text(m, "type"))) {
            return PaymentServer.error(new JsonObject(), "ED0201", "The mandate is not active.");
        }
        if (m.has("hasPendingTrx") && m.get("hasPendingTrx").getAsBoolean()) {
            return PaymentServer.error(new JsonObject(), "ED0202", "The mandate has a transaction in progress.");
        }
        if (!"REQUEST_BY_CUSTOMER".equals(PaymentServer.text(body, "reason"))) {
            return PaymentServer.error(new JsonObject(), "ED0203", "A reason for the cancellation is required.");
        }
        return instruct(user, "cancel", m, body);
    }

    private MockResponse callback(String user, JsonObject body) {
        JsonObject m = find(mandatesOf(user), "trxId", PaymentServer.text(body, "trxId"));
        if (m == null || !"P".equals(PaymentServer.text(m, "type"))
                || !"I".equals(PaymentServer.text(m, "inOut"))
                || !"I".equals(PaymentServer.text(m, "trxStatus"))) {
            return PaymentServer.error(new JsonObject(), "ED0301", "There is no request awaiting your answer.");
        }
        String accepted = PaymentServer.text(body, "accepted");
        if (!accepted.equals("Y") && !accepted.equals("N")) {
            return PaymentServer.error(new JsonObject(), "ED0302", "Please accept or reject the request.");
        }
        return instruct(user, "callback", m, body);
    }

    private MockResponse instruct(String user, String kind, JsonObject mandate, JsonObject request) {
        Pending i = new Pending();
        i.user = user;
        i.kind = kind;
        i.trxId = "TX" + (++sequence);
        i.mandate = mandate;
        i.request = request;
        String resourceId = "RS" + (++sequence);
        pending.put(resourceId, i);
        JsonObject answer = new JsonObject();
        answer.addProperty("trxId", i.trxId);
        answer.addProperty("resourceId", resourceId);
        return PaymentServer.ok(answer);
    }

    private MockResponse confirm(String user, String kind, String resourceId, RecordedRequest request,
                                 JsonObject body) {
        if (!usedTokens.add(request.getHeader("Authorization"))) {
            return PaymentServer.unauthorized();
        }
        Pending i = pending.get(resourceId);
        JsonObject signed = PaymentServer.claims(request.getHeader("jws"));
        if (i == null || !i.kind.equals(kind) || !i.user.equals(user)
                || !i.trxId.equals(PaymentServer.text(body, "trxId"))) {
            return PaymentServer.error(new JsonObject(), "ED0401", "The instruction could not be found or has expired.");
        }
        if (!resourceId.equals(PaymentServer.text(signed, "rn"))) {
            return PaymentServer.error(new JsonObject(), "ED0402", "The confirmation signature is not valid.");
        }
        pending.remove(resourceId);
        JsonObject m = i.mandate;
        if (kind.equals("setup")) {
            m.addProperty("trxId", i.trxId);
            m.addProperty("creationDatetime", PaymentServer.now());
            mandatesOf(user).add(m);
        } else if (kind.equals("cancel")) {
            m.addProperty("type", "P");
            m.addProperty("trxId", i.trxId);
            m.addProperty("trxType", "E03");
            m.addProperty("trxStatus", "C");
            m.addProperty("toDate", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
            m.addProperty("creationDatetime", PaymentServer.now());
        } else if ("Y".equals(PaymentServer.text(i.request, "accepted"))) {
            m.addProperty("type", "A");
            m.addProperty("trxStatus", "C");
        } else {
            m.addProperty("type", "R");
            m.addProperty("trxStatus", "R");
        }
        return PaymentServer.ok(new JsonObject());
    }

    private static MockResponse list(String name, List<JsonObject> all, int page, int size) {
        JsonArray rows = new JsonArray();
        for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) {
            rows.add(all.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add(name, rows);
        return PaymentServer.ok(answer);
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (PaymentServer.text(o, key).equals(value)) {
                return o;
            }
        }
        return null;
    }
}
