/*
 * Lists the coupon sets of one category, optionally narrowed to one subcategory, in a two-column
 * grid, and opens SingleCouponsetActivity for the set the user taps. The category and subcategory
 * arrive as intent extras and are read in onCreate before initViews, because initViews uses them
 * for the header title and then builds the grid through setupCouponsetsSection. The sets come from
 * the map returned by WarplyManagerHelper.getCouponsetCategorizedMap(), keyed by category name.
 * When the map, the category's entry or the filtered list is empty, setup returns early and the
 * grid gets no layout manager or adapter.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ly.warp.sdk.R;
import ly.warp.sdk.io.adapters.CouponsetAdapter;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.GridSpaceItemDecoration;

public class CouponsetsActivity extends Activity implements View.OnClickListener {

    // Vars
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_SUBCATEGORY = "subcategory";
    /**
     * Defaults to the empty string so that the later isEmpty and equals calls can run when the
     * extra is absent.
     */
    private String mCouponsetsCategory = "";
    private String mCouponsetsSubcategory = "";

    // Layout
    private ImageView mIvBack;
    private TextView mTvHeaderTitle;
    private TextView mTvSearchTitle;
    private RecyclerView mRvCouponsets;
    private CouponsetAdapter mCouponsetsAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_couponsets);

        // Get params
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_CATEGORY))
            mCouponsetsCategory = intent.getStringExtra(EXTRA_CATEGORY);
        if (intent != null && intent.hasExtra(EXTRA_SUBCATEGORY))
            mCouponsetsSubcategory = intent.getStringExtra(EXTRA_SUBCATEGORY);

        // Init
        initViews();

        // Edge to Edge
        WarpUtils.applyEdgeToEdge(this, findViewById(R.id.header_layout), null);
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
        }
    }

/***************************************************************************************************---initViews---*****************************************************************************************/

    private void initViews() {
        // Init views
        mIvBack = findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);

        mRvCouponsets = findViewById(R.id.rv_couponsets);

        mTvHeaderTitle = findViewById(R.id.tv_header_title);
        // A non-empty subcategory wins the title; for example, category "Food" with subcategory
        // "Coffee" shows "Coffee", and with no subcategory it shows "Food".
        mTvHeaderTitle.setText(!mCouponsetsSubcategory.isEmpty() ? mCouponsetsSubcategory : mCouponsetsCategory);
        mTvSearchTitle = findViewById(R.id.tv_search_title);

        // Custom fonts
        WarpUtils.renderCustomFont(this, R.font.ping_lcg_bold, mTvHeaderTitle);
        WarpUtils.renderCustomFont(this, R.font.ping_lcg_regular, mTvSearchTitle);

        setupCouponsetsSection();
    }

    private void setupCouponsetsSection() {
        // Get categorized couponsets
        LinkedHashMap<String, ArrayList<Couponset>> couponsetsMap = WarplyManagerHelper.getCouponsetCategorizedMap();
        if (couponsetsMap == null || couponsetsMap.isEmpty())
            return;

        // RecyclerView
        ArrayList<Couponset> list = couponsetsMap.get(mCouponsetsCategory);
        // A category name that is not a key in the map yields null, and setup stops here.
        if (list == null || list.isEmpty())
            return;

        if (!mCouponsetsSubcategory.isEmpty()) {
            ArrayList<Couponset> tempList = new ArrayList<>();
            for (Couponset couponset : list) {
                // The match is exact and case-sensitive against each set's offer category. Because
                // equals is called on the subcategory, a set whose offer category is null is left
                // out. For example, five sets of which two match give a grid of two.
                if (mCouponsetsSubcategory.equals(couponset.getOfferCategory()))
                    tempList.add(couponset);
            }
            list = tempList;
        }

        // This check repeats the earlier one because the subcategory filter can empty a list that
        // was non-empty before.
        if (list.isEmpty()) return;

        // Grid Layout Manager
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        mRvCouponsets.setLayoutManager(layoutManager);
        mRvCouponsets.setHasFixedSize(true);

        // Item spacing
        int horizontalSpacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        int verticalSpacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // The span count of 2 given to the decoration matches the GridLayoutManager's 2 columns,
        // with a gap of 12dp between columns and 16dp between rows.
        RecyclerView.ItemDecoration spacing = new GridSpaceItemDecoration(2, horizontalSpacingInPixels, verticalSpacingInPixels);
        mRvCouponsets.addItemDecoration(spacing);

        // Adapter
        mCouponsetsAdapter = new CouponsetAdapter(this, list, true);
        mCouponsetsAdapter.setOnCouponsetClickListener((couponItem, position) -> {
            // Go to Couponset
            Intent myIntent = new Intent(CouponsetsActivity.this, SingleCouponsetActivity.class);
            // The cast makes Java pick the Parcelable overload of putExtra, and the set is sent
            // under the "offer_item" key.
            myIntent.putExtra("offer_item", (android.os.Parcelable) couponItem);
            CouponsetsActivity.this.startActivity(myIntent);
        });
        mRvCouponsets.setAdapter(mCouponsetsAdapter);
    }
}
