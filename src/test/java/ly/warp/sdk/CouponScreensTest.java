/*
 * Drives the coupon screens against the test backend: the coupons list with its active and
 * redeemed filters, the profile's coupon list, and the single coupon page with its code copy,
 * terms, description toggle, website and shops links. Coupons either come from the backend after a
 * login or are built from JSON and handed to the single coupon screen as an intent extra. Started
 * activities are read back as intents, so each test checks where a click leads without running the
 * next screen.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ly.warp.sdk.activities.CouponsActivity;
import ly.warp.sdk.activities.ProfileActivity;
import ly.warp.sdk.activities.ShopsActivity;
import ly.warp.sdk.activities.SingleCouponActivity;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponScreensTest extends SdkTestBase {

    /**
     * The coupons must be fetched and stored before the screen is built, since the screen is only
     * checked after this call returns.
     */
    private static void loadCoupons(String email) {
        login(email);
        // The anonymous Outcome is itself the callback passed to getCoupons, and await holds the
        // test until that callback has been answered.
        new Outcome<ArrayList<Coupon>>() {{ WarplyManager.getCoupons(this); await(); }};
    }

    /**
     * Builds an active coupon with code CODE42, merchant m-coffee and a website; only the
     * expiration and HTML description vary between tests.
     */
    private static Coupon coupon(String expiration, String description) throws Exception {
        return new Coupon(new JSONObject()
                .put("coupon", "CODE42").put("status", 1).put("expiration", expiration).put("merchant_uuid", "m-coffee")
                .put("couponset_details", new JSONObject().put("name", "Free espresso").put("short_description", "One a day")
                        .put("description", description).put("terms", "<p>One per visit</p>"))
                .put("merchant_details", new JSONObject().put("name", "Bean Bar").put("website", "https://beanbar.example.com")), true);
    }

    /**
     * The coupon travels as a Serializable extra under "coupon_item", the key the single coupon
     * screen reads.
     */
    private SingleCouponActivity openCoupon(Coupon coupon) {
        Intent intent = new Intent(app, SingleCouponActivity.class).putExtra("coupon_item", coupon);
        return Robolectric.buildActivity(SingleCouponActivity.class, intent).setup().get();
    }

    /**
     * The demo user has two active coupons and one expired.
     */
    @Test
    public void couponsScreenCountsActiveAndExpiredAndOpensAnActiveCoupon() {
        loadCoupons(DEMO_USER);
        CouponsActivity activity = Robolectric.buildActivity(CouponsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_coupons);

        assertEquals("2", text(activity, R.id.tv_active_count));
        assertEquals("1", text(activity, R.id.tv_expired_count));
        assertEquals(2, list.getAdapter().getItemCount());

        // The redeemed filter swaps the adapter's data, so the list is laid out again before its
        // first holder is read.
        activity.findViewById(R.id.ll_filter_redeemed).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        layout(list);
        View expired = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, expired.findViewById(R.id.ll_date_expired).getVisibility());
        assertEquals(View.GONE, expired.findViewById(R.id.ll_date).getVisibility());
        // An expired coupon shows its expired date row and starts no screen when clicked.
        expired.performClick();
        assertNull(nextStartedActivity());

        activity.findViewById(R.id.ll_filter_active).performClick();
        layout(list);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Movie ticket", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        first.performClick();
        Intent next = nextStartedActivity();
        assertEquals(SingleCouponActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MOVIE2027", ((Coupon) next.getSerializableExtra("coupon_item")).getCoupon());
    }

    /**
     * The profile screen fetches the coupons itself, so the test waits for its loader to hide
     * before counting the three rows.
     */
    @Test
    public void profileLoadsTheCouponsBehindItsOverlayAndOpensOne() {
        login(DEMO_USER);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        waitFor(() -> activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        RecyclerView list = activity.findViewById(R.id.rv_coupons);
        assertEquals(3, list.getAdapter().getItemCount());
        layout(list);
        // The first row starts nothing, while the second opens the MOVIE2027 coupon.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(nextStartedActivity());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("MOVIE2027", ((Coupon) nextStartedActivity().getSerializableExtra("coupon_item")).getCoupon());
    }

    @Test
    public void singleCouponShowsItsDetailsCopiesTheCodeAndTogglesTheTerms() throws Exception {
        SingleCouponActivity activity = openCoupon(coupon("2031-05-17 12:00:00", "<b>Any</b> espresso"));

        assertEquals("Free espresso", text(activity, R.id.tv_coupon_value));
        assertEquals("Bean Bar", text(activity, R.id.tv_merchant_value));
        // The HTML bold tag is rendered away, leaving only its text.
        assertEquals("Any espresso", text(activity, R.id.tv_coupon_full_description));
        // The stored "2031-05-17 12:00:00" is shown as a long US-style date.
        assertEquals("Valid until May 17, 2031", text(activity, R.id.tv_coupon_end_date));

        activity.findViewById(R.id.iv_copy_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.demo_copy_success), ShadowToast.getTextOfLatestToast());

        View terms = activity.findViewById(R.id.terms_content);
        activity.findViewById(R.id.terms_header).performClick();
        assertEquals(View.VISIBLE, terms.getVisibility());
        // Paragraph HTML adds line breaks around its text, so the terms are trimmed before
        // comparing.
        assertEquals("One per visit", text(activity, R.id.tv_terms_text).trim());
        activity.findViewById(R.id.terms_header).performClick();
        assertEquals(View.GONE, terms.getVisibility());

        activity.findViewById(R.id.ll_website).performClick();
        assertEquals("https://beanbar.example.com", nextStartedActivity().getDataString());
        activity.findViewById(R.id.ll_shops).performClick();
        Intent shops = nextStartedActivity();
        assertEquals(ShopsActivity.class.getName(), shops.getComponent().getClassName());
        assertEquals("m-coffee", shops.getStringExtra("merchant_uuid"));
    }

    /**
     * With no coupon extra the page still opens, and the shops button then starts nothing.
     */
    @Test
    public void singleCouponOpenedWithoutACouponIgnoresTheShopsButton() {
        SingleCouponActivity activity = Robolectric.buildActivity(SingleCouponActivity.class).setup().get();
        activity.findViewById(R.id.ll_shops).performClick();
        assertNull(nextStartedActivity());
    }

    @Test
    public void validityShowsDaysLeftWithinThreeDays() throws Exception {
        // The expiration is written in the same pattern the coupons use, with Locale.US so the
        // digits stay ASCII, and set two days of milliseconds ahead.
        String inTwoDays = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        SingleCouponActivity activity = openCoupon(coupon(inTwoDays, "short"));

        assertEquals("Valid for 2 days", text(activity, R.id.tv_coupon_end_date));
        // Within three days the date box switches to the yellow bordered background.
        assertEquals(R.drawable.demo_shape_yellow_border_yellow, shadowOf(activity.findViewById(R.id.ll_date).getBackground()).getCreatedFromResId());
    }

    @Test
    public void longDescriptionGetsMoreAndLess() throws Exception {
        StringBuilder description = new StringBuilder();
        // Forty lines joined by HTML breaks run well past the four lines the collapsed description
        // shows, so the more button must appear.
        for (int i = 0; i < 40; i++) description.append("Line ").append(i).append("<br>");
        SingleCouponActivity activity = openCoupon(coupon("2031-05-17 12:00:00", description.toString()));
        TextView more = activity.findViewById(R.id.tv_more_button);
        TextView full = activity.findViewById(R.id.tv_coupon_full_description);

        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // Expanding lifts the line cap entirely; collapsing puts it back to four.
        assertEquals(Integer.MAX_VALUE, full.getMaxLines());
        assertEquals(app.getString(R.string.demo_less), more.getText().toString());
        more.performClick();
        assertEquals(4, full.getMaxLines());
        assertTrue(more.getText().toString().equals(app.getString(R.string.demo_more)));
    }
}
