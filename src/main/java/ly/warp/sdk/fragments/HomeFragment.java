/*
 * Shows a login screen: the text in a login field is sent to WarplyManager.login, a successful
 * login chains into WarplyManager.getUser, and a user reply opens HomeActivity, while a second row
 * opens HomeActivity at once. The loading overlay is the state the callbacks share. It is shown
 * when a login starts and hidden by the login failure and by either user reply, so it stays up
 * across the hop from login to user fetch. Each receiver is a field of this fragment instance and
 * checks isAdded before touching views.
 */
package ly.warp.sdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.HomeActivity;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.User;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout mPbLoading;
    private LinearLayout mRlSmFlow;
    private EditText mEtLogin;
    private LinearLayout mLlLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPbLoading = view.findViewById(R.id.pb_loading);
        // Returning true consumes every touch that lands on the overlay, so while it is visible
        // during a request such a tap goes no further, which keeps a second login from starting on
        // top of the first.
        mPbLoading.setOnTouchListener((v, event) -> {
            // Intercept and consume the touch event
            return true;
        });

        mRlSmFlow = view.findViewById(R.id.ll_sm_flow);
        mRlSmFlow.setOnClickListener(this);

        mEtLogin = view.findViewById(R.id.et_login);
        mLlLogin = view.findViewById(R.id.ll_login);
        mLlLogin.setOnClickListener(this);

        WarpUtils.applyEdgeToEdge(getActivity(), view.findViewById(R.id.rl_header), null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Handle click on LinearLayout
        if (view.getId() == R.id.ll_login) {
            // The overlay goes up before the request and stays until one of the receivers below
            // hides it; the field's text is sent as it is, empty or not.
            mPbLoading.setVisibility(View.VISIBLE);
            WarplyManager.login(mEtLogin.getText().toString(), mLoginReceiver);
        } else if (view.getId() == R.id.ll_sm_flow) {
            Intent myIntent = new Intent(getContext(), HomeActivity.class);
            startActivity(myIntent);
        }
    }

    public static Fragment newInstance() {
        HomeFragment homeFragment = new HomeFragment();
        return homeFragment;
    }

    private final CallbackReceiver<JSONObject> mLogoutReceiver = new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) {
            // Each receiver drops a reply that comes after the fragment has left its activity.
            if (!isAdded()) {
                return;
            }
            // Calls when logout API request finished successfully.
            mPbLoading.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "LOGOUT SUCCESS", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(int errorCode) {
            if (!isAdded()) {
                return;
            }
            // Calls when logout API request failed.
            mPbLoading.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "LOGOUT ERROR", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Success keeps the overlay visible, because the flow is not finished until the user fetch
     * below replies.
     */
    private final CallbackReceiver<JSONObject> mLoginReceiver = new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) {
            if (!isAdded()) {
                return;
            }
            // Calls when login API request finished successfully.
            // Proceed to fetch the user.
            Toast.makeText(getActivity(), "LOGIN SUCCESS", Toast.LENGTH_SHORT).show();
            // The user fetch is the second step of the flow; mUserReceiver hides the overlay and
            // decides whether HomeActivity opens.
            WarplyManager.getUser(mUserReceiver);
        }

        @Override
        public void onFailure(int errorCode) {
            if (!isAdded()) {
                return;
            }
            // Calls when login API request failed.
            mPbLoading.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "LOGIN ERROR", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Ends the login flow: either reply hides the overlay, and only a successful one opens
     * HomeActivity, the same screen the ll_sm_flow row opens directly.
     */
    private final CallbackReceiver<User> mUserReceiver = new CallbackReceiver<User>() {
        @Override
        public void onSuccess(User user) {
            if (!isAdded()) {
                return;
            }
            mPbLoading.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "USER SUCCESS", Toast.LENGTH_SHORT).show();
            Intent myIntent = new Intent(getContext(), HomeActivity.class);
            startActivity(myIntent);
        }

        @Override
        public void onFailure(int errorCode) {
            if (!isAdded()) {
                return;
            }
            mPbLoading.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "USER ERROR", Toast.LENGTH_SHORT).show();
        }
    };

}
