/*
 * Base activity that keeps ActivityManager's stack in step with onCreate and onDestroy. It binds
 * @ViewInject fields by reflection each time a content view is set, and starts other screens with
 * parameters under PARAMS_KEY. It also wraps common chores: header setup, the soft keyboard,
 * fragment swaps and turning permission results into EventBus events. showHdNotice switches the HD
 * setting depending on network type, login and the time since the last check.
 */
package im.kuaipai.commons.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;

import com.belvinor.flying.annotation.view.ViewInject;
import com.belvinor.flying.log.Logger;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.HeaderUtil;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.DialogUtil;
import im.kuaipai.util.CompatUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import de.greenrobot.event.EventBus;

/**
 * The base of the app's screens. Parameters travel in the intent extra "PARAMS_KEY", as a Bundle or
 * a String; fields marked @ViewInject are bound when the content view is set.
 */
public class BaseActivity extends RxAppCompatActivity {

    public static final String PARAMS_KEY = "PARAMS_KEY";

    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected Logger logger = Logger.getInstance(this.getClass().getName());

    public AppDataLayer getDataLayer() {
        return AppDataLayer.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pushed after super.onCreate; ActivityManager removes any earlier copy first, so the
        // stack holds each activity once.
        ActivityManager.getInstance().pushActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyseUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyseUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Popped on destroy, so the stack holds only live activities.
        ActivityManager.getInstance().popActivity(this);
    }

    /**
     * Hands the answer to a permission request on as a PermissionEvent with the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts false for an empty result array, so a cancelled request counts as denied. For
        // example, [GRANTED, DENIED] gives true and then false, which posts PermissionDenied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        EventBus.getDefault().post(granted ? new PermissionEvent.PermissionGranted(requestCode)
                : new PermissionEvent.PermissionDenied(requestCode));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Injection runs after super.setContentView, because findViewById finds nothing before the
        // layout is in place.
        injectViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injectViews();
    }

    private void injectViews() {
        // getDeclaredFields sees only one class's own fields, so the loop walks from the runtime
        // class up through its superclasses, stopping before BaseActivity.
        for (Class<?> c = getClass(); c != null && c != BaseActivity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                // When the id is not in the layout, the field is set to null and no click listener
                // is attached.
                View view = findViewById(inject.id());
                try {
                    field.setAccessible(true);
                    field.set(this, view);
                } catch (IllegalAccessException e) {
                    logger.e("[injectViews]" + field.getName(), e);
                }
                // The click listener is attached only when the view exists and a method name was
                // given.
                if (view != null && !TextUtils.isEmpty(inject.click())) {
                    view.setOnClickListener(new InjectedClick(inject.click()));
                }
            }
        }
    }

    /**
     * Calls the named method(View) of this activity on a click.
     */
    private class InjectedClick implements OnClickListener {
        private final String methodName;

        InjectedClick(String methodName) {
            this.methodName = methodName;
        }

        @Override
        public void onClick(View v) {
            // getDeclaredMethod finds private methods too, but only in one class, so the search
            // walks upward. If no class declares name(View), the click does nothing.
            for (Class<?> c = BaseActivity.this.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Method method = c.getDeclaredMethod(methodName, View.class);
                    method.setAccessible(true);
                    method.invoke(BaseActivity.this, v);
                    return;
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                } catch (Exception e) {
                    // Errors other than a missing method, including exceptions thrown by the
                    // target method, are rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The Bundle under "PARAMS_KEY" (named so because Context.getParams() exists).
     */
    public Bundle getParams_2() {
        // Null when the intent carries no Bundle under PARAMS_KEY.
        return getIntent().getBundleExtra(PARAMS_KEY);
    }

    public String getStringParam() {
        return getIntent().getStringExtra(PARAMS_KEY);
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void startActivity(Class<?> cls, Bundle params) {
        Intent intent = new Intent(this, cls);
        intent.putExtra(PARAMS_KEY, params);
        startActivity(intent);
    }

    public void startActivityForResult(Class<?> cls, int requestCode) {
        startActivityForResult(new Intent(this, cls), requestCode);
    }

    public void startActivityForResult(Class<?> cls, int requestCode, Bundle params) {
        Intent intent = new Intent(this, cls);
        intent.putExtra(PARAMS_KEY, params);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The String variant pairs with getStringParam on the receiving screen.
     */
    public void startActivityForResult(Class<?> cls, int requestCode, String param) {
        Intent intent = new Intent(this, cls);
        intent.putExtra(PARAMS_KEY, param);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the party page (HiPartyDetailActivity, by name) for partyId and closes this screen.
     */
    public void startPartyActivity(String partyId) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_PARTY_ID", partyId);
        Intent intent = new Intent();
        // The target is named as a string within this app's package, not by class reference.
        intent.setClassName(this, "im.kuaipai.ui.activity.HiPartyDetailActivity");
        intent.putExtra(PARAMS_KEY, bundle);
        startActivity(intent);
        // Finishing after the start drops this screen, so back does not return to it.
        finish();
    }

    public void startFragment(int containerId, Class<? extends Fragment> cls) {
        startFragment(containerId, cls, null);
    }

    /**
     * Replaces the fragment in the container; the new one is tagged with its class name.
     */
    public void startFragment(int containerId, Class<? extends Fragment> cls, Bundle args) {
        // instantiate builds the fragment with its no-argument constructor and sets args as its
        // arguments.
        Fragment fragment = Fragment.instantiate(this, cls.getName(), args);
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, cls.getName())
                .commitAllowingStateLoss();
    }

    public void initHeader(int title) {
        HeaderUtil.initHeader(this, title);
    }

    public void initHeader(int title, int leftIcon, OnClickListener leftClickListener, int rightIcon,
                           OnClickListener rightClickListener) {
        HeaderUtil.initHeader(this, title, leftIcon, leftClickListener, rightIcon, rightClickListener);
    }

    public void initHeader(String title, int leftIcon, int leftText, OnClickListener leftClickListener,
                           int rightIcon, int rightText, OnClickListener rightClickListener) {
        HeaderUtil.initHeader(this, title, leftIcon, leftText, leftClickListener, rightIcon, rightText,
                rightClickListener);
    }

    public void enableRightBtn() {
        HeaderUtil.enableRightBtn(this);
    }

    public void disableRightBtn() {
        HeaderUtil.disableRightBtn(this);
    }

    public void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // The window token of the given view identifies which window's keyboard to close; a
            // null view does nothing.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // Focus is requested first because the keyboard shows for the focused view.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The same check as BaseFragment.showHdNotice, for a screen without a fragment.
     */
    public void showHdNotice() {
        long now = System.currentTimeMillis();
        int networkType = CompatUtil.getNetworkType(this);
        // Acts when a user id is set and at least 600000 ms (10 × 60 × 1000) have passed since the
        // last check, or at any time on wifi.
        if ((!TextUtils.isEmpty(KuaipaiService.getInstance().getUserId())
                && now - PreferenceUtils.getLastHdCheckTime() >= 10 * 60 * 1000)
                || networkType == CompatUtil.NETWORK_WIFI) {
            // On mobile with HD on, the user is asked to switch off; confirming calls
            // setHdStatus(false, true), and cancelling only closes the dialog.
            if (networkType == CompatUtil.NETWORK_MOBILE && KuaipaiService.getHdStatus()) {
                DialogUtil.showCommonConfirmDlg(this, R.string.switch_to_mosaic_gif,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                KuaipaiService.setHdStatus(false, true);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else if (networkType == CompatUtil.NETWORK_WIFI) {
                // On wifi, the network type is recorded and HD is turned on with no prompt.
                PreferenceUtils.setCurrentNetworkType(networkType);
                KuaipaiService.setHdStatus(true, false);
            }
        }
        // Runs on every call, even when nothing was shown. For example, a logged-in user on mobile
        // whose last check was 5 minutes ago sees nothing, yet the 10-minute wait restarts from
        // now.
        PreferenceUtils.setLastHdCheckTime(now);
    }
}
