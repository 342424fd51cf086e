/*
 * Fetches the advertising id and the limit-ad-tracking flag by binding to the Play services
 * advertising-id service and calling its binder directly with raw Parcels. getAdvertisingIdInfo
 * binds, then blocks on a latch until onServiceConnected hands over the binder. It makes two
 * transact calls through the private helper and unbinds on every path. AdInfo is the immutable
 * result.
 */
package com.calsario.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service. Call it off the
 * main thread: it waits for the service's binder.
 */
public class AdvertisingIdClient {

    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * The codes follow the order of the service interface: the first transaction returns the id
     * and the next one returns the tracking flag.
     */
    private static final int CALL_GET_ID = IBinder.FIRST_CALL_TRANSACTION;
    private static final int CALL_IS_LIMIT_AD_TRACKING = IBinder.FIRST_CALL_TRANSACTION + 1;

    public static final class AdInfo {
        private final String mId;
        private final boolean mLimitAdTracking;

        AdInfo(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }

    /** @throws Exception when the service can't be bound or gives no answer */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // The one-slot array lets the anonymous connection hand the binder back to this method,
        // and the latch makes the waiting thread see it once it is counted down.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION);
        intent.setPackage(Constants.GOOGLE_SERVICE_PACKAGENAME);
        // When bindService returns false nothing will ever connect, so the method fails at once
        // instead of waiting out the timeout.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services is not available");
        }
        try {
            // Waits at most 10 seconds. A timeout and a null binder both end here, and the outer
            // finally still unbinds.
            if (!connected.await(10, TimeUnit.SECONDS) || binder[0] == null) {
                throw new IOException("Google Play services did not answer");
            }
            Parcel id = transact(binder[0], CALL_GET_ID, false);
            // Only this call passes withFlag, so its request carries an extra int 1 after the
            // interface token.
            Parcel limit = transact(binder[0], CALL_IS_LIMIT_AD_TRACKING, true);
            try {
                return new AdInfo(id.readString(), limit.readInt() != 0);
            } finally {
                id.recycle();
                limit.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Returns the reply Parcel without recycling it, so the caller owns it and must recycle it. On
     * any failure the reply is recycled here, and the request Parcel is always recycled.
     */
    private static Parcel transact(IBinder binder, int code, boolean withFlag) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (withFlag) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // readException rethrows an exception that the service wrote into the reply, so a
            // failed call never hands back a reply to read.
            reply.readException();
            return reply;
        } catch (Exception e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
