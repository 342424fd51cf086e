/*
 * Static entry points for guest and Facebook sign-in: each one writes a debug log line and then
 * hands its arguments unchanged to the shared ChannelS instance, which performs the login itself.
 */
package com.norbelor.account;

import android.content.Context;

import com.calsario.channel.ChannelS;
import com.calsario.channel.LogUtil;

public class HolaLogin {
    private static final String TAG = "Channel_HolaLogin";

    /**
     * 游客帐号登录.
     * @param context
     * @param playerId
     */
    public static void guestLogin(Context context, String playerId) {
        LogUtil.d(TAG, "===> guestLogin playerId:" + playerId);
        ChannelS.getInstance().guestLogin(context, playerId);
    }

    /**
     * Facebook帐号登录.
     * @param context
     * @param playerId
     * @param openId
     * @param openToken
     */
    public static void facebookLogin(Context context, String playerId, String openId, String openToken) {
        // The token is left out of the log line; only the player id and open id are printed.
        LogUtil.d(TAG, "===> facebookLogin playerId:" + playerId + ",openId:" + openId);
        ChannelS.getInstance().facebookLogin(context, playerId, openId, openToken);
    }
}
