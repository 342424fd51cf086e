/*
 * Reports a completed in-app purchase to the payment server and tells the caller whether the
 * server accepted it. The main logPayment gathers player, app, promotion and device details, adds
 * the purchase JSON and signature, posts them as parameters, and reads a result code from the
 * reply, while the older overload logs a warning and forwards. Extra data stored through
 * HolaAnalysis.setExtra feeds the avid field.
 */
package com.norbelor.pay;

import android.content.Context;
import android.text.TextUtils;

import com.norbelor.sdk.HolaAnalysis;
import com.calsario.channel.ChannelS;
import com.calsario.channel.ChannelSQL;
import com.calsario.channel.Constants;
import com.calsario.channel.HttpClientUtils;
import com.calsario.channel.LogUtil;
import com.calsario.channel.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HolaPay {
    private static final String TAG = "Channel_Pay";

    /**
     *
     * 上传支付数据
     *
     * @param context
     * @param gameId
     * @param playerId
     * @param iabPurchaseOriginalJson  支付过程中，返回的json字符串
     * @param iabPurchaseSignature     支付过程中，返回的signature
     * @return 返回true，代表上传成功，返回false，代表上传失败
     *
     */
    public static boolean logPayment(Context context, String playerId,
            String gameId, String iabPurchaseOriginalJson,
            String iabPurchaseSignature) {
        LogUtil.w(
                TAG,
                "Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
        // Forwards the context, player id, purchase JSON and signature; the result is whatever the
        // main overload returns.
        return logPayment(context, playerId,
                iabPurchaseOriginalJson,
                iabPurchaseSignature);
    }
    /**
    *
    * 上传支付数据
    *
    * @param context
    * @param playerId
    * @param iabPurchaseOriginalJson  支付过程中，返回的json字符串
    * @param iabPurchaseSignature     支付过程中，返回的signature
    * @return 返回true，代表上传成功，返回false，代表上传失败
    *
    */
    public static boolean logPayment(Context context, String playerId,
                                     String iabPurchaseOriginalJson,
                                     String iabPurchaseSignature){
        // The capacity matches the fourteen parameters put below.
        Map<String, String> params = new HashMap<String, String>(14);
        ChannelS channelS = ChannelS.getInstance();
        params.put("cp_player_id", playerId);
        params.put("device_info", new Device(context).toJson());
        params.put("product_version", String.valueOf(channelS.getVersionCode(context)));
        params.put("package_name", context.getPackageName());
        // device_id carries the ChannelS user id, while the Android id goes separately under
        // androidid.
        params.put("device_id", channelS.getUserId(context));
        params.put("subc_id", channelS.getPromotionSubc(context));
        params.put("promotion_id", channelS.getPromotionId(context));
        // Sent as an empty string until an AVID key has been stored through HolaAnalysis.setExtra.
        params.put("avid", HolaAnalysis.getExtraMap().containsKey("AVID")
                ? HolaAnalysis.getExtraMap().get("AVID") : "");
        params.put("user_id", ChannelSQL.quryKeyConfigData(context, "sql_key_account_player_id"));
        params.put("game_player_id", ChannelSQL.quryKeyConfigData(context, "sql_key_account_game_player_id"));
        params.put("product_id", channelS.getProductId(context));
        params.put("signature", iabPurchaseSignature);
        params.put("original",iabPurchaseOriginalJson);
        params.put("androidid", Util.getAndroidId(context));

        String result = HttpClientUtils.post("https://pay-server.example/pay/ggdirectpay", params);
        
        if (Constants.sOpenLog) {
            LogUtil.d(TAG,
                    "Response of payment logging: " + result);
        }
        // Success needs a non-empty body that parses as JSON with code exactly 0: {"code":0} gives
        // true, {"code":1} gives false, and a body with no code field gets the default -1 and so
        // false; a null, empty or unparsable reply also gives false.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                return json.optInt("code", -1) == 0;
            } catch (JSONException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
