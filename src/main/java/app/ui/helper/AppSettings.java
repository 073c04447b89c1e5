/*
 * Stores app settings in SharedPreferences, reads the package version and the device's ANDROID_ID,
 * and builds a session key from a stored token and that id. getPreference and setPreference open a
 * preferences file named after the setting key itself, so each key lives in its own file. Both
 * methods pick the typed getter or putter from the runtime type of the default or value. Version
 * and device lookups catch any exception, log its message through CommonUtils.logError and return
 * 0 or null.
 */
package app.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Date;
import java.util.Locale;

import app.util.CommonUtils;

public class AppSettings
{
    public static String getSessionKey(Activity activity)
    {
        // If no token is stored, %s formats the null as "null", so the key reads "null|" followed
        // by the device id.
        String token = (String)AppSettings.getPreference(activity, AppSettings.TOKEN, null);
        String device = AppSettings.getDeviceId(activity);
        return String.format("%1$s|%2$s", token, device);
    }

    public static int getVersionCode(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // From API 28 the long version code is cast to int, which keeps only its low 32 bits;
            // older releases read the int field directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                long version = packageInfo.getLongVersionCode();
                return (int)version;
            }
            else
            {
                return packageInfo.versionCode;
            }
        }
        catch (Exception ex)
        {
            CommonUtils.logError(ex.getLocalizedMessage(), true, true, null);
            return 0;
        }
    }

    public static String getVersionName(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (Exception ex)
        {
            CommonUtils.logError(ex.getLocalizedMessage(), true, true, null);
            return null;
        }
    }

    public static String getVersionString(Context context)
    {
        try
        {
            // Both helpers already catch their own failures, so a failed lookup shows up in the
            // text as "null" or build 0, for example "null (build 0)", rather than reaching this
            // catch.
            String name = getVersionName(context);
            int code = getVersionCode(context);
            return String.format("%1$s (build %2$s)", name, code);
        }
        catch (Exception ex)
        {
            CommonUtils.logError(ex.getLocalizedMessage(), true, true, null);
            return null;
        }
    }

/*
*** Storage management
*/

    public final static String TOKEN = "nl.funico.fingerprintreader.usersettings.token";
    public final static String TOKEN_CHECKED = "nl.funico.fingerprintreader.usersettings.token_checked";
    public final static String EMAIL = "nl.funico.fingerprintreader.usersettings.email";

    /**
     * The typed getter is chosen by the class of defaultValue: String, Integer or Boolean.
     * Anything else, including a null default such as getPreference(a, EMAIL, null), reads as a
     * String. The file name must match the one setPreference used for the same key.
     */
    public static <T> T getPreference(Activity activity, String setting, T defaultValue)
    {
        Object result = null;
        SharedPreferences preferences = activity.getSharedPreferences(setting, Context.MODE_PRIVATE);
        if (defaultValue instanceof String) result = preferences.getString(setting, (String)defaultValue);
        else if (defaultValue instanceof Integer) result = preferences.getInt(setting, (Integer)defaultValue);
        else if (defaultValue instanceof Boolean) result = preferences.getBoolean(setting, (Boolean)defaultValue);
        else result = preferences.getString(setting, (String)defaultValue);
        // A null result falls back to defaultValue. The cast to T is unchecked, so a type mismatch
        // only fails where the caller uses the value.
        return (result == null) ? defaultValue : (T)result;
    }

    public static <T> void setPreference(Activity activity, String setting, T value)
    {
        SharedPreferences preferences = activity.getSharedPreferences(setting, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null value removes the key, so the next getPreference call returns its default. Types
        // other than String, Integer and Boolean are saved as their toString text.
        if (value == null) editor.remove(setting);
        else
        {
            if (value instanceof String) editor.putString(setting, (String)value);
            else if (value instanceof Integer) editor.putInt(setting, (Integer)value);
            else if (value instanceof Boolean) editor.putBoolean(setting, (Boolean)value);
            else editor.putString(setting, value.toString());
        }
        // commit writes synchronously before returning; its boolean result is not used here.
        editor.commit();
    }

    public static String getDeviceId(Context context)
    {
        try
        {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception ex)
        {
            CommonUtils.logError(ex.getLocalizedMessage(), true, true, null);
            return null;
        }
    }

    public static String getLanguage2()
    {
        // Returns the default locale's language code, for example "nl" for a Dutch locale.
        return Locale.getDefault().getLanguage();
    }

    public static String getEmail(Activity activity)
    {
        return (String)AppSettings.getPreference(activity, AppSettings.EMAIL, null);
    }

    public static void setEmail(Activity activity, String value)
    {
        AppSettings.setPreference(activity, AppSettings.EMAIL, value);
    }

    public static void setTokenChecked(Activity activity, Date datetime)
    {
        // The date is stored as text formatted by CommonUtils.formatDate with its flag set to
        // true.
        String value = CommonUtils.formatDate(datetime, true);
        AppSettings.setPreference(activity, AppSettings.TOKEN_CHECKED, value);
    }
}
