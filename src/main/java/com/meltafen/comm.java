/*
 * Collects helpers shared across the SDK: the local database name, UTC seconds, background HTTP
 * GET and POST, query-string filtering, posting to the main thread, the app's signing key hash,
 * random strings and opening a browser. Http_GET and Http_POST both go through Http_Request, which
 * reads the reply with readAll; removeNullParam and removeRepeatParam both go through filterParams
 * with different predicates.
 */
package com.meltafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 公共方法
 */
public class comm {
    /**
     * In milliseconds, used for both the connect and the read timeout.
     */
    private static final int HTTP_TIMEOUT = 10000;

    /**
     * SDK本地数据库文件名
     */
    public static String getSqliteDBName(Context context) {
        return context.getPackageName() + ".sdk.db";
    }

    /**
     * 当前UTC时间戳（秒）
     */
    public static long getUTCTimeStamp() {
        // Integer division truncates, so 1700000000999 ms gives 1700000000 s.
        return System.currentTimeMillis() / 1000;
    }

    public static void Http_GET(String url, GMInterface.HttpCallback callback) {
        Http_Request("GET", url, null, callback);
    }

    public static void Http_POST(String url, String data, GMInterface.HttpCallback callback) {
        Http_Request("POST", url, data, callback);
    }

    /**
     * Runs off the main thread; the callback is called on that thread, with true and the body
     * only for status 200, and false with the body or the error message otherwise.
     */
    private static void Http_Request(String method, String url, String data, GMInterface.HttpCallback callback) {
        // Each request gets its own thread; callers such as PlatformAPI switch back to the main
        // thread themselves.
        new Thread(() -> {
            boolean success = false;
            String body;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(HTTP_TIMEOUT);
                conn.setReadTimeout(HTTP_TIMEOUT);
                // Only POST passes data, so GET sends no body and no Content-Type header.
                if (data != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(data.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = conn.getResponseCode();
                // Statuses of 400 and above are read from the error stream, which can be null; in
                // that case the body is "".
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                body = in == null ? "" : readAll(in);
                // Any other 2xx or 3xx status still counts as a failure, with its body passed
                // along.
                success = status == 200;
                conn.disconnect();
            } catch (Exception e) {
                Log.e("comm", "=== SDK Log === " + method + " " + url + " : " + e);
                // String.valueOf turns a null exception message into the text "null".
                body = String.valueOf(e.getMessage());
            }
            callback.Result(success, body);
        }).start();
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * 去掉没有值的参数，例如 "a?x=1&y=&z" 变为 "a?x=1"
     */
    public static String removeNullParam(String url) {
        // A parameter is kept only if its name is non-empty and its value is non-empty, so "=5" is
        // dropped because '=' sits at index 0.
        return filterParams(url, param -> param.indexOf('=') > 0 && !param.endsWith("="));
    }

    /**
     * 去掉重复的参数，同名参数只保留第一个
     */
    public static String removeRepeatParam(String url) {
        // A fresh key set for each call, captured by the predicate, so duplicates are only
        // detected within one URL.
        Set<String> keys = new HashSet<>();
        // The name is the text before the first '=', so "a?x=1&x=2&y" becomes "a?x=1&y"; empty
        // pieces from "&&" are dropped.
        return filterParams(url, param -> !param.isEmpty() && keys.add(param.split("=", 2)[0]));
    }

    /**
     * Keeps the query parameters that pass, in their order; a URL without '?' is returned as is.
     */
    private static String filterParams(String url, Predicate<String> keep) {
        int q = url.indexOf('?');
        if (q == -1)
            return url;
        StringBuilder params = new StringBuilder();
        // String.split discards trailing empty strings, so "a?x=1&" gives only "x=1".
        for (String param : url.substring(q + 1).split("&"))
            if (keep.test(param))
                params.append('&').append(param);
        // The leading '&' is stripped; if nothing is kept, the '?' stays, so "a?y=" becomes "a?".
        return url.substring(0, q + 1) + (params.length() > 0 ? params.substring(1) : "");
    }

    public static void postMainThread(GMInterface.MainTheardCallback callback) {
        // Safe to call from any thread; the callback runs later on the main looper, never inline.
        new Handler(Looper.getMainLooper()).post(callback::run);
    }

    /**
     * 应用签名的KeyHash（Facebook 使用的 SHA-1 Base64 格式）；没有签名时为空
     */
    public static String getKeyHash(Context context) {
        StringBuilder hashes = new StringBuilder();
        try {
            // Each signer's digest is appended with no separator, so an app signed by more than
            // one signer gets one joined string.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // In Java's MessageDigest, "SHA" names SHA-1.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    hashes.append(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
                }
            }
        } catch (Exception e) {
            Log.e("comm", "=== SDK Log === getKeyHash: " + e.getMessage());
        }
        return hashes.toString();
    }

    /**
     * 由给定字符组成的随机字符串
     */
    public static String randomStr(int length, String chars) {
        // chars must be non-empty, since nextInt(0) throws IllegalArgumentException; a length of 0
        // returns "".
        SecureRandom random = new SecureRandom();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++)
            result.append(chars.charAt(random.nextInt(chars.length())));
        return result.toString();
    }

    /**
     * 用系统浏览器打开网址
     */
    public static void OpenMethodBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws
        // AndroidRuntimeException.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
