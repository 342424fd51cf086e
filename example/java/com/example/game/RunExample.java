package com.example.game;

import android.app.Application;

import com.calsario.channel.ChannelS;
import com.calsario.channel.ChannelSQL;
import com.calsario.channel.Host;
import com.norbelor.sdk.HolaAnalysis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.AdIdServiceStandIn;

/**
 * Runs the example game under Robolectric, the Android host here, against the stub servers:
 * mvn -B -ntp -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void play() throws Exception {
        Application app = Host.start();
        new AdIdServiceStandIn("38400000-8cf0-11bd-b23e-10b96e40000d", false).install(app);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Runs the host for 70000 ms so the work started in onCreate can finish before the
        // level-up call.
        Host.run(70000);
        game.onLevelUp(8);
        Host.run(1000);
        ChannelS sdk = ChannelS.getInstance();
        System.out.println("HolaAnalysis.getUserId -> '" + HolaAnalysis.getUserId(game) + "'");
        System.out.println("player ids -> " + ChannelSQL.quryKeyConfigData(app, "sql_key_account_player_id")
                + ", " + ChannelSQL.quryKeyConfigData(app, "sql_key_account_game_player_id"));
        System.out.println("ChannelS.getAdvertisingId -> " + sdk.getAdvertisingId(app));
        System.out.println("ChannelS.isPromotionPackage -> " + sdk.isPromotionPackage(app)
                + ", getPromotionId -> " + sdk.getPromotionId(app));
        // The first purchase carries a signature and the second has an empty one, so the output
        // shows the result for each case.
        System.out.println("HolaPay.logPayment -> " + game.onPurchase(
                "{\"orderId\":\"GPA.1234\",\"productId\":\"gems_100\",\"purchaseToken\":\"tok-1\"}", "c2lnbmF0dXJl"));
        System.out.println("HolaPay.logPayment without signature -> " + game.onPurchase("{\"productId\":\"gems_100\"}", ""));
    }
}
