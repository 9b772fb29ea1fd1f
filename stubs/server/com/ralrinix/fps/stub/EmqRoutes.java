/*
 * Stand-in for the payment server's overseas remittance (EMQ) endpoints: receivers per user and
 * country, the banks, states and cities of the two countries the app offers, quotes computed from
 * the amount with a fixed rate table and fee, their confirm with the one-shot transaction token,
 * and the recent receivers (friends of type EMQ) that a confirmed transfer adds. A confirmed
 * transfer goes into PaymentServer.payments (trxType 05), which the transaction history reads.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class EmqRoutes implements PaymentServer.Routes {

    private static final String P = "/gw/ifpsmicroservice/api/ifps/";

    /** Per country: currency, HKD rate, bank charge (destination currency), banks, states, cities. */
    private static final Map<String, Object[]> COUNTRIES = new HashMap<>();

    static {
        COUNTRIES.put("PHL", new Object[]{"PHP", "7.05", "50",
                new String[][]{{"PH010", "BDO Unibank"}, {"PH020", "Bank of the Philippine Islands"},
                        {"PH030", "Metropolitan Bank"}},
                new String[][]{}});
        COUNTRIES.put("IDN", new Object[]{"IDR", "1850", "10000",
                new String[][]{{"ID014", "Bank Central Asia"}, {"ID008", "Bank Mandiri"},
                        {"ID002", "Bank Rakyat Indonesia"}},
                new String[][]{{"Jawa Barat", "Bandung", "Bekasi", "Bogor"},
                        {"DKI Jakarta", "Jakarta Pusat", "Jakarta Selatan"},
                        {"Bali", "Denpasar", "Badung"}}});
    }

    public static final BigDecimal FEE = new BigDecimal("50.00");

    /** Receivers of each user by payee id, in the order they were added. */
    public final Map<String, Map<String, JsonObject>> payees = new HashMap<>();
    /** Recent receivers of each user, newest first. */
    public final Map<String, List<JsonObject>> friends = new HashMap<>();
    /** Quoted transfers by resource id; "status" becomes "DONE" once confirmed. */
    public final Map<String, JsonObject> transfers = new HashMap<>();
    private final Set<String> usedTransactionTokens = new HashSet<>();
    private int nextId = 1;

    @Override
    public MockResponse answer(PaymentServer server, RecordedRequest request, String path,
                               JsonObject body) {
        HttpUrl url = request.getRequestUrl();
        String p = url.encodedPath();
        if (!p.startsWith(P + "emq-remittance-") && !p.startsWith(P + "friends")) {
            return null;
        }
        List<String> seg = url.pathSegments().subList(4, url.pathSegments().size());
        boolean emqFriends = seg.get(0).equals("friends")
                && ("EMQ".equals(url.queryParameter("type")) || seg.size() > 1 && seg.get(1).equals("EMQ"));
        if (seg.get(0).equals("friends") && !emqFriends) {
            return null;
        }
        String user = PaymentServer.user(request);
        if (user == null) {
            return PaymentServer.unauthorized();
        }
        Map<String, JsonObject> mine = payees.computeIfAbsent(user, u -> new LinkedHashMap<>());
        List<JsonObject> recent = friends.computeIfAbsent(user, u -> new ArrayList<>());
        String method = request.getMethod();
        String what = seg.size() > 1 ? seg.get(1) : "";

        if (emqFriends && method.equals("GET")) {
            JsonObject answer = new JsonObject();
            answer.add("friendList", array(recent));
            return PaymentServer.ok(answer);
        }
        if (emqFriends && method.equals("DELETE")) {
            String payeeId = PaymentServer.decode(seg.get(2));
            recent.removeIf(f -> f.get("proxyId").getAsString().equals(payeeId));
            return PaymentServer.ok(new JsonObject());
        }
        if (seg.get(0).equals("emq-remittance-payee")) {
            switch (what) {
                case "list":
                    return list(mine, url);
                case "get":
                    return mine.containsKey(seg.get(2)) ? PaymentServer.ok(wrap(mine.get(seg.get(2))))
                            : notFound();
                case "create":
                case "update":
                    return save(mine, recent, what.equals("update") ? seg.get(2) : null, body);
                case "delete":
                    if (mine.remove(seg.get(2)) == null) {
                        return notFound();
                    }
                    recent.removeIf(f -> f.get("proxyId").getAsString().equals(seg.get(2)));
                    return PaymentServer.ok(new JsonObject());
                case "banks":
                case "states":
                case "cities":
                    return lists(what, seg);
                default:
                    return null;
            }
        }
        if (what.equals("create")) {
            return quote(user, mine, body);
        }
        if (seg.size() == 3 && seg.get(2).equals("confirm")) {
            return confirm(server, user, mine, recent, request.getHeader("Authorization"), seg.get(1), body);
        }
        return null;
    }

    private MockResponse list(Map<String, JsonObject> mine, HttpUrl url) {
        int page = Integer.parseInt(url.queryParameter("page"));
        int size = Integer.parseInt(url.queryParameter("size"));
        String query = url.queryParameter("query");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject payee : mine.values()) {
            String text = (payee.get("legalNameFirst").getAsString() + " "
                    + PaymentServer.text(payee, "legalNameLast") + " " + payee.get("accountNumber").getAsString());
            if (query == null || text.toLowerCase().contains(query.toLowerCase())) {
                found.add(payee);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("remittancePayees", array(found.subList(Math.min(page * size, found.size()),
                Math.min((page + 1) * size, found.size()))));
        return PaymentServer.ok(answer);
    }

    private MockResponse save(Map<String, JsonObject> mine, List<JsonObject> recent, String payeeId,
                              JsonObject body) {
        String country = PaymentServer.text(body, "country");
        Object[] c = COUNTRIES.get(country);
        if (c == null) {
            return PaymentServer.error(new JsonObject(), "EMQ0001", "Remittance to this country is not offered.");
        }
        if (payeeId != null && !mine.containsKey(payeeId)) {
            return notFound();
        }
        if (PaymentServer.text(body, "legalNameFirst").isEmpty()
                || PaymentServer.text(body, "accountNumber").isEmpty()
                || bankName((String[][]) c[3], PaymentServer.text(body, "emqBankId")) == null) {
            return PaymentServer.error(new JsonObject(), "EMQ0002", "The receiver's details are incomplete.");
        }
        if (payeeId == null) {
            payeeId = "EMQ" + (nextId++);
        }
        JsonObject payee = body.deepCopy();
        payee.addProperty("payeeId", payeeId);
        payee.addProperty("idCountry", country);
        payee.addProperty("bankName", bankName((String[][]) c[3], PaymentServer.text(body, "emqBankId")));
        mine.put(payeeId, payee);
        for (JsonObject friend : recent) {
            if (friend.get("proxyId").getAsString().equals(payeeId)) {
                friend.addProperty("name", fullName(payee));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("payeeId", payeeId);
        return PaymentServer.ok(answer);
    }

    private static MockResponse lists(String what, List<String> seg) {
        Object[] c = COUNTRIES.get(seg.get(2));
        JsonObject answer = new JsonObject();
        JsonArray items = new JsonArray();
        if (c != null && what.equals("banks")) {
            for (String[] bank : (String[][]) c[3]) {
                JsonObject item = new JsonObject();
                item.addProperty("bankId", bank[0]);
                item.addProperty("bankName", bank[1]);
                items.add(item);
            }
        }
        for (String[] state : c == null ? new String[0][] : (String[][]) c[4]) {
            if (what.equals("states")) {
                items.add(state[0]);
            } else if (what.equals("cities") && state[0].equals(seg.get(3))) {
                for (int i = 1; i < state.length; i++) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", seg.get(2) + "-" + state[i].toUpperCase().replace(' ', '_'));
                    item.addProperty("name", state[i]);
                    items.add(item);
                }
            }
        }
        answer.add(what, items);
        return PaymentServer.ok(answer);
    }

    private MockResponse quote(String user, Map<String, JsonObject> mine, JsonObject body) {
        JsonObject payee = mine.get(PaymentServer.text(body, "payeeId"));
        if (payee == null) {
            return notFound();
        }
        BigDecimal amount = body.get("amount").getAsBigDecimal().setScale(2, RoundingMode.HALF_UP);
        if (amount.compareTo(new BigDecimal(500)) < 0 || amount.compareTo(new BigDecimal(8000)) > 0) {
            return PaymentServer.error(new JsonObject(), "EMQ0003", "The amount must be from HKD 500 to HKD 8,000.");
        }
        Object[] c = COUNTRIES.get(payee.get("country").getAsString());
        BigDecimal rate = new BigDecimal((String) c[1]);
        BigDecimal charge = new BigDecimal((String) c[2]);
        String resourceId = "R" + (nextId++);
        JsonObject quote = new JsonObject();
        quote.addProperty("trxId", "T" + (nextId++));
        quote.addProperty("resourceId", resourceId);
        quote.addProperty("srcAmt", amount.add(FEE));
        quote.addProperty("srcCcy", "HKD");
        quote.addProperty("feeAmt", FEE);
        quote.addProperty("rate", rate);
        quote.addProperty("bankChargeAmt", charge);
        quote.addProperty("bankChargeCcy", (String) c[0]);
        quote.addProperty("destAmt", amount.multiply(rate).subtract(charge).setScale(2, RoundingMode.HALF_UP));
        quote.addProperty("destCcy", (String) c[0]);
        JsonObject transfer = quote.deepCopy();
        transfer.addProperty("user", user);
        transfer.addProperty("payeeId", payee.get("payeeId").getAsString());
        transfer.addProperty("status", "PENDING");
        transfers.put(resourceId, transfer);
        return PaymentServer.ok(quote);
    }

    private MockResponse confirm(PaymentServer server, String user, Map<String, JsonObject> mine,
                                 List<JsonObject> recent, String token, String resourceId, JsonObject body) {
        if (!usedTransactionTokens.add(token)) {
            return PaymentServer.unauthorized();
        }
        JsonObject transfer = transfers.get(resourceId);
        if (transfer == null || !transfer.get("user").getAsString().equals(user)
                || !transfer.get("trxId").getAsString().equals(PaymentServer.text(body, "trxId"))) {
            return PaymentServer.error(new JsonObject(), "EMQ0004", "The transfer could not be found.");
        }
        if (!transfer.get("status").getAsString().equals("PENDING")) {
            return PaymentServer.error(new JsonObject(), "EMQ0005", "The transfer has already been submitted.");
        }
        transfer.addProperty("status", "DONE");
        JsonObject payee = mine.get(transfer.get("payeeId").getAsString());
        BigDecimal total = transfer.get("srcAmt").getAsBigDecimal();
        JsonObject record = server.record(user, transfer.get("trxId").getAsString(), "05", "O");
        record.addProperty("status", "C");
        record.addProperty("cpNameEn", payee == null ? "" : fullName(payee));
        record.addProperty("country", payee == null ? "" : payee.get("country").getAsString());
        record.addProperty("ccy", "HKD");
        record.addProperty("amount", total);
        record.addProperty("srcPrincipalCcy", "HKD");
        record.addProperty("srcPrincipalAmt", total.subtract(FEE));
        record.addProperty("emqChargeCcy", "HKD");
        record.addProperty("emqChargeAmt", FEE);
        record.addProperty("rate", transfer.get("rate").getAsString());
        record.addProperty("sendCcy", transfer.get("destCcy").getAsString());
        record.addProperty("sendAmount", transfer.get("destAmt").getAsBigDecimal());
        record.addProperty("displayTrxRef", transfer.get("trxId").getAsString());
        if (payee != null) {
            recent.removeIf(f -> f.get("proxyId").getAsString().equals(payee.get("payeeId").getAsString()));
            JsonObject friend = new JsonObject();
            friend.addProperty("proxyIdType", "EMQ");
            friend.addProperty("proxyId", payee.get("payeeId").getAsString());
            friend.addProperty("name", fullName(payee));
            friend.addProperty("country", payee.get("country").getAsString());
            recent.add(0, friend);
        }
        return PaymentServer.ok(new JsonObject());
    }

    private static String bankName(String[][] banks, String bankId) {
        for (String[] bank : banks) {
            if (bank[0].equals(bankId)) {
                return bank[1];
            }
        }
        return null;
    }

    private static String fullName(JsonObject payee) {
        return (payee.get("legalNameFirst").getAsString() + " "
                + PaymentServer.text(payee, "legalNameLast")).trim();
    }

    private static JsonObject wrap(JsonObject payee) {
        JsonObject answer = new JsonObject();
        answer.add("remittancePayee", payee);
        return answer;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    private static MockResponse notFound() {
        return PaymentServer.error(new JsonObject(), "EMQ0000", "The receiver could not be found.");
    }
}
