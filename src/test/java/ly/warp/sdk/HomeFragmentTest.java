/*
 * Drives the login screen through Robolectric against the local backend and checks what each
 * outcome leaves behind: stored tokens, the cached user, the loading overlay, toasts and the next
 * started activity. Each test clicks a view, then uses waitFor so the SDK's network threads and
 * the main looper can finish before anything is asserted.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ly.warp.sdk.activities.HomeActivity;
import ly.warp.sdk.activities.MainActivity;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends SdkTestBase {

    /**
     * Builds the login activity through create, start and resume so its views can be clicked at
     * once.
     */
    private MainActivity loginScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void loginStoresTheTokensFetchesTheUserAndOpensHome() {
        MainActivity activity = loginScreen();
        ((EditText) activity.findViewById(R.id.et_login)).setText(DEMO_USER);
        activity.findViewById(R.id.ll_login).performClick();
        // The overlay is shown on the click itself, before any reply, so it can be checked without
        // waiting.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_loading).getVisibility());

        // The overlay going back to gone marks the end of the login round trip; only then are the
        // tokens and user checked.
        waitFor(() -> activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);

        assertNotNull(storedAuth("access_token"));
        assertEquals(DEMO_USER, WarplyManagerHelper.getUser().getEmail());
        // Takes the intent the login flow started; null here would mean no screen was opened.
        Intent next = nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unknownEmailEndsInLoginErrorWithTheOverlayHidden() {
        MainActivity activity = loginScreen();
        ((EditText) activity.findViewById(R.id.et_login)).setText("nobody@warp.ly");
        activity.findViewById(R.id.ll_login).performClick();

        // The error toast is the signal that the failed reply has been handled.
        waitFor(() -> "LOGIN ERROR".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
        assertNull(storedAuth("access_token"));
        assertNull(nextStartedActivity());
    }

    @Test
    public void aLoginReplyAfterTheScreenIsGoneIsDropped() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.et_login)).setText(DEMO_USER);
        controller.get().findViewById(R.id.ll_login).performClick();
        // The screen is torn down while its login request is still in flight.
        controller.pause().stop().destroy();

        // Tokens still get stored, which proves the reply arrived, yet the destroyed screen starts
        // no activity.
        waitFor(() -> storedAuth("access_token") != null);
        assertNull(nextStartedActivity());
    }

    @Test
    public void goingOnWithoutLoginOpensHome() {
        MainActivity activity = loginScreen();
        // Going on without login starts home with no network call, so no waiting is needed.
        activity.findViewById(R.id.ll_sm_flow).performClick();

        assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
