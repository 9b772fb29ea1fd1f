/*
 * Stand-in for the payment server's QR code templates (request money): POST
 * paymentTemplateQRCode/encode turns the signed-in user's own FPS registration into the raw data
 * of a QR code, in the EMVCo merchant-presented layout that FPS codes use:
 *   00 "01" payload format; 01 "11" static or "12" dynamic;
 *   26 FPS account: 00 "hk.com.hkicl", 01 clearing code of the bank, then 02 FPS ID (SVID),
 *      03 mobile number (MOBN) or 04 e-mail (EMAL);
 *   52 "0000"; 53 currency, ISO 4217 numeric (344 HKD, 156 CNY); 54 amount (dynamic only);
 *   58 "HK"; 59 payee name; 60 "HK"; 64 alternate language: 00 "ZH", 01 Chinese name (if any);
 *   63 CRC-16/CCITT-FALSE of all that precedes it, "6304" included, four upper-case hex digits.
 * Each field is id, two-digit length, value. paymentTemplateQRCode/decode reads it back.
 */
package com.ralrinix.fps.stub;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class QrRoutes implements PaymentServer.Routes {

    private static final String ENCODE = "/gw/ifpsmicroservice/api/ifps/paymentTemplateQRCode/encode";

    /**
     * The FPS registrations of the bank's users: user -> {proxyIdType, proxyId, name, nameZh,
     * agent}. A user without one has no active addressing (isActiveHkiclAcc false).
     */
    public static final Map<String, JsonObject> REGISTRATIONS = new ConcurrentHashMap<>();

    @Override
    public MockResponse answer(PaymentServer server, RecordedRequest request, String path,
                               JsonObject body) {
        if (!path.equals(ENCODE) || !"POST".equals(request.getMethod())) {
            return null;
        }
        String user = PaymentServer.user(request);
        if (user == null) {
            return PaymentServer.unauthorized();
        }
        JsonObject answer = new JsonObject();
        JsonObject owner = REGISTRATIONS.get(user);
        answer.addProperty("isActiveHkiclAcc", owner != null);
        if (owner == null) {
            return PaymentServer.ok(answer);
        }
        String qrType = text(body, "qrType");
        String currency = "HKD".equals(text(body, "ccy")) ? "344"
                : "CNY".equals(text(body, "ccy")) ? "156" : null;
        if (currency == null || !qrType.equals("STATIC") && !qrType.equals("DYNAMIC")) {
            return PaymentServer.error(answer, "QR0001", "The QR code type or currency is not supported.");
        }
        String amount = null;
        if (qrType.equals("DYNAMIC")) {
            try {
                BigDecimal value = new BigDecimal(text(body, "amount"));
                if (value.compareTo(BigDecimal.ONE) < 0 || value.scale() > 2) {
                    throw new NumberFormatException();
                }
                amount = value.toPlainString();
            } catch (NumberFormatException e) {
                return PaymentServer.error(answer, "QR0002", "The amount must be at least 1.00.");
            }
        }
        String proxyTag = proxyTag(text(owner, "proxyIdType"));
        StringBuilder raw = new StringBuilder()
                .append(field("00", "01"))
                .append(field("01", qrType.equals("STATIC") ? "11" : "12"))
                .append(field("26", field("00", "hk.com.hkicl") + field("01", text(owner, "agent"))
                        + field(proxyTag, text(owner, "proxyId"))))
                .append(field("52", "0000"))
                .append(field("53", currency));
        if (amount != null) {
            raw.append(field("54", amount));
        }
        raw.append(field("58", "HK")).append(field("59", text(owner, "name")))
                .append(field("60", "HK"));
        if (!text(owner, "nameZh").isEmpty()) {
            raw.append(field("64", field("00", "ZH") + field("01", text(owner, "nameZh"))));
        }
        raw.append("6304");
        raw.append(String.format("%04X", crc(raw.toString())));
        answer.addProperty("rawData", raw.toString());
        return PaymentServer.ok(answer);
    }

    private static String proxyTag(String proxyIdType) {
        switch (proxyIdType) {
            case "MOBN":
                return "03";
            case "EMAL":
                return "04";
            default:
                return "02";
        }
    }

    private static String field(String id, String value) {
        return id + String.format("%02d", value.length()) + value;
    }

    private static int crc(String data) {
        int crc = 0xFFFF;
        for (byte b : data.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }
}
