/*
 * A profile screen that fetches the user's coupons and then lists them; filter buttons and an
 * offer-suggestions area are also bound. onCreate binds the views, applies edge-to-edge insets,
 * shows a loading overlay and calls WarplyManager.getCoupons with mCouponsCallback. On success the
 * callback hides the overlay and builds the coupon list, which takes its data from
 * WarplyManagerHelper.getCoupons() rather than from the callback's result argument. Tapping a
 * coupon opens SingleCouponActivity with the coupon under "coupon_item".
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.adapters.CouponAdapter;
import ly.warp.sdk.io.adapters.OfferAdapter;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.OfferItem;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.VerticalSpaceItemDecoration;

public class ProfileActivity extends Activity implements View.OnClickListener, OfferAdapter.OnOfferClickListener, CouponAdapter.OnCouponClickListener {

    // Layout
    private RelativeLayout mPbLoading;
    private ImageView mIvBack;
    private TextView mTvHeaderTitle;
    private TextView mTvCategoryProfileSuggestions;
    private RecyclerView mRvProfileSuggestions;
    private OfferAdapter mProfileSuggestionsAdapter;
    private TextView mTvAllProfileSuggestions;
    private TextView mTvMyCouponsTitle;
    private RecyclerView mRvCoupons;
    private CouponAdapter mCouponsAdapter;
    private TextView mBtnFilterActive;
    private TextView mBtnFilterFavorites;
    private TextView mBtnFilterRedeemed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Init
        initViews();

        // Edge to Edge
        WarpUtils.applyEdgeToEdge(this, findViewById(R.id.header_layout), null);

        // Gather all the coupons
        mPbLoading.setVisibility(View.VISIBLE);
        // mCouponsCallback is already set at this point, because field initialisers run when the
        // activity object is constructed, before onCreate.
        WarplyManager.getCoupons(mCouponsCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.btn_filter_active || id == R.id.btn_filter_favorites || id == R.id.btn_filter_redeemed) {
        }
    }

    @Override
    public void onOfferClick(OfferItem offerItem, int position) {
    }

    @Override
    public void onFavoriteClick(OfferItem offerItem, int position) {
    }

    @Override
    public void onCouponClick(Coupon couponItem, int position) {
        // Go to Coupon
        Intent myIntent = new Intent(ProfileActivity.this, SingleCouponActivity.class);
        // This uses the same extra key as CouponsActivity, so both screens hand a coupon over in
        // the same form.
        myIntent.putExtra("coupon_item", couponItem);
        ProfileActivity.this.startActivity(myIntent);
    }

/**********************************************************************************************------initViews------*********************************************************************************************/

    private void initViews() {
        // Init views
        mIvBack = findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);

        mPbLoading = findViewById(R.id.pb_loading);
        // The touch listener returns true and so consumes every touch, which means taps do not
        // reach the views beneath the overlay while it is visible.
        mPbLoading.setOnTouchListener((v, event) -> true);

        mTvHeaderTitle = findViewById(R.id.tv_header_title);
        mTvCategoryProfileSuggestions = findViewById(R.id.tv_recycler_category);
        mRvProfileSuggestions = findViewById(R.id.rl_recycler1);
        mTvAllProfileSuggestions = findViewById(R.id.tv_recycler_all);

        mTvMyCouponsTitle = findViewById(R.id.tv_my_coupons_title);
        mRvCoupons = findViewById(R.id.rv_coupons);
        mBtnFilterActive = findViewById(R.id.btn_filter_active);
        mBtnFilterFavorites = findViewById(R.id.btn_filter_favorites);
        mBtnFilterRedeemed = findViewById(R.id.btn_filter_redeemed);

        // Init listeners
        mBtnFilterActive.setOnClickListener(this);
        mBtnFilterFavorites.setOnClickListener(this);
        mBtnFilterRedeemed.setOnClickListener(this);

        // Custom fonts
        WarpUtils.renderCustomFont(this, R.font.ping_lcg_bold, mTvHeaderTitle, mTvCategoryProfileSuggestions, mTvMyCouponsTitle);
        WarpUtils.renderCustomFont(this, R.font.ping_lcg_regular, mTvAllProfileSuggestions, mBtnFilterActive, mBtnFilterFavorites, mBtnFilterRedeemed);
    }

    /**
     * This is called only from the success callback, so the list is built only after the fetch
     * finishes. Unlike CouponsActivity, it applies no status filter, so the adapter shows every
     * coupon in the list it receives.
     */
    private void setupMyCouponsSection() {
        // Linear Layout Manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRvCoupons.setLayoutManager(layoutManager);
        mRvCoupons.setHasFixedSize(true);

        // Adapter
        mCouponsAdapter = new CouponAdapter(this, WarplyManagerHelper.getCoupons());
        mCouponsAdapter.setOnCouponClickListener(this);

        mRvCoupons.setAdapter(mCouponsAdapter);

        // Item decoration
        int verticalSpacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        RecyclerView.ItemDecoration itemDecoration = new VerticalSpaceItemDecoration(verticalSpacingInPixels);
        mRvCoupons.addItemDecoration(itemDecoration);
    }

    /**
     * All three buttons get the same bordered background and custom_black2 text colour, and the
     * filter string is not read, so every argument gives the same result.
     */
    private void filterCoupons(String filter) {
        // Style bg and text of the filter buttons
        int btnFilterUnlockedBgResId = R.drawable.shape_transparent_black_border;
        int btnFilterUnlockedColorResId = R.color.custom_black2;
        int btnFilterFavoritesBgResId = R.drawable.shape_transparent_black_border;
        int btnFilterFavoritesColorResId = R.color.custom_black2;
        int btnFilterUsedBgResId = R.drawable.shape_transparent_black_border;
        int btnFilterUsedColorResId = R.color.custom_black2;

        mBtnFilterActive.setBackgroundResource(btnFilterUnlockedBgResId);
        mBtnFilterActive.setTextColor(getResources().getColor(btnFilterUnlockedColorResId));
        mBtnFilterFavorites.setBackgroundResource(btnFilterFavoritesBgResId);
        mBtnFilterFavorites.setTextColor(getResources().getColor(btnFilterFavoritesColorResId));
        mBtnFilterRedeemed.setBackgroundResource(btnFilterUsedBgResId);
        mBtnFilterRedeemed.setTextColor(getResources().getColor(btnFilterUsedColorResId));
    }

/****************************************************************************************---Callbacks---*******************************************************************************************/

    private final CallbackReceiver<ArrayList<Coupon>> mCouponsCallback = new CallbackReceiver<ArrayList<Coupon>>() {
        @Override
        public void onSuccess(ArrayList<Coupon> result) {
            // Dismiss loading
            mPbLoading.setVisibility(View.GONE);

            // Setup my coupons section
            setupMyCouponsSection();
        }

        @Override
        public void onFailure(int errorCode) {
            // Dismiss loading
            mPbLoading.setVisibility(View.GONE);
        }
    };
}
