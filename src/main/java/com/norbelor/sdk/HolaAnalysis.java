package com.norbelor.sdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calsario.channel.ChannelS;
import com.calsario.channel.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static facade over the ChannelS singleton. Extras set through it accumulate in one static map
 * shared by the whole process.
 */
public class HolaAnalysis {
    private static Map<String, String> sExtraMap = new HashMap<String, String>();
    /**
     *
     * 初始化
     *
     * @param context
     * @param productId
     * @param channelId
     *
     */
    public static void init(Context context, String productId, String channelId) {
        // Calls run in a fixed order: init, then the checkin key, the debug flag, and last the
        // config fetch.
        ChannelS.getInstance().init(context, productId, channelId, Util.getVersionCode(context));
        ChannelS.getInstance().setCheckinKey(context, "_CI");
        // Debug mode is on only if a file named hola_analysis_debug exists at the external storage
        // root. Its contents are never read, and the check happens once per init.
        File debugFile = new File(Environment.getExternalStorageDirectory() + "/hola_analysis_debug");
        boolean isDebug = debugFile.exists();
        if (isDebug) {
            Log.w("Channel_Warring", "发现hola_analysis_debug文件，转为debug模式！！！");
        }
        ChannelS.getInstance().setDebug(isDebug);
        ChannelS.getInstance().getConfig(context);
    }

    /**
     *
     * 通用日志统计
     *
     * @param context
     * @param key
     *
     */
    public static void log(Context context, String key) {
        ChannelS.getInstance().onEvent(context, key);
    }

    /**
     *
     * 通用日志统计
     *
     * @param context
     * @param key
     * @param value
     *
     */
    public static void log(Context context, String key, String value) {
        ChannelS.getInstance().onEvent(context, key, value);
    }

    /**
     *
     * 通用日志统计
     *
     * @param context
     * @param key
     * @param value
     *
     */
    public static void log(Context context, String key, Map<String, String> value) {
        ChannelS.getInstance().onEvent(context, key, value);
    }

    /**
     *
     * 通用日志统计
     *
     * @param context
     * @param key
     * @param value
     *
     */
    public static void log(Context context, String key,
                           List<Map<String, String>> value) {
        ChannelS.getInstance().onEvent(context, key, value);
    }

    /**
     *
     * 计数统计
     *
     * @param context
     * @param key
     *
     */
    public static void count(Context context, String key) {
        ChannelS.getInstance().onCountEvent(context, key);
    }

    /**
     * 获取自产id
     *
     * @param context
     * @return
     */
    public static String getUserId(Context context) {
        return ChannelS.getInstance().getUserId(context);
    }

    /**
     *
     * 通用扩展统计
     *
     * @param context
     * @param map
     *
     */
    public static void setExtra(Context context, Map<String, String> map) {
        // A key already present is replaced by the new value, and keys are never removed.
        // ChannelS always receives the whole accumulated map, not just this call's entries.
        sExtraMap.putAll(map);
        ChannelS.getInstance().setExtra(context, sExtraMap);
    }

    // 直接返回内部map，不做复制
    public static Map<String, String> getExtraMap() {
        return sExtraMap;
    }
}
