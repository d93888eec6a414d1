/*
 * Serves as a test screen that binds each button to an SDKApp or Google Sign-In call and shows the
 * results in dialogs, log lines or the "Content" text field. onCreate stores the activity in
 * mContext, loads the layout by name, runs init() and then binds the buttons, so everything after
 * it can read mContext. init() writes package, user, promo and config details into the text field
 * and starts the abnormal-order check, whose callback keeps confirming orders until the SDK
 * reports the end. Activity results and permission results are passed on to SDKApp.
 */
package com.meltafen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.SDKApp;
import com.meltafen.comm;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.UsersModel;
import com.meltafen.utils.module.FloatMenuButton;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.Dictionary;

public class ControlActivity extends Activity {
    /**
     * Holds this activity; it is assigned in onCreate before init() and BtnEventInit(), and every
     * callback below reads it, so it must be set first.
     */
    Context mContext;
    /**
     * 异常订单回调
     */
    private GMInterface.AbnormalOrderCallback abnormalOrderCallback=new GMInterface.AbnormalOrderCallback(){

        // Each reported order is confirmed, then the check runs again with this same field, so
        // orders are handled one per round until onEnd is called; passing the field itself is why
        // the callback is kept as a member.
        @Override
        public void onSuccess(String gmOrderSN, String gameOrderSN) {
            Log.e("Test", String.format("=== SDK Log === 发现一笔异常订单：OrderSN=%s , GameOrderSN = %s", gmOrderSN, gameOrderSN));
            // 确认该笔订单
            SDKApp.PaymentConfirm(gmOrderSN);
            // 处理完毕后， 再次进行异常订单检查，保证所有异常订单处理完毕
            SDKApp.CheckAbnormalOrder(mContext,abnormalOrderCallback);
        }

        @Override
        public void onEnd() {
            // 异常订单处理完毕
            Log.e("Test", "=== SDK Log === 异常订单检查完毕");
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        // The layout and every view id are looked up by name through Res rather than through
        // generated R constants, so a renamed layout or id only fails at runtime.
        setContentView(Res.layout(this,"activity_control"));
        // 当前APP配置信息
        init();
        // 按钮绑定事件
        BtnEventInit();
    }

    /**
     * 事件绑定
     */
    private void BtnEventInit() {
        Button btnLogin = findViewById(Res.Id(mContext,"btnGMLogin"));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On success a dialog is shown, then InGame and UpdateRoleData are called in that
                // order with the same fixed role values.
                SDKApp.Login(mContext, new GMInterface.LoginCallback(){
                    @Override
                    public void onSuccess(String username, String userKey, EnumDT.ENUserType loginType, Dictionary<String, Object> extensions) {
                        GMDialog.init(mContext).task(username+"登錄成功");
                        Log.e("GMLog", "=== SDK Logs === 登录回调");
                        SDKApp.InGame("1","40001","胯下有奇迹","51","8","5000","0");
                        SDKApp.UpdateRoleData("1","40001","胯下有奇迹","51","8","5000","0");
                    }
                });
            }
        });
        Button btnBindAccount=findViewById(Res.Id(mContext,"btnBindAccount"));
        btnBindAccount.setOnClickListener(view -> {
           SDKApp.bindAccount(mContext, new GMInterface.BindAccountCallback(){
               @Override
               public void onSuccess(String username, String userKey, EnumDT.ENUserType loginType, Dictionary<String, Object> extensions) {
               }
           });
        });
        Button btnChangeAccount=findViewById(Res.Id(mContext,"btnChangeAccount"));
        btnChangeAccount.setOnClickListener(view -> {
            SDKApp.changeAccount(mContext, new GMInterface.LoginCallback(){
                @Override
                public void onSuccess(String username, String userKey, EnumDT.ENUserType loginType, Dictionary<String, Object> extensions) {
                    Log.i("test","=== SDK Log ==="+username);
                }
            });
        });
        Button btnPay=findViewById(Res.Id(mContext,"btnPay"));
        btnPay.setOnClickListener(view -> {
            // On success PaymentConfirm is called with the SDK order number before the dialog, the
            // same confirmation step the abnormal-order callback uses; onError only shows the
            // message.
            SDKApp.Payment(mContext,"","com.tenku.gp.60","4","56684526","user_56684526","0","",new GMInterface.PayCallback() {
                @Override
                public void onSuccess(String gmOrderSN, String gameOrderSN) {
                    SDKApp.PaymentConfirm(gmOrderSN); // 支付完成后，进行订单确认
                    GMDialog.init(mContext).task(String.format("支付成功，接收到的订单号：%s",gmOrderSN));
                }

                @Override
                public void onError(String errorMsg) {
                    GMDialog.init(mContext).task(errorMsg);
                }
            },"0","5000","0");
        });
        Button btnShare=findViewById(Res.Id(mContext,"GMShare"));
        btnShare.setOnClickListener(view -> {
            SDKApp.taskInShareView(mContext, new GMInterface.TaskCallback(){
                @Override
                public void onLoadFinished(boolean result) {
                    // Only a true result is logged; a false result gives no output.
                    if(result){
                        Log.i("GMLog","分享成功");
                    }
                }
            });
        });
        Button btnFloat = findViewById(Res.Id(mContext,"btnFloat"));
        // Shows the floating button, the same call FloatMenuView makes when it is closed.
        btnFloat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 此时我们将悬浮球进行显示
                FloatMenuButton.init(mContext).show();
            }
        });
        Button btnOpenStoreReview = findViewById(Res.Id(mContext,"btnOpenStoreReview"));
        btnOpenStoreReview.setOnClickListener(view -> {
            // The timestamp makes the id different on each tap, so every tap records a separate
            // purchase event with the same amount, currency and item.
            String id=String.format("Test%s", comm.getUTCTimeStamp());
            // 执行打点
            AnalyUtil.init(mContext).Purchase(id,"0.1","USD" ,"test_001");
        });
        // GoogleLogin
        Button btnGoogleLogin = findViewById(Res.Id(mContext,"btnGoogleLogin"));
        btnGoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests the id, email and profile on top of the default sign-in scope.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestId()
                        .requestEmail()
                        .requestProfile()
                        .build();
                GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(mContext, gso);
                // A null account means nobody is signed in for this app, so the sign-in screen is
                // started with request code 221 and its result comes back through
                // onActivityResult; otherwise only the stored account details are logged.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
                if (account == null) {
                    // 可以進行登入
                    Intent intent = googleSignInClient.getSignInIntent();
                    startActivityForResult(intent, 221);
                } else {
                    // 已登入，輸出帳號訊息
                    Log.d("BindView","=== SDK Log === Google Sign Email: " + account.getEmail());
                    Log.d("BindView","=== SDK Log === Google Sign Id: " + account.getId());
                    Log.d("BindView","=== SDK Log === Google Sign PhotoUrl: " + account.getPhotoUrl());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including the sign-in result for code 221, is only passed to SDKApp before
        // super; this activity does not read the result itself.
        SDKApp.onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first, then SDKApp gets the same arrays.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKApp.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    /**
     * Builds a block of text from key=value lines ending in "\r\n". Any exception, such as
     * getPackageInfo failing, skips the rest of the block and no log is written, but the
     * abnormal-order check after the try still runs.
     */
    private void init() {
        // 汇总当前应用信息
        try {
            String appInfo = String.format("PackName=%s\r\nfbs=%s\r\n", this.mContext.getPackageName(), comm.getKeyHash(mContext));
            // The instance is not kept; only its construction runs here, before AppData.init() is
            // read on the next line.
            new UsersModel(this.mContext);
            appInfo += "UserKey=" + AppData.init().get("UserKey") + "\r\n";
            AppData appData=new AppData(mContext);
            String giftCode=appData.get("giftcode");
            String promoCode=appData.get("promoCode");
            appInfo += "giftcode=" + giftCode + "\r\n";
            appInfo += "promoCode=" + promoCode + "\r\n";
            PackageInfo packageInfo = this.mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String version = packageInfo.versionName;
            int version_code = packageInfo.versionCode;
            appInfo += "versionName=" + version + "\r\n";
            appInfo += "versionCode=" + version_code + "\r\n";
            AppConfig appConfig = new AppConfig(this.mContext);
            appInfo += appConfig.printConfig();
            AddLog("初始化", appInfo);
        } catch (Exception ignored) {
        }
        // 检查已支付但未处理的异常订单
        SDKApp.CheckAbnormalOrder(mContext,abnormalOrderCallback);
    }
    /**
     * Posts the update to the main thread. The title goes before the existing text and the message
     * after it: existing "A", title "T" and message "m" give "T\nA\nm", so every call adds lines
     * instead of replacing them.
     */
    private void AddLog(String title, String msg){
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                EditText content = findViewById(Res.Id(mContext,"Content"));
                String original= content.getText().toString()+"\n";
                original+=msg;
                content.setText(title + "\n" + original);
            }
        });
    }
}
