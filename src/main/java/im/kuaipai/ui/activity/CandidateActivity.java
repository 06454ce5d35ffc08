/*
 * Shows recommended users and lets the user either enter directly or follow all of them at once.
 * Both exits clear the show-candidate preference and post FreshFollowing on the EventBus. onCreate
 * sets up the BaseRecommendFragment, then initRecommend writes the first configured tab into that
 * fragment's arguments. followAll sends a single batch request whose cached observable has two
 * subscribers: one updates the list, the other closes the activity a second after success. The
 * back key does nothing.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.belvinor.live.top.dto.app.ConfigInfo;
import com.belvinor.live.top.dto.rec.RecommendUser;
import com.belvinor.live.top.dto.user.User;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.event.FragmentEvent;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.ui.fragments.BaseRecommendFragment;
import im.kuaipai.util.SchedulersCompat;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class CandidateActivity extends BaseActivity {

    /**
     * Set in onCreate before initRecommend or followAll can use it; both dereference it without a
     * null check.
     */
    private BaseRecommendFragment recommendFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_candidate);
        initHeader(getString(R.string.follow_candidate), 0, R.string.enter, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering without following still clears the flag and posts the same refresh
                // event as a successful followAll.
                PreferenceUtils.setShowCandidate(false);
                EventBus.getDefault().post(new FragmentEvent.FreshFollowing());
                finish();
            }
        }, 0, R.string.follow_all, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followAll();
            }
        });
        // Reuse the fragment restored into the container; add a fresh one only when none exists.
        recommendFragment = (BaseRecommendFragment) getSupportFragmentManager().findFragmentById(R.id.candidate_list_fragment);
        if (recommendFragment == null) {
            recommendFragment = new BaseRecommendFragment();
            recommendFragment.setArguments(new Bundle());
            getSupportFragmentManager().beginTransaction().add(R.id.candidate_list_fragment, recommendFragment).commit();
        }
        // The tab argument arrives asynchronously, so it may be set after the fragment has been
        // added above.
        initRecommend();
    }

    private void initRecommend() {
        // concat subscribes to the cached config first and reaches the network request only if the
        // cache emits no non-null value, because first(...) takes the first non-null ConfigInfo
        // and then unsubscribes.
        rx.Observable<ConfigInfo> observable = Observable.concat(
                getDataLayer().getAppManager().getCacheSysInfo(),
                getDataLayer().getAppManager().sysConfigInfoRequest());
        observable.first(new Func1<ConfigInfo, Boolean>() {
            @Override
            public Boolean call(ConfigInfo configInfo) {
                return configInfo != null;
            }
        })
                .compose(this.<ConfigInfo>bindToLifecycle())
                .compose(SchedulersCompat.<ConfigInfo>applyIoSchedulers())
                .subscribe(new Action1<ConfigInfo>() {
                    @Override
                    public void call(ConfigInfo configInfo) {
                        // Only the first tab's value is used; configInfo cannot be null here
                        // because of the first(...) predicate.
                        int tab = configInfo.getTabs()[0].getTab();
                        // Changes the existing argument bundle in place instead of calling
                        // setArguments; onCreate gives a new fragment an empty Bundle so
                        // getArguments is non-null here.
                        Bundle b = recommendFragment.getArguments();
                        b.putInt("tab_key", tab);
                    }
                }, new Action1<Throwable>() {
                    // Config failures are ignored, and the fragment keeps the tab arguments it
                    // already had.
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    private void followAll() {
        // Collects the uid of every user the adapter holds, in list order; an empty list sends an
        // empty array.
        final List<RecommendUser> userList = recommendFragment.getDataAdapter().getUserList();
        String[] ids = new String[userList.size()];
        for (int i = 0; i < userList.size(); i++) {
            ids[i] = userList.get(i).getUid();
        }
        // cache() makes the batch request run only once even though two subscribers attach below,
        // and both receive the same Boolean.
        Observable<Boolean> observable = getDataLayer().getFollowManager().batchFollowAction(ids)
                .compose(this.<Boolean>bindToLifecycle())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .cache();
        observable.subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // On error the dialog closes but the activity stays open, because the delayed
                // subscriber below acts only on onNext.
                LoadingDialog.stopLoading();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                LoadingDialog.stopLoading();
                for (User u : userList) {
                    // Sets bit 0x1 in each user's relation and keeps the other bits; this runs for
                    // any emitted Boolean, whether true or false.
                    u.setRelation(u.getRelation() | 0x1);
                }
                recommendFragment.getDataAdapter().notifyDataSetChanged();
                PreferenceUtils.setShowCandidate(false);
                EventBus.getDefault().post(new FragmentEvent.FreshFollowing());
            }

            @Override
            public void onStart() {
                LoadingDialog.startLoading();
            }
        });

        // The second subscriber shares the cached result and closes the activity 1000 ms later on
        // the main thread; its stopLoading repeats the one in onNext.
        observable.delay(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        LoadingDialog.stopLoading();
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Left empty so the back key cannot leave; only the header's enter button or a completed
     * followAll closes the activity.
     */
    @Override
    public void onBackPressed() {
    }
}
