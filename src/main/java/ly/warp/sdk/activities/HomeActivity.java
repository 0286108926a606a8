/*
 * Runs the home screen: it fetches coupons, a banner carousel and categorized couponsets, then
 * renders a coupon counter, a horizontal banner list and one horizontal section per category. The
 * carousel and couponsets callbacks each complete a SettableFuture, on success or failure. Once
 * both have completed, a user with a questionnaire but no saved answers gets the questionnaire
 * dialog after a one-second delay. The questionnaire keeps its state in three fields shared by
 * showQuestionnaireDialog, renderQuestion and saveAnswer, and showQuestionnaireDialog must reset
 * them before the first renderQuestion. Taps on cards, banners, section buttons and filter rows
 * open other activities, passing a "category", "subcategory" or "offer_item" extra.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ly.warp.sdk.R;
import ly.warp.sdk.io.adapters.CarouselAdapter;
import ly.warp.sdk.io.adapters.CouponsetAdapter;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CarouselItem;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.Filter;
import ly.warp.sdk.io.models.User;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.HorizontalSpaceItemDecoration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for clicks on the fixed header views and on every section's "all" button through
 * onClick, and for couponset card taps through onCouponsetClick.
 */
public class HomeActivity extends Activity implements View.OnClickListener, CouponsetAdapter.OnCouponsetClickListener {

    /**
     * Limits how many cards each home section shows, not how many it counts: a category with 12
     * couponsets shows its first 5 cards while its title still reports 12.
     */
    private static final int MAX_ITEMS_PER_SECTION = 5;

    private TextView mTvHeaderTitle;
    private TextView mTvSearchTitle;
    private TextView mTvMyCouponsTitle;
    private TextView mTvMyCouponsValue;

    private RecyclerView        mRvBannerViewPager;
    private CarouselAdapter  mBannerAdapter;
    /**
     * Full-screen loading overlay shown in onCreate and hidden by both carousel callbacks; it
     * swallows touches while visible.
     */
    private RelativeLayout      mPbLoading;
    /**
     * Loader for the category sections, hidden by both couponsets callbacks and again by
     * setupCouponsetSections.
     */
    private RelativeLayout      mSectionsLoading;
    private LinearLayout        mSectionsContainer;
    /**
     * Container of the banner list, hidden when the carousel request fails or returns nothing.
     */
    private ConstraintLayout mViewPager;
    private LinearLayout        mLlMyCoupons;
    private LinearLayout        mLlSearchFilterButton;
    private LinearLayout        mLlUserTags;
    private ImageView           mIvProfile;

    /**
     * Zero-based position of the question on screen. showQuestionnaireDialog resets it to 0, Next
     * increments it and the back icon decrements it.
     */
    private int mCurrentQuestionIndex = 0;
    /**
     * Answers collected so far, holding at most one per question id because saveAnswer removes any
     * earlier answer for the same id before adding. The whole list is sent when the last question
     * is confirmed.
     */
    private ArrayList<User.QuestionnaireAnswer> mQuestionnaireAnswers = new ArrayList<>();

    /**
     * Per-group picks for a "custom1" question, indexed by option group. renderQuestion replaces
     * the array on every custom1 render and re-seeds it from the saved answer, so picks not
     * confirmed with Next are lost when the question is shown again.
     */
    private String[] mCustom1Selections = new String[3];

    /**
     * Both futures are set on the success path and on the failure path of their callbacks. A
     * failed request sets an empty collection rather than an exception, so the combined future
     * below still completes.
     */
    private SettableFuture<ArrayList<CarouselItem>> carouselFuture = SettableFuture.create();
    private SettableFuture<LinkedHashMap<String, ArrayList<Couponset>>> couponsetsFuture = SettableFuture.create();

    /**
     * Views must be bound before anything touches them, and both loaders must be visible before
     * the requests start so the callbacks can hide them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // initViews has to run first because applyEdgeToEdge, setUpUser and every callback use the
        // fields it assigns.
        initViews();
        WarpUtils.applyEdgeToEdge(HomeActivity.this, findViewById(R.id.header_layout), null);

        mPbLoading.setVisibility(View.VISIBLE);
        mSectionsLoading.setVisibility(View.VISIBLE);

        // User
        setUpUser();

        // Fetch all data from backend
        WarplyManager.getCoupons(mCouponsCallback);
        // The coupons request is not part of the combined future; its result only updates the
        // coupon counter.
        WarplyManager.getCarousel(mCarouselCallback);
        WarplyManager.getCouponsets(null, null, mCouponsetsCallback);

        // Handle all data loaded Callback
        ListenableFuture<List<Object>> allFutures = Futures.successfulAsList(carouselFuture, couponsetsFuture);
        // With directExecutor the callback runs on whichever thread completed the last future,
        // which is why the body moves to the UI thread before it reads the user and shows a
        // dialog.
        Futures.addCallback(allFutures, new FutureCallback<List<Object>>() {
            @Override
            public void onSuccess(List<Object> result) {
                // Handle logic that runs only after ALL data is loaded
                runOnUiThread(() -> {
                    User user = WarplyManagerHelper.getUser();
                    // The questionnaire opens by itself only for a user whose saved answers are
                    // null or empty. A user who has already answered can still reopen it from the
                    // profile icon.
                    if (user != null && (user.getQuestionnaireAnswers() == null || user.getQuestionnaireAnswers().isEmpty())) {
                        // Delay it slightly for a smooth UI experience so it shows after everything else renders
                        if (user.getQuestionnaire() != null) {
                            // Posted on the main looper with a 1000 ms delay.
                            // showQuestionnaireDialog returns without a dialog if the
                            // questionnaire has no questions.
                            new Handler(getMainLooper()).postDelayed(() -> showQuestionnaireDialog(user.getQuestionnaire()), 1000);
                        }
                    }
                });
            }

            // Reached only if the combined future itself fails or is cancelled, because failed
            // inputs become null entries instead.
            @Override
            public void onFailure(Throwable t) {
                // No action needed
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Does nothing beyond the superclass, so returning to this screen does not refetch anything;
     * all data is loaded once in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Routes clicks by view id. Every section inflates a button with the same id R.id.ll_all, so
     * that branch reads the category from the view's tag instead.
     */
    @Override
    public void onClick(View v) {
        // The profile icon opens the questionnaire whether or not answers exist; the dialog
        // prefills any saved answers.
        if (v.getId() == R.id.profile_icon){
            User user = WarplyManagerHelper.getUser();
            if (user != null){
                if(user.getQuestionnaire() != null){
                    showQuestionnaireDialog(user.getQuestionnaire());
                }
            }
        }else if (v.getId() == R.id.ll_my_coupons){
            Intent myIntent = new Intent(HomeActivity.this, CouponsActivity.class);
            startActivity(myIntent);
        } else if (v.getId() == R.id.ll_search_filter_button){
            showFilterDialog();
        } else if (v.getId() == R.id.ll_all){
            String categoryName = (String) v.getTag();
            Intent myIntent = new Intent(HomeActivity.this, CouponsetsActivity.class);
            myIntent.putExtra("category", categoryName);
            startActivity(myIntent);
        }
    }

    /**
     * Locked couponsets ignore taps. Unlocked ones are sent as a Parcelable under "offer_item",
     * and the position argument is not used.
     */
    @Override
    public void onCouponsetClick(Couponset couponset, int position) {
        if (!couponset.isLocked()){
            Intent myIntent = new Intent(HomeActivity.this, SingleCouponsetActivity.class);
            myIntent.putExtra("offer_item", (android.os.Parcelable) couponset);
            startActivity(myIntent);
        }
    }

    /**
     * Binds the layout's views, attaches this activity as click listener and applies fonts. It
     * depends on setContentView having run.
     */
    private void initViews() {
        mPbLoading                   = findViewById(R.id.pb_loading);
        // Returning true consumes every touch, so while the overlay is visible taps cannot reach
        // the content underneath.
        mPbLoading.setOnTouchListener((v, event) -> true);

        mLlMyCoupons                 = findViewById(R.id.ll_my_coupons);
        mLlMyCoupons.setOnClickListener(this);

        mLlSearchFilterButton        = findViewById(R.id.ll_search_filter_button);
        mLlSearchFilterButton.setOnClickListener(this);


        mViewPager                     = (ConstraintLayout) findViewById(R.id.cl_viewpager);
        mSectionsContainer = findViewById(R.id.ll_sections_container);
        mSectionsLoading = findViewById(R.id.rl_sections_loading);
        mTvMyCouponsTitle = findViewById(R.id.tv_my_coupons_title);
        mTvMyCouponsValue = findViewById(R.id.tv_my_coupons_value);

        mIvProfile = findViewById(R.id.profile_icon);
        mIvProfile.setOnClickListener(this);

        mTvHeaderTitle = findViewById(R.id.tv_header_title);
        mLlUserTags = findViewById(R.id.ll_user_tags);

        mRvBannerViewPager = findViewById(R.id.banner_viewpager);

        mTvSearchTitle = findViewById(R.id.tv_search_title);

        WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_bold, mTvHeaderTitle, mTvMyCouponsValue);
        WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, mTvMyCouponsTitle, mTvSearchTitle);
    }

    /**
     * Builds one rounded chip per non-empty user segment in the tag row and hides the row when
     * there is no user, no segment list or no usable segment.
     */
    private void setUpUser(){
        User user = WarplyManagerHelper.getUser();

        if (user == null) {
            mLlUserTags.setVisibility(View.GONE);
            return;
        }

        ArrayList<String> segments = user.getUserSegmentsList();

        if (segments == null || segments.isEmpty()) {
            mLlUserTags.setVisibility(View.GONE);
            return;
        }

        // Clearing first keeps repeated calls from stacking duplicate chips.
        mLlUserTags.removeAllViews();

        // Converts dp to whole pixels for the current screen density, dropping the fraction. On a
        // density of 2.0, 8 dp becomes 16 px and 6 dp becomes 12 px.
        int horizontalPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
        int verticalPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getResources().getDisplayMetrics());
        int spacingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());

        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);

            if (segment != null && !segment.isEmpty()) {
                TextView tagView = new TextView(this);
                tagView.setText(segment);
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tagView.setTextColor(getColor(R.color.custom_black3));

                // Each chip gets its own drawable from resources, and its padding is set after the
                // background because setting a background can replace the view's padding.
                Drawable background = AppCompatResources.getDrawable(this, R.drawable.shape_rectangle_rounded_grey2);
                tagView.setBackground(background);

                tagView.setIncludeFontPadding(false);
                tagView.setPadding(horizontalPaddingPx, verticalPaddingPx, horizontalPaddingPx, verticalPaddingPx);
                WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tagView);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                if (i > 0) {
                    params.setMarginStart(spacingPx);
                }

                tagView.setLayoutParams(params);
                mLlUserTags.addView(tagView);
            }
        }
        // The row is shown only if at least one chip was added. For example, segments ["", null]
        // add no chips and the row stays GONE.
        mLlUserTags.setVisibility(mLlUserTags.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the banner list from WarplyManagerHelper.getCarouselList() rather than from the
     * callback's argument, and routes taps by the item's entity, compared without regard to case.
     * A "contest" item with a URL opens WarpViewActivity at the constructed campaign URL. An
     * "offer" item with a URL opens SingleCouponsetActivity for the couponset with the same uuid.
     * Any other entity, an empty URL or an unmatched uuid leaves the tap without effect.
     */
    private void setupBannerCarousel () {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRvBannerViewPager.setLayoutManager(layoutManager);
        mRvBannerViewPager.setHasFixedSize(true);

        mBannerAdapter = new CarouselAdapter(this, WarplyManagerHelper.getCarouselList());
        mBannerAdapter.setOnBannerClickListener(carouselItem -> {
            if (carouselItem.getEntity().equalsIgnoreCase("contest")) {
                // If it is a campaign -> open WarplView
                if (!TextUtils.isEmpty(carouselItem.getUrl())){
                    // Internal WarplView webpage
                    startActivity(WarpViewActivity.createIntentFromURL(HomeActivity.this, WarplyManagerHelper.constructCampaignUrl(carouselItem.getUrl())));
                }
            } else if (carouselItem.getEntity().equalsIgnoreCase("offer")) {
                // If it is an offer -> open offer view
                if (!TextUtils.isEmpty(carouselItem.getUrl())){
                    // Launch Couponset View activity passing data
                    Couponset matchedCouponset = findCouponsetByUuid(carouselItem.getUuid());
                    if (matchedCouponset != null) {
                        Intent myIntent = new Intent(HomeActivity.this, SingleCouponsetActivity.class);
                        myIntent.putExtra("offer_item", (android.os.Parcelable) matchedCouponset);
                        startActivity(myIntent);
                    }
                }
            }
        });
        mRvBannerViewPager.setAdapter(mBannerAdapter);

        // 8 dp gap between banners, converted to pixels for the item decoration.
        int spacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mRvBannerViewPager.addItemDecoration(new HorizontalSpaceItemDecoration(spacingInPixels));
    }

    /**
     * Adds one inflated section per non-empty category, in the map's insertion order, which a
     * LinkedHashMap preserves. Each section has a title with the full count, an "all" button
     * tagged with the category and a horizontal list of at most MAX_ITEMS_PER_SECTION cards.
     */
    private void setupCouponsetSections(LinkedHashMap<String, ArrayList<Couponset>> categorizedMap) {
        // The container is cleared before the null and empty checks, so an empty map leaves no
        // stale sections behind.
        mSectionsContainer.removeAllViews();

        if (categorizedMap == null || categorizedMap.isEmpty()) {
            mSectionsLoading.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        int spacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        int sectionMarginTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        // The first section added gets a 24 dp top margin and later ones get 40 dp. sectionIndex
        // counts only added sections, so with categories A (empty), B and C, B gets 24 dp and C
        // gets 40 dp.
        int sectionMarginTopFirstPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

        int sectionIndex = 0;

        for (Map.Entry<String, ArrayList<Couponset>> entry : categorizedMap.entrySet()) {
            String categoryName = entry.getKey();
            ArrayList<Couponset> couponsets = entry.getValue();

            if (couponsets == null || couponsets.isEmpty()) {
                continue;
            }

            // Inflate the section layout
            View sectionView = inflater.inflate(R.layout.item_couponset_section, mSectionsContainer, false);

            // The cast to LinearLayout.LayoutParams holds because the section was inflated against
            // the LinearLayout container, which gives it that parent's params type.
            if (sectionIndex == 0) {
                LinearLayout.LayoutParams sectionParams = (LinearLayout.LayoutParams) sectionView.getLayoutParams();
                sectionParams.topMargin = sectionMarginTopFirstPx;
                sectionView.setLayoutParams(sectionParams);
            } else if (sectionIndex > 0){
                LinearLayout.LayoutParams sectionParams = (LinearLayout.LayoutParams) sectionView.getLayoutParams();
                sectionParams.topMargin = sectionMarginTopPx;
                sectionView.setLayoutParams(sectionParams);
            }

            TextView tvTitle = sectionView.findViewById(R.id.tv_section_title);

            // Set title with count: "Top Offers (10)"
            String titleText = categoryName + " (" + couponsets.size() + ")";
            tvTitle.setText(titleText);
            WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_bold, tvTitle);

            LinearLayout llAllButton = sectionView.findViewById(R.id.ll_all);
            // This tag is the only thing that tells onClick which category's "all" button was
            // pressed.
            llAllButton.setTag(categoryName); // Store category name for navigation
            llAllButton.setOnClickListener(this);

            TextView tvAll = sectionView.findViewById(R.id.tv_section_all);
            WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvAll);

            // Setup RecyclerView for this section
            RecyclerView rvSection = sectionView.findViewById(R.id.rv_section_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            rvSection.setLayoutManager(layoutManager);
            rvSection.setHasFixedSize(true);
            rvSection.addItemDecoration(new HorizontalSpaceItemDecoration(spacingInPixels));

            // Limit to first 5 items per section
            List<Couponset> displayList = couponsets.size() > MAX_ITEMS_PER_SECTION
                    ? new ArrayList<>(couponsets.subList(0, MAX_ITEMS_PER_SECTION))
                    : couponsets;

            CouponsetAdapter adapter = new CouponsetAdapter(this, displayList);
            adapter.setOnCouponsetClickListener(this);
            rvSection.setAdapter(adapter);

            // Add section to container
            mSectionsContainer.addView(sectionView);
            sectionIndex ++;
        }

        mSectionsLoading.setVisibility(View.GONE);
    }

    /**
     * Opens a full-height bottom sheet of category rows. It returns without showing anything when
     * there is no filter or no offer categories, even if the user has segments. Rows are added in
     * this order: the user's segments, a top-offers row, a "Green" row for GreenPass users, a
     * divider, then the filter's categories. A category with children is expandable into
     * subcategory rows. Every other row closes the sheet and opens CouponsetsActivity with its tag
     * as "category".
     */
    private void showFilterDialog() {
        Filter filter = WarplyManagerHelper.getFilter();
        if (filter == null || filter.getOfferCategories() == null || filter.getOfferCategories().isEmpty()) {
            return;
        }

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.FullScreenBottomSheetDialog);
        // Inflated with a null parent because the layout is handed straight to the dialog as its
        // content.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dl_filter, null);
        bottomSheetDialog.setContentView(dialogView);

        LinearLayout llFilterContainer = dialogView.findViewById(R.id.ll_filter_container);

        LinearLayout llFilterHeader = dialogView.findViewById(R.id.header_layout);
        TextView headerTitle = llFilterHeader.findViewById(R.id.tv_header_title);
        WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_bold, headerTitle);
        ImageView headerClose = llFilterHeader.findViewById(R.id.dlg_close_icon);
        headerClose.setOnClickListener(v -> bottomSheetDialog.dismiss());

        LayoutInflater inflater = LayoutInflater.from(this);
        User filterUser = WarplyManagerHelper.getUser();
        // A missing user or segment list is treated as an empty list, so the sheet then starts
        // with the top-offers row.
        ArrayList<String> userSegments = (filterUser != null && filterUser.getUserSegmentsList() != null)
                ? filterUser.getUserSegmentsList()
                : new ArrayList<>();

        // This check is case-sensitive, while the "personal" skip below ignores case. A segment
        // spelled "greenpass" would therefore be listed as an ordinary row and would not enable
        // the Green row.
        boolean userHasGreenPass = userSegments.contains("GreenPass");

        for (String segment : userSegments) {
            if ("GreenPass".equals(segment)) continue;
            if ("personal".equalsIgnoreCase(segment)) continue;

            View segmentRow = inflater.inflate(R.layout.item_filter_category,
                    llFilterContainer, false);

            TextView tvSegmentName = segmentRow.findViewById(R.id.tv_category_name);
            ImageView ivSegmentArrow = segmentRow.findViewById(R.id.iv_arrow);

            tvSegmentName.setText(segment);
            WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvSegmentName);
            ivSegmentArrow.setVisibility(View.GONE);
            segmentRow.setTag(segment);
            segmentRow.setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                Intent filterIntent = new Intent(HomeActivity.this, CouponsetsActivity.class);
                // The category comes from the tapped view's tag, which was set to the segment
                // text.
                filterIntent.putExtra("category", (String) v.getTag());
                startActivity(filterIntent);
            });
            llFilterContainer.addView(segmentRow);
        }

        View topOffersRow = inflater.inflate(R.layout.item_filter_category, llFilterContainer, false);
        TextView tvTopOffers = topOffersRow.findViewById(R.id.tv_category_name);
        ImageView ivTopOffersArrow = topOffersRow.findViewById(R.id.iv_arrow);
        tvTopOffers.setText(getString(R.string.lbl_top_offers));
        WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvTopOffers);
        ivTopOffersArrow.setVisibility(View.GONE);
        // The category extra for this row is the localized label text itself.
        topOffersRow.setTag(getString(R.string.lbl_top_offers));
        topOffersRow.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            Intent filterIntent = new Intent(HomeActivity.this, CouponsetsActivity.class);
            filterIntent.putExtra("category", (String) v.getTag());
            startActivity(filterIntent);
        });
        llFilterContainer.addView(topOffersRow);

        if (userHasGreenPass){
            View greenRow = inflater.inflate(R.layout.item_filter_category, llFilterContainer, false);
            TextView tvGreenName = greenRow.findViewById(R.id.tv_category_name);
            ImageView ivGreenArrow = greenRow.findViewById(R.id.iv_arrow);
            tvGreenName.setText("Green");
            WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvGreenName);
            ivGreenArrow.setVisibility(View.GONE);
            greenRow.setTag("Green");
            greenRow.setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                Intent filterIntent = new Intent(HomeActivity.this, CouponsetsActivity.class);
                filterIntent.putExtra("category", (String) v.getTag());
                startActivity(filterIntent);
            });
            llFilterContainer.addView(greenRow);
        }

        View divider = new View(this);
        // The divider is a fixed 1 px high, not 1 dp, and has 24 dp insets on both sides.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        int dividerMarginPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        dividerParams.setMarginStart(dividerMarginPx);
        dividerParams.setMarginEnd(dividerMarginPx);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(getColor(R.color.custom_grey12));
        llFilterContainer.addView(divider);

        for (Filter.OfferCategory parent : filter.getOfferCategories()) {
            // A category with a null admin name is skipped together with all of its children.
            if (parent.getAdminName() == null) continue;

            View categoryRow = inflater.inflate(R.layout.item_filter_category, llFilterContainer, false);
            TextView tvCategoryName = categoryRow.findViewById(R.id.tv_category_name);
            ImageView ivArrow = categoryRow.findViewById(R.id.iv_arrow);

            tvCategoryName.setText(parent.getAdminName());
            WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvCategoryName);

            // A category with a non-empty child list becomes an expandable header; otherwise it is
            // a leaf that navigates directly.
            boolean hasChildren = parent.getChildren() != null && !parent.getChildren().isEmpty();

            if (!hasChildren) {
                ivArrow.setVisibility(View.GONE);
                categoryRow.setTag(parent.getAdminName());
                categoryRow.setOnClickListener(v -> {
                    bottomSheetDialog.dismiss();
                    Intent filterIntent = new Intent(HomeActivity.this, CouponsetsActivity.class);
                    filterIntent.putExtra("category", (String) v.getTag());
                    startActivity(filterIntent);
                });
                llFilterContainer.addView(categoryRow);
            } else {
                ivArrow.setVisibility(View.VISIBLE);

                // The child container is added right after its parent row and starts hidden. Its
                // children are built once, when the sheet is created.
                LinearLayout childContainer = new LinearLayout(this);
                childContainer.setOrientation(LinearLayout.VERTICAL);
                childContainer.setVisibility(View.GONE);
                childContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                for (Filter.OfferCategory child : parent.getChildren()) {
                    // Children with a null name are skipped. If every child is skipped, the parent
                    // still shows an arrow and expands to an empty container.
                    if (child.getAdminName() == null) continue;

                    View childRow = inflater.inflate(R.layout.item_filter_subcategory, childContainer, false);
                    TextView tvSubcategoryName = childRow.findViewById(R.id.tv_subcategory_name);
                    tvSubcategoryName.setText(child.getAdminName());
                    WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvSubcategoryName);
                    childRow.setTag(child.getAdminName());
                    // A subcategory tap sends the parent's name as "category" and the child's
                    // name, read from the row's tag, as "subcategory".
                    childRow.setOnClickListener(v -> {
                        bottomSheetDialog.dismiss();
                        Intent filterIntent = new Intent(HomeActivity.this, CouponsetsActivity.class);
                        filterIntent.putExtra("category", parent.getAdminName());
                        filterIntent.putExtra("subcategory", (String) v.getTag());
                        startActivity(filterIntent);
                    });
                    childContainer.addView(childRow);
                }

                // Expanded state is read from the container's visibility, and the arrow turns to
                // 180° when open and back to 0° when closed, over 200 ms.
                categoryRow.setOnClickListener(v -> {
                    boolean isExpanded = childContainer.getVisibility() == View.VISIBLE;
                    if (isExpanded) {
                        childContainer.setVisibility(View.GONE);
                        ivArrow.animate().rotation(0f).setDuration(200).start();
                    } else {
                        childContainer.setVisibility(View.VISIBLE);
                        ivArrow.animate().rotation(180f).setDuration(200).start();
                    }
                });

                llFilterContainer.addView(categoryRow);
                llFilterContainer.addView(childContainer);
            }
        }

        // The resizing is posted to the sheet view so it runs after layout. It sets the sheet's
        // height and peek height to the screen height, skips the collapsed state, opens it fully
        // and turns off dragging, so the sheet cannot be dragged down.
        bottomSheetDialog.setOnShowListener(dialog -> {
            View bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.post(() -> {
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;

                    ViewGroup.LayoutParams lp = bottomSheet.getLayoutParams();
                    lp.height = screenHeight;
                    bottomSheet.setLayoutParams(lp);

                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setSkipCollapsed(true);
                    behavior.setPeekHeight(screenHeight);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setDraggable(false);
                });
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Scans every category's list in map order and returns the first couponset whose uuid matches,
     * so a couponset listed in several categories is found in the first of them. It returns null
     * when the map is null or nothing matches. uuid must not be null, because equals is called on
     * it.
     */
    private Couponset findCouponsetByUuid(String uuid) {
        LinkedHashMap<String, ArrayList<Couponset>> categorizedMap = WarplyManagerHelper.getCouponsetCategorizedMap();
        if (categorizedMap != null) {
            for (ArrayList<Couponset> couponsets : categorizedMap.values()) {
                for (Couponset couponset : couponsets) {
                    if (uuid.equals(couponset.getUuid())) {
                        return couponset;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shows the questionnaire in a full-screen dialog. With no questions it returns before
     * changing any state. Otherwise it resets the index and custom1 picks, seeds the answers from
     * the server and renders the first question.
     */
    private void showQuestionnaireDialog(User.Questionnaire questionnaire) {
        if (questionnaire.getQuestions() == null || questionnaire.getQuestions().isEmpty()) {
            return;
        }

        Dialog questionnaireDialog = new Dialog(HomeActivity.this, R.style.FullScreenDialogStyle);
        View dialogView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.dialog_fullscreen_questionnaire, null);
        questionnaireDialog.setContentView(dialogView);

        if (questionnaireDialog.getWindow() != null) {
            questionnaireDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ImageView ivClose = dialogView.findViewById(R.id.iv_back);
        // The back icon steps back one question; on the first question it closes the dialog, and
        // nothing is sent to the server.
        ivClose.setOnClickListener(v -> {
            if (mCurrentQuestionIndex > 0) {
                mCurrentQuestionIndex--;
                renderQuestion(questionnaire, dialogView, questionnaireDialog);
            } else {
                questionnaireDialog.dismiss();
            }
        });

        // Resetting here makes every opening start at the first question, even after an earlier
        // session was abandoned part way.
        mCurrentQuestionIndex = 0;
        mCustom1Selections = new String[3];

        // Pre-fill any previously saved answers from server
        User user = WarplyManagerHelper.getUser();
        // The server answers are copied into a new list, so saveAnswer's removals and additions
        // never change the user's own list.
        ArrayList<User.QuestionnaireAnswer> serverAnswers = user != null ? user.getQuestionnaireAnswers() : null;
        if (serverAnswers != null && !serverAnswers.isEmpty()) {
            mQuestionnaireAnswers = new ArrayList<>(serverAnswers);
        } else {
            mQuestionnaireAnswers = new ArrayList<>();
        }

        // The first question is rendered before show so the dialog appears already filled in.
        renderQuestion(questionnaire, dialogView, questionnaireDialog);

        questionnaireDialog.show();
    }

    /**
     * Renders the current question into the same dialog view each time, clearing the options and
     * replacing the Next listener on every call. selectedPositions is local to one render and
     * shared by that render's option, popup and Next handlers. Next saves the answer and then
     * either renders the following question or submits every answer.
     */
    private void renderQuestion(User.Questionnaire questionnaire, View dialogView, Dialog dialog) {
        if (mCurrentQuestionIndex >= questionnaire.getQuestions().size()) {
            return; // Should not happen if finish is handled
        }

        TextView tvQuestionCount = dialogView.findViewById(R.id.tv_question_count);
        // Shows a one-based position, e.g. index 1 of 5 questions reads "2/5".
        tvQuestionCount.setText(String.valueOf(mCurrentQuestionIndex + 1) + "/" + String.valueOf(questionnaire.getQuestions().size()));

        TextView tvQuestionHeaderTitle = dialogView.findViewById(R.id.tv_question_header_title);
        TextView tvQuestionHeaderSubtitle = dialogView.findViewById(R.id.tv_question_subtitle);

        User.Question question = questionnaire.getQuestions().get(mCurrentQuestionIndex);
        TextView tvQuestionTitle = dialogView.findViewById(R.id.tv_question_title);
        LinearLayout llOptionsContainer = dialogView.findViewById(R.id.ll_options_container);
        LinearLayout llNextButton = dialogView.findViewById(R.id.ll_next_button);

        tvQuestionTitle.setText(question.getQuestion());
        WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_bold, tvQuestionTitle, tvQuestionCount, tvQuestionHeaderTitle);
        WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvQuestionHeaderSubtitle);
        llOptionsContainer.removeAllViews();

        JSONArray options = question.getOptions();
        String type = question.getType();

        // State for current question
        List<Integer> selectedPositions = new ArrayList<>();

        // Looks for an answer already recorded for this question id, whether from the server or
        // from an earlier Next, to prefill the controls.
        User.QuestionnaireAnswer existingAnswer = null;
        for (User.QuestionnaireAnswer qa : mQuestionnaireAnswers) {
            if (qa.getQuestionId() == question.getId()) { existingAnswer = qa; break; }
        }
        final User.QuestionnaireAnswer prefillAnswer = existingAnswer;

        if ("select".equals(type)) {
            tvQuestionHeaderSubtitle.setVisibility(View.GONE);
            // Create Dropdown Header
            View dropdownHeader = LayoutInflater.from(HomeActivity.this).inflate(R.layout.item_questionnaire_list_header, llOptionsContainer, false);
            TextView tvDropdownTitle = dropdownHeader.findViewById(R.id.tv_dropdown_option_header);
            ImageView ivArrow = dropdownHeader.findViewById(R.id.iv_terms_arrow);

            // The header shows the saved first answer if there is one, otherwise the first option,
            // otherwise the fixed prompt string. Showing the first option does not select it; only
            // the saved answer or a pick fills selectedPositions.
            String prefillText = (prefillAnswer != null && !prefillAnswer.getAnswerList().isEmpty())
                    ? prefillAnswer.getAnswerList().get(0)
                    : (options != null && options.length() > 0 ? options.optString(0) : "Επιλέξτε");
            tvDropdownTitle.setText(prefillText);
            WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvDropdownTitle);

            llOptionsContainer.addView(dropdownHeader);

            // Setup Popups options
            List<String> popupOptions = new ArrayList<>();
            if (options != null) {
                for (int i = 0; i < options.length(); i++) {
                    popupOptions.add(options.optString(i));
                }
            }

            // Keep the previously saved answer selected
            if (prefillAnswer != null && !prefillAnswer.getAnswerList().isEmpty()) {
                // The saved text is matched against the current options. If the options changed
                // and the text is gone, indexOf returns -1 and nothing is preselected.
                int prefillIndex = popupOptions.indexOf(prefillAnswer.getAnswerList().get(0));
                if (prefillIndex >= 0) {
                    selectedPositions.add(prefillIndex);
                }
            }

            // Reuses convertView when the list provides one and binds the option text and font
            // into the custom row layout.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(HomeActivity.this, R.layout.item_questionnaire_list_option, popupOptions) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_questionnaire_list_option, parent, false);
                    }

                    // Bind data
                    TextView tvOption = convertView.findViewById(R.id.tv_dropdown_option_title);
                    if (tvOption != null) {
                        tvOption.setText(getItem(position));
                        WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvOption);
                    }

                    return convertView;
                }
            };

            ListPopupWindow listPopupWindow = new ListPopupWindow(HomeActivity.this);
            listPopupWindow.setAdapter(adapter);
            listPopupWindow.setAnchorView(dropdownHeader);
            listPopupWindow.setModal(true);
            // Maximum height for dropdown list (275dp)
            listPopupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, getResources().getDisplayMetrics()));

            // Show Popup when Header Clicked
            dropdownHeader.setOnClickListener(v -> {
                ivArrow.animate().rotation(180f).setDuration(200).start();
                // The width is set at tap time because the header's width is known only after
                // layout.
                listPopupWindow.setWidth(dropdownHeader.getWidth());
                listPopupWindow.show();
            });

            // Close Popup
            listPopupWindow.setOnDismissListener(() -> ivArrow.animate().rotation(0f).setDuration(200).start());

            // Handle Selection
            listPopupWindow.setOnItemClickListener((parent, view, pos, id) -> {
                // A select question keeps exactly one position: clear, then add the picked one.
                selectedPositions.clear();
                selectedPositions.add(pos);
                tvDropdownTitle.setText(popupOptions.get(pos));
                listPopupWindow.dismiss();
            });
        } else if ("custom1".equals(type)) {
            // Custom1 options are an array of arrays, one per group. Only the first three groups
            // have header labels; mCustom1Selections has at least three slots and one per group.
            String[] headers = {"Ενήλικες", "Παιδιά έως 9 ετών", "Παιδιά 10-18 ετών"};
            // For example, two groups give 3 slots and four groups give 4 slots.
            mCustom1Selections = new String[Math.max(3, options != null ? options.length() : 0)];

            // Pre-fill from the flat answer list, one entry per age group
            if (prefillAnswer != null) {
                ArrayList<String> prefillList = prefillAnswer.getAnswerList();
                // Math.min caps the prefill at the slots even if the saved list is longer.
                for (int k = 0; k < Math.min(prefillList.size(), mCustom1Selections.length); k++) {
                    mCustom1Selections[k] = prefillList.get(k);
                }
            }

            if (options != null) {
                // Iterate through options (each is a child array for an age group)
                for (int i = 0; i < options.length(); i++) {
                    Object outerItem = options.opt(i);
                    // A non-array entry gets no dropdown, but the index i still names the slot, so
                    // slots stay aligned with option positions.
                    if (outerItem instanceof JSONArray) {
                        JSONArray innerList = (JSONArray) outerItem;
                        // Build string options list from inner array
                        List<String> popupOptions = new ArrayList<>();
                        for (int j = 0; j < innerList.length(); j++) {
                            popupOptions.add(innerList.optString(j));
                        }

                        // Inflate custom container
                        View customContainer = LayoutInflater.from(HomeActivity.this).inflate(R.layout.item_questionnaire_list_custom, llOptionsContainer, false);
                        LinearLayout llCustomContainer = customContainer.findViewById(R.id.ll_option_container);
                        TextView tvHeaderTitle = customContainer.findViewById(R.id.tv_dropdown_option_header);

                        if (i < headers.length) {
                            tvHeaderTitle.setText(headers[i]);
                        }
                        WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvHeaderTitle);

                        // Create Dropdown Header
                        View dropdownHeader = LayoutInflater.from(HomeActivity.this).inflate(R.layout.item_questionnaire_list_header, llCustomContainer, false);
                        TextView tvDropdownTitle = dropdownHeader.findViewById(R.id.tv_dropdown_option_header);
                        ImageView ivArrow = dropdownHeader.findViewById(R.id.iv_terms_arrow);

                        // Override the dropdown height to 55dp
                        LinearLayout.LayoutParams dropdownParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        55,
                                        getResources().getDisplayMetrics()
                                )
                        );
                        dropdownHeader.setLayoutParams(dropdownParams);

                        // A group shows its stored pick, or the fixed prompt string when its slot
                        // is null or empty.
                        String custom1Prefill = (mCustom1Selections[i] != null && !mCustom1Selections[i].isEmpty())
                                ? mCustom1Selections[i] : "Επιλέξτε";
                        tvDropdownTitle.setText(custom1Prefill);
                        WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvDropdownTitle);

                        llCustomContainer.addView(dropdownHeader);

                        // Setup Popups options
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(HomeActivity.this, R.layout.item_questionnaire_list_option, popupOptions) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                if (convertView == null) {
                                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_questionnaire_list_option, parent, false);
                                }

                                TextView tvOption = convertView.findViewById(R.id.tv_dropdown_option_title);
                                if (tvOption != null) {
                                    tvOption.setText(getItem(position));
                                    WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_regular, tvOption);
                                }

                                return convertView;
                            }
                        };

                        ListPopupWindow listPopupWindow = new ListPopupWindow(HomeActivity.this);
                        listPopupWindow.setAdapter(adapter);
                        listPopupWindow.setAnchorView(dropdownHeader);
                        listPopupWindow.setModal(true);
                        // Group popups are capped at 300 dp, taller than the 275 dp used for
                        // select questions.
                        listPopupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()));

                        // Show Popup when Header Clicked
                        dropdownHeader.setOnClickListener(v -> {
                            ivArrow.animate().rotation(180f).setDuration(200).start();
                            listPopupWindow.setWidth(dropdownHeader.getWidth());
                            listPopupWindow.show();
                        });

                        // Close Popup
                        listPopupWindow.setOnDismissListener(() -> ivArrow.animate().rotation(0f).setDuration(200).start());

                        // Handle Selection
                        int headerIndex = i; // capture for lambda
                        // A pick is written straight into its group's slot and becomes part of the
                        // answers only when Next calls saveAnswer.
                        listPopupWindow.setOnItemClickListener((parent, view, pos, id) -> {
                            mCustom1Selections[headerIndex] = popupOptions.get(pos);
                            tvDropdownTitle.setText(popupOptions.get(pos));
                            listPopupWindow.dismiss();
                        });

                        llOptionsContainer.addView(customContainer);
                    }
                }
            }
        } else if ("multi".equals(type) || "string".equals(type)) {
            // The subtitle is hidden for single-choice "string" questions and shown for "multi"
            // questions.
            if ("string".equals(type)) {
                tvQuestionHeaderSubtitle.setVisibility(View.GONE);
            } else if ("multi".equals(type)) {
                tvQuestionHeaderSubtitle.setVisibility(View.VISIBLE);
            }

            if (options != null) {
                for (int i = 0; i < options.length(); i++) {
                    int position = i;
                    String optionText = options.optString(i);

                    // Also skip array-typed options in the general multi/string branch
                    if (optionText.startsWith("[")) {
                        continue;
                    }

                    View optionView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.item_questionnaire_option, llOptionsContainer, false);
                    LinearLayout llOptionContainer = optionView.findViewById(R.id.ll_option_container);
                    TextView tvOptionTitle = optionView.findViewById(R.id.tv_option_title);

                    tvOptionTitle.setText(optionText);
                    WarpUtils.renderCustomFont(HomeActivity.this, R.font.ping_lcg_bold, tvOptionTitle);

                    // Prefill compares option text, so a saved answer preselects every option
                    // whose text it contains.
                    boolean isPrefilled = prefillAnswer != null && prefillAnswer.getAnswerList().contains(optionText);
                    if (isPrefilled) {
                        llOptionContainer.setBackground(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.shape_questionnaire_option_selected));
                        selectedPositions.add(position);
                    } else {
                        llOptionContainer.setBackground(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.shape_questionnaire_option_unselected));
                    }

                    // A "string" question keeps one selected position; a "multi" question toggles
                    // the tapped one. The cast to Integer makes remove delete by value rather than
                    // by index.
                    optionView.setOnClickListener(v -> {
                        if ("string".equals(type)) {
                            selectedPositions.clear();
                            selectedPositions.add(position);
                        } else if ("multi".equals(type)) {
                            if (selectedPositions.contains(position)) {
                                selectedPositions.remove((Integer) position);
                            } else {
                                selectedPositions.add(position);
                            }
                        }

                        // Every row is recoloured from selectedPositions, matching a row by its
                        // child index in the container.
                        for (int j = 0; j < llOptionsContainer.getChildCount(); j++) {
                            View childView = llOptionsContainer.getChildAt(j);
                            LinearLayout childContainer = childView.findViewById(R.id.ll_option_container);
                            if (childContainer != null) {
                                if (selectedPositions.contains(j)) {
                                    childContainer.setBackground(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.shape_questionnaire_option_selected));
                                } else {
                                    childContainer.setBackground(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.shape_questionnaire_option_unselected));
                                }
                            }
                        }
                    });
                    llOptionsContainer.addView(optionView);
                }
            }
        }

        // The current question is always saved before moving on, so Back followed by Next keeps
        // the latest pick.
        llNextButton.setOnClickListener(v -> {
            saveAnswer(question, selectedPositions, options, type);
            if (mCurrentQuestionIndex < questionnaire.getQuestions().size() - 1) {
                mCurrentQuestionIndex++;
                renderQuestion(questionnaire, dialogView, dialog);
            } else {
                // End of Questionnaire -> Submit all answers to Warply - saveQuestionnaire
                String questionnaireId = questionnaire.getQuestionnaireId();
                // Sends the full answer list with the questionnaire id. Both outcomes close the
                // dialog. Reopening afterwards reseeds the answers from the user object, so on
                // failure the answers entered here are not kept for the next attempt.
                WarplyManager.saveQuestionnaire(mQuestionnaireAnswers, questionnaireId, new CallbackReceiver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        dialog.dismiss();

                        // Refresh user to pick up the updated questionnaire answers
                        WarplyManager.getUser(mUserReceiver);

                        // The confirmation alert is skipped once the activity is finishing, since
                        // a dialog cannot be shown on a window that is going away.
                        if (!isFinishing()) {
                            new AlertDialog.Builder(HomeActivity.this)
                                    .setTitle(getString(R.string.demo_questionnaire_title))
                                    .setMessage("Οι απαντήσεις σου αποθηκεύτηκαν επιτυχώς!")
                                    .setPositiveButton("OK", (d, which) -> { d.dismiss(); })
                                    .show();
                        }
                    }

                    @Override
                    public void onFailure(int error) {
                        dialog.dismiss();

                        if (!isFinishing()) {
                            new AlertDialog.Builder(HomeActivity.this)
                                    .setTitle(getString(R.string.demo_questionnaire_title))
                                    .setMessage("Κάτι πήγε στραβά. Παρακαλώ δοκίμασε ξανά.")
                                    .setPositiveButton("OK", (d, which) -> { d.dismiss(); })
                                    .show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces this question's answer. The old entry is removed first, so when nothing is selected
     * the question ends up with no recorded answer. String and select questions store one option
     * text, multi questions store every selected text, and custom1 questions store one entry per
     * slot.
     */
    private void saveAnswer(User.Question question, List<Integer> selectedPositions, JSONArray options, String type) {
        mQuestionnaireAnswers.removeIf(a -> a.getQuestionId() == question.getId());

        User.QuestionnaireAnswer answer = new User.QuestionnaireAnswer();

        answer.setQuestionId(question.getId());
        answer.setVersion(question.getVersion());

        // For select questions the positions index popupOptions, which was built one to one from
        // options, so optString returns the same text that was picked.
        if ("string".equals(type) || "select".equals(type)) {
            if (!selectedPositions.isEmpty()) {
                JSONArray arr = new JSONArray();
                arr.put(options.optString(selectedPositions.get(0)));
                answer.setAnswer(arr);
                answer.setSingleAnswer(true);
                mQuestionnaireAnswers.add(answer);
            }
        } else if ("multi".equals(type)) {
            if (!selectedPositions.isEmpty()) {
                JSONArray arr = new JSONArray();
                // The texts follow selection order, e.g. tapping options 2 and then 0 saves
                // [option 2, option 0].
                for (int pos : selectedPositions) {
                    arr.put(options.optString(pos));
                }
                answer.setAnswer(arr);
                answer.setSingleAnswer(false);
                mQuestionnaireAnswers.add(answer);
            }
        } else if ("custom1".equals(type)) {
            // Custom1 stores one entry per slot (three, or one per group when there are more),
            // using "" for an unset group. For example, if only the first of three groups is
            // picked as "2", the answer is ["2","",""].
            JSONArray arr = new JSONArray();
            // Unlike the other types, a custom1 answer is added even when no group was picked,
            // e.g. ["","",""].
            for (String sel : mCustom1Selections) {
                arr.put(sel != null ? sel : "");
            }
            answer.setAnswer(arr);
            answer.setSingleAnswer(false);
            mQuestionnaireAnswers.add(answer);
        }
    }

    /* Callbacks -------------------------------------------------------- */
    private final CallbackReceiver<ArrayList<CarouselItem>> mCarouselCallback = new CallbackReceiver<ArrayList<CarouselItem>>() {
        @Override
        public void onSuccess(ArrayList<CarouselItem> result) {
            mPbLoading.setVisibility(View.GONE);
            // Set up viewpager with data
            if (result != null && !result.isEmpty()){
                result.forEach(bannerItem -> {
                    Glide.with(getApplicationContext()).load(bannerItem.getAppImg()).diskCacheStrategy(DiskCacheStrategy.DATA).preload();
                });
                setupBannerCarousel();
            } else {
                mViewPager.setVisibility(View.GONE);
            }

            // The raw result, which may be null, completes the future; only the failure path
            // substitutes an empty list.
            carouselFuture.set(result);
        }

        @Override
        public void onFailure(int errorCode) {
            mPbLoading.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            carouselFuture.set(new ArrayList<>());
        }
    };

    /**
     * Hides the section loader, builds the sections only for a non-empty result, then completes
     * couponsetsFuture. Failure completes it with an empty map.
     */
    private final CallbackReceiver<LinkedHashMap<String, ArrayList<Couponset>>> mCouponsetsCallback = new CallbackReceiver<LinkedHashMap<String, ArrayList<Couponset>>>() {
        @Override
        public void onSuccess(LinkedHashMap<String, ArrayList<Couponset>> result) {
            mSectionsLoading.setVisibility(View.GONE);
            if (result != null && !result.isEmpty()) {
                setupCouponsetSections(result);
            }

            couponsetsFuture.set(result);
        }

        @Override
        public void onFailure(int errorCode) {
            mSectionsLoading.setVisibility(View.GONE);
            couponsetsFuture.set(new LinkedHashMap<>());
        }
    };

    /**
     * Shows a toast and sets the counter to the number of coupons whose status is 1. On failure
     * only a toast is shown and the counter keeps its layout text.
     */
    private final CallbackReceiver<ArrayList<Coupon>> mCouponsCallback = new CallbackReceiver<ArrayList<Coupon>>() {
        @Override
        public void onSuccess(ArrayList<Coupon> result) {
            Toast.makeText(HomeActivity.this, "COUPONS SUCCESS", Toast.LENGTH_SHORT).show();

            // Calculate active Coupons
            int activeCoupons = 0;
            for (Coupon coupon : result){
                if (coupon.getStatus() == 1){
                    activeCoupons++;
                }
            }
            mTvMyCouponsValue.setText(String.valueOf(activeCoupons));
        }

        @Override
        public void onFailure(int errorCode) {
            Toast.makeText(HomeActivity.this, "COUPONS ERROR", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Receives the user refresh after a questionnaire is submitted and ignores both outcomes.
     */
    private final CallbackReceiver<User> mUserReceiver = new CallbackReceiver<User>() {
        @Override
        public void onSuccess(User user) { }

        @Override
        public void onFailure(int errorCode) { }
    };
}
