/*
 * Holds one process-wide AppAuth state for the transaction flow, shared through getInstance.
 * getCurrentState reads the state from preferences on first use and caches it. Every update goes
 * through replaceState, which writes the JSON synchronously under the lock and only then swaps the
 * cached reference. The two update methods apply a response to the cached object itself.
 * invalidateAccessToken replaces that object with a copy that keeps only the service configuration
 * and the registration response.
 */
package com.ralrinix.fps.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps one auth state in memory and mirrors every change to the "PINState" preferences under the
 * key "pin_state".
 */
public class TransactionAuthStateManager implements AuthStateStore {
    private static final String TAG = "AuthStateManager";

    /**
     * Weak, so once no caller holds the manager it can be collected, and the next getInstance
     * builds a new one that reloads the state from preferences.
     */
    private static final AtomicReference<WeakReference<TransactionAuthStateManager>> INSTANCE_REF =
            new AtomicReference<>(new WeakReference<>(null));

    private final SharedPreferences preferences;
    /**
     * Serializes reads and writes of the preferences entry; it does not guard currentState, which
     * relies on its atomic reference instead.
     */
    private final ReentrantLock lock;

    /**
     * Null until the first getCurrentState loads it; replaceState can set it back to null.
     */
    private final AtomicReference<AuthState> currentState;

    private Date lastUpdated;

    private TransactionAuthStateManager(Context context) {
        preferences = context.getSharedPreferences("PINState", Context.MODE_PRIVATE);
        lock = new ReentrantLock();
        currentState = new AtomicReference<>();
    }

    /**
     * Only the application context is kept, so the cached manager cannot hold an activity alive.
     * The check-then-set is not atomic, and concurrent first calls can create two managers.
     */
    public static TransactionAuthStateManager getInstance(Context context) {
        TransactionAuthStateManager manager = INSTANCE_REF.get().get();
        if (manager == null) {
            manager = new TransactionAuthStateManager(context.getApplicationContext());
            INSTANCE_REF.set(new WeakReference<>(manager));
        }

        return manager;
    }

    /**
     * A missing or unparsable stored state yields a new empty state. An unparsable value stays in
     * preferences until the next write replaces it.
     */
    private AuthState loadState() {
        lock.lock();
        try {
            String stateJson = preferences.getString("pin_state", null);
            if (stateJson == null) {
                return new AuthState();
            }

            try {
                // jsonDeserialize restores every stored response, tokens included, into a fresh
                // object.
                return AuthState.jsonDeserialize(stateJson);
            } catch (JSONException ex) {
                Log.w(TAG, "Failed to deserialize stored auth state - discarding");
                return new AuthState();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * commit() writes synchronously, and a failed write throws. A null state removes the key
     * instead.
     */
    private void persistState(AuthState state) {
        lock.lock();
        try {
            SharedPreferences.Editor editor = preferences.edit();
            if(state == null) {
                editor.remove("pin_state");
            } else{
                editor.putString("pin_state", state.jsonSerializeString());
            }
            if (!editor.commit()) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        } finally {
            lock.unlock();
        }
    }

    public AuthState getCurrentState() {
        // Loads lazily. compareAndSet makes a racing caller adopt whichever state was stored
        // first, so all callers share one object.
        if (currentState.get() != null) {
            return currentState.get();
        }

        AuthState state = loadState();
        if (currentState.compareAndSet(null, state)) {
            return state;
        } else {
            return currentState.get();
        }
    }

    /**
     * Null is allowed: the key is removed and the cache cleared, so the next read starts from a
     * new empty state.
     */
    public AuthState replaceState(AuthState state) {
        // Persisting comes first, so if the write throws the in-memory state is left unchanged.
        persistState(state);
        currentState.set(state);
        return state;
    }

    public AuthState updateAfterAuthorization(
            AuthorizationResponse authResponse,
            AuthorizationException authException) {
        // getCurrentState loads the stored state if nothing is cached yet, so an update never
        // starts from an empty object while a state is persisted.
        AuthState current = getCurrentState();
        // This mutates the shared current object before persisting, so other holders see the
        // change even if the write then fails.
        current.update(authResponse, authException);

        return replaceState(current);
    }

    public AuthState updateAfterTokenResponse(
            TokenResponse tokenResponse,
            AuthorizationException authException) {
        AuthState current = getCurrentState();
        // As in updateAfterAuthorization, the cached object is changed in place and then written
        // out.
        current.update(tokenResponse, authException);

        return replaceState(current);
    }

    /**
     * Forces the discarding of access tokens.
     */
    public void invalidateAccessToken() {
        lastUpdated = null;
        AuthState original = getCurrentState();
        // A new object replaces the current one. Callers still holding the original keep their old
        // reference.
        AuthState copy = new AuthState(original.getAuthorizationServiceConfiguration());
        // Only the registration response is carried over, so the authorization and token
        // responses, and with them the tokens, are dropped.
        if(original.getLastRegistrationResponse() != null) {
            copy.update(original.getLastRegistrationResponse());
        }
        // Goes through replaceState, so the trimmed copy is written before it becomes current.
        replaceState(copy);
    }


}
