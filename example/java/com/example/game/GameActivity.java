/*
 * A sample game screen that drives the SDK when it is created: it starts HolaAnalysis with a
 * product id and a channel id, then records a text event, a map event, a daily counter and an
 * extra. It prints the user id known at that moment and logs the player in as a guest. RunExample
 * calls onLevelUp and onPurchase later to send one more event and a payment report.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.norbelor.account.HolaLogin;
import com.norbelor.pay.HolaPay;
import com.norbelor.sdk.HolaAnalysis;

import java.util.Collections;

/** The game's side: it starts the SDK, then logs, counts, sets extras and logs its player in. */
public class GameActivity extends Activity {

    static final String PLAYER = "hero-42";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HolaAnalysis.init(this, "1001", "gp");
        HolaAnalysis.log(this, "level_up", "7");
        HolaAnalysis.log(this, "shop_open", Collections.singletonMap("tab", "gems"));
        HolaAnalysis.count(this, "battle");
        HolaAnalysis.setExtra(this, Collections.singletonMap("AVID", "campaign-9"));
        System.out.println("HolaAnalysis.getUserId -> '" + HolaAnalysis.getUserId(this) + "' (asked for)");
        HolaLogin.guestLogin(this, PLAYER);
    }

    /** Called when the player reaches a level: the key config sends "level_up" at once. */
    void onLevelUp(int level) {
        HolaAnalysis.log(this, "level_up", String.valueOf(level));
    }

    /** Called when the store has completed a purchase (a network call: not on the main thread on a device). */
    boolean onPurchase(String originalJson, String signature) {
        return HolaPay.logPayment(this, PLAYER, originalJson, signature);
    }
}
