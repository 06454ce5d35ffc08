/*
 * Hosts one of two sticker-package screens, picked by a ManageType extra in the launching intent:
 * a store screen or a personal screen. onCreate reads the type first, because initViews switches
 * on it to create the fragment and set the title and finish button. commitFragment comes last
 * because it needs that fragment. In personal mode the finish button makes the fragment upload its
 * sticker changes, and showFinishBtn and hideFinishBtn let other code toggle that button. Both
 * click handlers hold the activity only weakly.
 */
package im.kuaipai.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.ui.fragments.PackagePersonalFragment;
import im.kuaipai.ui.fragments.PackageStoreFragment;

import java.lang.ref.WeakReference;

public class StickerManageActivity extends BaseActivity {
    /**
     * Intent extra key: startManageActivity writes it and readActivityType reads it.
     */
    private static final String STICKER_ACTIVITY_TYPE = "ACTIVITY_TYPE";

    // 在store状态下不显示完成
    public enum ManageType {
        STORE,
        PERSONAL
    }

    private TextView mTitle;
    private ImageView mExitBtn;
    private TextView mFinishBtn;
    private ManageType mType;
    private BaseFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_manage);
        readActivityType();
        initViews();
        commitFragment();
    }

    private void initViews() {

        mExitBtn = (ImageView) findViewById(R.id.exit_btn);
        mTitle = (TextView) findViewById(R.id.title);
        mFinishBtn = (TextView) findViewById(R.id.finish_btn);

        // STORE hides the finish button with GONE. PERSONAL keeps the visibility the layout gives
        // it and wires the click through ClickUtil.onClickListenerWrap with a new Handler, which
        // runs FinishClickListener.
        switch (mType) {
            case STORE:
                mFragment = new PackageStoreFragment();
                mTitle.setText(R.string.sticker_store);
                mFinishBtn.setVisibility(View.GONE);
                break;
            case PERSONAL:
                mFragment = new PackagePersonalFragment();
                mTitle.setText(R.string.personal_sticker);
                mFinishBtn.setOnClickListener(ClickUtil.onClickListenerWrap(new Handler(), new FinishClickListener(this)));

                break;
        }

        mExitBtn.setOnClickListener(new ExitClickListener(this));
    }

    private void readActivityType() {

        // A missing extra, or startManageActivity called with a null type, reads as null and falls
        // back to STORE.
        mType = (ManageType) getIntent().getSerializableExtra(STICKER_ACTIVITY_TYPE);
        if (mType == null) {
            mType = ManageType.STORE;
        }
    }

    private void commitFragment() {
        // Puts the chosen fragment into fragment_container, replacing whatever that container
        // held.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();
    }

    public static void startManageActivity(Context context, @Nullable ManageType mType) {
        Intent mIntent = new Intent(context, StickerManageActivity.class);
        mIntent.putExtra(StickerManageActivity.STICKER_ACTIVITY_TYPE, mType);
        context.startActivity(mIntent);
    }

    // 提交切换贴纸
    final void submitExchangeSticker() {
        // The cast holds because initViews always pairs PERSONAL with a PackagePersonalFragment;
        // STORE mode does nothing here.
        if (mType == ManageType.PERSONAL) {

            ((PackagePersonalFragment) mFragment).uploadExchangeSticker();
        }
    }

    public void showFinishBtn() {
        if (mFinishBtn.getVisibility() != View.VISIBLE) {
            mFinishBtn.setVisibility(View.VISIBLE);
        }
    }

    public void hideFinishBtn() {

        // Uses INVISIBLE rather than the GONE set for STORE, so the hidden button keeps its layout
        // space.
        if (mFinishBtn.getVisibility() != View.INVISIBLE)
            mFinishBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * The weak reference keeps this listener from holding a finished activity alive; once the
     * activity is collected, a click does nothing.
     */
    private static class ExitClickListener implements View.OnClickListener {
        private final WeakReference<StickerManageActivity> mRef;

        ExitClickListener(StickerManageActivity activity) {
            mRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            if (mRef.get() != null) {
                mRef.get().finish();
            }
        }
    }

    /**
     * A Runnable rather than a click listener because ClickUtil.onClickListenerWrap takes it and
     * does the click handling.
     */
    private static class FinishClickListener implements Runnable {
        private final WeakReference<StickerManageActivity> mRef;

        FinishClickListener(StickerManageActivity activity) {
            mRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if (mRef.get() != null) {
                mRef.get().submitExchangeSticker();
            }
        }
    }
}
