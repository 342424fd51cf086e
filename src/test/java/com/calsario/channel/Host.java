/*
 * Sets up the Robolectric device that each test starts from, starts the SDK on it, reads the SDK's
 * event rows back and moves the device clock forward. start has to come before init, because start
 * clears what StubServer captured and resets the SDK singleton; run is how queued and scheduled
 * work gets to execute, and init uses it to give the SDK one second after starting.
 */
package com.calsario.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Settings;

import com.norbelor.sdk.HolaAnalysis;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stub.StubServer;

/** The Android host's side for the tests and the example: a device, its clock and the servers. */
public final class Host {

    /**
     * A freshly installed app on a device with an Android id and version code 7, the stub servers
     * up; the SDK's process state (its singleton, the extras) new, as in a new process.
     */
    public static Application start() throws Exception {
        StubServer.start();
        StubServer.acceptPayments(false);
        StubServer.EVENTS.clear();
        StubServer.INSTALLS.clear();
        StubServer.PAYMENTS.clear();
        // Clears ChannelS's private static sInstance by reflection, so static state left by an
        // earlier test in the same JVM does not carry into this one.
        Field instance = ChannelS.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        HolaAnalysis.getExtraMap().clear();
        Constants.sOpenLog = false;
        Application app = RuntimeEnvironment.getApplication();
        // Every test sees this Android id unless it writes its own; ProviderTest writes a fresh
        // one or null to get a new or a refused user.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        return app;
    }

    /** The game starts the SDK; a second passes. */
    public static void init(Application app) throws InterruptedException {
        HolaAnalysis.init(app, "1000", "web");
        run(1000);
    }

    /** The EventTable rows of a key, read through the provider. */
    public static List<ContentValues> events(Context context, String key) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Util.getUri(context, "EventTable"), null,
                "key=?", new String[] { key }, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** Lets ms of the device's time pass in 20 steps: each looper runs what falls due. */
    public static void run(long ms) throws InterruptedException {
        // Time moves in 20 equal slices, and every looper is idled after each one, so a task that
        // falls due partway through runs close to its time. The division truncates, so run(1010)
        // advances only 1000 ms. The 5 ms real sleep lets other threads run between slices.
        for (int i = 0; i < 20; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms / 20));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Thread.sleep(5);
        }
    }
}
