/*
 * Chooses the API host and the payment host by pinging each candidate from a configured list and
 * writing the fastest one into the stored URL. setBestAPINode and setBestPayAPINode run the same
 * steps on different settings: split the list, possibly apply a host whose name contains the
 * device's region code, then pass the list to checkBestDomain. checkBestDomain runs the system
 * ping once per node on a background thread, parses the reply lines through ProcessResult and
 * stringToParams, and reports the node with the lowest average time through a listener. getDomain
 * and domainReplace swap only the host part of a URL, keeping its scheme and path.
 */
package com.meltafen.utils;

import android.util.Log;

import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.comm;
import com.meltafen.utils.module.NetWorkPing;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * API节点测速与选择
 */
public class APINodeTools {

    private static final String TAG = "NETWORKTOOLS";

    /**
     * 自动测速，找出速度最快的服务器节点，并设置到系统的链接中
     */
    public static void setBestAPINode() {
        Log.e(TAG, String.format("---- NetWrokTools Log ---- " + "自行检查最优API节点"));
        String APIDomains = AppConfig.init().getAPIDomains();
        if ("".equals(APIDomains)) {
            return;
        }
        // Entries may be separated by commas or line breaks, and each entry keeps any scheme or
        // path it has.
        String[] APIDomainList = APIDomains.split(",|\n|\r|\r\n");
        long nowTime = comm.getUTCTimeStamp();
        // The region match runs only while the stored time reads as 0. Either this block or a
        // successful ping callback sets that time, so later calls go straight to pinging.
        if (AppData.init().getLong("DynamicDomainLastTime", 0) == 0) {
            // 如果存在动态域名数据，找出其中的匹配地区数据并设置动态域名，一次即可。
            Locale locale = Locale.getDefault();
            String country = locale.getCountry().toLowerCase();
            Log.e(TAG, String.format("---- NetWrokTools Log ---- 区域为：" + country));
            String r = String.format("-%s", country);
            String domains = "";
            for (String domain : APIDomainList) {
                if (domain.indexOf(r) != -1) {
                    domains += "," + domain;
                }
            }
            // Matches are joined with a leading comma, which substring(1) removes, and then split
            // again. Only the first match is used, cut down to its host by getDomain.
            if (domains.length() > 0) {
                domains = domains.substring(1);
                Log.e(TAG, String.format("---- NetWrokTools Log ---- 找到匹配的域名：" + domains));
                String[] matchedDomains = domains.split(",|\n|\r|\r\n");
                if (matchedDomains.length > 0) {
                    // This is applied before the ping thread starts, so the region host takes
                    // effect at once and may later be replaced by the ping result.
                    AppConfig.init().setAPIDomain(domainReplace(AppConfig.init().getAPIDomain(), getDomain(matchedDomains[0])));
                    AppData.init().set("DynamicDomainLastTime", nowTime);
                }
            }
        }
        // The callback runs on the ping thread. nowTime was taken when this call began, so the
        // stored time is that start time, not the time the result arrived.
        checkBestDomain(APIDomains.split(",|\n|\r|\r\n"), new CheckBestDomainListener() {
            @Override
            public void onCallback(NetWorkPing bestDomain) {
                // When no node was chosen, the current URL and the stored time stay as they are.
                if (bestDomain == null) {
                    return;
                }
                Log.e(TAG, String.format("---- NetWrokTools Log ---- 设置最优API节点：%s", bestDomain.domain));
                AppConfig.init().setAPIDomain(domainReplace(AppConfig.init().getAPIDomain(), bestDomain.domain));
                AppData.init().set("DynamicDomainLastTime", nowTime);
            }
        });
    }

    /**
     * 自动测速，找出速度最快的支付节点，并设置到系统的链接中
     */
    public static void setBestPayAPINode() {
        Log.e(TAG, String.format("---- NetWrokTools Log ---- " + "==============================="));
        Log.e(TAG, String.format("---- NetWrokTools Log ---- " + "自行检查最优支付节点"));
        String APIDomains = AppConfig.init().getPayAPIDomains();
        if ("".equals(APIDomains)) {
            return;
        }
        String[] APIDomainList = APIDomains.split(",|\n|\r|\r\n");
        long nowTime = comm.getUTCTimeStamp();
        // These are the same steps as for the API node, but they use the payment list, the payment
        // URL and a separate time key, so the two hosts are chosen independently.
        if (AppData.init().getLong("DynamicPayDomainLastTime", 0) == 0) {
            // 如果存在动态域名数据，找出其中的匹配地区数据并设置动态域名，一次即可。
            Locale locale = Locale.getDefault();
            String country = locale.getCountry().toLowerCase();
            Log.e(TAG, String.format("---- NetWrokTools Log ---- 区域为：" + country));
            String r = String.format("-%s", country);
            String domains = "";
            for (String domain : APIDomainList) {
                if (domain.indexOf(r) != -1) {
                    domains += "," + domain;
                }
            }
            if (domains.length() > 0) {
                domains = domains.substring(1);
                Log.e(TAG, String.format("---- NetWrokTools Log ---- 找到匹配的域名：" + domains));
                String[] matchedDomains = domains.split(",|\n|\r|\r\n");
                if (matchedDomains.length > 0) {
                    AppConfig.init().setPayAPIURL(domainReplace(AppConfig.init().getPayAPIURL(), getDomain(matchedDomains[0])));
                    AppData.init().set("DynamicPayDomainLastTime", nowTime);
                }
            }
        }
        checkBestDomain(APIDomains.split(",|\n|\r|\r\n"), new CheckBestDomainListener() {
            @Override
            public void onCallback(NetWorkPing bestDomain) {
                if (bestDomain == null) {
                    return;
                }
                Log.e(TAG, String.format("---- NetWrokTools Log ---- 设置最优支付节点：%s", bestDomain.domain));
                AppConfig.init().setPayAPIURL(domainReplace(AppConfig.init().getPayAPIURL(), bestDomain.domain));
                AppData.init().set("DynamicPayDomainLastTime", nowTime);
            }
        });
    }

    /**
     * 测试最快的节点
     *
     * @param nodes    节点
     * @param listener 回调监听（bestDomain：最快速度的节点域名）
     */
    public static void checkBestDomain(String[] nodes, CheckBestDomainListener listener) {
        // All pinging runs on a new thread, so this method returns at once. A non-null listener is
        // called from that thread with either the result or null.
        new Thread(() -> {
            try {
                List<NetWorkPing> avgSpeedDomains = new LinkedList<NetWorkPing>();
                for (String node : nodes) {
                    // Only the scheme is removed. Any path stays in the name that is passed to
                    // ping and later reported as the domain.
                    node = node.replace("http://", "").replace("https://", "");
                    // Each node gets one echo request with a 100-byte payload, and the nodes are
                    // tested one after another.
                    Process p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-s", "100", node});
                    InputStreamReader r = new InputStreamReader(p.getInputStream());
                    LineNumberReader returnData = new LineNumberReader(r);
                    Log.e(TAG, String.format("---- NetWrokTools Log ---- " + "----------------------------- %s ------------------------------------", node));
                    Log.e(TAG, String.format("---- NetWrokTools Log ---- "));
                    String line = "";
                    List<NetWorkPing> speedList = new LinkedList<NetWorkPing>();
                    try {
                        while ((line = returnData.readLine()) != null) {
                            // The node name is added in front only for logging. ProcessResult
                            // reads the fields after the first ": ", so the prefix does not change
                            // them.
                            line = String.format("%s %s", node, line);
                            Log.e(TAG, String.format("---- NetWrokTools Log ---- %s", line));
                            NetWorkPing netWorkPing = ProcessResult(line);
                            if (netWorkPing != null) {
                                netWorkPing.domain = node;
                                speedList.add(netWorkPing);
                            }
                        }
                    } finally {
                        // Ends the ping and closes its output, error and input streams, also when
                        // reading or parsing throws.
                        p.destroy();
                    }
                    // Averages the parsed reply times for this node: replies of 40 and 60 ms give
                    // 50. With "-c 1" there is normally a single reply, so the average is simply
                    // its time.
                    float speedSum = 0;
                    int i = 0;
                    Iterator<NetWorkPing> speedListItr = speedList.listIterator();
                    while (speedListItr.hasNext()) {
                        NetWorkPing ms = speedListItr.next();
                        if (ms == null) {
                            continue;
                        }
                        speedSum += ms.getTime();
                        i++;
                    }
                    // 计算平均时间速度
                    if (i > 0 && speedSum > 0 && speedList.size() > 0) {
                        // The first reply object already carries the node name, and after this
                        // line it also carries the average, so it stands for the whole node.
                        NetWorkPing netWorkPing = speedList.get(0);
                        netWorkPing.setAvg_time(speedSum / i);
                        avgSpeedDomains.add(netWorkPing);
                    }
                    Log.e(TAG, String.format("---- NetWrokTools Log ---- %s", ""));
                    Log.e(TAG, String.format("---- NetWrokTools Log ---- " + "------------------------- END %s END -------------------------------", node));
                }
                // 选出平均耗时最短的节点
                NetWorkPing bestDomain = null;
                // The starting bound is in ms, so a node averaging 60000 or more can never win.
                // Because the test is a strict <, the earlier node wins a tie.
                float minSpeedValue = 60000;
                Iterator<NetWorkPing> speedListItr = avgSpeedDomains.listIterator();
                while (speedListItr.hasNext()) {
                    NetWorkPing netWorkPing = speedListItr.next();
                    if (netWorkPing == null) {
                        continue;
                    }
                    // 设置最快的域名
                    float speed = netWorkPing.getAvg_time();
                    Log.e(TAG, String.format("---- NetWrokTools Log ---- %s 平均速度：%s", netWorkPing.domain, speed));
                    if (speed < minSpeedValue) {
                        bestDomain = netWorkPing;
                        minSpeedValue = speed;
                    }
                }
                // Reached when no node gave a reply that could be parsed, which includes an empty
                // node list.
                if (bestDomain == null) {
                    Log.e(TAG, String.format("---- NetWrokTools Log ---- " + "无最快速度的域名"));
                    if (listener != null) {
                        listener.onCallback(null);
                    }
                    return;
                }
                Log.e(TAG, String.format("---- NetWrokTools Log ---- " + "速度最快：%s", bestDomain.getDomain()));
                if (listener != null) {
                    listener.onCallback(bestDomain);
                }
            } catch (Exception e) {
                // Any exception, such as exec failing for one node, ends the whole run. The
                // remaining nodes are not tested and the listener receives null.
                Log.e(TAG, "---- NetWrokTools Log ---- " + "e=" + e.getMessage());
                if (listener != null) {
                    listener.onCallback(null);
                }
            }
        }).start();
    }

    /**
     * 最快速度域名检查监听
     */
    public interface CheckBestDomainListener {
        /**
         * Receives the fastest node with its average time set, or null when no node could be
         * chosen or the run failed.
         */
        void onCallback(NetWorkPing bestDomain);
    }

    /**
     * 检测信息处理
     */
    public static NetWorkPing ProcessResult(String data) {
        // Returns null for any line that lacks "icmp_seq", "ttl" or "time", which keeps header and
        // summary lines out.
        if ("".equals(data)) {
            return null;
        }
        String key = "icmp_seq";
        if (data.indexOf(key) == -1) {
            return null;
        }
        key = "ttl";
        if (data.indexOf(key) == -1) {
            return null;
        }
        key = "time";
        if (data.indexOf(key) == -1) {
            return null;
        }
        // For "node 64 bytes from h: icmp_seq=1 ttl=122 time=343.355 ms", the part after the first
        // ": " is "icmp_seq=1 ttl=122 time=343.355 ms". Removing " ms" leaves three key=value
        // pairs.
        String[] dataArr = data.split(": ");
        if (dataArr.length < 2) {
            return null;
        }
        String formatData = dataArr[1].replace(" ms", "");
        Map<String, Object> obj = stringToParams(formatData);
        // icmp_seq=1
        // ttl=122
        // time=343.355 ms
        NetWorkPing nw = new NetWorkPing();
        // The values are read from the map by MapUtil. The domain and the average are set later by
        // the caller.
        nw.setIcmp_seq(MapUtil.getInt(obj, "icmp_seq"));
        nw.setTtl(MapUtil.getInt(obj, "ttl"));
        nw.setTime(MapUtil.getFloat(obj, "time"));
        return nw;
    }

    /**
     * 转换参数
     */
    private static Map<String, Object> stringToParams(String input) {
        // Splits on single spaces. A token without "=" maps to "", a token with more than one "="
        // is skipped, and a repeated key keeps its last value.
        String[] arr = input.split(" ");
        Map<String, Object> obj = new LinkedHashMap<>();
        for (String a : arr) {
            String[] param = a.split("=");
            if (param.length == 1) {
                obj.put(param[0], "");
            }
            if (param.length == 2) {
                obj.put(param[0], param[1]);
            }
        }
        return obj;
    }

    /**
     * 获取域名
     */
    private static String getDomain(String url) {
        String domain = url.replace("https://", "").replace("http://", "");
        String domainArr[] = domain.split("/");
        if (domainArr.length > 0) {
            domain = domainArr[0];
        }
        return domain;
    }

    /**
     * 域名替换
     */
    private static String domainReplace(String url, String newDomain) {
        String oldDomain = getDomain(url);
        if (oldDomain.equals(newDomain)) {
            return url;
        }
        url = url.replace(oldDomain, newDomain);
        return url;
    }

}
