/*
 * Stand-in for the payment server's transaction history: GET payments pages the signed-in user's
 * payments that the other parts of the server made (PaymentServer.payments), newest first, type=1
 * the ones still in progress (status I or P), type=0 the finished ones; GET
 * payments/{trxId}/detail gives one of them.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class TransactionRoutes implements PaymentServer.Routes {

    private static final String PAYMENTS = "/gw/ifpsmicroservice/api/ifps/payments";

    @Override
    public MockResponse answer(PaymentServer server, RecordedRequest request, String path,
                               JsonObject body) {
        HttpUrl url = request.getRequestUrl();
        List<String> segments = url.pathSegments();
        boolean list = url.encodedPath().equals(PAYMENTS);
        boolean detail = url.encodedPath().startsWith(PAYMENTS + "/") && segments.size() == 7
                && segments.get(6).equals("detail");
        if (!"GET".equals(request.getMethod()) || !list && !detail) {
            return null;
        }
        String user = PaymentServer.user(request);
        if (user == null) {
            return PaymentServer.unauthorized();
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject payment : server.payments) {
            if (user.equals(PaymentServer.text(payment, "user"))) {
                mine.add(payment);
            }
        }
        if (detail) {
            for (JsonObject payment : mine) {
                if (segments.get(5).equals(PaymentServer.text(payment, "trxId"))) {
                    JsonArray rows = new JsonArray();
                    rows.add(payment);
                    JsonObject answer = new JsonObject();
                    answer.add("paymentTrxHistDtlList", rows);
                    return PaymentServer.ok(answer);
                }
            }
            return PaymentServer.error(new JsonObject(), "TX0001", "The transaction is not found.");
        }
        String type = url.queryParameter("type");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject payment : mine) {
            boolean open = PaymentServer.text(payment, "status").matches("[IP]");
            if (type == null || type.equals("1") == open) {
                found.add(payment);
            }
        }
        // Newest first; of two made at the same time, the one made later.
        Collections.reverse(found);
        found.sort((a, b) -> PaymentServer.text(b, "trxDate").compareTo(PaymentServer.text(a, "trxDate")));
        int page = Integer.parseInt(url.queryParameter("page"));
        int size = Integer.parseInt(url.queryParameter("size"));
        JsonArray rows = new JsonArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
            rows.add(found.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("paymentTrxHistList", rows);
        return PaymentServer.ok(answer);
    }
}
