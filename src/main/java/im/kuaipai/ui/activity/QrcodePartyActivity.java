/*
 * Shows a party's QR-code share card with the creator's avatar and name and the party title, and
 * lets the user share the card as an image. When the party has a share URL, a BackgroundJob with
 * this activity as its worker builds the QR bitmap in doWork and hands it to receiveResult.
 * receiveResult shows the bitmap, then renders the card into a 600-pixel-wide image saved to the
 * cache. That image goes into the shareMessage that the share button opens a ShareDialog with, and
 * onDestroy deletes the cached file.
 */
package im.kuaipai.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.live.top.dto.party.PartyDetail;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.component.weibo.WeiboService;
import im.kuaipai.ui.dialog.ShareDialog;
import im.kuaipai.ui.views.AvatarBiuView;
import im.kuaipai.util.BackgroundJob;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.QrCodeUtil;
import im.kuaipai.util.RippleUtil;

import java.io.File;

public class QrcodePartyActivity extends BaseActivity implements BackgroundJob.BackgroundWorker<Bitmap> {
    private ImageView qrcode;
    private PartyDetail partyDetail;
    private ImageView backBtn;
    private ImageView shareBtn;
    private AvatarBiuView userAvatar;
    private TextView titleTxt;
    private TextView createrTxt;
    private ShareMessage shareMessage;
    private Toolbar toolbar;
    private CardView cardView;
    private int mQRCodeLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_party);
        initArgs();
        initView();
        bindListener();
    }

    private void initArgs() {
        if (getParams_2() != null) {
            partyDetail = (PartyDetail) getParams_2().getSerializable("partyDetail");
        }
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        shareBtn = (ImageView) findViewById(R.id.share_btn);
        backBtn = (ImageView) findViewById(R.id.back_btn);
        userAvatar = (AvatarBiuView) findViewById(R.id.user_avatar);
        createrTxt = (TextView) findViewById(R.id.user_name);
        titleTxt = (TextView) findViewById(R.id.party_title);
        qrcode = (ImageView) findViewById(R.id.qrcode);
        cardView = (CardView) findViewById(R.id.share_card);

        RippleUtil.setRippleBackground(this,backBtn,shareBtn);

        userAvatar.setUser(partyDetail.getUser());
        createrTxt.setText(getString(R.string.party_creater,partyDetail.getUser().getNick()));
        titleTxt.setText(partyDetail.getName());
    }

    private void bindListener() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrcodePartyActivity.this.finish();
            }
        });
        shareBtn.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareQrcode();
            }
        }));
        // With no share URL the QR job never runs, shareMessage stays null, and the share button
        // does nothing.
        if (partyDetail != null && !TextUtils.isEmpty(partyDetail.getShareUrl())) {
            new BackgroundJob<Bitmap>(this).execute();
        }
    }

    private void shareQrcode() {
        // Taps before the card image exists are ignored, since shareMessage is only set in
        // generateQrWithMsg.
        if (partyDetail != null && shareMessage != null) {
            ShareDialog shareDialog = new ShareDialog(QrcodePartyActivity.this, R.style.share_dialog, shareMessage);
            shareDialog.getWindow().setGravity(Gravity.BOTTOM);
            shareDialog.setCanceledOnTouchOutside(true);
            shareDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // The cached card image is deleted on a separate thread to keep file I/O off the main
        // thread; the null check is needed because shareMessage may never have been built.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (shareMessage != null && !TextUtils.isEmpty(shareMessage.picUrl)) {
                    File f = new File(shareMessage.picUrl);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }).start();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Weibo SSO handler when one exists, so a pending Weibo
        // authorization can complete.
        if (WeiboService.getInstance().getSsoHandler() != null) {
            WeiboService.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void generateQrWithMsg() {
        int width = 600;
        // 将分享卡片绘制成图片并缩放到固定宽度
        Bitmap bmp = Bitmap.createBitmap(cardView.getWidth(), cardView.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmp);
        cardView.draw(c);
        // The height keeps the card's aspect ratio: a 900×1200 card becomes 600×800. Multiplying
        // before dividing keeps integer division from truncating the ratio.
        bmp = Bitmap.createScaledBitmap(bmp, width, bmp.getHeight() * width / bmp.getWidth(), true);
        // The saved cache path is handed to ShareMessage alongside the scaled bitmap.
        String path = PhotoUtil.saveImg2Cache(bmp);

        shareMessage = new ShareMessage(cardView.getContext().getString(R.string.share_party_qrcode, partyDetail.getName()),
                cardView.getContext().getString(R.string.weibo_share_party_qrcode_desc, partyDetail.getName()),
                "", partyDetail.getShareUrl(), bmp, path, false);
        // Marks the message as a QR-code image and records the scaled pixel size.
        shareMessage.qrcodeBmp = true;
        shareMessage.width = bmp.getWidth();
        shareMessage.height = bmp.getHeight();
    }

    @Override
    public Bitmap doWork() {
        Bitmap bmp = null;
        try {
            // The QR code is sized to 270 dp converted to pixels; any exception is swallowed and
            // yields null.
            bmp = QrCodeUtil.createQrCodeWithUrl(partyDetail.getShareUrl(), DisplayUtil.dip2px(270f));
        } catch (Exception e) {
        }
        return bmp;
    }

    @Override
    public void onError(Throwable ex) {

    }

    @Override
    public void startWork() {

    }

    @Override
    public void receiveResult(Bitmap bitmap) {
        // A null bitmap, as when QR generation fails, leaves the view empty and shareMessage
        // unset.
        if (bitmap == null) {
            return;
        }
        qrcode.setImageBitmap(bitmap);
        // The card is rendered here on the result callback, after the QR image has been set on its
        // view.
        generateQrWithMsg();
    }
}
