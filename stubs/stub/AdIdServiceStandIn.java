/*
 * Stand-in for Google Play services' advertising-id service, which is not rebuilt here: a Binder
 * that answers the service's two calls, the advertising id and the limit-ad-tracking flag. The
 * example and the tests install it on Robolectric's device, as a device has Play services.
 */
package stub;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Shadows;

public class AdIdServiceStandIn extends Binder {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private final String mId;
    private final boolean mLimitAdTracking;

    public AdIdServiceStandIn(String id, boolean limitAdTracking) {
        mId = id;
        mLimitAdTracking = limitAdTracking;
    }

    /** Makes it the binder that binding the advertising-id service's intent gives. */
    public void install(Application app) {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), this);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION && code != FIRST_CALL_TRANSACTION + 1) {
            return super.onTransact(code, data, reply, flags);
        }
        // Unlike the real service, whose limit-ad-tracking call takes a boolean argument, nothing
        // after the interface token is read, so any argument sent is ignored.
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == FIRST_CALL_TRANSACTION) {
            reply.writeString(mId);
        } else {
            reply.writeInt(mLimitAdTracking ? 1 : 0);
        }
        return true;
    }
}
