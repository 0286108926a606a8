/*
 * Shows the user's coupons in a vertical list that can be switched between active (status 1) and
 * expired (status -1) coupons, with a count badge on each filter tab. onCreate binds the views,
 * applies edge-to-edge insets to the header, then builds the list from the coupons returned by
 * WarplyManagerHelper.getCoupons(). Tapping a filter tab calls filterCoupons, which tells the
 * adapter which status to show and restyles both tabs so the chosen one is dark with white text
 * and the other grey. Tapping a coupon opens SingleCouponActivity with that coupon passed as the
 * "coupon_item" extra.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.io.adapters.CouponAdapter;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.VerticalSpaceItemDecoration;

/**
 * Acts as its own click listener for the back arrow and the two filter tabs, and as the adapter's
 * coupon click listener, so taps reach either onClick or onCouponClick.
 */
public class CouponsActivity extends Activity implements View.OnClickListener, CouponAdapter.OnCouponClickListener {

    // Layout
    private ImageView mIvBack;
    private TextView mTvHeaderTitle;
    private TextView mBtnFilterActive;
    private TextView mBtnFilterExpired;
    private TextView mTvActiveCount;
    private TextView mTvExpiredCount;
    private LinearLayout mLlFilterActive;
    private LinearLayout mLlFilterExpired;
    private LinearLayout mLlActiveCount;
    private LinearLayout mLlExpiredCount;
    private RecyclerView mRvCoupons;
    private CouponAdapter mCouponsAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons);

        // Init
        initViews();

        // Edge to Edge
        WarpUtils.applyEdgeToEdge(this, findViewById(R.id.header_layout), null);

        setupMyCouponsSection();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Each view id maps to a filter code: the active tab sends 1 and the ll_filter_redeemed
        // tab sends -1, the same status values that setupMyCouponsSection counts.
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.ll_filter_active) {
            filterCoupons(1);
        } else if (id == R.id.ll_filter_redeemed) {
            filterCoupons(-1);
        }
    }

    @Override
    public void onCouponClick(Coupon couponItem, int position) {
        // Go to Coupon
        Intent myIntent = new Intent(CouponsActivity.this, SingleCouponActivity.class);
        // The whole Coupon object travels in the intent under the "coupon_item" key, so the
        // receiving screen must read it back with that same key.
        myIntent.putExtra("coupon_item", couponItem);
        CouponsActivity.this.startActivity(myIntent);
    }

/**********************************************************************************************------initViews------*********************************************************************************************/

    private void initViews() {
        // Init views
        mIvBack = findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);

        mRvCoupons = findViewById(R.id.rv_coupons);

        mLlFilterActive = findViewById(R.id.ll_filter_active);
        mBtnFilterActive = findViewById(R.id.btn_filter_active);

        mLlFilterExpired = findViewById(R.id.ll_filter_redeemed);
        mBtnFilterExpired = findViewById(R.id.btn_filter_redeemed);

        mTvHeaderTitle = findViewById(R.id.tv_header_title);
        mLlActiveCount = findViewById(R.id.ll_active_count);
        mLlExpiredCount = findViewById(R.id.ll_expired_count);
        mTvActiveCount = findViewById(R.id.tv_active_count);
        mTvExpiredCount = findViewById(R.id.tv_expired_count);

        // Init listeners
        mLlFilterActive.setOnClickListener(this);
        // Only the LinearLayout containers get listeners, so onClick has to match the container
        // ids, not the ids of the TextViews inside them.
        mLlFilterExpired.setOnClickListener(this);

        // Custom fonts
        WarpUtils.renderCustomFont(this, R.font.ping_lcg_bold, mTvHeaderTitle, mBtnFilterActive, mBtnFilterExpired, mTvActiveCount, mTvExpiredCount);
    }

    private void setupMyCouponsSection() {
        // Linear Layout Manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRvCoupons.setLayoutManager(layoutManager);
        mRvCoupons.setHasFixedSize(true);

        // Adapter
        mCouponsAdapter = new CouponAdapter(this, WarplyManagerHelper.getCoupons());
        mCouponsAdapter.setOnCouponClickListener(this);

        // Filter by default
        filterCoupons(1);

        // filterCoupons(1) runs after the adapter is created, because it calls mCouponsAdapter,
        // and before the adapter is attached, so the list first appears showing active coupons.
        mRvCoupons.setAdapter(mCouponsAdapter);

        // Item decoration
        int verticalSpacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // applyDimension turns 16dp into pixels for the current screen, and the int cast drops any
        // fraction; for example, at density 2.75 it gives 44.
        RecyclerView.ItemDecoration itemDecoration = new VerticalSpaceItemDecoration(verticalSpacingInPixels);
        mRvCoupons.addItemDecoration(itemDecoration);

        // Status 1 is active, -1 is expired
        int countActive = 0, countExpired = 0;
        // The counts are taken once over the full, unfiltered list, so switching tabs does not
        // change them. A coupon whose status is neither 1 nor -1 falls in neither count; for
        // example, statuses [1, 1, -1, 0] give active 2 and expired 1.
        for (Coupon coupon : WarplyManagerHelper.getCoupons()) {
            if (coupon.getStatus() == 1)
                countActive++;
            else if (coupon.getStatus() == -1)
                countExpired++;
        }
        mTvActiveCount.setText(String.valueOf(countActive));
        mTvExpiredCount.setText(String.valueOf(countExpired));

    }

    /**
     * A status of 1 styles the active tab as selected. Any other value, not only -1, takes the
     * else branch and styles the expired tab as selected, while the adapter still receives the raw
     * value.
     */
    private void filterCoupons(int status) {
        mCouponsAdapter.filterByStatus(status);
        if (status == 1) {
            mLlFilterActive.setBackgroundResource(R.drawable.shape_rectangle_rounded_black2);
            mBtnFilterActive.setTextColor(getColor(R.color.white));
            mLlActiveCount.setBackgroundResource(R.drawable.shape_rounded_transparent_white_border);
            mTvActiveCount.setTextColor(getColor(R.color.white));

            mLlFilterExpired.setBackgroundResource(R.drawable.shape_rectangle_rounded_grey4);
            mBtnFilterExpired.setTextColor(getColor(R.color.custom_black6));
            mLlExpiredCount.setBackgroundResource(R.drawable.shape_rounded_transparent_black_border);
            mTvExpiredCount.setTextColor(getColor(R.color.custom_black6));

        } else {
            mLlFilterExpired.setBackgroundResource(R.drawable.shape_rectangle_rounded_black2);
            mBtnFilterExpired.setTextColor(getColor(R.color.white));
            mLlExpiredCount.setBackgroundResource(R.drawable.shape_rounded_transparent_white_border);
            mTvExpiredCount.setTextColor(getColor(R.color.white));

            mLlFilterActive.setBackgroundResource(R.drawable.shape_rectangle_rounded_grey4);
            mBtnFilterActive.setTextColor(getColor(R.color.custom_black6));
            mLlActiveCount.setBackgroundResource(R.drawable.shape_rounded_transparent_black_border);
            mTvActiveCount.setTextColor(getColor(R.color.custom_black6));

        }
    }
}
