/*
 * Gives the app's fragments a shared loading dialog, a rooted-device notice and a route for
 * runtime-permission answers. showLoading builds one dialog lazily and reuses it, hideLoading
 * dismisses it, and onDestroyView calls hideLoading so the indicator never outlives the fragment's
 * view. Permission answers the system delivers to the fragment go on to whichever PermissionHelper
 * stored itself in permissionHandler. Both dialogs are skipped when the fragment has no activity
 * or its activity is finishing.
 */
package com.ralrinix.fps.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.ProgressBar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.general.GeneralFinishAppActivity;

/**
 * Base of the app's fragments: a loading indicator, the language-change hook and the rooted
 * device dialog.
 */
public class BaseFragment extends Fragment {

    /** The dialog of showRootedDialog; subclasses may put their own blocking dialog here. */
    protected MessageDialog rootedDialog;

    /** Set by subclasses that ask for permissions; it also receives the answers. */
    protected PermissionHelper permissionHandler;

    /**
     * Built on the first showLoading and then kept, so later calls show the same dialog instead of
     * stacking new ones.
     */
    private Dialog loadingDialog;

    /**
     * Hook for looking up views. Subclasses call it from onActivityCreated, once the view exists.
     */
    public void onFragmentReady() {
    }

    /**
     * Hook for setting texts again after the app language changed (see
     * BaseActivity.refreshFragments).
     */
    public void refresh() {
    }

    /**
     * Shows a blocking progress indicator over the screen until hideLoading.
     */
    public void showLoading() {
        Activity activity = getActivity();
        // A detached fragment or a finishing activity has no usable window to show a dialog in, so
        // the call does nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new Dialog(activity);
            // No title bar and, below, a transparent window background leave only the spinning
            // ProgressBar visible over the screen.
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(new ProgressBar(activity));
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Neither Back nor a touch outside can close it, so only hideLoading ends it.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        // Calling showLoading twice in a row still leaves a single dialog on screen.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never built or is already hidden, so any code path may call
     * it.
     */
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Tells the user the device is rooted. Unless cancelable, the dialog can't be dismissed and
     * its button closes the app; when cancelable it only informs.
     */
    public void showRootedDialog(final boolean cancelable) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A rooted dialog still on screen is closed first, so at most one is ever showing.
        if (rootedDialog != null && rootedDialog.isShowing()) {
            rootedDialog.dismiss();
        }
        rootedDialog = new MessageDialog(activity,
                getString(R.string.general_dialog_title),
                getString(R.string.error_rooted_device), null, new MessageDialog.DialogActionListener() {
            @Override
            public void onConfirm() {
                // In the cancelable case confirming only closes the dialog and the user stays in
                // the app.
                if (!cancelable) {
                    Intent intent = new Intent(activity, GeneralFinishAppActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity of the task and
                    // starts GeneralFinishAppActivity alone in it; finishing this activity as well
                    // leaves nothing of the old screens running.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }

            @Override
            public void onCancel() {
            }
        }, false, getString(cancelable ? R.string.general_ok : R.string.general_close),
                getString(R.string.general_cancel));
        // In the blocking case Back can't dismiss the dialog, leaving its Close button as the only
        // way out.
        rootedDialog.setCancelable(cancelable);
        rootedDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a helper that registered itself through requestFragmentPermission is here; it then
        // drops answers whose request code it isn't waiting for.
        if (permissionHandler != null) {
            permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroyView() {
        // Dismissing before the view goes keeps the dialog from staying attached to a window whose
        // view is gone.
        hideLoading();
        super.onDestroyView();
    }
}
