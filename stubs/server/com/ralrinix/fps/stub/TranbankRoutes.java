/*
 * The payment server stand-in's part for transfers to a bank account (the real server can't be
 * had here): the saved bank payees of each user (friends of type ACCT: the accounts that its
 * completed transfers in PaymentServer.payments went to, less those removed); and the account
 * transfers themselves, to the participant banks of PayRoutes: a
 * create that checks the request and keeps the transfer pending, and a confirm, under the one-shot
 * transaction token, that carries it out once and records it in PaymentServer.payments. The jws
 * headers are not checked here.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class TranbankRoutes implements PaymentServer.Routes {

    private static final String API = "/gw/ifpsmicroservice/api/ifps/";

    /** Created transfers waiting for their confirm, by resourceId. */
    private final Map<String, JsonObject> pending = new HashMap<>();
    private final Set<String> confirmed = new HashSet<>();
    private int sequence = 0;

    @Override
    public MockResponse answer(PaymentServer server, RecordedRequest request, String path,
                               JsonObject body) {
        if (!path.startsWith(API)) {
            return null;
        }
        HttpUrl url = request.getRequestUrl();
        List<String> segments = url.pathSegments().subList(4, url.pathSize());
        String method = request.getMethod();
        String resource = segments.get(0);
        boolean friendsCall = resource.equals("friends") && (method.equals("GET")
                ? "ACCT".equals(url.queryParameter("type"))
                : method.equals("DELETE") && segments.size() == 3 && segments.get(1).equals("BBAN"));
        boolean createCall = resource.equals("payments") && method.equals("POST")
                && segments.size() == 1 && body.has("payeeIdType")
                && body.get("payeeIdType").getAsString().equals("BBAN");
        boolean confirmCall = resource.equals("payments") && method.equals("POST")
                && segments.size() == 3 && segments.get(2).equals("confirm")
                && (pending.containsKey(segments.get(1)) || confirmed.contains(segments.get(1)));
        if (!friendsCall && !createCall && !confirmCall) {
            return null;
        }
        String user = PaymentServer.user(request);
        if (user == null) {
            return PaymentServer.unauthorized();
        }
        if (friendsCall) {
            return method.equals("GET") ? friendList(server, user) : deleteFriend(server, user, segments.get(2));
        }
        if (createCall) {
            return create(user, body);
        }
        return confirm(server, user, segments.get(1), body);
    }

    /** The user's saved bank payees: the accounts paid to (the latest transfer wins), less those removed. */
    private static LinkedHashMap<String, JsonObject> friendsOf(PaymentServer server, String user) {
        LinkedHashMap<String, JsonObject> friends = new LinkedHashMap<>();
        for (JsonObject payment : server.payments) {
            if (user.equals(PaymentServer.text(payment, "user"))
                    && "BBAN".equals(PaymentServer.text(payment, "cpProxyIdType"))
                    && !payment.has("payeeRemoved")) {
                JsonObject friend = new JsonObject();
                friend.addProperty("proxyIdType", "BBAN");
                friend.addProperty("proxyId", PaymentServer.text(payment, "cpProxyId"));
                friend.addProperty("name", PaymentServer.text(payment, "cpNameEn"));
                friend.addProperty("lastAgent", PaymentServer.text(payment, "cpAgent"));
                friend.addProperty("lastCurrency", PaymentServer.text(payment, "ccy"));
                friends.remove(PaymentServer.text(payment, "cpProxyId"));
                friends.put(PaymentServer.text(payment, "cpProxyId"), friend);
            }
        }
        return friends;
    }

    private MockResponse friendList(PaymentServer server, String user) {
        JsonArray list = new JsonArray();
        for (JsonObject friend : friendsOf(server, user).values()) {
            list.add(friend);
        }
        JsonObject answer = new JsonObject();
        answer.add("friendList", list);
        return PaymentServer.ok(answer);
    }

    private MockResponse deleteFriend(PaymentServer server, String user, String encoded) {
        String account = PaymentServer.decode(encoded);
        if (!friendsOf(server, user).containsKey(account)) {
            return PaymentServer.error(new JsonObject(), "FR0001", "The payee is not in your list.");
        }
        for (JsonObject payment : server.payments) {
            if (user.equals(PaymentServer.text(payment, "user"))
                    && account.equals(PaymentServer.text(payment, "cpProxyId"))) {
                payment.addProperty("payeeRemoved", true);
            }
        }
        return PaymentServer.ok(new JsonObject());
    }

    private MockResponse create(String user, JsonObject body) {
        double amount;
        try {
            amount = Double.parseDouble(PaymentServer.text(body, "amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount < 1) {
            return PaymentServer.error(new JsonObject(), "PM0003", "The amount is not valid.");
        }
        if (!PayRoutes.BANKS.containsKey(PaymentServer.text(body, "payeeAgent"))) {
            return PaymentServer.error(new JsonObject(), "PM0004", "The receiving bank is not an FPS participant.");
        }
        if (PaymentServer.text(body, "payeeId").isEmpty() || PaymentServer.text(body, "payeeName").isEmpty()) {
            return PaymentServer.error(new JsonObject(), "PM0005", "The payee account and name are required.");
        }
        sequence++;
        JsonObject transfer = body.deepCopy();
        transfer.addProperty("user", user);
        transfer.addProperty("trxId", "FT" + (100000 + sequence));
        transfer.addProperty("resourceId", "R" + Long.toHexString(System.nanoTime()) + sequence);
        pending.put(transfer.get("resourceId").getAsString(), transfer);
        JsonObject answer = new JsonObject();
        answer.addProperty("trxId", transfer.get("trxId").getAsString());
        answer.addProperty("resourceId", transfer.get("resourceId").getAsString());
        return PaymentServer.ok(answer);
    }

    private MockResponse confirm(PaymentServer server, String user, String resourceId,
                                 JsonObject body) {
        JsonObject transfer = pending.get(resourceId);
        if (transfer == null) {
            return PaymentServer.error(new JsonObject(), "PM0006", "This transfer has already been confirmed.");
        }
        if (!transfer.get("user").getAsString().equals(user)
                || !transfer.get("trxId").getAsString().equals(PaymentServer.text(body, "trxId"))) {
            return PaymentServer.error(new JsonObject(), "PM0007", "The transfer could not be confirmed.");
        }
        pending.remove(resourceId);
        confirmed.add(resourceId);

        String[] bank = PayRoutes.BANKS.get(PaymentServer.text(transfer, "payeeAgent"));
        JsonObject payment = server.record(user, PaymentServer.text(transfer, "trxId"), "01", "O");
        payment.addProperty("status", "C");
        payment.addProperty("cpNameEn", PaymentServer.text(transfer, "payeeName"));
        payment.addProperty("cpNameZh", PaymentServer.text(transfer, "payeeNameZh"));
        payment.addProperty("cpProxyId", PaymentServer.text(transfer, "payeeId"));
        payment.addProperty("cpProxyIdType", "BBAN");
        payment.addProperty("cpAccountNo", PaymentServer.text(transfer, "payeeId"));
        payment.addProperty("cpAgent", PaymentServer.text(transfer, "payeeAgent"));
        payment.addProperty("cpAgentNameEn", bank[0]);
        payment.addProperty("cpAgentNameZh", bank[2]);
        payment.addProperty("cpAgentNameTw", bank[1]);
        payment.addProperty("cpAgentIsSvf", "N");
        payment.addProperty("isDefaultAgent", "N");
        payment.addProperty("ccy", PaymentServer.text(transfer, "ccy"));
        payment.addProperty("amount", PaymentServer.text(transfer, "amount"));
        payment.addProperty("remarks", PaymentServer.text(transfer, "remarks"));
        payment.addProperty("displayTrxRef", PaymentServer.text(transfer, "trxId"));

        return PaymentServer.ok(new JsonObject());
    }
}
