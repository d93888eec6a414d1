// Stand-in for the Facebook Android SDK's FacebookException: the error reported to a
// FacebookCallback.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
