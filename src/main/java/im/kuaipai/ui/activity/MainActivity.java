/*
 * Runs the main tabbed screen: checking a button in the bottom RadioGroup swaps the matching
 * fragment into the container. The camera button instead plays a scale animation and then opens
 * the camera once permission is available. Permission results come back as EventBus events keyed
 * by the request codes below, so the handlers can finish whatever the request was for. IM
 * notifications and PreferenceEvent updates both drive one badge from the stored unread count.
 * Activity results are forwarded to the fragment of the checked tab, and leaving through the back
 * key takes two presses within EXIT_INTERVAL.
 */
package im.kuaipai.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bumptech.glide.Glide;
import com.belvinor.flying.annotation.view.ViewInject;
import com.belvinor.live.top.dto.user.UserDetail;
import com.belvinor.live.top.im.NotificationMessage;
import com.belvinor.live.top.im.TabbarSignMessage;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.VersionCheck;
import im.kuaipai.component.weibo.WeiboService;
import im.kuaipai.event.LoginEvent;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.event.PreferenceEvent;
import im.kuaipai.manager.MediaManager;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.fragments.ExploreFragment;
import im.kuaipai.ui.fragments.HiPartyFragment;
import im.kuaipai.ui.fragments.HiPartyMineFragment;
import im.kuaipai.ui.fragments.IndexFragment;
import im.kuaipai.ui.fragments.ProfileFragment;
import im.kuaipai.ui.fragments.YouFragment;
import im.kuaipai.ui.im.ImMessageListener;
import im.kuaipai.ui.im.ImMessageSimpleListener;
import im.kuaipai.ui.im.ImParserImpl;
import im.kuaipai.ui.im.MessageWatcher;
import im.kuaipai.ui.task.ContactUploadTask;
import im.kuaipai.ui.views.BadgeView;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.animation.AnimationUtil;

import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseActivity {
	/**
	 * Each request code is passed to PermissionUtil and returned in a PermissionEvent, so the
	 * codes must differ for the switches in the event handlers to tell the requests apart.
	 */
	private static final int INIT_PERMISSION_REQUEST_CODE = 80;
	private final static int CONTACT_PERMISSION_REQUEST_CODE = 23;
	/**
	 * Public so other code can request camera access with it; its grant still opens
	 * ScanPartyActivity from this activity's handler.
	 */
	public final static int CAMERA_PERMISSION_REQUEST_CODE_FROM_SCAN = 24;
	private final static int CAMERA_PERMISSION_REQUEST_CODE = 31;

	private ImMessageListener imMessageListener;
	
	@ViewInject(id = R.id.notify_badge_container)
	private FrameLayout notifyBadgeContainer;
	private BadgeView notifyBadge;
	private VersionCheck versionCheck;
	@ViewInject(id = R.id.index_button)
	private RadioButton indexButton;
	@ViewInject(id = R.id.explorer_button)
	private RadioButton explorerButton;
	@ViewInject(id = R.id.party_button)
	private RadioButton partyButton;
	@ViewInject(id = R.id.camera_button)
	private RadioButton cameraButton;
	@ViewInject(id = R.id.you_button)
	private RadioButton youButton;

	/**
	 * Used to re-enable the camera button and to delay the badge check in onResume.
	 */
	private Handler handler = new Handler();
	private static final String EXTRA_LOGIN = "extra_login";
	private RadioGroup mBottomTab;
	/**
	 * -1 means back has not been pressed yet; otherwise it holds the time of the press that showed
	 * the exit tip.
	 */
	private long mExitTime = -1;
	private static final long EXIT_INTERVAL = 3 * 1000;
	private Handler mHandler = new Handler();
	/**
	 * Draft id taken from onNewIntent and consumed once by startIndexFragment.
	 */
	private String mParamId;

	public static void startActivity(BaseActivity context, boolean isLogin) {
		Intent i = new Intent();
		i.setClass(context, MainActivity.class);
		i.putExtra(EXTRA_LOGIN, isLogin);
		context.startActivity(i);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// initView must come before the setChecked calls below, because checking a button fires
		// onCheckedChanged, and that is what loads the first fragment.
		initView();
		initNotifyBadgeView();
		// Any other param, including null, selects Explore, since equals on the constant name
		// returns false for null.
		if (YouFragment.class.getName().equals(getStringParam())) {
			youButton.setChecked(true);
		} else {
			explorerButton.setChecked(true);
		}
		
		if (PreferenceUtils.isShowCandidate()) {
			startActivity(CandidateActivity.class);
		}
        
        initImMessageListener();
        
        // Registration lets the onEventMainThread methods receive events; onDestroy unregisters to
        // balance it.
        EventBus.getDefault().register(this);

		syncUserDetail();
		syncFollowing();

        EventBus.getDefault().post(new LoginEvent.LoginFinishEvent());
        // Only a denial of the initial request is acted on, with a toast. For contacts, a true
        // return starts the upload at once, and a later grant with the same code starts it from
        // onEventMainThread instead. When phones are already uploaded the short-circuit skips the
        // permission prompt entirely.
        PermissionUtil.requestPermission( new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE,}, MainActivity.this, INIT_PERMISSION_REQUEST_CODE, R.string.permission_explanation_init);
        if (!PreferenceUtils.hasUploadedPhones() && PermissionUtil.requestPermission(new String[] {Manifest.permission.READ_CONTACTS}, this, CONTACT_PERMISSION_REQUEST_CODE, R.string.permission_read_contacts)) {
            new ContactUploadTask().execute();
        }

	}

	private void initImMessageListener() {
		// A notification only triggers a badge recheck against the stored count, and a tabbar sign
		// is just logged.
		imMessageListener = new ImMessageSimpleListener(new ImParserImpl(){
			@Override
            public boolean onNotification(NotificationMessage msg) {
				checkNotifyBadge();
				return true;
            }
			
			@Override
            public boolean onTabbarSign(TabbarSignMessage msg) {
				logger.d("[onTabbarSign]");
				return true;
            }
			
		});
		MessageWatcher.getInstance().addListener(imMessageListener);
	}

	private void initView() {
		mBottomTab = (RadioGroup) findViewById(R.id.bottom_tab);
		// The camera button has no case here. Its touch listener returns true for every event,
		// which consumes the touches, so the click that would check it is never performed.
		mBottomTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.index_button:
					logger.d("[setOnCheckedChangeListener]indexButton");
					startIndexFragment();
					AnalyseUtil.onEvent(MainActivity.this, "INDEX_TAB_CLICK", getString(R.string.index));
					break;
				case R.id.explorer_button:
					logger.d("[setOnCheckedChangeListener]explorerButton");
					startExploreFragment();
					AnalyseUtil.onEvent(MainActivity.this, "INDEX_TAB_CLICK", getString(R.string.explore));
					break;
				case R.id.party_button:
					logger.d("[setOnCheckedChangeListener]profileButton");
					// The party intro opens only while the preference flag is set and clears it
					// afterwards, so it shows once; the party fragment still loads underneath.
					if (PreferenceUtils.getShowNewPartyMp4()) {
						startActivity(IntroPartyActivity.class);
						overridePendingTransition(R.anim.bottom_in, 0);
						PreferenceUtils.setShowedNewPartyMp4();
					}
					startPartyFragment();
					AnalyseUtil.onEvent(MainActivity.this, "INDEX_TAB_CLICK", getString(R.string.tabbar_party));
					break;
				case R.id.you_button:
					logger.d("[setOnCheckedChangeListener]youButton");
					startYouFragment();
					AnalyseUtil.onEvent(MainActivity.this, "INDEX_TAB_CLICK", getString(R.string.profile));
					break;
				default:
					break;
				}
			}
		});
		cameraButton.setOnTouchListener(new View.OnTouchListener() {
			// Gate for a single launch: the first touch event starts one animation, and every
			// later touch is ignored until 1 s after that animation ends.
			private boolean isAble = true;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isAble) {
					isAble = false;
					AnimationUtil.getScaleAnimator(v, new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							System.gc();
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									isAble = true;
								}
							}, 1000);
							// If permission is already available the camera opens here; otherwise
							// a grant with CAMERA_PERMISSION_REQUEST_CODE opens it from the event
							// handler.
							if (PermissionUtil.requestCameraPermission(MainActivity.this, CAMERA_PERMISSION_REQUEST_CODE)) {
								startActivity(CameraActivity.class);
								overridePendingTransition(R.anim.bottom_in, 0);
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					}).start();
				}
				return true;
			}
		});
	}

	private void initNotifyBadgeView() {
		notifyBadge = new BadgeView(this);
		notifyBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
		notifyBadgeContainer.addView(notifyBadge);
	}

	private void startIndexFragment() {
		Bundle bundle = new Bundle();
		// The draft id goes into the arguments once and is then cleared, so later switches to the
		// Index tab do not reuse it.
		if (!TextUtils.isEmpty(mParamId)) {
			bundle.putString("KEY_DRAFT_ID", mParamId);
			mParamId = null;
		}
		startFragment(R.id.container, IndexFragment.class, bundle);
	}

	private void startExploreFragment() {
		startFragment(R.id.container, ExploreFragment.class);
	}

	private void startYouFragment() {
		startFragment(R.id.container, YouFragment.class);
	}

	private void startPartyFragment() {
		startFragment(R.id.container, HiPartyFragment.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A version check runs on every resume, not only at creation.
		versionCheck = new VersionCheck(this);
		versionCheck.checkAndDownload();
		// The badge is hidden first and shown again 1 s later only if the stored unread count is
		// above zero.
		notifyBadge.hide();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkNotifyBadge();
			}
		}, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MediaManager.getInstance().quitMusic();
		if (versionCheck != null)
			versionCheck.destroy();
		if(imMessageListener!=null){
			// Removing the listener stops IM callbacks from reaching a destroyed activity's badge.
			MessageWatcher.getInstance().removeListener(imMessageListener);
		}
        EventBus.getDefault().unregister(this);
	}

	@Override
	public void onBackPressed() {
		// Clears Glide's memory cache, sends the task to the background and finishes this
		// activity.
		Glide.get(this).clearMemory();
		moveTaskToBack(true);
		finish();
	}

	private void checkNotifyBadge() {
		// A count of 0 or less hides the badge; any positive count shows it without a number set
		// here.
		if (PreferenceUtils.getNewNotifyCount() > 0) {
			notifyBadge.show();
		} else {
			notifyBadge.hide();
		}
	}

	private void syncUserDetail() {
        // Both subscribe and observe use the io scheduler, so updateAccount runs off the main
        // thread. Errors are swallowed, which leaves the account data as it was.
        getDataLayer().getUserManager().userDetailRequest(true)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<UserDetail>() {
                    @Override
                    public void call(UserDetail userDetail) {
                        KuaipaiService.getInstance().updateAccount(userDetail);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
	}

	private void syncFollowing() {
		getDataLayer().getFollowManager().syncFollowing();
	}
	
	/**
	 * With this EventBus, onEventMainThread methods are delivered on the main thread, so touching
	 * views here is allowed.
	 */
	public void onEventMainThread(PreferenceEvent.NotifyBadge event) {
		checkNotifyBadge();
	}

    public void onEventMainThread(PermissionEvent.PermissionGranted event) {
        // INIT_PERMISSION_REQUEST_CODE has no case because its grant needs no follow-up action.
        switch (event.getRequestCode()) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                startActivity(CameraActivity.class);
                overridePendingTransition(R.anim.bottom_in, 0);
                break;
            case CONTACT_PERMISSION_REQUEST_CODE:
                new ContactUploadTask().execute();
                break;
            case CAMERA_PERMISSION_REQUEST_CODE_FROM_SCAN:
            	startActivity(ScanPartyActivity.class);
            	AnalyseUtil.onEvent(this, "PARTY_SCAN_QRCODE");
            	break;
        }
    }

    public void onEventMainThread(PermissionEvent.PermissionDenied event) {
        switch (event.getRequestCode()) {
            case CONTACT_PERMISSION_REQUEST_CODE:
                ToastUtil.showToast(R.string.permission_read_contacts);
                break;
            case CAMERA_PERMISSION_REQUEST_CODE:
            case CAMERA_PERMISSION_REQUEST_CODE_FROM_SCAN:
                ToastUtil.showToast(R.string.permission_explanation_camera);
                break;
            case INIT_PERMISSION_REQUEST_CODE:
                ToastUtil.showToast(R.string.permission_explanation_init);
                break;
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Weibo SSO callback gets every result before tab routing, so the login flow completes
		// whatever tab is checked.
		if (WeiboService.getInstance().getSsoHandler() != null) {
			WeiboService.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
		}
		// Results are routed by the checked tab. On party they go only to HiPartyMineFragment
		// children of the fragment tagged with HiPartyFragment's class name; on you they go to the
		// fragment tagged with YouFragment's name. If no fragment carries the tag, nothing is
		// forwarded.
		switch (mBottomTab.getCheckedRadioButtonId()) {
		case R.id.party_button:
			Fragment hiPartyFragment = getSupportFragmentManager().findFragmentByTag(HiPartyFragment.class.getName());
			if (hiPartyFragment != null) {
				List<Fragment> fragmengList = hiPartyFragment.getChildFragmentManager().getFragments();
				if (fragmengList != null && fragmengList.size() > 0) {
					for (Fragment f : fragmengList) {
						if (f instanceof HiPartyMineFragment) {
							f.onActivityResult(requestCode, resultCode, data);
						}
					}
				}
			}
			break;
		case R.id.you_button:
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(YouFragment.class.getName());
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Worked case: the first back press at time t shows the tip and stores t. A press at
		// t+2000 fails the 3000 ms test, so it closes the cache and hands the key to the default
		// handling. A press at t+5000 passes the test instead, showing the tip again and
		// restarting the window. Keys other than back skip straight to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && ((System.currentTimeMillis() - mExitTime) > EXIT_INTERVAL || mExitTime == -1)) {
			ToastUtil.showToast(R.string.exit_app_tips);
			mExitTime = System.currentTimeMillis();
			result = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				KuaipaiService.closeCache();
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String params = intent.getStringExtra("PARAMS_KEY");
		if (!TextUtils.isEmpty(params)) {
			if (YouFragment.class.getName().equals(params)) {
				AnalyseUtil.onEvent(this, "NOTIFICATION_MESSAGE_CLICK");
				youButton.setChecked(true);
			} else if (IndexFragment.class.getName().equals(params)) {
				// The draft id is stored before the button is checked, so startIndexFragment can
				// read it. If Index is already checked, setChecked fires no callback, and the id
				// waits in mParamId until Index is next selected.
				mParamId = intent.getStringExtra("KEY_DRAFT_ID");
				indexButton.setChecked(true);
			}
		}
	}
}
