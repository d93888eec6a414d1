/*
 * Builds form-encoded POST requests for the account and payment servers and turns their JSON
 * replies into onResult callbacks. Each public call puts its fields in a map and hands it, with a
 * URL from AppConfig, to Post, which appends getConfigString, sends through comm.Http_POST and
 * switches to the main thread with comm.postMainThread before parsing. Account calls use the API
 * domain and order calls the pay API URL. getUserManageUrl and BuildPayUrl_FloatMenuCall build
 * page URLs from the current login in UsersModel instead.
 */
package com.meltafen.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 平台接口：账号、绑定、订单。服务器返回 {"Code":0,"Msg":"","Data":{...}}，Code 0 为成功；
 * 结果在主线程回调，onSuccess 的 data 为 Data 对象（JSONObject）。
 */
public class PlatformAPI {
    private static final String TAG = "PlatformAPI";
    /**
     * Used to read the version name, the device ID and the network error string.
     */
    private Context mContext;

    public PlatformAPI(Context context) {
        this.mContext = context;
    }

    /**
     * 每个请求都带的公共参数，例如 "&GameId=1001&PackageType=googleplay&..."
     */
    public String getConfigString() {
        AppConfig config = AppConfig.init();
        // Stays "" if the package lookup fails, so AppVersion is sent empty rather than aborting
        // the request.
        String version = "";
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "=== SDK Log === versionName: " + e.getMessage());
        }
        // Starts with '&' so Post can append it directly after its own fields; SystemId and Lang
        // are not URL-encoded.
        return "&GameId=" + encode(config.getGameId())
                + "&PackageType=" + encode(config.getPackageType())
                + "&SystemId=" + config.getSystemId()
                + "&ChannelId=" + encode(config.get("ChannelId"))
                + "&Lang=" + Locale.getDefault().getLanguage()
                + "&DeviceId=" + encode(getDeviceId())
                + "&AppVersion=" + encode(version);
    }

    private String getDeviceId() {
        String id = AppData.init().get("ANDROID_ID");
        // The stored ANDROID_ID takes precedence; the system setting is read only when the stored
        // value is empty.
        return id.isEmpty() ? Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) : id;
    }

    private static String encode(String value) {
        try {
            // A null value is encoded as ""; the catch only returns "" if the charset were
            // unavailable.
            return URLEncoder.encode(value == null ? "" : value, "utf-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 用户中心页面，例如 getUserManageUrl(ctx, "FindPW") 为 AppUserDomain/FindPW?&TypeId=...
     */
    public static String getUserManageUrl(Context context, String action) {
        // The query begins "?&" because getUserParams always starts with '&'.
        return AppConfig.init().getAppUserDomain() + "/" + action + "?" + getUserParams(context);
    }

    /**
     * 悬浮菜单的充值中心地址；未配置 PayURL 时为空
     */
    public String BuildPayUrl_FloatMenuCall() {
        String url = AppConfig.init().getPayURL();
        if (url.isEmpty())
            return "";
        // "?" is added only when the URL has none, so "pay?a=1" becomes "pay?a=1&TypeId=..." and a
        // bare "pay" becomes "pay?&TypeId=...".
        return url + (url.contains("?") ? "" : "?") + getUserParams(mContext);
    }

    private static String getUserParams(Context context) {
        AppConfig config = AppConfig.init();
        // None of these values are URL-encoded; _t uses the current milliseconds, so each
        // generated URL differs.
        Map<String, String> user = UsersModel.init().getCurrentLogin("");
        return "&TypeId=" + user.get("RegType")
                + "&GameId=" + config.getGameId()
                + "&SystemId=" + config.getSystemId()
                + "&AdsId=0"
                + "&UserKey=" + user.get("UserKey")
                + "&Lang=" + context.getResources().getConfiguration().locale.getLanguage()
                + "&ChannelId=" + config.get("ChannelId")
                + "&isHeader=0"
                + "&_t=" + System.currentTimeMillis();
    }

    public void Register(String UserName, String Password, GMInterface.onResult cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("UserName", UserName);
        params.put("Password", Password);
        Post(AppConfig.init().getAPIDomain() + "/User/Register", params, cb, false);
    }

    public void Login(String UserName, String Password, GMInterface.onResult cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("UserName", UserName);
        params.put("Password", Password);
        Post(AppConfig.init().getAPIDomain() + "/User/Login", params, cb, false);
    }

    public void GuestLogin(String DeviceId, GMInterface.onResult cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("DeviceId", DeviceId);
        Post(AppConfig.init().getAPIDomain() + "/User/GuestLogin", params, cb, false);
    }

    public void FacebookLogin(String FBId, String FBEmail, String FBTokenforbusiness, GMInterface.onResult cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("FBId", FBId);
        params.put("FBEmail", FBEmail);
        params.put("FBTokenforbusiness", FBTokenforbusiness);
        Post(AppConfig.init().getAPIDomain() + "/User/FacebookLogin", params, cb, false);
    }

    public void GoogleLogin(String GPId, String GPEmail, String GPPlayerId, GMInterface.onResult cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("GPId", GPId);
        params.put("GPEmail", GPEmail);
        params.put("GPPlayerId", GPPlayerId);
        Post(AppConfig.init().getAPIDomain() + "/User/GoogleLogin", params, cb, false);
    }

    /**
     * 查询绑定信息：已绑定时 onSuccess(0)，未绑定时 onSuccess(其他代码)；只有请求失败才 onError
     */
    public void SearchBindInfo(int TypeId, Map<String, Object> data, GMInterface.onResult cb) {
        // Copies data so the caller's map is not changed when TypeId is added.
        Map<String, Object> params = new HashMap<>(data);
        params.put("TypeId", TypeId);
        Post(AppConfig.init().getAPIDomain() + "/User/SearchBind", params, cb, true);
    }

    /**
     * 把当前用户（AppData 的 UserKey）绑定到给定账号；已被其他用户绑定时 onError(1)
     */
    public void SaveBind(int TypeId, Map<String, Object> data, GMInterface.onResult cb) {
        Map<String, Object> params = new HashMap<>(data);
        params.put("TypeId", TypeId);
        // The UserKey from AppData overwrites any UserKey the caller put in data.
        params.put("UserKey", AppData.init().get("UserKey"));
        Post(AppConfig.init().getAPIDomain() + "/User/SaveBind", params, cb, false);
    }

    public void CreateOrder(Map<String, Object> order, GMInterface.onResult cb) {
        Post(AppConfig.init().getPayAPIURL() + "/Order/Create", order, cb, false);
    }

    public void VerifyOrder(Map<String, Object> purchase, GMInterface.onResult cb) {
        Post(AppConfig.init().getPayAPIURL() + "/Order/Verify", purchase, cb, false);
    }

    /**
     * With anyCode, every answer the server gives goes to onSuccess with its code; otherwise only
     * code 0 does, and other codes go to onError with the server's message.
     */
    private void Post(String url, Map<String, Object> params, GMInterface.onResult cb, boolean anyCode) {
        StringBuilder body = new StringBuilder();
        // Keys are sent as they are, values go through String.valueOf so null becomes "null", and
        // the field order follows the HashMap.
        for (Map.Entry<String, Object> param : params.entrySet())
            body.append('&').append(param.getKey()).append('=').append(encode(String.valueOf(param.getValue())));
        body.append(getConfigString());
        // substring(1) drops the first '&'; the body is never empty because getConfigString always
        // adds fields.
        comm.Http_POST(url, body.substring(1), (success, response) -> comm.postMainThread(() -> {
            JSONObject json = null;
            try {
                // A reply that is not JSON leaves json null and is then reported like a network
                // failure.
                json = new JSONObject(response);
            } catch (Exception e) {
                Log.e(TAG, "=== SDK Log === " + url + " : " + response);
            }
            // Any non-200 status gives onError(-1, network error) even if it carries JSON, so
            // server codes such as SaveBind's 1 only arrive with status 200.
            if (!success || json == null) {
                cb.onError(-1, Res.getString(mContext, "sdk_networkError"));
                return;
            }
            // A reply without Code counts as -1, which is an error unless anyCode is set.
            int code = json.optInt("Code", -1);
            JSONObject data = json.optJSONObject("Data");
            if (code == 0 || anyCode)
                cb.onSuccess(code, data == null ? new JSONObject() : data);
            else
                cb.onError(code, json.optString("Msg"));
        }));
    }
}
