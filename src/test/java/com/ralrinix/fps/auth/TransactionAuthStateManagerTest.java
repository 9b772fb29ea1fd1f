/*
 * Checks that TransactionAuthStateManager stores a replaced AppAuth state as JSON under the
 * pin_state key of the PINState preferences. It then checks that invalidating the access token
 * clears it both in memory and in the stored copy, while the rest of the state is kept.
 * stateWithToken builds the state from a Bearer token response to a refresh request.
 */
package com.ralrinix.fps.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;


import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransactionAuthStateManagerTest {

    private static AuthState stateWithToken(String token) {
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse("https://localhost/authorize"), Uri.parse("https://localhost/token"));
        TokenRequest request = new TokenRequest.Builder(config, "client")
                .setGrantType("refresh_token").setRefreshToken("r").build();
        AuthState state = new AuthState(config);
        state.update(new TokenResponse.Builder(request).setAccessToken(token)
                .setTokenType("Bearer").build(), null);
        return state;
    }

    @Test
    public void transactionTokenIsKeptThenDiscarded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TransactionAuthStateManager store = TransactionAuthStateManager.getInstance(context);
        store.replaceState(stateWithToken("one-shot"));

        // Read straight from the preferences rather than through the manager, so the test shows
        // the write really happened.
        String saved = context.getSharedPreferences("PINState", Context.MODE_PRIVATE)
                .getString("pin_state", null);
        assertEquals("one-shot", AuthState.jsonDeserialize(saved).getAccessToken());

        store.invalidateAccessToken();
        assertNull(store.getCurrentState().getAccessToken());
        saved = context.getSharedPreferences("PINState", Context.MODE_PRIVATE)
                .getString("pin_state", null);
        // The token endpoint surviving shows the stored state was rewritten without its token
        // rather than removed.
        assertEquals("https://localhost/token", AuthState.jsonDeserialize(saved)
                .getAuthorizationServiceConfiguration().tokenEndpoint.toString());
        assertNull(AuthState.jsonDeserialize(saved).getAccessToken());
    }
}
