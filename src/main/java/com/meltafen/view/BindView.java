/*
 * Presents a bind screen with Google Play Games, Facebook and platform-account buttons, and turns
 * a successful third-party authorization into either a login or a new binding through PlatformAPI.
 * For Google and Facebook, the flow first gathers identifiers: account id, email and player id
 * from Google, or id, email and token_for_business from the Graph API. It then opens a loading
 * dialog and asks SearchBindInfo whether those identifiers are already bound. Code 0 leads to the
 * matching Login method and any other code to the matching Bind method. Both paths parse the
 * server JSON, save a row through UsersModel, report to the BindAccountCallback given to the
 * constructor and call closeAll. Google sign-in that needs the sign-in UI comes back through
 * onActivityResult with request code 221.
 */
package com.meltafen.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.MapUtil;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.UsersModel;
import com.meltafen.utils.module.FloatMenuButton;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindView extends SDKBaseView {
    /**
     * Receives UserId, sign, account type and ChannelPlatformUId after any successful login or
     * bind here; the same instance is handed to BindPlatformView for the platform path.
     */
    private GMInterface.BindAccountCallback _cb;
    /**
     * CallbackManager supplied by the caller; the Facebook login callback is registered against it
     * on each Facebook button click.
     */
    private CallbackManager _fbcb;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions mGso;
    /**
     * One dialog shared by every flow for loading states, tips and task messages; server replies
     * close the loading state before results or errors are shown.
     */
    GMDialog _dialog;
    /**
     * Wraps the server calls used here: SearchBindInfo, GoogleLogin, FacebookLogin and SaveBind.
     */
    private PlatformAPI _platformAPI;

    public BindView(Context context, CallbackManager fbcb,GMInterface.BindAccountCallback  cb) {
        super(context, "sdk_bindview", false, true, true);
        this.show();
        this._cb = cb;
        this._fbcb = fbcb;
        this._dialog = new GMDialog(context);
        this._platformAPI= new PlatformAPI(context);
        // Builds on the default Games sign-in and requests a server auth code, the account id and
        // the email; the id and email later become GPId and GPEmail.
        this.mGso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com").requestId().requestEmail().build();
        this.mGoogleSignInClient = GoogleSignIn.getClient(context, this.mGso);
        this.BtnEvent();
    }

    private void BtnEvent() {
        this.getButton("btnGoogleLogin").setOnClickListener((v) -> {
            Log.i("Google Log", "=== SDK Log ===: Google Login Start");
            // A cached signed-in account skips the sign-in UI and goes straight to GoogleCallback;
            // otherwise the sign-in intent is started with request code 221, which
            // onActivityResult checks for.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.mContext);
            if (account == null) {
                Log.i("Google Log", "=== SDK Log ===: Google Login 还没授权，弹出登录界面");
                ((Activity)this.mContext).startActivityForResult(this.mGoogleSignInClient.getSignInIntent(), 221);
            } else {
                Log.i("Google Log", "=== SDK Log ===: Google Login 已授权过，直接登录");
                this.GoogleCallback(account);
            }

        });
        this.getButton("btnFacebookLogin").setOnClickListener((v) -> {
            Log.i("BindView", "=== SDK Log ===: Facebook Login Start");
            // Logging out first drops any cached Facebook session, so each click runs the
            // permission request without a prior session.
            LoginManager.getInstance().logOut();
            // Permissions come from AppConfig as a comma-separated string; for example
            // "public_profile,email,user_friends" splits into three entries, and an empty string
            // falls back to public_profile and email.
            String permissions = AppConfig.init().getFBPermissions();
            if (permissions.equals("")) {
                permissions = "public_profile,email";
            }

            LoginManager.getInstance().logInWithReadPermissions((Activity)this.mContext, Arrays.asList(permissions.split(",")));
            // The callback is registered on every click against the same CallbackManager. Success
            // continues in FacebookCallback, while cancel and error only show a tip because no
            // loading dialog is open yet.
            LoginManager.getInstance().registerCallback(this._fbcb, new FacebookCallback<LoginResult>() {
                public void onSuccess(LoginResult loginResult) {
                    Log.i("BindView", "=== SDK Log ===: Facebook授权成功");
                    BindView.this.FacebookCallback(loginResult);
                }

                public void onCancel() {
                    Log.i("BindView", "=== SDK Log ===: Facebook授权取消");
                    BindView.this._dialog.tip(BindView.this.mContext.getString(Res.string(BindView.this.mContext, "sdk_FB_CancelLogin")));
                }

                public void onError(FacebookException exception) {
                    Log.i("BindView", "=== SDK Log ===: Facebook授权出错");
                    BindView.this._dialog.tip(exception.getMessage());
                }
            });
        });
        // The platform-account path is handled entirely by BindPlatformView with the same
        // callback; this view is not closed here.
        this.getButton("btnPlatformLogin").setOnClickListener((v) -> {
                    new BindPlatformView(this.mContext, this._cb);
                }
        );
    }

    /**
     * The Play Games player id is resolved before anything else, and only after it arrives are the
     * id, email and player id sent to SearchBindInfo. If the player-id lookup fails, only a log
     * line is written and the user sees no dialog.
     */
    private void GoogleCallback(GoogleSignInAccount account) {
        Log.d("BindView", "=== SDK Log === Google Sign Email: " + account.getEmail());
        Log.d("BindView", "=== SDK Log === Google Sign Id: " + account.getId());
        Log.d("BindView", "=== SDK Log === Google Sign ServerAuthCode: " + (account.getServerAuthCode() != null ? "received" : "null"));
        Games.getPlayersClient(this.mContext, account).getCurrentPlayerId().addOnSuccessListener((GPPlayerId) -> {
            Log.d("BindView", "=== SDK Log === Google Sign PlayerId: " + GPPlayerId);
            final String GPId = account.getId();
            final String GPEmail = account.getEmail();
            this._dialog.loading(Res.getString(this.mContext, "sdk_logining"));
            // This same map is later passed to SaveBind in GoogleBind, so a bind sends exactly the
            // three keys that were searched.
            Map<String,Object> data=new HashMap<>();
            data.put("GPId",GPId);
            data.put("GPEmail",GPEmail);
            data.put("GPPlayerId",GPPlayerId);
            this._platformAPI.SearchBindInfo(EnumDT.ENUserType.Googleplay.index, data, new GMInterface.onResult() {
                public void onSuccess(int code, Object object) {
                    // Code 0 means these identifiers are already bound, so a login follows; any
                    // other success code starts a bind. The loading dialog stays open into either
                    // call, and that call closes it.
                    if(code==0){
                        BindView.this.GoogleLogin(GPId, GPEmail, GPPlayerId);
                    }else{
                        BindView.this.GoogleBind(GPId, GPEmail, GPPlayerId,data);
                    }
                }
                public void onError(int code, String msg) {
                    BindView.this._dialog.loadingClose();
                    BindView.this._dialog.task(msg);
                    Log.i("BindView", "=== SDK Log ===: 查询 Facebook 绑定信息发生错误，" + msg);
                }
            });
        }).addOnFailureListener((e) -> {
            Log.d("BindView", "=== SDK Log === 获取Google Game Play 玩家ID失败: " + e.getMessage());
        });
    }

    //GP登录
    final void GoogleLogin(String GPId,String GPEmail,String GPPlayerId){
        // Server login for an already bound Google identity. The reply must contain UserId,
        // UserSign and UserKey, or the JSONException branch shows "Login Error" with the parser
        // message.
        this._platformAPI.GoogleLogin(GPId, GPEmail, GPPlayerId, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object result) {
                BindView.this._dialog.loadingClose();
                try {
                    Log.i("GoogleLogin", "=== SDK Log ===: Googleplay 平台登录成功");
                    JSONObject obj = new JSONObject(result.toString()) ;
                    String UserId=obj.getString("UserId");
                    String sign = obj.getString("UserSign");
                    String UserKey=obj.getString("UserKey");
                    EnumDT.ENUserType type=EnumDT.ENUserType.Googleplay;
                    // The UserKey stored in AppData is what GoogleBind and FacebookBind read back
                    // later for the rows they save.
                    AppData.init().set("UserKey",obj.getString("UserKey"));
                    UsersModel model=new UsersModel(BindView.this.mContext);
                    ContentValues values=new ContentValues();
                    values.put("UserId",UserId);
                    values.put("UserSign",sign);
                    values.put("UserKey",UserKey);

                    // The last non-empty value wins, so the player id beats the email and the
                    // email beats the account id. For example, GPId "1", GPEmail "a@b" and
                    // GPPlayerId "" give "a@b".
                    String UName="";
                    if(!GPId.isEmpty()){UName=GPId;}
                    if(!GPEmail.isEmpty()){UName=GPEmail;}
                    if(!GPPlayerId.isEmpty()){UName=GPPlayerId;}

                    values.put("UserName",UName);
                    values.put("Password","");
                    values.put("RegType",type.index);
                    model.Save(values);
                    // An IsNewUserTypeid above -1, such as 0, also records a registration event
                    // before the login event; a missing value or -1 records only the login.
                    if(obj.has("IsNewUserTypeid") && obj.getInt("IsNewUserTypeid")>-1) {
                        AnalyUtil.init(mContext).Register(type,UserId);
                    }
                    AnalyUtil.init(mContext).Login(type,UserId);
                    // The floating menu is shown only when the config value is exactly 1.
                    if(AppConfig.init().getOpenFloatMenu()==1)
                        FloatMenuButton.init(mContext).show();
                    Dictionary<String, Object> data = new Hashtable<>();
                    // The ChannelPlatformUId reported to the caller is the same value saved as
                    // UserName.
                    data.put("ChannelPlatformUId",UName);
                    BindView.this._cb.onSuccess(UserId,sign,type,data);
                    BindView.this.closeAll();
                } catch (JSONException e) {
                    Log.e("LoginView", "=== SDK Log ===:  GuestLogin:" + e.getMessage());
                    BindView.this._dialog.task("Login Error："+e.getMessage());
                }
            }
            @Override
            public void onError(int code, String msg) {
                BindView.this._dialog.loadingClose();
                BindView.this._dialog.task(msg);
                Log.i("GoogleLogin", "=== SDK Log ===: Googleplay 平台登录失败");
            }
        });
    }
    //GP绑定
    final void GoogleBind(String GPId,String GPEmail,String GPPlayerId,Map<String,Object> data){
        // Sends the same map used for the search. On success, the saved row takes UserKey from
        // AppData, set by an earlier login, rather than from the bind reply.
        this._platformAPI.SaveBind(EnumDT.ENUserType.Googleplay.index, data, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object result) {
                BindView.this._dialog.loadingClose();
                try {
                    Log.i("GoogleBind", "=== SDK Log ===: Google 绑定成功");
                    String UserKey = AppData.init().get("UserKey");
                    EnumDT.ENUserType type = EnumDT.ENUserType.Googleplay;
                    JSONObject obj = new JSONObject(result.toString()) ;
                    String UserId=obj.getString("UserId");
                    String OnlyKey = obj.getString("OnlyKey");
                    // Both UserName and ChannelPlatformUId take the reply's OnlyKey value.
                    String ChannelPlatformUId = obj.getString("OnlyKey");
                    UsersModel model=new UsersModel(BindView.this.mContext);
                    ContentValues values=new ContentValues();
                    values.put("UserKey",UserKey);
                    values.put("UserId",UserId);
                    values.put("UserName",OnlyKey);
                    values.put("RegType",type.index);
                    values.put("GPId",GPId);
                    values.put("GPEmail",GPEmail);
                    values.put("GPPlayerId",GPPlayerId);
                    values.put("ChannelPlatformUId",ChannelPlatformUId);
                    model.Save(values);
                    Dictionary<String,Object> ckdata = new Hashtable<>();
                    ckdata.put("ChannelPlatformUId",ChannelPlatformUId);
                    // The bind reply carries no sign, so UserSign is read from the locally stored
                    // row for this UserId. If no row is found, an empty string is passed to the
                    // callback.
                    Map<String,String> where=model.getCurrentLogin(String.format("UserId = '%s'",UserId));
                    String UserSign="";
                    if(where!=null && where.size()!=0){
                        UserSign = MapUtil.getString(where,"UserSign");
                    }
                    BindView.this._cb.onSuccess(UserId,UserSign,type,ckdata);
                    BindView.this.closeAll();
                } catch (JSONException e) {
                    Log.e("GoogleBind", "=== SDK Log ===:  GoogleBind:" + e.getMessage());
                    BindView.this._dialog.task("Bind Error："+e.getMessage());
                }
            }
            @Override
            public void onError(int code, String msg) {
                BindView.this._dialog.loadingClose();
                // Error code 1 from SaveBind reroutes to GoogleLogin with the same identifiers
                // instead of showing an error; any other code shows the message.
                if(code==1) {
                    BindView.this.GoogleLogin(GPId, GPEmail, GPPlayerId);
                }else {
                    BindView.this._dialog.task(msg);
                    Log.i("GoogleBind", "=== SDK Log ===: Google 绑定失败");
                }
            }
        });
    }

    //FB授权回调，GraphRequest获取FBId,FBEmail,FBToken_for_business
    final void FacebookCallback(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,token_for_business");
        Log.i("BindView", "=== SDK Log ===: Facebook GraphRequest开始");
        // Asynchronous Graph GET on "/" plus the Facebook user id, asking for the id, name, email
        // and token_for_business fields. The lambda runs when the response arrives, after
        // executeAsync has returned.
        GraphRequest request = new GraphRequest(accessToken, "/" + accessToken.getUserId(), parameters, HttpMethod.GET, (response) -> {
            try {
                Log.i("BindView", "=== SDK Log ===: Facebook GraphRequest,response=" + response.toString());
                JSONObject jsonLoginObj = response.getJSONObject();
                // A null JSON body ends the flow with a message; the loading dialog has not been
                // opened at this point.
                if (jsonLoginObj == null) {
                    Log.e("FacebookLogin", "=== SDK Log ===:  FBJson is null");
                    this._dialog.task("facebook login error");
                    return;
                }

                // Missing or JSON-null fields become empty strings, which the isEmpty checks in
                // FacebookLogin depend on to pick the user name.
                final String FBId = jsonLoginObj.isNull("id") ? "" : jsonLoginObj.getString("id");
                final String FBEmail = jsonLoginObj.isNull("email") ? "" : jsonLoginObj.getString("email");
                final String FBToken_for_business = jsonLoginObj.isNull("token_for_business") ? "" : jsonLoginObj.getString("token_for_business");
                this._dialog.loading(Res.getString(this.mContext, "sdk_logining"));
                Map<String,Object> data=new HashMap<>();
                data.put("FBId",FBId);
                data.put("FBEmail",FBEmail);
                data.put("FBToken_for_business",FBToken_for_business);
                this._platformAPI.SearchBindInfo(EnumDT.ENUserType.Facebook.index, data, new GMInterface.onResult() {
                    public void onSuccess(int code, Object object) {
                        // Same routing as the Google path: code 0 logs in, and any other success
                        // code binds with the same map.
                        if(code==0){
                            BindView.this.FacebookLogin(FBId, FBEmail, FBToken_for_business);
                        }else{
                            BindView.this.FacebookBind(FBId,FBEmail,FBToken_for_business,data);
                        }
                    }
                    public void onError(int code, String msg) {
                        BindView.this._dialog.loadingClose();
                        BindView.this._dialog.task(msg);
                        Log.i("BindView", "=== SDK Log ===: 查询 Facebook 绑定信息发生错误，" + msg);
                    }
                });
            } catch (Exception e) {
                // Any exception while reading the response or starting the search closes the
                // loading state and shows the exception message.
                this._dialog.loadingClose();
                Log.e("BindView", "=== SDK Log ===:  Facebook Login response json error:" + e.getMessage());
                this._dialog.task(e.getMessage());
            }

        });
        request.executeAsync();
    }
    //FB登录
    final void FacebookLogin(String FBId,String FBEmail,String FBToken_for_business) {
        // Mirrors GoogleLogin with Facebook identifiers and the Facebook account type.
        this._platformAPI.FacebookLogin(FBId, FBEmail, FBToken_for_business, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object result) {
                BindView.this._dialog.loadingClose();
                try {
                    Log.i("Facebook Login", "=== SDK Log ===: Facebook 平台登录成功");
                    JSONObject obj = new JSONObject(result.toString()) ;
                    String UserId=obj.getString("UserId");
                    String sign = obj.getString("UserSign");
                    String UserKey=obj.getString("UserKey");
                    EnumDT.ENUserType type=EnumDT.ENUserType.Facebook;
                    AppData.init().set("UserKey",obj.getString("UserKey"));
                    UsersModel model=new UsersModel(BindView.this.mContext);
                    ContentValues values=new ContentValues();
                    values.put("UserId",UserId);
                    values.put("UserSign",sign);
                    values.put("UserKey",UserKey);

                    String UName="";
                    // The last non-empty value wins: token_for_business beats email, and email
                    // beats id. For example, FBId "10", FBEmail "" and token "tb" give "tb".
                    if(!FBId.isEmpty()){UName=FBId;}
                    if(!FBEmail.isEmpty()){UName=FBEmail;}
                    if(!FBToken_for_business.isEmpty()){UName=FBToken_for_business;}

                    values.put("UserName",UName);
                    values.put("Password","");
                    values.put("RegType",type.index);
                    model.Save(values);
                    // A registration event is recorded only when IsNewUserTypeid is present and
                    // above -1; a login event is always recorded.
                    if(obj.has("IsNewUserTypeid") && obj.getInt("IsNewUserTypeid")>-1) {
                        AnalyUtil.init(mContext).Register(type,UserId);
                    }
                    AnalyUtil.init(mContext).Login(type,UserId);
                    if(AppConfig.init().getOpenFloatMenu()==1)
                        FloatMenuButton.init(mContext).show();
                    Dictionary<String, Object> data = new Hashtable<>();
                    data.put("ChannelPlatformUId",UName);
                    BindView.this._cb.onSuccess(UserId,sign,type,data);
                    BindView.this.closeAll();
                } catch (JSONException e) {
                    Log.e("LoginView", "=== SDK Log ===:  GuestLogin:" + e.getMessage());
                    BindView.this._dialog.task("Login Error："+e.getMessage());
                }
            }
            @Override
            public void onError(int code, String msg) {
                BindView.this._dialog.loadingClose();
                BindView.this._dialog.task(msg);
                Log.i("Facebook Login", "=== SDK Log ===: Facebook 平台登录失败");
            }
        });
    }
    //FB绑定
    final void FacebookBind(String FBId,String FBEmail,String FBToken_for_business,Map<String, Object>data) {
        // Mirrors GoogleBind, but saves the Facebook values in the FBId, FBEmail and
        // FBTokenforbusiness columns.
        this._platformAPI.SaveBind(EnumDT.ENUserType.Facebook.index, data, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object result) {
                BindView.this._dialog.loadingClose();
                try {
                    Log.i("FacebookBind", "=== SDK Log ===: Facebook 绑定成功");
                    String UserKey = AppData.init().get("UserKey");
                    EnumDT.ENUserType type = EnumDT.ENUserType.Facebook;
                    JSONObject obj = new JSONObject(result.toString()) ;
                    String UserId=obj.getString("UserId");
                    String OnlyKey = obj.getString("OnlyKey");
                    String ChannelPlatformUId = obj.getString("OnlyKey");
                    UsersModel model=new UsersModel(BindView.this.mContext);
                    ContentValues values=new ContentValues();
                    values.put("UserKey",UserKey);
                    values.put("UserId",obj.getString("UserId"));
                    values.put("UserName",OnlyKey);
                    values.put("RegType",type.index);
                    values.put("FBId",FBId);
                    values.put("FBEmail",FBEmail);
                    values.put("FBTokenforbusiness",FBToken_for_business);
                    values.put("ChannelPlatformUId",ChannelPlatformUId);
                    model.Save(values);
                    Dictionary<String,Object> ckdata = new Hashtable<>();
                    ckdata.put("ChannelPlatformUId",ChannelPlatformUId);
                    // The user sign comes from the local row matching UserId; with no match the
                    // callback receives an empty sign.
                    Map<String,String> where=model.getCurrentLogin(String.format("UserId = '%s'",UserId));
                    String UserSign="";
                    if(where!=null && where.size()!=0){
                        UserSign = MapUtil.getString(where,"UserSign");
                    }
                    BindView.this._cb.onSuccess(UserId,UserSign,type,ckdata);
                    BindView.this.closeAll();
                } catch (JSONException e) {
                    Log.e("FacebookBind", "=== SDK Log ===:  FacebookBind:" + e.getMessage());
                    BindView.this._dialog.task("Bind Error："+e.getMessage());
                }
            }
            @Override
            public void onError(int code, String msg) {
                BindView.this._dialog.loadingClose();
                // Error code 1 from SaveBind falls back to FacebookLogin with the same
                // identifiers; other codes show the message.
                if(code==1) {
                    BindView.this.FacebookLogin(FBId, FBEmail, FBToken_for_business);
                }else {
                    BindView.this._dialog.task(msg);
                    Log.i("FacebookBind", "=== SDK Log ===: Facebook 绑定失败");
                }
            }
        });
    }

    //Google登录授权回调处理
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 221 is the request code used when the Google sign-in intent is started, so results for
        // other request codes pass through untouched.
        if (requestCode == 221) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                Log.e("BindView", "=== SDK Log ===:  Google Login isSuccessful:" + task.isSuccessful());
                Log.e("BindView", "=== SDK Log ===:  Google Login isComplete:" + task.isComplete());
                Log.e("BindView", "=== SDK Log ===:  Google Login isCanceled:" + task.isCanceled());
                // A task that did not succeed, whether cancelled or failed, shows a fixed cancel
                // message. Exceptions thrown by getResult or later steps are only logged below,
                // and no dialog is shown.
                if(task.isSuccessful()) {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    this.GoogleCallback(account);
                }else {
                    Log.e("BindView", "=== SDK Log ===:  Sign in with google cancel");
                    this._dialog.task("Sign in with google cancel");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("BindView", "=== SDK Log ===:  Google Login error:" + e.getMessage());
            }
        }
    }
}
