/*
 * Shows the share sheet for a timeline GIF, then builds a watermarked GIF for it in the
 * background. showShareDialog fills a ShareMessage from a ShareInfo and shows the ShareDialog at
 * once. It then reads the cached config for the frame interval and loads the media through Glide
 * as one bitmap, which it splits into frames. The frames are scaled to 240 px wide, stamped with a
 * logo, a label and an optional nickname, and encoded. The bytes are cached to a local file, and
 * both the path and the bytes are stored on the same ShareMessage. The open dialog's ShareMessage
 * therefore gains its frames, picture, path and GIF bytes later, from other threads.
 */
package im.kuaipai.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.app.ConfigInfo;
import com.belvinor.live.top.dto.timeline.TimelineDetail;

import im.kuaipai.R;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.component.gifencoder.GifEncoderHelper;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.ui.dialog.ShareDialog;
import im.kuaipai.util.BitmapUtils;
import im.kuaipai.util.PhotoUtil;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TimelneShareHelper {

    private static final Logger logger = Logger.getInstance(TimelneShareHelper.class.getSimpleName());

    public static void showShareDialog(Activity activity, final ShareInfo shareInfo, boolean isTopic) {
        if (shareInfo != null) {
            // The app logo serves as the share thumbnail; its drawable must be a BitmapDrawable or
            // the cast throws.
            BitmapDrawable drawable =
                (BitmapDrawable) activity.getResources().getDrawable(R.drawable.app_logo_icon);
            Bitmap bmp = drawable.getBitmap();
            // Empty text is replaced inside the caller's ShareInfo itself, so that object keeps
            // the default title afterwards.
            if (TextUtils.isEmpty(shareInfo.getText())) {
                shareInfo.text = activity.getString(R.string.share_timeline_title);
            }
            // weixinTitle wraps the text in the share_timeline format, while otherTitle is the
            // text unchanged.
            String weixinTitle = activity.getString(R.string.share_timeline, shareInfo.getText());
            String otherTitle = new StringBuffer(shareInfo.getText()).toString();
            final ShareMessage shareMessage =
                new ShareMessage(activity.getString(R.string.share_gif), weixinTitle, otherTitle,
                    shareInfo.getShareUrl(), bmp, PhotoUtil.getLargeFirstPic(shareInfo.getMediaUrl(),
                    shareInfo.getWidth(), shareInfo.getHeight(), shareInfo.getFrames()), true);

            shareMessage.avatarUrl = shareInfo.getAvatarUrl();
            shareMessage.setIsTopic(isTopic);
            shareMessage.setMediaUrl(shareInfo.getMediaUrl());
            shareMessage.width = shareInfo.getWidth();
            shareMessage.height = shareInfo.getHeight();
            shareMessage.frames = shareInfo.getFrames();
            shareMessage.timelineId = shareInfo.getTimelineId();
            final ShareDialog dialog = new ShareDialog(activity, R.style.select_dialog, shareMessage);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            //异步线程统一处理
            AppDataLayer.getInstance()
                .getAppManager()
                .getCacheSysInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .map(new Func1<ConfigInfo, byte[]>() {
                    @Override public byte[] call(ConfigInfo configInfo) {
                        // The interval stays at 125 when there is no config. Otherwise the
                        // configured GIF interval is cast to int, which drops any fraction.
                        int interval = 125;
                        if (configInfo != null) {
                            interval = (int) configInfo.getGifInterval();
                        }

                        Bitmap gifBitmap = null;
                        try {
                            // Glide's get() blocks until the load ends, which is why this runs on
                            // a new thread. A failed load is swallowed and leaves gifBitmap null.
                            gifBitmap = Glide.with(ContextUtil.getAppContext())
                                .load(shareInfo.getMediaUrl())
                                .asBitmap()
                                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .get();
                        } catch (Exception e) {
                        }
                        // stripBitmap receives the whole loaded image together with the frame
                        // count from ShareInfo.
                        List<Bitmap> bitmapList = BitmapUtils.stripBitmap(gifBitmap, shareInfo.getFrames());

                        // res keeps the unscaled frames. pic gets its own mutable copy of frame 0,
                        // so it shares no pixels with the list.
                        shareMessage.setRes(bitmapList);
                        if (bitmapList != null && bitmapList.size() > 0) {
                            shareMessage.setPic(bitmapList.get(0).copy(bitmapList.get(0).getConfig(), true));
                        }

                        // The frames are scaled here and scaled again inside the encode call.
                        // addWatermark draws on that second list and recycles it frame by frame;
                        // the list from this line is recycled after encoding.
                        bitmapList = scaledBitmapList(bitmapList);
                        byte[] gif = GifEncoderHelper.encodeBiuGif(
                            addWatermark(scaledBitmapList(bitmapList), shareInfo.getAuthorNick()), interval);
                        BitmapUtils.recycle(bitmapList);
                        return gif;
                    }
                })
                .filter(new Func1<byte[], Boolean>() {
                    @Override public Boolean call(byte[] bytes) {
                        // A null byte array from the encoder ends the chain, leaving the gif path
                        // and bytes unset.
                        return bytes != null;
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new Action1<byte[]>() {
                    @Override public void call(byte[] bytes) {
                        // The file write runs on the IO scheduler, and the path is stored before
                        // the bytes.
                        shareMessage.setGifPath(PhotoUtil.cacheGifToLocal(ContextUtil.getAppContext(), bytes));
                        shareMessage.setGif(bytes);
                    }
                }, new Action1<Throwable>() {
                    @Override public void call(Throwable throwable) {
                        logger.e("[showShareDialog]error", throwable);
                    }
                });
        }
    }

    /**
     * Scales every frame to 240 px wide, using the first frame's aspect ratio so that all frames
     * share one size. For example, a 480x640 first frame gives a scale of 0.75 and a height of
     * (int)(240 / 0.75) = 320, while a 640x480 first frame gives a height of 180. Null or empty
     * input returns a new empty list, and the input bitmaps are not recycled.
     */
    public static List<Bitmap> scaledBitmapList(List<Bitmap> bitmapList) {
        List<Bitmap> scaledList = new ArrayList<Bitmap>();
        int width = 240;
        int height = 320;
        float scale = 0;
        if (bitmapList == null || bitmapList.size() == 0) return scaledList;
        for (Bitmap bitmap : bitmapList) {
            // scale doubles as a "not yet computed" marker, so only the first frame sets the
            // height.
            if (scale == 0) {
                scale = (float) bitmap.getWidth() / bitmap.getHeight();
                height = (int) (width / scale);
            }
            scaledList.add(Bitmap.createScaledBitmap(bitmap, width, height, true));
        }
        return scaledList;
    }

    public static List<Bitmap> addWatermark(List<Bitmap> bitimapList, String nick) {
        logger.d("[addWatermark]");
        List<Bitmap> result = bitimapList;
        try {
            TextView labelTv = new TextView(ActivityManager.getInstance().currentActivity());
            SpannableString msp = new SpannableString("Biu App");
            // The span runs from 0 to 7, the full length of "Biu App".
            msp.setSpan(new TypefaceSpan("monospace"), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            labelTv.setText(msp);
            labelTv.setTextColor(ActivityManager.getInstance()
                .currentActivity()
                .getResources()
                .getColor(R.color.white));
            labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 3);
            labelTv.setDrawingCacheEnabled(true);
            // Measuring with UNSPECIFIED specs and laying the view out at its measured size give
            // the TextView its natural text size, which getDrawingCache then renders.
            labelTv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            labelTv.layout(0, 0, labelTv.getMeasuredWidth(), labelTv.getMeasuredHeight());
            BitmapDrawable drawable =
                (BitmapDrawable) ContextUtil.getAppContext().getResources().getDrawable(R.drawable.water_mask);
            Bitmap watermask = Bitmap.createScaledBitmap(drawable.getBitmap(), 20, 20, true);
            result = new ArrayList<Bitmap>();
            for (Bitmap bitmap : bitimapList) {
                // The watermark sits 6 px from the left and bottom: on a 320-high frame it lands
                // at x 6, y 320 - 20 - 6 = 294.
                Bitmap markedBitmap = BitmapUtils.layeredBitmap(bitmap, watermask, 6, bitmap.getHeight()
                    - watermask.getHeight()
                    - 6);
                // The label goes to the right of the watermark at x = 20 + 6 + 4 = 30; on a
                // 320-high frame its y is 320 - 20 - 10 = 290.
                markedBitmap = BitmapUtils.layeredBitmap(markedBitmap, labelTv.getDrawingCache(), watermask.getWidth() + 6 + 4,
                    bitmap.getHeight() - watermask.getHeight() - 10);
                if (!TextUtils.isEmpty(nick)) {
                    TextView nickTV = new TextView(ActivityManager.getInstance().currentActivity());
                    SpannableString msp1 = new SpannableString(new StringBuffer("@").append(nick));
                    // The span length is nick.length() + 1 to cover the leading '@'.
                    msp1.setSpan(new TypefaceSpan("monospace"), 0, nick.length() + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nickTV.setText(msp1);
                    nickTV.setTextColor(ActivityManager.getInstance()
                        .currentActivity()
                        .getResources()
                        .getColor(R.color.white));
                    nickTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 3);
                    nickTV.setDrawingCacheEnabled(true);
                    nickTV.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    nickTV.layout(0, 0, nickTV.getMeasuredWidth(), nickTV.getMeasuredHeight());
                    markedBitmap = BitmapUtils.layeredBitmap(markedBitmap, nickTV.getDrawingCache(),
                        watermask.getWidth() + 6 + 4, bitmap.getHeight() - nickTV.getHeight() - 6);
                }
                result.add(markedBitmap);
                // The source frame is recycled once its marked version has been built.
                BitmapTool.recycle(bitmap);
            }
        } catch (Exception e) {
            logger.e("[addWatermark]error", e);
            result = bitimapList;
        }

        return result;
    }

    /**
     * Holds the values the share flow reads. frames and timelineId are not constructor parameters,
     * so they stay 0 and null until their setters are called, as buildShareInfo does.
     */
    public static class ShareInfo {
        private Bitmap gifBitmap;
        private int width;
        private int height;
        private int frames;
        private String shareUrl;
        private String mediaUrl;
        private String timelineId;
        private String text;
        private String authorNick;
        private String avatarUrl;

        public ShareInfo(Bitmap gifBitmap, int width, int height, String shareUrl, String mediaUrl, String text,
            String authorNick, String avatarUrl) {
            this.gifBitmap = gifBitmap;
            this.width = width;
            this.height = height;
            this.shareUrl = shareUrl;
            this.mediaUrl = mediaUrl;
            this.text = text;
            this.authorNick = authorNick;
            this.avatarUrl = avatarUrl;
        }

        public Bitmap getGifBitmap() {
            return gifBitmap;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public String getMediaUrl() {
            return mediaUrl;
        }

        public String getText() {
            return text;
        }

        public String getAuthorNick() {
            return authorNick;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getFrames() {
            return frames;
        }

        public void setFrames(int frames) {
            this.frames = frames;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public String getTimelineId() {
            return timelineId;
        }

        public void setTimelineId(String timelineId) {
            this.timelineId = timelineId;
        }
    }

    /**
     * timelineDetail.getUser() must be non-null, since both the nick and the avatar are read from
     * it.
     */
    public static ShareInfo buildShareInfo(TimelineDetail timelineDetail, Bitmap gifBitmap) {
        ShareInfo shareInfo =
            new ShareInfo(gifBitmap, timelineDetail.getWidth(), timelineDetail.getHeight(),
                timelineDetail.getShareurl(), timelineDetail.getMediaurl(), timelineDetail.getText(),
                timelineDetail.getUser().getNick(), timelineDetail.getUser().getAvatar());
        shareInfo.setFrames(timelineDetail.getFrames());
        shareInfo.setTimelineId(timelineDetail.getTimelineId());
        return shareInfo;
    }
}
