/*
 * Runs an OpenID sign-in inside a WebView and moves on when it succeeds. onActivityCreated builds
 * a BrowserAuth and one AuthFlow, chosen by useTransactionFlow, installs a WebViewClient and calls
 * startAuth, which gives BrowserAuth parameters built from loginType. The sign-in URL comes back
 * through onRedirect and is loaded into the WebView. The client watches navigations for the
 * configured redirect URI: an error redirect shows a dialog or opens forget PIN, and a normal one
 * becomes an intent for the active AuthFlow, whose callbacks open the next screen. A page's
 * requests are held back until the server's OpenID configuration answers 2xx.
 */
package com.ralrinix.fps.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.auth.AuthConfiguration;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.edda.EDDAStatusActivity;
import com.ralrinix.fps.model.api.AuthFlow;
import com.ralrinix.fps.model.api.BrowserAuth;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.pay.PayStatusActivity;
import com.ralrinix.fps.registration.RegForgetPINActivity;
import com.ralrinix.fps.remit.EmqStatusActivity;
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
 * A {@link WebViewFragment} to contain a {@link WebView} that loads HKICL PIN login page.
 *
 */
public class PinLoginFragment
        extends WebViewFragment
        implements BrowserAuth.RedirectCallback {

    /**
     * If true, {@link TransactionHandler} handles the authentication response,
     * {@link AuthFlow} otherwise.
     */
    private boolean useTransactionFlow = false;

    /** Whether the OpenID configuration check has passed. */
    private boolean pageLoaded = false;

    /**
     * A reference to {@link AuthFlow}.
     */
    private AuthFlow loginHandler;

    /**
     * A reference to {@link OpenIdHandler}.
     */
    private BrowserAuth openIdHandler;

    /**
     * A reference to {@link TransactionHandler}.
     */
    private AuthFlow transactionHandler;

    /** To store the resource Id. */
    private String resourceId = "";

    /** To store the transaction Id */
    private String trxId = "";

    /** To store title Id */
    private int titleResId = 0;


    /**
     * Creates a new instance of this fragment.
     * @param useTransactionFlow If true, {@link TransactionHandler} will be used, {@link AuthFlow}
     *                           otherwise.
     * @return A new instance of this fragment.
     */
    public static PinLoginFragment newInstance(boolean useTransactionFlow) {
        // useTransactionFlow must be set before onActivityCreated runs, because that is where it
        // decides which AuthFlow is built and which parameters startAuth sends.
        PinLoginFragment fragment = new PinLoginFragment();
        fragment.setUseTransactionFlow(useTransactionFlow);
        return fragment;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        // This looks up the WebView in the layout from onCreateView, so it can only run once the
        // view exists; onActivityCreated calls it before webView is used.
        webView = getView().findViewById(R.id.webView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        returnToLogin = true;
        // initialize view
        onFragmentReady();

        // Cookies are cleared before the WebView loads anything for this sign-in.
        FpsUtils.clearCookies();

        // initialize data handlers
        openIdHandler = new BrowserAuth(getActivity());
        // Both flows share this BrowserAuth, set up from the same AuthConfiguration whose redirect
        // URI handleUrl matches against.
        openIdHandler.init(AuthConfiguration.getInstance(getActivity()));
        openIdHandler.setRequestCode(102);

        // Only one of transactionHandler and loginHandler is created, and the other stays null.
        // dispatchIntent and onDestroy depend on this.
        if (useTransactionFlow) {
            // The transaction handler is built with initializeTransaction, whereas the plain login
            // handler below uses initialize. The rest of the fragment treats both alike through
            // dispatchIntent and onDestroy.
            transactionHandler = new AuthFlow(getActivity());
            transactionHandler.initializeTransaction(AuthConfiguration.getInstance(getActivity()));
            transactionHandler.setCallback(new AuthFlow.AuthCallback() {
                @Override
                public void onSuccess() {
                    hideLoading();

                    Intent intent = null;

                    // loginType holds the login type from setMode. Other values leave intent null,
                    // so the activity stays open with only the loading indicator hidden.
                    switch (loginType) {
                        // eDDA setup
                        case 2:
                            // For the three eDDA types the checker extra repeats loginType; for
                            // example, type 4 sends PIN_EDDA_CONFIRM_CHECKER 4.
                            intent =  new Intent(getActivity(), EDDAStatusActivity.class);
                            intent.putExtra("PIN_EDDA_CONFIRM_CHECKER", 2);
                            break;

                        // eDDA cancel
                        case 4:
                            intent =  new Intent(getActivity(), EDDAStatusActivity.class);
                            intent.putExtra("PIN_EDDA_CONFIRM_CHECKER", 4);
                            break;

                        // eDDA callback
                        case 5:
                            intent =  new Intent(getActivity(), EDDAStatusActivity.class);
                            intent.putExtra("PIN_EDDA_CONFIRM_CHECKER", 5);
                            break;

                        // payment
                        case 1:
                            intent = new Intent(getActivity(), PayStatusActivity.class);
                            break;

                        // EMQ payment
                        case 6:
                            intent = new Intent(getActivity(), EmqStatusActivity.class);
                            break;

                    }
                    if (intent != null) {
                        // NEW_TASK with CLEAR_TASK starts the status screen in a fresh task with
                        // the existing activities cleared. The transaction and resource ids set
                        // through setTrxId and setResourceId travel with it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("PIN_LOGIN_CONFIRM_TRXID_KEY", trxId);
                        intent.putExtra("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY", resourceId);
                        // The title is forwarded only when one was set; 0 means none.
                        if (titleResId != 0) {
                            intent.putExtra("PIN_LOIGN_SET_TITLE", titleResId);
                        }
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }

                }

                @Override
                public void onFailure(String message) {
                    // This hides the indicator that was shown when handleUrl caught the redirect,
                    // then reports the message.
                    hideLoading();
                    showRegistrationError(message);
                }
            });
        } else {
            loginHandler = new AuthFlow(getActivity());
            loginHandler.initialize(AuthConfiguration.getInstance(getActivity()));
            loginHandler.setCallback(new AuthFlow.AuthCallback() {
                @Override
                public void onSuccess() {
                    hideLoading();
                    // change PIN returns to the caller
                    if (loginType == 3) {
                        getActivity().setResult(Activity.RESULT_OK);
                    } else {
                        // Any other type opens MainActivity as the only activity of a new task.
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getActivity().startActivity(intent);
                    }


                    getActivity().finish();
                }

                @Override
                public void onFailure(final String error) {
                    hideLoading();
                    showRegistrationError(error);
                }
            });
        }

        // Every page navigation and request of the sign-in passes through this client. startAuth
        // runs only after it is set, so the URL later loaded from onRedirect is already watched.
        webView.setWebViewClient(new WebViewClient() {

            // Returns true only for a non-error redirect, so the WebView does not load that
            // redirect itself. URLs that do not contain the redirect URI return false and load
            // normally.
            private boolean handleUrl(String url) {
                String redirect = AuthConfiguration.getInstance(getActivity()).getRedirectUri().toString();

                Uri uri = Uri.parse(url);
                // The error check comes first because an error URL also contains the redirect URI
                // and would otherwise match the success branch below. For example, the redirect
                // URI followed by ?error and error_code=forgetPin opens forget PIN.
                if (url.indexOf(redirect + "?error") != -1) {
                    webView.loadUrl("about:blank");

                    // An error redirect without error_code only blanks the page and shows nothing.
                    if (!TextUtils.isEmpty(uri.getQueryParameter("error_code"))) {
                        final String errorCode = uri.getQueryParameter("error_code");
                        switch (errorCode) {
                            case "forgetPin":
                                Intent intent = new Intent(getActivity(), RegForgetPINActivity.class);
                                intent.putExtra("PIN_LOIGN_FORGET_PIN", true);
                                // Request code 104 is the one PINLoginActivity.onActivityResult
                                // checks to rebuild this fragment when forget PIN returns
                                // cancelled.
                                getActivity().startActivityForResult(intent, 104);
                                waitingForResult = true;
                                break;

                            default:
                                // The message comes from a string resource named after the code;
                                // for example, code E1 looks up error_code_E1. A result of 0 means
                                // there is no such resource, so the general error is shown
                                // instead.
                                int errorResId = FpsUtils.getStringResId(getActivity(),
                                        "error_code_" + errorCode);
                                if (errorResId == 0) {
                                    new MessageDialog(getActivity(),
                                            getString(R.string.error_general)).show();

                                } else {
                                    new MessageDialog(
                                            getActivity(),
                                            getString(R.string.general_dialog_title),
                                            getActivity().getString(errorResId),
                                            "",
                                            new MessageDialog.DialogActionListener() {
                                                @Override
                                                public void onConfirm() {
                                                    // Only confirming the dialog navigates for the code;
                                                    // cancelling it does nothing.
                                                    ErrorCodeNavigator.navigateForErrorCode(
                                                            getActivity(), errorCode, null);
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            },
                                            false).show();
                                }
                                break;
                        }
                    }
                } else if (url.indexOf(redirect) != -1) {
                    showLoading();

                    // BrowserAuth turns the redirect into a response intent, the URI is attached
                    // as its data, and the active AuthFlow handles it. The loading indicator stays
                    // up until that handler's callback hides it.
                    Intent response = openIdHandler.handleRedirect(uri);
                    response.setData(uri);
                    dispatchIntent(response);

                    return true;
                }

                return false;
            }
            @Override
            @TargetApi(24)
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {


                // API 24 and later pass a WebResourceRequest, while the String overload below
                // serves older versions; both share handleUrl.
                return handleUrl(request.getUrl().toString());

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page resets the configuration check, so its first intercepted request
                // fetches the OpenID configuration again.
                pageLoaded = false;
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Only host lookup, connect, timeout and unknown errors replace the page. The
                // no-network dialog appears only when the device has no network; otherwise the
                // server error is shown.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP
                        || errorCode == WebViewClient.ERROR_CONNECT
                        || errorCode == WebViewClient.ERROR_TIMEOUT
                        || errorCode == WebViewClient.ERROR_UNKNOWN) {

                    view.loadUrl("about:blank");

                    if (FpsUtils.isNetworkAvailable(getActivity())) {
                        showWebServerError();
                    } else {
                        ((BaseActivity) getActivity()).showNoNetworkDialog(true);
                    }
                }
            }

            @TargetApi(23)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                int status = errorResponse.getStatusCode();
                // Only 500 and 503 are handled, and other HTTP errors go no further than the super
                // call. A 503 is reported as a failed ApiResult with detail MS0006.
                if (500 == status) {

                    view.loadUrl("about:blank");
                    showWebServerError();

                } else if (503 == status) {

                    view.loadUrl("about:blank");

                    ApiResult msg = new ApiResult();
                    msg.status = ApiResult.ResultStatus.FAIL;
                    msg.detail = "MS0006";
                    ((BaseActivity) getActivity()).showResponseError(msg);

                }
            }


            // WebView calls this on a background thread, which is why the blocking connection
            // below can run here and the SSL dialog is posted with runOnUiThread. Until the check
            // passes, each request triggers it again.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {

                if (!pageLoaded) {
                    try {
                        URL url = new URL(request.getUrl().toString());
                        // Only the request's protocol and host are kept; for example, a request to
                        // /a/b on a host is checked at
                        // /auth/realms/ifps/.well-known/openid-configuration on that same host and
                        // protocol.
                        URL checkUrl = new URL(url.getProtocol() + "://" + url.getHost() +
                                "/auth/realms/ifps/.well-known/openid-configuration");
                        // The connection uses the pinned socket factory. A non-HTTPS URL fails
                        // this cast and, like any other exception, ends in the empty response
                        // below.
                        HttpsURLConnection connection = (HttpsURLConnection) checkUrl.openConnection();
                        connection.setSSLSocketFactory(
                                PinnedSslFactory.getInstance(getActivity()).getSocketFactory());
                        int status = connection.getResponseCode();

                        // A 503 shows the same MS0006 error as onReceivedHttpError and returns
                        // null with pageLoaded still false. A 2xx marks the check passed and lets
                        // the request through, and any other status falls through to the empty
                        // response.
                        if (status == 503) {
                            ApiResult msg = new ApiResult();
                            msg.status = ApiResult.ResultStatus.FAIL;
                            msg.detail = "MS0006";
                            ((BaseActivity) getActivity()).showResponseError(msg);
                            return null;

                        } else if (status >= 200 && status < 300) {
                            pageLoaded = true;
                            return super.shouldInterceptRequest(view, request);
                        }

                    } catch (SSLHandshakeException sslError) {
                        // A failed TLS handshake ends here. The dialog is posted to the UI thread,
                        // and the request is still answered with the empty response.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MessageDialog(getActivity(),
                                        getString(R.string.error_ssl_error)).show();
                            }
                        });

                    } catch (Exception error) {
                        // ignore
                    }

                    // stop or abort web view load
                    return new WebResourceResponse(null, null, null);
                }

                // Once pageLoaded is true, requests pass through without a check until
                // onPageStarted resets it.
                return super.shouldInterceptRequest(view, request);
            }
        });
        setupWebView();

        // start authentication
        startAuth();
    }

    /**
     * Dispatches the authentication redirect response URI.
     * If useTransactionFlow is set to true, {@link TransactionHandler} will be used,
     * {@link AuthFlow} otherwise.
     * @param intent The OpenID authentication response intent
     */
    private void dispatchIntent(Intent intent) {
        // Exactly one handler is non-null, chosen by the same useTransactionFlow in
        // onActivityCreated, so this must not run before that method has finished.
        if (useTransactionFlow) {
            transactionHandler.handleAuthIntent(intent);
        } else {
            loginHandler.handleAuthIntent(intent);
        }
    }

    /**
     * Starts the OpenID authentication.
     */
    public void startAuth() {
        // A configuration that failed to load has nothing to sign in with.
        if (AuthConfiguration.getInstance(getActivity()).getInitError() != null) {
            showRegistrationError(null);
            return;
        }
        // For example, transaction flow with resource id R1 and loginType 1 sends rn=R1, lm=pin
        // and mp=payment, while loginType 0 sends only lm=pin. rn is added only in transaction
        // flow with a non-empty resource id.
        HashMap<String, String> params = new HashMap<String, String>();
        if (useTransactionFlow) {
            if (this.resourceId != null && !TextUtils.isEmpty(this.resourceId)) params.put("rn", this.resourceId);
        }


        String key = "lm";
        String value;
        // The default case puts its value under lm. Every other listed type puts pin or otppin
        // under lm and its flow name under mp.
        switch (loginType) {
            case 2:
                value = "eddainit";
                params.put(key, "otppin");
                key = "mp";
                break;

            case 5:
                value = "eddacallback";
                params.put(key, "otppin");
                key = "mp";
                break;

            case 4:
                value = "eddacancel";
                params.put(key, "pin");
                key = "mp";
                break;

            case 1:
                value = "payment";
                params.put(key, "pin");
                key = "mp";
                break;

            case 3:
                value = "changepin";
                params.put(key, "pin");
                key = "mp";
                break;

            case 6:
                value = "emqpayment";
                params.put(key, "pin");
                key = "mp";
                break;

            default:
                value = "pin";
                break;
        }

        params.put(key, value);
        openIdHandler.setExtraParams(params);
        // The redirect callback is this fragment, so the generated URL comes back to onRedirect
        // and is loaded in the WebView.
        openIdHandler.setSkipBrowser(true);
        openIdHandler.setRedirectCallback(this);
        openIdHandler.startFlow();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This is paired with shutdownExecutor in onStop. openIdHandler exists by now because
        // onActivityCreated runs before onStart.
        openIdHandler.restartExecutor();
    }

    public void setTrxId(String transactionId) {
        trxId = transactionId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setTitleResId(int resId) {
        titleResId = resId;
    }

    public void setUseTransactionFlow(boolean useTransactionFlow) {
        this.useTransactionFlow = useTransactionFlow;
    }


    public void setMode(int loginType) {
        // Stored in the inherited loginType, which both startAuth and the success callbacks switch
        // on.
        this.loginType = loginType;
    }


    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        openIdHandler.shutdownExecutor();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both handlers are null-checked because only one of them was created.
        openIdHandler.cancelAuth();
        if (loginHandler != null) {
            loginHandler.dispose();
        }
        if (transactionHandler != null) {
            transactionHandler.dispose();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout must contain the webView id that onFragmentReady looks up.
        View view = inflater.inflate(R.layout.fragment_pin_login, container, false);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // do nothing
    }

    @Override
    public void onRedirect(final Uri uri) {

        // The timeout is started before the sign-in URL is loaded, and it is started even when no
        // network is found.
        startTimeout();

        if (FpsUtils.isNetworkAvailable(getActivity())) {
            // redirect loading the generated URL
            webView.loadUrl(uri.toString());
        } else {
            ((BaseActivity) getActivity()).showNoNetworkDialog(true);
        }
    }
}
