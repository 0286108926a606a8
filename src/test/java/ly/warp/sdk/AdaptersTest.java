/*
 * Checks the adapters on real views under Robolectric: how the banner adapter routes clicks by
 * item kind, how the offer adapter fills in its text and images and reports clicks, and how the
 * coupon and couponset adapters clear what a recycled holder showed for its previous item. Each
 * test builds an adapter, mounts it in a list through the shared helper so that holders exist, and
 * then reads or clicks the holder views. Image loads are waited for rather than asserted at once.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import ly.warp.sdk.io.adapters.BannerAdapter;
import ly.warp.sdk.io.adapters.CouponAdapter;
import ly.warp.sdk.io.adapters.CouponsetAdapter;
import ly.warp.sdk.io.adapters.OfferAdapter;
import ly.warp.sdk.io.models.BannerItem;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Content;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.OfferItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest extends SdkTestBase {

    /**
     * Holders only exist once the list is attached and laid out, so this helper sets the list as
     * an activity's content, runs the main looper's pending work, and then lays it out before any
     * test calls findViewHolderForAdapterPosition.
     */
    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        layout(list);
        return list;
    }

    @Test
    public void bannerAdapterSendsCampaignAndArticleClicksToTheirOwnListeners() throws Exception {
        Campaign campaign = new Campaign(new JSONObject().put("session_uuid", "s1").put("logo_url", "http://localhost:18089/img/logo.png"));
        Content article = new Content(new JSONObject().put("img_preview", "http://localhost:18089/img/a.png"));
        BannerAdapter adapter = new BannerAdapter(app, new ArrayList<>(Arrays.asList(new BannerItem(campaign), new BannerItem(article))));
        AtomicReference<Campaign> campaignClicked = new AtomicReference<>();
        AtomicReference<Content> articleClicked = new AtomicReference<>();
        adapter.setOnBannerCampaignClickListener(campaignClicked::set);
        adapter.setOnBannerContentClickListener(articleClicked::set);
        RecyclerView list = list(adapter);

        // The article is clicked first, so the null campaign check shows that an article click
        // never reaches the campaign listener before the campaign click is checked.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(campaignClicked.get());
        assertEquals(article, articleClicked.get());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(campaign, campaignClicked.get());
    }

    @Test
    public void offerAdapterShowsOffersWithDrawableImagesAndReportsClicks() {
        // The image is given as a file name and the logo as a bare drawable name, and both must
        // resolve to drawables.
        OfferItem offer = new OfferItem("Free espresso", "One a day", "1+1", "31/12/2027", "demo_map_pin.png", "ic_lock");
        OfferAdapter adapter = new OfferAdapter(app, Arrays.asList(offer));
        AtomicReference<OfferItem> clicked = new AtomicReference<>();
        adapter.setOnOfferClickListener(new OfferAdapter.OnOfferClickListener() {
            @Override
            public void onOfferClick(OfferItem offerItem, int position) {
                clicked.set(offerItem);
            }

            @Override
            public void onFavoriteClick(OfferItem offerItem, int position) {
            }
        });
        View item = list(adapter).findViewHolderForAdapterPosition(0).itemView;

        assertEquals("Free espresso", ((TextView) item.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("1+1", ((TextView) item.findViewById(R.id.tv_price)).getText().toString());
        // The validity "31/12/2027" is shown with its day and month joined by a dash and its year
        // dropped.
        assertEquals("έως 31-12", ((TextView) item.findViewById(R.id.tv_validity)).getText().toString());
        // The logo is present right after binding, while the offer image below is only waited for.
        assertNotNull(((ImageView) item.findViewById(R.id.iv_logo)).getDrawable());
        waitFor(() -> ((ImageView) item.findViewById(R.id.iv_offer_image)).getDrawable() != null);
        item.performClick();
        assertEquals(offer, clicked.get());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recycledHoldersDropTheDateAndImagesOfTheirPreviousItem() throws Exception {
        String image = "android.resource://ly.warp.sdk/drawable/demo_map_pin";
        Coupon dated = new Coupon(new JSONObject().put("status", 1).put("expiration", "2031-05-17 12:00:00")
                .put("couponset_details", new JSONObject()).put("merchant_details", new JSONObject().put("app_img_preview", image)), true);
        Coupon bare = new Coupon(new JSONObject().put("status", 1)
                .put("couponset_details", new JSONObject()).put("merchant_details", new JSONObject()), true);
        CouponAdapter coupons = new CouponAdapter(app, new ArrayList<>(Arrays.asList(dated, bare)));
        RecyclerView.ViewHolder couponHolder = list(coupons).findViewHolderForAdapterPosition(0);
        ImageView logo = couponHolder.itemView.findViewById(R.id.iv_logo);
        waitFor(() -> logo.getDrawable() != null);
        ((RecyclerView.Adapter) coupons).bindViewHolder(couponHolder, 1);
        assertEquals("", ((TextView) couponHolder.itemView.findViewById(R.id.tv_coupon_end_date)).getText().toString());
        assertNull(logo.getDrawable());

        CouponsetAdapter couponsets = new CouponsetAdapter(app, Arrays.asList(
                new Couponset(new JSONObject().put("app_img_preview", image)), new Couponset(new JSONObject())));
        RecyclerView.ViewHolder couponsetHolder = list(couponsets).findViewHolderForAdapterPosition(0);
        ImageView offerImage = couponsetHolder.itemView.findViewById(R.id.iv_offer_image);
        waitFor(() -> offerImage.getDrawable() != null);
        ((RecyclerView.Adapter) couponsets).bindViewHolder(couponsetHolder, 1);
        // The main looper runs its pending work before the couponset image is checked, so anything
        // queued by the rebind has already reached the view.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(offerImage.getDrawable());
    }
}
