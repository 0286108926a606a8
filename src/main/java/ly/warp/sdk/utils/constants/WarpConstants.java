/*
 * Holds compile-time settings: a flag that turns the SDK's logging and stack traces on, and the
 * fixed latitude and longitude box the stores map camera is kept inside.
 */
package ly.warp.sdk.utils.constants;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class WarpConstants {

    /**
     * Turns the SDK's logging and stack traces on.
     */
    public static final boolean DEBUG = true;

    /**
     * The area the stores map keeps its camera in.
     */
    public static final LatLngBounds GREECE_BOUNDS = new LatLngBounds(new LatLng(34.8, 19.3), new LatLng(41.8, 29.7));
}
