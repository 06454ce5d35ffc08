/*
 * Runs a settings screen that shows the signed-in user's profile, the app version, the push and HD
 * toggles and official contact links, and sends edits back through the data layer's user and app
 * managers. onCreateView finds the views, attaches listeners and then starts loading. The name is
 * filled at once from KuaipaiService, while the user detail and the config info load on io threads
 * and are applied on the main thread. The loaded UserDetail and ConfigInfo are kept in fields that
 * several click handlers check, so those actions do nothing until loading succeeds. Camera access
 * goes through a permission request whose result may arrive later as an EventBus event, which is
 * why the fragment registers with the bus. Two hidden entry points count rapid taps in fields:
 * eight quick taps on the version label unlock a GIF-saving switch, and three taps within two
 * seconds on another label open an editor entry dialog.
 */
package im.kuaipai.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.app.ConfigInfo;
import com.belvinor.live.top.dto.user.UserDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.event.UserEvent;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.CameraActivity;
import im.kuaipai.ui.activity.WebBrowserActivity;
import im.kuaipai.ui.dialog.DialogUtil;
import im.kuaipai.ui.dialog.SelectDialog;
import im.kuaipai.ui.dialog.ShareDialog;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.SwitchButton;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Implements OnClickListener so that a single onClick switch serves every row registered in
 * initEvent, with the clicked view's id choosing the action.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {
    private View mContainer;
    /**
     * Stays null until the config request in loadSettingData delivers a value with an official
     * section. The clause, blog, weibo, wechat and qq handlers check it and ignore taps while it
     * is null.
     */
    private ConfigInfo mConfigInfo;
    private AvatarBiuView mAvatarView;
    private TextView mSexTv;
    private View mAvatarLayout;
    private View mSexLayout;
    private View mInviteLayout;
    private View mFeedBackLayout;
    private View mClauseLayout;
    private View mLogoutLayout;
    private View mBlog;
    private View mSplitBlog;
    private View mWeibo;
    private View mWechat;
    private View mQQ;
    private EditText mNameEt;
    private TextView mPushNewArticle;
    private TextView mVersionTv;
    private TextView madeWithLove;
    private SwitchButton mPushSwitch;
    private TextView mQQGroup;
    private EditText mSignatureEt;
    private TextView mCacheBtn;
    /**
     * Set only when userDetailRequest emits a non-null detail. showShareDlg returns early while it
     * is still null.
     */
    private UserDetail mUser;
    private InputMethodManager mInputMethodManager;
    private View mSurpriseLayout;
    private SwitchButton mSaveSwitch;
    private SwitchButton mHdSwitch;
    /**
     * Counts version-label taps in the current run, where each tap must come within 1000 ms of the
     * previous one. When it reaches 8 the surprise layout is unlocked and the count goes back to
     * 0.
     */
    private int mSurpriseCount;
    /**
     * Holds the uptimeMillis of the last counted tap, which surprise() compares against the next
     * tap to decide whether the run continues.
     */
    private long mLastClickTime;
    private final Logger logger = Logger.getInstance(SettingFragment.class.getSimpleName());

    /**
     * Counts taps on the made-with-love label. A delayed runnable resets it to 0 two seconds after
     * the first tap of a run.
     */
    private int touchCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView has to run before initEvent and loadSettingData, because both of them
        // dereference the view fields it assigns.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(view);
        initEvent();
        loadSettingData();
        // The isRegistered check stops a second onCreateView on the same fragment instance, when
        // the view is recreated while the fragment lives on, from registering twice. EventBus
        // rejects a duplicate registration with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroy() {
        // Registration lasts for the whole fragment instance rather than for its view. The
        // isRegistered guard in onCreateView is what lets repeated view creation work with this
        // single unregister.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView(View view) {
        mContainer = view.findViewById(R.id.setting_container);

        mAvatarLayout = view.findViewById(R.id.avatar_layout);
        mSexLayout = view.findViewById(R.id.sex_layout);
        mInviteLayout = view.findViewById(R.id.setting_invite_friend);
        mFeedBackLayout = view.findViewById(R.id.setting_feedback);
        mClauseLayout = view.findViewById(R.id.setting_clause);
        mLogoutLayout = view.findViewById(R.id.setting_logout);
        mBlog = view.findViewById(R.id.biu_blog);
        mWeibo = view.findViewById(R.id.weibo_biu_homepage);
        mWechat = view.findViewById(R.id.wechat_official);
        mQQ = view.findViewById(R.id.qq_fans);
        mSplitBlog = view.findViewById(R.id.blog_split_line);

        mAvatarView = (AvatarBiuView) view.findViewById(R.id.user_avatar);
        mNameEt = (EditText) view.findViewById(R.id.user_name);
        mSignatureEt = (EditText) view.findViewById(R.id.user_signature);
        mSexTv = (TextView) view.findViewById(R.id.user_sex);
        mPushNewArticle = (TextView) view.findViewById(R.id.push_new_article);
        mVersionTv = (TextView) view.findViewById(R.id.setting_version);
        madeWithLove = (TextView) view.findViewById(R.id.made_with_love);
        mPushSwitch = (SwitchButton) view.findViewById(R.id.message_push);
        mQQGroup = (TextView) view.findViewById(R.id.qq_group);
        mCacheBtn = (TextView) view.findViewById(R.id.clear_cache);
        mHdSwitch = (SwitchButton) view.findViewById(R.id.hd_switch);

        // findSurpriseView must come first, because showSurprise reads mSurpriseLayout and
        // mSaveSwitch.
        findSurpriseView(view);
        // 判断是否需要显示彩蛋界面
        showSurprise();
    }

    private void initEvent() {
        mAvatarLayout.setOnClickListener(this);
        mSexLayout.setOnClickListener(this);
        mInviteLayout.setOnClickListener(this);
        mFeedBackLayout.setOnClickListener(this);
        mClauseLayout.setOnClickListener(this);
        mLogoutLayout.setOnClickListener(this);
        mBlog.setOnClickListener(this);
        mWeibo.setOnClickListener(this);
        mWechat.setOnClickListener(this);
        mQQ.setOnClickListener(this);
        mNameEt.setOnClickListener(this);
        mSignatureEt.setOnClickListener(this);
        mVersionTv.setOnClickListener(this);
        madeWithLove.setOnClickListener(this);
        mCacheBtn.setOnClickListener(this);
        // Both edit fields share one editor-action listener and one focus listener, and each
        // listener branches on the view id. A new editable field therefore needs its own case in
        // both.
        mNameEt.setOnEditorActionListener(editorActionListener);
        mSignatureEt.setOnEditorActionListener(editorActionListener);
        mNameEt.setOnFocusChangeListener(focusChangeListener);
        mSignatureEt.setOnFocusChangeListener(focusChangeListener);


        mPushSwitch.setOnSwitchChangeListener(new SwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(final SwitchButton button, final boolean isCheck) {
                // The analytics event records the requested state as "true" or "false" before the
                // server is asked, so it is logged even when the change then fails.
                AnalyseUtil.onEvent(getContext(), "SETTING_NOTIFY", String.valueOf(isCheck));
                // The server is asked first, and the local preference changes only when it reports
                // success, so PreferenceUtils.isPushMessage reflects the last state the server
                // accepted. Errors are swallowed and leave the preference as it was.
                // bindToLifecycle drops a result that arrives after the fragment is gone.
                getDataLayer().getUserManager().switchApnsAction(isCheck)
                        .compose(SettingFragment.this.bindToLifecycle())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean result) {
                                if (result) {
                                    PreferenceUtils.setBiuPushMessage(isCheck);
                                } else {
                                    ToastUtil.showToast();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        });
            }
        });

        mHdSwitch.setOnSwitchChangeListener(new SwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(SwitchButton button, boolean isCheck) {
                AnalyseUtil.onEvent(getContext(), "SETTING_HD_GIF", String.valueOf(isCheck));
                // Unlike the push switch, the HD choice stays local and is stored immediately,
                // with no server round trip.
                PreferenceUtils.setHDSwitch(isCheck);
            }
        });
    }

    private void loadSettingData() {
        // The user detail request and the config load below start one after another without
        // waiting, so they complete in either order.
        initUser();
        initVersionLabel();
        initPushButton();

        // concat subscribes to the cached config first, and to the network request only after the
        // cache completes. first() takes the first non-null item and then unsubscribes, so the
        // network is not called when the cache already holds a config. If neither source yields a
        // non-null config, first() fails with NoSuchElementException and the error branch below
        // hides the blog row.
        Observable.concat(
                getDataLayer().getAppManager().getCacheSysInfo(),
                getDataLayer().getAppManager().sysConfigInfoRequest())
                .first(new Func1<ConfigInfo, Boolean>() {
                    @Override
                    public Boolean call(ConfigInfo configInfo) {
                        return configInfo != null;
                    }
                })
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .filter(new Func1<ConfigInfo, Boolean>() {
                    @Override
                    public Boolean call(ConfigInfo configInfo) {
                        return configInfo != null && configInfo.getOfficial() != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ConfigInfo>() {
                    @Override
                    public void call(final ConfigInfo configInfo) {
                        mConfigInfo = configInfo;
                        if (!TextUtils.isEmpty(mConfigInfo.getOfficial().getQq()))
                            mQQGroup.setText(mConfigInfo.getOfficial().getQq().split(":")[0]);

                        // The blog row and its divider are toggled together, so no lone separator
                        // remains when the config has no blog link.
                        if (!TextUtils.isEmpty(mConfigInfo.getOfficial().getBlog())) {
                            mBlog.setVisibility(View.VISIBLE);
                            mSplitBlog.setVisibility(View.VISIBLE);
                        } else {
                            mBlog.setVisibility(View.GONE);
                            mSplitBlog.setVisibility(View.GONE);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mBlog.setVisibility(View.GONE);
                        mSplitBlog.setVisibility(View.GONE);
                    }
                });

        // This only ever turns the switch on. When the preference is off, the switch keeps its
        // state from the layout.
        if (PreferenceUtils.getHDSwitch())
            mHdSwitch.setChecked(true);

    }

    private void initUser() {
        // The cached name is shown immediately so the field is not blank while the detail request
        // runs. An empty name falls back to the null_name string.
        if (!TextUtils.isEmpty(KuaipaiService.getInstance().getName())) {
            mNameEt.setText(KuaipaiService.getInstance().getName());
        } else {
            mNameEt.setText(R.string.null_name);
        }
        // When the detail arrives, setUserLayout overwrites the name field with the server nick.
        // Errors are ignored, so the cached name from above stays.
        getDataLayer().getUserManager().userDetailRequest(true)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .filter(new Func1<UserDetail, Boolean>() {
                    @Override
                    public Boolean call(UserDetail userDetail) {
                        return userDetail != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<UserDetail>() {
                    @Override
                    public void call(UserDetail userDetail) {
                        mUser = userDetail;
                        setUserLayout(userDetail);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    private void initVersionLabel() {
        // Stays empty if the package lookup fails, so the label is still formatted, just with an
        // empty version.
        String version = "";
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore;
        }
        mVersionTv.setText(String.format(getText(R.string.setting_version).toString(), version));
    }

    private void initPushButton() {
        // As with the HD switch, the push switch is only ever turned on here and never explicitly
        // off.
        if (PreferenceUtils.isPushMessage())
            mPushSwitch.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        // The view id picks the action. Rows whose target comes from the config do nothing until
        // mConfigInfo has loaded.
        switch (v.getId()) {
            case R.id.user_name:
                showEditText(mNameEt);
                break;
            case R.id.user_signature:
                showEditText(mSignatureEt);
                break;
            case R.id.avatar_layout:
                showAvatarCamera();
                break;
            case R.id.sex_layout:
                showSexSelectDlg();
                break;
            case R.id.setting_invite_friend:
                showShareDlg();
                break;
            case R.id.clear_cache:
                showClearCacheDialog();
                break;
            case R.id.setting_feedback:
                // Feedback opens a fixed page and, unlike the rows below, does not wait for the
                // config.
                WebBrowserActivity.startActivity(getActivity(), "http://live.example/feedback.html", getString(R.string.setting_feedback));
                break;
            case R.id.setting_clause:
                // The clause page is also fixed, but it only opens once the config has loaded.
                if (mConfigInfo != null && mConfigInfo.getOfficial() != null)
                    WebBrowserActivity.startActivity(getActivity(), "http://live.example/privacy.html", getString(R.string.setting_clause));
                break;
            case R.id.biu_blog:
                if (mConfigInfo != null && mConfigInfo.getOfficial() != null)
                    WebBrowserActivity.startActivity(getActivity(), mConfigInfo.getOfficial().getBlog(), getString(R.string.setting_blog));
                break;
            case R.id.weibo_biu_homepage:
                if (mConfigInfo != null && mConfigInfo.getOfficial() != null)
                    WebBrowserActivity.startActivity(getActivity(), mConfigInfo.getOfficial().getWeibo(), getString(R.string.setting_micro_blog));
                break;
            case R.id.wechat_official:
                if (mConfigInfo != null && mConfigInfo.getOfficial() != null) {
                    // The society value from the config is copied to the clipboard as plain text
                    // rather than opened, and the toast confirms the copy.
                    ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText("Copied text", mConfigInfo.getOfficial().getSociety());
                    clipboardManager.setPrimaryClip(data);
                    ToastUtil.showToast(R.string.copy_success);
                }

                break;
            case R.id.qq_fans:
                if (mConfigInfo != null && mConfigInfo.getOfficial() != null) {
                    if (!TextUtils.isEmpty(mConfigInfo.getOfficial().getQq())) {
                        String text = mConfigInfo.getOfficial().getQq();
                        // The text after the first colon is parsed as a URI and opened with
                        // ACTION_VIEW. With no colon in the value, the tap does nothing.
                        int index = text.indexOf(":");
                        if (index >= 0) {
                            String url = text.substring(index + 1);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(url);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                }
                break;
            case R.id.setting_logout:
                logout();
                break;
            case R.id.setting_version:
                surprise();
                break;
            case R.id.made_with_love:
                showShopkeeperEditor();
                break;
            default:
                break;
        }
    }

    private void setUserLayout(UserDetail userDetail) {
        if (userDetail != null) {
            // The avatar is forced to an 80dp square, converted to pixels for the device density.
            mAvatarView.setAvatarLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dip2px(80), DisplayUtil.dip2px(80)));
            mAvatarView.setUser(userDetail, false);
            // Tapping the avatar itself does the same as tapping its row.
            mAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAvatarCamera();
                }
            });
            if (!TextUtils.isEmpty(userDetail.getNick())) {
                mNameEt.setText(userDetail.getNick());
            } else {
                mNameEt.setText(R.string.null_name);
            }
            mSignatureEt.setText(userDetail.getSignature());
            // getGender() is used directly as an array index, so it must fall inside the gender
            // array. Codes 1 and 2 match what showSexSelectDlg sends.
            mSexTv.setText(getGenderTexts()[userDetail.getGender()]);
        }
    }

    private String[] getGenderTexts() {
        // When the fragment is not attached, getActivity() cannot supply resources, so a built-in
        // three-entry array is used instead. Index 0 is the entry that the selection dialog leaves
        // out.
        return isAdded() ? (getActivity().getResources().getStringArray(R.array.gender_array)) : new String[]{"未知性别", "男生", "女生"};
    }

    private void showSexSelectDlg() {
        final SelectDialog<String> dialog = new SelectDialog<>(getActivity());
        dialog.setTitle(R.string.choose_gender);
        List<String> items = new ArrayList<>();
        // subList(1, 3) keeps entries 1 and 2. Dialog position 0 therefore maps to gender code 1
        // and position 1 to code 2.
        items.addAll(Arrays.asList(getGenderTexts()).subList(1, 3));
        dialog.setItems(items);
        dialog.setOnClickListener(new SelectDialog.OnClickListener<String>() {
            @Override
            public void onClick(View v, int position, String option) {
                switch (position) {
                    case 0:
                        // The label changes only after the server succeeds, while the dialog is
                        // dismissed immediately either way. Errors are silent, so a failed change
                        // leaves the old label.
                        getDataLayer().getUserManager().setGenderAction(1)
                                .compose(SettingFragment.this.<Void>bindToLifecycle())
                                .compose(SchedulersCompat.<Void>applyIoSchedulers())
                                .subscribe(new Action1<Void>() {
                                    @Override
                                    public void call(Void aVoid) {
                                        mSexTv.setText(getGenderTexts()[1]);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                    }
                                });
                        dialog.dismiss();
                        break;
                    case 1:
                        getDataLayer().getUserManager().setGenderAction(2)
                                .compose(SettingFragment.this.<Void>bindToLifecycle())
                                .compose(SchedulersCompat.<Void>applyIoSchedulers())
                                .subscribe(new Action1<Void>() {
                                    @Override
                                    public void call(Void aVoid) {
                                        mSexTv.setText(getGenderTexts()[2]);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                    }
                                });
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }


    private void showShareDlg() {
        // Sharing needs the loaded user's nick, so a tap before the detail arrives is ignored.
        if (mUser == null)
            return;
        // The logo is decoded again on each tap, and the nick and the logo bitmap go into the
        // ShareMessage handed to the dialog.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo_icon);
        ShareMessage message = new ShareMessage(mUser.getNick(), null, null, bitmap, false);
        final ShareDialog dialog = new ShareDialog(getActivity(), R.style.select_dialog, message);
        // The dialog is anchored to the bottom of the screen and can be dismissed by tapping
        // outside it.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showAvatarCamera() {

        // The permission request needs a BaseActivity, so if the current activity is of another
        // type the tap does nothing.
        if (ActivityManager.getInstance().currentActivity() instanceof BaseActivity) {
            // Request code 18 ties this request to the two onEventMainThread handlers. When the
            // call returns true the camera opens right away; otherwise the outcome comes back
            // later as a PermissionEvent.
            if (PermissionUtil.requestCameraPermission((BaseActivity) ActivityManager.getInstance().currentActivity(), 18)) {
                Bundle args = new Bundle();

                // The granted-event handler sets the same extra, so both paths start
                // CameraActivity with identical arguments.
                args.putInt("KEY_CAMERA_FROM", 1);
                getBaseActivity().startActivity(CameraActivity.class, args);
            }
        }
    }

    /**
     * EventBus delivers methods named onEventMainThread on the main thread. Only request code 18
     * is acted on; events with any other code are ignored.
     */
    public void onEventMainThread(PermissionEvent.PermissionGranted event) {
        switch (event.getRequestCode()) {
            case 18: {
                Bundle args = new Bundle();
                args.putInt("KEY_CAMERA_FROM", 1);
                getBaseActivity().startActivity(CameraActivity.class, args);
                break;
            }
            default:
                break;
        }
    }

    /**
     * A denial for code 18 only shows the camera explanation toast; nothing else is retried.
     */
    public void onEventMainThread(PermissionEvent.PermissionDenied event) {
        switch (event.getRequestCode()) {
            case 18:
                ToastUtil.showToast(R.string.permission_explanation_camera);
                break;
            default:
                break;
        }
    }

    private void showEditText(EditText editText) {
        // Entering edit mode shows the cursor and moves the caret to the end of the current text.
        // uploadProfile hides the cursor again after a successful save.
        editText.setCursorVisible(true);
        editText.setSelection(editText.getText().length());
    }

    private boolean checkName() {
        // Trimming makes a whitespace-only name count as empty, so a name of "   " is never sent.
        String name = mNameEt.getText().toString().trim();
        return !TextUtils.isEmpty(name);
    }


    /**
     * Flag 0 saves the nick from the name field and flag 1 saves the signature, both as trimmed
     * text. Any other value does nothing.
     */
    private void uploadProfile(int flag) {
        switch (flag) {
            case 0:
                // On success the keyboard and cursor are hidden, and a ProfileUpdateEvent carrying
                // the trimmed name is posted so other bus subscribers can refresh. On error
                // nothing happens and the keyboard stays open.
                getDataLayer().getUserManager().setNickAction(mNameEt.getText().toString().trim())
                        .compose(SettingFragment.this.<Void>bindToLifecycle())
                        .compose(SchedulersCompat.<Void>applyIoSchedulers())
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                getInputMethodManager().hideSoftInputFromWindow(mNameEt.getWindowToken(), 0);
                                mNameEt.setCursorVisible(false);
                                EventBus.getDefault().post(new UserEvent.ProfileUpdateEvent(mNameEt.getText().toString().trim()));
                                ToastUtil.showToast(R.string.setting_modify_info_success);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                            }
                        });
                break;
            case 1:
                // Unlike the nick, the signature is sent even when it is empty after trimming.
                getDataLayer().getUserManager().setSignatureAction(mSignatureEt.getText().toString().trim())
                        .compose(SettingFragment.this.<Void>bindToLifecycle())
                        .compose(SchedulersCompat.<Void>applyIoSchedulers())
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                getInputMethodManager().hideSoftInputFromWindow(mSignatureEt.getWindowToken(), 0);
                                mSignatureEt.setCursorVisible(false);
                                ToastUtil.showToast(R.string.modify_signature_success);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                            }
                        });

                break;
            default:
                break;
        }
    }

    private InputMethodManager getInputMethodManager() {
        // The manager is looked up once and cached. The first call needs an attached activity.
        if (mInputMethodManager == null)
            mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        return mInputMethodManager;
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Reacts to the IME Done action or to an Enter key. Android passes a null KeyEvent
            // when the action comes from the soft keyboard, hence the null check.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                switch (v.getId()) {
                    case R.id.user_name:
                        // Returns true even when the name is blank, so the action is consumed,
                        // nothing is sent and the field stays in edit mode.
                        if (checkName()) {
                            uploadProfile(0);
                        }
                        return true;
                    case R.id.user_signature:
                        uploadProfile(1);
                        return true;
                    default:
                        return false;
                }
            }
            return false;
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Gaining focus enters the same edit mode as a tap. Losing focus does nothing, so
            // unsaved text stays in the field without being sent.
            switch (v.getId()) {
                case R.id.user_name:
                    if (hasFocus) {
                        showEditText(mNameEt);
                    }
                    break;
                case R.id.user_signature:
                    if (hasFocus) {
                        showEditText(mSignatureEt);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void logout() {
        // The logout request is sent only after the user confirms. The local session is cleared
        // through KuaipaiService only when the server returns true; false or an error leaves the
        // user signed in.
        DialogUtil.showLogoutConfirmDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDataLayer().getUserManager().logoutAction()
                        .compose(SettingFragment.this.<Boolean>bindToLifecycle())
                        .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                if (aBoolean)
                                    KuaipaiService.getInstance().logout(getActivity());
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        });
            }
        });
    }

    private void showClearCacheDialog() {

        DialogUtil.showCommonConfirmDlg(getBaseActivity(), R.string.setting_confirm_clear_cache, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Glide's disk cache has to be cleared off the main thread, so the work runs
                // inside an Observable subscribed on io, and the toasts run on the main thread.
                // Because onNext emits null, the success action takes a plain Object.
                Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(final Subscriber<? super Void> subscriber) {
                        if (!subscriber.isUnsubscribed()) {
                            try {
                                subscriber.onStart();
                                // Only Glide's disk cache is cleared; its memory cache is left
                                // untouched.
                                Glide.get(ContextUtil.getAppContext()).clearDiskCache();
                                subscriber.onNext(null);
                            } catch (Exception e) {
                                subscriber.onError(e);
                            } finally {
                                subscriber.onCompleted();
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object aVoid) {
                                ToastUtil.showToast(R.string.setting_clear_gif_cache_success);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                ToastUtil.showToast(R.string.setting_clear_gif_cache_fail);
                            }
                        });
            }
        }, null);
    }

    private void surprise() {
        // uptimeMillis does not jump when the wall clock is changed, so the 1000 ms window depends
        // only on the time between taps.
        long curtime = SystemClock.uptimeMillis();
        // The first tap of a run sets the count to 1 without any time check.
        if (mSurpriseCount == 0) {
            ++mSurpriseCount;
            mLastClickTime = curtime;
        } else if (curtime - mLastClickTime < 1000L) {
            mLastClickTime = curtime;
            ++mSurpriseCount;
            // At 7 taps the toast reports 8 - 7 = 1 tap remaining, but only while the surprise is
            // still locked.
            if (mSurpriseCount == 7 && !PreferenceUtils.getSurpriseStatus())
                ToastUtil.showToast(getString(R.string.surprise_count, String.valueOf(8 - mSurpriseCount)));
            // On the eighth tap the unlock is saved to preferences and the count is reset. The
            // layout then shows immediately, and initView shows it on later visits.
            if (mSurpriseCount == 8) {
                mSurpriseCount = 0;
                PreferenceUtils.openSurprise(true);
                // 点击八次出现彩蛋
                showSurprise();
            }
        } else { // double click time slot is elapsed.
            // A slow tap is not counted; it only ends the current run.
            mSurpriseCount = 0;
            mLastClickTime = 0;
        }
    }

    /**
     * This only ever shows the layout and never hides it. It can run twice, from initView and
     * after the eighth tap, and the second call simply replaces the listener. The switch state is
     * set from the preference before the listener is attached.
     */
    private void showSurprise() {
        // 判断是否打开彩蛋界面
        if (PreferenceUtils.getSurpriseStatus()) {
            mSurpriseLayout.setVisibility(View.VISIBLE);
            mSaveSwitch.setChecked(PreferenceUtils.getSaveGifStatus());
            mSaveSwitch.setOnSwitchChangeListener(new SwitchButton.OnSwitchChangeListener() {
                @Override
                public void onSwitchChanged(SwitchButton button, boolean isCheck) {
                    // The tip toast appears only when saving is turned on, while the preference is
                    // stored both ways.
                    if (isCheck) {
                        ToastUtil.showToast(R.string.save_gif_tips);
                    }
                    PreferenceUtils.setBiuSaveGif(isCheck);
                }
            });
        }
    }

    private void findSurpriseView(View view) {
        mSurpriseLayout = view.findViewById(R.id.surprise_layout);
        mSaveSwitch = (SwitchButton) view.findViewById(R.id.save_gif_btn);
    }

    private void showShopkeeperEditor() {
        // Three taps within two seconds open the dialog on the third. A fourth tap inside the same
        // window makes the count 4, and nothing happens until the delayed reset sets it back to 0.
        // The Handler is created without a Looper, so the reset runs on the calling thread's
        // looper, here the main thread.
        ++touchCount;
        if (touchCount == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    touchCount = 0;
                }
            }, 2000);
        }
        if (touchCount == 3) {
            final SelectDialog<String> selectDialog = new SelectDialog<>(getActivity());
            selectDialog.setTitle(R.string.shopkeeper_editor_entrance);
            List<String> list = new ArrayList<>();
            list.add(getActivity().getString(R.string.enter_shopkeeper_editor));
            selectDialog.setItems(list);
            selectDialog.setOnClickListener(new SelectDialog.OnClickListener<String>() {
                @Override
                public void onClick(View v, int position, String option) {
                    // Only the cached config is read, so no network request is made. The gallery
                    // URL opens in the in-app browser, while a null config or an error does
                    // nothing.
                    getDataLayer().getAppManager().getCacheSysInfo().compose(SchedulersCompat.<ConfigInfo>applyIoSchedulers())
                            .subscribe(new Subscriber<ConfigInfo>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onNext(ConfigInfo configInfo) {
                                    if (configInfo != null) {
                                        String url = configInfo.getGalleryUrl();
                                        WebBrowserActivity.startActivity(getActivity(), url, getActivity().getString(R.string.shopkeeper_editor));
                                    }
                                }
                            });
                }
            });

            selectDialog.show();
        }
    }
}
