package im.kuaipai.component.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.belvinor.flying.basic.AsyncTask;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.google.zxing.WriterException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req;
import com.tencent.mm.sdk.modelmsg.WXEmojiObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import im.kuaipai.R;
import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.qq.TencentService;
import im.kuaipai.component.weibo.WeiboService;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.util.BitmapUtils;
import im.kuaipai.util.QrCodeUtil;
import im.kuaipai.wxapi.WXEntryActivity;

/**
 * Turns a ShareMessage into a share on WeChat chat, WeChat Moments, Weibo, QQ, Qzone or SMS, with
 * one instance holding the registered WeChat API. When a GIF post's bytes are still being produced
 * elsewhere, the GIF paths poll every 500 ms on a Handler until ShareMessage.gif is set or a retry
 * limit runs out, showing LoadingDialog meanwhile, then share whatever is present. Every WeChat
 * send opens WXEntryActivity first, and Moments shares of ordinary posts first draw a poster
 * bitmap on a background task.
 */
public class ShareApiService {
    private final Logger logger = Logger.getInstance(ShareApiService.class.getSimpleName());
    private static ShareApiService instance = null;
    private IWXAPI weapi = null;

    /**
     * Needs a logged-in account, since the message text includes the account name; the result uses
     * the app name as title, the app logo as picture and the fixed share link as url.
     */
    public static ShareMessage getCommonMessage(Context kuaipaiApp) {
        String userName = KuaipaiService.getInstance().getAccount().getName();
        String msg = kuaipaiApp.getResources().getString(R.string.share_message_format_text, userName);
        Bitmap pic = BitmapFactory.decodeResource(kuaipaiApp.getResources(), R.drawable.app_logo_icon);
        String title = kuaipaiApp.getResources().getString(R.string.app_name);
        ShareMessage boyaaMsg = new ShareMessage(title, msg, ShareConstants.SHARE_URL_LINE, pic, false);

        return boyaaMsg;
    }

    /**
     * Opens the SMS composer with the text prefilled; null or blank text launches nothing.
     */
    public static void shareMsgWithSms(Context context, String string) {
        Uri smsToUri = Uri.parse("smsto:");
        if (string != null && !string.trim().equals("")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            intent.putExtra("sms_body", string);
            context.startActivity(intent);
        }
    }

    /**
     * Creating and registering the WeChat API once here lets every send below reuse the same
     * handle.
     */
    private ShareApiService() {
        weapi = WXAPIFactory.createWXAPI(KuaipaiApp.instance(), ShareConstants.WeixinAppKey);
        weapi.registerApp(ShareConstants.WeixinAppKey);
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static ShareApiService getInstance() {
        if (instance == null) {
            instance = new ShareApiService();
        }
        return instance;
    }

    // 检查微信是否支持分享到朋友圈
    private boolean checkWeSupport(IWXAPI wei) {
        // Compares the API level WeChat reports with a fixed minimum; below it, callers leave the
        // request scene at its default.
        return wei.getWXAppSupportAPI() >= 0x21020001;
    }

    public void shareWithWeixin(Activity activity, final ShareMessage sharemsg) {
        // GIF分享，张图则不处理
        if (sharemsg.isGif && !sharemsg.isTopic && !sharemsg.isHomePage) {
            LoadingDialog.startLoading(activity, R.string.going_to_wechat);
            shareGifWithWeixin(activity, sharemsg, 0);
        } else {
            doShareWithWeixin(sharemsg);
        }
    }

    /**
     * Each run is delayed 500 ms; while gif is null it reschedules with times+1, so checks run for
     * times 0 through 50, about 25 seconds, before sharing without a GIF. Must be called on a
     * thread with a Looper, because new Handler() binds to the current one.
     */
    private void shareGifWithWeixin(final Activity activity, final ShareMessage shareMessage, final int times) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shareMessage.gif == null && times < 50) {
                    logger.d("[shareGifWithWeixin]times=" + times);
                    shareGifWithWeixin(activity, shareMessage, times + 1);
                } else {
                    LoadingDialog.stopLoading();
                    logger.d("[shareGifWithWeixin]do share,times=" + times);
                    doShareWithWeixin(shareMessage);
                }
            }
        }, 500);
    }

    /**
     * 分享到微信
     */
    private void doShareWithWeixin(ShareMessage sharemsg) {
        logger.d("[doShareWithWeixin]");
        WXMediaMessage msg;
        msg = new WXMediaMessage();
        // Keeps the thumbnail 180 wide with the source aspect ratio; for example 640x480 gives
        // 180*480/640 = 135. Multiplying before dividing keeps integer precision, and a zero
        // dimension leaves a 180x180 thumbnail.
        int thumbHeight = 180;
        if (sharemsg.width != 0 && sharemsg.height != 0) {
            thumbHeight = 180 * sharemsg.height / sharemsg.width;
        }
        // Profile cards thumbnail the avatar and replace sharemsg.avatar with the scaled copy; QR
        // code shares scale a separate copy because the full pic is sent below as the image; other
        // shares replace sharemsg.pic with the 180-wide thumbnail.
        if (sharemsg.fromProfileCard) {
            sharemsg.avatar = Bitmap.createScaledBitmap(sharemsg.avatar, 180, thumbHeight, true);
            msg.thumbData = BitmapTool.bitmap2Bytes(sharemsg.avatar, Bitmap.CompressFormat.JPEG, 85);
        } else if (sharemsg.qrcodeBmp) {
            msg.thumbData =
                    BitmapTool.bitmap2Bytes(Bitmap.createScaledBitmap(sharemsg.pic, 180, thumbHeight, true),
                            Bitmap.CompressFormat.JPEG, 85);
        } else {
            sharemsg.pic = Bitmap.createScaledBitmap(sharemsg.pic, 180, thumbHeight, true);
            msg.thumbData = BitmapTool.bitmap2Bytes(sharemsg.pic, Bitmap.CompressFormat.JPEG, 85);
        }
        msg.description = sharemsg.desc;
        msg.title = sharemsg.title;
        // Without GIF bytes, a QR code share sends the picture itself and anything else sends a
        // web link; with GIF bytes, the emoji object points at gifPath on disk and the bytes are
        // only measured for the log.
        if (sharemsg.gif == null) {
            if (sharemsg.qrcodeBmp) {
                msg.mediaObject = new WXImageObject(sharemsg.pic);
            } else {
                WXWebpageObject wwo = new WXWebpageObject();
                wwo.webpageUrl = sharemsg.url;
                msg.mediaObject = wwo;
            }
        } else {
            WXEmojiObject obj = new WXEmojiObject();
            obj.setEmojiPath(sharemsg.gifPath);
            msg.mediaObject = obj;
            logger.d("[doShareWithWeixin]gif size=" + sharemsg.gif.length);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (checkWeSupport(weapi)) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        startWXEntryActivity();
        weapi.sendReq(req);
    }

    /**
     * Launched from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set; the
     * activity receives a bundle under PARAMS_KEY whose extra_key is 2.
     */
    private void startWXEntryActivity() {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_key", 2);
        Intent intent = new Intent();
        intent.putExtra("PARAMS_KEY", bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(ContextUtil.getAppContext(), WXEntryActivity.class);
        ContextUtil.getAppContext().startActivity(intent);
    }

    // 分享到微信朋友圈
    public void shareWithFriendsCircle(ShareMessage sharemsg) {
        // Topic, home page and party shares go as a web link with a 180-wide thumbnail at JPEG
        // quality 80; profile card and QR code shares send the full picture without a thumbnail;
        // every other share becomes a poster first. In each case both title and description carry
        // desc.
        if (sharemsg.isHomePage || sharemsg.isTopic || sharemsg.isParty) {
            // 话题
            WXMediaMessage wxMediaMessage = new WXMediaMessage();
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = sharemsg.url;
            int thumbHeight = 180;
            if (sharemsg.width != 0 && sharemsg.height != 0) {
                thumbHeight = 180 * sharemsg.height / sharemsg.width;
            }
            // As in doShareWithWeixin, sharemsg.pic is replaced by its thumbnail-sized copy.
            sharemsg.pic = Bitmap.createScaledBitmap(sharemsg.pic, 180, thumbHeight, true);
            wxMediaMessage.thumbData = BitmapTool.bitmap2Bytes(sharemsg.pic, CompressFormat.JPEG, 80);
            wxMediaMessage.description = sharemsg.desc;
            wxMediaMessage.title = sharemsg.desc;
            wxMediaMessage.mediaObject = webpageObject;

            Req wxReq = new Req();
            wxReq.transaction = String.valueOf(System.currentTimeMillis());
            wxReq.message = wxMediaMessage;

            if (checkWeSupport(weapi)) {
                wxReq.scene = Req.WXSceneTimeline;
            }
            startWXEntryActivity();
            weapi.sendReq(wxReq);
        } else {
            if (sharemsg.fromProfileCard || sharemsg.qrcodeBmp) {
                WXMediaMessage wxMediaMessage = new WXMediaMessage();
                WXImageObject imageObject = new WXImageObject(sharemsg.pic);
                wxMediaMessage.description = sharemsg.desc;
                wxMediaMessage.title = sharemsg.desc;
                wxMediaMessage.mediaObject = imageObject;

                Req wxReq = new Req();
                wxReq.transaction = String.valueOf(System.currentTimeMillis());
                wxReq.message = wxMediaMessage;
                if (checkWeSupport(weapi)) {
                    wxReq.scene = Req.WXSceneTimeline;
                }
                startWXEntryActivity();
                weapi.sendReq(wxReq);
            } else {
                // Runs asynchronously; the WeChat request is sent from onPostExecute once the
                // poster is drawn.
                new CreateWxMomentsBitmap(sharemsg).execute();
            }
        }
    }

    // 分享到微博
    public void shareWithWeiBo(final Activity activity, final ShareMessage sharemsg) {
        // 如果token无效的话 先进行弹窗获取
        if (!WeiboService.getInstance().isValidAccessToken()) {
            WeiboService.getInstance().login(activity, new WeiboService.AuthCallBack() {
                @Override
                public void onSuccess(String uid, String accessToken, long expiresTime) {
                    WeiboService.getInstance().saveAccessToken(accessToken, expiresTime);
                    shareWithWeiBo(sharemsg, activity);
                }

                @Override
                public void onFail() {
                    ToastUtil.showToast();
                }
            });
        } else {
            shareWithWeiBo(sharemsg, activity);
        }

    }

    private void shareWithWeiBo(ShareMessage sharemsg, Activity activity) {
        // GIF shares show a loading dialog and wait for the GIF; static shares publish at once.
        if (sharemsg.isGif) {
            LoadingDialog.startLoading(activity, R.string.shareing);
            shareGifWithWeiBo(sharemsg, 0);
        } else {
            publishWeiboPic(sharemsg);
        }
    }

    /**
     * Polls like the WeChat variant but for times 0 through 30, about 15 seconds. GIF data of 100
     * bytes or fewer is treated as unusable and the static picture is posted instead; the dialog
     * started earlier is dismissed by the publish callbacks.
     */
    private void shareGifWithWeiBo(final ShareMessage shareMessage, final int times) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shareMessage.gif == null && times < 30) {
                    logger.d("[shareGifWithWeiBo]times=" + times);
                    shareGifWithWeiBo(shareMessage, times + 1);
                } else {
                    logger.d("[shareGifWithWeiBo]publish,times=" + times);
                    if (shareMessage.gif != null && shareMessage.gif.length > 100) {
                        publishWeiboGif(shareMessage);
                    } else {
                        publishWeiboPic(shareMessage);
                    }
                }
            }
        }, 500);
    }

    private void publishWeiboGif(final ShareMessage shareMessage) {
        // The post text is the Weibo description, a space and the share url; this differs from
        // publishWeiboPic only in passing the gif bytes instead of the pic bitmap.
        WeiboService.getInstance().publish(shareMessage.descWeibo + " " + shareMessage.url,
                shareMessage.gif,
                null,
                null,
                new WeiboService.CallBack<Boolean>() {

                    @Override
                    public void onSuccess(Boolean result) {
                        LoadingDialog.stopLoading();
                        ToastUtil.showToast(R.string.share_success);
                    }

                    @Override
                    public void onFailed(int errorCode, String msg) {
                        // The dialog is dismissed before the default failure handling runs, so it
                        // closes on both outcomes.
                        LoadingDialog.stopLoading();
                        super.onFailed(errorCode, msg);
                    };
                });
    }

    private void publishWeiboPic(final ShareMessage shareMessage) {
        WeiboService.getInstance().publish(shareMessage.descWeibo + " " + shareMessage.url,
                shareMessage.pic,
                null,
                null,
                new WeiboService.CallBack<Boolean>() {

                    @Override
                    public void onSuccess(Boolean result) {
                        LoadingDialog.stopLoading();
                        ToastUtil.showToast(R.string.share_success);
                    }

                    @Override
                    public void onFailed(int errorCode, String msg) {
                        LoadingDialog.stopLoading();
                        super.onFailed(errorCode, msg);
                    };
                });
    }

    // 分享到Qzone
    public void shareToQzone(final Activity activity, final ShareMessage sharemsg) {
        // A blank title falls back to a string resource; picUrl is used as the image and the
        // callback ignores the result.
        TencentService.getInstance().shareToQzone(activity,
                TextUtils.isEmpty(sharemsg.title) ? activity.getString(R.string.share_timeline_title) : sharemsg.title,
                sharemsg.desc,
                sharemsg.picUrl,
                sharemsg.url,
                new TencentService.CallBack() {
                    @Override
                    public void onSuccess(Object result) {

                    }

                });
    }

    public void shareToQQ(final Activity activity, ShareMessage shareMessage) {
        // 如果是GIF则需要等待
        if (shareMessage.isGif && !shareMessage.isHomePage && !shareMessage.isTopic) {
            LoadingDialog.startLoading(activity);
            shareGifToQQ(activity, shareMessage, 0);
        } else {
            doShareQQ(activity, shareMessage);
        }
    }

    // 如果是GIF的话，要等待其加载完成.加载完毕后分享到QQ
    public void shareGifToQQ(final Activity activity, final ShareMessage shareMessage, final int times) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shareMessage.gif == null && times < 30) {
                    shareGifToQQ(activity, shareMessage, times + 1);
                } else {
                    // Loading stops and the share proceeds even if the GIF never arrived, in which
                    // case gifPath is still passed for GIF posts.
                    LoadingDialog.stopLoading();
                    doShareQQ(activity, shareMessage);
                }
            }
        }, 500);
    }

    private void doShareQQ(final Activity activity, ShareMessage shareMessage) {
        // GIF posts pass gifPath with an empty url and QR code posts pass picUrl with an empty
        // url, so TencentService takes its local-image branch for both; other posts share picUrl
        // with the link.
        TencentService.getInstance().shareToQQ(activity,
                shareMessage.title,
                shareMessage.desc,
                shareMessage.isGif ? shareMessage.gifPath : shareMessage.picUrl,
                shareMessage.isGif || shareMessage.qrcodeBmp ? "" : shareMessage.url,
                new TencentService.CallBack() {
                    @Override
                    public void onSuccess(Object result) {
                    }
                });
    }

    /**
     * Draws a 720-wide Moments poster: the post picture scaled to full width on top, then a
     * 320-pixel strip below holding a centred QR code for the url, the app logo and a caption.
     * Requires a nonzero shareMessage.width.
     */
    private class CreateWxMomentsBitmap extends AsyncTask<Void, Void, Bitmap> {
        private ShareMessage shareMessage;

        public CreateWxMomentsBitmap(ShareMessage shareMessage) {
            this.shareMessage = shareMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialog.startLoading(ActivityManager.getInstance().currentActivity());
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            // Without a current activity no TextView can be built, so null is returned and
            // onPostExecute sends nothing.
            if (ActivityManager.getInstance().currentActivity() == null) {
                return null;
            }

            int bgWidth = 720;
            // Example: a 640x480 picture gives 480*720/640 = 540 for the picture plus 320 for the
            // strip, 860 in all.
            int bgheight = shareMessage.height * 720 / shareMessage.width + 320;
            // RGB_565 has no alpha, so the canvas is filled white before anything is layered on
            // it.
            Bitmap shareBitmap = Bitmap.createBitmap(bgWidth, bgheight, Config.RGB_565);
            Canvas canvas = new Canvas(shareBitmap);

            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawColor(Color.WHITE);

            BitmapDrawable drawable =
                    (BitmapDrawable) ContextUtil.getAppContext().getResources()
                            .getDrawable(R.drawable.app_logo_icon);
            Bitmap logoBmp = Bitmap.createScaledBitmap(drawable.getBitmap(), 36, 36, true);

            // The caption view is never attached to a window; measuring with UNSPECIFIED and
            // calling layout gives it its natural size so the drawing cache can render it.
            TextView descTv = new TextView(ActivityManager.getInstance().currentActivity());
            descTv.setText(R.string.share_moment_desc);
            descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f);
            descTv.setTextColor(Color.BLACK);
            descTv.setDrawingCacheEnabled(true);
            descTv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            descTv.layout(0, 0, descTv.getMeasuredWidth(), descTv.getMeasuredHeight());

            int scaleShareMomentWidth = 720;
            int scaleShareMomentHeight = shareMessage.height * 720 / shareMessage.width;
            // Each layeredBitmap result is assigned back to shareBitmap, and later positions are
            // computed from that result's size; the picture sits at the top-left.
            shareBitmap = BitmapUtils.layeredBitmap(shareBitmap, Bitmap.createScaledBitmap(shareMessage.pic,
                    scaleShareMomentWidth, scaleShareMomentHeight, true), 0, 0);
            // The logo sits 10 pixels left of where the centred caption starts, with its bottom 42
            // pixels above the poster's bottom.
            shareBitmap =
                    BitmapUtils.layeredBitmap(shareBitmap, logoBmp,
                            (shareBitmap.getWidth() - descTv.getMeasuredWidth()) / 2 - logoBmp.getWidth() - 10,
                            shareBitmap.getHeight() - logoBmp.getHeight() - 42);

            try {
                // A 180-pixel QR code at x 270 is centred on the 720-wide poster, since (720 -
                // 180) / 2 = 270, with its bottom 110 pixels above the poster's bottom.
                Bitmap qrBitmap = QrCodeUtil.createQrCodeWithUrl(shareMessage.url, 180);
                shareBitmap =
                        BitmapUtils.layeredBitmap(shareBitmap,
                                qrBitmap,
                                270,
                                shareBitmap.getHeight() - qrBitmap.getHeight() - 110);
                BitmapTool.recycle(qrBitmap);
            } catch (WriterException e1) {
                logger.e(e1.getMessage());
            } finally {
                BitmapTool.recycle(logoBmp);
            }

            // The caption is centred horizontally with its bottom 43 pixels above the poster's
            // bottom.
            shareBitmap =
                    BitmapUtils.layeredBitmap(shareBitmap,
                            descTv.getDrawingCache(),
                            (shareBitmap.getWidth() - descTv.getDrawingCache().getWidth()) / 2,
                            shareBitmap.getHeight() - descTv.getDrawingCache().getHeight() - 43);

            return shareBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap shareBitmap) {
            // The dialog is always stopped; only a non-null poster is sent, as a full image to the
            // timeline scene when WeChat is new enough.
            LoadingDialog.stopLoading();
            if (shareBitmap != null) {
                WXMediaMessage wxMediaMessage = new WXMediaMessage();
                WXImageObject imageObject = new WXImageObject(shareBitmap);
                wxMediaMessage.description = shareMessage.desc;
                wxMediaMessage.title = shareMessage.desc;
                wxMediaMessage.mediaObject = imageObject;

                Req wxReq = new Req();
                wxReq.transaction = String.valueOf(System.currentTimeMillis());
                wxReq.message = wxMediaMessage;
                if (checkWeSupport(weapi)) {
                    wxReq.scene = Req.WXSceneTimeline;
                }
                startWXEntryActivity();
                weapi.sendReq(wxReq);
            }
        }
    }
}
