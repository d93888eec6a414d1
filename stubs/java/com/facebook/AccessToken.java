// Stand-in for the Facebook Android SDK's AccessToken: the signed-in Facebook identity (token,
// user id, and the name and email that GraphRequest answers with).
package com.facebook;

public final class AccessToken {
    private final String token;
    private final String userId;
    private final String name;
    private final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** The user's name, or null when the identity has none. */
    public String getName() {
        return name;
    }

    /** The user's email, or null when the identity has none. */
    public String getEmail() {
        return email;
    }
}
