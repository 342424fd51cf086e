/*
 * Builds and posts the SDK's requests to its servers. Every request starts from the shared fields
 * in params: product, channel, stored user id, version codes, package, Android id and advertising
 * id. Each method adds its own fields before handing the map to HttpClientUtils.post, so each one
 * returns the server's text or null. Only sendAccountLogin reads the answer itself, and it stores
 * the player ids.
 */
package com.calsario.channel;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The requests that ChannelProvider's worker thread sends to the SDK's servers.
 */
class HttpSender {

    private static final String TAG = Constants.TAG_PREFIX + "HttpSender";

    /** The fields that every request carries. */
    private static Map<String, String> params(Context context) {
        ChannelS channelS = ChannelS.getInstance();
        Map<String, String> p = new HashMap<String, String>();
        p.put("product_id", channelS.getProductId(context));
        p.put("channel_id", channelS.getChannelId(context));
        p.put("user_id", ChannelSQL.quryKeyConfigData(context, Constants.SQL_KEY_USER_ID));
        p.put("version_code", String.valueOf(channelS.getVersionCode(context)));
        p.put("sdk_version", String.valueOf(Constants.SDK_VERSION));
        p.put("package_name", context.getPackageName());
        p.put("android_id", Util.getAndroidId(context));
        p.put("advertising_id", channelS.getAdvertisingId(context));
        return p;
    }

    /** @return the key config: "config_ver" and "keys", each key's item with "open", "time", "net" */
    static String getConfig(Context context, String productId, String channelId) {
        // The product and channel passed in replace the ones params read from ChannelS.
        Map<String, String> p = params(context);
        p.put("product_id", productId);
        p.put("channel_id", channelId);
        return HttpClientUtils.post(URLConstants.URL_SDK_CONFIG, p);
    }

    /** @return {"success", "userId", "statusCode"} */
    static String getUserId(Context context) {
        return HttpClientUtils.post(URLConstants.GET_USER_ID_URL, params(context));
    }

    /**
     * @param data events made by Util.getDataFormat
     * @return {"content", "date"}: "ok" and the server's clock when the events are taken
     */
    static String sendData(Context context, String data) {
        Map<String, String> p = params(context);
        p.put("encryption_type", String.valueOf(Constants.ENCRYPTION_TYPE));
        p.put("data", data);
        return HttpClientUtils.post(URLConstants.LOG_URL, p);
    }

    /** Sends the install report; @return "ok" when it is taken */
    static String sendAppsflyer(Context context) {
        ChannelS channelS = ChannelS.getInstance();
        Map<String, String> p = params(context);
        p.put("referrer", channelS.getReffer(context));
        p.put("promotion_id", channelS.getPromotionId(context));
        p.put("subc_id", channelS.getPromotionSubc(context));
        p.put("click_id", channelS.getPromoteSubClickId(context));
        p.put("is_promotion", channelS.isPromotionPackage(context) ? "1" : "0");
        return HttpClientUtils.post(URLConstants.APPSFLYER_URL, p);
    }

    /**
     * Logs the account in; on success stores the player ids that the server gives.
     *
     * @param type "0" guest, "2" Facebook
     * @param gameKey the game's own player id
     */
    static boolean sendAccountLogin(Context context, String type, String account, String number,
            String openId, String openToken, String playerId, String gameKey) {
        Map<String, String> p = params(context);
        p.put("type", type);
        p.put("account", account);
        p.put("mobile", number);
        p.put("open_id", openId);
        p.put("open_token", openToken);
        p.put("player_id", playerId);
        p.put("game_key", gameKey);
        // A failed post returns null, and null or text that isn't JSON makes the JSONObject
        // constructor throw, which the catch turns into false.
        String result = HttpClientUtils.post(URLConstants.ACCOUNT_LOGIN_URL, p);
        if (Constants.sOpenLog) LogUtil.d(TAG, "sendAccountLogin result: " + result);
        try {
            JSONObject obj = new JSONObject(result);
            // Any code other than 0 is a refused login, and so is a missing code, which reads as
            // -1. Nothing is stored in either case.
            if (obj.optInt("code", -1) != 0) {
                return false;
            }
            // getString throws when a field is missing, so the method returns false. If only
            // gamePlayerId is missing, playerId has already been stored by then.
            ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_PLAYER_ID, obj.getString("playerId"));
            ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_GAME_PLAYER_ID,
                    obj.getString("gamePlayerId"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
