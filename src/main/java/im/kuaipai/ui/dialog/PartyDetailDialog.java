/*
 * Bottom-anchored, full-width sheet that shows one party's name, description, photo and member
 * counts, music and up to eight member avatars. Tapping a row opens the member screen, music
 * picker, settings screen or photo list fragment. onCreate inflates the layout, looks up views,
 * wires clicks and then fills them with setPartyDetail. Each of those steps uses what the one
 * before it set. All navigation goes through a weak reference to the hosting BaseActivity, so
 * every action does nothing when the dialog was not built from a BaseActivity or that activity has
 * been collected. While attached to a window, it listens on the default EventBus for name,
 * description and music changes to the same party and updates the stored detail and text in place.
 */
package im.kuaipai.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.user.User;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.BGMActivity;
import im.kuaipai.ui.activity.HPSettingActivity;
import im.kuaipai.ui.activity.PartyMemberActivity;
import im.kuaipai.ui.fragments.PartyGifListFragment;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.util.ObjectTransformUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 负责party详细界面.
 */
public class PartyDetailDialog extends Dialog {
    private static final Logger logger = Logger.getInstance(PartyDetailDialog.class
            .getSimpleName());
    /**
     * Null when the constructor's context is not a BaseActivity. Being weak, it does not keep a
     * finished activity alive.
     */
    private WeakReference<BaseActivity> mBaseActivity;
    private LinearLayout mRootLayout;
    // title
    private TextView mPartyTitle; // party名字
    // desc
    private TextView mPartyDesc;
    // 摄影数量
    private TextView mPhotoCount;
    // 成员数量
    private TextView mMemberCount;
    // 音乐名字
    private TextView mPartyMusic;

    private RelativeLayout mInfoLayout;// party 基本信息
    /**
     * Looked up from the same party_music id as mPartyMusic, so both fields refer to one TextView:
     * its click opens the music picker and its text shows the music name.
     */
    private TextView mMusicLayout;// party 音乐
    private RelativeLayout mPhotoListLayout;
    private LinearLayout mMemberLayout;// party 成员
    private ImageView mCancel; // 关闭dialog

    private ImageView mInfoIndicator;
    private LinearLayout mMemberList;

    private PartyDetail mPartyDetail;

    /**
     * Set in onCreate and read again in onWindowFocusChanged to decide whether to reapply the
     * immersive flags.
     */
    private int currentApiVersion;
    public PartyDetailDialog(Context context, PartyDetail partyDetail) {
        // Theme 0 makes Dialog use the context's default dialog theme.
        this(context, 0, partyDetail);
    }
    public PartyDetailDialog(Context context, int theme, PartyDetail partyDetail) {
        super(context, theme);
        if (context instanceof BaseActivity) {
            mBaseActivity = new WeakReference<>((BaseActivity) context);
        }
        mPartyDetail = partyDetail;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_party_detail);
        initView();
        initEvent();
        // Must follow initView and initEvent, since setPartyDetail writes into the views found
        // there and, for non-masters, removes listeners that initEvent just set.
        setPartyDetail(mPartyDetail);
        currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            // This work only for android 4.4+
            getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                                                                          // nav
                                                                          // bar
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide
                                                                     // status
                                    // bar
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int i) {
                            // When the system brings the bars back, seen as the fullscreen bit
                            // being cleared (for example after a swipe), the same flags are
                            // applied again so they hide once more.
                            if ((i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView
                                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                                                // nav
                                                // bar
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide
                                                // status
                                                // bar
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                        }
                    });
        }
        // A measure spec of 0 is UNSPECIFIED, so the root reports its natural content height. That
        // height becomes the window height below, while the width is the full display width.
        mRootLayout.measure(0,0);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(DisplayUtil.getDisplayWidth(),mRootLayout.getMeasuredHeight());
        getWindow().setWindowAnimations(R.style.Animation_Dialog_Default); // 添加动画
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here and unregistering in onDetachedFromWindow keeps the pair balanced
        // across repeated show and dismiss. The event handlers below only run while the window is
        // attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example when a launched activity returns, can bring the bars back,
        // so the immersive flags are set again.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide
                                    // status
                                    // bar
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }

    private void initView() {
        mRootLayout = (LinearLayout) findViewById(R.id.root_layout);
        mPartyTitle = (TextView) findViewById(R.id.party_title);
        mPartyDesc = (TextView) findViewById(R.id.party_desc);
        mPhotoCount = (TextView) findViewById(R.id.party_photo_count);
        mMemberCount = (TextView) findViewById(R.id.party_friends_count);
        mPartyMusic = (TextView) findViewById(R.id.party_music);
        mInfoLayout = (RelativeLayout) findViewById(R.id.party_info_layout);
        mMusicLayout = (TextView) findViewById(R.id.party_music);
        mPhotoListLayout = (RelativeLayout) findViewById(R.id.party_photo_list_layout);
        mMemberLayout = (LinearLayout) findViewById(R.id.party_friends_layout);
        mCancel = (ImageView) findViewById(R.id.party_detail_dialog_close_button);
        mInfoIndicator = (ImageView) findViewById(R.id.party_info_indicator);
        mMemberList = (LinearLayout) findViewById(R.id.party_friends_list);
    }
    private void initEvent() {
        mInfoLayout.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPartySetting();
            }
        }));
        // Set for every user here. setPartyDetail later clears this and the info-row listener when
        // the viewer is not the master.
        mMusicLayout.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPartyMusic();
            }
        }));
        mMemberLayout.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPartyMember();
            }
        }));
        mCancel.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        mPhotoListLayout.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoList();
            }
        }));
    }

    private void startPhotoList(){
        if (mPartyDetail != null && mBaseActivity != null && mBaseActivity.get() != null) {
            // Shown through the hosting activity's support fragment manager under the tag
            // "photoList".
            PartyGifListFragment.newInstance(mPartyDetail).show(mBaseActivity.get().getSupportFragmentManager(), "photoList");

        }
    }
    /** 跳转到聊派成员界面. */
    private void startPartyMember() {
        if (mPartyDetail == null || mBaseActivity == null || mBaseActivity.get() == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // The whole PartyDetail is passed as a Serializable under the key "partyDetail".
        bundle.putSerializable("partyDetail", mPartyDetail);
        mBaseActivity.get().startActivity(PartyMemberActivity.class, bundle);
        AnalyseUtil.onEvent(mBaseActivity.get(), "PARTY_PARTICIPANT_CLICK");
    }

    /**
     * 跳转到音乐选择界面. 我们期望这里采用结果回调.
     */
    private void startPartyMusic() {
        if (mPartyDetail != null && mBaseActivity != null && mBaseActivity.get() != null) {
            Bundle bundle = new Bundle();
            // An empty music id is sent when the party has no music. The full detail also goes
            // along, and request code 204 is used.
            bundle.putString("KEY_MUSIC_ID", mPartyDetail.getMusic() == null ? ""
                    : mPartyDetail.getMusic().getMusicId());
            bundle.putSerializable("KEY_PARTY_DETAIL", mPartyDetail);
            mBaseActivity.get().startActivityForResult(BGMActivity.class,
                    204, bundle);
            AnalyseUtil.onEvent(mBaseActivity.get(), "PARTY_BGM_CLICK");
        }
    }

    /** 跳转到party详细信息. */
    private void startPartySetting() {
        if (mPartyDetail != null && mBaseActivity != null && mBaseActivity.get() != null) {
            Bundle bundle = new Bundle();
            // Only the party id is passed to the settings screen, not the whole detail.
            bundle.putString("KEY_PARTY_ID", mPartyDetail.getPartyId());
            mBaseActivity.get().startActivity(HPSettingActivity.class, bundle);
        }
    }

    protected void setPartyDetail(PartyDetail dt) {
        // A null argument leaves the previous detail and the views as they were.
        if (dt != null) {
            mPartyDetail = dt;
            mPartyTitle.setText(mPartyDetail.getName());
            mPartyDesc.setText(mPartyDetail.getDesc());
            mPhotoCount.setText(String.valueOf(mPartyDetail.getPicnum()));
            mMemberCount.setText(String.valueOf(mPartyDetail.getParticipants()));
            if(mBaseActivity != null && mBaseActivity.get() != null){
                // If music is set, its name is shown. If there is no music and the logged-in user
                // id equals the creator's uid, the choose_music prompt is shown. Otherwise
                // none_music is shown. Without a live activity the text is left as inflated.
                mPartyMusic.setText(mPartyDetail.getMusic() == null ?
                        mPartyDetail.getUser() != null && KuaipaiService.getInstance().getUserId()
                                .equals(mPartyDetail.getUser().getUid()) ? mBaseActivity.get().getResources().getString(R.string.choose_music):
                                mBaseActivity.get().getResources().getString(R.string.none_music)
                        : mPartyDetail.getMusic().getName());
            }
            // For non-masters, the info and music rows become non-clickable and the indicator
            // image is cleared. The music text keeps only its left compound drawable, at index 0
            // of left, top, right, bottom.
            if (!mPartyDetail.isMaster()) {
                mInfoLayout.setOnClickListener(null);
                mMusicLayout.setOnClickListener(null);
                mInfoIndicator.setImageBitmap(null);
                if(mBaseActivity != null && mBaseActivity.get() != null){
                    Drawable[] compoundDrawables = mPartyMusic.getCompoundDrawables();
                    mPartyMusic.setCompoundDrawables(compoundDrawables[0],null,null,null);
                }
            }
            // The creator goes first, then the members in array order. For example, a creator plus
            // 10 members gives 11 users, and setMemberList shows the first 8.
            List<User> members = new ArrayList<>();
            if (mPartyDetail.getUser() != null) {
                members.add(mPartyDetail.getUser());
            }
            if (mPartyDetail.getMembers() != null && mPartyDetail.getMembers().length > 0) {
                members.addAll(Arrays.asList(mPartyDetail.getMembers()));
            }
            setMemberList(members);
        }

    }
    /**
     * Avatars are appended to mMemberList without removing existing children. Any early-return
     * condition shows no avatars at all.
     */
    private void setMemberList(List<User> lists) {
        if (lists == null || lists.size() == 0 || mMemberList == null || mBaseActivity == null || mBaseActivity.get() == null) {
            return;
        }
        // height_mini is used for both width and height of each avatar. margin_mini_half is
        // applied on the left and right only.
        int lenght = mBaseActivity.get().getResources().getDimensionPixelSize(R.dimen.height_mini);
        int margin = mBaseActivity.get().getResources().getDimensionPixelSize(R.dimen.margin_mini_half);
        for (int i = 0; i < lists.size() && i < 8; i++) {
            AvatarBiuView avatarView = new AvatarBiuView(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lenght,lenght);
            lp.setMargins(margin,0,margin,0);
            avatarView.setAvatarLayoutParams(lp);
            mMemberList.addView(avatarView);
            avatarView.setUser(lists.get(i));
        }
    }

    /** 修改party标题. */
    public void onEventMainThread(HiPartyEvent.NameChanged event) {
        // Events for another party, or with an empty id on either side, are ignored. Only the
        // matching party's stored name and title view change.
        if (event != null && event.getParty() != null
                && !TextUtils.isEmpty(event.getParty().getPartyId()) && mPartyDetail != null
                && !TextUtils.isEmpty(mPartyDetail.getPartyId())) {
            if (event.getParty().getPartyId().equals(mPartyDetail.getPartyId())) {
                mPartyDetail.setName(event.getParty().getName());
                mPartyTitle.setText(mPartyDetail.getName());
            }
        }
    }

    /** 修改party描述. */
    public void onEventMainThread(HiPartyEvent.DescChanged event) {
        // Same matching rule as the name handler: only an event for this party's id updates the
        // stored description and its view.
        if (event != null && event.getParty() != null
                && !TextUtils.isEmpty(event.getParty().getPartyId()) && mPartyDetail != null
                && !TextUtils.isEmpty(mPartyDetail.getPartyId())) {
            if (event.getParty().getPartyId().equals(mPartyDetail.getPartyId())) {
                mPartyDetail.setDesc(event.getParty().getDesc());
                mPartyDesc.setText(mPartyDetail.getDesc());
            }
        }
    }


    /**
     * party 更换音乐.
     */
    public void onEventMainThread(HiPartyEvent.MusicChanged event) {
        if (event != null && event.getParty() != null
                && !TextUtils.isEmpty(event.getParty().getPartyId()) && mPartyDetail != null
                && !TextUtils.isEmpty(mPartyDetail.getPartyId())) {
            if (event.getParty().getPartyId().equals(mPartyDetail.getPartyId())) {
                // The stored music is replaced by what ObjectTransformUtil.getMusic builds from
                // the current music and the event's music.
                mPartyDetail.setMusic(ObjectTransformUtil.getMusic(mPartyDetail.getMusic(),
                        event.getMusic()));
                // A missing or blank music name always shows none_music here, even for the
                // creator. setPartyDetail would show choose_music in that case.
                if (event.getMusic() != null
                        && !TextUtils.isEmpty(event.getMusic().getName())) {
                    mPartyMusic.setText(event.getMusic().getName());
                } else {
                    mPartyMusic.setText(R.string.none_music);
                }
            }
        }
    }

}
