/*
 * Drives the home screen against the test backend on a 1200dp by 2000dp screen: the user tags, the
 * active coupons count, banners, category sections, the filter sheet and the questionnaire dialog.
 * Each test logs in, fetches the user and opens Home, then waits until both loaders are hidden and
 * the coupons success toast has shown, so every section is built before it is read. Clicks are
 * checked through the intent they start, and saved questionnaire answers are read back from the
 * user stored in WarplyManagerHelper.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.activities.CouponsActivity;
import ly.warp.sdk.activities.CouponsetsActivity;
import ly.warp.sdk.activities.HomeActivity;
import ly.warp.sdk.activities.SingleCouponsetActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.User;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h2000dp")
public class HomeActivityTest extends SdkTestBase {

    /** Logs in, fetches the user as the login screen does, and opens Home until its data is in. */
    private HomeActivity openHome(String email) {
        return openHome(email, false);
    }

    /**
     * With tokenExpired set, the backend expires the access tokens only after login and the user
     * fetch, so it is Home's own calls that meet the expired token.
     */
    private HomeActivity openHome(String email, boolean tokenExpired) {
        login(email);
        new Outcome<User>() {{ WarplyManager.getUser(this); await(); }};
        if (tokenExpired) backend.expireAccessTokens();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // All three must hold together: the sections loader and the main loader hidden, and the
        // latest toast reporting the coupons call's success.
        waitFor(() -> activity.findViewById(R.id.rl_sections_loading).getVisibility() == View.GONE
                && activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE
                && "COUPONS SUCCESS".equals(ShadowToast.getTextOfLatestToast()));
        return activity;
    }

    /**
     * Titles are collected in container order, each with its count in brackets, for example "Food
     * (6)".
     */
    private static List<String> sectionTitles(HomeActivity activity) {
        ViewGroup sections = activity.findViewById(R.id.ll_sections_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < sections.getChildCount(); i++) {
            titles.add(((TextView) sections.getChildAt(i).findViewById(R.id.tv_section_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Matching by prefix lets a test name a section without its count; a missing section ends the
     * test with an AssertionError naming the prefix.
     */
    private static View section(HomeActivity activity, String titlePrefix) {
        ViewGroup sections = activity.findViewById(R.id.ll_sections_container);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View section = sections.getChildAt(i);
            if (((TextView) section.findViewById(R.id.tv_section_title)).getText().toString().startsWith(titlePrefix)) {
                return section;
            }
        }
        throw new AssertionError("no section " + titlePrefix);
    }

    /**
     * The list is laid out first so the holder at the given position exists to be clicked.
     */
    private static void clickItem(RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The couponset is read back as the Parcelable "offer_item" extra after checking the started
     * screen is the single couponset page.
     */
    private Couponset startedCouponset() {
        Intent next = nextStartedActivity();
        assertEquals(SingleCouponsetActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra("offer_item");
    }

    @Test
    public void homeShowsTagsActiveCouponCountBannersAndGroupedSections() {
        HomeActivity activity = openHome(DEMO_USER);

        LinearLayout tags = activity.findViewById(R.id.ll_user_tags);
        assertEquals(2, tags.getChildCount());
        assertEquals("GreenPass", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("2", text(activity, R.id.tv_my_coupons_value));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.banner_viewpager)).getAdapter().getItemCount());
        // Sections keep this fixed order, each with its couponset count.
        assertEquals("[Students (1), Top offers (1), Green (1), Food (6), Shopping (1), Other (1)]", sectionTitles(activity).toString());
        RecyclerView food = section(activity, "Food").findViewById(R.id.rv_section_list);
        // The Food list shows five cards, while its title counts six couponsets.
        assertEquals(5, food.getAdapter().getItemCount());
    }

    /**
     * Even with expired access tokens every call still loads its data, and both tokens remain
     * stored afterwards.
     */
    @Test
    public void homeOpenedWithAnExpiredTokenRefreshesItForEachCallAndKeepsTheSession() {
        HomeActivity activity = openHome(DEMO_USER, true);

        assertEquals("2", text(activity, R.id.tv_my_coupons_value));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.banner_viewpager)).getAdapter().getItemCount());
        assertEquals(6, ((ViewGroup) activity.findViewById(R.id.ll_sections_container)).getChildCount());
        assertNotNull(storedAuth("access_token"));
        assertNotNull(storedAuth("refresh_token"));
    }

    /**
     * Without login every call fails, so the test waits for the coupons error toast and for both
     * loaders to hide before checking that tags, banners and sections stay empty.
     */
    @Test
    public void homeWithoutLoginHidesItsLoadersWhenTheCallsFail() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        waitFor(() -> "COUPONS ERROR".equals(ShadowToast.getTextOfLatestToast())
                && activity.findViewById(R.id.rl_sections_loading).getVisibility() == View.GONE);
        // The main loader is waited for on its own, after the sections loader and the error toast.
        waitFor(() -> activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_user_tags).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_viewpager).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ll_sections_container)).getChildCount());
    }

    @Test
    public void couponsetCardOpensItsCouponsetButALockedOneDoesNothing() {
        HomeActivity activity = openHome(DEMO_USER);
        RecyclerView food = section(activity, "Food").findViewById(R.id.rv_section_list);

        clickItem(food, 0);
        assertEquals("cs-coffee", startedCouponset().getUuid());

        // The stored Food list is read in the order the section shows it, to find the index of its
        // first locked couponset; the demo data must hold one, or get runs past the end of the
        // list and throws.
        List<Couponset> foodSets = WarplyManagerHelper.getCouponsetCategorizedMap().get("Food");
        int locked = 0;
        while (!foodSets.get(locked).isLocked()) locked++;
        clickItem(food, locked);
        assertNull(nextStartedActivity());
    }

    /**
     * Banner 0 is an offer that opens cs-cinema; banner 1 is a contest that opens the web page.
     */
    @Test
    public void offerBannerOpensItsCouponsetAndContestBannerOpensTheCampaignPage() {
        HomeActivity activity = openHome(DEMO_USER);
        RecyclerView banners = activity.findViewById(R.id.banner_viewpager);

        clickItem(banners, 0);
        assertEquals("cs-cinema", startedCouponset().getUuid());

        clickItem(banners, 1);
        Intent web = nextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("url");
        // The page URL carries app_uuid first and the access token that is stored now, as
        // constructCampaignUrl builds it.
        assertTrue(url, url.startsWith("http://localhost:18089/contest/win-a-bike?app_uuid="));
        assertTrue(url, url.contains("access_token=" + storedAuth("access_token")));
    }

    /**
     * A section's All button opens the category screen with the section's category; My coupons
     * opens the coupons list.
     */
    @Test
    public void sectionAllOpensTheCategoryAndMyCouponsOpensTheCoupons() {
        HomeActivity activity = openHome(DEMO_USER);

        section(activity, "Top offers").findViewById(R.id.ll_all).performClick();
        Intent next = nextStartedActivity();
        assertEquals(CouponsetsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Top offers", next.getStringExtra("category"));

        activity.findViewById(R.id.ll_my_coupons).performClick();
        assertEquals(CouponsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filterSheetListsSegmentsTopOffersGreenAndExpandableCategories() {
        HomeActivity activity = openHome(DEMO_USER);
        activity.findViewById(R.id.ll_search_filter_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ViewGroup rows = sheet.findViewById(R.id.ll_filter_container);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.tv_category_name);
            // Rows without a category name, such as the subcategory groups, are skipped, so only
            // the top-level names are listed.
            if (name != null) names.add(name.getText().toString());
        }
        assertEquals("[Students, Top offers, Green, Food, Entertainment, Shopping, Mobility]", names.toString());

        // Row 4 is Food and row 5 its subcategory group, which starts hidden and opens when Food
        // is clicked.
        View food = rows.getChildAt(4);
        ViewGroup children = (ViewGroup) rows.getChildAt(5);
        assertEquals(View.GONE, children.getVisibility());
        food.performClick();
        assertEquals(View.VISIBLE, children.getVisibility());
        // Picking a subcategory opens the category screen with both the category and the
        // subcategory, and closes the sheet.
        children.getChildAt(0).performClick();
        Intent next = nextStartedActivity();
        assertEquals("Food", next.getStringExtra("category"));
        assertEquals("Coffee", next.getStringExtra("subcategory"));
        assertTrue(!sheet.isShowing());

        activity.findViewById(R.id.ll_search_filter_button).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_filter_container)).getChildAt(1).performClick();
        // Row 1 sends the text of the top offers label as its category.
        assertEquals(activity.getString(R.string.lbl_top_offers), nextStartedActivity().getStringExtra("category"));
    }

    /**
     * The questionnaire opens by itself once a second of main looper time has passed; it has four
     * questions, and answers are saved only at the last Next.
     */
    @Test
    public void questionnaireOpensByItselfAndSavesTheAnswersAtTheLastNext() {
        HomeActivity activity = openHome(DEMO_USER);
        // Running the main looper ahead a second lets the delayed opening of the questionnaire
        // take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView count = dialog.findViewById(R.id.tv_question_count);
        ViewGroup options = dialog.findViewById(R.id.ll_options_container);
        View next = dialog.findViewById(R.id.ll_next_button);
        assertEquals("1/4", count.getText().toString());

        next.performClick();
        assertEquals("2/4", count.getText().toString());
        dialog.findViewById(R.id.iv_back).performClick();
        assertEquals("1/4", count.getText().toString());
        next.performClick();
        // On question 2 options 0 and 2 are picked, then option 1 on question 3; question 1 was
        // passed over with no pick.
        options.getChildAt(0).performClick();
        options.getChildAt(2).performClick();
        next.performClick();
        options.getChildAt(1).performClick();
        next.performClick();
        assertEquals("4/4", count.getText().toString());
        assertEquals(3, options.getChildCount());
        // The last question shows three options and is left unanswered before the final Next.
        next.performClick();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog outcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Οι απαντήσεις σου αποθηκεύτηκαν επιτυχώς!", shadowOf(outcome).getMessage().toString());
        assertTrue(!dialog.isShowing());
        // Saving ends with the success alert and the dialog closed, then the stored user holds
        // three answers: Coffee and Cinema, Monthly, and a third of three empty strings.
        waitFor(() -> WarplyManagerHelper.getUser().getQuestionnaireAnswers().size() == 3);
        List<User.QuestionnaireAnswer> answers = WarplyManagerHelper.getUser().getQuestionnaireAnswers();
        assertEquals("[Coffee, Cinema]", answers.get(0).getAnswerList().toString());
        assertEquals("[Monthly]", answers.get(1).getAnswerList().toString());
        assertEquals("[, , ]", answers.get(2).getAnswerList().toString());
    }

    /**
     * A fourth group is added to the options of question index 3 before the dialog opens; after
     * three Nexts that question shows four option rows.
     */
    @Test
    public void aCustom1QuestionWithAFourthGroupShowsEachGroup() {
        HomeActivity activity = openHome(USER_WITH_ANSWERS);
        WarplyManagerHelper.getUser().getQuestionnaire().getQuestions().get(3).getOptions().put(new JSONArray().put("0").put("1"));

        activity.findViewById(R.id.profile_icon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 3; i++) dialog.findViewById(R.id.ll_next_button).performClick();
        assertEquals(4, ((ViewGroup) dialog.findViewById(R.id.ll_options_container)).getChildCount());
    }

    /**
     * A user who already has answers gets no automatic questionnaire; opening it from the profile
     * icon shows the saved answers.
     */
    @Test
    public void profileIconOpensTheQuestionnairePrefilledWithTheSavedAnswers() {
        HomeActivity activity = openHome(USER_WITH_ANSWERS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A second of looper time passes with no dialog, the same delay after which the first
        // test's questionnaire appears.
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.profile_icon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup options = dialog.findViewById(R.id.ll_options_container);
        assertEquals("Crete", ((TextView) options.getChildAt(0).findViewById(R.id.tv_dropdown_option_header)).getText().toString());

        // On question 2 the saved picks show through the option backgrounds: options 0 and 2
        // selected, option 1 not.
        dialog.findViewById(R.id.ll_next_button).performClick();
        int[] backgrounds = new int[3];
        for (int i = 0; i < 3; i++) {
            backgrounds[i] = shadowOf(options.getChildAt(i).findViewById(R.id.ll_option_container).getBackground()).getCreatedFromResId();
        }
        assertEquals(R.drawable.shape_questionnaire_option_selected, backgrounds[0]);
        assertEquals(R.drawable.shape_questionnaire_option_unselected, backgrounds[1]);
        assertEquals(R.drawable.shape_questionnaire_option_selected, backgrounds[2]);
    }
}
