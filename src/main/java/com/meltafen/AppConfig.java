/*
 * Keeps the SDK's app settings as key/value rows in a SQLite table named AppConfig and refreshes
 * them from remote config servers. CheckVersion walks a "|"-separated server list under a
 * ProcessMonitor: each attempt fetches a version text file, and when it differs from the stored
 * "Version" row, setWebConfig downloads the matching JSON and Load writes every key through set.
 * The HTTP callbacks end an attempt by writing the monitor's handler_Status (1 for a failed
 * attempt, 2 for done), while the monitor's listeners move to the next server or fire the
 * AppConfigCallback. Getters read rows through get and keep them in static fields shared by every
 * instance; most string getters cache once non-empty, while most int getters re-read the table on
 * each call.
 */
package com.meltafen;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.meltafen.utils.ProcessMonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * App系统配置类
 */
public class AppConfig {

    /**
     * Used only by getDB, both to build each SqliteBase and to look up the database name.
     */
    private Context mContext;
    /**
     * Filled lazily by init; the constructor is public too, so other instances can exist, and they
     * all share the static fields below.
     */
    private static AppConfig instance;
    /**
     * Set by CheckVersion before the monitor starts; the finish and other listeners call it, so it
     * must not be null by then.
     */
    private GMInterface.AppConfigCallback _callback;               //回调接口
    /**
     * Column map handed to every SqliteBase, holding GMKey and GMValue as TEXT; it is static yet
     * rebuilt by each constructor call.
     */
    private static ContentValues Fields;
    /**
     * Position in _ConfigList of the server being tried; the error listener increments it and the
     * continue listener wraps it back to 0 once it reaches the list length.
     */
    private int _ConfigListIndex = 0;                              //配置对象索引
    /**
     * Result of splitting configUrls on "|": "A|B" gives two entries, while an empty string gives
     * a single empty entry.
     */
    private String[] _ConfigList;                                  //配置对象集合
    private static String TableName = "AppConfig";
    /**
     * Rebuilt on every CheckVersion call; the HTTP callbacks report each attempt's outcome to it
     * only through handler_Status.
     */
    private ProcessMonitor _monitor;                               //生命周期对象

    //静态字段
    private static String ConfigURLs = "";
    /**
     * Server used by the current attempt; setWebConfig receives it, so the JSON is fetched from
     * the same server whose version file was just read.
     */
    private static String ConfigURI;
    private static String GameId;
    private static String PackageType;
    private static String WXAppId;
    /**
     * Holds the remote version found by ConfigRequest until Load writes it as the "Version" row;
     * later checks compare against that row, not this field.
     */
    private static String Version = "";
    private static String BuglyAppId = "";
    private static String APIDomain = "";
    private static String APIDomains = "";
    private static String AppUserDomain = "";
    private static String AnalysisURL = "";
    private static String PayURL = "";
    private static String PayTypeList = "";
    private static int DynamicDomainMode = 0;
    /**
     * Starts at 60 * 60 = 3600, but getDynamicDomainTimeout replaces it with 0 whenever no row is
     * stored.
     */
    private static int DynamicDomainTimeout = 60 * 60;
    /**
     * Zero means not loaded yet; getSystemId keeps querying the table until it parses a non-zero
     * value.
     */
    private static int SystemId = 0;
    /**
     * Fallback that getPaymentMode restores whenever the stored row is empty.
     */
    private static int PaymentMode = 2;
    private static int isShowPrivacy = 0;
    private static int PaymentModeRuleStatus = 0;
    /**
     * Zero means not loaded yet; getLoginTimeout retries the table on each call until a non-zero
     * value is read.
     */
    private static long LoginTimeout = 0;
    private static String ForcedUpdateInfo = "";
    private static String PaymentModeRuleUrl = "";
    private static String PaymentModeRule = "";
    private static String PayAPIURL = "";
    private static String PayAPIDomains = "";
    private static int isOpenStoreReview = 0;
    private static String StoreReviewUrl = "";
    private static String StoreReviewWebUrl = "";
    private static int StoreReviewTimeInterval = 60 * 60;
    /**
     * Has no initializer, so getAnalyHeartbeatTimeInterval returns 0 until a row is stored.
     */
    private static int AnalyHeartbeatTimeInterval;
    private static String Task_ShareEventId = "";
    private static int OpenLogTopupEvents = 0;
    /**
     * Returned as is while the row is empty; getOpenRegister overwrites it only with a non-empty
     * stored value, and the other flags below follow the same rule.
     */
    private static int OpenRegister = 1;
    private static int OpenGuest = 1;
    private static int OpenFloatMenu = 0;
    private static int OpenFloatMenu_Web = 0;
    private static int OpenFloatMenu_User = 1;
    private static int OpenFloatMenu_Payment = 0;
    private static int OpenFloatMenu_CustomerService = 1;
    private static int OpenFloatMenu_FBGroup = 0;
    private static String OpenFloatMenu_WebURL = "";
    private static String OpenFloatMenu_CustomerServiceURL = "";
    private static String OpenFloatMenu_FBGroupURL = "";
    private static String FBPermissions = "";
    private static int OpenFBTopupEventsRecord;
    private static int OpenFirebaseTopupEventsRecord;
    private static String PrivacyURL = "";
    private static String AF_DEV_KEY = "";
    private static String XuYanZeAppTypeId = "";
    private static String GMWebSiteURL = "";

    /**
     * 构造
     */
    public AppConfig(Context context) {
        this.mContext = context;
        // Rebuilds the shared static column map on each construction; every build holds the same
        // two TEXT columns.
        Fields = new ContentValues();
        Fields.put("GMKey", "TEXT");
        Fields.put("GMValue", "TEXT");
    }

    /**
     * 获取本地实例
     */
    public static AppConfig init() {
        // Creates the instance on the first call using SDKApp.mContext as it stands then; later
        // calls return that same object.
        if (instance == null)
            instance = new AppConfig(SDKApp.mContext);
        return instance;
    }

    /**
     * 获取 SQLite 数据库操作对象
     */
    public SqliteBase getDB() {
        // Builds a new SqliteBase on every call, so each set, get and ExistsKey works through its
        // own object on the database named by comm.getSqliteDBName.
        return new SqliteBase(mContext, comm.getSqliteDBName(mContext), TableName, Fields);
    }

    /**
     * 检查配置版本号，依次轮询 "|" 分割的配置服务器地址
     *
     * @param GameId      游戏ID
     * @param PackageType 游戏包名
     * @param configUrls  配置服务器地址列表
     * @param callback    回调接口
     */
    public void CheckVersion(String GameId, String PackageType, String configUrls, GMInterface.AppConfigCallback callback) {
        // Callback, ids and server list are stored before the monitor starts, because the
        // listeners and the HTTP callbacks read them later.
        this._callback = callback;
        setGameId(GameId);
        setPackageType(PackageType);
        set("ConfigURLs", configUrls);
        // The "|" is escaped because split takes a regular expression; "A|B|C" gives three
        // servers.
        _ConfigList = configUrls.split("\\|");
        // The monitor is given ten times the server count, for example 30 for three servers.
        _monitor = new ProcessMonitor(_ConfigList.length * 10);
        // Error listener: moves on to the next server; stepping past the end is allowed because
        // the continue listener wraps the index.
        _monitor.setMonitorError_EventListener(new ProcessMonitor.OnMonitorError_Event() {
            @Override
            public void run() {
                _ConfigListIndex++;
            }
        });
        // Finish listener: reports success to the caller through the stored callback.
        _monitor.setMonitorFinish_EventListener(new ProcessMonitor.OnMonitorFinish_Event() {
            @Override
            public void run() {
                _callback.OnSuccess();
            }
        });
        // Continue listener: runs one attempt by choosing the current server, recording it as
        // ConfigURI and requesting its version file.
        _monitor.setMonitorContinue_EventListener(new ProcessMonitor.OnMonitorContinue_Event() {
            @Override
            public void run() {

                // With two servers, an index of 2 becomes 0 again, so the servers are retried in
                // turn.
                if (_ConfigListIndex >= _ConfigList.length)
                    _ConfigListIndex = 0;

                String configUri = _ConfigList[_ConfigListIndex];
                setConfigURI(configUri);

                // Example: server A, game 7, package P gives A/Android/Version/7/P.txt?_t=
                // followed by the current UTC timestamp, so every request URL differs.
                String URL = "[ConfigUrl]/Android/Version/[GameId]/[PackageType].txt?_t=[_t]"
                        .replace("[ConfigUrl]", ConfigURI)
                        .replace("[GameId]", GameId)
                        .replace("[PackageType]", PackageType)
                        .replace("[_t]", String.valueOf(comm.getUTCTimeStamp()));

                ConfigRequest(URL);
            }
        });
        // Other listener: receives a run count but ignores it and reports failure through OnError.
        _monitor.setMonitorOrther_EventListener(new ProcessMonitor.OnMonitorOrther_Event() {
            @Override
            public void run(long runCount) {
                _callback.OnError();
            }
        });
        // All four listeners are attached before Start, so the first attempt already has them.
        _monitor.Start();
    }

    /**
     * 提交请求
     *
     * @param URL 接口地址
     */
    private void ConfigRequest(String URL) {
        // Logs the monitor's run count so each attempt can be told apart in the log.
        Log.i("App配置回调生命周期", "===EKLog=== 当前请求次数：" + _monitor.handler_RunCount);
        Log.i("App配置回调生命周期", "===EKLog=== 开始检测版本号：" + URL);

        comm.Http_GET(URL, new GMInterface.HttpCallback() {
            @Override
            public void Result(boolean success, String body) {
                // A failed request marks the attempt with status 1 and returns, leaving the move
                // to the next server to the monitor.
                if (!success) {
                    Log.i("App配置回调生命周期", "===EKLog=== 无法检查配置版本号：" + URL);
                    Log.i("App配置回调生命周期", "===EKLog=== 正在尝试其他配置连接");
                    _monitor.handler_Status = 1;
                    return;
                }

                //版本号
                String Version = body.replace(" ", "");
                // Version above is the body with only spaces removed (" 1.2 " becomes "1.2"); it
                // is a local that hides the static field of the same name.
                Log.i("App配置回调生命周期", "===EKLog=== 配置最新版本：" + Version);

                //远程版本号为空
                if (Version == null || Version.equals("") || Version.length() <= 0) {
                    // An empty body counts as a failed attempt, so a blank version file never
                    // triggers a download.
                    Log.i("App配置回调生命周期", "===EKLog=== 检查配置版本号不正确：" + URL);
                    Log.i("App配置回调生命周期", "===EKLog=== 正在尝试其他配置连接");
                    _monitor.handler_Status = 1;
                    return;
                }

                //远程版本号有误
                if (Version.indexOf("<Error") != -1) {
                    // A body containing "<Error" counts as a failed attempt rather than as a
                    // version string.
                    _monitor.handler_Status = 1;
                    return;
                }

                // The stored row is "" before any successful Load, so the first check with a
                // non-empty body always proceeds to the download.
                String currentVersion = getVersion();
                Log.i("App配置回调生命周期", "===EKLog=== 配置当前版本：" + currentVersion);
                //有新版本
                if (!currentVersion.equals(Version)) {
                    // Only the static field is updated here; the table's "Version" row changes
                    // when Load succeeds, so a failed download leaves a mismatch and the next
                    // check fetches again.
                    AppConfig.Version = Version;
                    // This path leaves handler_Status untouched; the download callback or Load
                    // sets it.
                    setWebConfig(GameId, Version, PackageType, ConfigURI);
                    return;
                }

                // Remote and stored versions match, so nothing is downloaded and the attempt ends
                // with status 2.
                _monitor.handler_Status = 2;
            }
        });
    }

    /**
     * 获取最新App文件数据
     *
     * @param Domain 配置服务器地址
     * @param GameId 游戏ID
     */
    void setWebConfig(String GameId, String Version, String PackageType, String Domain) {

        // Example: server A, game 7, package P, version 1.2 gives
        // A/Android/Config/7/P_1.2.json?_t= followed by the UTC timestamp.
        String URL = "[ConfigUrl]/Android/Config/[GameId]/[PackageType]_[Version].json?_t=[_t]"
                .replace("[ConfigUrl]", Domain)
                .replace("[GameId]", GameId)
                .replace("[PackageType]", PackageType)
                .replace("[Version]", Version)
                .replace("[_t]", String.valueOf(comm.getUTCTimeStamp()));

        Log.i("AppConfig", "=== SDK Log ===: " + URL);
        // Both failure branches below set status 1; a usable body is handed to Load, which sets
        // the final status.
        comm.Http_GET(URL, new GMInterface.HttpCallback() {
            @Override
            public void Result(boolean success, String body) {
                //下载配置失败
                if (!success) {
                    Log.i("App配置回调生命周期", "===EKLog=== 下载配置失败：" + URL);
                    Log.i("App配置回调生命周期", "===EKLog=== 正在尝试其他配置连接");
                    _monitor.handler_Status = 1;
                    return;
                }

                //配置内容有误
                if (body.indexOf("<Error") != -1) {
                    Log.i("App配置回调生命周期", "===EKLog=== 下载配置的内容不正确" + URL);
                    Log.i("App配置回调生命周期", "===EKLog=== 正在尝试其他配置连接");
                    _monitor.handler_Status = 1;
                    return;
                }

                Load(body);
            }
        });
    }

    /**
     * Parses the downloaded JSON and writes each top-level key as a row; keys missing from the new
     * JSON keep their old rows, because set only inserts or updates.
     */
    void Load(String JSONString) {

        // Null or empty input returns without setting handler_Status, so the attempt is left
        // unreported.
        if (JSONString == null || JSONString.length() <= 0)
            return;
        try {
            // Malformed JSON throws here and lands in the catch below before any row is written.
            JSONObject obj = new JSONObject(JSONString);

            Iterator i = obj.keys();
            while (i.hasNext()) {
                // Each value is read with getString, which turns numbers and booleans into their
                // text form; the int getters later parse that text back.
                String key = i.next().toString();
                set(key, obj.getString(key));

                Log.i("AppConfig", "=== SDK Log ===:  set key：" + key + "=" + obj.getString(key));
            }

            // Version is written after all other keys, from the static field set by ConfigRequest,
            // so the row changes only when the whole loop finished.
            Log.i("AppConfig", "=== SDK Log ===: " + JSONString);
            set("Version", Version);

            //回调成功
            _monitor.handler_Status = 2;
        } catch (Exception ex) {
            // If parsing fails partway, the keys already written remain while the Version row is
            // unchanged, so the next check downloads the same file again.
            Log.i("App配置回调生命周期", "===EKLog=== 下载配置成功，JSON格式有可能错误，error=" + ex.getMessage());
            Log.i("App配置回调生命周期", "===EKLog=== 正在尝试其他配置连接");
            _monitor.handler_Status = 1;
        }
    }

    /**
     * 设置App配置服务器地址
     *
     * @param ConfigURLs 配置服务器地址列表
     */
    private void setConfigURLs(String ConfigURLs) {
        AppConfig.ConfigURLs = ConfigURLs;
        set("ConfigURLs", ConfigURLs);
    }

    /**
     * 获取App配置服务器地址列表
     */
    public String getConfigURLs() {
        // Falls back to the row that CheckVersion writes, since CheckVersion stores the list in
        // the table and not in this field.
        if ("".equals(ConfigURLs))
            ConfigURLs = get("ConfigURLs");
        return ConfigURLs;
    }

    /**
     * 设置游戏ID
     *
     * @param GameId 游戏ID
     */
    private void setGameId(String GameId) {
        // Writes both the static field and the table row, so getGameId can restore it after a
        // restart before CheckVersion runs again.
        AppConfig.GameId = GameId;
        set("GameId", GameId);
    }

    /**
     * 获取游戏ID
     */
    public String getGameId() {
        // Reads the table only while the static value is null or empty; once filled, later table
        // changes are not seen by this getter.
        if (GameId == null || GameId.equals("") || GameId.length() == 0)
            GameId = get("GameId");
        return GameId;
    }

    /**
     * 设置游戏包名
     *
     * @param PackageType 游戏包名
     */
    private void setPackageType(String PackageType) {
        AppConfig.PackageType = PackageType;
        set("PackageType", PackageType);
    }

    /**
     * 获取游戏包名
     */
    public String getPackageType() {
        if (PackageType == null || PackageType.equals("") || PackageType.length() == 0)
            PackageType = get("PackageType");
        return PackageType;
    }

    /**
     * 设置微信AppId
     *
     * @param WXAppId 微信 AppId
     */
    public void setWXAppId(String WXAppId) {
        // Public setter, unlike most others here; it updates the cache and the row together, so
        // the getter sees the new value at once.
        AppConfig.WXAppId = WXAppId;
        set("WXAppId", WXAppId);
    }

    /**
     * 获取微信AppId
     */
    public String getWXAppId() {
        if (WXAppId == null || WXAppId.equals("") || WXAppId.length() == 0)
            WXAppId = get("WXAppId");
        return WXAppId;
    }

    /**
     * 设置App配置服务器可用地址
     *
     * @param ConfigURI App配置服务器可用地址
     */
    private void setConfigURI(String ConfigURI) {
        // Called for every attempt, so the row always names the server tried last, whether or not
        // that attempt succeeded.
        AppConfig.ConfigURI = ConfigURI;
        set("ConfigURI", ConfigURI);
    }

    /**
     * 获取App配置服务器可用地址
     */
    public String getConfigURI() {
        if (ConfigURI == null || ConfigURI.equals("") || ConfigURI.length() == 0)
            ConfigURI = get("ConfigURI");
        return ConfigURI;
    }

    /**
     * 设置Bugly分配的AppId
     *
     * @param BuglyAppId Bugly分配的AppId
     */
    private void setBuglyAppId(String BuglyAppId) {
        AppConfig.BuglyAppId = BuglyAppId;
        set("BuglyAppId", BuglyAppId);
    }

    /**
     * 获取Bugly分配的AppId
     */
    public String getBuglyAppId() {
        if (BuglyAppId == null || BuglyAppId.equals("") || BuglyAppId.length() == 0)
            BuglyAppId = get("BuglyAppId");
        return BuglyAppId;
    }

    /**
     * 获取系统唯一标识
     */
    public int getSystemId() {
        // Caches only a non-zero result; a missing row or a stored "0" makes each call query
        // again, and non-numeric text makes parseInt throw NumberFormatException.
        if (SystemId == 0) {
            String val = get("SystemId");
            if (val != null && !val.equals("") && val.trim().length() > 0)
                SystemId = Integer.parseInt(val);
        }
        Log.i("AppConfig", "=== SDK Log ===:  SystemId：" + SystemId);
        return SystemId;
    }

    /**
     * (动态域名专用)获取动态域名方式
     */
    public int getDynamicDomainMode() {
        // Re-reads the row on every call, so values written by setDynamicDomainMode take effect
        // immediately; an empty row yields 0.
        String DomainMode = get("DynamicDomainMode");
        if (!"".equals(DomainMode)) {
            DynamicDomainMode = Integer.parseInt(DomainMode);
        } else {
            DynamicDomainMode = 0;
        }
        return DynamicDomainMode;
    }

    /**
     * (动态域名专用)设置动态域名方式
     */
    public void setDynamicDomainMode(int DomainMode){
        DynamicDomainMode = DomainMode;
        set("DynamicDomainMode", String.valueOf(DynamicDomainMode));
    }

    /**
     * (动态域名专用)获取动态域名超时间
     */
    public int getDynamicDomainTimeout() {
        // An empty row yields 0, not the 3600 the field starts with; non-numeric text throws from
        // parseInt.
        String Timeout = get("DynamicDomainTimeout");
        if (!"".equals(Timeout)) {
            DynamicDomainTimeout = Integer.parseInt(Timeout);
        } else {
            DynamicDomainTimeout = 0;
        }
        return DynamicDomainTimeout;
    }

    /**
     * (动态域名专用)设置主域名
     */
    public void setAPIDomain(String Domain) {
        // The cache and the row are updated together, so getAPIDomain returns the new domain
        // without touching the table.
        APIDomain = Domain;
        set("APIDomain", APIDomain);
    }

    /**
     * 获取主域名
     */
    public String getAPIDomain() {
        // Loads from the table only while the field equals "", which is its starting value.
        if ("".equals(APIDomain))
            APIDomain = get("APIDomain");
        Log.d("AppConfig", "=== SDK Log === 当前使用的节点：" + APIDomain);
        return APIDomain;
    }

    /**
     * (动态域名专用)获取所有域名集合
     */
    public String getAPIDomains() {
        if ("".equals(APIDomains))
            APIDomains = get("APIDomains");
        return APIDomains;
    }

    /**
     * (动态域名专用)获取App服务器地址
     */
    public String getAppUserDomain() {
        if (AppUserDomain == null || AppUserDomain.equals("") || AppUserDomain.length() == 0)
            AppUserDomain = get("AppUserDomain");
        return AppUserDomain;
    }

    /**
     * (动态域名专用)设置支付服务器地址
     */
    public void setPayAPIURL(String URL) {
        // Keeps the field and the row in step, in the same way as setAPIDomain.
        PayAPIURL = URL;
        set("PayAPIURL", PayAPIURL);
    }

    /**
     * (动态域名专用)获取支付服务器地址
     */
    public String getPayAPIURL() {
        if ("".equals(PayAPIURL))
            PayAPIURL = get("PayAPIURL");
        Log.d("AppConfig", "=== SDK Log === 当前使用的节点：" + PayAPIURL);
        return PayAPIURL;
    }

    /**
     * (动态域名专用)获取支付所有域名集合
     */
    public String getPayAPIDomains() {
        if ("".equals(PayAPIDomains))
            PayAPIDomains = get("PayAPIDomains");
        return PayAPIDomains;
    }

    /**
     * 获取App支付服务器地址
     */
    public String getPayURL() {
        if ("".equals(PayURL))
            PayURL = get("PayURL");
        return PayURL;
    }

    /**
     * 获取支付方式列表
     */
    public String getPayTypeList() {
        if (PayTypeList == null || PayTypeList.equals("") || PayTypeList.length() == 0)
            PayTypeList = get("PayTypeList");
        return PayTypeList;
    }

    /**
     * 获取Version
     */
    public String getVersion() {
        // Not cached: it reads the row each time, so it always reflects the last completed Load.
        return get("Version");
    }

    /**
     * 登录超时时间
     */
    public long getLoginTimeout() {
        // The text is parsed with Integer.parseInt although the field is a long, so a stored value
        // must fit in an int or parseInt throws.
        if (LoginTimeout == 0) {
            String Timeout = get("LoginTimeout");
            if (Timeout != null && !Timeout.equals("") && Timeout.trim().length() > 0)
                LoginTimeout = Integer.parseInt(Timeout);
        }
        return LoginTimeout;
    }

    /**
     * 获取数据分析地址
     */
    public String getAnalysisURL() {
        if (AnalysisURL == null || AnalysisURL.equals("") || AnalysisURL.length() == 0)
            AnalysisURL = get("AnalysisURL");
        return AnalysisURL;
    }

    /**
     * 获取支付模式
     */
    public int getPaymentMode() {
        // Re-read on each call; an empty row resets the value to 2 rather than keeping an older
        // parsed value.
        String mode = get("PaymentMode");
        if (mode != null && !mode.equals("") && mode.trim().length() > 0)
            PaymentMode = Integer.parseInt(mode);
        else
            PaymentMode = 2;
        return PaymentMode;
    }

    /**
     * 获取强制更新文案
     */
    public String getForcedUpdateInfo() {
        if (ForcedUpdateInfo == null || ForcedUpdateInfo.equals("") || ForcedUpdateInfo.length() == 0)
            ForcedUpdateInfo = get("ForcedUpdateInfo");
        return ForcedUpdateInfo;
    }

    /**
     * 获取是否显示隐私政策
     */
    public int getisShowPrivacy() {
        // An empty row keeps whatever value was parsed before, starting from 0.
        String status = get("isShowPrivacy");
        if (status != null && !status.equals("") && status.trim().length() > 0)
            isShowPrivacy = Integer.parseInt(status);
        return isShowPrivacy;
    }

    /**
     * 获取支付模式转换启用状态
     */
    public int getPaymentModeRuleStatus() {
        String status = get("PaymentModeRuleStatus");
        if (status != null && !status.equals("") && status.trim().length() > 0)
            PaymentModeRuleStatus = Integer.parseInt(status);
        return PaymentModeRuleStatus;
    }

    /**
     * 获取支付模式转换远程接口URL
     */
    public String getPaymentModeRuleUrl() {
        if (PaymentModeRuleUrl == null || PaymentModeRuleUrl.equals("") || PaymentModeRuleUrl.length() == 0)
            PaymentModeRuleUrl = get("PaymentModeRuleUrl");
        return PaymentModeRuleUrl;
    }

    /**
     * 获取支付模式转换规则
     */
    public String getPaymentModeRule() {
        if (PaymentModeRule == null || PaymentModeRule.equals("") || PaymentModeRule.length() == 0)
            PaymentModeRule = get("PaymentModeRule");
        return PaymentModeRule;
    }

    /**
     * 是否开启注册
     */
    public int getOpenRegister() {
        String val = get("OpenRegister");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            OpenRegister = Integer.parseInt(val);
        return OpenRegister;
    }

    /**
     * 是否开启游客登录
     * 0=关闭游客登录
     * 1=开启游客登录
     */
    public int getOpenGuest() {
        // A stored "0" turns guest login off; an empty row keeps the default of 1.
        String val = get("OpenGuest");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            OpenGuest = Integer.parseInt(val);
        return OpenGuest;
    }

    /**
     * 显示悬浮球
     */
    public int getOpenFloatMenu() {
        // The menu flags below all re-read their row on each call and keep their previous value
        // when the row is empty.
        String val = get("OpenFloatMenu");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            OpenFloatMenu = Integer.parseInt(val);
        return OpenFloatMenu;
    }

    /**
     * 悬浮球：打开游戏官网按钮开关
     */
    public int getOpenFloatMenu_Web() {
        String val = get("OpenFloatMenu_Web");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            OpenFloatMenu_Web = Integer.parseInt(val);
        return OpenFloatMenu_Web;
    }

    /**
     * 悬浮球：打开游戏账号中心按钮开关
     */
    public int getOpenFloatMenu_User() {
        String val = get("OpenFloatMenu_User");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            OpenFloatMenu_User = Integer.parseInt(val);
        return OpenFloatMenu_User;
    }

    /**
     * 悬浮球：打开游戏订单中心按钮开关
     */
    public int getOpenFloatMenu_Payment() {
        String val = get("OpenFloatMenu_Payment");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            OpenFloatMenu_Payment = Integer.parseInt(val);
        return OpenFloatMenu_Payment;
    }

    /**
     * 悬浮球：打开游戏客服按钮开关
     */
    public int getOpenFloatMenu_CustomerService() {
        String val = get("OpenFloatMenu_CustomerService");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            OpenFloatMenu_CustomerService = Integer.parseInt(val);
        return OpenFloatMenu_CustomerService;
    }

    /**
     * 悬浮球：打开游戏FB粉丝团按钮开关
     */
    public int getOpenFloatMenu_FBGroup() {
        String val = get("OpenFloatMenu_FBGroup");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            OpenFloatMenu_FBGroup = Integer.parseInt(val);
        return OpenFloatMenu_FBGroup;
    }

    /**
     * 悬浮球：打开游戏官网URL
     */
    public String getOpenFloatMenu_WebURL() {
        // The URL getters below cache the first non-empty value and then stop reading the table.
        if (OpenFloatMenu_WebURL == null || OpenFloatMenu_WebURL.equals("") || OpenFloatMenu_WebURL.length() == 0) {
            OpenFloatMenu_WebURL = get("OpenFloatMenu_WebURL");
        }
        return OpenFloatMenu_WebURL;
    }

    /**
     * 悬浮球：打开游戏客服URL
     */
    public String getOpenFloatMenu_CustomerServiceURL() {
        if (OpenFloatMenu_CustomerServiceURL == null || OpenFloatMenu_CustomerServiceURL.equals("") || OpenFloatMenu_CustomerServiceURL.length() == 0) {
            OpenFloatMenu_CustomerServiceURL = get("OpenFloatMenu_CustomerServiceURL");
        }
        return OpenFloatMenu_CustomerServiceURL;
    }

    /**
     * 悬浮球：打开游戏FB粉丝团URL
     */
    public String getOpenFloatMenu_FBGroupURL() {
        if (OpenFloatMenu_FBGroupURL == null || OpenFloatMenu_FBGroupURL.equals("") || OpenFloatMenu_FBGroupURL.length() == 0) {
            OpenFloatMenu_FBGroupURL = get("OpenFloatMenu_FBGroupURL");
        }
        return OpenFloatMenu_FBGroupURL;
    }

    /**
     * Facebook权限
     */
    public String getFBPermissions() {
        if (FBPermissions == null || FBPermissions.equals("") || FBPermissions.length() == 0) {
            FBPermissions = get("FBPermissions");
        }
        return FBPermissions;
    }

    /**
     * 开启Topup事件上报
     */
    public int getOpenLogTopupEvents() {
        String val = get("OpenLogTopupEvents");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            OpenLogTopupEvents = Integer.parseInt(val);
        return OpenLogTopupEvents;
    }

    /**
     * Task_ShareEventId
     */
    public String getTask_ShareEventId() {
        if (Task_ShareEventId == null || Task_ShareEventId.equals("") || Task_ShareEventId.length() == 0) {
            Task_ShareEventId = get("Task_ShareEventId");
        }
        return Task_ShareEventId;
    }

    /**
     * 获取心跳间隔
     */
    public int getAnalyHeartbeatTimeInterval() {
        // Re-read on each call; an empty row leaves the last parsed value, starting from 0.
        String val = get("AnalyHeartbeatTimeInterval");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            AnalyHeartbeatTimeInterval = Integer.parseInt(val);
        return AnalyHeartbeatTimeInterval;
    }


    /**
     * 获取商店评价间隔
     */
    public int getStoreReviewTimeInterval() {
        // Starts at 60 * 60 = 3600 and keeps that value until a non-empty row is parsed.
        String val = get("StoreReviewTimeInterval");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            StoreReviewTimeInterval = Integer.parseInt(val);
        return StoreReviewTimeInterval;
    }

    /**
     * 获取商店评价URL
     */
    public String getStoreReviewUrl() {
        if (StoreReviewUrl == null || StoreReviewUrl.equals("") || StoreReviewUrl.length() == 0) {
            StoreReviewUrl = get("StoreReviewUrl");
        }
        return StoreReviewUrl;
    }

    /**
     * 获取商店评价网页URL
     */
    public String getStoreReviewWebUrl() {
        if (StoreReviewWebUrl == null || StoreReviewWebUrl.equals("") || StoreReviewWebUrl.length() == 0) {
            StoreReviewWebUrl = get("StoreReviewWebUrl");
        }
        return StoreReviewWebUrl;
    }

    /**
     * 获取是否开启商店评价
     */
    public int getisOpenStoreReview() {
        String val = get("isOpenStoreReview");
        if (val != null && !val.equals("") && val.trim().length() > 0)
            isOpenStoreReview = Integer.parseInt(val);
        return isOpenStoreReview;
    }

    /**
     * 获取是否开启FB应用事件
     */
    public int getOpenFBTopupEventsRecord() {
        String PaymentEventStatus = get("OpenFBTopupEventsRecord");
        if (PaymentEventStatus != null && !PaymentEventStatus.equals("") && PaymentEventStatus.trim().length() > 0)
            OpenFBTopupEventsRecord = Integer.parseInt(PaymentEventStatus);
        return OpenFBTopupEventsRecord;
    }

    /**
     * 获取是否开启Firebase应用事件
     */
    public int getOpenFirebaseTopupEventsRecord() {
        String PaymentEventStatus = get("OpenFirebaseTopupEventsRecord");
        if (PaymentEventStatus != null && !PaymentEventStatus.equals("") && PaymentEventStatus.trim().length() > 0)
            OpenFirebaseTopupEventsRecord = Integer.parseInt(PaymentEventStatus);
        return OpenFirebaseTopupEventsRecord;
    }

    /**
     * 获取隐私政策URL
     */
    public String getPrivacyURL() {
        if (PrivacyURL == null || PrivacyURL.equals("") || PrivacyURL.length() == 0) {
            PrivacyURL = get("PrivacyURL");
        }
        return PrivacyURL;
    }

    /**
     * 获取appsflyer key
     */
    public String getAF_DEV_KEY() {
        // Checks only for "" before reading the table, in the same way as getAPIDomain.
        if ("".equals(AF_DEV_KEY))
            AF_DEV_KEY = get("AF_DEV_KEY");
        return AF_DEV_KEY;
    }

    /**
     * 获取AppTypeId
     */
    public String getXuYanZeAppTypeId() {
        if (XuYanZeAppTypeId == null || XuYanZeAppTypeId.equals("") || XuYanZeAppTypeId.length() == 0) {
            XuYanZeAppTypeId = get("XuYanZeAppTypeId");
        }
        return XuYanZeAppTypeId;
    }

    /**
     * Dumps every row as "key=value" followed by "\r\n", in the order getList returns them; an
     * empty table gives "".
     */
    public String printConfig() {

        StringBuffer strValue = new StringBuffer();
        List<Map<String, String>> list;

        SqliteBase db = getDB();
        // Null filter, arguments and order mean every row is read, using the column list from
        // GetFieldsString.
        list = db.getList(db.GetFieldsString(), null, null, null);
        for (int i = 0; i < list.size(); i++)
            strValue.append(String.format("%s=%s\r\n", list.get(i).get("GMKey"), list.get(i).get("GMValue")));

        return strValue.toString();
    }

    /**
     * Returns every row as a map from GMKey to GMValue; if a key had several rows, the one listed
     * last wins.
     */
    public Map<String, String> getConfig() {

        SqliteBase db = getDB();
        List<Map<String, String>> list;
        Map<String, String> dict = new HashMap<String, String>();

        list = db.getList(db.GetFieldsString(), null, null, null);
        for (int i = 0; i < list.size(); i++)
            dict.put(list.get(i).get("GMKey"), list.get(i).get("GMValue"));

        return dict;
    }

    /**
     * Upsert: updates GMValue when the key already has a row, otherwise inserts one, and returns
     * false when the operation reports zero or less.
     */
    public boolean set(String Key, String Value) {

        boolean isTrue = true;
        long result = 0;

        SqliteBase db = getDB();

        // Checking first keeps each key to one row as far as set is concerned; Update changes only
        // GMValue, never the key.
        if (ExistsKey(Key)) {
            ContentValues values = new ContentValues();
            values.put("GMValue", Value);
            result = db.Update("GMKey=?", new String[]{String.valueOf(Key)}, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("GMKey", Key);
            values.put("GMValue", Value);
            result = db.Insert(values);
        }

        // A result of zero or less is reported as false; the callers in this class ignore the
        // returned value.
        if (result <= 0) {
            isTrue = false;
        }

        return isTrue;
    }

    /**
     * Returns the stored text for a key, or "" when no row matches.
     */
    public String get(String Key) {

        String result = "";
        SqliteBase db = getDB();
        // Quotes in the key are doubled (O'K becomes GMKey='O''K'), and ordering by ID descending
        // picks the newest row when a key has several.
        Map<String, String> dict = null;

        // 单引号转义，防止键名破坏查询条件
        dict = db.getOne("GMValue", String.format("GMKey='%s'", String.valueOf(Key).replace("'", "''")), "ID Desc");
        // A missing row gives "" instead of null, which is why the getters above compare with "".
        if (dict == null || dict.size() == 0)
            return result;

        result = dict.get("GMValue");

        return result;
    }

    private boolean ExistsKey(String Key) {
        // Uses the same quote doubling as get, so set and get agree on which row a key matches; a
        // null key becomes the text "null" through String.valueOf.
        return getDB().Exists(String.format("GMKey='%s'", String.valueOf(Key).replace("'", "''")));
    }
}
