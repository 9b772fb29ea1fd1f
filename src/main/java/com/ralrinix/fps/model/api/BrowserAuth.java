/*
 * Runs an OAuth authorization-code sign-in in a browser through AppAuth and returns the outcome as
 * an intent. init picks the browser and sets up storage and a single-thread executor. startFlow
 * then resets the authorization service on that executor and takes the service configuration
 * either from stored state or from discovery. Once a client id is known, the UI thread builds the
 * request and the executor builds a custom tab. The request is then either handed to
 * RedirectCallback or opened with startActivityForResult. handleRedirect later turns the redirect
 * URI into a response or error intent checked against the stored request, so init must come before
 * startFlow, and startFlow before handleRedirect.
 */
package com.ralrinix.fps.model.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;

import com.ralrinix.fps.R;
import com.ralrinix.fps.auth.AuthConfig;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.auth.ClientConfig;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.utils.LocaleUtils;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class BrowserAuth {

    private Activity activity;

    private AuthorizationService authService;

    /**
     * These are written and read from both the executor thread and the UI thread, so each is held
     * in an AtomicReference. resetAuthService clears the request and the tab at the start of every
     * flow.
     */
    private final AtomicReference<net.openid.appauth.AuthorizationRequest> authRequest = new AtomicReference<>();
    private final AtomicReference<android.support.customtabs.CustomTabsIntent> customTabIntent = new AtomicReference<>();
    private final AtomicReference<String> clientId = new AtomicReference<>();

    private AuthStateManager storage;
    private int requestCode;
    private RedirectCallback callback;
    private ClientConfig appConfig;
    private ExecutorService executor;
    /**
     * buildCustomTab releases this once customTabIntent is set, and launchCustomTab waits on it.
     * prepareCustomTab replaces it each round, so a launch never passes on an earlier round's
     * count.
     */
    private CountDownLatch ready = new CountDownLatch(1);
    /**
     * When non-empty, these replace the default additional parameter in buildAuthRequest instead
     * of being added to it.
     */
    private HashMap<String, String> extraParams = new HashMap<>();
    /**
     * When true, deliverResult hands the request URI to the callback and no browser activity is
     * started.
     */
    private boolean skipBrowser = false;
    private String loginHint = null;
    /**
     * This default stays when no Chrome install is found. createAuthService reads it, so
     * selectBrowser must run first, which init does.
     */
    private net.openid.appauth.browser.BrowserMatcher browser = net.openid.appauth.browser.AnyBrowserMatcher.INSTANCE;

    public BrowserAuth (Activity activity) {
        this.activity = activity;
    }

    private void onServiceConfigFetched(
            AuthorizationServiceConfiguration config,
            AuthorizationException ex) {
        try {
            // Discovery failed. A general error dialog with no-op actions is shown and the flow
            // stops here, without saving state or reaching any callback.
            if (config == null) {
                new MessageDialog(activity,
                        activity.getString(R.string.general_dialog_title),
                        activity.getString(R.string.error_general),
                        "",
                        new MessageDialog.DialogActionListener() {
                            @Override
                            public void onConfirm() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        }, false).show();
                return;
            }

            // Saving an AuthState built from the fetched configuration lets buildAuthRequest read
            // it from storage, and lets a later runAuthFlow skip discovery.
            storage.saveState(new net.openid.appauth.AuthState(config));

            // Continues on the executor, which then posts finishAuthorization to the UI thread.
            executor.submit(() -> onAuthorizationCodeReady());

        } catch (Exception ex2) {
            // Any exception from the dialog or from storage is printed and swallowed, so the flow
            // simply ends.
            ex2.printStackTrace();
        }
    }


    /**
     * Builds a code-flow request from the stored service configuration, the client id set by
     * onAuthorizationCodeReady, and the redirect URI and scope from appConfig.
     */
    private void buildAuthRequest(String hint) {
        AuthorizationServiceConfiguration config = storage
                .getCurrentState()
                .getAuthorizationServiceConfiguration();


        net.openid.appauth.AuthorizationRequest.Builder builder = new net.openid.appauth.AuthorizationRequest.Builder(
                config,
                clientId.get(),
                "code",
                appConfig.getRedirectUri())
                .setScope(appConfig.getScope());


        // A null or empty hint leaves the login hint unset.
        if (!TextUtils.isEmpty(hint)) {
            builder.setLoginHint(hint);
        }

        Map<String, String> params = new HashMap<>();

        // The request carries either the caller's parameters or the single default one, never
        // both. With extraParams {"a":"b"}, only a=b is sent; a null or empty map falls back to
        // the default.
        if (extraParams != null && !extraParams.isEmpty()) {
            params.putAll(extraParams);
        } else {
            params.put("kc_idp_hint", "scb");
        }

        builder.setAdditionalParameters(params);

        authRequest.set(builder.build());
    }

    private void selectBrowser() {
        // Reset first, so a second call does not keep an earlier match.
        browser = net.openid.appauth.browser.AnyBrowserMatcher.INSTANCE;
        List<net.openid.appauth.browser.BrowserDescriptor> specs = net.openid.appauth.browser.BrowserSelector.getAllBrowsers(activity);
        PackageManager pm = activity.getPackageManager();
        // use Chrome custom tabs only when Chrome is installed
        for (net.openid.appauth.browser.BrowserDescriptor spec : specs) {
            try {
                if (!spec.packageName.equalsIgnoreCase("com.android.chrome")) {
                    continue;
                }

                // The results are discarded. These lookups matter only because getApplicationInfo
                // and getApplicationIcon throw NameNotFoundException when the package cannot be
                // resolved, which skips the entry.
                pm.getApplicationLabel(
                        pm.getApplicationInfo(spec.packageName, 0));
                pm.getApplicationIcon(spec.packageName);

                // Reached only for a resolvable Chrome entry. The loop breaks right after, so the
                // first such entry wins.
                spec.changeUseCustomTab(true);

                browser = new net.openid.appauth.browser.ExactBrowserMatcher(spec);
            } catch (PackageManager.NameNotFoundException ex) {
                continue;
            }
            break;
        }
    }


    /**
     * Disposes any earlier service before replacing it, and clears the request and the tab so
     * nothing from a previous round is launched.
     */
    private void resetAuthService() {

        if (authService != null) {
            authService.dispose();
        }
        authService = createAuthService();
        authRequest.set(null);
        customTabIntent.set(null);
    }


    private AuthorizationService createAuthService() {
        net.openid.appauth.AppAuthConfiguration.Builder builder =
                new net.openid.appauth.AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(browser);
        builder.setConnectionBuilder(appConfig.getConnectionBuilder());
        return new AuthorizationService(activity, builder.build());
    }

    private void runAuthFlow() {
        resetAuthService();

        // A configuration already in storage skips discovery.
        if (storage.getCurrentState().getAuthorizationServiceConfiguration() != null) {
            onAuthorizationCodeReady();
            return;
        }

        AuthorizationServiceConfiguration.fetchFromUrl(
                appConfig.getDiscoveryUri(),
                (config, ex) -> onServiceConfigFetched(config, ex),
                appConfig.getConnectionBuilder());

    }


    private void onAuthorizationCodeReady() {
        // With a null client id nothing further happens and no callback is made.
        if (appConfig.getClientId() != null) {
            clientId.set(appConfig.getClientId());
            // finishAuthorization touches the activity, so it is posted to the UI thread.
            activity.runOnUiThread(() -> finishAuthorization());
        }
    }


    private void finishAuthorization() {

        // The request must exist before buildCustomTab reads its URI and before deliverResult uses
        // it.
        buildAuthRequest(loginHint);
        prepareCustomTab();
        deliverResult();

    }


    private void prepareCustomTab() {
        ready = new CountDownLatch(1);
        executor.execute(() -> buildCustomTab());
    }

    private void launchCustomTab() {
        try {
            // Since the executor runs one task at a time, buildCustomTab was queued ahead of this
            // task; the latch still holds it until the tab is set. An interrupt, for example from
            // shutdownExecutor, ends the wait and execution carries on.
            ready.await();
        } catch (InterruptedException ex) {
        }

        Bundle extras = new Bundle();
        // The current locale tag reaches the page as an Accept-Language header through
        // Browser.EXTRA_HEADERS.
        extras.putString("Accept-Language", LocaleUtils.getLocaleTag(activity));
        customTabIntent.get().intent.putExtra(Browser.EXTRA_HEADERS, extras);
        Intent intent = authService.getAuthorizationRequestIntent(authRequest.get(), customTabIntent.get());
        // The outcome comes back to this activity under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    private void buildCustomTab() {
        // Needs authRequest and authService from this round.
        android.support.customtabs.CustomTabsIntent.Builder builder = authService.createCustomTabsIntentBuilder(authRequest.get().toUri());
        builder.setToolbarColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorPrimary));
        customTabIntent.set(builder.build());
        ready.countDown();
    }

    /**
     * Produces an intent in the form that AuthorizationResponse.fromIntent and
     * AuthorizationException.fromIntent read, as AuthFlow.handleAuthIntent does. This requires
     * authRequest from the current flow.
     */
    public Intent handleRedirect(Uri uri) {

        AuthorizationException ex;
        // An error query parameter takes priority, and no state check runs on that path.
        if (uri.getQueryParameterNames().contains("error")) {
            ex = AuthorizationException.fromOAuthRedirect(uri);
        }
        else {
            AuthorizationResponse response = new AuthorizationResponse.Builder(authRequest.get())
                    .fromUri(uri)
                    .build();

            // the returned state has to match the one sent with the request
            if (authRequest.get().state != null) {
                // With request state "abc", a response state of null or "abd" fails here.
                if (!authRequest.get().state.equals(response.state)) {
                    ex = AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH;
                    return ex.toIntent();
                }
            } else if (response.state != null) {
                // A request sent without state also rejects a response that carries one.
                ex = AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH;
                return ex.toIntent();
            }
            return response.toIntent();
        }


        return ex.toIntent();
    }

    public void init() {
        init(AuthConfig.getInstance(activity));
    }

    /**
     * As init, with the given client configuration in place of AuthConfig.
     */
    public void init(ClientConfig config) {
        // Each init creates its own executor.
        executor = Executors.newSingleThreadExecutor();
        storage = AuthStateManager.getInstance(activity);
        appConfig = config;
        // Browser selection happens here so that createAuthService can use it later.
        selectBrowser();
    }

    /**
     * The request code the authorization activity is started with.
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setRedirectCallback(RedirectCallback callback) {
        this.callback = callback;
    }
    public void setLoginHint(String loginHint) {
        this.loginHint = loginHint;
    }
    public void setExtraParams(HashMap<String, String> params) {
        this.extraParams = params;
    }
    public void setSkipBrowser(boolean skip) {
        this.skipBrowser = skip;
    }


    /**
     * Requires init first. The executor is replaced only once it has been shut down, as after
     * shutdownExecutor.
     */
    public void restartExecutor(){
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public void shutdownExecutor(){
        if (executor != null) {
            // shutdownNow interrupts a running task, such as launchCustomTab waiting on the latch,
            // and drops queued tasks.
            executor.shutdownNow();
        }
    }

    public void cancelAuth(){
        // Disposes only the service; tasks on the executor are left as they are.
        if (authService != null) {
            authService.dispose();
        }
    }


    public void startFlow() {
        // Requires init first.
        executor.submit(() -> runAuthFlow());
    }

    public void deliverResult() {
        // Needs authRequest built, as finishAuthorization ensures before calling this.
        if (skipBrowser) {
            if( callback != null ){
                callback.onRedirect(authRequest.get().toUri());
            }
        } else {
            executor.submit(() -> launchCustomTab());
        }

    }

    public interface RedirectCallback {
        void onRedirect(Uri uri);
    }


}
