/*
 * A launcher activity: it sets the SDK up before any fragment can use it, then shows HomeFragment
 * once.
 */
package ly.warp.sdk.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ly.warp.sdk.Warply;
import ly.warp.sdk.fragments.HomeFragment;

/**
 * The launcher: sets the SDK up and shows the login screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, rotation included. init only stores the application context, so
        // calling it again just stores the same value.
        Warply.init(getApplicationContext());
        // On recreation the fragment manager restores HomeFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, HomeFragment.newInstance())
                    .commit();
        }
    }
}
