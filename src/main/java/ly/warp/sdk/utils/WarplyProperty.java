/*
 * Reads the SDK's settings, the app uuid, language and base URL, from the meta-data entries of the
 * app's own manifest, looking up each key through one shared helper that returns null when the
 * entry is absent or cannot be read.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the SDK's settings, the meta-data of the app's manifest.
 */
public class WarplyProperty {

    public static String getAppUuid(Context context) {
        return getMetaValue(context, "Uuid");
    }

    public static String getLanguage(Context context) {
        return getMetaValue(context, "Language");
    }

    public static String getBaseUrl(Context context) {
        return getMetaValue(context, "BaseURL");
    }

    /**
     * Returns the text of the meta-data entry, or null when the manifest has none.
     */
    static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.get is used instead of a typed getter because a meta-data value may be parsed
            // as a number or boolean rather than text, and String.valueOf turns any of these into
            // text.
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is logged and not rethrown, so the caller sees the same null as for a
            // missing key.
            WarpUtils.warn("Failed reading the SDK settings", e);
        }
        return null;
    }
}
