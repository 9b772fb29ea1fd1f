/*
 * The payment server's Pay part (stand-in, see PaymentServer): the FPS directory (addressing), the
 * participant banks, each user's recent payees (friends of type FPS), payments made by mobile
 * number, e-mail or FPS ID with their confirmation by the one-shot transaction token, and the
 * decoding of FPS payment QR codes (EMVCo merchant-presented format, as FPS QR codes are).
 * Confirmed payments go into PaymentServer.payments, which the transaction history reads.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class PayRoutes implements PaymentServer.Routes {

    private static final String PREFIX = "/gw/ifpsmicroservice/api/ifps/";

    /**
     * Participant banks by clearing code: engName, chtName, chsName, defaultReceiptMode,
     * rtSwitchStatus. Transfers to a bank account (TranbankRoutes) go to these banks too.
     */
    public static final Map<String, String[]> BANKS = new LinkedHashMap<>();

    static {
        BANKS.put("003", new String[]{"Harbour Bank", "海港銀行", "海港银行", "R", ""});
        BANKS.put("004", new String[]{"Peak Savings Bank", "山頂儲蓄銀行", "山顶储蓄银行", "B", ""});
        BANKS.put("012", new String[]{"Kowloon Commercial Bank", "九龍商業銀行", "九龙商业银行", "R", ""});
        BANKS.put("024", new String[]{"Victoria Trust Bank", "維多利亞信託銀行", "维多利亚信托银行", "R", "B"});
        BANKS.put("388", new String[]{"Lion Rock Wallet", "獅子山錢包", "狮子山钱包", "R", ""});
    }

    /** FPS directory: "type:proxy" -> nameEn, nameZh, customerType, clearing codes (default bank first). */
    private final Map<String, String[]> directory = new HashMap<>();
    /** Recent FPS payees of each user, the latest first. */
    private final Map<String, List<JsonObject>> recents = new HashMap<>();
    /** Payments created and not yet confirmed, by resourceId. */
    private final Map<String, JsonObject> pending = new HashMap<>();
    private final Set<String> usedTransactionTokens = new HashSet<>();
    /** What each user can still pay, by "user:ccy"; 50,000.00 to start with. */
    private final Map<String, BigDecimal> balances = new HashMap<>();
    private int sequence = 0;

    public PayRoutes() {
        directory.put("MOBN:+852-91234567", new String[]{"CHAN TAI MAN", "陳大文", "PERS", "003", "012"});
        directory.put("MOBN:+852-61234567", new String[]{"LEE SIU MING", "", "PERS", "388"});
        directory.put("EMAL:mary@example.com", new String[]{"WONG MEI LING", "黃美玲", "PERS", "004", "003"});
        directory.put("SVID:1234567", new String[]{"KOWLOON TEA HOUSE", "九龍茶樓", "CORP", "012"});
    }

    @Override
    public MockResponse answer(PaymentServer server, RecordedRequest request, String path, JsonObject body) {
        if (!path.startsWith(PREFIX)) {
            return null;
        }
        HttpUrl url = request.getRequestUrl();
        List<String> segments = url.pathSegments().subList(4, url.pathSize());
        String method = request.getMethod();
        String first = segments.get(0);
        boolean mine = first.equals("addressing") || first.equals("participants")
                || first.equals("paymentTemplateQRCode")
                || (first.equals("friends") && (method.equals("DELETE")
                ? isProxyType(segments.get(1)) : "FPS".equals(url.queryParameter("type"))))
                // Payments to a proxy (mobile, e-mail, FPS ID) and their confirmations.
                || (first.equals("payments") && method.equals("POST") && (segments.size() == 1
                ? isProxyType(PaymentServer.text(body, "payeeIdType")) : pending.containsKey(segments.get(1))));
        if (!mine) {
            return null;
        }
        String user = PaymentServer.user(request);
        if (user == null) {
            return PaymentServer.unauthorized();
        }
        switch (first) {
            case "friends":
                return method.equals("GET") ? friends(user)
                        : deleteFriend(user, segments.get(1), PaymentServer.decode(segments.get(2)));
            case "addressing":
                return addressing(segments.get(1), PaymentServer.decode(segments.get(2)),
                        url.queryParameter("agent"));
            case "participants":
                return segments.size() > 1 && !segments.get(1).isEmpty()
                        ? participant(segments.get(1)) : participants(url);
            case "paymentTemplateQRCode":
                return segments.get(1).equals("decode") ? decodeQr(request, body) : null;
            default:
                return segments.size() == 1 ? createPayment(user, request, body)
                        : confirmPayment(server, user, request, segments.get(1), body);
        }
    }

    private static boolean isProxyType(String type) {
        return type.equals("MOBN") || type.equals("EMAL") || type.equals("SVID");
    }

    private MockResponse friends(String user) {
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject friend : recents.getOrDefault(user, new ArrayList<>())) {
            list.add(friend);
        }
        answer.add("friendList", list);
        return PaymentServer.ok(answer);
    }

    private MockResponse deleteFriend(String user, String type, String proxyId) {
        List<JsonObject> list = recents.getOrDefault(user, new ArrayList<>());
        for (JsonObject friend : list) {
            if (friend.get("proxyIdType").getAsString().equals(type)
                    && friend.get("proxyId").getAsString().equals(proxyId)) {
                list.remove(friend);
                return PaymentServer.ok(new JsonObject());
            }
        }
        return PaymentServer.error(new JsonObject(), "FR0001", "This payee is not in your recent payees.");
    }

    private MockResponse addressing(String type, String proxyId, String agent) {
        String[] entry = directory.get(type + ":" + proxyId);
        if (entry == null) {
            return type.equals("MOBN") || type.equals("EMAL")
                    ? PaymentServer.error(new JsonObject(), "IA1002.A00005", "The payee has not registered for FPS.")
                    : PaymentServer.error(new JsonObject(), "IA1000.A00004", "No FPS account is found for this FPS ID.");
        }
        JsonArray list = new JsonArray();
        for (int i = 3; i < entry.length; i++) {
            if (agent == null || agent.equals(entry[i])) {
                JsonObject account = new JsonObject();
                account.addProperty("proxyId", proxyId);
                account.addProperty("cusDisplayedNameEn", entry[0]);
                account.addProperty("cusDisplayedNameZh", entry[1]);
                account.addProperty("agent", entry[i]);
                account.addProperty("customerType", entry[2]);
                account.add("supportedOptions", new JsonArray());
                list.add(account);
            }
        }
        if (list.size() == 0) {
            return PaymentServer.error(new JsonObject(), "IA1000.A00004", "The payee has no account at this bank.");
        }
        JsonObject answer = new JsonObject();
        answer.add("addressInfoList", list);
        return PaymentServer.ok(answer);
    }

    private JsonObject bank(String code) {
        String[] names = BANKS.get(code);
        JsonObject bank = new JsonObject();
        bank.addProperty("clearingCode", code);
        bank.addProperty("engName", names[0]);
        bank.addProperty("chtName", names[1]);
        bank.addProperty("chsName", names[2]);
        bank.addProperty("defaultReceiptMode", names[3]);
        bank.addProperty("rtSwitchStatus", names[4]);
        return bank;
    }

    private MockResponse participants(HttpUrl url) {
        String name = url.queryParameter("bankName");
        // "participants/" (no clearing code) is the list too, from its start.
        int page = url.queryParameter("page") == null ? 0 : Integer.parseInt(url.queryParameter("page"));
        int size = url.queryParameter("size") == null ? 50 : Integer.parseInt(url.queryParameter("size"));
        List<JsonObject> found = new ArrayList<>();
        for (String code : BANKS.keySet()) {
            String[] names = BANKS.get(code);
            if (name == null || names[0].toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))
                    || names[1].contains(name) || names[2].contains(name)) {
                found.add(bank(code));
            }
        }
        JsonArray list = new JsonArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
            list.add(found.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("participantList", list);
        return PaymentServer.ok(answer);
    }

    private MockResponse participant(String code) {
        JsonArray list = new JsonArray();
        if (BANKS.containsKey(code)) {
            list.add(bank(code));
        }
        JsonObject answer = new JsonObject();
        answer.add("participantList", list);
        return PaymentServer.ok(answer);
    }

    private MockResponse createPayment(String user, RecordedRequest request, JsonObject body) {
        if (!PaymentServer.signedBody(request, body)) {
            return PaymentServer.error(new JsonObject(), "PY0001", "The request signature does not match.");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(PaymentServer.text(body, "amount"));
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        String ccy = PaymentServer.text(body, "ccy");
        if (amount.compareTo(BigDecimal.ONE) < 0 || amount.scale() > 2
                || amount.compareTo(new BigDecimal("99999.99")) > 0
                || !(ccy.equals("HKD") || ccy.equals("CNY"))) {
            return PaymentServer.error(new JsonObject(), "PY0002", "The amount or currency is not valid.");
        }
        String agent = PaymentServer.text(body, "payeeAgent");
        String[] entry = directory.get(PaymentServer.text(body, "payeeIdType") + ":"
                + PaymentServer.text(body, "payeeId"));
        if (!BANKS.containsKey(agent) || entry == null
                || !java.util.Arrays.asList(entry).subList(3, entry.length).contains(agent)) {
            return PaymentServer.error(new JsonObject(), "IA1000.A00004", "The payee has no account at this bank.");
        }
        sequence++;
        JsonObject payment = body.deepCopy();
        payment.addProperty("user", user);
        payment.addProperty("trxId", String.format(Locale.ROOT, "T%08d", sequence));
        payment.addProperty("resourceId", String.format(Locale.ROOT, "R%08d", sequence));
        payment.addProperty("amount", amount.setScale(2).toPlainString());
        pending.put(payment.get("resourceId").getAsString(), payment);
        JsonObject answer = new JsonObject();
        answer.addProperty("trxId", payment.get("trxId").getAsString());
        answer.addProperty("resourceId", payment.get("resourceId").getAsString());
        return PaymentServer.ok(answer);
    }

    private MockResponse confirmPayment(PaymentServer server, String user, RecordedRequest request,
                                        String resourceId, JsonObject body) {
        // The transaction token is good for one confirmation only.
        if (!usedTransactionTokens.add(request.getHeader("Authorization"))) {
            return PaymentServer.unauthorized();
        }
        JsonObject payment = pending.get(resourceId);
        if (payment == null || !payment.get("user").getAsString().equals(user)
                || !PaymentServer.text(body, "trxId").equals(payment.get("trxId").getAsString())
                || !resourceId.equals(
                        PaymentServer.text(PaymentServer.claims(request.getHeader("jws")), "rn"))) {
            return PaymentServer.error(new JsonObject(), "PY0003", "This payment cannot be confirmed.");
        }
        pending.remove(resourceId);
        String ccy = payment.get("ccy").getAsString();
        BigDecimal amount = new BigDecimal(payment.get("amount").getAsString());
        BigDecimal balance = balances.getOrDefault(user + ":" + ccy, new BigDecimal("50000.00"));
        String[] bank = BANKS.get(payment.get("payeeAgent").getAsString());

        JsonObject record = server.record(user, payment.get("trxId").getAsString(), "01", "O");
        record.addProperty("cpNameEn", PaymentServer.text(payment, "payeeName"));
        record.addProperty("cpNameZh", PaymentServer.text(payment, "payeeNameZh"));
        record.addProperty("cpProxyIdType", PaymentServer.text(payment, "payeeIdType"));
        record.addProperty("cpProxyId", PaymentServer.text(payment, "payeeId"));
        record.addProperty("cpAgentNameEn", bank[0]);
        record.addProperty("cpAgentNameTw", bank[1]);
        record.addProperty("cpAgentNameZh", bank[2]);
        record.addProperty("cpAgentIsSvf", payment.get("payeeAgent").getAsString().equals("388") ? "Y" : "N");
        record.addProperty("isDefaultAgent", PaymentServer.text(payment, "isDefaultAgent"));
        record.addProperty("ccy", ccy);
        record.addProperty("amount", payment.get("amount").getAsString());
        record.addProperty("remarks", PaymentServer.text(payment, "remarks"));
        record.addProperty("debtorReference", PaymentServer.text(payment, "debtorReference"));
        record.addProperty("displayTrxRef", "FRN" + payment.get("trxId").getAsString().substring(1));
        if (balance.compareTo(amount) < 0) {
            record.addProperty("status", "F");
            record.addProperty("errorCode", "PY0004");
            record.addProperty("errorDesc", "Insufficient balance");
            return PaymentServer.error(new JsonObject(), "PY0004", "Insufficient balance.");
        }
        balances.put(user + ":" + ccy, balance.subtract(amount));
        record.addProperty("status", "C");

        List<JsonObject> list = recents.computeIfAbsent(user, k -> new ArrayList<>());
        list.removeIf(f -> f.get("proxyIdType").getAsString().equals(PaymentServer.text(payment, "payeeIdType"))
                && f.get("proxyId").getAsString().equals(PaymentServer.text(payment, "payeeId")));
        JsonObject friend = new JsonObject();
        friend.addProperty("proxyIdType", PaymentServer.text(payment, "payeeIdType"));
        friend.addProperty("proxyId", PaymentServer.text(payment, "payeeId"));
        friend.addProperty("name", PaymentServer.text(payment, "payeeName"));
        friend.addProperty("lastAgent", PaymentServer.text(payment, "payeeAgent"));
        friend.addProperty("lastCurrency", ccy);
        list.add(0, friend);
        return PaymentServer.ok(new JsonObject());
    }

    private MockResponse decodeQr(RecordedRequest request, JsonObject body) {
        if (!PaymentServer.signedBody(request, body)) {
            return PaymentServer.error(new JsonObject(), "PY0001", "The request signature does not match.");
        }
        String raw = PaymentServer.text(body, "rawData");
        Map<String, String> tags = tlv(raw);
        Map<String, String> account = tlv(tags.getOrDefault("26", ""));
        String crc = raw.length() > 4 ? raw.substring(0, raw.length() - 4) : "";
        if (tags.isEmpty() || !"hk.com.hkicl".equals(account.get("00"))
                || !String.format("%04X", crc16(crc)).equals(tags.get("63"))) {
            return PaymentServer.error(new JsonObject(), "QR0001", "This is not a valid FPS QR code.");
        }
        String type = account.containsKey("02") ? "SVID" : account.containsKey("03") ? "MOBN" : "EMAL";
        String proxyId = account.getOrDefault("02", account.getOrDefault("03", account.get("04")));
        String[] entry = directory.get(type + ":" + proxyId);
        if (entry == null) {
            return PaymentServer.error(new JsonObject(), "IA1000.A00004", "The payee of this QR code is not found.");
        }
        Map<String, String> extra = tlv(tags.getOrDefault("62", ""));
        JsonObject bill = new JsonObject();
        bill.addProperty("payeeId", proxyId);
        bill.addProperty("payeeIdType", type);
        bill.addProperty("payeeName", entry[0]);
        bill.addProperty("payeeNameZh", entry[1]);
        bill.addProperty("payeeCustomerType", entry[2]);
        if (account.containsKey("01")) {
            bill.addProperty("payeeAgent", account.get("01"));
        }
        bill.addProperty("ccy", "156".equals(tags.get("53")) ? "CNY" : "HKD");
        if (tags.containsKey("54")) {
            bill.addProperty("amount", tags.get("54"));
        }
        if (extra.containsKey("01")) {
            bill.addProperty("billNum", extra.get("01"));
        }
        if (extra.containsKey("05")) {
            bill.addProperty("referenceLabel", extra.get("05"));
        }
        return PaymentServer.ok(bill);
    }

    /** Tag-length-value fields (two-digit tag, two-digit length); empty when malformed. */
    private static Map<String, String> tlv(String data) {
        Map<String, String> fields = new LinkedHashMap<>();
        int i = 0;
        try {
            while (i < data.length()) {
                int length = Integer.parseInt(data.substring(i + 2, i + 4));
                fields.put(data.substring(i, i + 2), data.substring(i + 4, i + 4 + length));
                i += 4 + length;
            }
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
        return fields;
    }

    /** CRC-16/CCITT-FALSE, the checksum of tag 63 of an EMVCo QR payload. */
    static int crc16(String data) {
        int crc = 0xFFFF;
        for (byte b : data.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** An FPS payment QR code of a payee in the directory, as the payee's bank prints it. */
    public static String qrCode(String proxyTag, String proxyId, String bank, String ccy, String amount,
                                String billNumber) {
        String account = field("00", "hk.com.hkicl") + (bank == null ? "" : field("01", bank))
                + field(proxyTag, proxyId);
        String payload = field("00", "01") + field("01", amount == null ? "11" : "12") + field("26", account)
                + field("52", "0000") + field("53", ccy.equals("CNY") ? "156" : "344")
                + (amount == null ? "" : field("54", amount)) + field("58", "HK") + field("59", "NA")
                + field("60", "HK") + (billNumber == null ? "" : field("62", field("01", billNumber)))
                + "6304";
        return payload + String.format("%04X", crc16(payload));
    }

    static String field(String tag, String value) {
        return tag + String.format(Locale.ROOT, "%02d", value.length()) + value;
    }
}
