/*
 * Forwards game and account events to Facebook, Firebase, AppsFlyer, the XM log service and an SDK
 * analysis endpoint, and runs a periodic heartbeat that reports to that endpoint. Callers get the
 * shared instance from init and then call the event methods. Activate, InGame and the heartbeat go
 * through AnalysisLogs, which fills a configured URL template and posts it. InGame and LevelUp
 * store role fields in AppData, and AnalysisLogs reads them back as placeholder values. The
 * heartbeat runs between StartHeartbeat and StopHeartbeat on a scheduled executor held in
 * mService.
 */
package com.meltafen.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.SDKApp;
import com.meltafen.comm;
import com.xm.xmlog.XMLogManager;
import com.xm.xmlog.bean.XMActivityBean;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 统计的实现
 * 统计的接口
 */
public class AnalyUtil {

    // 实例
    private static AnalyUtil _AnalyUtil;

    // 心跳执行次数
    private int mHeartbeatRunCount = 0;
    // 心跳启动时间
    private long mHeartbeatStartTime = 0;

    // 上下文
    private Context mContext;

    /**
     * The constructor is public and keeps the given context for the SDK loggers, AppData and user
     * lookups; init is the path that shares one instance.
     */
    public AnalyUtil(Context context){
        mContext = context;
    }

    /**
     * 初始化
     * @param context
     * @return
     */
    public static AnalyUtil init(Context context){
        // Creates the shared instance lazily. The context only matters on the first call, and
        // later calls return the existing instance whatever they pass. A null context falls back
        // to SDKApp.mContext.
        if(null == context){
            context = SDKApp.mContext;
        }
        if(null==_AnalyUtil){
            _AnalyUtil = new AnalyUtil(context);
        }
        return _AnalyUtil;
    }

    /**
     * Non-null exactly while a heartbeat is scheduled: StartHeartbeat uses it as its
     * already-running guard, and StopHeartbeat clears it so a later start can run again.
     */
    private ScheduledExecutorService mService;
    public void StartHeartbeat(){
        if(mService != null){
            return;
        }
        Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : 开始运行心跳");

        // The start stamp lets each tick log elapsed time; the tick divides the difference by 60
        // or 3600 to log minutes or hours.
        mHeartbeatStartTime = comm.getUTCTimeStamp();
        mService = Executors.newScheduledThreadPool(3);

        // Must run after mService is created, because RunHeartbeat schedules on it.
        this.RunHeartbeat();
    }

    public void StopHeartbeat(){
        if(null!=mService){
            // shutdownNow cancels pending ticks and interrupts a running one. The counters reset
            // so the next StartHeartbeat counts from zero.
            mService.shutdownNow();
            mHeartbeatRunCount = 0;
            mHeartbeatStartTime = 0;
            mService = null;
        }
        Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : 心跳已停止");
    }

    /**
     * Schedules mRunnable at a fixed rate, with the first tick one interval after start; a 60000
     * ms interval gives ticks at 60 s, 120 s and so on. A configured interval of 0 shuts the new
     * executor down through StopHeartbeat instead, and a negative value would make
     * scheduleAtFixedRate throw IllegalArgumentException.
     */
    private void RunHeartbeat(){
        // 从配置中读取时间间隔，单位毫秒
        int DefaultTimeInterval = AppConfig.init().getAnalyHeartbeatTimeInterval();
        if(DefaultTimeInterval==0){
            Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : 配置心跳间隔时间为0，将停止心跳");
            StopHeartbeat();
            return;
        }
        mService.scheduleAtFixedRate(mRunnable, DefaultTimeInterval, DefaultTimeInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Each heartbeat tick counts runs, logs elapsed time, then fires an asynchronous Heartbeat
     * report whose result is ignored. Catching every exception matters because a fixed-rate task
     * that throws is never run again.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mHeartbeatRunCount++;
                // 计算运行时间
                long total_time = comm.getUTCTimeStamp()-mHeartbeatStartTime;
                // Below 3600 elapsed it logs minutes, otherwise hours. The long division happens
                // before the float cast, so 150 logs 2.0 minutes and 7300 logs 2.0 hours.
                if(total_time < (60*60)){
                    Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : mRunnable Runing 已经运行："+(float)(total_time/60)+"分钟");
                }else{
                    Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : mRunnable Runing 已经运行："+(float)(total_time/(60*60))+"个小时");
                }
                Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : mRunnable Runing 运行次数："+mHeartbeatRunCount+"次");
                // 发送请求
                AnalysisLogs("Heartbeat",
                        (new OnResult() {
                            @Override
                            public void onSuccess(int code, Object object) {
                            }
                            @Override
                            public void onError(int code, String msg) {
                            }
                        })
                );
            } catch (Exception e) {
                Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : Exception"+e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /*******************************************************************************************
     * 激活
     *******************************************************************************************/

    /** 有些激活数据是重复多次没有意义的，会在本地进行判断 */
    // 激活的当前状态
    boolean mActivateStatus = false;

    /**
     * 游戏激活接口
     * 上报成功后在本地记录，之后不再重复上报
     */
    public void Activate() {

        //激活判断
        String active_cache = AppData.init().get("Analy_Activate");
        // A non-empty Analy_Activate value in AppData means an earlier report succeeded, so a
        // device that already reported skips the request.
        if(active_cache != null && active_cache.length()>0 ){
            return;
        }

        // mActivateStatus blocks a second call while a request is in flight. Both callbacks clear
        // it, so a failed report can be retried by calling Activate again; success also writes the
        // persistent marker.
        if(mActivateStatus){
            Log.e("AnalyUtil.Activate","=== SDK Log === 重复发送激活数据");
            return;
        }
        mActivateStatus = true;

        AnalysisLogs("Activate",
            (new OnResult() {
                @Override
                public void onSuccess(int code, Object object) {
                    AppData.init().set("Analy_Activate","1");
                    mActivateStatus = false;
                }
                @Override
                public void onError(int code, String msg) {
                    mActivateStatus = false;
                }
            })
        );
    }

    /*******************************************************************************************
     * 登陆
     *******************************************************************************************/
    public void Login(EnumDT.ENUserType type, String user_id){
        // 第三方收集数据
        // Facebook
        String evt_login = "Platform_Login";
        // Types other than Facebook and Guest keep the Platform_Login name. The chosen name goes
        // to Facebook as the event name and to Firebase as the login method.
        switch (type){
            case Facebook:
                evt_login = "Facebook_Login";
                break;
            case Guest:
                evt_login = "Guest_Login";
                break;
        }
        AppData.init().set("TEMP_UserId",user_id);
        Bundle logger_bundle = new Bundle();
        logger_bundle.putString("UserId",user_id);
        AppEventsLogger.newLogger(mContext).logEvent(evt_login, logger_bundle);

        // Firebase
        Bundle logger_bundle2 = new Bundle();
        logger_bundle2.putString(FirebaseAnalytics.Param.METHOD, evt_login);
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.LOGIN, logger_bundle2);

        // Appsflyer
        // 设置用户ID
        AppsFlyerLib.getInstance().setCustomerUserId(user_id);
        // Log event
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The customer user id is set on AppsFlyer before the event and is also sent as
        // af_customer_user_id in the event values.
        eventValue.put("af_customer_user_id", user_id);
        AppsFlyerLib.getInstance().logEvent(mContext,"af_login", eventValue);
    }

    /**
     * 注册
     * @param user_id
     */
    public void Register(EnumDT.ENUserType type, String user_id){


        // 第三方收集数据
        // Facebook
        String fb_reg_content = "Platform_Register";
        String xuyanze_ss_id = "100";
        // The type picks both the registration method name and the activity id sent to the XM log;
        // other types keep Platform_Register and 100.
        switch (type){
            case Facebook:
                fb_reg_content = "Facebook_Register";
                xuyanze_ss_id = "23";
                break;
            case Guest:
                fb_reg_content = "Guest_Register";
                xuyanze_ss_id = "0";
                break;
        }
        AppData.init().set("TEMP_UserId",user_id);
        Bundle logger_bundle = new Bundle();
        logger_bundle.putString("UserId",user_id);
        logger_bundle.putString("fb_registration_method", fb_reg_content);
        AppEventsLogger.newLogger(mContext).logEvent("fb_mobile_complete_registration", logger_bundle);


        // Firebase
        Bundle logger_bundle2 = new Bundle();
        logger_bundle2.putString(FirebaseAnalytics.Param.METHOD, fb_reg_content);
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SIGN_UP, logger_bundle2);

        // Appsflyer
        // 设置用户ID
        AppsFlyerLib.getInstance().setCustomerUserId(user_id);
        // Log event
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_customer_user_id", user_id);
        eventValue.put("af_registration_method", fb_reg_content);
        AppsFlyerLib.getInstance().logEvent(mContext,"af_complete_registration", eventValue);
        // 上报注册活动日志
        if(!AppConfig.init().getXuYanZeAppTypeId().isEmpty()) {
            // The XM activity log is reported only when an app type id is configured; the id
            // chosen above goes in as actid under the entry reg.
            XMActivityBean activityBean = new XMActivityBean.Builder()
                    .setActentryid("reg")
                    .setEntrytype("entry")
                    .setActid(xuyanze_ss_id)
                    .setSubactid("")
                    .setMaterialid("")
                    .setType("show")
                    .build();
            XMLogManager.getInstance().reportActivityLog(activityBean);
        }
    }

    /*******************************************************************************************
     * 收集角色信息
     *******************************************************************************************/
    public void InGame(String ServerId, String RoleID, String RoleName, String RoleLevel,
                          String VipLv, String Exp, String Stage){

        // Role fields are stored in AppData before the report, so the InGame request built by
        // AnalysisLogs can fill [ServerId], [RoleId] and [RoleName] from them.
        AppData.init().set("ServerId",ServerId);
        AppData.init().set("RoleId",RoleID);
        AppData.init().set("RoleName",RoleName);
        AppData.init().set("RoleLevel",RoleLevel);
        AppData.init().set("VipLv",VipLv);
        AppData.init().set("Exp",Exp);
        AppData.init().set("Stage",Stage);

        // This map is only logged and sent to AppsFlyer; AnalysisLogs gets no parameters here and
        // reads the stored values instead.
        Map<String, Object> params = new HashMap<>();
        params.put("ServerId",ServerId);
        params.put("RoleId",RoleID);
        params.put("RoleName",RoleName);
        params.put("RoleLevel",String.valueOf(RoleLevel));
        params.put("VipLv",String.valueOf(VipLv));
        params.put("Exp",String.valueOf(Exp));
        params.put("Stage",String.valueOf(Stage));
        Set<String> keys = params.keySet();
        for(String key : keys){
            Log.i("SDK AnalyMonitor", "==== SDK Log InGame ==== : "+key+"="+params.get(key));
        }
        AnalysisLogs("InGame",
            (new OnResult() {
                @Override
                public void onSuccess(int code, Object object) {
                }
                @Override
                public void onError(int code, String msg) {
                }
            })
        );

        // Facebook
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        Bundle logger_bundle = new Bundle();
        logger_bundle.putString("ServerId",ServerId);
        logger_bundle.putString("RoleId",RoleID);
        logger_bundle.putString("RoleName",RoleName);
        logger_bundle.putString("fb_level",RoleLevel);
        logger.logEvent("In_Game", logger_bundle);
        // Appsflyer
        AppsFlyerLib.getInstance().logEvent(mContext, "InGame", params);
    }
    /**
     * 升级事件
     * @param ServerId
     * @param RoleID
     * @param RoleName
     * @param RoleLevel
     * @param VipLv
     * @param Exp
     * @param Stage
     */
    public void LevelUp(String ServerId, String RoleID, String RoleName, String RoleLevel, String VipLv, String Exp, String Stage) {

        // Uses the same storage as InGame, so later endpoint reports read the updated ServerId,
        // RoleId and RoleName; this method itself sends nothing to the analysis endpoint.
        AppData.init().set("ServerId",ServerId);
        AppData.init().set("RoleId",RoleID);
        AppData.init().set("RoleName",RoleName);
        AppData.init().set("RoleLevel",RoleLevel);
        AppData.init().set("VipLv",VipLv);
        AppData.init().set("Exp",Exp);
        AppData.init().set("Stage",Stage);

        Map<String, String> params = new HashMap<>();
        params.put("ServerId",ServerId);
        params.put("RoleId",RoleID);
        params.put("RoleName",RoleName);
        params.put("RoleLevel",String.valueOf(RoleLevel));
        params.put("VipLv",String.valueOf(VipLv));
        params.put("Exp",String.valueOf(Exp));
        params.put("Stage",String.valueOf(Stage));
        Set<String> keys = params.keySet();
        for(String key : keys){
            Log.i("SDK AnalyMonitor", "==== SDK Log UpdateRoleData ==== : "+key+"="+params.get(key));
        }

        // Facebook
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        Bundle logger_bundle = new Bundle();
        logger_bundle.putString("ServerId",ServerId);
        logger_bundle.putString("RoleId",RoleID);
        logger_bundle.putString("RoleName",RoleName);
        logger_bundle.putString("fb_level",RoleLevel);
        logger.logEvent("fb_mobile_level_achieved", logger_bundle);

        // Appsflyer
        Map<String, Object> params2 = new HashMap<>();
        // af 收集等级上升
        params2.put("af_level", RoleLevel);
        // AppsFlyer receives only the level as af_level, while Facebook also gets the server and
        // role.
        AppsFlyerLib.getInstance().logEvent(mContext, "af_level_achieved", params2);
    }
    /**
     * 充值记录
     * @param PayOrderId
     * @param Amount
     * @param CurrencyCode
     * @param ChannelOrderId
     */
    public void Purchase(String PayOrderId, String Amount, String CurrencyCode, String ChannelOrderId) {

        // The Facebook and Firebase purchase events are each gated by a config flag equal to 1,
        // while AppsFlyer below is always sent. new BigDecimal and Currency.getInstance throw on a
        // non-numeric amount or an unknown ISO 4217 code. Nothing here catches that, so the
        // exception reaches the caller and the later events are skipped.
        if(AppConfig.init().getOpenFBTopupEventsRecord()==1){
            AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
            Bundle logger_bundle = new Bundle();
            logger_bundle.putString("fb_content_type", "product");
            logger_bundle.putString("fb_content_id", ChannelOrderId);
            logger_bundle.putString("fb_order_id", PayOrderId);
            logger.logPurchase(new BigDecimal(Amount), Currency.getInstance(CurrencyCode), logger_bundle);
        }

        if(AppConfig.init().getOpenFirebaseTopupEventsRecord()==1){
            Bundle logger_bundle2 = new Bundle();
            logger_bundle2.putString(FirebaseAnalytics.Param.TRANSACTION_ID, PayOrderId);
            // Firebase takes the amount as a float parsed from the same string, so "4.99" gives
            // 4.99f; a non-numeric string throws NumberFormatException here as well.
            logger_bundle2.putFloat(FirebaseAnalytics.Param.VALUE, Float.parseFloat(Amount));
            logger_bundle2.putString(FirebaseAnalytics.Param.CURRENCY, CurrencyCode);
            logger_bundle2.putString(FirebaseAnalytics.Param.ITEMS, ChannelOrderId);
            FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, logger_bundle2);
        }

        // Appsflyer 充值记录
        Map<String, Object> params2 = new HashMap<>();
        params2.put("af_revenue", Amount);
        params2.put("af_content_type", "in-app-purchase");
        params2.put("af_content_id", ChannelOrderId);
        params2.put("af_order_id", PayOrderId);
        params2.put("af_currency", CurrencyCode);
        AppsFlyerLib.getInstance().logEvent(mContext,"af_purchase", params2);
        // 上报充值活动日志
        if(!AppConfig.init().getXuYanZeAppTypeId().isEmpty()) {
            // The order's channel id and its amount go in the XM activity's subactid and
            // materialid fields.
            XMActivityBean activityBean = new XMActivityBean.Builder()
                    .setActentryid("pay")
                    .setEntrytype("entry")
                    .setActid("15")
                    .setSubactid(ChannelOrderId)
                    .setMaterialid(Amount)      // 本次充值金额
                    .setType("show")
                    .build();
            XMLogManager.getInstance().reportActivityLog(activityBean);
        }
    }

    /**
     * 异步请求接口
     * @param action
     * @param onRes
     */
    protected void AnalysisLogs(String action, OnResult onRes) {
        // This form passes no caller parameters, so only configuration, stored data and user
        // placeholders are filled.
        this.AnalysisLogs(action,null,onRes);
    }
    /**
     * Builds the request from the configured analysis URL template by replacing bracketed
     * placeholders in a fixed order: caller params, config entries, four common role fields, all
     * local AppData entries, then user id, key and name. String.replace changes every occurrence,
     * and a replaced placeholder can't match later, so the first source to supply a key wins. Any
     * exception while building, including a null replacement value, calls onError(1, message) and
     * sends nothing.
     */
    protected void AnalysisLogs(String action, Map<String, String>params, OnResult onRes) {
        String url = AppConfig.init().getAnalysisURL().replace("[Action]", action);
        String query = "";
        try {
            // 先处理参数
            if(null!=params){
                Set<String> keys = params.keySet();
                for(String key : keys){
                    String val = URLEncoder.encode(params.get(key), "utf-8");
                    String key_ph = "["+key+"]";
                    val = (val==null?"":val);
                    url = url.replace(key_ph, val);
                }
            }
            // 用配置项替换
            Map<String, String> _params = AppConfig.init().getConfig();
            if(null!=_params){
                Set<String> keys = _params.keySet();
                for(String key : keys){
                    String val = URLEncoder.encode(_params.get(key), "utf-8");
                    String key_ph = "["+key+"]";
                    val = (val==null?"":val);
                    url = url.replace(key_ph, val);
                }
            }

            // 加入公用参数
            url = url.replace("[ServerId]",AppData.init().get("ServerId"));
            url = url.replace("[RoleId]", AppData.init().get("RoleId"));
            url = url.replace("[RoleName]", URLEncoder.encode(AppData.init().get("RoleName"), "utf-8"));
            url = url.replace("[Extra]", URLEncoder.encode(AppData.init().get("Extra"), "utf-8"));

            // 先用localData进行替换
            AppData appData = new AppData(mContext);
            Map<String, String> mapData = appData.getAll();
            if(null!=mapData){
                Set<String> keys = mapData.keySet();
                for(String key : keys){
                    String val = URLEncoder.encode(mapData.get(key), "utf-8");
                    String key_ph = "["+key+"]";
                    val = (val==null?"":val);
                    url = url.replace(key_ph, val);
                }
            }

            // UserData
            String UserKey = AppData.init().get("UserKey");
            UsersModel mLocalUserModel = new UsersModel(mContext);
            url = url.replace("[UserId]", String.valueOf(mLocalUserModel.getLoginUserId()));
            url = url.replace("[UserKey]", UserKey);
            url = url.replace("[UserName]", mLocalUserModel.getLoginUserName());

            // The PlatformAPI config string is appended after all substitution, so placeholders
            // inside it are not replaced here. The comm helpers then drop empty and repeated
            // parameters.
            url += new PlatformAPI(mContext).getConfigString();

            // 处理重复参数问题
            url = comm.removeNullParam(url);
            url = comm.removeRepeatParam(url);

            // 切分URL
            String[] urlParts = url.split("\\?");
            if(urlParts.length==2){
                url = urlParts[0];
                query = urlParts[1];
            }
        } catch (Exception ex) {
            if(null!=onRes){
                onRes.onError(1,ex.toString());
            }
            return;
        }
        // 发送连接
        comm.Http_POST(url, query,new GMInterface.HttpCallback(){
            @Override
            public void Result(boolean success, String response_data){
                if(success){
                    // 回调
                    if(null!=onRes){
                        onRes.onSuccess(0,null);
                    }
                }else{
                    if(null!=onRes){
                        onRes.onError(1,"");
                    }
                }
            }
        });
    }

    /**
     * Callback for AnalysisLogs. Callers here use it only to clear or record activation state, so
     * code and object carry nothing beyond success or failure.
     */
    public interface OnResult {
        void onSuccess(int code, Object object);
        void onError(int code, String msg);
    }

}
