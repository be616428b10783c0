/*
 * Static helpers for the app label, version code, country codes and random ints. getCountryIso
 * tries the SIM, then a CDMA system property through getCdmaCountryCode, then the network, and
 * accepts only two-letter codes. getCountryZipCode and getCountryId take that ISO code and scan
 * the CoreCountryCodes string array. Each item there is split on a comma into a first field and an
 * ISO code.
 */
package vchat.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.kevin.core.utils.LogUtil;

import java.lang.reflect.Method;

import vchat.common.R;

public class StringUtil {
    /**
     * labelRes is 0 when the label is not a string resource, so getString throws and the method
     * returns null.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("PrivateApi")
    private static String getCdmaCountryCode() {
        String locale = "";
        try {
            Class<?> systemProperties = Class
                    .forName("android.os.SystemProperties");
            Method method_get = systemProperties.getMethod("get",
                    new Class[]{String.class});
            String networkOperator = (String) method_get.invoke(
                    systemProperties,
                    new Object[]{"ro.cdma.home.operator.numeric"});
            int mcc = 0;
            if (TextUtils.isEmpty(networkOperator) == false && networkOperator.length() > 2) {
                String mcc_str = networkOperator.substring(0, 3);
                mcc = Integer.parseInt(mcc_str);
            }
            switch (mcc) {
                default:
                    locale = "";
                    break;
                case 204:
                    locale = "NL";
                    break;
                case 232:
                    locale = "AT";
                    break;
                case 247:
                    locale = "LV";
                    break;
                case 255:
                    locale = "UA";
                    break;
                case 262:
                    locale = "DE";
                    break;
                case 283:
                    locale = "AM";
                    break;
                case 310:
                case 311:
                case 312:
                case 316:
                    locale = "US";
                    break;
                case 330:
                    locale = "PR";
                    break;
                case 414:
                    locale = "MM";
                    break;
                case 434:
                    locale = "UZ";
                    break;
                case 450:
                    locale = "KR";
                    break;
                case 455:
                    locale = "MO";
                    break;
                case 460:
                    locale = "CN";
                    break;
                case 619:
                    locale = "SL";
                    break;
                case 634:
                    locale = "SD";
                    break;

            }
            return locale;
        } catch (Exception e) {
            locale = "";
        }
        return locale;
    }

    /**
     * Returns the ISO code from getCountryIso, for example "IN". The array match found below only
     * appears in the debug log.
     */
    public static String getCountryId(Context context) {
        Context mcontext = context;
        String CountryID = getCountryIso(mcontext);
        String CountryZipCode = "";

        LogUtil.debug("getCountryZipCode", "CountryID--->>>" + CountryID);

        String[] rl = mcontext.getResources().getStringArray(R.array.CoreCountryCodes);
        for (int i = 0; i < rl.length; i++) {
            // Every array item must contain a comma, otherwise g[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] g = rl[i].split(",");
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }

        LogUtil.debug("getCountryZipCode", "CountryZipCode--->>>" + CountryZipCode);

        return CountryID;
    }


    /**
     * Returns the first field of the first item whose trimmed second field equals the ISO code, or
     * "" when no item matches. If the ISO code is "", only an item with a blank second field can
     * match.
     */
    public static String getCountryZipCode(Context context) {
        Context mcontext = context;
        String CountryID = getCountryIso(mcontext);
        String CountryZipCode = "";

        LogUtil.debug("getCountryZipCode", "CountryID--->>>" + CountryID);

        String[] rl = mcontext.getResources().getStringArray(R.array.CoreCountryCodes);
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }

        LogUtil.debug("getCountryZipCode", "CountryZipCode--->>>" + CountryZipCode);

        return CountryZipCode;
    }

    /**
     * Checks the SIM first, then the CDMA property, then the network, and uppercases the result,
     * so "us" becomes "US". Returns "" when there is no telephony service or no two-letter code is
     * found.
     */
    public static String getCountryIso(Context context) {
        String code = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {

            code = tm.getSimCountryIso();
            if (code != null && code.length() == 2) {
                LogUtil.debug("getCountryZipCode", "CountryID---SIMCountry>>>" + code.toUpperCase());
                return code.toUpperCase();
            }
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                code = getCdmaCountryCode();
                if (code != null) {
                    LogUtil.debug("getCountryZipCode", "CountryID---CDMACountry>>>" + code.toUpperCase());
                }
            }
            // A non-CDMA phone, or a CDMA lookup that gave "", falls through to the network
            // country.
            if (TextUtils.isEmpty(code)) {
                code = tm.getNetworkCountryIso();
                if (code != null) {
                    LogUtil.debug("getCountryZipCode", "CountryID---NetworkCountry>>>" + code.toUpperCase());
                }
            }
            if (code != null && code.length() == 2) {
                LogUtil.debug("getCountryZipCode", "CountryID--->>>" + code.toUpperCase());
                return code.toUpperCase();
            }
        }
        return "";
    }

    /**
     * Math.random is in [0,1), so a positive maxValue gives 0 to maxValue-1, and a maxValue of 0
     * gives 0.
     */
    public static int randomInt(int maxValue) {
        return (int) (Math.random() * maxValue + 0);
    }

    /**
     * Both ends are inclusive. For example, min 3 and max 5 give 3 plus a value in [0,3), which
     * truncates to 3, 4 or 5.
     */
    public static int randomInRange(int min, int max) {
        return (int) (min + Math.random() * (max - min + 1));
    }

    /**
     * Returns 0 if the package lookup fails. synchronized locks on the StringUtil class.
     */
    public static synchronized int getVersionCode(Context context) {
        int code = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

}
