/*
 * Splash screen that shows a channel-specific logo, then waits for the system config request or a
 * 3-second timer before sending the user on. Users who are not logged in go to EnterActivity.
 * Logged-in users must first grant storage permission; a background check then either shows the
 * database upgrade dialog or opens MainActivity. Permission answers arrive as EventBus events,
 * with registration in onCreate and removal in onDestroy.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.belvinor.flying.top.android.TopConfig;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.app.ConfigInfo;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.UpgradeDbDialog;
import im.kuaipai.util.FileUtil;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.SchedulersCompat;

import java.io.File;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class WelcomeActivity extends BaseActivity {
    /**
     * Request code passed to PermissionUtil for the storage permission needed before the database
     * check.
     */
    private static final int STORE_STORAGE_REQUESTCODE = 10;
    private UpgradeDbDialog upgradeDbDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        EventBus.getDefault().register(this);
        ImageView chanelLogo = (ImageView) findViewById(R.id.chanel_logo);
        // findViewById returns null when the layout has no such view, hence the guard. On the
        // "taobao" channel the layout's default image is kept and only made visible.
        if(chanelLogo != null){
            if(BusinessDomain.CHANNEL.equals("taobao")){
                chanelLogo.setVisibility(View.VISIBLE);
            }else if(BusinessDomain.CHANNEL.equals("tencent")){
                chanelLogo.setImageResource(R.drawable.app_tencent_logo);
                chanelLogo.setVisibility(View.VISIBLE);
            }else if(BusinessDomain.CHANNEL.equals("huawei")){
                chanelLogo.setImageResource(R.drawable.app_huawei_logo);
                chanelLogo.setVisibility(View.VISIBLE);
            }else {
                chanelLogo.setVisibility(View.GONE);
            }
        }
        // mergeDelayError joins the config request with a timer that emits null after 3000 ms, so
        // the subscriber gets a signal even if the request is slow. An error from the request is
        // held back until the timer has also finished.
        Observable.mergeDelayError(
                getDataLayer().getAppManager()
                        .sysConfigInfoRequest()
                        .subscribeOn(Schedulers.io()),
                Observable.timer(3000, TimeUnit.MILLISECONDS).map(new Func1<Long, ConfigInfo>() {
                    @Override
                    public ConfigInfo call(Long aLong) {
                        // The null is only a signal; onNext ignores its argument, so either source
                        // can trigger the jump.
                        return null;
                    }
                })
        ).compose(WelcomeActivity.this.<ConfigInfo>bindToLifecycle())
                        .sample(2500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ConfigInfo>() {

                            // Ensures jump2other runs at most once, even if another sampled item
                            // or an error arrives after the first.
                            volatile boolean jumped = false;

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (!jumped) {
                                    jumped = true;
                                    jump2other();
                                }
                            }

                            @Override
                            public void onNext(ConfigInfo configInfo) {
                                if (!jumped) {
                                    jumped = true;
                                    jump2other();
                                }
                            }
                        });
        AnalyseUtil.init();
    }

    private void jump2other() {
        if (!isHasLogin()) {
            startActivity(EnterActivity.class);
            finish();
        }else{
            // When this returns false, doUpgrade is reached later through the PermissionGranted
            // event handler instead.
            if (PermissionUtil.requestStoragePermission(this, STORE_STORAGE_REQUESTCODE)) {
                doUpgrade();
            }
        }
    }

    private void doUpgrade() {
        // defer postpones checkDbUpgrade until subscription, so its file checks run on the
        // schedulers applied by SchedulersCompat rather than on the calling thread.
        Observable
                .defer(new Func0<Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call() {
                        return Observable.just(checkDbUpgrade());
                    }
                })
                .compose(this.<Boolean>bindToLifecycle())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            showUpgradeDbDialog();
                        } else {
                            startActivity(MainActivity.class);
                            finish();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        startActivity(MainActivity.class);
                        finish();
                    }
                });
    }

    /**
     * An upgrade is needed only when the preference flag is set and all three draft cache files
     * exist. If any of them is missing, all three are passed to deleteOlderFile with the current
     * time, and the method returns false.
     */
    private boolean checkDbUpgrade() {
        boolean upgradeNeeded = false;
        if (PreferenceUtils.needUpgradeDatabase()) {
            final File fileIdx = KuaipaiService.getCameraCacheDir(this, "raw_draft_cache.idx");
            File file0 = KuaipaiService.getCameraCacheDir(this, "raw_draft_cache.0");
            File file1 = KuaipaiService.getCameraCacheDir(this, "raw_draft_cache.1");
            if (fileIdx.exists() && file0.exists() && file1.exists()) {
                upgradeNeeded = true;
            } else {
                long now = System.currentTimeMillis();
                FileUtil.deleteOlderFile(file0, now);
                FileUtil.deleteOlderFile(file1, now);
                FileUtil.deleteOlderFile(fileIdx, now);
            }
        }
        return upgradeNeeded;
    }

    private void showUpgradeDbDialog() {
        // The null check stops a second dialog from being created if this is reached again.
        if (upgradeDbDialog == null) {
            upgradeDbDialog = new UpgradeDbDialog();
            upgradeDbDialog.show(getSupportFragmentManager(), "UpgradeDbDialog");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyseUtil.onPageStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyseUtil.onPageEnd(this);
    }

    /**
     * A denied permission only shows a toast; the screen stays open and does not go on to
     * MainActivity.
     */
    public void onEventMainThread(PermissionEvent.PermissionDenied PermissionDenied) {
        ToastUtil.showToast(R.string.permission_explanation_upgrade_db);
    }

    public void onEventMainThread(PermissionEvent.PermissionGranted PermissionGranted) {
        doUpgrade();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A non-empty TopConfig.uid counts as logged in.
     */
    private boolean isHasLogin(){
        return !TextUtils.isEmpty(TopConfig.uid);
    }
}
