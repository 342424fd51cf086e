/*
 * Exercises the SDK's background work on a Robolectric device against StubServer: user id
 * registration, the install report for a promotion, check-in broadcasts, the advertising id and
 * trimming the event table at start. Each test begins from Host.start, and most then call
 * Host.init and advance the clock with Host.run so that scheduled work runs. Assertions read
 * config values stored through ChannelSQL, broadcasts that Robolectric recorded, and event values
 * that StubServer decrypted.
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.norbelor.sdk.HolaAnalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.AdIdServiceStandIn;
import stub.StubServer;

/** ChannelProvider's worker: user id, install report, broadcast, advertising id, housekeeping. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private Application app;
    private ChannelS sdk;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // Fetched after Host.start has reset sInstance, so it is not an instance left by an
        // earlier test.
        sdk = ChannelS.getInstance();
    }

    private String stored(String key) {
        return ChannelSQL.quryKeyConfigData(app, key);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Returns the decrypted value of the first uploaded event with this key, or null if the log
     * server took none.
     */
    private String uploadedValue(String key) {
        for (Map<String, String> event : StubServer.EVENTS) {
            if (key.equals(event.get("key"))) {
                return event.get("value");
            }
        }
        return null;
    }

    @Test
    public void userIdIsRegistered() throws Exception {
        // StubServer keeps USERS across tests, so a fresh Android id is needed for register to
        // hand out a new u-number with statusCode 200 instead of 201.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "new-" + System.nanoTime());
        Host.init(app);
        String id = HolaAnalysis.getUserId(app);
        assertTrue(id.startsWith("u"));
        assertEquals("1", stored("is_new_user"));
        Intent changed = broadcasts("com.norbelor.analysis.action.DEVICE_ID_CHANGE").get(0);
        assertEquals(id, changed.getStringExtra("com.norbelor.analysis.extra.DEVICE_ID"));
        assertEquals("success", uploadedValue("_UR"));
    }

    @Test
    public void refusedUserIdIsLoggedAndRetriedAnHourLater() throws Exception {
        // With no Android id, register refuses with statusCode 400. The _UR row keeps fail in
        // encrypted form, which is why it is decrypted here.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        Host.init(app);
        assertNull(stored("userId"));
        assertEquals("fail", Php2EncryptOperate.deencryptByte(Host.events(app, "_UR").get(0).getAsString("value")));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The test expects that, once the id is restored and an hour passes, a retry succeeds.
        Host.run(3600000);
        assertTrue(HolaAnalysis.getUserId(app).startsWith("u"));
    }

    @Test
    public void promotionSendsInstallReportAndClearingLogsD1() throws Exception {
        Host.init(app);
        // Marks the install as promotion spring with subchannel banner. Within 11 seconds the
        // install report must reach StubServer with that promotion_id, and is_send_install must be
        // stored as 1.
        sdk.setPromotion(app, true, "spring", "banner");
        assertTrue(sdk.isPromotionPackage(app));
        assertEquals("banner", sdk.getPromotionSubc(app));
        Host.run(11000);
        assertEquals("1", stored("is_send_install"));
        assertEquals("spring", StubServer.INSTALLS.get(0).get("promotion_id"));

        // Turning the promotion off is expected to upload a D1 event whose value is the promotion
        // id followed by an underscore.
        sdk.setPromotion(app, false, "spring", "banner");
        Host.run(1000);
        assertFalse(sdk.isPromotionPackage(app));
        assertEquals("spring_", uploadedValue("D1"));
    }

    @Test
    public void refusedInstallReportIsRetried() throws Exception {
        // Without Host.init, StubServer's install refuses the report, so nothing is marked sent.
        // Only after init and 31 more seconds must a retried report get through.
        sdk.setPromotion(app, true, "spring", "banner");
        Host.run(11000);
        assertNull("no product yet: refused", stored("is_send_install"));

        sdk.init(app, "1001", "gp", 7);
        Host.run(31000);
        assertEquals("1", stored("is_send_install"));
    }

    @Test
    public void referrerRules() {
        // With no referrer stored, the referrer is null and the sub click id falls back to unknow.
        assertFalse(ChannelS.isGpPromotion(app));
        assertNull(sdk.getReffer(app));
        assertEquals("unknow", sdk.getPromoteSubClickId(app));
        // Stored values may be URL-encoded, so %3D and %26 read back as = and &. A google-play
        // source with organic medium, or one with (not set) fields, is not a Google Play
        // promotion. A source such as fb is a promotion, and a bare utm_source=google-play is a
        // Google Play one.
        ChannelSQL.setFileData(app, "reffer", "utm_source%3Dgoogle-play%26utm_medium%3Dorganic");
        assertEquals("utm_source=google-play&utm_medium=organic", sdk.getReffer(app));
        assertFalse(ChannelS.isGpPromotion(app));
        ChannelSQL.setFileData(app, "reffer", "utm_source=(not+set)&utm_medium=(not set)");
        assertFalse(ChannelS.isGpPromotion(app));
        ChannelSQL.setFileData(app, "reffer", "utm_source=fb&utm_medium=organic");
        assertTrue(sdk.isPromotionPackage(app));
        ChannelSQL.setFileData(app, "reffer", "utm_source=google-play");
        assertTrue(ChannelS.isGpPromotion(app));
        // pid_c is URL-decoded too, so %2C reads back as a comma.
        ChannelSQL.setFileData(app, "pid_c", "c1%2Cc2");
        assertEquals("c1,c2", sdk.getPromoteSubClickId(app));
    }

    @Test
    public void checkinIsBroadcastOnlyWhileEnabled() throws Exception {
        Host.init(app);
        Host.run(5000);
        // Within five seconds exactly one check-in must have been uploaded, and no broadcast goes
        // out before setNeedSendBroadcast(true).
        assertEquals("first check-in sent", 1, StubServer.EVENTS.stream().filter(e -> "_CI".equals(e.get("key"))).count());
        assertTrue(broadcasts(Constants.SDK_BROADCAST_ACTION).isEmpty());

        sdk.setNeedSendBroadcast(app, true);
        // Resetting checkin_time to 0 lets another check-in happen in the next 61 seconds, and
        // that one must be broadcast with _CI as its extra.
        ChannelSQL.setFileData(app, "checkin_time", "0");
        Host.run(61000);
        assertEquals("_CI", broadcasts(Constants.SDK_BROADCAST_ACTION).get(0).getStringExtra(Constants.SDK_BROADCAST_KEY));

        sdk.setNeedSendBroadcast(app, false);
        ChannelSQL.setFileData(app, "checkin_time", "0");
        Host.run(61000);
        // Still one broadcast: a check-in after broadcasts are turned off must not add another.
        assertEquals(1, broadcasts(Constants.SDK_BROADCAST_ACTION).size());
    }

    private void waitForAdInfo() throws Exception {
        // Polls in 100 ms steps until optoutenabled is stored; it gives up after 100 rounds, about
        // ten seconds of device time, and leaves the asserts to fail.
        for (int i = 0; i < 100 && stored("optoutenabled") == null; i++) {
            Host.run(100);
        }
    }

    @Test
    public void advertisingIdIsReadFromPlayServices() throws Exception {
        // Binding the advertising-id intent now yields a binder that answers ad-1 with
        // limit-ad-tracking on, and the SDK must report that flag as 1.
        new AdIdServiceStandIn("ad-1", true).install(app);
        Host.init(app);
        waitForAdInfo();
        assertEquals("ad-1", sdk.getAdvertisingId(app));
        assertEquals(1, sdk.getOptOutEnabled(app));
    }

    @Test
    public void advertisingIdWithoutPlayServices() throws Exception {
        Host.init(app);
        waitForAdInfo();
        // With no service bound for the intent, the SDK must report -1.
        assertEquals(-1, sdk.getOptOutEnabled(app));
    }

    @Test
    public void startTrimsOldEventsAndResetsSendingOnes() throws Exception {
        // A config write comes first so that channelTable.db exists: opening it with flags 0 does
        // not create a missing file.
        ChannelSQL.setFileData(app, "x", "y");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("channelTable.db").getPath(), null, 0)) {
            db.beginTransaction();
            ContentValues row = new ContentValues();
            // 12000 rows, with event types cycling 3, 4, 5 and dates 1000 to 12999.
            for (int i = 0; i < 12000; i++) {
                row.put("eventType", 3 + i % 3);
                row.put("key", "old");
                row.put("date", 1000 + i);
                db.insert("EventTable", null, row);
            }
            // row still holds the last loop values. put replaces eventType, key and date, and the
            // sending row then also gains sendState 1.
            row.put("eventType", 6);
            row.put("key", "counter");
            row.put("date", 0);
            db.insert("EventTable", null, row);
            row.put("eventType", 4);
            row.put("key", "sending");
            row.put("sendState", 1);
            row.put("date", 99999);
            db.insert("EventTable", null, row);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        Host.run(100);
        // Of the 12002 rows, 3000 must go: the old rows dated 1000 to 3999. The type 6 counter row
        // survives though it is dated 0, and the sending row survives with sendState reset to 0.
        assertEquals(12002 - 3000, ChannelSQL.countRecord(app));
        assertEquals(1, Host.events(app, "counter").size());
        assertEquals(0, (int) Host.events(app, "sending").get(0).getAsInteger("sendState"));
        for (ContentValues old : Host.events(app, "old")) {
            assertTrue(old.getAsLong("date") >= 4000);
        }
    }
}
