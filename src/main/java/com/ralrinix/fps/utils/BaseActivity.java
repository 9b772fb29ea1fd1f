/*
 * Subclasses inherit lifecycle overrides that rely on process-wide static flags. A foreground
 * listener, registered once, sets returnedToForeground; the next activity to resume consumes the
 * flag and, when logged in, opens LoadingActivity. SessionManager receives the resuming activity
 * in onResume and a tick on every touch, and it calls back into showTokenWarning and
 * showTokenTimeout. The three dialog fields let each kind of dialog show at most once at a time,
 * and all three are dismissed in onDestroy.
 */
package com.ralrinix.fps.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.loadingpage.LoadingActivity;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.registration.RegStartActivity;
import com.ralrinix.fps.session.ForegroundDetector;
import com.ralrinix.fps.session.SessionManager;

/**
 * Base of the app's activities. It applies the saved language, hands the intent extras to
 * handleIntentExtras, keeps the inactivity tracker informed (SessionManager), re-checks the
 * session token when the app comes back from the background (LoadingActivity), and shows the
 * shared dialogs: server and network errors, session expiry and the inactivity warning.
 *
 * Dialog methods may be called from any thread; they run on the UI thread.
 */
public class BaseActivity extends AppCompatActivity {

    /** Set when the app came back to the foreground, until an activity has reacted to it. */
    private static boolean returnedToForeground = false;
    /**
     * Stops a second listener from being registered each time an activity is created. The flag
     * lives for the whole process.
     */
    private static boolean foregroundListenerAdded = false;
    /** The notification prompt is offered once per app run. */
    private static boolean notificationDialogShown = false;

    /** The helper whose permission request is open; set by PermissionHelper. */
    PermissionHelper pendingPermissionHelper;

    /**
     * The language this screen last applied; onResume compares it with the saved language to spot
     * a change made on another screen.
     */
    private String appliedLanguage;
    /**
     * Holds the current error dialog so that showMessage can replace it.
     */
    private MessageDialog messageDialog;
    /**
     * The session-ended dialog. While it shows, further expiry calls and the warning are ignored.
     */
    private MessageDialog sessionDialog;
    /**
     * The inactivity warning. It is dismissed when the timeout follows, so the two never show
     * together.
     */
    private MessageDialog warningDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creating the manager registers the inactivity tracker for all activities.
        SessionManager.getInstance(getApplication());
        // Registered in onCreate rather than onResume, so it is in place before the first trip to
        // the background; the static flag keeps it to one listener.
        addForegroundListener();

        appliedLanguage = LocaleUtils.getSavedLanguage(this);
        // Applied before the subclass inflates its layout after super.onCreate, so its texts load
        // in the saved language.
        LocaleUtils.setLanguage(this, appliedLanguage);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            handleIntentExtras(extras);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tells the tracker which activity receives the warning and timeout calls; the most
        // recently resumed one wins.
        SessionManager.getInstance(getApplication()).setActivity(this);

        // Another screen changed the language while this one was hidden.
        String language = LocaleUtils.getSavedLanguage(this);
        // Example: this screen applied one language, then the settings screen saved another. On
        // return the language is set again and the fragments redraw their texts.
        if (appliedLanguage != null && !appliedLanguage.equals(language)) {
            LocaleUtils.setLanguage(this, language);
            refreshFragments();
        }
        appliedLanguage = language;

        // Back from the background with a session: check (and refresh) the token first.
        if (returnedToForeground) {
            // Cleared first, so only this activity reacts, and LoadingActivity's own onResume
            // won't start it again.
            returnedToForeground = false;
            // If the screen coming back is LoadingActivity itself, it is already checking the
            // token and starts nothing.
            if (FpsUtils.isLoggedIn && !(this instanceof LoadingActivity)) {
                startActivity(new Intent(this, LoadingActivity.class));
            }
        }

        // The flag is static, so once any screen has offered the prompt, no other screen offers it
        // until the process restarts.
        if (!notificationDialogShown && !FpsUtils.areNotificationsEnabled(this)) {
            showNotificationDialog();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press restarts the idle clock that leads to the warning and the
        // timeout.
        SessionManager.getInstance(getApplication()).markActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so that the helper which asked can act on the answer. With no helper set, the
        // result is dropped.
        if (pendingPermissionHelper != null) {
            pendingPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The toolbar's up button acts as Back unless the activity handles it itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so that no dialog stays attached to the window of a
        // destroyed activity.
        dismiss(messageDialog);
        dismiss(sessionDialog);
        dismiss(warningDialog);
        super.onDestroy();
    }

    /**
     * Hides the loading indicators of this screen's fragments. Subclasses call it right after
     * setContentView and override it to look up their views.
     */
    public void hideLoading() {
        // Only direct fragments are covered, not their children as in refreshFragments.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).hideLoading();
            }
        }
    }

    /**
     * Receives the intent extras during onCreate, before the subclass sets its layout. Not called
     * when the intent has no extras.
     */
    public void handleIntentExtras(Bundle extras) {
    }

    /**
     * Lets every fragment on screen set its texts again after a language change.
     */
    public void refreshFragments() {
        refreshFragments(getSupportFragmentManager());
    }

    private void refreshFragments(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            // getFragments can hold null entries and fragments already removed, so both are
            // skipped.
            if (fragment == null || !fragment.isAdded()) {
                continue;
            }
            // Only fragments with a view have texts to set again.
            if (fragment instanceof BaseFragment && fragment.getView() != null) {
                ((BaseFragment) fragment).refresh();
            }
            // Nested fragments are reached through each child manager, so refresh runs at every
            // depth.
            refreshFragments(fragment.getChildFragmentManager());
        }
    }

    /**
     * Offers to open the app's notification settings when notifications are turned off. Shown
     * once per app run, from onResume; screens where it must not appear override it.
     */
    public void showNotificationDialog() {
        // Set before showing, so the prompt is offered once even if it is closed without an answer
        // or the screen is left.
        notificationDialogShown = true;
        MessageDialog dialog = new MessageDialog(this,
                getString(R.string.general_dialog_title),
                getString(R.string.notification_disabled_message), "",
                new MessageDialog.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        openNotificationSettings();
                    }

                    @Override
                    public void onCancel() {
                    }
                }, true, getString(R.string.notification_open_settings), getString(R.string.general_cancel));
        dialog.show();
    }

    /**
     * Shows why a request failed: the server's text with its code for a business error, else the
     * app's text for the code (error_code_&lt;detail&gt;), else the no-network or the general
     * error.
     */
    public void showResponseError(final ApiResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity can't show a dialog, so the error is dropped.
                if (isFinishing()) {
                    return;
                }
                showMessage(new MessageDialog(BaseActivity.this, getErrorText(result)));
            }
        });
    }

    /**
     * Tells the user there is no network. With finishOnClose the screen closes with the dialog,
     * for screens that can't do anything offline.
     */
    public void showNoNetworkDialog(final boolean finishOnClose) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                MessageDialog dialog = new MessageDialog(BaseActivity.this,
                        getString(R.string.general_dialog_title),
                        getString(R.string.error_no_network), "",
                        new MessageDialog.DialogActionListener() {
                            @Override
                            public void onConfirm() {
                                // Both buttons finish when asked, so closing the dialog either way
                                // closes the screen.
                                if (finishOnClose) {
                                    finish();
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (finishOnClose) {
                                    finish();
                                }
                            }
                        }, false, getString(R.string.general_ok), getString(R.string.general_cancel));
                // When the screen must close, Back can't dismiss the dialog, so the only ways out
                // are the buttons, and both of them finish.
                dialog.setCancelable(!finishOnClose);
                showMessage(dialog);
            }
        });
    }

    /**
     * The session token is gone or refused: the session is cleared and the user has to log in
     * again. Several calls at once show one dialog.
     */
    public void showAccessTokenTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread, so a burst of expired requests reaches showSessionEnded
                // one at a time, and only the first one shows a dialog.
                showSessionEnded(R.string.session_expired_message);
            }
        });
    }

    /**
     * The inactivity limit was reached (SessionTracker). Outside a login session the idle clock
     * just starts again.
     */
    public void showTokenTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no session to end, only the idle clock is restarted.
                if (!FpsUtils.isLoggedIn) {
                    SessionManager.getInstance(getApplication()).resetSession();
                    return;
                }
                // The warning is dismissed first, so the two dialogs never stay on screen
                // together.
                dismiss(warningDialog);
                showSessionEnded(R.string.session_timeout_message);
            }
        });
    }

    /**
     * The inactivity warning (SessionTracker): stay logged in restarts the idle clock, log out ends
     * the session. Outside a login session the idle clock just starts again.
     */
    public void showTokenWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SessionManager sessionManager = SessionManager.getInstance(getApplication());
                // A finishing screen can't show the warning, so the clock is restarted instead.
                if (!FpsUtils.isLoggedIn || isFinishing()) {
                    sessionManager.resetSession();
                    return;
                }
                // One warning at a time, and none once the session dialog has taken over.
                if (isShowing(warningDialog) || isShowing(sessionDialog)) {
                    return;
                }
                warningDialog = new MessageDialog(BaseActivity.this,
                        getString(R.string.general_dialog_title),
                        getString(R.string.session_warning_message), "",
                        new MessageDialog.DialogActionListener() {
                            @Override
                            public void onConfirm() {
                                sessionManager.resetSession();
                            }

                            @Override
                            public void onCancel() {
                                // Log out clears the stored session, restarts the idle clock and
                                // then opens the PIN login as the only screen.
                                FpsUtils.clearSession(BaseActivity.this);
                                sessionManager.resetSession();
                                navigateToStart();
                            }
                        }, true, getString(R.string.session_stay_logged_in), getString(R.string.menu_logout));
                // Not cancelable, so the user must pick one of the two answers.
                warningDialog.setCancelable(false);
                warningDialog.show();
            }
        });
    }

    /**
     * Opens the PIN login as the only screen of the app.
     */
    public void navigateToStart() {
        Intent intent = new Intent(this, PINLoginActivity.class);
        // CLEAR_TASK, which needs NEW_TASK, removes every activity of the task, so Back can't
        // return to a logged-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the start of the registration as the only screen of the app.
     */
    public void openRegistration() {
        Intent intent = new Intent(this, RegStartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the PIN login in place of this screen.
     */
    public void openLogin() {
        Intent intent = new Intent(this, PINLoginActivity.class);
        // Without flags, the screens below this one stay in the back stack; only this one is
        // replaced.
        startActivity(intent);
        finish();
    }

    private void showSessionEnded(int messageResId) {
        // Prevents a second dialog when several requests expire at once, and prevents any dialog
        // on a finishing screen.
        if (isFinishing() || isShowing(sessionDialog)) {
            return;
        }
        final SessionManager sessionManager = SessionManager.getInstance(getApplication());
        // The session is cleared at once, not on confirm, so it is gone even if the user never
        // taps the dialog.
        FpsUtils.clearSession(this);
        MessageDialog.DialogActionListener toLogin = new MessageDialog.DialogActionListener() {
            @Override
            public void onConfirm() {
                sessionManager.resetSession();
                navigateToStart();
            }

            @Override
            public void onCancel() {
                // Both buttons lead to the login.
                onConfirm();
            }
        };
        sessionDialog = new MessageDialog(this, getString(R.string.general_dialog_title),
                getString(messageResId), "", toLogin, false,
                getString(R.string.general_ok), getString(R.string.general_cancel));
        sessionDialog.setCancelable(false);
        sessionDialog.show();
    }

    private String getErrorText(ApiResult result) {
        if (result != null) {
            // A business error with a server message wins. An ERROR without a message falls
            // through to the code lookup.
            if (result.status == ApiResult.ResultStatus.ERROR && !TextUtils.isEmpty(result.message)) {
                return result.getDisplayText();
            }
            if (!TextUtils.isEmpty(result.detail)) {
                // Looks up a string resource by name: detail MS0006 gives error_code_MS0006. A
                // result of 0 means no such string exists, and the text falls back to the network
                // check.
                int resId = FpsUtils.getStringResId(this, "error_code_" + result.detail);
                if (resId != 0) {
                    return getString(resId);
                }
            }
        }
        // Checked only after no code matched, so a known code's text wins even when the device is
        // offline.
        if (!FpsUtils.isNetworkAvailable(this)) {
            return getString(R.string.error_no_network);
        }
        return getString(R.string.error_general);
    }

    /**
     * One error dialog at a time: a new one replaces the one showing.
     */
    private void showMessage(MessageDialog dialog) {
        // The old dialog is dismissed before the field is overwritten, because overwriting it
        // would lose the only reference to that dialog.
        dismiss(messageDialog);
        messageDialog = dialog;
        messageDialog.show();
    }

    private void openNotificationSettings() {
        Intent intent;
        // From Android 8.0 the app's own notification page can be opened directly; earlier
        // versions only offer the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void addForegroundListener() {
        if (foregroundListenerAdded) {
            return;
        }
        foregroundListenerAdded = true;
        ForegroundDetector.getInstance(getApplication()).addListener(new ForegroundDetector.ForegroundListener() {
            @Override
            public void onForeground() {
                // Only sets the flag; the reaction waits for the next onResume, when an activity
                // is in front.
                returnedToForeground = true;
            }

            @Override
            public void onBackground() {
            }
        });
    }

    private static boolean isShowing(MessageDialog dialog) {
        // Null means that kind of dialog hasn't been created yet.
        return dialog != null && dialog.isShowing();
    }

    private static void dismiss(MessageDialog dialog) {
        if (isShowing(dialog)) {
            dialog.dismiss();
        }
    }
}
