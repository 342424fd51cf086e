/*
 * Checks login and payment reporting against the stub servers. Each test starts from Host.start
 * and Host.init, then drives HolaLogin or HolaPay and lets device time pass with Host.run. It then
 * inspects the config values the SDK stored and what StubServer captured in EVENTS and PAYMENTS.
 * loginEvents reduces each GIB event to a string such as guest=1, so a whole run can be checked
 * with one assert.
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.norbelor.account.HolaLogin;
import com.norbelor.pay.Device;
import com.norbelor.pay.HolaPay;
import com.norbelor.sdk.HolaAnalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** HolaLogin and HolaPay, and the device info sent with a payment. */
@RunWith(RobolectricTestRunner.class)
public class LoginPayTest {

    /**
     * Passes StubServer's pay checks: it is a JSON object with a non-empty productId and a
     * purchaseToken.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseToken\":\"t1\"}";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Host.init(app);
    }

    private String stored(String key) {
        return ChannelSQL.quryKeyConfigData(app, key);
    }

    /** The M and S of each "GIB" event uploaded. */
    private List<String> loginEvents() throws Exception {
        List<String> found = new ArrayList<>();
        for (Map<String, String> event : StubServer.EVENTS) {
            if ("GIB".equals(event.get("key"))) {
                // The event value is a JSON array, and only its first object is read.
                JSONObject map = new JSONArray(event.get("value")).getJSONObject(0);
                found.add(map.getString("M") + "=" + map.getString("S"));
            }
        }
        return found;
    }

    @Test
    public void guestLoginStoresPlayerIds() throws Exception {
        HolaLogin.guestLogin(app, "hero");
        Host.run(1000);
        String player = stored("sql_key_account_player_id");
        // StubServer's login names players p1, p2 and so on, in order of first login. It builds
        // the game player id from the product_id it receives, a dash and the player id, so the SDK
        // is expected to send 1001 here.
        assertTrue(player.startsWith("p"));
        assertEquals("1001-" + player, stored("sql_key_account_game_player_id"));
        assertEquals("[guest=1]", loginEvents().toString());
    }

    @Test
    public void facebookLoginIsRetriedUntilItHasItsToken() throws Exception {
        // An empty open token makes StubServer refuse the type 2 login, so no player id is stored.
        // The test expects the SDK to try again within the next 62 seconds, which gives a second
        // facebook=0.
        HolaLogin.facebookLogin(app, "hero", "fb-1", "");
        Host.run(1000);
        assertNull(stored("sql_key_account_player_id"));
        Host.run(61000);
        Host.run(1000);
        assertEquals("[facebook=0, facebook=0]", loginEvents().toString());

        HolaLogin.facebookLogin(app, "hero", "fb-1", "token");
        Host.run(1000);
        assertTrue(stored("sql_key_account_player_id").startsWith("p"));
        assertEquals("[facebook=0, facebook=0, facebook=1]", loginEvents().toString());
    }

    @Test
    public void paymentIsReportedAndCheckedByTheServer() throws Exception {
        HolaLogin.guestLogin(app, "hero");
        Host.run(1000);
        // Refused because StubServer answers unpaid until acceptPayments(true); the same purchase
        // then succeeds.
        assertFalse("unpaid", HolaPay.logPayment(app, "hero", PURCHASE, "c2ln"));
        StubServer.acceptPayments(true);
        assertTrue(HolaPay.logPayment(app, "hero", PURCHASE, "c2ln"));
        Map<String, String> sent = StubServer.PAYMENTS.get(0);
        // Exactly fourteen form fields must reach the pay server, so adding or dropping a field
        // breaks this assert.
        assertEquals(14, sent.size());
        assertEquals(new Device(app).toJson(), sent.get("device_info"));
        assertEquals(stored("sql_key_account_game_player_id"), sent.get("game_player_id"));
        assertEquals(HolaAnalysis.getUserId(app), sent.get("device_id"));

        // An empty signature gets code 101. An original without a purchaseToken fails the TOKEN
        // pattern and gets code 102. The overload with an order id succeeds when its original is
        // well formed.
        assertFalse("no signature", HolaPay.logPayment(app, "hero", PURCHASE, ""));
        assertFalse("not a purchase", HolaPay.logPayment(app, "hero", "game-1", "{\"productId\":\"gems\"}", "c2ln"));
        assertTrue(HolaPay.logPayment(app, "hero", "game-1", PURCHASE, "c2ln"));
    }

    @Test
    public void deviceInfoHasItsElevenFields() throws Exception {
        Device device = new Device(app);
        String text = device.toString();
        // The Android id comes from Host.start; the fields are joined with dashes, and the last
        // one is the default time zone.
        assertTrue(text.startsWith("a1b2c3d4e5f60718-"));
        assertTrue(text.contains("-" + Build.MODEL + "-" + Build.BRAND + "-"));
        assertTrue(text.endsWith("Timezone id " + TimeZone.getDefault().getID()));
        JSONObject json = new JSONObject(device.toJson());
        int w = app.getResources().getDisplayMetrics().widthPixels;
        assertTrue(json.getString("resolution").startsWith(w + "x"));
        assertEquals(Build.MODEL, json.getString("product_model"));
        // The JSON form must hold exactly eleven keys.
        assertEquals(11, json.length());
    }
}
