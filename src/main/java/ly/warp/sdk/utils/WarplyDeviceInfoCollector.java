/*
 * Gives the SDK a device id that persists across launches: it is generated once as a random UUID
 * and stored in the app's private preferences, and every later call reads back that same value.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Collects the device facts the SDK's requests carry.
 */
public class WarplyDeviceInfoCollector {

    private static final String PREFS = "warply_device";
    private static final String KEY_DEVICE_ID = "unique_device_id";

    private final Context mContext;

    public WarplyDeviceInfoCollector(Context context) {
        mContext = context;
    }

    /**
     * An id made at the first call and kept for as long as the app stays installed.
     */
    public String getUniqueDeviceId() {
        // The lock is on the class rather than the instance, so two collectors called at once on a
        // fresh install cannot both find no id and store different UUIDs.
        synchronized (WarplyDeviceInfoCollector.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // apply() writes to disk in the background, but the preferences object in memory
                // already holds the id, so the next call in this process reads it back.
                prefs.edit().putString(KEY_DEVICE_ID, id).apply();
            }
            return id;
        }
    }
}
