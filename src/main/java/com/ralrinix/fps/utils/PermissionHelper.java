/*
 * Ties a permission request to the object that receives its answer: the helper records the request
 * code it waits for and registers itself on the BaseActivity or BaseFragment that asks. That owner
 * later passes the system's answer back to onRequestPermissionsResult, which checks the code,
 * clears it and calls the callback. Only one request per helper can be pending at a time, since a
 * new request overwrites the stored code. With no callback set, outcomes are silently dropped.
 */
package com.ralrinix.fps.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions and tells its callback the outcome. A permission held already is
 * reported at once. Otherwise the system asks the user, and the answer comes back through
 * BaseActivity or BaseFragment, which hand it to the helper that asked.
 */
public class PermissionHelper {

    private PermissionCallback permissionCallback;
    /**
     * -1 marks that no request is waiting; it is set back after an answer, so a second answer with
     * the same code is ignored.
     */
    private int pendingRequestCode = -1;

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // When everything is held the callback fires at once and the system is never asked, so
        // this path never reports a denial.
        if (isGranted(activity, permissions)) {
            notifyGranted(requestCode);
            return;
        }
        pendingRequestCode = requestCode;
        // Only a BaseActivity gets a reference to this helper; for any other activity the answer
        // is not routed here by this code.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).pendingPermissionHelper = this;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void requestActivityPermission(Activity activity, String permission, int requestCode) {
        requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * The fragment must be attached. Its answer reaches the helper when the fragment is a
     * BaseFragment.
     */
    public void requestFragmentPermission(Fragment fragment, String permission, int requestCode) {
        String[] permissions = new String[]{permission};
        // getActivity is null once the fragment is detached, which is why it must be attached.
        if (isGranted(fragment.getActivity(), permissions)) {
            notifyGranted(requestCode);
            return;
        }
        pendingRequestCode = requestCode;
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).permissionHandler = this;
        }
        // Asking through the fragment makes the system deliver the answer to the fragment's
        // onRequestPermissionsResult, where BaseFragment hands it on.
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Answer of the system dialog, handed on by BaseActivity or BaseFragment. Answers to other
     * requests are ignored. An empty answer (the dialog was interrupted) counts as denied.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers to requests made elsewhere, or arriving when nothing is pending, are dropped.
        if (requestCode != pendingRequestCode) {
            return;
        }
        // Cleared before the callback runs, so a callback that asks again records its new code.
        pendingRequestCode = -1;

        // Starts false for an empty answer; example: {GRANTED, DENIED} ends false, so the callback
        // gets a denial.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            notifyGranted(requestCode);
        } else if (permissionCallback != null) {
            permissionCallback.onPermissionDenied(requestCode);
        }
    }

    private static boolean isGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // The first missing permission decides; an empty array counts as all granted.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void notifyGranted(int requestCode) {
        if (permissionCallback != null) {
            permissionCallback.onPermissionGranted(requestCode);
        }
    }

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);

        void onPermissionDenied(int requestCode);
    }
}
