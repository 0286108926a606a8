/*
 * Covers the couponset screens and the campaign web page. A category screen is opened only after
 * login and after the user and categorized couponsets have been fetched, so the screen finds its
 * data already stored; it is then checked for its grid, its header and the couponset a card opens.
 * The single couponset screen is fed a couponset built from JSON, and the web screen the URL it
 * should load.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ly.warp.sdk.activities.CouponsetsActivity;
import ly.warp.sdk.activities.SingleCouponsetActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.User;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CouponsetScreensTest extends SdkTestBase {

    /**
     * The order matters: login, then the user, then the couponsets, each awaited, and only then
     * the activity that reads them.
     */
    private CouponsetsActivity openCategory(String category, String subcategory) {
        login(DEMO_USER);
        new Outcome<User>() {{ WarplyManager.getUser(this); await(); }};
        // Both filters are passed as null, asking for every couponset.
        new Outcome<LinkedHashMap<String, ArrayList<Couponset>>>() {{ WarplyManager.getCouponsets(null, null, this); await(); }};
        // The subcategory extra is added only when given, so a category alone tests the unfiltered
        // case.
        Intent intent = new Intent(app, CouponsetsActivity.class).putExtra("category", category);
        if (subcategory != null) intent.putExtra("subcategory", subcategory);
        return Robolectric.buildActivity(CouponsetsActivity.class, intent).setup().get();
    }

    /**
     * Food holds six couponsets shown in a two-column grid; the card at position 1 is cs-pizza,
     * passed on as a Parcelable under "offer_item".
     */
    @Test
    public void categoryShowsItsCouponsetsInTwoColumnsAndACardOpensOne() {
        CouponsetsActivity activity = openCategory("Food", null);
        RecyclerView grid = activity.findViewById(R.id.rv_couponsets);

        assertEquals("Food", text(activity, R.id.tv_header_title));
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(6, grid.getAdapter().getItemCount());
        layout(grid);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = nextStartedActivity();
        assertEquals(SingleCouponsetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cs-pizza", ((Couponset) next.getParcelableExtra("offer_item")).getUuid());
    }

    /**
     * With subcategory Pizza the header shows the subcategory instead of the category, and only
     * its three couponsets remain.
     */
    @Test
    public void subcategoryNarrowsTheCategory() {
        CouponsetsActivity activity = openCategory("Food", "Pizza");
        RecyclerView grid = activity.findViewById(R.id.rv_couponsets);

        assertEquals("Pizza", text(activity, R.id.tv_header_title));
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void singleCouponsetShowsTheCouponsetItIsGiven() throws Exception {
        Couponset couponset = new Couponset(new JSONObject().put("uuid", "cs-x").put("name", "Free espresso")
                .put("discount", "1+1").put("short_description", "One a day").put("description", "<b>Any</b> espresso")
                .put("terms", "Once per visit").put("end_date", "2027-12-31 23:59:59"));
        // The cast picks the Parcelable overload of putExtra, the form the screen reads back with
        // getParcelableExtra.
        Intent intent = new Intent(app, SingleCouponsetActivity.class).putExtra("offer_item", (android.os.Parcelable) couponset);
        SingleCouponsetActivity activity = Robolectric.buildActivity(SingleCouponsetActivity.class, intent).setup().get();

        assertEquals("Free espresso", text(activity, R.id.tv_couponset_name));
        assertEquals("1+1", text(activity, R.id.tv_couponset_discount));
        assertEquals("One a day", text(activity, R.id.tv_couponset_short_description));
        assertEquals("Any espresso", text(activity, R.id.tv_couponset_description));
        assertEquals("Once per visit", text(activity, R.id.tv_couponset_terms));
        // The end date is shown as stored, with no reformatting.
        assertEquals("2027-12-31 23:59:59", text(activity, R.id.tv_couponset_end_date));
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The URL, query included, must reach the web view unchanged.
     */
    @Test
    public void warpViewLoadsTheUrlItIsGiven() {
        String url = "http://localhost:18089/contest/win-a-bike?app_uuid=x";
        WarpViewActivity activity = Robolectric.buildActivity(WarpViewActivity.class,
                WarpViewActivity.createIntentFromURL(app, url)).setup().get();

        WebView webView = activity.findViewById(R.id.wv_page);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }
}
