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
        String qrType = PaymentServer.text(body, "qrType");
        String currency = "HKD".equals(PaymentServer.text(body, "ccy")) ? "344"
                : "CNY".equals(PaymentServer.text(body, "ccy")) ? "156" : null;
        if (currency == null || !qrType.equals("STATIC") && !qrType.equals("DYNAMIC")) {
            return PaymentServer.error(answer, "QR0001", "The QR code type or currency is not supported.");
        }
        String amount = null;
        if (qrType.equals("DYNAMIC")) {
            try {
                BigDecimal value = new BigDecimal(PaymentServer.text(body, "amount"));
                if (value.compareTo(BigDecimal.ONE) < 0 || value.scale() > 2) {
                    throw new NumberFormatException();
                }
                amount = value.toPlainString();
            } catch (NumberFormatException e) {
                return PaymentServer.error(answer, "QR0002", "The amount must be at least 1.00.");
            }
        }
        String proxyTag = proxyTag(PaymentServer.text(owner, "proxyIdType"));
        StringBuilder raw = new StringBuilder()
                .append(PayRoutes.field("00", "01"))
                .append(PayRoutes.field("01", qrType.equals("STATIC") ? "11" : "12"))
                .append(PayRoutes.field("26", PayRoutes.field("00", "hk.com.hkicl")
                        + PayRoutes.field("01", PaymentServer.text(owner, "agent"))
                        + PayRoutes.field(proxyTag, PaymentServer.text(owner, "proxyId"))))
                .append(PayRoutes.field("52", "0000"))
                .append(PayRoutes.field("53", currency));
        if (amount != null) {
            raw.append(PayRoutes.field("54", amount));
        }
        raw.append(PayRoutes.field("58", "HK"))
                .append(PayRoutes.field("59", PaymentServer.text(owner, "name")))
                .append(PayRoutes.field("60", "HK"));
        if (!PaymentServer.text(owner, "nameZh").isEmpty()) {
            raw.append(PayRoutes.field("64", PayRoutes.field("00", "ZH")
                    + PayRoutes.field("01", PaymentServer.text(owner, "nameZh"))));
        }
        raw.append("6304");
        raw.append(String.format("%04X", PayRoutes.crc16(raw.toString())));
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
}
