/*
 * Groups the callback interfaces that SDK callers implement for initialization, results with a
 * status code, login, registration, account binding, browser closing, payment, sharing, order
 * checks, user info, update checks, startup, privacy consent, HTTP responses, ad IDs, task pages
 * and main-thread work. The class has no state or methods of its own and serves only as a
 * namespace for these interfaces.
 */
package com.meltafen;

import java.util.Dictionary;

import org.json.JSONObject;

public class GMInterface {
    /**
     * 初始化成功回调
     */
    public interface AppConfigCallback {
        void OnSuccess();
        void OnError();
    }

    /**
     * 调用结果回调
     */
    public interface onResult{
        /**
         * Both outcomes carry a numeric code; the success data is an untyped Object that the
         * receiver must cast.
         */
        void onSuccess(int code,Object data);
        void onError(int code, String msg);
    }

    /**
     * SDK登录返回数据
     */
    public interface LoginCallback{
        //onSuccess(当前用户唯一ID,当前用户Token值,用户的登录类型,额外返回数据)
        void onSuccess(String uid, String token, EnumDT.ENUserType enUserType, Dictionary<String, Object> dictionary);
    }

    /**
     * SDK注册返回数据
     */
    public interface RegisterCallback{
        //onSuccess(当前用户唯一ID,当前用户Token值)
        void onSuccess(String uid, String token);
    }
    /**
     * 用当前游客转正为平台用户结果回调
     */
    public interface BindAccountCallback{
        //onSuccess(当前用户唯一ID,当前用户Token值,用户的登录类型,额外返回数据)
        void onSuccess(String uid, String token, EnumDT.ENUserType enUserType, Dictionary<String, Object> dictionary);
    }
    /**
     * 获取SDK内置浏览器回调
     */
    public interface SDKBrowserCallback{
        void onClose();
    }

    /**
     * 充值结果回调
     */
    public interface PayCallback{
        //onSuccess(当前订单唯一ID,谷歌支付返回数据)
        void onSuccess(String orderId, String GoogleOrderJson);
        /**
         * Failure reports only the order ID, with no reason.
         */
        void onError(String orderId);
    }

    /**
     * 分享结果回调
     */
    public interface OnShareListener{
        void run(boolean status);
    };
    /**
     * 购买状态结果回调
     */
    public interface AbnormalOrderCallback{
        //onSuccess(订单号,交易号)
        void onSuccess(String orderId,String google_transaction_id);
        void onEnd();
    };
    /**
     * 用户个人信息回调
     */
    public interface UserListCallback{
        //onSuccess(当前用户唯一ID,当前用户昵称)
        void onSuccess(String uid,String user_name);
    };
    /**
     * 获取当前app版本信息调用结果回调
     */
    public interface OnForcedUpdateListener{
        //status=true需要强制更新
        void run(boolean status);
    };

    /**
     * 游客启动回调
     */
    public interface WelcomeCallback{
        /**
         * The action is named only by a string.
         */
        void onAction(String type);
    };

    /**
     * 获取获取获取玩家隐私协议确认结果
     */
    public interface PrivacyCallback{
        void Agree();
    };

    /**
     * 请求第三方数据时回调
     */
    public interface HttpCallback{
        /**
         * Delivers a success flag with the raw response text, whereas HttpJsonCallback hands over
         * a parsed JSONObject.
         */
        void Result(boolean result , String data);
    };

    /**
     * 请求第三方GET,POST 获取JSON数据
     */
    public interface HttpJsonCallback{
        //result=true表示正常请求到数据内容
        //result=false表示获取数据失败
        void Result(boolean result , JSONObject json);
    };

    /**
     * 获取广告ID回调
     */
    public interface AdIdCallback{
        void onResult(String adid);
    }

    /**
     * 分享任务页面加载结果回调
     */
    public interface TaskCallback{
        //result=true表示页面加载完成，false表示加载失败
        void onLoadFinished(boolean result);
    }

    /**
     * 主线程回调
     */
    public interface MainTheardCallback{
        /**
         * Takes no arguments and returns nothing, so whatever it needs must be captured by the
         * implementing object.
         */
        void run();
    }
}
