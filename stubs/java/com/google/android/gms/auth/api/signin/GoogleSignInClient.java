// Stand-in for Google Play services' GoogleSignInClient: makes the Intent that starts the
// stand-in sign-in screen, carrying the sign-in options as extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    /** Action of the Intent that starts the stand-in sign-in screen. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.stand_in.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        GoogleSignIn.rememberRequestedOptions(options);
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("requestId", options.idRequested);
        intent.putExtra("requestEmail", options.emailRequested);
        intent.putExtra("requestProfile", options.profileRequested);
        intent.putExtra("serverAuthCode", options.serverClientId != null);
        return intent;
    }
}
