/*
 * Stateless helpers that the SDK shares. They build content-provider URIs for ChannelProvider and
 * parse numbers leniently, falling back to 0. They read one key's rules from its key-config item:
 * whether it is open, its send delay and the worst network it may use. They also rank the current
 * network, give the day start and the server-clock offset used to date events, and produce the
 * JSON and line formats of uploads. Stored values come from ChannelSQL.
 */
package com.calsario.channel;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the SDK: provider URIs, number parsing, the key config, the network state and
 * the text formats sent to the servers.
 */
public class Util {

    /** The authority that the manifest declares for ChannelProvider. */
    static String getAuthority(Context context) {
        return context.getPackageName() + ".ChannelProvider";
    }

    static Uri getUri(Context context, String table) {
        return Uri.parse("content://" + getAuthority(context) + "/" + table);
    }

    /** @return 0 for null or text that isn't a number */
    static int parseInt(String text) {
        try {
            // trim lets " 42 " parse as 42. Null throws inside the try and gives 0, and so does
            // overflow such as "3000000000".
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** @return 0 for null or text that isn't a number */
    static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * @param json the "keys" object of the key config
     * @return each key with the text of its item; empty for null or bad text
     */
    static HashMap<String, String> parserToHashMap(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> it = obj.keys(); it.hasNext();) {
                String key = it.next();
                // getString keeps each key's item as text, so a nested object comes back as its
                // JSON string, which getOpen(String) can read later.
                map.put(key, obj.getString(key));
            }
        } catch (Exception e) {
            // A bad document returns the keys read before the error, or an empty map.
            if (Constants.sOpenLog) LogUtil.w("Channel_Util", "parserToHashMap: " + e);
        }
        return map;
    }

    /** A key without an item, or whose item has no "open", is open; "open":0 closes it. */
    static boolean getOpen(JSONObject item) {
        // For example, {"open":0} is closed, while {"open":2} and {} are open.
        return item == null || item.optInt(Constants.JSON_KEY_CONFIG_KEY_OPEN, 1) != 0;
    }

    static boolean getOpen(String item) {
        try {
            return getOpen(item == null ? null : new JSONObject(item));
        } catch (JSONException e) {
            // Item text that isn't JSON counts as open.
            return true;
        }
    }

    /** How long, in ms, the key's events may wait before they are sent; 0 sends at once. */
    static long getSendTime(JSONObject item) {
        // A missing item or a missing "time" field falls back to Constants.DEFAULT_TIME.
        return item == null ? Constants.DEFAULT_TIME
                : item.optLong(Constants.JSON_KEY_CONFIG_KEY_TIME, Constants.DEFAULT_TIME);
    }

    /** The worst NET_STATE value that the key's events may be sent on. */
    static int getNet(JSONObject item) {
        // A missing item or a missing "net" field falls back to Constants.DEFAULT_NET.
        return item == null ? Constants.DEFAULT_NET
                : item.optInt(Constants.JSON_KEY_CONFIG_KEY_NET, Constants.DEFAULT_NET);
    }

    static boolean isNetworkAvailable(Context context) {
        return getNetwork(context) != 0;
    }

    /**
     * @return the index into Constants.NET_STATE: 0 none, 1 wifi, 2 2G, 3 3G, 4 4G and later
     */
    static int getNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No manager, no active network and a network that is not connected all count as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Every connected type that is not mobile ranks as 1, not only wifi.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            return 3;
        case TelephonyManager.NETWORK_TYPE_LTE:
        case TelephonyManager.NETWORK_TYPE_IWLAN:
        case TelephonyManager.NETWORK_TYPE_NR:
            return 4;
        // Subtypes not listed above, including the 2G ones and unknown, rank as 2.
        default:
            return 2;
        }
    }

    /** The server clock's offset from this device's, in ms. */
    static long getCorrectionTime(Context context) {
        // A missing stored offset parses to 0, so the device clock is used unchanged.
        return parseLong(ChannelSQL.quryKeyConfigData(context, Constants.SQL_KEY_OFFSET_TIME));
    }

    /** The start of today, local time: the date of the day's counters. */
    static long getDate() {
        // Any moment of a day gives that day's local midnight, so all counts made on one day share
        // one date.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    static String getStringByMap(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    static String getStringByMaps(List<Map<String, String>> maps) {
        JSONArray array = new JSONArray();
        for (Map<String, String> map : maps) {
            array.put(new JSONObject(map));
        }
        return array.toString();
    }

    /** One event of an upload: its fields joined by Constants.DATA_SPLIT, ending the line. */
    static String getDataFormat(int eventNet, int type, long date, String key, String value,
            String gid) {
        String s = Constants.DATA_SPLIT;
        // A null value or gid becomes empty text, so each line always holds six fields: net, type,
        // date, key, value and gid, each followed by the separator except gid, which ends with a
        // newline.
        return eventNet + s + type + s + date + s + key + s + (value == null ? "" : value) + s
                + (gid == null ? "" : gid) + "\n";
    }

    /** @return the asset's text, or null when there is no such asset */
    static String loadFromAssetsFile(String name, Resources resources) {
        // try-with-resources closes the asset stream. Only an IOException, such as a missing
        // asset, gives null.
        try (InputStream in = resources.getAssets().open(name)) {
            return readText(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** @return the rest of the stream as UTF-8 text */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies 4096 bytes at a time until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static int getVersionCode(Context context) {
        try {
            // Any failure while looking up this package's info gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
