package vchat.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * What the app reports about the device and its build.
 */
public class DeviceInfoUtil {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string is returned when the package cannot be found.
            return "";
        }
    }

    /** The version and channel together, as the log line after login shows them. */
    public static String h(Context context) {
        // The result looks like "<version>_official"; the version part is empty when it cannot be
        // read.
        return getVersionName(context) + "_" + ChannelUtil.getChannel(context);
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceVersion() {
        // This returns the device model, not an OS version.
        return Build.MODEL;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceCode(Context context) {
        // This is ANDROID_ID; a null value becomes "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** No IMEI is read (it needs a privileged permission); the device code stands in. */
    public static String getImei(Context context) {
        // The same value as getDeviceCode.
        return getDeviceCode(context);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Only 4-byte (IPv4), non-loopback addresses are taken, and the first one in
                    // the system's interface order wins. The result is "" when there is none or on
                    // any error.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no address
        }
        return "";
    }

    @SuppressLint("PackageManagerGetSignatures")
    public static Signature[] getSignatures(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package cannot be found.
            return null;
        }
    }
}
