/*
 * Turns typed text into a two-frame timeline draft. Publish snapshots the text field twice, once
 * with the cursor hidden and once with it shown, and scales each snapshot to 480x640. A background
 * task stacks the two snapshots vertically, each centred in a larger black frame, and also makes a
 * one-sixth thumbnail. Both JPEGs go into the HiParty cache under adjacent time keys, and a
 * Publish event carrying a draft with those keys and the frame geometry is posted before the
 * screen closes. Location starts when the permission request returns true, or later on a matching
 * PermissionGranted event received over the EventBus.
 */
package im.kuaipai.ui.activity;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.live.top.dto.party.PartyDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.model.HPTimelineDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.service.location.BiuLocation;
import im.kuaipai.service.location.BiuLocationManager;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.ui.views.text.AutoResizeEditText;
import im.kuaipai.util.BaiduMapSDKUtil;
import im.kuaipai.util.BitmapUtils;
import im.kuaipai.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public class HPTextTimelinePublishActivity extends BaseActivity{

    private static final int CAMERA_PERMISSION_REQUEST_CODE = 20;

    /**
     * Every snapshot is scaled to this size before compositing, and the frame size below is
     * derived from it.
     */
    public static final int TEXT_HEIGHT = 640;

    public static final int TEXT_WIDTH = 480;

    private AutoResizeEditText mTimelineText;

    private TextView mCancel;

    private TextView mPublish;

    private BiuLocation mBiuLocation;

    private BiuLocationManager mBiuLocationManager;

    private PartyDetail mPartyDetail;

    /**
     * Shared by all instances; resetGifFrameList touches it only while holding mLock.
     */
    public static List<Bitmap> bitmapList = new ArrayList<Bitmap>();

    private static Object mLock = new Object();

    /**
     * Moves the bitmaps into a local list under the lock, then recycles them outside it, so the
     * lock covers only the swap. A null list is replaced with an empty one.
     */
    public static void resetGifFrameList() {
        List<Bitmap> tmp = new ArrayList<Bitmap>();
        synchronized (mLock) {
            if(bitmapList!=null){
                tmp.addAll(bitmapList);
                bitmapList.clear();
            }else{
                bitmapList=new ArrayList<Bitmap>();
            }
        }
        for (Bitmap b : tmp) {
            BitmapTool.recycle(b);
        }
        tmp.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hiparty_publish_timeline);
        initArgs();
        initView();
        initEvent();
        initLocation();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Registers for the onEventMainThread permission callbacks below; onDestroy unregisters
        // them.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // The manager exists only once location has started, so it is still null if permission was
        // never granted.
        if (mBiuLocationManager != null) {
            mBiuLocationManager.deactive();
        }
    }

    public static final int LOCATION_PERMISSION_REQUEST_CODE = 33;

    private void initLocation() {
        // When this returns true, location starts at once; otherwise it waits for a
        // PermissionGranted event carrying LOCATION_PERMISSION_REQUEST_CODE.
        if (PermissionUtil.requestPermission(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        }, this, LOCATION_PERMISSION_REQUEST_CODE, R.string.permission_explanation_location_when_add_tag)){
            innerInitLocation();
        }
    }

    private void innerInitLocation() {
        // The map SDK is initialised once, before the location manager is created.
        if (!BaiduMapSDKUtil.isInitialized()) {
            BaiduMapSDKUtil.init();
        }
        mBiuLocationManager = new BiuLocationManager(this, new BiuLocationManager.BiuLocationListener() {
            @Override
            public void onLocationChanged(BiuLocation location) {
                logger.d("[onLocationChanged]");
                // Only the latest fix is kept; each callback overwrites the previous one.
                mBiuLocation = location;
            }
        });
        mBiuLocationManager.activate(true);
    }


    private void initView() {
        mTimelineText = (AutoResizeEditText) findViewById(R.id.timeline_text);
        mTimelineText.setEnableSizeCache(false);
        mTimelineText.setFocusable(true);
        mTimelineText.setFocusableInTouchMode(true);
        mTimelineText.setCursorVisible(true);
        mTimelineText.setScrollContainer(true);
        mTimelineText.setVerticalScrollBarEnabled(true);
        // The 240x320 dp cap has the same 3:4 ratio as the 480x640 output, so scaling the snapshot
        // does not distort the text.
        mTimelineText.setMaxWidth(DisplayUtil.dip2px(240));
        mTimelineText.setMaxHeight(DisplayUtil.dip2px(320));
        // At most seven lines, with the auto-resize floor at 12 dp.
        mTimelineText.setMaxLines(7);
        mTimelineText.setMinTextSize(DisplayUtil.dip2px(12));
        mTimelineText.setPadding(DisplayUtil.dip2px(30), 0, DisplayUtil.dip2px(30), 0);
        mTimelineText.setTextSize(DisplayUtil.dip2px(32));
        mCancel = (TextView) findViewById(R.id.cancel_btn);
        mPublish = (TextView) findViewById(R.id.publish_btn);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    private void initEvent() {
        mCancel.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Cancelling also empties the shared frame list and recycles its bitmaps.
                resetGifFrameList();
            }
        }));
        mPublish.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text only shows a toast; nothing is drawn or cached.
                if (TextUtils.isEmpty(mTimelineText.getText().toString())) {
                    ToastUtil.showToast(R.string.hiparty_timeline_publish_empty_text);
                } else{
                    // Every return path in doInBackground stops this dialog.
                    LoadingDialog.startLoading(HPTextTimelinePublishActivity.this, getString(R.string.hiparty_timeline_publish_loading));
                    new AsyncTask<Void, Void, Void>() {

                        // mPic is captured without the cursor and mPic2 with it, so the two frames
                        // differ only in the cursor.
                        private Bitmap mPic;

                        private Bitmap mPic2;

                        @Override
                        protected void onPreExecute() {
                            // Snapshots are taken here, on the UI thread, where the view can be
                            // drawn. Any exception leaves a field null, and doInBackground then
                            // stops early.
                            try {
                                BitmapTool.recycle(mPic);
                                mPic = getDrawableCacheWithCursor(false);
                                BitmapTool.recycle(mPic2);
                                mPic2 = getDrawableCacheWithCursor(true);
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // If either snapshot is missing or recycled, the task ends without
                            // posting a draft.
                            if (mPic == null || mPic.isRecycled() || mPic2 == null || mPic2.isRecycled()) {
                                LoadingDialog.stopLoading();
                                return null;
                            }

                            int picWidth = TEXT_WIDTH;
                            int picHeight = TEXT_HEIGHT;

                            // Worked numbers: the frame is 480*3/2 = 720 by 640*3/2 = 960, the
                            // offsets are (720-480)/2 = 120 and (960-640)/2 = 160, and the whole
                            // image is 720 by 1920.
                            int frameWidth = picWidth * 3 / 2;
                            int frameheight = picHeight * 3 / 2;
                            int frameCount = 2;

                            int offsetX = (frameWidth - picWidth) / 2;
                            int offsetY = (frameheight - picHeight) / 2;

                            // frames are stacked vertically, each text image centered in its frame
                            Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameheight * frameCount, mPic.getConfig());
                            Canvas canvas = new Canvas(bitmap);
                            // The black fill becomes the border around each centred snapshot.
                            canvas.drawColor(Color.BLACK);

                            // The layered result replaces the base bitmap, which is recycled at
                            // once so only one full-size copy stays alive.
                            Bitmap merge = BitmapUtils.layeredBitmap(bitmap, mPic, offsetX, offsetY);
                            BitmapTool.recycle(bitmap);
                            bitmap = merge;


                            // 两张interlay，尺寸一样
                            merge = BitmapUtils.layeredBitmap(bitmap, mPic2, offsetX, frameheight + offsetY);
                            // The second snapshot sits at y = 960 + 160 = 1120, inside the lower
                            // frame.
                            BitmapTool.recycle(bitmap);
                            bitmap = merge;

                            // thumbnail
                            Bitmap thumbnail = Bitmap.createScaledBitmap(mPic, mPic.getWidth() / 6,
                                    mPic.getHeight() / 6, true);
                            // The sources are recycled only after the thumbnail (480/6 = 80 by
                            // 640/6 = 106) has been scaled from mPic.
                            BitmapTool.recycle(mPic);
                            BitmapTool.recycle(mPic2);

                            // The composite uses time as its key and the thumbnail uses time + 1,
                            // so the two cache entries never share a key.
                            long time = System.currentTimeMillis();
                            try {
                                KuaipaiService.getHiPartyCache().insert(time,
                                        BitmapTool.bitmap2Bytes(bitmap, Bitmap.CompressFormat.JPEG, 100));
                                BitmapTool.recycle(bitmap);
                                KuaipaiService.getHiPartyCache().insert(time + 1,
                                        BitmapTool.bitmap2Bytes(thumbnail, Bitmap.CompressFormat.JPEG, 100));
                                BitmapTool.recycle(thumbnail);
                            } catch (Exception e) {
                                // If either insert fails, both bitmaps are released and no draft
                                // is posted.
                                logger.d("[publish] cache insert failed: " + e);
                                BitmapTool.recycle(bitmap);
                                BitmapTool.recycle(thumbnail);
                                LoadingDialog.stopLoading();
                                return null;
                            }
                            // The keys and geometry let a reader split the 720x1920 image back
                            // into 2 frames of 720x960.
                            HPTimelineDraft draft = new HPTimelineDraft();
                            draft.setBitMapKey(time);
                            draft.setThumbnailKey(time + 1);
                            draft.setFrameCount(frameCount);
                            draft.setFrameWidth(frameWidth);
                            draft.setFrameHeight(frameheight);
                            EventBus.getDefault().post(new HiPartyEvent.Publish(draft));
                            HPTextTimelinePublishActivity.this.finish();
                            LoadingDialog.stopLoading();
                            return null;
                        }

                        // Toggling the drawing cache off and on before setting the cursor forces a
                        // fresh capture instead of a stale cached image. The cache bitmap is
                        // copied, scaled to 480x640 when its size differs, and the cache is then
                        // destroyed. Returns null when no cache could be built.
                        private Bitmap getDrawableCacheWithCursor(boolean showCursor) {
                            // Ends any IME composition before the text is captured.
                            mTimelineText.clearComposingText();
                            mTimelineText.setDrawingCacheEnabled(false);
                            mTimelineText.setCursorVisible(showCursor);
                            mTimelineText.setDrawingCacheEnabled(true);
                            mTimelineText.invalidate();
                            mTimelineText.buildDrawingCache();
                            Bitmap drawableCache = mTimelineText.getDrawingCache(true);
                            if (drawableCache == null || drawableCache.isRecycled()) {
                                return null;
                            }
                            // A mutable copy is taken because the view's cache bitmap is recycled
                            // and destroyed below.
                            Bitmap dest = drawableCache.copy(drawableCache.getConfig(), true);
                            if (dest.getWidth() != TEXT_WIDTH || drawableCache.getHeight() != TEXT_HEIGHT) {
                                Bitmap drawableCacheScale = Bitmap.createScaledBitmap(dest, TEXT_WIDTH, TEXT_HEIGHT, true);
                                BitmapTool.recycle(dest);
                                dest = drawableCacheScale;
                            }
                            BitmapTool.recycle(drawableCache);
                            mTimelineText.destroyDrawingCache();
                            return dest;
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }));
    }

    private void initArgs() {
        if (getParams_2() != null) {
            mPartyDetail = (PartyDetail) getParams_2().getSerializable("KEY_PARTY_DETAIL");
        }
    }

    /**
     * Only the location request code is handled; grants for other codes are ignored here.
     */
    public void onEventMainThread(PermissionEvent.PermissionGranted event) {
        switch (event.getRequestCode()) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                innerInitLocation();
                break;
        }
    }

    public void onEventMainThread(PermissionEvent.PermissionDenied event) {
        switch (event.getRequestCode()) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                // On denial, location is never started and only an explanation toast is shown.
                ToastUtil.showToast(R.string.permission_explanation_location);
                break;
        }
    }

}
