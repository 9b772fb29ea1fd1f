/*
 * Wraps single-fragment replace transactions, one for an activity's container and one for a
 * container inside a parent fragment.
 */
package com.ralrinix.fps.utils;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Places fragments into container views.
 */
public class FragmentUtils {

    /**
     * Puts the fragment into a container of the activity's layout, replacing what is there.
     * Nothing is added to the back stack, so Back leaves the activity.
     */
    public static void replaceFragment(AppCompatActivity activity, Fragment fragment, int containerViewId) {
        // commitAllowingStateLoss lets this run after the activity has saved its state without
        // throwing IllegalStateException, though such a change can be lost if the activity is
        // later restored.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(containerViewId, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Puts the child into a container inside the parent fragment's own view.
     */
    public static void replaceChildFragment(Fragment parent, Fragment child, int containerViewId) {
        // The child manager ties the child's lifecycle to the parent, and containerViewId must lie
        // in the parent's view.
        parent.getChildFragmentManager()
                .beginTransaction()
                .replace(containerViewId, child)
                .commitAllowingStateLoss();
    }
}
