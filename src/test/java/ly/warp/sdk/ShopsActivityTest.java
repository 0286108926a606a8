/*
 * Opens the shops screen for a merchant uuid and checks what the map and dialogs show once the
 * stores request returns. Tests reach the map through the SupportMapFragment with id mv_shops.
 * They wait for markers, dialogs or toasts, because the stores arrive on a background thread and
 * are applied through the main looper. Other cases check that a reply arriving after destroy is
 * ignored and that a stopped backend leads to the error toast.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ly.warp.sdk.activities.ShopsActivity;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopsActivityTest extends SdkTestBase {

    /**
     * The screen reads its merchant from the merchant_uuid extra, and setup runs it through to
     * resumed.
     */
    private ShopsActivity openShops(String merchantUuid) {
        Intent intent = new Intent(app, ShopsActivity.class).putExtra("merchant_uuid", merchantUuid);
        return Robolectric.buildActivity(ShopsActivity.class, intent).setup().get();
    }

    private static GoogleMap map(ShopsActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mv_shops)).getMap();
    }

    @Test
    public void storesWithCoordinatesBecomePinsTaggedWithTheirStore() {
        ShopsActivity activity = openShops("m-pizza");
        GoogleMap map = map(activity);

        // This merchant has two stores but only one of them has a latitude, so exactly one pin is
        // expected.
        waitFor(() -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        assertEquals("Pizza Corner Kifisia", ((Merchant) marker.getTag()).getName());
        assertEquals(38.0737, marker.getPosition().latitude, 1e-9);
        assertTrue(marker.getOptions().getIcon() != null);
        // An anchor V of 1 places the bottom edge of the icon on the store's position.
        assertEquals(1f, marker.getOptions().getAnchorV(), 0f);

        ShopsActivity coffee = openShops("m-coffee");
        // A second screen gets its own map; two pins with distinct store names show one marker per
        // store.
        waitFor(() -> map(coffee).getMarkers().size() == 2);
        Set<String> names = new HashSet<>();
        for (Marker m : map(coffee).getMarkers()) names.add(((Merchant) m.getTag()).getName());
        assertEquals(2, names.size());
    }

    @Test
    public void storesArrivingAfterTheScreenIsDestroyedAreDropped() {
        Intent intent = new Intent(app, ShopsActivity.class).putExtra("merchant_uuid", "m-pizza");
        ActivityController<ShopsActivity> controller = Robolectric.buildActivity(ShopsActivity.class, intent).setup();
        GoogleMap map = map(controller.get());
        // Destroyed before the activity's own stores request has been handled.
        controller.pause().stop().destroy();

        Outcome<ArrayList<Merchant>> later = new Outcome<>();
        // A separate request for the same merchant is awaited, so the backend has been reached and
        // the looper has run before the map is checked.
        WarplyManager.getStores("m-pizza", later);
        later.await();
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void merchantWithoutStoresGetsTheNoShopsDialog() {
        openShops("m-bike");

        // The dialog appears only after an empty stores reply, so the test has to wait for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.lbl_no_shops), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backendDownShowsTheStoresError() {
        backend.stop();
        // Set to null so tearDown does not try to stop it again.
        backend = null;
        openShops("m-coffee");

        waitFor(() -> "STORES ERROR".equals(ShadowToast.getTextOfLatestToast()));
    }
}
