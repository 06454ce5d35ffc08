/*
 * Shows three invite buttons (WeChat, QQ and Weibo) that share a link to the signed-in user's
 * page. Each click goes through loadUserDetail. It returns the cached ShareMessage, or fetches the
 * user detail on the io scheduler, builds the message in getShareMessage and delivers it on the
 * main thread. WeChat and QQ pass the message straight to ShareApiService. Weibo first opens a
 * bottom dialog with a preview and an editable text, which is cut to fit 140 characters before
 * sharing. mUserDetail and mShareMessage form a cache shared by all three buttons, and mWeiboText
 * keeps the last Weibo text between dialogs.
 */
package im.kuaipai.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.user.UserDetail;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.component.share.ShareApiService;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.manager.WXApiManager;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.PhotoUtil;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 邀请好友界面
 */
public class InviteFragment extends BaseFragment {
    private static final Logger logger = Logger.getInstance(InviteFragment.class.getName());

    // 微信好友
    private LinearLayout mInviteWechat;
    // QQ好友
    private LinearLayout mInviteQQ;
    // 微博好友
    private LinearLayout mInviteWeibo;

    private View mFragmentView;

    private Handler mHandler = new Handler();

    /**
     * Both fields stay null until the first successful load. loadUserDetail treats the pair as a
     * cache and skips the request once both are set.
     */
    private UserDetail mUserDetail = null;
    private ShareMessage mShareMessage = null;
    /**
     * Holds the text last confirmed in the Weibo dialog and lives as long as the fragment, so the
     * next dialog reopens with it instead of the default description.
     */
    private String mWeiboText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The view is inflated once and kept, so a rebuilt fragment view returns the same instance
        // and initView wires the listeners only once.
        if(mFragmentView == null){
            mFragmentView = inflater.inflate(R.layout.fragment_invite, container, false);
            initView(mFragmentView);
        }
        return mFragmentView;
    }

    private void initView(View view){
        mInviteWechat = (LinearLayout) view.findViewById(R.id.invite_wechat_friend);
        mInviteQQ = (LinearLayout) view.findViewById(R.id.invite_qq_friend);
        mInviteWeibo = (LinearLayout) view.findViewById(R.id.invite_weibo_friend);

        // Each share waits until loadUserDetail has a message; if loading fails or the detail is
        // null, nothing is shared.
        mInviteWechat.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserDetail(new BaseManager.CallBack<ShareMessage>() {
                    @Override
                    public void onSuccess(ShareMessage result){
                        ShareApiService.getInstance().shareWithWeixin(InviteFragment.this.getBaseActivity(), result);
                    }
                });
            }
        }));

        mInviteWeibo.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserDetail(new BaseManager.CallBack<ShareMessage>() {
                    @Override
                    public void onSuccess(ShareMessage result){
                        // 定义dialog
                        View view = LayoutInflater.from(getBaseActivity()).inflate(
                                R.layout.dialog_weibo_share, null);
                        // The dialog is anchored to the bottom. Its width is set after show(), so
                        // the window spans the full display width at content height.
                        final Dialog dialog = new Dialog(getBaseActivity(), R.style.share_weibo_dialog);
                        dialog.getWindow().setGravity(Gravity.BOTTOM);
                        dialog.setContentView(view);
                        dialog.show();
                        dialog.getWindow().setLayout(DisplayUtil.getDisplayWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);

                        TextView cancel = (TextView) view.findViewById(R.id.share_cancel);
                        TextView confirm = (TextView) view.findViewById(R.id.share_confirm);
                        GifBiuProView gif = (GifBiuProView) view.findViewById(R.id.share_gif);
                        final EditText shareText = (EditText) view.findViewById(R.id.share_text);

                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Stores the edited text in mWeiboText and formats it into the
                                // Weibo description of the cached message.
                                mWeiboText = shareText.getText().toString();
                                mShareMessage.descWeibo = getBaseActivity().getString(R.string.share_timeline_weibo,
                                        mWeiboText);
                                // The length check covers the formatted text plus a space and the
                                // link, since the link is sent with it, but only the typed text is
                                // cut. For example, with 30 typed characters and a total of 150,
                                // the overflow is 10 and the text becomes its first 20 characters.
                                // Math.max keeps the end index at 0 when the overflow exceeds the
                                // typed text.
                                if (TextUtils.getTrimmedLength(mShareMessage.descWeibo + " " + mShareMessage.url) > 140) {
                                    String descWeibo = mWeiboText.substring(0, Math.max(0, mWeiboText.length()
                                            - (TextUtils.getTrimmedLength(mShareMessage.descWeibo + " " + mShareMessage.url) - 140)));
                                    mShareMessage.descWeibo = getBaseActivity().getString(R.string.share_timeline_weibo, descWeibo);
                                }
                                ShareApiService.getInstance().shareWithWeiBo(getBaseActivity(), mShareMessage);
                                dialog.dismiss();
                            }
                        });
                        // Messages built by getShareMessage are marked as home page, so the
                        // preview shows their stored bitmap. Otherwise the picture from
                        // PhotoUtil.getSmallPic is loaded by Glide at original size with the
                        // message's frame count.
                        changeGifViewSize(gif, mShareMessage.width, mShareMessage.height);
                        gif.setRatio(mShareMessage.width, mShareMessage.height);
                        if (mShareMessage.isHomePage) {
                            gif.setImageBitmap(mShareMessage.pic);
                        } else {
                            gif.setSize(mShareMessage.frames);
                            Glide.with(InviteFragment.this).load(PhotoUtil.getSmallPic(mShareMessage.mediaUrl,
                                    mShareMessage.width, mShareMessage.height, mShareMessage.frames))
                                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(gif);
                        }
                        // Pre-fills the box with the text last entered, or the default Weibo text,
                        // and puts the caret at its end.
                        shareText.setText(mWeiboText != null ? mWeiboText : mShareMessage.descWeibo);
                        shareText.setSelection(shareText.getText().length());
                        // Focus and the soft keyboard are requested 200 ms later, so they run
                        // after the dialog has been shown and laid out.
                        new Handler().postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                shareText.setFocusable(true);
                                shareText.setFocusableInTouchMode(true);
                                shareText.requestFocus();
                                InputMethodManager imm = (InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(shareText, 0);
                            }
                        }, 200);
                    }
                });
            }
        }));

        mInviteQQ.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserDetail(new BaseManager.CallBack<ShareMessage>() {
                    @Override
                    public void onSuccess(ShareMessage result){
                        ShareApiService.getInstance().shareToQQ(getBaseActivity(), result);
                    }
                });
            }
        }));

        // The WeChat button is hidden when the WeChat app is not installed, leaving only QQ and
        // Weibo.
        if (WXApiManager.getInstance().getApi().isWXAppInstalled()) {
            mInviteWechat.setVisibility(View.VISIBLE);
        } else {
            mInviteWechat.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the preview width to the width_large dimension. Only when width/height is exactly 0.75
     * (for example 480x640) is height set to width*4/3, so a 300 px width gives 400 px; any other
     * ratio keeps the layout's height. A zero height gives a float infinity or NaN rather than an
     * exception, so it falls into the unchanged case.
     */
    private void changeGifViewSize(GifBiuProView gif, int width, int height) {
        float ratio = (float) width / height;
        ViewGroup.LayoutParams layoutParams = gif.getLayoutParams();
        layoutParams.width = getBaseActivity().getResources().getDimensionPixelSize(R.dimen.width_large);

        if (ratio == 0.75f) {
            layoutParams.height = layoutParams.width * 4 / 3;
        }

        gif.setLayoutParams(layoutParams);
    }

    /**
     * Calls back synchronously with the cached message when both cache fields are set. Otherwise
     * it requests the user detail, drops null results, stores the detail, builds the message and
     * calls back on the main thread. Errors are only logged, so the callback never runs on
     * failure.
     */
    private void loadUserDetail(final BaseManager.CallBack<ShareMessage> callBack){
        if(mUserDetail != null && mShareMessage != null){
            callBack.onSuccess(mShareMessage);
        }else {
            // subscribeOn(io) makes the flatMap, and with it the blocking Glide get() in
            // getShareMessage, run off the main thread. bindToLifecycle ties the subscription to
            // the fragment's lifecycle.
            getDataLayer().getUserManager().userDetailRequest(true).compose(bindToLifecycle())
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                    .filter(new Func1<UserDetail, Boolean>() {
                        @Override
                        public Boolean call(UserDetail userDetail) {
                            return userDetail != null;
                        }
                    }).doOnNext(new Action1<UserDetail>() {
                @Override
                public void call(UserDetail userDetail) {
                    // This must run before getShareMessage, which reads mUserDetail for its nick
                    // checks.
                    mUserDetail = userDetail;
                }
            }).flatMap(new Func1<UserDetail, Observable<ShareMessage>>() {
                @Override
                public Observable<ShareMessage> call(UserDetail userDetail) {
                    return Observable.just(getShareMessage(userDetail));
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ShareMessage>() {
                @Override
                public void call(ShareMessage shareMessage) {
                    callBack.onSuccess(shareMessage);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    logger.e("loadUserDetail", throwable);
                }
            });
        }
    }

    /**
     * Blocks on Glide's get() to load the avatar picture as a bitmap at original size, and falls
     * back to the app logo on any exception. Builds the message from the home-page text, the
     * invite title (given twice), the share URL, the bitmap and the avatar. An empty nick is
     * replaced by the null_name string. The result is stored in mShareMessage, which the Weibo
     * confirm handler reads.
     */
    private ShareMessage getShareMessage(UserDetail userDetail) {
        Bitmap bitmap;
        try {
            bitmap = Glide.with(InviteFragment.this).load(PhotoUtil.getFirstPic(userDetail.getGifAvatar(),
                    userDetail.getWidth(), userDetail.getHeight(), userDetail.getFrames())).asBitmap()
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
        } catch (Exception e) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo_icon);
        }

        mShareMessage = new ShareMessage(getString(R.string.share_homepage,
                TextUtils.isEmpty(mUserDetail.getNick()) ? getResources().getString(R
                        .string.null_name) : userDetail.getNick()),
                getString(R.string.invite_title, TextUtils.isEmpty(mUserDetail.getNick()) ?
                        getString(R.string.null_name) : userDetail.getNick()),
                getString(R.string.invite_title, TextUtils.isEmpty(mUserDetail.getNick()) ?
                        getString(R.string.null_name) : userDetail.getNick()),
                userDetail.getShareurl(), bitmap,
                userDetail.getAvatar(), false);
        // Marks the message as home page, so the Weibo preview shows this bitmap instead of
        // loading a picture.
        mShareMessage.setIsHomePage(true);
        mShareMessage.setNick(TextUtils.isEmpty(userDetail.getNick()) ?
                getString(R.string.null_name) : userDetail.getNick());

        return mShareMessage;
    }
}
