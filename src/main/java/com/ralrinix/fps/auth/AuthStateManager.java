/*
 * Keeps one AppAuth AuthState, persisted as JSON in private shared preferences and cached in
 * memory. The stored JSON is loaded lazily on first read. Each update mutates or replaces the
 * state, writes it synchronously, then updates the cache, with a ReentrantLock serialising
 * preference access. lastUpdated is a separate in-memory timestamp that markUpdated sets and
 * refreshState clears.
 */
package com.ralrinix.fps.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Manages the persistence and retrieval of the {@link net.openid.appauth.AuthState}.
 * This single class provides the access throughout the app.
 */
public class AuthStateManager implements AuthStateStore {

    /**
     * A weak reference inside an AtomicReference lets the manager be collected when unused. A
     * later getInstance then rebuilds it and rereads the stored state.
     */
    private static final AtomicReference<WeakReference<AuthStateManager>> stateRef = new AtomicReference<>(new WeakReference<AuthStateManager>(null));
    private final SharedPreferences prefs;
    private final ReentrantLock lock;
    private final AtomicReference<net.openid.appauth.AuthState> currentState;
    private Date lastUpdated;

    private AuthStateManager(Context context) {
        prefs = context.getSharedPreferences("AuthState", Context.MODE_PRIVATE);
        lock = new ReentrantLock();
        currentState = new AtomicReference<>();
    }

    public static AuthStateManager getInstance(Context context) {
        AuthStateManager manager = stateRef.get().get();
        if (manager == null) {
            // Uses the application context so the manager keeps no activity alive.
            manager = new AuthStateManager(context.getApplicationContext());
            stateRef.set(new WeakReference<>(manager));
        }
        return manager;
    }

    private void writeState(net.openid.appauth.AuthState state) {
        lock.lock();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // A null state removes the stored entry rather than writing an empty one.
            if (state == null) {
                editor.remove("auth_state");
            } else {
                editor.putString("auth_state", state.jsonSerializeString());
            }

            // commit writes synchronously and reports failure, which becomes an
            // IllegalStateException. saveState then never reaches its cache update.
            if (!editor.commit()) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        } finally {
            lock.unlock();
        }
    }

    private net.openid.appauth.AuthState readState() {
        lock.lock();
        try {
            String currentState = prefs.getString("auth_state", null);
            // A missing value and unreadable JSON both yield a fresh, empty AuthState. The
            // unreadable entry stays stored until the next write replaces it.
            if (currentState == null) {
                return new net.openid.appauth.AuthState();
            }

            try {
                return net.openid.appauth.AuthState.jsonDeserialize(currentState);
            } catch (JSONException ex) {
                Log.w("AuthStateManager", "Failed to deserialize stored auth state - discarding");
                return new net.openid.appauth.AuthState();
            }
        } finally {
            lock.unlock();
        }
    }

    public net.openid.appauth.AuthState getCurrentState() {
        if (currentState.get() != null) {
            return currentState.get();
        }

        net.openid.appauth.AuthState state = readState();
        // compareAndSet lets only the first reader install its loaded state. A thread that loses
        // the race returns the winner's object, so concurrent callers share one instance.
        if (currentState.compareAndSet(null, state)) {
            return state;
        } else {
            return currentState.get();
        }
    }

    public net.openid.appauth.AuthState saveState(net.openid.appauth.AuthState state) {
        // Disk first, then memory, so a failed commit leaves the cache unchanged.
        writeState(state);
        currentState.set(state);
        return state;
    }

    public net.openid.appauth.AuthState updateAfterAuthorization(
            AuthorizationResponse response,
            net.openid.appauth.AuthorizationException ex) {
        net.openid.appauth.AuthState current = getCurrentState();
        // Mutates the shared cached object in place before persisting, so other holders of it see
        // the change immediately.
        current.update(response, ex);
        return saveState(current);
    }

    public net.openid.appauth.AuthState updateAfterTokenResponse(
            TokenResponse response,
            net.openid.appauth.AuthorizationException ex) {
        net.openid.appauth.AuthState current = getCurrentState();
        current.update(response, ex);
        return saveState(current);
    }

    public void refreshState() {
        // Cleared before the state is rebuilt from getAuthorizationServiceConfiguration() and, when present, getLastRegistrationResponse(), then saved.
        lastUpdated = null;

        net.openid.appauth.AuthState current = getCurrentState();
        // The rebuilt state keeps only the service configuration and any registration response;
        // tokens and authorization results are dropped.
        net.openid.appauth.AuthState requestFrom = new net.openid.appauth.AuthState(current.getAuthorizationServiceConfiguration());

        if (current.getLastRegistrationResponse() != null) {
            requestFrom.update(current.getLastRegistrationResponse());
        }

        saveState(requestFrom);
    }

    /**
     * Held only in memory: it is not persisted and is lost when the manager is recreated.
     */
    public Date getLastUpdated() {
        return  this.lastUpdated;
    }

    public void markUpdated() {
        this.lastUpdated = new Date();
    }
}
