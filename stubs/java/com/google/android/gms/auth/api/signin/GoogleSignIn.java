// Stand-in for Google Play services' GoogleSignIn: reads the sign-in screen's activity result
// (extras "id", "email", "display_name") into an account and remembers the last signed-in
// account of this process.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** Result extras the sign-in screen answers with. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "display_name";

    private static GoogleSignInAccount lastSignedInAccount;
    /** Options of the last sign-in screen started: they decide whether an auth code is made. */
    private static GoogleSignInOptions lastRequestedOptions;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Task.forException(new ApiException(12501));
        }
        String id = data.getStringExtra(EXTRA_ID);
        GoogleSignInAccount account;
        synchronized (GoogleSignIn.class) {
            boolean authCodeRequested = lastRequestedOptions != null
                    && lastRequestedOptions.serverClientId != null;
            account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL),
                    data.getStringExtra(EXTRA_DISPLAY_NAME), null,
                    authCodeRequested ? "authcode_" + id : null);
            lastSignedInAccount = account;
        }
        return Task.forResult(account);
    }

    /**
     * The stand-in's own reset (test hook): forgets the last signed-in account and the last
     * requested options, since many app instances share one JVM.
     */
    public static synchronized void clearLastSignedInAccount() {
        lastSignedInAccount = null;
        lastRequestedOptions = null;
    }

    static synchronized void rememberRequestedOptions(GoogleSignInOptions options) {
        lastRequestedOptions = options;
    }
}
