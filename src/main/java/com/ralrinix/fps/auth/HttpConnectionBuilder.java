/*
 * Supplies connections to the AppAuth library with fixed timeouts, no automatic redirects and,
 * before Android N, a pinned SSL socket factory. One shared instance is created lazily and keeps
 * the context of its first caller.
 */
package com.ralrinix.fps.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.ralrinix.fps.utils.PinnedSslFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.Preconditions;

public class HttpConnectionBuilder implements net.openid.appauth.connectivity.ConnectionBuilder {

    /**
     * 15000 ms to connect and 10000 ms per read.
     */
    private static final int CONNECT_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(15);
    private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);
    public static HttpConnectionBuilder instance;
    private Context context;

    private HttpConnectionBuilder(Context context) {
        this.context = context;
    }

    public static HttpConnectionBuilder getInstance(Context context) {
        // Created lazily without synchronization. Later calls ignore their context argument.
        if (instance == null) {
            instance = new HttpConnectionBuilder(context);
        }
        return instance;
    }

    @Override
    public HttpURLConnection openConnection(Uri uri) throws IOException {
        Preconditions.checkNotNull(uri, "url must not be null");
        // A null URI fails checkNotNull and any non-https scheme fails checkArgument, so http
        // endpoints are refused here.
        Preconditions.checkArgument("https".equals(uri.getScheme()), "only https connections are permitted");

        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString())
                .openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed, so a 3xx response reaches the caller as is.
        conn.setInstanceFollowRedirects(false);

        // below Android N, use the pinned SSL socket factory
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                if (conn instanceof HttpsURLConnection)
                    ((HttpsURLConnection) conn).setSSLSocketFactory(PinnedSslFactory.getInstance(context).getSocketFactory());
            } catch (Exception e) {
                // If the pinned factory cannot be obtained or set, the method returns null instead
                // of a connection.
                return null;
            }
        }

        return conn;
    }

}
