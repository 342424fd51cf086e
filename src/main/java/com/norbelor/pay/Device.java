/*
 * Captures a snapshot of device, SIM, network, screen and locale details when constructed with a
 * Context, and renders it either as a dash-joined string or as a flat JSON object. All fields are
 * plain strings filled only by the constructor and never changed afterwards, so a Device reflects
 * the state at the moment it was built. HolaPay builds one for each payment report and sends its
 * toJson output as the device_info parameter.
 */
package com.norbelor.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.calsario.channel.Util;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class Device implements Serializable {

    /**
     * Fixed serialization id that Java checks when reading a Device back; changing it makes
     * previously serialized instances fail to load.
     */
    private static final long serialVersionUID = 6052268655231655894L;
    // Android Device Id
    private String mDeviceId;
    // IMEI
    private String mImei;
    // IMSI
    private String mImsi;
    // System OS version
    private String mSystemOsVersion;
    // Product model
    private String mProductModel;
    // Phone model
    private String mPhoneModel;
    // Network status
    private String mNetStatus;
    // LocalCountry
    private String mLocalCountry;
    // Screen resolution
    private String mResolution;
    // System language
    private String mLanguage;
    // TimeZone
    private String mTimeZone;

    private Device() {
    }

    public Device(Context context) {
        mDeviceId = Util.getAndroidId(context);

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Any throw here, such as a SecurityException when phone-state permission is missing,
        // skips the rest of the block, so the IMEI, IMSI or country from the failing call onward
        // stay null while construction goes on.
        try {
            mImei = telephonyManager.getDeviceId();
            mImsi = telephonyManager.getSubscriberId();
            mLocalCountry = telephonyManager.getSimCountryIso();
        } catch (Throwable e) {
        }

        // Release name and API level joined by a colon, e.g. "9:28".
        mSystemOsVersion = Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT;
        mProductModel = Build.MODEL;
        mPhoneModel = Build.BRAND;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivityManager
                .getActiveNetworkInfo();

        // With no active network the info is null, so the status stays null rather than holding a
        // type name such as WIFI.
        mNetStatus = activeNetInfo != null ? activeNetInfo.getTypeName() : null;

        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();

        mResolution = displayMetrics.widthPixels + "x"
                + displayMetrics.heightPixels;
        mLanguage = Locale.getDefault().getLanguage();
        final TimeZone timeZone = TimeZone.getDefault();
        // Short standard-time name plus zone id, e.g. "TimeZone CET Timezone id Europe/Berlin".
        mTimeZone = "TimeZone " + timeZone.getDisplayName(false, TimeZone.SHORT) + " Timezone id " + timeZone.getID();
    }

    @Override
    public String toString() {
        // Null fields print as the word null, which keeps all eleven slots in the same order.
        return new StringBuilder()
                .append(mDeviceId)
                .append("-")
                .append(mImei).append("-")
                .append(mImsi).append("-")
                .append(mSystemOsVersion).append("-")
                .append(mProductModel).append("-")
                .append(mPhoneModel).append("-")
                .append(mNetStatus).append("-")
                .append(mLocalCountry).append("-")
                .append(mResolution).append("-")
                .append(mLanguage).append("-")
                .append(mTimeZone).toString();
    }

    public String toJson() {
        // Key order is fixed, and a field that was never filled becomes a JSON null, e.g.
        // "imei":null, instead of being dropped or quoted.
        return new StringBuilder().append("{")
                .append("\"device_id\":").append(quote(mDeviceId))
                .append(",\"imei\":").append(quote(mImei))
                .append(",\"imsi\":").append(quote(mImsi))
                .append(",\"system_os\":").append(quote(mSystemOsVersion))
                .append(",\"product_model\":").append(quote(mProductModel))
                .append(",\"phone_model\":").append(quote(mPhoneModel))
                .append(",\"net_status\":").append(quote(mNetStatus))
                .append(",\"local_country\":").append(quote(mLocalCountry))
                .append(",\"resolution\":").append(quote(mResolution))
                .append(",\"language\":").append(quote(mLanguage))
                .append(",\"timezone\":").append(quote(mTimeZone))
                .append("}").toString();
    }

    /** A JSON string with quotes and escapes, or null for a missing field. */
    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }
}
