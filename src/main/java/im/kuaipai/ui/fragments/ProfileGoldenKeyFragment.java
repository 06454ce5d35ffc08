/*
 * Full-screen golden key screen that shows the user's key count, HTML-formatted usage and earning
 * text, and a link to the key store. newInstance packs the store URL, key count and punched flag
 * into arguments, and initArgs reads them back. When the flag is false, afterCreate calls
 * punchAction, and on success it shows the new total, opens a CongratulationDialog and posts a
 * PunchKeyEvent carrying that total. The back button dismisses the screen and the store text opens
 * the URL in WebBrowserActivity, both behind a 500 ms click throttle.
 */
package im.kuaipai.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.event.UserEvent;
import im.kuaipai.ui.activity.WebBrowserActivity;
import im.kuaipai.ui.dialog.CongratulationDialog;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

/**
 * 个人信息--金钥匙
 */
public class ProfileGoldenKeyFragment extends BaseDialogFragment{
    private ImageView backBtn;
    private TextView goldenKeyTv;//金钥匙数量
    private TextView usageTitle;//金钥匙使用说明
    private TextView earnTitle;//获得金钥匙的方式
    private TextView keyStore;//金钥匙商城
    private String mUrl;//金钥匙商城地址
    /**
     * The count passed in at creation. It stays unchanged after a punch; the sum is only displayed
     * and posted.
     */
    private long mGoldenKeyNum;//金钥匙数量
    private boolean mPunched;//是否已打过卡

    public static ProfileGoldenKeyFragment newInstance(String url,long goldenKeyNum,boolean punched) {
        ProfileGoldenKeyFragment fragment = new ProfileGoldenKeyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS_STORE_URL", url);
        bundle.putBoolean("ARGS_PUNCHED", punched);
        bundle.putLong("ARGS_GOLDENKEY", goldenKeyNum);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog from the base class is kept, and only its window animation is replaced with
        // the new-page style.
        Dialog dialog=super.onCreateDialog(savedInstanceState);
        Window window=dialog.getWindow();
        WindowManager.LayoutParams params=window.getAttributes();
        params.windowAnimations= R.style.AnimationNewPageStyle;
        return dialog;
    }

    @Override
    protected boolean isDialogStyle() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_profile_golden_key;
    }

    @Override
    protected void initArgs() {
        if (getArguments() != null) {
            mUrl = getArguments().getString("ARGS_STORE_URL");
            // When arguments exist but keys are missing, the count defaults to 0 and punched to
            // true, so a missing flag never triggers a punch.
            mGoldenKeyNum = getArguments().getLong("ARGS_GOLDENKEY",0l);
            mPunched = getArguments().getBoolean("ARGS_PUNCHED",true);

        }
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

        //尚未打卡则打卡
        if (!mPunched) {
            // Worked case: with 12 keys passed in and a score of 3 emitted, the label shows "15"
            // and PunchKeyEvent carries 15. On error nothing changes and the original count stays
            // on screen.
            getDataLayer().getUserManager().punchAction()
                    .compose(this.<Integer>bindToLifecycle())
                    .compose(SchedulersCompat.<Integer>applyIoSchedulers())
                    .subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer score) {

                            //加上获得的金钥匙数
                            goldenKeyTv.setText(String.valueOf(mGoldenKeyNum + score));
                            //显示打卡成功dialog
                            CongratulationDialog.newInstance(score).show(getChildFragmentManager(), "CongratulationDialog");

                            //更新我的页面金钥匙数
                            EventBus.getDefault().post(new UserEvent.PunchKeyEvent(mGoldenKeyNum + score));
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }

    @Override
    protected void initView() {

        backBtn = (ImageView) mRootView.findViewById(R.id.back_btn);
        goldenKeyTv = (TextView) mRootView.findViewById(R.id.golden_key);
        usageTitle = (TextView) mRootView.findViewById(R.id.usage_golden_key);
        earnTitle = (TextView) mRootView.findViewById(R.id.earn_golden_key);
        keyStore = (TextView) mRootView.findViewById(R.id.key_store);

        // The starting count is shown at once. A punch result replaces it later.
        goldenKeyTv.setText(String.valueOf(mGoldenKeyNum));
        // Both string resources are parsed with Html.fromHtml, so markup in them is rendered
        // rather than shown as text.
        usageTitle.setText(Html.fromHtml(getString(R.string.usage_golden_key_title)));
        earnTitle.setText(Html.fromHtml(getString(R.string.earn_golden_key_title)));

        RippleUtil.setRippleBackground(backBtn);
    }

    @Override
    protected void bindListener() {

        // throttleFirst lets the first tap through and drops further taps for 500 ms.
        // bindToLifecycle ends the click stream with the fragment's lifecycle.
        RxView.clicks(backBtn)
                .compose(this.<Void>bindToLifecycle())
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        dismiss();
                    }
                });

        RxView.clicks(keyStore)
                .compose(this.<Void>bindToLifecycle())
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // The store opens with mUrl as read from the arguments and an empty string
                        // as the other argument.
                        WebBrowserActivity.startActivity(ProfileGoldenKeyFragment.this.getActivity(),mUrl,"");
                    }
                },new Action1<Throwable>(){

                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }
}
