// Stand-in for the Facebook Android SDK's LoginManager: starts the login screen with
// startActivityForResult(REQUEST_CODE) and turns the screen's activity result (handed to
// CallbackManager.onActivityResult) into onSuccess, onCancel or onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    /** Request code of the login screen's activity result. */
    public static final int REQUEST_CODE = 64206;
    /** Action of the Intent that starts the stand-in login screen. */
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    /** String array extra of the login Intent: the requested permissions. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Result extras the login screen answers with. */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken currentAccessToken;
    private Set<String> requestedPermissions = Collections.emptySet();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void logOut() {
        // This stub only forgets its own token, unlike the Facebook SDK, whose logOut also clears
        // the current AccessToken and Profile.
        currentAccessToken = null;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Set<String> requested = new LinkedHashSet<>(permissions);
        synchronized (this) {
            requestedPermissions = requested;
        }
        // This stub starts the screen through an Intent with its own action, unlike the SDK, which
        // opens its own FacebookActivity or a browser.
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_PERMISSIONS, requested.toArray(new String[0]));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager,
            final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException(
                    "CallbackManager must come from CallbackManager.Factory.create()");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
                (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    private boolean onLoginResult(int resultCode, Intent data,
            FacebookCallback<LoginResult> callback) {
        boolean answered = resultCode == Activity.RESULT_OK && data != null;
        if (answered && data.getStringExtra(EXTRA_ERROR) != null) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            return true;
        }
        if (answered && data.getStringExtra(EXTRA_USER_ID) != null) {
            AccessToken token = new AccessToken(UUID.randomUUID().toString(),
                    data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_NAME),
                    data.getStringExtra(EXTRA_EMAIL));
            Set<String> permissions;
            synchronized (this) {
                currentAccessToken = token;
                permissions = requestedPermissions;
            }
            // The permissions reported here are the ones last requested, whatever the screen
            // answered, unlike the SDK, which keeps only those the new token was actually granted.
            callback.onSuccess(new LoginResult(token, permissions));
            return true;
        }
        callback.onCancel();
        return true;
    }
}
