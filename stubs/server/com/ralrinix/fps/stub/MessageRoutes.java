/*
 * The payment server stand-in's part for the message centre (the real server can't be had here):
 * the messages of each user, kept in PaymentServer.messages with their read state, listed newest
 * first in pages with the user's unread count; reading one through the detail call counts it read.
 * Messages originate on the server side: post() adds one, as the bank's systems would.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class MessageRoutes implements PaymentServer.Routes {

    private static final String PATH = "/gw/ifpsmicroservice/api/ifps/notifications";

    /** Adds a message for the user, unread, and returns it (its "messageId" is the next number). */
    public static JsonObject post(PaymentServer server, String user, String subject, String content) {
        synchronized (server) {
            JsonObject message = new JsonObject();
            message.addProperty("user", user);
            message.addProperty("messageId", server.messages.size() + 1);
            message.addProperty("mesgSubject", subject);
            message.addProperty("mesgContent", content);
            message.addProperty("createTime", PaymentServer.now());
            message.addProperty("readOrNotStatus", false);
            server.messages.add(message);
            return message;
        }
    }

    @Override
    public MockResponse answer(PaymentServer server, RecordedRequest request, String path,
                               JsonObject body) {
        if (!request.getMethod().equals("GET") || !path.startsWith(PATH)) {
            return null;
        }
        HttpUrl url = request.getRequestUrl();
        boolean detail = url.encodedPath().equals(PATH + "/detail");
        if (!detail && !url.encodedPath().equals(PATH)) {
            return null;
        }
        String user = PaymentServer.user(request);
        if (user == null) {
            return PaymentServer.unauthorized();
        }
        List<JsonObject> own = new ArrayList<>();
        for (int i = server.messages.size() - 1; i >= 0; i--) {
            if (server.messages.get(i).get("user").getAsString().equals(user)) {
                own.add(server.messages.get(i));
            }
        }
        JsonArray list = new JsonArray();
        JsonObject answer = new JsonObject();
        if (detail) {
            int id = Integer.parseInt(url.queryParameter("messageId"));
            for (JsonObject message : own) {
                if (message.get("messageId").getAsInt() == id) {
                    message.addProperty("readOrNotStatus", true);
                    list.add(shown(message));
                }
            }
            if (list.size() == 0) {
                return PaymentServer.error(answer, "MC0001", "The message could not be found.");
            }
        } else {
            int page = Integer.parseInt(url.queryParameter("page"));
            int size = Integer.parseInt(url.queryParameter("size"));
            int unread = 0;
            for (int i = 0; i < own.size(); i++) {
                if (!own.get(i).get("readOrNotStatus").getAsBoolean()) {
                    unread++;
                }
                if (i >= page * size && i < (page + 1) * size) {
                    list.add(shown(own.get(i)));
                }
            }
            answer.addProperty("unreadMsgCnt", unread);
        }
        answer.add("messageList", list);
        return PaymentServer.ok(answer);
    }

    private static JsonObject shown(JsonObject message) {
        JsonObject copy = message.deepCopy();
        copy.remove("user");
        return copy;
    }
}
