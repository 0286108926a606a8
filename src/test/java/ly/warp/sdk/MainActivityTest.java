/*
 * Checks that launching the login activity initialises the SDK with the application context and
 * shows the email field and both entry buttons, with the loading overlay hidden until a login
 * starts.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.EditText;

import ly.warp.sdk.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SdkTestBase {

    @Test
    public void launcherSetsTheSdkUpAndShowsTheLoginScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The SDK must hold this very instance, not merely an equal context.
        assertSame(activity.getApplicationContext(), Warply.getWarplyContext());
        EditText email = activity.findViewById(R.id.et_login);
        assertNotNull(email);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_sm_flow).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
    }
}
