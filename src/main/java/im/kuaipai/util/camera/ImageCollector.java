/*
 * Captures a short burst of camera preview frames and turns them into processed bitmaps for a GIF
 * editor. init sizes byte buffers from the preview format and size, and collect registers a
 * buffered preview callback that copies every mStep-th frame into a fixed list of slots. Once
 * enough time has passed and enough frames are stored, the callback unregisters itself and starts
 * process. process picks up to five key frames, decodes, rotates, crops and scales them, hands
 * them to GifProcessFragment and caches them as JPEG, then caches the remaining frames. Counters
 * shared between the callback and collect are guarded by mLock; init must run before collect, and
 * after release collect does nothing until init runs again.
 */
package im.kuaipai.util.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.Gravity;

import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;

import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.utils.PerformUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.CameraActivity;
import im.kuaipai.ui.fragments.GifProcessFragment;
import im.kuaipai.ui.views.gifeditlayout.GifEditSliceLayout;
import im.kuaipai.util.BitmapUtils;
import im.kuaipai.util.FilterUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageCollector extends CameraDataCollector {

    protected static final Logger logger = Logger.getInstance(ImageCollector.class
            .getName());
    protected PerformUtil performUtil = new PerformUtil(
            ImageCollector.class.getName());

    protected Camera.Size mPreviewSize;
    protected int mPreviewFormat;

    /**
     * Fifteen frame slots filled in order by the preview callback; slot n holds the n-th stored
     * frame, so mBufferIndex tells how many slots are valid.
     */
    protected List<byte[]> mRawDataList = new ArrayList<>();
    /**
     * Capture time for each slot, parallel to mRawDataList; init seeds placeholder values that the
     * callback overwrites with System.currentTimeMillis when it stores a frame.
     */
    protected List<Long> mTimeList = new ArrayList<>();
    /**
     * Buffers queued on the camera with addCallbackBuffer; the camera fills one per frame and the
     * callback queues it again after copying.
     */
    protected List<byte[]> mBufferList = new ArrayList<>();

    /**
     * Next slot to fill, which is also the count of stored frames; it decides completion and how
     * many frames process reads, and it can grow past 15 because the callback keeps counting after
     * the slots run out.
     */
    protected int mBufferIndex = 0;
    /**
     * Frames delivered since collect started, whether stored or not; the test count % mStep picks
     * the ones that are stored.
     */
    protected long mCount = 0;

    /**
     * Arrival time of the first frame of a run; a run ends only after more than mInterval * 6 ms
     * have passed since it.
     */
    protected long mFirstMS;
    protected long mAvg = 0;

    /**
     * Guards mCount, mBufferIndex, mFirstMS and mIsCollectComplete between the reset in the
     * collect task and the preview callback.
     */
    protected Object mLock = new Object();

    /**
     * Set when a run finishes so late callbacks return without touching the slots.
     */
    protected boolean mIsCollectComplete = false;

    protected AsyncTask mCollectTask;
    protected AsyncTask mProcessTask;

    /**
     * Incremented on each process call and used only as a log prefix to tell runs apart.
     */
    protected int taskIndex = 0;

    /**
     * Enables brightening in bitmapHandler; the constructor sets it to false, overriding this
     * initializer.
     */
    protected boolean mIsBrighten = true;

    public ImageCollector() {
        mIsBrighten = false;
    }

    public long getStep() {
        return mStep;
    }

    /**
     * setInterval overwrites this value for any positive interval, so call it after setInterval to
     * keep a custom step.
     */
    public void setStep(long step) {
        this.mStep = step;
    }

    @Override
    public void init() {
        super.init();
        try {
            // If the camera or its parameters are unavailable, this falls back to NV21 with no
            // size and skips buffer allocation, leaving mPreviewSize null so byteToBitmap cannot
            // run.
            Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
            mPreviewFormat = parameters.getPreviewFormat();
            mPreviewSize = parameters.getPreviewSize();
        } catch (Exception e) {
            logger.d("getPreviewFormat failed", e);
            mPreviewFormat = ImageFormat.NV21;
            mPreviewSize = null;
            return;
        }

        try {
            if (mBufferList == null) {
                mBufferList = new ArrayList<>();
            }
            // Clearing before refilling keeps repeated init calls from piling up buffers.
            if (mBufferList != null && mBufferList.size() > 0) {
                mBufferList.clear();
            }

            if (mRawDataList == null) {
                mRawDataList = new ArrayList<>();
            }
            if (mRawDataList != null && mRawDataList.size() > 0) {
                mRawDataList.clear();
            }

            // two callback buffers for the camera, then fifteen buffers for the collected frames
            for (int i = 0; i < 2; i++) {
                // One full frame at the preview format's bit depth; for 1280x720 NV21 at 12 bits
                // per pixel that is 1280 * 720 * 12 / 8 = 1,382,400 bytes.
                byte[] raw = new byte[mPreviewSize.width * mPreviewSize.height
                        * ImageFormat.getBitsPerPixel(mPreviewFormat) / 8];
                mBufferList.add(raw);
            }
            for (int j = 0; j < 15; j++) {
                byte[] r = new byte[mPreviewSize.width * mPreviewSize.height
                        * ImageFormat.getBitsPerPixel(mPreviewFormat) / 8];
                mRawDataList.add(r);
                mTimeList.add((long) j);
            }
        } catch (OutOfMemoryError error) {
            try {
                // On allocation failure a low-memory toast is shown and the camera screen is
                // closed when the context is a CameraActivity; any error while doing so is only
                // logged.
                ToastUtil.showToast("内存不足,无法处理图片");

                Context ctx = mCameraManager.getContext();
                if (ctx != null && ctx instanceof CameraActivity) {
                    ((CameraActivity) ctx).finish();
                }
            } catch (Throwable e) {
                logger.e(e.getMessage(), e);
            }
        }

        Camera camera = mCameraManager.getCamera();
        if (camera == null) {
            mPreviewFormat = ImageFormat.NV21;
            mPreviewSize = null;
        }
    }

    @Override
    public void release() {
        super.release();
        // Tasks are cancelled before the lists are dropped; with the lists null, collect skips its
        // work and a newly started process task returns at its null check.
        cancelAsyncTask();

        if (mRawDataList != null) {
            mRawDataList.clear();
        }
        mRawDataList = null;
        if (mBufferList != null) {
            mBufferList.clear();
        }
        mBufferList = null;
    }

    @Override
    public void prepare() {
        super.prepare();
        logger.d("start prepare");
        // Recycles the previous default frames before clearing so their pixel memory is freed, or
        // creates the list on first use.
        if (defaultFrameList != null) {
            for (int i = 0; i < defaultFrameList.size(); i++) {
                BitmapTool.recycle(defaultFrameList.get(i));
            }
            defaultFrameList.clear();
        } else {
            defaultFrameList = new ArrayList<>();
        }
        logger.d("complete prepare");
    }

    @Override
    public void collect() {
        // 添加buffer到camera缓冲区

        if (mBufferList != null && mBufferList.size() > 0) {
            // Cancelling the previous run's tasks keeps only one collect task and one process task
            // live at a time.
            if (mCollectTask != null) {
                mCollectTask.cancel(true);
            }
            if (mProcessTask != null) {
                mProcessTask.cancel(true);
            }
            mCollectTask = new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    // With setPreviewCallbackWithBuffer the camera delivers frames only into
                    // buffers queued this way, so both are queued before the callback is set.
                    for (int i = 0; i < mBufferList.size(); i++) {
                        mCameraManager.getCamera().addCallbackBuffer(mBufferList.get(i));
                    }

                    // Resetting under the lock stops a callback from a previous run from seeing
                    // half-reset counters.
                    synchronized (mLock) {
                        mCount = 0;
                        mIsCollectComplete = false;
                        mBufferIndex = 0;
                    }

                    // Intervals under 100 ms stop at 8 stored frames, others at 15, which is the
                    // number of slots.
                    final int targetCount = mInterval < 100 ? 8 : 15;

                    int stepCount = 1;
                    // keyStep is 1 for an 8-frame run and 15 / 5 = 3 for a 15-frame run, spacing
                    // keyFrameGet calls across the run.
                    if(targetCount < 9) {
                        stepCount = 1;
                    }
                    else {
                        stepCount = targetCount / 5;
                    }
                    final int targetCnt = targetCount;
                    final int keyStep = stepCount;

                    mCameraManager.getCamera().setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {

                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            long ms = System.currentTimeMillis();
                            long count;
                            int bufferIndex;
                            synchronized (mLock) {
                                if (mIsCollectComplete) {
                                    return;
                                }

                                count = mCount;
                                bufferIndex = mBufferIndex;

                                // A run ends on the first frame after both limits are met.
                                // Example: interval 200 gives mStep 2 and target 15, so it ends
                                // once 15 frames are stored and more than 1,200 ms have passed;
                                // the callback is cleared before process starts, so no more frames
                                // arrive.
                                if (ms - mFirstMS > mInterval * 6 && mBufferIndex >= targetCnt) {
                                    mIsCollectComplete = true;
                                    logger.d("[onPreviewFrame]PreviewCallback complete: " + ((mCount > 0) ? (ms - mFirstMS) / mCount : (ms - mFirstMS)) + " t:" + (ms - mFirstMS) + " i:" + mBufferIndex + " c:" + mCount);
                                    mCameraManager.getCamera().setPreviewCallbackWithBuffer(null);

                                    preCPFCollet();

                                    preCFEFCollect();

                                    process();
                                    return;
                                }
                                else if (mCount == 0) {
                                    // The first frame of a run sets the start time for the
                                    // elapsed-time check.
                                    mFirstMS = ms;
                                }
                                // With keyStep 3 this fires while mBufferIndex is 1, 4, 7, 10 or
                                // 13; with keyStep 1 it fires on every frame.
                                if ((mBufferIndex + keyStep - 1) % keyStep == 0) {
                                    keyFrameGet();
                                }

                                // Only every mStep-th delivered frame claims a slot. With mStep 2,
                                // count 0 fills slot 0, count 1 is dropped and count 2 fills slot
                                // 1.
                                if(count % mStep == 0) {
                                    mBufferIndex++;
                                }

                                mCount++;
                            }

                            logger.d("[onPreviewFrame]PreviewCallbackWithBuffer callBack: " + ms + " c:" + count + " i:" + bufferIndex);

                            // The copy runs outside the lock using the snapshot taken inside it;
                            // frames past the last slot, or larger than a slot, are not stored.
                            if (data != null && bufferIndex < mRawDataList.size()) {
                                byte[] dataBuffer = mRawDataList.get(bufferIndex);
                                if (dataBuffer != null && data.length <= dataBuffer.length) {
                                    if(count % mStep == 0) {
                                        System.arraycopy(data, 0, dataBuffer, 0, data.length);
                                        mTimeList.set(bufferIndex, ms);
                                    }
                                } else {
                                    logger.d("[onPreviewFrame]buffer too small");
                                }
                            }
                            // Queuing the buffer again keeps frames coming; with only two buffers,
                            // preview delivery would stop after two frames without it.
                            mCameraManager.getCamera().addCallbackBuffer(data);
                        }
                    });
                    return null;
                }
            };
            mCollectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs the decode and cache work on a background task, publishing key frames to
     * GifProcessFragment first so the editor can show them before the remaining frames are cached.
     */
    protected void process() {
        if (mProcessTask != null) {
            mProcessTask.cancel(true);
        }

        taskIndex++;
        mProcessTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    if (mRawDataList == null) {
                        return null;
                    }

                    // Key frames are every third slot, or the first five slots in a row when fewer
                    // than 9 frames were stored.
                    int step = 3;
                    if (step <= 0) {
                        step = 1;
                    }
                    if (mBufferIndex < 9) {
                        step = 1;
                    }

                    int keyFrameCount = 0;
                    List<Boolean> frameSelectedList = new ArrayList<>();
                    // 在原图列表中选取关键帧
                    for (int i = 0; i < mBufferIndex && i < mRawDataList.size(); i++) {
                        // At most five positions are selected. Example: 15 stored frames with step
                        // 3 selects 0, 3, 6, 9 and 12; 8 frames with step 1 selects 0 to 4.
                        if ((i % step) == 0) {
                            if (keyFrameCount >= 5) {
                                frameSelectedList.add(false);
                            } else {
                                frameSelectedList.add(true);
                                keyFrameCount++;
                            }
                        } else {
                            frameSelectedList.add(false);
                        }
                    }

                    GifEditSliceLayout.frameSelectedList = frameSelectedList;
                    GifProcessFragment.resetGifFrameList();

                    List<Bitmap> bitmaps = new ArrayList<>();

                    List<Long> originFrameKeys = new ArrayList<>();
                    // Collects the frame keys at the selected positions, in slot order.
                    for (int i = 0; i < allFrameKeyList.size(); i++) {
                        if (i < frameSelectedList.size() && frameSelectedList.get(i)) {
                            originFrameKeys.add(allFrameKeyList.get(i));
                        }
                    }
                    GifProcessFragment.addOriginFrameKeys(originFrameKeys);

                    // Decodes only the key frames: the loop advances by step and, with step 1,
                    // stops after five, so bitmaps holds at most five images in slot order.
                    for (int i = 0; i < mBufferIndex && i < mRawDataList.size() && (step != 1 || i < 5); i+=step) {
                        PerformUtil performUtil = new PerformUtil("previewFrameHandler_doInBackground");
                        Bitmap bitmap = byteToBitmap(mRawDataList.get(i));
                        performUtil.record("byteToBitmap");
                        bitmap = bitmapHandler(bitmap);
                        performUtil.record("bitmapHandler");
                        bitmaps.add(bitmap);
                        // The first frame is published right away and firstFrameComplete is
                        // signalled before the others are decoded.
                        if(i == 0) {
                            GifProcessFragment.gifFrameList.addAll(bitmaps);
                            isFirstFrameComplete = true;
                            firstFrameComplete();
                        }
                    }

                    // Trims the keys to the number of stored frames so key i matches slot i.
                    if(mBufferIndex < allFrameKeyList.size()){
                        allFrameKeyList = allFrameKeyList.subList(0, mBufferIndex);
                        if(GifProcessFragment.allFrameKeyList != null) {
                            GifProcessFragment.allFrameKeyList.clear();
                            GifProcessFragment.allFrameKeyList.addAll(allFrameKeyList);
                        }
                    }
                    // Adds the remaining key frames, skipping the first one, which was already
                    // added.
                    GifProcessFragment.gifFrameList.addAll(bitmaps.subList(1, bitmaps.size()));
                    isCPFCollected = true;
                    logger.d(taskIndex + "start postCPFCollet:allFrameKeyList.size:" + allFrameKeyList.size());
                    postCPFCollet();

                    // 把这些关键帧存到camera_cache
                    for (int i = 0; i < bitmaps.size(); i++) {
                        if (isCancelled()) {
                            return null;
                        }
                        // bitmaps entry i came from slot i * step, so its key sits at that
                        // position; a failed insert ends the task before postCFEFCollect runs.
                        if(i*step < allFrameKeyList.size()){
                            try {
                                KuaipaiService.getCameraCache().insert(allFrameKeyList.get(i*step),
                                    BitmapTool.bitmap2Bytes(bitmaps.get(i),
                                            Bitmap.CompressFormat.JPEG, 100));
                            } catch(Exception e) {
                                logger.e(taskIndex + "[previewFrameHandler_doInBackground]insert camera cache error", e);
                                return null;
                            }
                            performUtil.record("insertCameraCache");
                        }
                    }

                    // Second pass caches the frames that are not key frames; each bitmap is
                    // recycled after caching because only key frames stay in gifFrameList.
                    for(int i = 0; i < mBufferIndex; i++) {
                        if (isCancelled()) {
                            return null;
                        }

                        // This skip rule matches the key-frame selection above, so no frame is
                        // cached twice.
                        if ((step > 1 && i % step == 0) || ((step == 1 && i < 5))) {
                            continue;
                        }
                        if(i < mRawDataList.size()) {
                            PerformUtil performUtil = new PerformUtil("previewFrameHandler_doInBackground");
                            Bitmap bitmap = byteToBitmap(mRawDataList.get(i));
                            performUtil.record("byteToBitmap");
                            bitmap = bitmapHandler(bitmap);
                            performUtil.record("bitmapHandler");

                            if (bitmap != null) {
                                try {
                                    logger.d("cache " + String.valueOf(allFrameKeyList.get(i)));
                                    KuaipaiService.getCameraCache().insert(allFrameKeyList.get(i),
                                            BitmapTool.bitmap2Bytes(bitmap,
                                                    Bitmap.CompressFormat.JPEG,
                                                    100));
                                    performUtil.record("insertCameraCache");
                                } catch(Exception e) {
                                    logger.e(taskIndex + "[previewFrameHandler_doInBackground]insert camera cache error", e);
                                }

                                BitmapTool.recycle(bitmap);
                            }
                            performUtil.record("insertCameraCache");
                        }
                    }

                    isCFEFCollected = true;
                    logger.d(taskIndex + "start postCFEFCollect");
                    // A cancelled task stops here without signalling postCFEFCollect, although
                    // isCFEFCollected is already set.
                    if (isCancelled()) {
                        return null;
                    }
                    postCFEFCollect();

                } catch (OutOfMemoryError error) {
                    try {
                        // Running out of memory only shows a low-memory toast; other errors are
                        // logged, and both end the task.
                        ToastUtil.showToast("内存不足,无法处理图片");
                    } catch (Throwable e) {
                        logger.e(e.getMessage(), e);
                    }
                } catch (Exception e) {
                    logger.e(taskIndex + "error occurred while process images", e);
                }
                return null;
            }

        };
        mProcessTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Rotates to the display orientation of the current camera, crops to mCutRect anchored at the
     * top, applies the front-camera rotation, caps the size and optionally brightens. Returns null
     * on null input or a missing camera manager.
     */
    protected Bitmap bitmapHandler(Bitmap bmp) {
        if(bmp == null || mCameraManager == null) {
            return null;
        }

        PerformUtil p = new PerformUtil("bitmapHandler");
        final int orientation = getDisplayOrientation(mCameraManager.isCurOpenFront());

        Bitmap saveFrame = rotateBitmap(bmp, orientation);
        p.record("rotateBitmap");
        if(mCutRect != null) {
            saveFrame = cutBitmap(saveFrame, Gravity.TOP, mCutRect.left, mCutRect.top, mCutRect.right, mCutRect.bottom);
        }
        p.record("cutBitmap");
        saveFrame = rotateFrontCameraBitmap(saveFrame);
        p.record("rotateFrontCameraBitmap");

        saveFrame = scaledBitmap(saveFrame);
        p.record("scaledBitmap");
        if (mIsBrighten) {
            saveFrame = FilterUtil.getInstance().brightenBitmap(ActivityManager.getInstance().currentActivity(), saveFrame);
        }

        return saveFrame;
    }

    /**
     * Decodes raw preview bytes using the size and format read in init, so mPreviewSize must be
     * set.
     */
    protected Bitmap byteToBitmap(byte[] data) {
        if (data == null || mCameraManager == null) {
            return null;
        }
        return BitmapUtils.bytes2Bitmap(data,
                mCameraManager.getContext(), mPreviewSize.width,
                mPreviewSize.height, mPreviewFormat);
    }

    /**
     * Downscales only when both sides exceed 720, bringing the shorter side to 720. Example:
     * 1080x1440 becomes 720 x (1440 * 720 / 1080) = 720x960, while 720x1280 is returned unchanged.
     * The source is recycled whenever a new bitmap is created.
     */
    private Bitmap scaledBitmap(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        int bitmapWidth = bmp.getWidth();
        int bitmapHeight = bmp.getHeight();

        final int MAX_SIDE = 720;
        Bitmap scaledBitmap = null;
        if(bitmapHeight>MAX_SIDE&&bitmapWidth>MAX_SIDE) {
            if(bitmapWidth > bitmapHeight) {
                scaledBitmap = Bitmap.createScaledBitmap(bmp,bitmapWidth*MAX_SIDE/bitmapHeight,MAX_SIDE, true);
            }
            else {
                scaledBitmap = Bitmap.createScaledBitmap(bmp,MAX_SIDE,bitmapHeight*MAX_SIDE/bitmapWidth, true);
            }

            if(bmp!=scaledBitmap) {
                BitmapTool.recycle(bmp);
            }
        }

        if(scaledBitmap==null) {
            scaledBitmap=bmp;
        }
        logger.d("[scaledBitmap]after scale,bitmap width="+scaledBitmap.getWidth()+",height="+scaledBitmap.getHeight());
        return scaledBitmap;
    }



    @Override
    public void setInterval(long value) {
        super.setInterval(value);
        // Maps the interval to the storing step, so 150 ms keeps every frame, 200 every second,
        // 300 every third and 400 every fourth; zero or negative values leave mStep unchanged.
        if (value > 0 && value <= 175) {
            mStep = 1;
        } else if (value > 175 && value <= 225) {
            mStep = 2;
        } else if (value > 225 && value <= 325) {
            mStep = 3;
        } else if (value > 325) {
            mStep = 4;
        }
    }

    @Override
    public void cancelAsyncTask() {
        logger.d("cancelAsyncTask");
        super.cancelAsyncTask();
        if (mCollectTask != null) {
            mCollectTask.cancel(true);
        }
        if (mProcessTask != null) {
            mProcessTask.cancel(true);
        }
    }

}
