/*
 * Static helpers shared by the screens and the request code, with no state kept between calls.
 * They cover debug-only logging, values read through WarplyProperty.getMetaValue, the SHA-256
 * signature, the current language, edge-to-edge padding and custom fonts.
 */
package ly.warp.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ly.warp.sdk.utils.constants.WarpConstants;

public class WarpUtils {

    private static final String TAG = "WarplySDK";

    public static void log(String message) {
        // Logs only when WarpConstants.DEBUG is set; every SDK message uses the WarplySDK tag.
        if (WarpConstants.DEBUG) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String message, Exception e) {
        if (WarpConstants.DEBUG) {
            Log.w(TAG, message, e);
        }
    }

    public static String getApiKey(Context context) {
        return WarplyProperty.getMetaValue(context, "ApiKey");
    }

    public static String getWebId(Context context) {
        return WarplyProperty.getMetaValue(context, "WebId");
    }

    public static boolean isJWTEnabled(Context context) {
        // parseBoolean is true only for "true", in any case; a missing value gives false.
        return Boolean.parseBoolean(WarplyProperty.getMetaValue(context, "IsJWTEnabled"));
    }

    /**
     * The lower-case hex SHA-256 of the input, as the loyalty-signature header carries it.
     */
    public static String produceSignature(String input) {
        try {
            // The UTF-8 bytes are hashed, so the same text gives the same signature on every
            // device. A null input throws.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Two hex digits per byte, with a leading zero, so the 32 bytes give 64
                // characters. A negative byte prints in two-digit form, so -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            warn("SHA-256 is not available", e);
            // Returns an empty signature instead of throwing.
            return "";
        }
    }

    /**
     * The language of the app's current locale, for example "en".
     */
    public static String getApplicationLocale(Context context) {
        // Takes the first of the configuration's locales, the user's top choice. getLocales is
        // available from API level 24.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * Lets the activity draw behind the system bars, padding the header by the top inset and the
     * bottom view, when there is one, by the bottom inset.
     */
    public static void applyEdgeToEdge(Activity activity, View topView, View bottomView) {
        // The window stops fitting the system bars, so without the listener below the header would
        // sit under the status bar.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        // The original paddings are captured once, so repeated inset passes add to them instead of
        // growing. With 8 px top padding and a 24 px bar, the result is 32 every time, not 32 then
        // 56.
        final int topPadding = topView.getPaddingTop();
        final int bottomPadding = bottomView != null ? bottomView.getPaddingBottom() : 0;
        ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView(), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            topView.setPadding(topView.getPaddingLeft(), topPadding + bars.top, topView.getPaddingRight(), topView.getPaddingBottom());
            if (bottomView != null) {
                bottomView.setPadding(bottomView.getPaddingLeft(), bottomView.getPaddingTop(), bottomView.getPaddingRight(), bottomPadding + bars.bottom);
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }

    /**
     * Sets the typeface of the res/font resource on each view given.
     */
    public static void renderCustomFont(Context context, int fontResId, TextView... views) {
        // The typeface is loaded once and shared by every view. Null views are skipped, so callers
        // can pass lookups that found nothing.
        Typeface typeface = ResourcesCompat.getFont(context, fontResId);
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }
}
