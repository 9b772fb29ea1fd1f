/*
 * Test helpers that alternate main-looper work with short real sleeps, so that answers from server
 * threads can land, until the app reaches a state. They also read which screen was started and
 * what the top message dialog says, and submit the web sign-in form over HTTP. until moves the
 * looper clock and fails with the top dialog's message after 1000 rounds; await only runs due
 * tasks and gives up after 20 s of wall time. The started-screen helpers consume intents from the
 * application's queue, so each call sees only what was started since the previous one.
 */
package com.ralrinix.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrinix.fps.custom.MessageDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The user's and the browser's part in the tests of the screens: waiting for the app, following
 * it from screen to screen, reading and answering its dialogs, and filling in the sign-in pages
 * that the app's web views would show.
 */
public final class Screens {

    private Screens() {
    }

    /** Lets the app run (main looper, stand-ins' answers) until the condition holds. */
    public static void until(BooleanSupplier condition) {
        // The condition is checked before each round, so one already true returns at once. Each
        // round moves the looper 50 ms and sleeps 10 ms, so the limit is 50 s of looper time and
        // at least 10 s of waiting.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                // The failure carries the top message dialog's text, so it tells which message the
                // app stopped on.
                MessageDialog shown = dialog();
                throw new AssertionError("the app did not get there" + (shown == null ? ""
                        : ": " + ((TextView) shown.findViewById(R.id.lblMessage)).getText()));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the app run until the condition holds, for 20 s at most, and tells whether it holds.
     * Unlike until, it only runs what is due on the main looper: the looper's clock stays still.
     */
    public static boolean await(BooleanSupplier condition) {
        // The deadline is in wall-clock time; delayed looper tasks never run here because the
        // clock is not moved. The last check hands the result back instead of failing.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs the action while the phone has no network, then gives the network back. */
    public static void offline(Runnable action) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network info can be set back after the action.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        action.run();
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /** Waits for the next screen the app starts, checks it is of the type and starts it. */
    public static <T extends Activity> T next(Class<T> type) {
        // Builds and sets up the screen with the very intent the app sent, so its extras reach it
        // as they would on a phone.
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the next screen of the app to be started, passing over the system's screens. */
    public static Intent nextIntent() {
        // A one-element array lets the lambda pass the polled intent out. Intents without a
        // component, such as implicit ones, are consumed on the way and cannot be read later.
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null && started[0].getComponent() != null);
        return started[0];
    }

    /** Waits for the app to start a screen of that type, passing over the others; gives its intent. */
    public static Intent started(Class<?> type) {
        Intent[] started = new Intent[1];
        // Every polled intent of another type is consumed and dropped, so an earlier screen of a
        // different type can't be checked after this call.
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(type.getName()));
        return started[0];
    }

    /** The text of that view of the screen. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of those views below the view, one space between each. */
    public static String texts(View view, int... ids) {
        // A space goes before each text only once the builder holds something, so leading empty
        // texts add no space, but an empty text in the middle leaves a double space.
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(texts.length() > 0 ? " " : "")
                    .append(((TextView) view.findViewById(id)).getText());
        }
        return texts.toString();
    }

    /** The message dialog on top, or null. */
    public static MessageDialog dialog() {
        // Scans from the newest shown dialog backwards, skipping dismissed ones and other dialog
        // types such as date pickers, so a message dialog under a newer picker is still found.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof MessageDialog && dialogs.get(i).isShowing()) {
                return (MessageDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /** Waits for a message dialog and gives its message. */
    public static String dialogText() {
        until(() -> dialog() != null);
        // Reached only after the wait, so dialog() is not null here.
        return ((TextView) dialog().findViewById(R.id.lblMessage)).getText().toString();
    }

    /** Presses a button (R.id.btn_confirm or btn_cancel) of the dialog on top. */
    public static void answerDialog(int button) {
        dialog().findViewById(button).performClick();
        // Runs only what is already due after the click; work the app posts with a delay needs
        // until or await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the sign-in page in the screen's web view: waits until the app has sent the web view
     * to the sign-in server, sends the page's form there with the given fields, as the user would,
     * and hands the redirect that the server answers to the web view client the app installed.
     * Gives the redirect.
     */
    public static String signIn(Activity activity, String fields) throws IOException {
        WebView webView = activity.findViewById(R.id.webView);
        // Waits for an https URL in particular, so an earlier page that is not https doesn't
        // count.
        until(() -> shadowOf(webView).getLastLoadedUrl() != null
                && shadowOf(webView).getLastLoadedUrl().startsWith("https:"));
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl())
                .openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read; the location
        // is meant for the web view client, not for this connection.
        page.setInstanceFollowRedirects(false);
        // Makes the request a POST with the fields as its body; the caller supplies them already
        // form-encoded.
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            out.write(fields.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        // Calls the client the app installed directly, as the web view would on the redirect; its
        // return value is ignored.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        return redirect;
    }
}
