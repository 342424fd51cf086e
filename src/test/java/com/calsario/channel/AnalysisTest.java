/*
 * Robolectric tests for the analytics path, each starting from a fresh host in setUp. They check
 * what init stores and how the key config closes keys, and how each log type is stored with its
 * key's delay, network rule and encrypted value. They check that due events are uploaded with the
 * extras and deleted while refused ones stay, and that uploads wait for a network and resume on a
 * connectivity broadcast. They also cover per-day counting, the network ranking and the cipher.
 * The helpers read back stored config, stored rows and what the stub server received.
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.norbelor.sdk.HolaAnalysis;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.StubServer;

/** HolaAnalysis: start, log, count, extras, and the rules the uploads rest on. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    private String stored(String key) {
        return ChannelSQL.quryKeyConfigData(app, key);
    }

    /**
     * Returns the first event with that key that the stub server took, or null when none arrived.
     */
    private Map<String, String> uploaded(String key) {
        for (Map<String, String> event : StubServer.EVENTS) {
            if (key.equals(event.get("key"))) {
                return event;
            }
        }
        return null;
    }

    private String value(String key) {
        // Stored values are encrypted, so this decrypts the value of the first row stored for the
        // key.
        return Php2EncryptOperate.deencryptByte(Host.events(app, key).get(0).getAsString("value"));
    }

    private void network(NetworkInfo info) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(info);
    }

    private static NetworkInfo net(int type, int subtype) {
        // Builds a connected NetworkInfo of the given type and subtype for the shadow connectivity
        // manager.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void initStoresSettingsAndAppliesKeyConfig() throws Exception {
        // A pending ad_shown row made before init, so the test can show that the key config
        // fetched by init removes it.
        ChannelSQL.insertEvent(app, 1L, "ad_shown", "", 60000L, 3, 9);
        // Set to true first, so the assertFalse below shows that init turns verbose logging off
        // when no debug file exists.
        Constants.sOpenLog = true;
        Host.init(app);
        assertFalse(Constants.sOpenLog);
        assertEquals("1001", stored("prodouctId"));
        assertEquals("gp", stored("channelId"));
        assertEquals("7", stored("version_code"));
        assertEquals("_CI", stored("checkin_key"));
        assertEquals("3", stored("sql_config_ver"));
        assertTrue(stored("sql_keys").contains("level_up"));
        // Set once the key config has been fetched; an unknown product leaves it unset, as the
        // next test checks.
        assertTrue(Util.parseLong(stored("configResquestTime")) > 0);
        assertTrue("a closed key's events are deleted", Host.events(app, "ad_shown").isEmpty());

        // Creating this file in external storage makes the next init turn verbose logging back on.
        new File(Environment.getExternalStorageDirectory(), "hola_analysis_debug").createNewFile();
        HolaAnalysis.init(app, "1000", "web");
        assertTrue(Constants.sOpenLog);
    }

    @Test
    public void unknownProductGetsNoKeyConfig() throws Exception {
        // The stub server knows no product 9999, so no key config comes back and nothing is
        // stored.
        ChannelS.getInstance().init(app, "9999", "web", 7);
        Host.run(1000);
        assertNull(stored("sql_keys"));
        assertNull(stored("configResquestTime"));
    }

    @Test
    public void logStoresEachTypeWithItsKeyConfig() throws Exception {
        Host.init(app);
        HolaAnalysis.log(app, "plain");
        HolaAnalysis.log(app, "text", "hello");
        HolaAnalysis.log(app, "map", Collections.singletonMap("a", "1"));
        HolaAnalysis.log(app, "list", Arrays.asList(Collections.singletonMap("a", "1"), Collections.singletonMap("b", "2")));
        HolaAnalysis.log(app, "big_asset", "x");
        HolaAnalysis.log(app, "ad_shown", "x");
        // An empty key stores nothing, which the last assertion checks.
        HolaAnalysis.log(app, "", "x");
        Host.run(1000);

        ContentValues plain = Host.events(app, "plain").get(0);
        // The stored event types are 3 for no value, 4 for text and 5 for a map or a list; count
        // rows use 6.
        assertEquals(3, (int) plain.getAsInteger("eventType"));
        assertEquals("", plain.getAsString("value"));
        assertEquals(Constants.DEFAULT_TIME, (long) plain.getAsLong("time"));
        assertEquals(Constants.DEFAULT_NET, (int) plain.getAsInteger("net"));
        // A key missing from the config uses DEFAULT_TIME, so its due time lies in the future.
        assertTrue(plain.getAsLong("shoudSendTime") > System.currentTimeMillis());
        assertEquals(4, (int) Host.events(app, "text").get(0).getAsInteger("eventType"));
        assertEquals("hello", value("text"));
        assertEquals(5, (int) Host.events(app, "map").get(0).getAsInteger("eventType"));
        // A single map is stored as a one-element JSON array, the same form a list takes.
        assertEquals("[{\"a\":\"1\"}]", value("map"));
        assertEquals("[{\"a\":\"1\"},{\"b\":\"2\"}]", value("list"));
        ContentValues big = Host.events(app, "big_asset").get(0);
        assertEquals("due at once, but not on 2G", 0L, (long) big.getAsLong("time"));
        assertEquals(4, (int) big.getAsInteger("net"));
        // ad_shown is closed by the config and an empty key is dropped, so neither leaves a row.
        assertTrue(Host.events(app, "ad_shown").isEmpty());
        assertTrue(Host.events(app, "").isEmpty());
    }

    @Test
    public void dueEventsAreUploadedWithExtrasAndDeleted() throws Exception {
        Host.init(app);
        HolaAnalysis.setExtra(app, Collections.singletonMap("AVID", "a"));
        HolaAnalysis.setExtra(app, Collections.singletonMap("lv", "3"));
        // Extras from separate calls add up instead of replacing each other.
        assertEquals(2, HolaAnalysis.getExtraMap().size());
        HolaAnalysis.log(app, "level_up", "5");
        Host.run(1000);

        Map<String, String> sent = uploaded("level_up");
        assertEquals("5", sent.get("value"));
        // The extras travel as one JSON object in the gid field of each uploaded event.
        JSONObject gid = new JSONObject(sent.get("gid"));
        assertEquals("a", gid.getString("AVID"));
        assertEquals("3", gid.getString("lv"));
        assertTrue(Host.events(app, "level_up").isEmpty());
        // The upload's answer carries the server clock, and the offset is stored from it; against
        // the local stub the offset stays within a minute.
        assertTrue(Math.abs(Util.parseLong(stored("sql_offset_time"))) < 60000);
    }

    @Test
    public void waitingEventsGoWithThePeriodicUploadOnceDue() throws Exception {
        Host.init(app);
        HolaAnalysis.log(app, "quest", "q1");
        // After 61 s of host time quest is still not due, so nothing has been sent.
        Host.run(61000);
        assertNull(uploaded("quest"));

        // A stored offset of 61000 ms moves the corrected clock ahead, and the next 61 s run then
        // finds quest due and uploads it.
        ChannelSQL.setFileData(app, "sql_offset_time", "61000");
        Host.run(61000);
        assertEquals("q1", uploaded("quest").get("value"));
        assertTrue(Host.events(app, "quest").isEmpty());
    }

    @Test
    public void refusedUploadKeepsItsEvents() throws Exception {
        Host.init(app);
        // A row whose value is not encrypted text makes the stub refuse the upload, and the row
        // must stay stored.
        ChannelSQL.insertEvent(app, 1L, "level_up", "not encrypted", 0L, 4, 9);
        Host.run(1000);
        assertEquals(1, Host.events(app, "level_up").size());
    }

    @Test
    public void uploadsWaitForNetworkAndResumeOnConnectivityChange() throws Exception {
        Host.init(app);
        // With no active network, level_up stays stored even though its config sends it at once.
        network(null);
        HolaAnalysis.log(app, "level_up", "6");
        HolaAnalysis.log(app, "big_asset", "x");
        Host.run(1000);
        assertEquals(1, Host.events(app, "level_up").size());

        network(net(ConnectivityManager.TYPE_WIFI, 0));
        // The connectivity broadcast makes the waiting events go out within the next 1000 ms of
        // host time.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(1000);
        assertEquals("6", uploaded("level_up").get("value"));
        assertEquals("x", uploaded("big_asset").get("value"));
    }

    @Test
    public void countAddsUpPerDay() throws Exception {
        Host.init(app);
        HolaAnalysis.count(app, "battle");
        HolaAnalysis.count(app, "battle");
        HolaAnalysis.count(app, "battle");
        HolaAnalysis.count(app, "");
        // Three counts on one day share one row whose value is the running total; the empty key
        // adds nothing.
        assertEquals(1, Host.events(app, "battle").size());
        ContentValues row = Host.events(app, "battle").get(0);
        assertEquals(6, (int) row.getAsInteger("eventType"));
        // The row is dated at local midnight, as given by Util.getDate.
        assertEquals(Util.getDate(), (long) row.getAsLong("date"));
        assertEquals("3", value("battle"));
        assertTrue(Host.events(app, "").isEmpty());
    }

    @Test
    public void networkIndex() {
        // The default network ranks 2 here, so it is a mobile network whose subtype is outside the
        // 3G and 4G lists.
        assertEquals(2, Util.getNetwork(app));
        network(net(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals(1, Util.getNetwork(app));
        network(net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
        assertEquals(3, Util.getNetwork(app));
        network(net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(4, Util.getNetwork(app));
        network(null);
        assertEquals(0, Util.getNetwork(app));
        assertFalse(Util.isNetworkAvailable(app));
    }

    @Test
    public void encryptionRoundTripAndBadInput() {
        String secret = Php2EncryptOperate.encryptStr("値 7");
        assertEquals("値 7", Php2EncryptOperate.deencryptByte(secret));
        assertNull(Php2EncryptOperate.deencryptByte("7"));
        assertNull(Php2EncryptOperate.deencryptByte(null));
        // "値" is 3 UTF-8 bytes and " 7" is 2, so the sealed value is 12 + 5 + 16 = 33 bytes, or 44
        // Base64 characters with no padding. Changing the character three from the end alters the
        // tag, so the tag check fails and null comes back.
        char last = secret.charAt(secret.length() - 3);
        String tampered = secret.substring(0, secret.length() - 3) + (last == 'A' ? 'B' : 'A') + secret.substring(secret.length() - 2);
        assertNull(Php2EncryptOperate.deencryptByte(tampered));
    }

    @Test
    public void debugModeLogsDecryptedText() {
        ChannelS sdk = ChannelS.getInstance();
        String secret = Php2EncryptOperate.encryptStr("lv 9");
        sdk.setDebug(false);
        // With debug off ChannelS decrypts without logging. With debug on it logs the plain text
        // under Channel_ChannelS, prefixed by "deencryptByte:".
        sdk.deencryptByte(secret);
        assertTrue(ShadowLog.getLogsForTag("Channel_ChannelS").isEmpty());
        sdk.setDebug(true);
        sdk.deencryptByte(secret);
        assertEquals("deencryptByte:lv 9", ShadowLog.getLogsForTag("Channel_ChannelS").get(0).msg);
    }
}
