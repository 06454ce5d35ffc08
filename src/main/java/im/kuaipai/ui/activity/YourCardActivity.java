/*
 * Shows a user's profile card from the UserDetail passed in the launching intent under the "user"
 * extra, then lets the viewer share the card as an image or report the user. onCreate reads the
 * user first, because initView sizes the avatar from it. insertDataToView then fills the views
 * that initView looked up. Sharing renders the scroll view's children into a bitmap, appends a
 * tips line below it with combineBmp, and scales the result to 960 px tall. That image goes into a
 * ShareMessage shown in a ShareDialog, and onActivityResult hands activity results to the Weibo
 * SSO handler.
 */
package im.kuaipai.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.user.UserDetail;
import com.google.zxing.WriterException;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.component.weibo.WeiboService;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.SelectDialog;
import im.kuaipai.ui.dialog.ShareDialog;
import im.kuaipai.ui.views.profile.ProfileGifAvatar;
import im.kuaipai.util.BitsUtil;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.QrCodeUtil;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.ShareTitleUtil;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class YourCardActivity extends BaseActivity {

    private final Logger logger = Logger.getInstance(YourCardActivity.class.getCanonicalName());
    private ProfileGifAvatar avatar;
    private ImageView verifiedIcon;
    private TextView nick, signature, userInfo, gender, favorCount;
    private Toolbar toolbar;
    private UserDetail user;
    private ImageView qrcode;
    private ScrollView scrollView;

    /**
     * Sends the toolbar item R.id.action to the same more-actions dialog as the header button. It
     * returns true for every item, so any click counts as handled.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action:
                    showMoreDialog();
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_card);
        // When the extra is missing, user stays null. initView then uses the 4:3 avatar height,
        // and insertDataToView and showShareDialog do nothing.
        if (getIntent().getSerializableExtra("user") != null) {
            user = (UserDetail) getIntent().getSerializableExtra("user");
        }
        // The header has an empty title. Its back icon finishes the activity and its action icon
        // opens the more-actions dialog.
        initHeader("", R.drawable.titlebar_back_icon, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.drawable.titlebar_action_icon, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreDialog();
            }
        });

        // initView must run before insertDataToView, which writes into the views that initView
        // finds.
        initView();
        insertDataToView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls customizeStopPlay on the avatar view if initView found it, as the activity is torn
        // down.
        if(avatar!=null){
            avatar.customizeStopPlay();
        }
    }

    private void initView() {
        avatar = (ProfileGifAvatar) findViewById(R.id.user_avatar);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) avatar.getLayoutParams();
        // The avatar is square (height equals display width) only for a still avatar with no GIF.
        // Every other case, including a null user or no avatar at all, gets a 4:3 portrait box;
        // for example, a width of 1080 gives a height of 1440.
        if(user!=null&&!TextUtils.isEmpty(user.getAvatar())&&TextUtils.isEmpty(user.getGifAvatar())){
            params.height = DisplayUtil.getDisplayWidth();
        }else {
            params.height = DisplayUtil.getDisplayWidth()*4/3;
        }
        avatar.setLayoutParams(params);

        verifiedIcon = (ImageView) findViewById(R.id.user_verify_icon);
        nick = (TextView) findViewById(R.id.user_nick);
        signature = (TextView) findViewById(R.id.user_signature);
        userInfo = (TextView) findViewById(R.id.user_info);
        gender = (TextView) findViewById(R.id.gender);
        favorCount = (TextView) findViewById(R.id.favor_count);
        qrcode = (ImageView) findViewById(R.id.qrcode);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setDrawingCacheEnabled(true);
    }

    private void insertDataToView() {
        if (user != null) {
            // A GIF avatar wins over a still one. Frame count and aspect ratio go to the view
            // before loading, and SIZE_ORIGINAL makes Glide decode at the source size instead of
            // the view size.
            if (!TextUtils.isEmpty(user.getGifAvatar())) {
                avatar.setSize(user.getFrames());
                avatar.setRatio(user.getWidth(), user.getHeight());
                Glide.with(this).load(PhotoUtil.getOriginalPic(user.getGifAvatar())).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(avatar);
            } else if (!TextUtils.isEmpty(user.getAvatar())) {
                Glide.with(this).load(PhotoUtil.getLargeAvtar(user.getAvatar())).into(avatar);
            }

            // The celebrity flag shows the verify icon. Together with non-empty auth info, it also
            // shows the info line.
            verifiedIcon.setVisibility(BitsUtil.isCelebrity(user.getFlagBits()) ? View.VISIBLE : View.GONE);
            nick.setText(TextUtils.isEmpty(user.getNick()) ? getString(R.string.null_name) : user.getNick());
            if (!TextUtils.isEmpty(user.getSignature())) {
                signature.setText(user.getSignature());
                signature.setVisibility(View.VISIBLE);
            } else {
                signature.setVisibility(View.GONE);
            }
            if (BitsUtil.isCelebrity(user.getFlagBits()) && !TextUtils.isEmpty(user.getAuthInfo())) {
                userInfo.setVisibility(View.VISIBLE);
                userInfo.setText(user.getAuthInfo());
            } else {
                userInfo.setVisibility(View.GONE);
            }
            // setBounds is needed because setCompoundDrawables draws with the drawable's bounds as
            // given. On API 17 and up, the relative variant puts the icon on the start side, so it
            // follows right-to-left layouts. Any gender value other than 1 or 2 shows the literal
            // text "god" and clears the icon.
            switch (user.getGender()) {
                case 1://male
                    gender.setText(R.string.sex_male);
                    Drawable male = getResources().getDrawable(R.drawable.profile_male_icon);
                    male.setBounds(0, 0, male.getMinimumWidth(), male.getMinimumHeight());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        gender.setCompoundDrawablesRelative(male, null, null, null);
                    } else {
                        gender.setCompoundDrawables(male, null, null, null);
                    }
                    break;
                case 2://female
                    gender.setText(R.string.sex_female);
                    Drawable female = getResources().getDrawable(R.drawable.profile_female_icon);
                    female.setBounds(0, 0, female.getMinimumWidth(), female.getMinimumHeight());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        gender.setCompoundDrawablesRelative(female, null, null, null);
                    } else {
                        gender.setCompoundDrawables(female, null, null, null);
                    }
                    break;
                default:
                    gender.setText("god");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        gender.setCompoundDrawablesRelative(null, null, null, null);
                    } else {
                        gender.setCompoundDrawables(null, null, null, null);
                    }
                    break;
            }
            favorCount.setText(String.valueOf(user.getFavours()));
            // Encodes the share URL as a QR image with a 120 dp size argument. On WriterException
            // the ImageView keeps whatever it showed before.
            try {
                qrcode.setImageBitmap(QrCodeUtil.createQrCodeWithUrl(user.getShareurl(), DisplayUtil.dip2px(120)));
            } catch (WriterException e) {

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yourcard_toolbar_menu, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the Weibo SSO handler when one exists, so a Weibo authorization
        // flow can finish.
        if (WeiboService.getInstance().getSsoHandler() != null) {
            WeiboService.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void showMoreDialog() {
        // List order drives the switch below: position 0 shares the card and position 1 files a
        // complaint. The dialog is dismissed after either choice.
        final List<String> items = new ArrayList<String>() {
            {
                add(getString(R.string.share_profile_card));
                add(getString(R.string.complain_user));
            }
        };

        final SelectDialog<String> moreDialog = new SelectDialog<>(this);
        moreDialog.setItems(items);
        moreDialog.setTitle(R.string.more_action);
        moreDialog.setOnClickListener(new SelectDialog.OnClickListener<String>() {
            @Override
            public void onClick(View v, int position, String s) {
                switch (position) {
                    case 0:
                        showShareDialog();
                        break;
                    case 1:
                        complainThisUser();
                        break;
                }
                moreDialog.dismiss();
            }
        });
        moreDialog.show();
    }

    private void showShareDialog() {
        if (user != null) {
            // The snapshot height is the sum of the scroll view's child heights, so content
            // scrolled off screen is included. The views must already be laid out, since a zero
            // height makes Bitmap.createBitmap throw.
            int height = 0;
            for(int i=0;i<scrollView.getChildCount();i++){
                height += scrollView.getChildAt(i).getHeight();
                // Each child gets the base_dark background so the snapshot has a solid fill;
                // RGB_565 bitmaps have no alpha channel.
                scrollView.getChildAt(i).setBackgroundResource(R.color.base_dark);
            }
            Bitmap bitmap = Bitmap.createBitmap(DisplayUtil.getDisplayWidth(),height,Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            scrollView.draw(canvas);
            bitmap = combineBmp(bitmap,addTipsBmp());
            // Scales the card to exactly 960 px tall. The width is multiplied before dividing so
            // integer math keeps precision. For example, with a 1080 px width and a combined
            // height of 2160 px, the width becomes 480.
            bitmap = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth()*960/bitmap.getHeight(),960,true);
            if(bitmap==null){
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo_icon);
            }
            // The arguments are the share title from ShareTitleUtil, then two texts built from the
            // nick and the befaved count (one from the Weixin string, one from the Weibo string).
            // After them come the share URL, the card bitmap, the avatar URL and false.
            final ShareMessage message = new ShareMessage(ShareTitleUtil.getShareTitleByUser
                    (this, R.string.share_homepage, user), getString(R.string.share_profile_to_weixin, user
                    .getNick(), user.getBefaved()), getString(R.string.share_profile_to_weibo, user.getNick()
                    , user.getBefaved()), user.getShareurl(), bitmap, user.getAvatar(),
                    false);
            message.setAvatar(avatar.getHeaderBitmap());
            message.setFromProfileCard(true);
            // Records the card as one frame with the scaled bitmap's size, for example 480 by 960
            // in the scaling example above.
            message.frames = 1;
            message.width = bitmap.getWidth();
            message.height = bitmap.getHeight();
            message.setNick(TextUtils.isEmpty(user.getNick()) ? getString(R.string
                    .null_name) : user.getNick());

            // The share dialog sits at the bottom of the screen and closes on a touch outside it.
            ShareDialog dialog = new ShareDialog(this, R.style.select_dialog, message);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Builds an off-screen TextView with white 14 sp text, 16 dp left padding and 32 dp bottom
     * padding. Measuring with UNSPECIFIED lets it take its natural size, and layout fixes that
     * size before the drawing cache is read. The bitmap is only as wide as the text, so combineBmp
     * fills the rest of the row.
     */
    private Bitmap addTipsBmp(){
        TextView tips = new TextView(this);
        tips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tips.setTextColor(Color.WHITE);
        tips.setText(R.string.profile_card_tips);
        tips.setPadding(DisplayUtil.dip2px(16),0,0,DisplayUtil.dip2px(32));
        tips.setDrawingCacheEnabled(true);
        tips.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        tips.layout(0, 0, tips.getMeasuredWidth(), tips.getMeasuredHeight());
        return tips.getDrawingCache();
    }

    /**
     * If either bitmap is null, src is returned as it is. Otherwise the result has src's width and
     * the summed height, is filled with base_dark, and has src at the top and overlay below it at
     * x = 0. For example, a 1080×1900 card plus a 300×120 tips bitmap gives 1080×2020, with the
     * tips at the left edge. Any part of overlay wider than src is cut off.
     */
    private Bitmap combineBmp(Bitmap src, Bitmap overlay){
        if(overlay==null){
            return src;
        }
        if(src==null){
            return src;
        }
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight() + overlay.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(getResources().getColor(R.color.base_dark));
        canvas.drawBitmap(src, 0, 0, null);
        canvas.drawBitmap(overlay, 0, src.getHeight(), null);
        return result;
    }

    private void complainThisUser() {
        // Reads user.getUid() directly, so it needs the intent to have carried a user. It sends
        // the uid with KuaipaiService's name, binds the request to the activity lifecycle and
        // applies SchedulersCompat's IO schedulers. A toast shows only when the result is true; a
        // false result or an error shows nothing.
        getDataLayer().getUserManager().complainUserAction(user.getUid(), KuaipaiService.getInstance().getName())
                .compose(this.<Boolean>bindToLifecycle())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            ToastUtil.showToast(R.string.complain_success);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                    }
                });
    }
}
