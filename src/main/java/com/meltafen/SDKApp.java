/*
 * Serves as the game's entry point into the SDK: the Application's onCreate loads remote config
 * and starts analytics, and static methods open login and bind views, report role data and run
 * payments. Payment creates an order on the pay server, records it locally through Comm_Order,
 * buys through Google billing, and then PurchaseVerify and VerifyOrder confirm the purchase with
 * the server. CheckAbnormalOrder walks the locally recorded orders one per call, using
 * mAbnormalOrderLastId as a cursor that persists between calls. The static mContext and
 * mCallbackManager are set in onCreate and used by the other methods, so those methods rely on
 * onCreate having run.
 */
package com.meltafen;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.Purchase;
import com.facebook.CallbackManager;
import com.meltafen.utils.APINodeTools;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.BillingUtils;
import com.meltafen.utils.Comm_Order;
import com.meltafen.utils.MapUtil;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.UsersModel;
import com.meltafen.view.BindView;
import com.meltafen.view.LoginView;
import com.meltafen.view.SDKBrowserView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK入口：Application 启动时检查配置，游戏通过这里的静态方法调用SDK
 */
public class SDKApp extends Application {
    private static final String TAG = "SDKApp";
    /**
     * Set in onCreate to the Application itself; InGame, UpdateRoleData and the config callback
     * pass it to AnalyUtil.
     */
    public static Context mContext;

    /**
     * Created once in onCreate and shared by every LoginView and BindView, so onActivityResult can
     * forward all results to one manager.
     */
    private static CallbackManager mCallbackManager;
    /**
     * Holds the most recent BindView so onActivityResult can route its result back to that view.
     */
    private static BindView mBindView;
    // 异常订单检查进行到的订单ID
    private static int mAbnormalOrderLastId = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mCallbackManager = CallbackManager.Factory.create();
        // The config check is asynchronous: activation and the heartbeat start only in OnSuccess,
        // and on OnError analytics never start for this process.
        AppConfig.init().CheckVersion(Res.getString(this, "sdk_GameId"), Res.getString(this, "sdk_PackageType"),
                Res.getString(this, "sdk_ConfigURLs"), new GMInterface.AppConfigCallback() {
                    @Override
                    public void OnSuccess() {
                        Log.i(TAG, "=== SDK Log === 配置加载完成");
                        // Node selection runs only when the dynamic domain mode is 1, and it runs
                        // before analytics are activated.
                        if (AppConfig.init().getDynamicDomainMode() == 1) {
                            APINodeTools.setBestAPINode();
                            APINodeTools.setBestPayAPINode();
                        }
                        AnalyUtil.init(mContext).Activate();
                        AnalyUtil.init(mContext).StartHeartbeat();
                    }

                    @Override
                    public void OnError() {
                        Log.e(TAG, "=== SDK Log === 无法加载配置");
                    }
                });
    }

    /**
     * 登录
     */
    public static void Login(Context context, GMInterface.LoginCallback callback) {
        new LoginView(context, true, mCallbackManager, callback);
    }

    /**
     * 切换账号：可关闭的登录界面
     */
    public static void changeAccount(Context context, GMInterface.LoginCallback callback) {
        new LoginView(context, false, mCallbackManager, callback);
    }

    /**
     * 游客绑定账号
     */
    public static void bindAccount(Context context, GMInterface.BindAccountCallback callback) {
        mBindView = new BindView(context, mCallbackManager, callback);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook CallbackManager first; only request code 221 is also
        // handed to BindView, and only while that view is still showing.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 221 && mBindView != null && mBindView.isShowing())
            mBindView.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs the request code; no permission result is acted on here.
        Log.i(TAG, "=== SDK Log === onRequestPermissionsResult requestCode=" + requestCode);
    }

    /**
     * 进入游戏
     */
    public static void InGame(String ServerId, String RoleId, String RoleName, String RoleLevel, String VipLv, String Exp, String Stage) {
        AnalyUtil.init(mContext).InGame(ServerId, RoleId, RoleName, RoleLevel, VipLv, Exp, Stage);
        // RoleLevel must be a decimal integer string; otherwise Integer.parseInt throws
        // NumberFormatException after the analytics event has already been sent.
        UsersModel.init().SaveRoleInfo(RoleName, Integer.parseInt(RoleLevel));
    }

    /**
     * 更新角色信息（升级）
     */
    public static void UpdateRoleData(String ServerId, String RoleId, String RoleName, String RoleLevel, String VipLv, String Exp, String Stage) {
        AnalyUtil.init(mContext).LevelUp(ServerId, RoleId, RoleName, RoleLevel, VipLv, Exp, Stage);
        UsersModel.init().SaveRoleInfo(RoleName, Integer.parseInt(RoleLevel));
    }

    /**
     * 分享任务页面
     */
    public static void taskInShareView(Context context, GMInterface.TaskCallback callback) {
        // Adds the configured share EventId to the user-center "Share" page URL.
        String url = PlatformAPI.getUserManageUrl(context, "Share") + "&EventId=" + AppConfig.init().getTask_ShareEventId();
        new SDKBrowserView(context, url).setWebViewClient(new WebViewClient() {
            // Tracks whether the current load failed; it is reset at each page start so that a
            // reload can report success.
            private boolean failed = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                failed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors count; failed images or scripts do not mark the page as
                // failed.
                if (request.isForMainFrame())
                    failed = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The callback receives true only when no main-frame error was seen since the last
                // page start.
                callback.onLoadFinished(!failed);
            }
        });
    }

    /**
     * 支付：在支付服务器创建订单，记录订单，然后通过谷歌支付购买
     */
    public static void Payment(Context context, String GameOrderSN, String ItemCode, String ServerId, String RoleId,
                               String RoleName, String RoleLevel, String Extra, GMInterface.PayCallback callback,
                               String VipLv, String Exp, String Stage) {
        // Extra is stored in AppData as well as being sent with the order.
        AppData.init().set("Extra", Extra);
        Map<String, Object> order = new HashMap<>();
        order.put("UserKey", AppData.init().get("UserKey"));
        order.put("ItemCode", ItemCode);
        order.put("GameOrderSN", GameOrderSN);
        order.put("ServerId", ServerId);
        order.put("RoleId", RoleId);
        order.put("RoleName", RoleName);
        order.put("RoleLevel", RoleLevel);
        order.put("Extra", Extra);
        order.put("VipLv", VipLv);
        order.put("Exp", Exp);
        order.put("Stage", Stage);
        // The pay server creates the order first; billing starts only inside onSuccess, so a
        // failed create never reaches Google billing.
        new PlatformAPI(context).CreateOrder(order, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object data) {
                // optString gives "" when Data has no OrderSN, and that empty value is then
                // recorded and reported.
                String OrderSN = ((JSONObject) data).optString("OrderSN");
                // The order is recorded locally before the purchase, keyed by ItemCode, which
                // PurchaseVerify later uses to find it by SKU; RoleLevel must again parse as an
                // int.
                Comm_Order.init().startListener(String.valueOf(UsersModel.init().getLoginUserId()), ItemCode, OrderSN,
                        GameOrderSN, ServerId, RoleId, RoleName, Integer.parseInt(RoleLevel));
                BillingUtils billing = new BillingUtils(context);
                // The result listener is set before connecting, so the outcome of BuyInApp always
                // has a receiver.
                billing.setBillingResult(new BillingUtils.onBillingResult() {
                    @Override
                    public void onPurchaseSuccess(Purchase purchase) {
                        PurchaseVerify(context, purchase, callback);
                    }

                    @Override
                    public void onPurchaseError(int ErrorCode, String ErrorMessage) {
                        Log.e(TAG, "=== SDK Log === 支付错误：" + ErrorCode + " " + ErrorMessage);
                        // Failures report the platform OrderSN so the game can match them with the
                        // order it started.
                        callback.onError(OrderSN);
                    }

                    @Override
                    public void onPurchaseFail(int responseCode) {
                        Log.e(TAG, "=== SDK Log === 支付失败：" + responseCode);
                        callback.onError(OrderSN);
                    }
                });
                billing.startConnect(new BillingUtils.onConnectResult() {
                    @Override
                    public void onConnectSuccess() {
                        billing.BuyInApp(ItemCode);
                    }

                    @Override
                    public void onConnectError() {
                        callback.onError(OrderSN);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "=== SDK Log === 创建订单失败：" + msg);
                // No order exists yet, so the callback receives an empty order number.
                callback.onError("");
            }
        });
    }

    /**
     * 谷歌支付成功：按商品找到订单，记录后到支付服务器验证
     */
    private static void PurchaseVerify(Context context, Purchase purchase, GMInterface.PayCallback callback) {
        // The local order is found by the purchase's first SKU, which matches the ItemCode
        // recorded in Payment.
        Map<String, String> order = Comm_Order.init().AbnormalGPOrder(purchase.getSkus().get(0));
        String OrderSN = MapUtil.getString(order, "OrderSN");
        // Google's order ID, JSON and token are stored before verification so CheckAbnormalOrder
        // can send them again if this verification does not complete.
        Comm_Order.init().PurchaseSuccess(OrderSN, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getPurchaseToken());
        VerifyOrder(context, OrderSN, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getPurchaseToken(), new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object data) {
                JSONObject json = (JSONObject) data;
                // Amount and Currency come from the server's verify Data and feed the analytics
                // purchase event.
                AnalyUtil.init(context).Purchase(OrderSN, json.optString("Amount"), json.optString("Currency"), purchase.getOrderId());
                callback.onSuccess(OrderSN, purchase.getOriginalJson());
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(OrderSN);
            }
        });
    }

    /**
     * 支付服务器验证订单：成功记为 GMPaymentSuccess，被拒绝记为 GMPaymentError
     */
    private static void VerifyOrder(Context context, String OrderSN, String ChannelOrderSN, String VerifyJSON, String PurchaseToken, GMInterface.onResult result) {
        Map<String, Object> params = new HashMap<>();
        params.put("OrderSN", OrderSN);
        params.put("ChannelOrderSN", ChannelOrderSN);
        params.put("VerifyJSON", VerifyJSON);
        params.put("PurchaseToken", PurchaseToken);
        new PlatformAPI(context).VerifyOrder(params, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object data) {
                Comm_Order.init().GMPaymentSuccess(OrderSN);
                result.onSuccess(code, data);
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "=== SDK Log === 订单验证失败：" + OrderSN + " " + msg);
                // Only a positive server code marks the order as rejected; PlatformAPI reports
                // network or parse failures as -1, which leaves the order unmarked so it can be
                // verified again.
                if (code > 0)
                    Comm_Order.init().GMPaymentError(OrderSN);
                result.onError(code, msg);
            }
        });
    }

    /**
     * 游戏已发货，订单不再需要处理
     */
    public static void PaymentConfirm(String OrderSN) {
        // Removes the local record, so CheckAbnormalOrder no longer returns this order.
        Comm_Order.init().Remove(OrderSN);
    }

    /**
     * 依次检查未完成的订单：已验证的交给回调，未验证的重新验证；没有剩余订单时 onEnd
     */
    public static void CheckAbnormalOrder(Context context, GMInterface.AbnormalOrderCallback callback) {
        // Asks for an order starting one past the last ID handled, so successive calls move
        // forward through the recorded orders.
        Map<String, String> order = Comm_Order.init().AbnormalOrder(mAbnormalOrderLastId + 1);
        // An empty map ends the pass and resets the cursor to 0, so the next call starts again
        // from the first order.
        if (order.size() == 0) {
            mAbnormalOrderLastId = 0;
            callback.onEnd();
            return;
        }
        mAbnormalOrderLastId = MapUtil.getInt(order, "ID");
        String OrderSN = order.get("OrderSN");
        String ChannelOrderSN = order.get("ChannelOrderSN");
        // Status "2" is an order the server already verified, so it goes straight to the callback
        // without a request.
        if ("2".equals(order.get("Status"))) {
            callback.onSuccess(OrderSN, ChannelOrderSN);
            return;
        }
        // The handling count is raised before each verification attempt, whatever the outcome.
        Comm_Order.init().AddhandleCount(OrderSN);
        VerifyOrder(context, OrderSN, ChannelOrderSN, order.get("VerifyJSON"), order.get("PurchaseToken"), new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object data) {
                // A success stops the walk at this order; the game calls CheckAbnormalOrder again
                // to continue from the saved cursor.
                callback.onSuccess(OrderSN, ChannelOrderSN);
            }

            @Override
            public void onError(int code, String msg) {
                // A failed verification moves on to the next order. For example, with orders 3
                // (unverified, fails) and 5 (status 2), one call tries 3 and then reports 5. The
                // recursion runs from a main-thread post, so the stack does not grow.
                CheckAbnormalOrder(context, callback);
            }
        });
    }
}
