/*
 * Registers this device with the server for the signed-in user. register first makes sure the
 * "FPS" key pair exists in the keystore and reads its certificate's public key. It then gathers
 * the device id, push token, region code and signed token into one body and enqueues the request.
 * The key must exist before the token is built, which is why the keystore step comes first.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.ralrinix.fps.keystore.CryptoHelper;
import com.ralrinix.fps.keystore.KeyStoreAccess;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;


import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;

import retrofit2.Call;

public class RegisterTokenApi {

    public RegisterTokenApi() {
    }

    /**
     * Device registration: binds the device id, the public key of the "FPS" key pair and the push
     * token to the signed-in user. As in LoginApi, a JWS of the deviceId claim signed RS256 with
     * that key (FpsUtils.getAccessToken) proves the key is held. Keystore errors are thrown before
     * any request is made.
     */
    public Call<JsonObject> register(Context context, String pushToken, ApiResponseCallback callback) throws GeneralSecurityException, IOException {
        // Generating the key only when it is absent keeps the same key pair across repeated calls,
        // so the public key sent stays the same.
        KeyStoreAccess access = CryptoHelper.getKeyStoreAccess(context);
        if (!access.containsKey("FPS")) {
            access.generateKey("FPS");
        }
        // The cast requires the entry under "FPS" to be a private key entry; any other entry type
        // throws ClassCastException here, before any request.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) access.getEntry("FPS");

        String deviceId = FpsUtils.getDeviceUuid(context);
        // Runs after the key check, so the signing key exists when this token is built.
        String jws = FpsUtils.getAccessToken(context);

        // X.509 encoding of the public key, standard Base64 without line breaks
        String publicKey = Base64.encodeToString(privateKeyEntry.getCertificate().getPublicKey().getEncoded(), Base64.NO_WRAP);

        // All five values are strings; pushToken is passed through as given, with no check.
        HashMap<String, String> data = new HashMap<>();
        data.put("lang", LocaleUtils.getRegionCode(context));
        data.put("deviceId", deviceId);
        data.put("pushToken", pushToken);
        data.put("publicKey", publicKey);
        data.put("jws", jws);

        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().registerUser(ApiClient.getInstance(context).getAccessToken(), data);
        call.enqueue(callback);
        return call;
    }
}
