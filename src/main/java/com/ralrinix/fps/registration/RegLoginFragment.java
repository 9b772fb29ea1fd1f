/*
 * Hosts the sign-in page in a WebView and turns its outcome into the next step. onActivityCreated
 * builds a BrowserAuth with this fragment as its redirect callback, so each URI it reports through
 * onRedirect is loaded in the WebView. It also builds an AuthFlow that consumes the caught
 * redirect and installs a WebViewClient that sends every navigation through handleUrl. Error
 * redirects show dialogs or navigate by error code. Success redirects pass through
 * BrowserAuth.handleRedirect into AuthFlow, whose callback opens RegTokenActivity or shows a
 * registration error. While realmAvailable is false, each intercepted request first probes the
 * server's discovery document through a pinned SSL factory.
 */
package com.ralrinix.fps.registration;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.ralrinix.fps.R;
import com.ralrinix.fps.auth.AuthConfig;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.api.AuthFlow;
import com.ralrinix.fps.model.api.BrowserAuth;
import com.ralrinix.fps.model.api.LoginApi;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.ErrorCodeNavigator;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.PinnedSslFactory;
import com.ralrinix.fps.utils.WebViewFragment;

import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Runs the sign-in inside a WebView, catches the redirect to AuthConfig's redirect URI, passes it
 * to AuthFlow and opens RegTokenActivity on success.
 */
public class RegLoginFragment extends WebViewFragment implements BrowserAuth.RedirectCallback {

    private BrowserAuth authManager;
    private AuthFlow oauthManager;

    /**
     * Set when the discovery probe answers with a 2xx status. It is cleared on every page start,
     * so each new page load is probed again.
     */
    private boolean realmAvailable = false;

    private HashMap<String, String> extraParams = new HashMap<>();

    /**
     * Defaults to 1. Types 2 and 3 fetch user info before the flow starts, and the value is passed
     * to ErrorCodeNavigator under the "registerType" key.
     */
    private int registerType = 1;

    public static RegLoginFragment newInstance(HashMap<String, String> extraParams, int registerType) {
        RegLoginFragment fragment = new RegLoginFragment();

        // A null or empty map is ignored, which keeps the empty default map.
        if(extraParams != null && !extraParams.isEmpty())
            fragment.setExtraParams(extraParams);

        fragment.registerType = registerType;

        return fragment;
    }

    /**
     * Calls LoginApi. On success it copies the "un" field, when present and not JSON null, into
     * BrowserAuth as the login hint and then starts the flow; the flow starts even without "un". A
     * state change shows the response error when online or the no-network dialog when offline, and
     * onResponse shows the response error.
     */
    private void fetchUserInfo() {
        try {
            APIUtils.ApiCallback<JsonObject> callback = new APIUtils.ApiCallback<JsonObject>() {
                @Override
                public void onStateChanged(ApiResult result) {
                    if(FpsUtils.isNetworkAvailable(getActivity())) {
                        ((BaseActivity)getActivity()).showResponseError(result);
                    }
                    else {
                        ((BaseActivity)getActivity()).showNoNetworkDialog(true);
                    }
                }

                @Override
                public void onSuccess(ApiResult result, JsonObject data) {
                    if(data.has("un") && !data.get("un").isJsonNull()) {
                        authManager.setLoginHint(data.get("un").getAsString());
                    }

                    authManager.startFlow();
                }

                @Override
                public void onResponse(ApiResult result, JsonObject data) {
                    ((BaseActivity)getActivity()).showResponseError(result);
                }
            };

            new LoginApi().login(getActivity(), new ApiResponseCallback(callback));
        }
        catch (Exception e) {

        }
    }

    private void finishLogin(Intent intent) {
        oauthManager.handleAuthIntent(intent);
    }

    @Override
    public void onRedirect(Uri uri) {
        // The timeout starts before the network check, so it runs even when the no-network dialog
        // is shown instead of loading the URI.
        startTimeout();

        if(FpsUtils.isNetworkAvailable(getActivity())) {
            webView.loadUrl(uri.toString());
        }
        else {
            ((BaseActivity)getActivity()).showNoNetworkDialog(true);
        }
    }

    public void setRegType(String regType) {
        // Stores into the inherited profileRegType field. On a successful login, that value is
        // forwarded to RegTokenActivity as PROFILE_REG_TYPE.
        this.profileRegType = regType;
    }

    public void setExtraParams(HashMap<String, String> params) {
        this.extraParams = params;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        webView = getView().findViewById(R.id.webView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before the WebViewClient is installed, because it assigns webView.
        onFragmentReady();

        FpsUtils.clearCookies();

        authManager = new BrowserAuth(getActivity());
        authManager.init();

        if(extraParams != null && !extraParams.isEmpty())
            authManager.setExtraParams(extraParams);

        authManager.setSkipBrowser(true);
        authManager.setRedirectCallback(this);

        // Types 2 and 3 need the user name fetched before the flow starts
        if(registerType == 2 || registerType == 3) {
            fetchUserInfo();
        }
        else {
            authManager.startFlow();
        }

        oauthManager = new AuthFlow(getActivity());
        oauthManager.initialize(AuthConfig.getInstance(getActivity()));
        oauthManager.setCallback(new AuthFlow.AuthCallback() {
            @Override
            public void onSuccess() {
                hideLoading();

                Intent intent = new Intent(getActivity(), RegTokenActivity.class);

                // Only a non-empty type is forwarded, so otherwise RegTokenActivity keeps its
                // empty default.
                if(!TextUtils.isEmpty(profileRegType))
                    intent.putExtra("PROFILE_REG_TYPE", profileRegType);

                getActivity().startActivity(intent);
                getActivity().finish();
            }

            @Override
            public void onFailure(String errorCode) {
                hideLoading();
                showRegistrationError(errorCode);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(url);
            }

            private boolean handleUrl(String url)
            {
                // Matching below is by substring: any URL that contains the configured redirect
                // URI anywhere counts as a redirect.
                String redirect = AuthConfig.getInstance(getActivity()).getRedirectUri().toString();
                Uri uri = Uri.parse(url);

                // The error test must come first, because an error URL also contains the
                // redirect URI.
                if(url.indexOf(redirect + "?error") !=  -1) {

                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("registerType", registerType + "");

                    // The page is blanked on every error redirect before any dialog or navigation,
                    // including when neither error parameter is present.
                    webView.loadUrl("about:blank");

                    // error_code takes priority over error. When both are present, only the raw
                    // error_code text is shown.
                    if(!TextUtils.isEmpty(uri.getQueryParameter("error_code"))) {
                        MessageDialog dialog = new MessageDialog(getActivity(), uri.getQueryParameter("error_code"));
                        dialog.show();
                    }
                    else if(!TextUtils.isEmpty(uri.getQueryParameter("error")))  {
                        final String error = uri.getQueryParameter("error");

                        switch (error) {
                            // IS9004 navigates right away, without a dialog.
                            case "IS9004": {
                                ErrorCodeNavigator.navigateForErrorCode(getActivity(), error, params);
                                break;
                            }
                            default: {
                                // Looks up a string resource named "error_code_" plus the error.
                                // For example, error X123 looks for error_code_X123. A result of 0
                                // means there is no such resource, and the general error text is
                                // shown instead.
                                int stringResId = FpsUtils.getStringResId(getActivity(), "error_code_" + error);

                                if(stringResId != 0) {
                                    // Navigation for the code happens only when the user confirms.
                                    // Cancel does nothing.
                                    MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.general_dialog_title), getActivity().getString(stringResId), "",
                                            new MessageDialog.DialogActionListener() {
                                                @Override
                                                public void onConfirm() {
                                                    ErrorCodeNavigator.navigateForErrorCode(getActivity(), error, params);
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            }, false);

                                    dialog.show();
                                }
                                else {
                                    MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.error_general));
                                    dialog.show();
                                }
                                break;
                            }
                        }
                    }
                    else {
                        return false;
                    }
                }
                else if(url.indexOf(redirect) != -1) {
                    showLoading();

                    // BrowserAuth turns the redirect URI into an Intent, and the URI is set as its
                    // data before AuthFlow consumes it. Returning true keeps the WebView from
                    // loading the redirect itself.
                    Intent intent = authManager.handleRedirect(uri);
                    intent.setData(uri);

                    finishLogin(intent);

                    return true;
                }

                // Every path other than a success redirect ends in false, which leaves the WebView
                // to load the URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                realmAvailable = false;
                showLoading();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Only connection-level failures (host lookup, connect, timeout, unknown) are
                // handled, and other codes leave the page as it is. When online they show the web
                // server error; otherwise they show the no-network dialog.
                switch(errorCode) {
                    case WebViewClient.ERROR_HOST_LOOKUP:
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_UNKNOWN: {
                        view.loadUrl("about:blank");

                        if(FpsUtils.isNetworkAvailable(getActivity())) {
                            showWebServerError();
                        }
                        else {
                            ((BaseActivity)getActivity()).showNoNetworkDialog(true);
                        }
                    }
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                int statusCode = errorResponse.getStatusCode();

                // A 500 shows the web server error. A 503 is reported as a FAIL result with detail
                // MS0006 through showResponseError. Other statuses are ignored.
                if(500 == statusCode) {
                    view.loadUrl("about:blank");
                    showWebServerError();
                }
                else if(503 == statusCode) {
                    view.loadUrl("about:blank");

                    ApiResult result = new ApiResult();
                    result.status = ApiResult.ResultStatus.FAIL;
                    result.detail = "MS0006";

                    ((BaseActivity)getActivity()).showResponseError(result);
                }

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Check the auth server's discovery document once before letting requests through
                if(!realmAvailable) {
                    try {
                        URL url = new URL(request.getUrl().toString());
                        // Keeps only the protocol and host of the intercepted request and appends
                        // the fixed realm discovery path. So a request to any path on host H
                        // probes H's openid-configuration under /auth/realms/ifps.
                        HttpsURLConnection connection = (HttpsURLConnection)new URL(url.getProtocol() + "://" + url.getHost() + "/auth/realms/ifps/.well-known/openid-configuration").openConnection();
                        // Uses the pinned socket factory, so a failed handshake lands in the
                        // SSLHandshakeException branch below.
                        connection.setSSLSocketFactory(PinnedSslFactory.getInstance(getActivity()).getSocketFactory());
                        int responseCode = connection.getResponseCode();

                        if(responseCode == 503) {
                            ApiResult result = new ApiResult();
                            result.status = ApiResult.ResultStatus.FAIL;
                            result.detail = "MS0006";

                            ((BaseActivity)getActivity()).showResponseError(result);

                            // Returning null lets the WebView load this request normally even
                            // after the 503 error was shown. realmAvailable stays false, so the
                            // next request probes again.
                            return null;
                        }
                        else if(responseCode >= 200 && responseCode < 300) {
                            realmAvailable = true;
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                    catch (SSLHandshakeException e) {
                        // shouldInterceptRequest runs off the UI thread, so the dialog is posted
                        // with runOnUiThread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.error_ssl_error));
                                dialog.show();
                            }
                        });
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Any other status, an SSL failure or any other exception answers with an
                    // empty WebResourceResponse, so the request gets no content. realmAvailable
                    // stays false, so the next request repeats the probe.
                    return new WebResourceResponse(null, null, null);
                }

                return super.shouldInterceptRequest(view, request);
            }
        });

        setupWebView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_reg_login_inb, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        authManager.cancelAuth();

        if (oauthManager != null) {
            oauthManager.dispose();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onActivityCreated, so authManager already exists here. The executor
        // is restarted on each start and shut down on each stop.
        authManager.restartExecutor();
    }

    @Override
    public void onStop() {
        super.onStop();

        authManager.shutdownExecutor();
    }
}
