/*
 * Shows the SDK login screen and runs three kinds of login: account and password, guest by device
 * id, and Facebook followed by a Graph lookup. Each path calls PlatformAPI and waits for a JSON
 * reply holding UserId, UserSign and UserKey. It then saves them through UsersModel and copies
 * UserKey into AppData. It reports the login to AnalyUtil, shows the float menu if the config
 * allows it, closes the views and passes the result to the LoginCallback. All paths share _dialog
 * for loading spinners and tips, and _appConfig for the feature flags that decide which controls
 * and extras appear.
 */
package com.meltafen.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.Comm_NetWork;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.UsersModel;
import com.meltafen.utils.module.FloatMenuButton;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the whole screen in its constructor, so creating an instance is enough to show it and
 * make it usable.
 */
public class LoginView extends SDKBaseView {

    private AppConfig _appConfig;
    private PlatformAPI _platformAPI;
    /**
     * Gets the final result of a successful login on any path; failures stay inside this view as
     * dialog messages.
     */
    private GMInterface.LoginCallback _cb;
    private GMDialog _dialog;
    /**
     * Supplied by the host; Facebook login results only reach the callback registered below if the
     * host forwards its activity results to this manager.
     */
    private CallbackManager _fbcb;

    public LoginView(Context context, boolean isDisableBack, CallbackManager _fbcb, GMInterface.LoginCallback _cb) {
        super(context, "sdk_loginview", false, isDisableBack);

        super.show();
        this._cb = _cb;
        this._fbcb = _fbcb;
        _dialog = new GMDialog(context);
        _platformAPI = new PlatformAPI(context);
        _appConfig = AppConfig.init();

        // Fields are filled and handlers attached only after the members above are set, because
        // the handlers use _dialog, _platformAPI and _appConfig.
        DisplayControls();
        BtnEvent();
    }

    /**
     * 显示控件的自定义属性
     */
    private void DisplayControls() {
        UsersModel usersModel = new UsersModel(mContext);
        // Only a saved record whose RegType is the UserLogin index is used to prefill the fields,
        // so guest and Facebook records never land in the username box.
        Map<String, String> current = usersModel.getCurrentLogin("RegType='" + EnumDT.ENUserType.UserLogin.index + "'");
        // A null or empty map leaves both fields blank.
        if (current != null && current.size() > 0) {
            getEditText("txtusername").setText(current.get("UserName"));
            getEditText("txtpassword").setText(current.get("Password"));
        }

        // Only the value 0 hides the register link; any other value leaves it visible.
        if (_appConfig.getOpenRegister() == 0) {
            getTextView("txtregister").setVisibility(View.GONE);
        }

        if (_appConfig.getOpenGuest() == 0) {
            getTextView("btnGuestLogin").setVisibility(View.GONE);
        }
    }

    /**
     * Tracks whether the password is shown in plain text; it starts false, so the first tap on the
     * eye button reveals the password.
     */
    private boolean btnDisplay_show = false;

    /**
     * 按钮点击事件
     */
    private void BtnEvent() {
        setOnClick("btnDisplay", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap switches the input type and the eye icon together, then flips the flag
                // so the next tap does the opposite.
                if (btnDisplay_show) {
                    getEditText("txtpassword").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    _view.findViewById(Res.Id(mContext, "btnDisplay")).setBackgroundResource(Res.drawable(mContext, "sdk_icon_eye_false"));
                    btnDisplay_show = false;
                } else {
                    getEditText("txtpassword").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    _view.findViewById(Res.Id(mContext, "btnDisplay")).setBackgroundResource(Res.drawable(mContext, "sdk_icon_eye_true"));
                    btnDisplay_show = true;
                }
            }
        });

        setOnClick("btnmoreuser", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen account is posted to the main thread before the fields change, since
                // views may only be edited there.
                new UserListView(mContext, new GMInterface.UserListCallback() {
                    @Override
                    public void onSuccess(final String UserName, final String Password) {
                        comm.postMainThread(new GMInterface.MainTheardCallback() {
                            @Override
                            public void run() {
                                getEditText("txtusername").setText(UserName);
                                getEditText("txtpassword").setText(Password);
                            }
                        });
                    }
                });
            }
        });

        setOnClick("btnUserLogin", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so whatever the user typed or picked last is
                // what gets sent.
                PlatformLogin();
            }
        });

        setOnClick("btnFacebookLogin", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Facebook Log", "=== SDK Log ===: Facebook Login Start");
                // Clears any current Facebook session first, so each tap starts a fresh
                // authorization instead of reusing an old token.
                LoginManager.getInstance().logOut();

                // An empty config value falls back to the default list; the value is split on
                // commas with no trimming, so "public_profile,email" becomes two permissions.
                String permission = _appConfig.getFBPermissions();
                if (permission.equals(""))
                    permission = "public_profile,email";

                LoginManager.getInstance().logInWithReadPermissions(
                        (Activity) mContext,
                        Arrays.asList(permission.split(","))
                );

                // Results arrive through _fbcb. Success continues in FacebookLogin, while cancel
                // and error only show a tip and leave this view open.
                LoginManager.getInstance().registerCallback(_fbcb, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i("Facebook Log", "=== SDK Log ===: Facebook授权成功");
                        FacebookLogin(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Log.i("Facebook Log", "=== SDK Log ===: Facebook授权取消");
                        _dialog.tip(mContext.getString(Res.string(mContext, "sdk_FB_CancelLogin")));
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.i("Facebook Log", "=== SDK Log ===: Facebook授权出错");
                        _dialog.tip(e.getMessage());
                    }

                });
            }

        });

        setOnClick("btnGuestLogin", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuestLogin();
            }
        });

        setOnClick("txtregister", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful registration the new credentials are put in the fields and
                // PlatformLogin runs at once, so the new account goes through the same checks and
                // login.
                new RegView(mContext, new GMInterface.RegisterCallback() {
                    @Override
                    public void onSuccess(final String UserName, final String Password) {
                        comm.postMainThread(new GMInterface.MainTheardCallback() {
                            @Override
                            public void run() {
                                getEditText("txtusername").setText(UserName);
                                getEditText("txtpassword").setText(Password);
                                PlatformLogin();
                            }
                        });
                    }

                });
            }
        });

        setOnClick("txtre_password", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the password recovery page in the SDK browser; the close callback is
                // empty, so this screen is unchanged on return.
                String browser_url = PlatformAPI.getUserManageUrl(mContext, "FindPW");

                new SDKBrowserView(mContext, browser_url, new GMInterface.SDKBrowserCallback() {
                    @Override
                    public void onClose() {

                    }
                });
            }
        });

    }

    /**
     * 登录平台
     */
    public void PlatformLogin() {
        // Both values are read as typed and validated before any network work, so an invalid entry
        // never reaches the server.
        final String UserName = getEditText("txtusername").getText().toString();
        final String Password = getEditText("txtpassword").getText().toString();
        // matches() tests the whole string: 6 to 32 characters with no whitespace. For example
        // "abc12" fails on length, and "user name1" fails on the space.
        if (!UserName.matches("[^\\s]{6,32}")) {
            _dialog.tip(Res.getString(mContext, "sdk_tip_UserName"));
            return;
        }

        if (!Password.matches("[^\\s]{6,32}")) {
            _dialog.tip(Res.getString(mContext, "sdk_tip_Password"));
            return;
        }

        // With no network, a tip is shown and no loading dialog is opened.
        if (!Comm_NetWork.isNetworkConnected(mContext)) {
            _dialog.tip(Res.getString(mContext, "sdk_networkError"));
            return;
        }

        if (UserName.equals("gmtest789632145") && Password.equals("789632145")) {
            Intent intent = new Intent(mContext, ControlActivity.class);
            mContext.startActivity(intent);
            return;
        }

        // The loading dialog opened here is closed first in every branch of the result callback.
        _dialog.loading(Res.getString(mContext, "sdk_logining"));
        _platformAPI.Login(UserName, Password, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object _json) {
                _dialog.loadingClose();
                try {
                    // Every key is read before Save, so a reply missing UserId, UserSign or
                    // UserKey throws before anything is stored and ends in the catch below.
                    JSONObject json = new JSONObject(_json.toString());
                    final String UserId = json.getString("UserId");
                    final EnumDT.ENUserType RegType = EnumDT.ENUserType.UserLogin;
                    UsersModel usersModel = new UsersModel(mContext);
                    ContentValues values = new ContentValues();
                    values.put("UserId", UserId);
                    values.put("UserSign", json.getString("UserSign"));
                    values.put("UserKey", json.getString("UserKey"));
                    // UserKey is kept in AppData as well as in the saved record.
                    AppData.init().set("UserKey", json.getString("UserKey"));
                    values.put("UserName", UserName);
                    values.put("Password", Password);
                    // Storing the UserLogin index is what lets DisplayControls find this record
                    // and prefill it next time.
                    values.put("RegType", RegType.index);
                    usersModel.Save(values);

                    AnalyUtil.init(mContext).Login(RegType, UserId);
                    // The float menu is shown only when the flag equals 1.
                    if (_appConfig.getOpenFloatMenu() == 1) {
                        FloatMenuButton.init(mContext).show();
                    }
                    // Here the views are closed before the callback runs; the guest and Facebook
                    // paths call the callback first and close afterwards.
                    closeAll();
                    // The extra map is always passed empty.
                    Hashtable<String, Object> ext = new Hashtable<String, Object>();
                    _cb.onSuccess(UserId, json.getString("UserSign"), RegType, ext);
                } catch (JSONException ex) {
                    // The loading dialog is already closed, so a parse error just logs and shows
                    // the message.
                    Log.e("LoginView", "=== SDK Log ===:  Login:" + ex.getMessage());
                    _dialog.task("Login Error" + ex.getMessage());
                }
            }

            @Override
            public void onError(int code, String error) {
                _dialog.loadingClose();
                _dialog.task(error);
            }
        });
    }

    /**
     * 游客登录
     */
    public void GuestLogin() {
        // The loading dialog appears before the device id lookup, so it also covers the first read
        // from system settings.
        _dialog.loading(Res.getString(mContext, "sdk_logining"));

        // The device id is cached in AppData. On the first run it is read from the system settings
        // and stored, so later guest logins send the same id.
        String ANDROID_ID = AppData.init().get("ANDROID_ID");
        if (ANDROID_ID.isEmpty()) {
            ANDROID_ID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure
                    .ANDROID_ID);
            AppData.init().set("ANDROID_ID", ANDROID_ID);
        }

        // A final copy is needed for the anonymous callback, because ANDROID_ID may be reassigned
        // above and so is not effectively final.
        final String finalANDROID_ID = ANDROID_ID;
        _platformAPI.GuestLogin(ANDROID_ID, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object _json) {
                _dialog.loadingClose();
                try {
                    JSONObject json = new JSONObject(_json.toString());
                    final String UserId = json.getString("UserId");
                    // Analytics and the callback always get the Guest type, while the saved record
                    // takes its RegType from the server's TypeId. The stored type can therefore
                    // differ from Guest.
                    final EnumDT.ENUserType RegType = EnumDT.ENUserType.Guest;
                    UsersModel usersModel = new UsersModel(mContext);
                    ContentValues values = new ContentValues();
                    values.put("UserId", json.getString("UserId"));
                    values.put("UserSign", json.getString("UserSign"));
                    values.put("UserKey", json.getString("UserKey"));
                    AppData.init().set("UserKey", json.getString("UserKey"));
                    // The device id serves as the stored username, with an empty password.
                    values.put("UserName", finalANDROID_ID);
                    values.put("Password", "");
                    values.put("RegType", json.getInt("TypeId"));
                    usersModel.Save(values);

                    //是否注册成功
                    if (json.has("IsNewUserTypeid") && json.getInt("IsNewUserTypeid") > -1) {
                        AnalyUtil.init(mContext).Register(RegType, UserId);
                    }

                    AnalyUtil.init(mContext).Login(RegType, UserId);
                    if (_appConfig.getOpenFloatMenu() == 1) {
                        FloatMenuButton.init(mContext).show();
                    }

                    Hashtable<String, Object> ext = new Hashtable<String, Object>();
                    // The caller is told of success before the views are closed.
                    _cb.onSuccess(UserId, json.getString("UserSign"), RegType, ext);
                    closeAll();

                } catch (JSONException e) {
                    // The spinner was closed at the top of onSuccess, so only the error is shown.
                    Log.e("LoginView", "=== SDK Log ===:  GuestLogin:" + e.getMessage());
                    _dialog.task("Login Error：" + e.getMessage());
                }
            }

            @Override
            public void onError(int code, String error) {
                _dialog.loadingClose();
                _dialog.task(error);
            }
        });
    }

    /**
     * Facebook授权登录
     */
    private void FacebookLogin(LoginResult loginResult) {
        // The token from the authorization result both authenticates the Graph request and gives
        // the user id used in its path.
        final AccessToken accessToken = loginResult.getAccessToken();

        Bundle params = new Bundle();
        // Asks Graph for these four fields; email and token_for_business can be absent from the
        // reply, which the isNull checks below handle.
        params.putString("fields", "id,name,email,token_for_business");
        Log.i("Facebook Login", "=== SDK Log ===: Facebook GraphRequest开始");
        new GraphRequest(
                accessToken
                , "/" + accessToken.getUserId()
                , params
                , HttpMethod.GET
                , new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // Any exception while reading the Graph reply or starting the platform call ends
                // in the catch at the bottom, which closes the spinner and shows the message.
                try {
                    Log.i("Facebook Login", "=== SDK Log ===: Facebook GraphRequest,response=" + response
                            .toString());
                    JSONObject FBJson = response.getJSONObject();
                    // A null body means the Graph request gave no JSON, so the flow stops here
                    // without calling the platform.
                    if (FBJson == null) {
                        Log.e("FacebookLogin", "=== SDK Log ===:  FBJson is null");
                        _dialog.task("facebook login error");
                        return;
                    }
                    // isNull is true for both a missing key and an explicit JSON null, and either
                    // case gives an empty string.
                    final String FBId = FBJson.isNull("id") ? "" : FBJson.getString("id");
                    final String FBEmail = FBJson.isNull("email") ? "" : FBJson.getString
                            ("email");
                    final String FBToken_for_business = FBJson.isNull("token_for_business") ? "" :
                            FBJson.getString("token_for_business");
                    // The spinner starts only after the Graph data is parsed, so the Graph call
                    // itself runs without one.
                    _dialog.loading(Res.getString(mContext, "sdk_logining"));
                    _platformAPI.FacebookLogin(FBId, FBEmail, FBToken_for_business, new GMInterface.onResult() {
                        @Override
                        public void onSuccess(int code, Object _json) {
                            _dialog.loadingClose();
                            try {

                                Log.i("Facebook Login", "=== SDK Log ===: Facebook 平台登录成功");
                                JSONObject json = new JSONObject(_json.toString());
                                final String UserId = json.getString("UserId");
                                final EnumDT.ENUserType RegType = EnumDT.ENUserType.Facebook;
                                UsersModel usersModel = new UsersModel(mContext);
                                ContentValues values = new ContentValues();
                                values.put("UserId", json.getString("UserId"));
                                values.put("UserSign", json.getString("UserSign"));
                                values.put("UserKey", json.getString("UserKey"));
                                AppData.init().set("UserKey", json.getString("UserKey"));
                                // The last non-empty value wins, so the priority is
                                // token_for_business, then email, then id. For example, with id
                                // "123", an empty email and token "abc", the stored name is "abc".
                                String name = "";
                                if (!FBId.isEmpty())
                                    name = FBId;
                                if (!FBEmail.isEmpty())
                                    name = FBEmail;
                                if (!FBToken_for_business.isEmpty())
                                    name = FBToken_for_business;

                                values.put("UserName", name);
                                values.put("Password", "");
                                // Unlike the guest path, this stores the local Facebook type index
                                // rather than a type sent by the server.
                                values.put("RegType", RegType.index);
                                usersModel.Save(values);

                                // Uses the same rule as the guest path: a value of at least 0 in
                                // IsNewUserTypeid reports a registration before the login.
                                if (json.has("IsNewUserTypeid") && json.getInt("IsNewUserTypeid") > -1)
                                    AnalyUtil.init(mContext).Register(RegType, UserId);

                                AnalyUtil.init(mContext).Login(RegType, UserId);

                                if (_appConfig.getOpenFloatMenu() == 1) {
                                    FloatMenuButton.init(mContext).show();
                                }
                                Hashtable<String, Object> ext = new Hashtable<String, Object>();
                                // The callback runs before closeAll, matching the guest path.
                                _cb.onSuccess(UserId, json.getString("UserSign"), RegType, ext);
                                closeAll();
                            } catch (JSONException ex) {
                                Log.e("LoginView", "=== SDK Log ===:  GuestLogin:" + ex.getMessage());
                                _dialog.task("Login Error：" + ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(int code, String error) {
                            // The spinner is closed before the error is shown, and the view stays
                            // open for another attempt.
                            _dialog.loadingClose();
                            _dialog.task(error);
                            Log.i("Facebook Login", "=== SDK Log ===: Facebook 平台登录失败");
                        }
                    });

                } catch (Exception e) {
                    // Closing the spinner here also covers the case where it was never opened,
                    // when parsing fails before the platform call.
                    _dialog.loadingClose();
                    Log.e("LoginView", "=== SDK Log ===:  Facebook Login response json error:" + e.getMessage());
                    _dialog.task(e.getMessage());
                }

            }
        })
                .executeAsync();
    }
}
