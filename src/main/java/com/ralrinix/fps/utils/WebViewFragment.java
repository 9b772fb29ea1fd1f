/*
 * Gives login WebView fragments a page time limit and one way out of errors. startTimeout arms a
 * single main-thread runnable that onPageTimeout answers by blanking the page and showing a
 * dialog, unless waitingForResult is set, in which case it re-arms. Every error dialog ends in
 * leavePage, which uses returnToLogin to either recreate or finish the activity. The subclass sets
 * webView before setupWebView or the timer, onResume clears waitingForResult, and onDestroy
 * cancels the pending time-out.
 */
package com.ralrinix.fps.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;

/**
 * Base of the fragments that show an OpenID login page (registration and PIN) in a WebView: the
 * WebView settings, a time limit for the page and the error dialogs. After an error or time-out
 * the page is either loaded afresh (returnToLogin) or left.
 */
public class WebViewFragment extends BaseFragment {

    /** Set by the subclass in onFragmentReady. */
    protected WebView webView;

    /** The login type of the PIN page (see PinLoginFragment.setMode). */
    protected int loginType;

    /**
     * When true, an error or time-out loads the login page again (the activity is recreated with
     * the same intent); when false it closes the page.
     */
    protected boolean returnToLogin;

    /** True while another screen started for a result is open; the time-out then waits. */
    protected boolean waitingForResult;

    /** The registration type passed on after a successful registration login. */
    protected String profileRegType;

    /**
     * Bound to the main looper so the time-out runs on the UI thread, where the WebView and
     * dialogs must be used.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * A single Runnable instance lets removeCallbacks find and cancel an earlier post.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onPageTimeout();
        }
    };

    /**
     * Settings the login pages need: JavaScript and DOM storage on, cookies accepted, no cache or
     * saved form data, no file access, no zoom.
     */
    protected void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network rather than reuse cached pages.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setAcceptThirdPartyCookies exists only from Lollipop on.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * (Re)starts the time limit of the login page, AppConstants.webIdleTimeoutMillis.
     */
    protected void startTimeout() {
        // Removing first moves the deadline instead of adding a second run; with a 60000 ms limit,
        // calls at 0 s and 30 s fire once, at 90 s.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, AppConstants.webIdleTimeoutMillis);
    }

    protected void showWebServerError() {
        showPageDialog(getString(R.string.error_web_server));
    }

    /**
     * Shows why the login failed; an empty message shows the general error.
     */
    protected void showRegistrationError(String message) {
        showPageDialog(TextUtils.isEmpty(message) ? getString(R.string.error_general) : message);
    }

    private void onPageTimeout() {
        // While another screen is open the limit restarts rather than firing, so the full period
        // counts again from that moment.
        if (waitingForResult) {
            startTimeout();
            return;
        }
        // A detached fragment can't load strings or show dialogs.
        if (!isAdded()) {
            return;
        }
        hideLoading();
        if (webView != null) {
            webView.stopLoading();
            // Loading a blank page clears the login form so it can't be used after the time-out.
            webView.loadUrl("about:blank");
        }
        showPageDialog(getString(R.string.web_login_timeout_message));
    }

    private void showPageDialog(String message) {
        final Activity activity = getActivity();
        // No dialog is shown for a detached fragment or a finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        MessageDialog dialog = new MessageDialog(activity,
                getString(R.string.general_dialog_title), message, "",
                new MessageDialog.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        leavePage(activity);
                    }

                    @Override
                    public void onCancel() {
                        leavePage(activity);
                    }
                }, false, getString(R.string.general_ok), getString(R.string.general_cancel));
        // Back can't close it, so one of its two buttons must be used, and both leave the page.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void leavePage(Activity activity) {
        // Stops a second leave once the activity is already closing.
        if (activity.isFinishing()) {
            return;
        }
        if (returnToLogin) {
            // recreate restarts the activity with its same intent, loading the login page afresh.
            activity.recreate();
        } else {
            activity.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on return from the other screen, so the next time-out that fires is acted on.
        waitingForResult = false;
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops the runnable from firing after the fragment is gone.
        timeoutHandler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }
}
