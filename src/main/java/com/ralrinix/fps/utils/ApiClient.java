/*
 * Builds one shared Retrofit client for the backend: its HTTPS connections are pinned to one
 * certificate key, and its Gson reads and writes only fields marked @Expose. It also formats
 * stored tokens as bearer headers. It creates the RS256 JWTs sent as request signatures, using a
 * private key stored under the alias FPS in the device keystore; the key is created on first use.
 */
package com.ralrinix.fps.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.keystore.CryptoHelper;
import com.ralrinix.fps.keystore.KeyStoreAccess;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * getInstance fills this lazily and keeps it for the life of the process.
     */
    public static ApiClient instance;
    private Retrofit retrofit;
    private AuthStateManager accessTokenStore;
    private TransactionAuthStateManager refreshTokenStore;
    private String tokenPrefix = "Bearer";
    private Gson gson;
    private Context context;
    /**
     * A connection to the listed host fails unless its certificate chain contains a key whose
     * SHA-256 hash matches this pin.
     */
    static final CertificatePinner CERTIFICATE_PINNER = new CertificatePinner.Builder()
            .add("payments.example", "sha256/WoiWRyIOVNa9ihaBciRSC7XHjliYS9VwUGOIud4PB18=")
            .build();

    public ApiClient(Context context) {
        this.context = context;
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Reads and connects each time out after 75 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(75, TimeUnit.SECONDS)
                .connectTimeout(75, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .certificatePinner(CERTIFICATE_PINNER)
                .build();
        // Request and response models are written and read only through their @Expose fields, and
        // characters such as < and & are left unescaped.
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("fps.api.url", "https://payments.example/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        accessTokenStore = AuthStateManager.getInstance(context);
        refreshTokenStore = TransactionAuthStateManager.getInstance(context);
    }

    /**
     * Only the first caller's context is kept; the contexts passed in later calls are ignored.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    public APIUtils.WebService getWebService() {
        // Each call builds a new service proxy over the same shared Retrofit instance.
        return retrofit.create(APIUtils.WebService.class);
    }

    public Gson getGson() {
        return gson;
    }

    public String getAccessToken() {
        // Produces the header value, for example Bearer followed by a space and the token.
        return tokenPrefix + " " + accessTokenStore.getCurrentState().getAccessToken();
    }

    // Signs the claim with the device key, creating the key on first use
    public String createRnJwt(String rn) {
        try {
            KeyStoreAccess keyStoreAccess = CryptoHelper.getKeyStoreAccess(context);
            if (!keyStoreAccess.containsKey("FPS")) {
                keyStoreAccess.generateKey("FPS");
            }
            Key key = ((KeyStore.PrivateKeyEntry) keyStoreAccess.getEntry("FPS")).getPrivateKey();
            Map<String, Object> claims = new HashMap<>();
            claims.put("rn", rn);
            // The token holds one claim, rn, signed with the private key. Any exception, including
            // a missing key entry, returns an empty string instead of a token.
            return Jwts.builder().setClaims(claims).
                    signWith(SignatureAlgorithm.RS256, key).compact();

        } catch (Exception e) {
            return "";
        }
    }

    public String getRefreshToken() {
        // Built the same way as getAccessToken, but from the TransactionAuthStateManager store.
        return tokenPrefix + " " + refreshTokenStore.getCurrentState().getAccessToken();
    }

    public String createHashJwt(String str) {
        // The hash is computed outside the try block, so any exception from it reaches the caller.
        // Only keystore and signing failures turn into an empty string.
        String hashvalue = CryptoHelper.hash(str);
        try {
            KeyStoreAccess keyStoreAccess = CryptoHelper.getKeyStoreAccess(context);
            if (!keyStoreAccess.containsKey("FPS")) {
                keyStoreAccess.generateKey("FPS");
            }
            Key key = ((KeyStore.PrivateKeyEntry) keyStoreAccess.getEntry("FPS")).getPrivateKey();
            Map<String, Object> claims = new HashMap<>();
            claims.put("hash", hashvalue);
            return Jwts.builder().setClaims(claims).
                    signWith(SignatureAlgorithm.RS256, key).compact();

        } catch (Exception e) {
            return "";
        }
    }

}
