// Stand-in for Google Play services' GoogleSignInOptions: remembers what a sign-in asks for
// (id, email, profile, a server auth code).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * This stub asks for nothing here, unlike Play services, whose DEFAULT_SIGN_IN requests the
     * user id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(false, false, false, null);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(false, false, false, null);

    final boolean idRequested;
    final boolean emailRequested;
    final boolean profileRequested;
    /** The client id a server auth code was asked for, or null when none was asked for. */
    final String serverClientId;

    private GoogleSignInOptions(boolean idRequested, boolean emailRequested,
            boolean profileRequested, String serverClientId) {
        this.idRequested = idRequested;
        this.emailRequested = emailRequested;
        this.profileRequested = profileRequested;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean idRequested;
        private boolean emailRequested;
        private boolean profileRequested;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            idRequested = options.idRequested;
            emailRequested = options.emailRequested;
            profileRequested = options.profileRequested;
            serverClientId = options.serverClientId;
        }

        public Builder requestId() {
            idRequested = true;
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public Builder requestProfile() {
            profileRequested = true;
            return this;
        }

        /**
         * Any value is accepted here, null included, unlike Play services, which rejects an empty
         * id or a second, different id.
         */
        public Builder requestServerAuthCode(String clientId) {
            serverClientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idRequested, emailRequested, profileRequested,
                    serverClientId);
        }
    }
}
