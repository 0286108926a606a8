/*
 * Shared fixture for the Robolectric tests. Before each test it starts the backend on its fixed
 * port, rebuilds the database helper and clears the SDK's static caches; after each test it stops
 * the backend and Glide. Its helpers let tests wait on asynchronous SDK work by polling a
 * condition while running the main looper, capture callback results in Outcome, and read stored
 * tokens and started activities.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend replacement and sets the SDK up afresh for each test, as the launcher does.
 */
public abstract class SdkTestBase {

    /**
     * Login succeeds for this account against the backend's data.
     */
    protected static final String DEMO_USER = "demo@warp.ly";
    /**
     * Account whose saved questionnaire answers affect the results it gets.
     */
    protected static final String USER_WITH_ANSWERS = "maria@warp.ly";

    /**
     * Tests that stop the backend themselves set this to null, so teardown does not stop it twice.
     */
    protected BackendServer backend;
    protected Application app;

    @Before
    public void setUpSdk() throws Exception {
        backend = BackendServer.start(BackendServer.PORT, BackendServer.DATA_FILE);
        app = RuntimeEnvironment.getApplication();
        // The static helper is cleared before Warply.init, so a database helper made for the
        // previous test's application is not carried over.
        Field db = WarplyDBHelper.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        db.set(null, null);
        Warply.init(app);
        // These caches are static and live across tests in one JVM; resetting them keeps one
        // test's user, coupons or filter from leaking into the next.
        WarplyManagerHelper.setUser(null);
        WarplyManagerHelper.setCoupons(new ArrayList<>());
        WarplyManagerHelper.setCarouselList(null);
        WarplyManagerHelper.setCouponsetCategorizedMap(null);
        WarplyManagerHelper.setFilter(null);
    }

    @After
    public void tearDownSdk() {
        if (backend != null) {
            backend.stop();
        }
        Glide.tearDown();
    }

    /** Runs the main looper until the condition holds, while the SDK's threads work. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds overall; once that has passed, the assertion below fails the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            // Runs the callbacks the SDK's threads posted to the main thread, because
            // Robolectric's main looper only advances when told to.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets background threads make progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle flushes work posted together with the state that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Measures and lays the list out wide and tall enough for all its items to get a holder. */
    protected static void layout(RecyclerView list) {
        // The width is fixed at 4000, while the height may grow up to 4000 as the content needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 4000, list.getMeasuredHeight());
    }

    /** The outcome a receiver got: its result, or its error code. */
    protected static class Outcome<T> implements CallbackReceiver<T> {
        /**
         * Atomic references, because callbacks may arrive on a different thread from the test
         * thread that polls them.
         */
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Integer> error = new AtomicReference<>();

        @Override
        public void onSuccess(T value) {
            result.set(value);
        }

        @Override
        public void onFailure(int errorCode) {
            error.set(errorCode);
        }

        /**
         * A success with a null value never counts as done, so waiting on it times out.
         */
        boolean done() {
            return result.get() != null || error.get() != null;
        }

        T await() {
            waitFor(this::done);
            // Null when the receiver failed instead of succeeding.
            return result.get();
        }

        int awaitError() {
            waitFor(this::done);
            // Use only where a failure is expected: after a success the error stays null, and
            // unboxing it to int throws.
            return error.get();
        }
    }

    protected static void login(String email) {
        Outcome<JSONObject> outcome = new Outcome<>();
        WarplyManager.login(email, outcome);
        // Waits for the login reply and fails the test unless it succeeded.
        assertTrue(outcome.await() != null);
    }

    protected static String storedAuth(String column) {
        return WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue(column);
    }

    protected Intent nextStartedActivity() {
        // Takes the next recorded started intent; null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }
}
