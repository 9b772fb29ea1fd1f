/*
 * Logs the device in by signing a JWT that holds only the device id with a key from the device
 * keystore, then sending it with the language and no token.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ralrinix.fps.keystore.CryptoHelper;
import com.ralrinix.fps.keystore.KeyStoreAccess;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.HashMap;

import retrofit2.Call;

public class LoginApi {

    public LoginApi() {
    }

    /**
     * Keystore failures surface as GeneralSecurityException or IOException before any request is
     * made. The callback is used only once the call is enqueued.
     */
    public Call<JsonObject> login(Context context, ApiResponseCallback callback) throws GeneralSecurityException, IOException {
        KeyStoreAccess access = CryptoHelper.getKeyStoreAccess(context);
        // the device key pair is created on first use
        if (!access.containsKey("FPS")) {
            access.generateKey("FPS");
        }

        HashMap<String, Object> claims = new HashMap<>();
        claims.put("deviceId", FpsUtils.getDeviceUuid(context));

        // The entry must be a private key entry, or this cast throws ClassCastException.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) access.getEntry("FPS");
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();

        // RS256 requires an RSA private key. compact() returns the header.payload.signature
        // string.
        String jws = Jwts.builder()
                .setClaims(claims)
                .signWith(SignatureAlgorithm.RS256, privateKey)
                .compact();

        HashMap<String, String> data = new HashMap<>();
        data.put("lang", LocaleUtils.getRegionCode(context));
        data.put("jws", jws);

        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().loginUser(data);
        call.enqueue(callback);
        return call;
    }
}
