/*
 * Hosts either the login page or the sign-up page in one container. The page is picked once, from
 * the mode int that startLoginActivity packs into the params Bundle. Pages pushed later through
 * startFragment replace the container's content and are stacked for back navigation.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.LoginFragment;
import im.kuaipai.ui.fragments.RegisterFragment;

/**
 * Phone login (mode 0, LoginFragment) or sign-up (mode 1, RegisterFragment).
 */
public class LoginActivity extends BaseActivity {

    /**
     * Key of the mode int inside the params Bundle. It is written by startLoginActivity and read
     * in onCreate.
     */
    private static final String KEY_MODE = "KEY_MODE";

    /**
     * Callers pass 0 for login or 1 for sign-up. onCreate treats any other value as login.
     */
    public static void startLoginActivity(BaseActivity act, int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_MODE, mode);
        act.startActivity(LoginActivity.class, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // A page is only added on a fresh start. After recreation the fragment manager restores
        // the page itself, and adding it again would put a second page in the container.
        if (savedInstanceState == null) {
            Bundle params = getParams_2();
            // Missing params or a missing key both give 0, which means login.
            int mode = params == null ? 0 : params.getInt(KEY_MODE, 0);
            Fragment fragment = mode == 1 ? new RegisterFragment() : new LoginFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    /**
     * A page pushed from the login page (PasswordResetFragment) goes on the back stack, which its
     * back arrow pops.
     */
    @Override
    public void startFragment(int containerId, Class<? extends Fragment> cls, Bundle args) {
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, Fragment.instantiate(this, cls.getName(), args), cls.getName())
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
