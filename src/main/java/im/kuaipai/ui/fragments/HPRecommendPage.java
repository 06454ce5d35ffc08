/*
 * Shows one recommended party as a card page. newInstance stores the Party and a starting scale in
 * the arguments, and onCreateView inflates the layout only once, then reads those arguments, binds
 * the views and fills them. After the first layout pass the cover is resized to a 3:4
 * width-to-height box inside the card, and the resulting top-layout width sets mPageWidthFactor
 * for callers that page through these cards. initData fills the status, text and cover at once. It
 * then requests the party detail for the counts and creator avatar, and makes a separate user
 * request when the detail has no user.
 */
package im.kuaipai.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.live.top.dto.party.Party;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.user.UserDetail;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.ui.activity.HiPartyDetailActivity;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.RoundTextView;
import im.kuaipai.util.PhotoUtil;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class HPRecommendPage extends BaseFragment {

    private GifBiuProView mCover;
    private AvatarBiuView mCreator;
    private TextView mViewCount, mPhotoCount;
    private RoundTextView mStatus;
    private TextView mTitle;
    private TextView mDesc;
    private RelativeLayout mTopLayout;
    private CardView mCard;
    private Party mParty;
    /**
     * Last detail received for the current party; written only on the main thread inside the
     * detail chain.
     */
    private PartyDetail mPartyDetail;
    /**
     * Applied to both axes of the top layout; comes from the arguments (default 1.0) and can be
     * changed later through setScale.
     */
    private float mScale = 1.0f;
    /**
     * Top-layout width divided by display width, capped at 1; stays 1.0 until a layout pass
     * produces positive cover sizes.
     */
    private float mPageWidthFactor = 1.0f;

    /**
     * Cached root view, so a repeated onCreateView on the same instance returns it without
     * inflating or loading data again.
     */
    private View mFragmentView;

    /**
     * Pixel sizes are converted once, when the class loads, at the density DisplayUtil reports
     * then.
     */
    private static final int MARGIN_MINI = DisplayUtil.dip2px(8);
    private static final int MARGIN_MINI_HALF = DisplayUtil.dip2px(4);
    private static final int AVATAR_SIZE_BIG = DisplayUtil.dip2px(60);

    public static HPRecommendPage newInstance(Party party, float scale) {
        HPRecommendPage fra = new HPRecommendPage();
        Bundle args = new Bundle();
        // The key is named for an id but holds the whole serialized Party; initArgs reads it back
        // under the same key.
        args.putSerializable("KEY_PARTY_ID", party);
        args.putFloat("KEY_SCALE", scale);
        fra.setArguments(args);
        return fra;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call only, the order matters: arguments must be read before initViews
        // applies mScale, and views must be bound before initData writes to them.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_hrrecommend_page, container, false);
            initArgs();
            initViews(mFragmentView);
            initData(mParty);
        }
        return mFragmentView;
    }

    private void initArgs() {
        if (getArguments() != null) {
            mParty = (Party) getArguments().getSerializable("KEY_PARTY_ID");
            mScale = getArguments().getFloat("KEY_SCALE", 1.0f);
        }
    }

    private void initViews(final View view) {
        mTopLayout = (RelativeLayout) view.findViewById(R.id.top_layout);
        mCard = (CardView) view.findViewById(R.id.card_view);
        mViewCount = (TextView) view.findViewById(R.id.view_count);
        mPhotoCount = (TextView) view.findViewById(R.id.photo_count);
        mStatus = (RoundTextView) view.findViewById(R.id.party_status);
        mTitle = (TextView) view.findViewById(R.id.party_title);
        mDesc = (TextView) view.findViewById(R.id.party_desc);
        mCreator = (AvatarBiuView) view.findViewById(R.id.creator_avatar);
        mCover = (GifBiuProView) view.findViewById(R.id.cover);
        // Scale is a drawing transform, so it does not change the measured card size used in the
        // layout listener below.
        mTopLayout.setScaleX(mScale);
        mTopLayout.setScaleY(mScale);
        // Measured sizes are zero until layout runs, so the sizing waits for the first global
        // layout.
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first because the layout-param changes below cause another layout
                    // pass, which would otherwise run this again.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int viewWidth = mCard.getMeasuredWidth();
                    int viewHeight = mCard.getMeasuredHeight();
                    int cardMargin = MARGIN_MINI;
                    int cardMarginH = MARGIN_MINI;
                    int cardMarginTop = MARGIN_MINI_HALF;
                    int cardMarginBottom = MARGIN_MINI;
                    // Worked example at a density where 8dp is 24px, 4dp is 12px and 60dp is
                    // 180px: a 360x600 card gives coverW 360-48-48=264 and coverH
                    // 600-12-24-90=474.
                    int coverSizeW = viewWidth - cardMarginH * 2 - cardMargin * 2;
                    int coverSizeH = viewHeight - cardMarginTop - cardMarginBottom - AVATAR_SIZE_BIG / 2;
                    if (coverSizeW > 0 && coverSizeH > 0) {
                        // Cross-multiplying keeps the 3:4 comparison in integers: 264*4=1056 is
                        // less than 474*3=1422, so the height shrinks to 264*4/3=352, giving a
                        // 264x352 cover. Exactly 3:4 leaves both sizes unchanged.
                        if (coverSizeW * 4 > coverSizeH * 3) {
                            coverSizeW = coverSizeH * 3 / 4;
                        } else if (coverSizeW * 4 < coverSizeH * 3) {
                            coverSizeH = coverSizeW * 4 / 3;
                        }
                        RelativeLayout.LayoutParams coverLP = (RelativeLayout.LayoutParams) mCover.getLayoutParams();
                        coverLP.width = coverSizeW;
                        coverLP.height = coverSizeH;
                        mCover.setLayoutParams(coverLP);

                        RelativeLayout.LayoutParams cardLP = (RelativeLayout.LayoutParams) mCard.getLayoutParams();
                        // Only the width changes; the card gets the cover width plus the
                        // horizontal margins, 264+48=312 in the example.
                        cardLP.width = coverSizeW + cardMarginH * 2;
                        mCard.setLayoutParams(cardLP);

                        // 卡片宽度比 /用卡片显示部分总宽与屏宽比表示翻页比例
                        ViewGroup.LayoutParams topLayoutLp = mTopLayout.getLayoutParams();
                        // Averages the display width with the card width: on a 1080px screen,
                        // (1080+48+264)/2=696, so the factor becomes 696/1080, about 0.64.
                        topLayoutLp.width = (DisplayUtil.getDisplayWidth() + cardMarginH * 2 + coverSizeW) / 2;
                        mTopLayout.setLayoutParams(topLayoutLp);
                        mPageWidthFactor = 1.0f * topLayoutLp.width / DisplayUtil.getDisplayWidth();
                        // Exceeds 1 only when the card is wider than the display.
                        if (mPageWidthFactor > 1) {
                            mPageWidthFactor = 1;
                        }
                    }
                }
            });
        }
    }

    /**
     * Zero or negative scales are ignored; mTopLayout must already be bound by onCreateView.
     */
    public void setScale(float scale) {
        if (scale > 0) {
            this.mScale = scale;
            mTopLayout.setScaleX(mScale);
            mTopLayout.setScaleY(mScale);
        }
    }

    public String getPartyName() {
        // Null until a party has been read from the arguments or passed to initData.
        return mParty != null ? mParty.getName() : null;
    }

    public float getPageWidthFactor() {
        return mPageWidthFactor;
    }

    /**
     * Can be called again to rebind the page to another party; it does nothing for a null party or
     * while the fragment is not added.
     */
    public void initData(final Party party) {
        if (party != null && isAdded()) {
            mParty = party;
            // Status 0 selects the closed label on black; any other value selects the underway
            // label on cyan.
            if (mParty.getStatus() == 0) {
                mStatus.setTextBg(Color.BLACK);
                mStatus.setTextColor(Color.WHITE);
                mStatus.setText(R.string.closed_party);
            } else {
                mStatus.setTextBg(getResources().getColor(R.color.base_cyan));
                mStatus.setTextColor(Color.BLACK);
                mStatus.setText(R.string.underway_party);
            }
            mTitle.setText(mParty.getName());
            mDesc.setText(mParty.getDesc());
            // The cover view is reused across parties, so its previous status is cleared before
            // the new frame count and ratio are set.
            mCover.clearStatus();
            mCover.setSize(party.getCFrames());
            mCover.setRatio(mParty.getCWidth(), mParty.getCHeight());
            // SIZE_ORIGINAL loads the image at its own size, not at the view's size, from the URL
            // built from the cover, its dimensions and frame count.
            Glide.with(this).load(PhotoUtil.getLargePic(party.getCover(), party.getCWidth(), party.getCHeight(), party.getCFrames()))
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .into(mCover);
            mCover.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    // Reads mParty when the click happens, so it follows the latest initData. Here
                    // the key carries the id string, not a Party.
                    args.putString("KEY_PARTY_ID", mParty.getPartyId());
                    getBaseActivity().startActivity(HiPartyDetailActivity.class, args);

                    AnalyseUtil.onEvent(getBaseActivity(), "PARTY_RECOMMEND_CLICK");
                }
            }));

            // Without an id the counts and avatar keep whatever they showed before.
            if (!TextUtils.isEmpty(mParty.getPartyId())) {
                // The request runs on io, nulls are dropped, and the views update on the main
                // thread. The chain then returns to io for the optional user request and delivers
                // that user on the main thread.
                getDataLayer().getPartyManager().partyDetailRequest(mParty.getPartyId())
                        .compose(this.<PartyDetail>bindToLifecycle())
                        .subscribeOn(Schedulers.io())
                        .filter(new Func1<PartyDetail, Boolean>() {
                            @Override
                            public Boolean call(PartyDetail partyDetail) {
                                return partyDetail != null;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(new Action1<PartyDetail>() {
                            @Override
                            public void call(PartyDetail partyDetail) {
                                mPartyDetail = partyDetail;
                                mViewCount.setText(String.valueOf(mPartyDetail.getBrowses()));
                                mPhotoCount.setText(String.valueOf(mPartyDetail.getPicnum()));
                                // When the detail carries a user, the avatar is set here and the
                                // flatMap below emits nothing.
                                if (partyDetail.getUser() != null) {
                                    mCreator.setUser(partyDetail.getUser());
                                    RelativeLayout.LayoutParams userParams = new RelativeLayout.LayoutParams(getResources()
                                            .getDimensionPixelSize(R.dimen.avatar_size_big), getResources()
                                            .getDimensionPixelSize(R.dimen.avatar_size_big));
                                    mCreator.setAvatarLayoutParams(userParams);
                                }
                            }
                        })
                        .observeOn(Schedulers.io())
                        .flatMap(new Func1<PartyDetail, Observable<UserDetail>>() {
                            @Override
                            public Observable<UserDetail> call(PartyDetail partyDetail) {
                                // Uses mParty's uid as it is when this runs; the true argument is
                                // passed as given to userDetailRequest.
                                return partyDetail.getUser() == null ? getDataLayer().getUserManager()
                                        .userDetailRequest(mParty.getUid(), true) : Observable.<UserDetail>empty();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<UserDetail>() {
                            @Override
                            public void call(UserDetail userDetail) {
                                // Reached only through the fallback user request, because the
                                // flatMap returns an empty Observable when the detail had a user.
                                mCreator.setUser(userDetail);
                                RelativeLayout.LayoutParams creatorParams = new RelativeLayout.LayoutParams(getResources()
                                        .getDimensionPixelSize(R.dimen.avatar_size_big), getResources()
                                        .getDimensionPixelSize(R.dimen.avatar_size_big));
                                mCreator.setAvatarLayoutParams(creatorParams);
                            }
                        }, new Action1<Throwable>() {
                            // Errors from either request are dropped, and the views keep their
                            // current content.
                            @Override
                            public void call(Throwable throwable) {
                            }
                        });
            }
        }
    }
}
