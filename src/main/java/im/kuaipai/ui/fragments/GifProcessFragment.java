/*
 * Edits a short sequence of captured frames and turns it into one vertical strip, either for a
 * publish screen or for a profile avatar upload. Frames come from the camera collector listener or
 * from a saved draft, and are previewed in biuProView while the open tool layout sits at child
 * index 1 of detailEditLayout. Committing a tool applies the edit to the unstable list and, once
 * stabilization has run, to the stable list too. It then writes the frames to the camera disk
 * cache and pushes their keys onto the trace stacks that undo and redo replay.
 */
package im.kuaipai.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.bitmap.core.DiskCache;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.user.UserAvatar;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.event.ProfileEvent;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.model.PersonSticker;
import im.kuaipai.model.RawGifDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.CameraPublishEditActivity;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.ui.adapter.GifProcessMaskAdapter;
import im.kuaipai.ui.adapter.PartyFilterAdapter;
import im.kuaipai.ui.adapter.StickerAdapter;
import im.kuaipai.ui.dialog.DialogUtil;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.ui.dialog.StickerPopupWindow;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.StickerEditView;
import im.kuaipai.ui.views.UnlimitedSizeLayout;
import im.kuaipai.ui.views.gifeditlayout.GifEditBeautyLayout;
import im.kuaipai.ui.views.gifeditlayout.GifEditEnhanceLayout;
import im.kuaipai.ui.views.gifeditlayout.GifEditFilterLayout;
import im.kuaipai.ui.views.gifeditlayout.GifEditLayout;
import im.kuaipai.ui.views.gifeditlayout.GifEditMaskLayout;
import im.kuaipai.ui.views.gifeditlayout.GifEditSliceLayout;
import im.kuaipai.ui.views.gifeditlayout.GifEditStickerLayout;
import im.kuaipai.ui.views.gifeditlayout.GifEditTabbarLayout;
import im.kuaipai.util.BitmapUtils;
import im.kuaipai.util.FileUtil;
import im.kuaipai.util.FilterUtil;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.camera.CameraDataCollector;
import im.kuaipai.util.stabilize.StabilizeGifUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.schedulers.Timestamped;

/**
 * The public static fields live on the class, not on the fragment instance, so their values
 * outlive any one fragment. onDestroy recycles the bitmaps in gifFrameList and empties
 * allFrameKeyList, but leaves the other static fields as they are.
 */
public class GifProcessFragment extends BaseFragment {
    /**
     * frameCount, frameWidth and frameHeight are set only by montageBitmaps. frameWidth is the
     * widest frame and frameHeight is the strip height divided by the frame count. Five frames of
     * 480x640 give 5, 480 and 640.
     */
    public static int frameCount;
    public static int frameWidth;
    public static int frameHeight;
    /**
     * The strip built by montageBitmaps. The avatar upload chain reads it, and onResume drops the
     * reference (without recycling it) whenever the fragment comes back to the front.
     */
    public static Bitmap resultGifBitmap;

    private final Logger logger = Logger.getInstance("GifProcessFragment");
    /**
     * Both request codes are matched in onEventMainThread, which decides whether a granted storage
     * permission resumes draft loading or the montage step.
     */
    private final int STORAGE_PERMISSION_REQUEST_CODE = 64;
    private final int MONTAGE_BITMAP_STORAGE_PERMISSION_REQUEST_CODE = 70;

    /**
     * The first frame of the sequence, handed to the filter layout as its preview source.
     * initFilter recycles the previous value before storing a new one.
     */
    private Bitmap mFilterPreviewBitmap;
    /**
     * Only resetGifFrameList takes this lock; the other reads and writes of gifFrameList in this
     * class do not synchronize on it.
     */
    private static final Object mGifFrameListLock = new Object();

    // the frames delivered by the camera data collector
    public static List<Bitmap> gifFrameList = new ArrayList<>();
    // cache keys of all frames, selected or not
    public static List<Long> allFrameKeyList = new ArrayList<>();

    /**
     * Topic ids of stickers that were baked into the frames by a committed sticker step. The set
     * is cleared at the start of each onCreateView.
     */
    public static HashSet<String> stickerTopicIds = new HashSet<>();

    // the list of every frame for current stable state(unstable/stable)
    private List<Bitmap> unstableFrameList = new ArrayList<>();
    /**
     * Stays empty until stabilizeBitmaps succeeds. Most commit branches check its size and leave
     * it alone while it is empty, so edits made before stabilization only touch the unstable list.
     */
    private List<Bitmap> stableFrameList = new ArrayList<>();

    private List<Bitmap> demoBitmapList = new ArrayList<>();

    /**
     * Sticker overlays currently placed on middleLayout, in drawing order: a later entry is drawn
     * over an earlier one both on screen and when baked in by addSticker. The item click handler
     * refuses a sixth sticker.
     */
    private List<StickerEditView> stickerEditViewList = new ArrayList<>();
    /**
     * A snapshot of the sticker list taken each time the sticker layout opens.
     */
    private List<StickerEditView> originStickerEditViewList = new ArrayList<>();

    /**
     * unstableTrace and stableTrace hold one list of disk cache keys per committed step, and
     * operationTrace holds the stabilize flag of that step. Undo moves the top entries onto the
     * redo stacks, and redo moves them back. When two neighbouring flags differ, that step was a
     * stabilize toggle: only the displayed list changes and no key lists move.
     */
    private Stack<List<Long>> unstableTrace = new Stack<>();
    private Stack<List<Long>> redoUnstableTrace = new Stack<>();
    private Stack<List<Long>> stableTrace = new Stack<>();
    private Stack<List<Long>> redoStableTrace = new Stack<>();
    /**
     * The bottom entry comes from initTrace and is never popped, because undo turns itself off
     * once only one entry is left. The compare button also tests its size to see whether any step
     * has been made.
     */
    private Stack<Boolean> operationTrace = new Stack<>();
    private Stack<Boolean> redoTrace = new Stack<>();

    /**
     * Keys of the selected original frames. LookupOriginAsyncTask reads them for the compare
     * preview, and initTrace pushes this same list object as the base unstable step. Frames loaded
     * into it later, for example by a draft that finishes loading after initTrace, therefore still
     * show up in that step.
     */
    public static List<Long> originFrameKeys = new ArrayList<>();

    /**
     * Enhancement seek bar values, 0 to 100, kept per parameter so a chosen parameter reopens at
     * its last value. closeDetailLayout restores these defaults. The values actually applied to
     * frames are the ones copied into progressMap.
     */
    private int brightProgress = 50;
    private int contrastProgress = 25;
    private int saturationProgress = 50;
    private int exposureProgress = 50;
    private int warmProgress = 50;
    private int sharpProgress = 50;
    private int blurProgress = 0;
    /**
     * blurRadius is a fraction kept between 0.01 and 1 by the pinch handler. blurTouchPoint is the
     * blur centre as fractions of the preview width and height, so (0.5, 0.5) is the middle.
     */
    private float blurRadius = 0.25f;
    private PointF blurTouchPoint = new PointF(0.5f, 0.5f);

    // which tabbar is clicked
    private int currentTab = -1;

    // animation semaphore
    private boolean animSemaphore = false;

    // flag to indicate whether the current gif has been saved
    private boolean saveRawGifFlag = false;

    /**
     * True while the stable list is the one displayed and committed against. It changes in the
     * stabilize toggle, stabilizeBitmaps, undo and redo, and is reset after a frame slice.
     */
    private boolean stabilizeOn = false;

    private TextView saveRawGif;
    private TextView nextBtn;
    private ImageView closeBtn;
    private View topLayout;
    private LinearLayout detailEditLayout;
    private GifEditLayout editLayout;
    private SeekBar adjustSeekBar;
    private GifEditTabbarLayout tabbarLayout;
    private RelativeLayout gifStackLayout;
    private ImageView undoEditBtn;
    private ImageView redoEditBtn;
    private ImageView compareBtn;
    private UnlimitedSizeLayout middleLayout;
    private RelativeLayout centerLayout;
    private GifBiuProView biuProView;
    private RelativeLayout rootLayout;

    // the following sub-layouts are used to edit gif-seq
    private GifEditBeautyLayout gifEditBeautyLayout;
    private GifEditFilterLayout gifEditFilterLayout;
    private GifEditSliceLayout gifEditSliceLayout;
    private GifEditMaskLayout gifEditMaskLayout;
    private GifBiuProView mengbanView;
    private StickerPopupWindow stickerPopupWindow;
    private GifEditStickerLayout gifEditStickerLayout;
    private GifEditEnhanceLayout gifEditEnhanceLayout;

    /**
     * defer picks the list when the observable is subscribed, not when the field is created, so
     * each subscription builds a new montage of whichever list is displayed at that moment, on the
     * computation scheduler.
     */
    private final Observable<Bitmap> montageObservable = Observable
            .defer(new Func0<Observable<Bitmap>>() {
                @Override
                public Observable<Bitmap> call() {
                    return Observable.just(montageBitmaps(stabilizeOn ? stableFrameList : unstableFrameList));
                }
            })
            .subscribeOn(Schedulers.computation());

    /**
     * A fresh copy of the default enhancement values, keyed by names such as "brightness" and
     * "blur". The whole map is passed to FilterUtil for each frame, so every parameter applies at
     * once, not only the one being dragged.
     */
    private ArrayMap<String, Integer> progressMap = new ArrayMap<>(FilterUtil.DEFAULT_PROGRESS);

    /**
     * A Handler created without a looper argument binds to the thread that builds the fragment.
     * Collector callbacks and delayed animation steps are posted through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds at most one compare task, so a new press can cancel the previous one before starting
     * another.
     */
    private LookupOriginAsyncTask lookupOriginAsyncTask;

    /**
     * currentTab encodes the active control: 0 to 99 is a filter index set by applyFilter, 100
     * plus 0 to 6 is an enhancement parameter, and 10000 is the mask tool. It starts at -1, which
     * this listener ignores.
     */
    private SeekBar.OnSeekBarChangeListener progressChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the mask alpha follows the bar live, because it is cheap. Progress 0 to 100
            // maps onto 0 to 255, so 50 gives 127. Filter and enhance work waits for the finger to
            // lift.
            if (currentTab >= 10000) {
                View child = detailEditLayout.getChildAt(1);
                if (child != null && child instanceof GifEditMaskLayout) {
                    ((GifEditMaskLayout) child).setMaskAlpha(seekBar.getProgress() * 255 / 100);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release, heavy work runs once with the final value. A filter index re-runs that
            // filter at the new strength. An enhancement parameter stores its value in both its
            // field and progressMap, then enhanceBitmaps re-renders the preview with the whole
            // map. The mask value 10000 falls outside this range.
            if (currentTab >= 0 && currentTab < 10000) {
                LoadingDialog.startLoading(getBaseActivity());
                if (currentTab < 100) {
                    filterBitmapList(currentTab, seekBar.getProgress());
                } else if (currentTab < 10000) {
                    // The offset from 100 picks the parameter: 100 is brightness and 106 is blur,
                    // in the same order as the index values set by the enhance radio group.
                    switch (currentTab - 100) {
                        case 0:
                            brightProgress = seekBar.getProgress();
                            progressMap.put("brightness", brightProgress);
                            break;
                        case 1:
                            contrastProgress = seekBar.getProgress();
                            progressMap.put("contrast", contrastProgress);
                            break;
                        case 2:
                            saturationProgress = seekBar.getProgress();
                            progressMap.put("saturation", saturationProgress);
                            break;
                        case 3:
                            exposureProgress = seekBar.getProgress();
                            progressMap.put("exposure", exposureProgress);
                            break;
                        case 4:
                            warmProgress = seekBar.getProgress();
                            progressMap.put("warm", warmProgress);
                            break;
                        case 5:
                            sharpProgress = seekBar.getProgress();
                            progressMap.put("sharp", sharpProgress);
                            break;
                        case 6:
                            blurProgress = seekBar.getProgress();
                            progressMap.put("blur", blurProgress);
                            break;
                    }
                    enhanceBitmaps();
                }
            }
        }
    };

    /**
     * Attached to biuProView only while the blur parameter is selected. A touch down moves the
     * blur centre, and a two-finger pinch changes the radius. The preview is redrawn when the last
     * finger lifts.
     */
    private View.OnTouchListener blurTouchListener = new View.OnTouchListener() {
        private int dis = 0;

        private float baseValue = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The view diagonal is measured on the first touch, when the view is sure to be laid
            // out. A 1000x1333 view gives about 1666.
            if (dis == 0) {
                dis = (int) Math.sqrt(biuProView.getHeight() * biuProView.getHeight() +
                        biuProView.getWidth() * biuProView.getWidth());
            }
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // The touch point is stored as a fraction of the view, so it does not depend
                    // on the frame resolution. A tap at (250, 333) on a 1000x1333 view gives about
                    // (0.25, 0.25).
                    blurTouchPoint.set(event.getX() / biuProView.getWidth(),
                            event.getY() / biuProView.getHeight());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // two-finger pinch changes the blur radius
                    if (event.getPointerCount() == 2) {
                        float x = event.getX(0) - event.getX(1);
                        float y = event.getY(0) - event.getY(1);
                        float value = (float) Math.sqrt(x * x + y * y);
                        // The first two-finger move records the starting finger distance. Later
                        // moves are measured against that same base, which is not updated until
                        // the fingers lift.
                        if (baseValue == 0) {
                            baseValue = value;
                        } else {
                            // Changes smaller than 10 px are ignored. Each larger move adds the
                            // difference divided by 10 and by the diagonal. Spreading from 200 to
                            // 300 px on a 1666 px diagonal adds about 0.006 per move event, for as
                            // long as the spread holds.
                            if (value - baseValue <= -10 ||
                                    value - baseValue >= 10) {
                                blurRadius += (value - baseValue) / 10 / dis;
                                if (blurRadius > 1) {
                                    blurRadius = 1;
                                }
                                // The lower bound is 0.01, not 0, so the radius never reaches
                                // zero.
                                if (blurRadius <= 0) {
                                    blurRadius = 0.01f;
                                }
                            }
                        }
                    }
                    break;
                // ACTION_UP fires only when the last finger lifts. Resetting the base here makes
                // the next pinch start from its own distance.
                case MotionEvent.ACTION_UP:
                    baseValue = 0;
                    enhanceBitmaps();
                    break;
            }
            return true;
        }
    };

    /**
     * The frames are copied out and the shared list is emptied under the lock, but recycled after
     * the lock is released, so the lock is not held while bitmaps are freed. A null list is
     * replaced by a new empty one.
     */
    public static void resetGifFrameList() {
        List<Bitmap> bitmapList = new ArrayList<>();
        synchronized (mGifFrameListLock) {
            if (gifFrameList != null) {
                bitmapList.addAll(gifFrameList);
                gifFrameList.clear();
            } else {
                gifFrameList = new ArrayList<>();
            }
        }
        for (Bitmap b : bitmapList) {
            BitmapTool.recycle(b);
        }
        bitmapList.clear();
    }

    /**
     * The contents are replaced in place, so trace entries that already hold this list object see
     * the new keys.
     */
    public static void addOriginFrameKeys(List<Long> list) {
        originFrameKeys.clear();
        originFrameKeys.addAll(list);
    }

    /**
     * Redo runs in an AsyncTask. The stacks are changed in doInBackground, while the view and
     * stabilizeOn are updated in onPostExecute. The redo button is only wired up after an undo, so
     * redoTrace has an entry when this runs.
     */
    private View.OnClickListener redoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_REDO_UNDO", "重做");
            LoadingDialog.startLoading(getBaseActivity());
            new AsyncTask<Void, Void, List<Bitmap>>() {
                boolean stabilizeCur = false;

                @Override
                protected void onPostExecute(List<Bitmap> result) {
                    // The UI changes only when frames came back. doInBackground compared against
                    // the old value of stabilizeOn, and it changes only here, after the lists have
                    // been loaded.
                    if (result != null && result.size() > 0) {
                        biuProView.setSrcBitmaps(result);
                        stabilizeOn = stabilizeCur;
                        if (stabilizeCur) {
                            editLayout.setStabilizeEnable();
                        } else {
                            editLayout.setStabilizeDisable();
                        }

                        // When no steps remain on the redo stack, the redo button is disabled.
                        // Undo is always re-enabled, because the step just redone can now be
                        // undone.
                        if (redoTrace.size() == 0) {
                            redoEditBtn.setImageResource(R.drawable.next_step_disable);
                            redoEditBtn.setOnClickListener(null);
                        }
                        undoEditBtn.setImageResource(R.drawable.pre_step_enable);
                        undoEditBtn.setOnClickListener(undoClickListener);
                    }
                    logger.e("redo redotrace" + JSON.toJSONString(redoTrace));
                    LoadingDialog.stopLoading();
                }

                @Override
                protected List<Bitmap> doInBackground(Void... params) {
                    // The redone flag is moved back onto operationTrace. A flag that differs from
                    // stabilizeOn means the step was a stabilize toggle, so only the displayed
                    // list changes.
                    stabilizeCur = redoTrace.pop();
                    operationTrace.push(stabilizeCur);

                    logger.e("redo stabileOn " + stabilizeCur);
                    List<Bitmap> list = null;
                    if (stabilizeCur != stabilizeOn) {
                        list = stabilizeCur ? stableFrameList : unstableFrameList;
                    } else {
                        // For an edit step, both redo key lists are peeked first. Stable frames
                        // are reloaded only when the stable list holds keys; otherwise an empty
                        // list is pushed onto stableTrace in its place.
                        List<Long> stableKeys = redoStableTrace.peek();
                        List<Long> unstableKeys = redoUnstableTrace.peek();
                        unstableFrameList.clear();
                        if (stableKeys != null && stableKeys.size() > 0) {
                            reloadFrames(stableKeys, stableFrameList);
                            stableTrace.push(redoStableTrace.pop());
                        } else {
                            stableTrace.push(new ArrayList<Long>());
                        }
                        // Unstable frames are decoded one by one from the disk cache. A key that
                        // fails to read or decode is skipped, so the list can end up shorter than
                        // the key list.
                        for (long key : unstableKeys) {
                            try {
                                byte[] bytes = KuaipaiService.getCameraCache().lookup(key);
                                unstableFrameList.add(BitmapTool.bytes2Bitmap(bytes));
                            } catch (Exception | OutOfMemoryError err) {
                            }
                        }
                        unstableTrace.push(redoUnstableTrace.pop());
                        list = stabilizeCur ? stableFrameList : unstableFrameList;
                    }
                    return list;
                }
            }.execute();
        }
    };

    /**
     * Undo mirrors redo. The top flag moves to redoTrace and the new top flag decides which list
     * is displayed. For an edit step, the top key lists move to the redo stacks and the frames are
     * reloaded from the keys now on top.
     */
    private View.OnClickListener undoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_REDO_UNDO", "撤销");
            LoadingDialog.startLoading(getBaseActivity());
            new AsyncTask<Void, Void, List<Bitmap>>() {
                boolean stabilizeCur = false;

                @Override
                protected void onPostExecute(List<Bitmap> bitmapList) {
                    if (bitmapList != null && bitmapList.size() > 0) {
                        biuProView.setSrcBitmaps(bitmapList);
                        stabilizeOn = stabilizeCur;
                        if (stabilizeCur) {
                            editLayout.setStabilizeEnable();
                        } else {
                            editLayout.setStabilizeDisable();
                        }
                        // Once only the base entry from initTrace remains, undo is disabled, so
                        // the pop and peek in doInBackground always leave that base entry in
                        // place.
                        if (operationTrace.size() == 1) {
                            undoEditBtn.setImageResource(R.drawable.pre_step_disable);
                            undoEditBtn.setOnClickListener(null);
                        }

                        redoEditBtn.setImageResource(R.drawable.next_step_enable);
                        redoEditBtn.setOnClickListener(redoClickListener);
                    }
                    logger.e("undo redotrace " + JSON.toJSONString(redoTrace));
                    LoadingDialog.stopLoading();
                }

                @Override
                protected List<Bitmap> doInBackground(Void... params) {

                    // Example: the stack [false, true] with stabilizeOn true is a stabilize
                    // toggle. Undo moves true to redoTrace, peeks false, sees it differs from
                    // stabilizeOn, and shows the unstable list without touching the key stacks.
                    redoTrace.push(operationTrace.pop());
                    stabilizeCur = operationTrace.peek();

                    logger.e("undo stabileOn " + stabilizeCur);
                    List<Bitmap> list = null;

                    if (stabilizeCur != stabilizeOn) {
                        list = stabilizeCur ? stableFrameList : unstableFrameList;
                    } else {
                        // Example: the stack [false, false] after a filter commit. Undo moves the
                        // filter step's key lists to the redo stacks, then reloads the frames from
                        // the base keys left on top.
                        redoUnstableTrace.push(unstableTrace.pop());
                        redoStableTrace.push(stableTrace.pop());
                        List<Long> stableKeys = stableTrace.peek();
                        List<Long> unstableKeys = unstableTrace.peek();
                        unstableFrameList.clear();
                        try {
                            // The stable list is replaced only when the restored step has stable
                            // keys; with no stable keys the existing stable frames are kept. Each
                            // list shares one try block, so a read failure stops that list at the
                            // frames loaded so far.
                            if (stableKeys != null && stableKeys.size() > 0) {
                                stableFrameList.clear();
                                for (long key : stableKeys) {
                                    byte[] bytes = KuaipaiService.getCameraCache().lookup(key);
                                    stableFrameList.add(BitmapTool.bytes2Bitmap(bytes));
                                }
                            }
                        } catch (Exception | OutOfMemoryError err) {
                        }

                        try {
                            for (long key : unstableKeys) {
                                byte[] bytes = KuaipaiService.getCameraCache().lookup(key);
                                unstableFrameList.add(BitmapTool.bytes2Bitmap(bytes));
                            }
                        } catch (Exception | OutOfMemoryError err) {
                        }
                        list = stabilizeCur ? stableFrameList : unstableFrameList;
                    }
                    return list;
                }
            }.execute();
        }
    };

    /**
     * Seeds the base step: stabilization off, no stable keys, and the selected original frame keys
     * as the unstable keys.
     */
    private void initTrace() {
        operationTrace.push(false);
        stableTrace.push(new ArrayList<Long>());
        unstableTrace.push(originFrameKeys);
    }

    /**
     * Profile mode (1) relabels the next button, hides the save draft button, and sends the
     * montage to the avatar upload chain rather than the publish screen.
     */
    private int mIsProfile = 0; // 0: from camera publish, 1: from profile avatar

    /**
     * Chooses the frame source in onCreateView: the camera collector listener, or the draft named
     * in the arguments. It is also passed to the slice layout.
     */
    private boolean mIsFromCamera = true;

    /**
     * Collector callbacks may arrive off the main thread, so the frame handover and the button
     * state changes are posted to mHandler.
     */
    private CameraDataCollector.CollectorListener mCollectorListener = new CameraDataCollector.SimpleCollectorListener() {
        @Override
        public void postCPFCollect() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The collected frames are moved into unstableFrameList and the static list is
                    // emptied, so the static list no longer holds them once the preview has them.
                    biuProView.setSrcBitmaps(gifFrameList);
                    nextBtn.setEnabled(true);
                    nextBtn.setAlpha(1.0f);
                    unstableFrameList.clear();
                    unstableFrameList.addAll(gifFrameList);
                    gifFrameList.clear();
                }
            });
        }

        @Override
        public void firstFrameComplete() {
            if (gifFrameList != null && gifFrameList.size() > 0) {
                initFilter(gifFrameList.get(0));

                logger.d("CameraDataCollector:firstFrameComplete");
            }
        }

        @Override
        public void postCFEFCollect() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveRawGif.setEnabled(true);
                    saveRawGif.setAlpha(1.0f);
                }
            });
        }
    };

    /**
     * The arguments are read before initView, because initView checks mIsProfile. initTrace runs
     * last. A draft may still be loading at that point, which is why initTrace keeps a reference
     * to originFrameKeys rather than a copy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gif_process, container, false);
        stickerTopicIds.clear();
        if (getArguments() != null) {
            mIsProfile = getArguments().getInt("KEY_CAMERA_FROM", 0);
            mIsFromCamera = getArguments().getBoolean("KEY_IS_FROM_CAMERA", true);
        }
        if (mIsFromCamera) {
            if (CameraFragment.mCameraDataCollector != null) {
                CameraFragment.mCameraDataCollector.addListener(mCollectorListener);
            }
        } else {
            // When the permission check returns true, the draft loads now. Otherwise loading waits
            // for the PermissionGranted event with this request code.
            if (PermissionUtil.requestStoragePermission(getBaseActivity(), STORAGE_PERMISSION_REQUEST_CODE)) {
                initDraft();
            }
        }
        initView(view);
        initSeekBar();
        initBiuProView();
        initTopLayout();
        initEditLayout();
        initTabbarLayout();
        initStackLayout();
        initTrace();
        return view;
    }

    /**
     * Restores the fields saved in onSaveInstanceState under the same keys. The EventBus
     * registration made here is undone in onDestroy.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            gifFrameList = (List<Bitmap>) savedInstanceState.getSerializable("aaa");
            unstableFrameList = (List<Bitmap>) savedInstanceState.getSerializable("bbb");
            unstableTrace = (Stack<List<Long>>) savedInstanceState.getSerializable("ccc");
            redoUnstableTrace = (Stack<List<Long>>) savedInstanceState.getSerializable("ddd");
            saveRawGifFlag = savedInstanceState.getBoolean("eee");
            animSemaphore = savedInstanceState.getBoolean("fff");
        }

        EventBus.getDefault().register(this);
    }

    /**
     * Loads a draft from two JSON strings in the arguments: the frame keys and one selected flag
     * per frame. The flag that skips a repeat draft save is set first, since the sequence already
     * exists as a draft. Loading runs on the io scheduler and is bound to the lifecycle. A missing
     * argument, an empty result or an error shows a toast and finishes the activity.
     */
    private void initDraft() {
        if (getArguments() != null) {
            final String bitmapKeys = getArguments().getString("KEY_RAW_GIF_KEY");
            final String keyIndex = getArguments().getString("KEY_INDEX");
            if (!TextUtils.isEmpty(bitmapKeys) && !TextUtils.isEmpty(keyIndex)) {
                saveRawGifFlag = true;
                Observable.defer(new Func0<Observable<List<Bitmap>>>() {
                    @Override
                    public Observable<List<Bitmap>> call() {
                        return Observable.just(processArgDraft(bitmapKeys, keyIndex));
                    }
                })
                        .compose(this.<List<Bitmap>>bindToLifecycle())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<Bitmap>>() {
                            @Override
                            public void call(List<Bitmap> bitmaps) {
                                // An empty result counts as a failure just like an error, because
                                // processArgDraft returns null or an empty list when nothing could
                                // be loaded.
                                if (bitmaps != null && bitmaps.size() > 0) {
                                    unstableFrameList.clear();
                                    unstableFrameList.addAll(bitmaps);
                                    biuProView.setSrcBitmaps(unstableFrameList);
                                    nextBtn.setEnabled(true);
                                    nextBtn.setAlpha(1.0f);
                                    initFilter(unstableFrameList.get(0));
                                } else {
                                    ToastUtil.showToast(R.string.read_draft_failed);
                                    getActivity().finish();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                ToastUtil.showToast(R.string.read_draft_failed);
                                getActivity().finish();
                            }
                        });

            } else {
                ToastUtil.showToast(R.string.read_draft_failed);
                getActivity().finish();
            }
        }
    }

    /**
     * Each draft file is read and inserted back into the camera disk cache under its own key, so
     * the cache-based steps elsewhere (undo, compare, commit) can find it. Only frames flagged as
     * selected are decoded. Keys [a, b, c] with flags [true, false, true] give allFrameKeyList [a,
     * b, c], two bitmaps, and originFrameKeys [a, c].
     */
    private List<Bitmap> processArgDraft(@NonNull String bitmapKey, @NonNull String keyIndex) {
        allFrameKeyList.clear();
        gifFrameList.clear();
        originFrameKeys.clear();
        List<Bitmap> result = new ArrayList<>();
        List<Boolean> indexs = new ArrayList<>();
        try {
            List<Long> list = new ArrayList<Long>();
            list.addAll(JSON.parseArray(bitmapKey, Long.class));
            indexs.addAll(JSON.parseArray(keyIndex, Boolean.class));
            // The parsed flag list itself becomes the slice layout's selection, so the slice tool
            // opens with the draft's choice.
            GifEditSliceLayout.frameSelectedList = indexs;
            DiskCache diskCache = KuaipaiService.getCameraCache();
            for (int i = 0; i < list.size(); i++) {
                // A frame whose file is missing or empty is skipped completely: it is not cached,
                // not listed and not decoded. Any exception, such as a flags list shorter than the
                // key list, turns the whole result into null.
                byte[] data = FileUtil.readRelativePath(FileUtil.getDraftFilePath(true, list.get(i)));
                if (data != null && data.length > 0) {
                    if (diskCache != null) {
                        diskCache.insert(list.get(i), data);
                        allFrameKeyList.add(list.get(i));
                    }
                    if (indexs.get(i)) {
                        Bitmap bitmap = BitmapTool.bytes2Bitmap(data);
                        result.add(bitmap);
                        originFrameKeys.add(list.get(i));
                    }
                }
            }
        } catch (Exception e) {
            logger.e("init arguments failed", e);
            result = null;
        }
        return result;
    }

    /**
     * In profile mode the next button reads as saving the avatar, and the draft button is hidden
     * but still takes up its space.
     */
    private void initView(View view) {
        closeBtn = (ImageView) view.findViewById(R.id.back_button);
        nextBtn = (TextView) view.findViewById(R.id.next_button);
        saveRawGif = (TextView) view.findViewById(R.id.save_raw_gif);
        topLayout = view.findViewById(R.id.top_layout);
        detailEditLayout = (LinearLayout) view.findViewById(R.id.detail_edit_widget);
        editLayout = (GifEditLayout) view.findViewById(R.id.edit_layout);
        adjustSeekBar = (SeekBar) view.findViewById(R.id.adjust_seekbar);
        tabbarLayout = (GifEditTabbarLayout) view.findViewById(R.id.tabbar_layout);
        gifStackLayout = (RelativeLayout) view.findViewById(R.id.gif_stack_layout);
        undoEditBtn = (ImageView) view.findViewById(R.id.undo_edit);
        redoEditBtn = (ImageView) view.findViewById(R.id.redo_edit);
        compareBtn = (ImageView) view.findViewById(R.id.compare_difference);
        middleLayout = (UnlimitedSizeLayout) view.findViewById(R.id.middle_layout);
        centerLayout = (RelativeLayout) view.findViewById(R.id.center_layout);
        biuProView = (GifBiuProView) view.findViewById(R.id.biu_gif_view);
        rootLayout = (RelativeLayout) view.findViewById(R.id.fgp_screen);
        if (mIsProfile == 1) {
            nextBtn.setText(R.string.profile_save_avatar);
            saveRawGif.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The preview is the screen width minus an 18 dp margin on each side, with a 3:4 aspect ratio.
     * A 1080 px screen at density 3 gives 972x1296. middleLayout gets the same size, so stickers
     * are positioned over exactly the preview area.
     */
    private void initBiuProView() {
        biuProView.setRatio(3, 4);
        UnlimitedSizeLayout.LayoutParams lp = (UnlimitedSizeLayout.LayoutParams) biuProView.getLayoutParams();
        lp.y = 0;
        lp.x = 0;
        lp.width = DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(18) * 2;
        lp.height = lp.width * 4 / 3;
        biuProView.setLayoutParams(lp);

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) middleLayout.getLayoutParams();
        rlp.width = lp.width;
        rlp.height = lp.height;
        rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        middleLayout.setLayoutParams(rlp);

        // A touch on empty preview space hides every sticker's edit handles and turns off the
        // three sticker buttons. Returning true consumes the event.
        middleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (detailEditLayout != null) {
                    View child = detailEditLayout.getChildAt(1);
                    if (child instanceof GifEditStickerLayout) {
                        if (stickerEditViewList != null && stickerEditViewList.size() > 0) {
                            for (int i = 0; i < stickerEditViewList.size(); i++) {
                                stickerEditViewList.get(i).hideEdit();
                            }
                        }
                        ((GifEditStickerLayout) child).setClickableBackwardBtn(false);
                        ((GifEditStickerLayout) child).setClickableForwardBtn(false);
                        ((GifEditStickerLayout) child).setClickableResetBtn(false);
                    }
                }
                return true;
            }
        });
        // mengbanView is a second GifBiuProView of the same size, stacked over the preview for the
        // mask tool. Stickers added later go above it, and the child indices used when reordering
        // stickers assume these two children come first.
        mengbanView = new GifBiuProView(getBaseActivity());
        middleLayout.addView(mengbanView);
        UnlimitedSizeLayout.LayoutParams lp1 = (UnlimitedSizeLayout.LayoutParams) mengbanView.getLayoutParams();
        lp1.y = 0;
        lp1.x = 0;
        lp1.width = DisplayUtil.getDisplayWidth() - DisplayUtil.dip2px(18) * 2;
        lp1.height = lp1.width * 4 / 3;
        mengbanView.setLayoutParams(lp1);
    }

    private void initSeekBar() {
        adjustSeekBar.setOnSeekBarChangeListener(progressChangeListener);
    }

    /**
     * Closing asks for confirmation, then disables the draft button, cancels any running collector
     * task, and finishes the activity.
     */
    private void initTopLayout() {
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showCommonConfirmDlg(getBaseActivity(), R.string.exit_edit_gifs_tips,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveRawGif.setEnabled(false);
                                saveRawGif.setAlpha(0.5f);
                                if (CameraFragment.mCameraDataCollector != null) {
                                    CameraFragment.mCameraDataCollector.cancelAsyncTask();
                                }
                                getBaseActivity().finish();
                                AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_EDIT_BACK");
                            }
                        }, null);
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The montage starts at once when storage permission is already granted; otherwise
                // onEventMainThread starts it after the grant.
                if (PermissionUtil.requestStoragePermission(getBaseActivity(),
                        MONTAGE_BITMAP_STORAGE_PERMISSION_REQUEST_CODE)) {
                    actionAfterMontage();
                }
            }
        });
        saveRawGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_SAVE_DRAFT");
                // Once a draft exists, later taps only show the saved toast without writing
                // anything.
                if (saveRawGifFlag) {
                    ToastUtil.showToast("已保存");
                } else {
                    LoadingDialog.startLoading(getBaseActivity(), "保存原图中...");
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            RawGifDraft gifDraft = new RawGifDraft();
                            List<Long> paths = new ArrayList<Long>();
                            // the current timestamp is used as the thumbnail key
                            long timeStamp = System.currentTimeMillis();
                            try {
                                DiskCache diskCache = KuaipaiService.getCameraCache();
                                if (diskCache == null) {
                                    return null;
                                }
                                // The thumbnail is the first unstable frame scaled to 240x320 and
                                // stored as a JPEG at quality 100, under the timestamp taken
                                // before the loop. It is created only when allFrameKeyList is not
                                // empty.
                                for (int i = 0; i < allFrameKeyList.size(); i++) {
                                    if (i == 0) {
                                        Bitmap thumbnail = Bitmap.createScaledBitmap(unstableFrameList.get(0), 240, 320, true);
                                        byte[] thumData = BitmapTool.bitmap2Bytes(thumbnail,
                                                Bitmap.CompressFormat.JPEG, 100);
                                        FileUtil.saveFile2DbCache(thumData, String.valueOf(timeStamp));
                                        gifDraft.setThumbnailKey(timeStamp);
                                    }
                                    // Every captured frame is copied, selected or not, so
                                    // reopening the draft can offer the full set to the slice
                                    // tool. A key with no cached bytes is skipped.
                                    byte[] bytes = diskCache.lookup(allFrameKeyList.get(i));
                                    if (bytes != null && bytes.length > 0) {
                                        // Each frame file is named by the current millisecond, or
                                        // one past the key before it when that is not later, and
                                        // that number is recorded as its key. A frame whose file
                                        // path comes back empty is left out.
                                        long now = Math.max(System.currentTimeMillis(),
                                                (paths.isEmpty() ? timeStamp : paths.get(paths.size() - 1)) + 1);
                                        String path = FileUtil.saveFile2DbCache(bytes, String.valueOf(now));
                                        if (!TextUtils.isEmpty(path)) {
                                            paths.add(now);
                                        }
                                    }
                                }
                                // The frame count is the number of keys, not the number of files
                                // written, and the size comes from the first unstable frame.
                                gifDraft.setFrameCount(allFrameKeyList.size());
                                gifDraft.setWidth(unstableFrameList.get(0).getWidth());
                                gifDraft.setHeight(unstableFrameList.get(0).getHeight());
                                gifDraft.setBitmapKey(JSON.toJSONString(paths));
                                // select at most 5 frames, evenly spaced
                                List<Boolean> defaultSelectedList = new ArrayList<Boolean>();
                                int count = 0;
                                // Frames are picked every second index below 13 frames and every
                                // third index otherwise. 10 frames select 0, 2, 4, 6, 8. 20 frames
                                // select 0, 3, 6, 9, 12, where the cap of five stops further
                                // picks.
                                int step = allFrameKeyList.size() < 13 ? 2 : 3;
                                for (int i = 0; i < allFrameKeyList.size(); i++) {
                                    if (i % step == 0 && count < 5) {
                                        defaultSelectedList.add(true);
                                        count++;
                                    } else {
                                        defaultSelectedList.add(false);
                                    }
                                }
                                gifDraft.setKeyIndex(JSON.toJSONString(defaultSelectedList));
                                // A missing cache or any exception returns null, which
                                // onPostExecute shows as a failure toast. On success the draft id
                                // is posted in a SaveGallery event, and the saved flag is set.
                                KuaipaiService.getInstance().getFlyingUserDB().saveOrUpdate(gifDraft);
                            } catch (Exception e) {
                                logger.e("save raw gif error", e);
                                return null;
                            }
                            return gifDraft.getId();
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                EventBus.getDefault().post(new TimelineEvent.SaveGallery(result));
                                saveRawGifFlag = true;
                                ToastUtil.showToast("已保存");
                            } else {
                                ToastUtil.showToast("保存失败");
                            }
                            LoadingDialog.stopLoading();
                        }
                    }.execute();
                }
            }
        });
    }

    private void initEditLayout() {
        editLayout.setOnStabilizeBtnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning stabilization off needs no new frames. It shows the unstable list and
                // records a false step, which undo reads as a toggle because the flags differ. The
                // redo history is dropped from operationTrace's side.
                if (stabilizeOn) {
                    editLayout.setStabilizeDisable();
                    biuProView.setSrcBitmaps(unstableFrameList);

                    operationTrace.push(false);
                    redoTrace.clear();
                    redoEditBtn.setOnClickListener(null);
                    redoEditBtn.setImageResource(R.drawable.next_step_disable);
                    stabilizeOn = false;
                } else {
                    // Turning stabilization on computes new frames; stabilizeBitmaps records its
                    // step only when it succeeds.
                    stabilizeBitmaps();
                }
            }
        }));
        editLayout.setOnStickerBtnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStickerEditLayout();
                showStickerPopupWindow();
                tabbarLayout.setOperationTitle(R.string.sticker);
                AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_EDIT_STICKER");
            }
        }));
        editLayout.setOnBeautyBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBeautyLayout();
                tabbarLayout.setOperationTitle(R.string.beauty_filter);
                AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_EDIT_BEAUTY");
            }
        });
        editLayout.setOnFilterBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterLayout();
                tabbarLayout.setOperationTitle(R.string.filter);
                AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_EDIT_FILTER");
            }
        });
        editLayout.setOnEnhanceBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnhanceEditLayout();
                tabbarLayout.setOperationTitle(R.string.enhance);
                AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_EDIT_ENHANCE");
            }
        });
        editLayout.setOnMaskBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMaskLayout();
                tabbarLayout.setOperationTitle(R.string.frame_mask);
                tabbarLayout.setCompleteBtnClickable(false);
                // The complete button stays unclickable for one second after the mask tool opens.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tabbarLayout.setCompleteBtnClickable(true);
                    }
                }, 1000);
                AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_EDIT_MASK");
            }
        });
        editLayout.setOnSliceBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSliceLayout();
                tabbarLayout.setOperationTitle(R.string.frame_slice);
                AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_EDIT_SLICE");
            }
        });
    }

    // the layout to cancel and confirm current operation
    private void initTabbarLayout() {
        // Cancel discards the open tool's preview and closes the tool layout.
        tabbarLayout.setOnCancelBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMain();
            }
        });
        tabbarLayout.setOnCompleteBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailEditLayout != null) {
                    // The open tool is the child at index 1, between the fixed children of
                    // detailEditLayout. Its type decides how the commit behaves.
                    View child = detailEditLayout.getChildAt(1);
                    if (child instanceof GifEditSliceLayout) {
                        // Slicing rebuilds the whole history, so it is confirmed first. Afterwards
                        // stabilization is off, because the stable frames are dropped.
                        DialogUtil.showCommonConfirmDlg(getBaseActivity(),
                                "抽帧操作会导致之前的其他操作都失效,您确定继续吗?",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateTrace();
                                        stabilizeOn = false;
                                        editLayout.setStabilizeDisable();
                                    }
                                }, null);
                    } else if (child instanceof GifEditMaskLayout) {
                        // A mask step is committed only when a mask is chosen. The preview is
                        // shown again, and mengbanView is hidden and returned to full opacity.
                        if (((GifEditMaskLayout) child).getSelectedMask() != null) {
                            updateTrace();
                            biuProView.setVisibility(View.VISIBLE);
                            mengbanView.setVisibility(View.GONE);
                            mengbanView.setAlpha(1.0f);
                        }
                    } else if (child instanceof GifEditFilterLayout) {
                        // Filter index 0 commits nothing, and the filter layout stays open.
                        if (currentTab != 0) {
                            updateTrace();
                        }
                    } else {
                        updateTrace();
                    }

                }
            }

            // applies the current edit to both frame lists, then stores the result keys in the traces
            private void updateTrace() {
                LoadingDialog.startLoading(getBaseActivity(), "处理中...");
                try {
                    new AsyncTask<Void, Void, Void>() {
                        private View child;
                        private int beautyLevel;
                        private int progress;
                        private List<Bitmap> currentBitmapList;
                        private List<Bitmap> maskBitmapList;
                        boolean isSlice = false;
                        boolean failed = false;

                        // Runs on the main thread and captures the view state the background step
                        // needs: the displayed frames, the open tool, and its level or seek value.
                        @Override
                        protected void onPreExecute() {
                            currentBitmapList = biuProView.getBitmapList();
                            child = detailEditLayout.getChildAt(1);
                            if (child instanceof GifEditMaskLayout) {
                                maskBitmapList = mengbanView.getBitmapList();
                                progress = adjustSeekBar.getProgress();
                            } else if (child instanceof GifEditSliceLayout) {
                                isSlice = true;
                                GifEditSliceLayout sliceLayout = (GifEditSliceLayout) child;
                                if (currentBitmapList != null) {
                                    currentBitmapList.clear();
                                    currentBitmapList.addAll(sliceLayout.getFrames());
                                    stableFrameList.clear();
                                    unstableFrameList.clear();
                                    unstableFrameList.addAll(currentBitmapList);

                                    redoStableTrace.clear();
                                    redoUnstableTrace.clear();
                                    unstableTrace.clear();
                                    stableTrace.clear();
                                    operationTrace.clear();
                                    redoTrace.clear();

                                    originFrameKeys.clear();

                                    List<Boolean> frameSelectedList = sliceLayout.getFrameSelectedList();
                                    if (frameSelectedList != null) {
                                        GifEditSliceLayout.frameSelectedList.clear();
                                        GifEditSliceLayout.frameSelectedList.addAll(frameSelectedList);
                                        for (int i = 0; i < frameSelectedList.size() && i < allFrameKeyList.size(); i++) {
                                            if (frameSelectedList.get(i)) {
                                                originFrameKeys.add(allFrameKeyList.get(i));
                                            }
                                        }
                                    }

                                    unstableTrace.push(originFrameKeys);
                                    stableTrace.push(new ArrayList<Long>());
                                    operationTrace.push(false);
                                }
                            } else if (child instanceof GifEditBeautyLayout) {
                                beautyLevel = ((GifEditBeautyLayout) child).getBeautyLevel();
                            } else if (child instanceof GifEditFilterLayout) {
                                progress = adjustSeekBar.getProgress();
                            }
                        }

                        // For beauty, filter and enhance, the preview already holds the edited
                        // version of the displayed list. That list is copied as is, and the same
                        // edit is computed again for the other list, which is touched only when it
                        // has frames.
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Stickers are still separate views, not yet part of any frame, so
                                // addSticker is applied to the displayed list and to each frame
                                // list.
                                if (child instanceof GifEditStickerLayout) {
                                    List<Bitmap> stickerBitmapList = new ArrayList<>();
                                    stickerBitmapList.addAll(addSticker(currentBitmapList));

                                    currentBitmapList.clear();
                                    currentBitmapList.addAll(stickerBitmapList);
                                    stickerBitmapList.clear();
                                    if (stabilizeOn) {
                                        stickerBitmapList.addAll(addSticker(stableFrameList));
                                        stableFrameList.clear();
                                        stableFrameList.addAll(stickerBitmapList);
                                        stickerBitmapList.clear();
                                        stickerBitmapList.addAll(addSticker(unstableFrameList));
                                        unstableFrameList.clear();
                                        unstableFrameList.addAll(stickerBitmapList);
                                    } else {
                                        stickerBitmapList.addAll(addSticker(unstableFrameList));
                                        unstableFrameList.clear();
                                        unstableFrameList.addAll(stickerBitmapList);
                                        if (stableFrameList != null && stableFrameList.size() > 0) {
                                            stickerBitmapList.clear();
                                            stickerBitmapList.addAll(addSticker(stableFrameList));
                                            stableFrameList.clear();
                                            stableFrameList.addAll(stickerBitmapList);
                                        }
                                    }
                                } else if (child instanceof GifEditMaskLayout) {
                                    // The mask preview frames become the displayed list. The other
                                    // list is composited with the mask frames at the chosen alpha:
                                    // progress 60 gives 153. Pairs are made only up to the shorter
                                    // of the two lists.
                                    List<Bitmap> resultBitmapList = new ArrayList<>();
                                    if (maskBitmapList != null && maskBitmapList.size() > 0) {
                                        resultBitmapList.addAll(maskBitmapList);
                                        currentBitmapList.clear();
                                        currentBitmapList.addAll(resultBitmapList);

                                        if (stabilizeOn) {
                                            stableFrameList.clear();
                                            stableFrameList.addAll(resultBitmapList);
                                            resultBitmapList.clear();
                                            for (int i = 0; i < unstableFrameList.size() && i < maskBitmapList.size(); i++) {
                                                resultBitmapList.add(BitmapUtils.layeredBitmap(unstableFrameList.get(i), maskBitmapList.get(i), 0, 0, true, 255, progress * 255 / 100));
                                            }
                                            unstableFrameList.clear();
                                            unstableFrameList.addAll(resultBitmapList);
                                        } else {
                                            unstableFrameList.clear();
                                            unstableFrameList.addAll(resultBitmapList);
                                            resultBitmapList.clear();
                                            if (stableFrameList != null && stableFrameList.size() > 0) {
                                                for (int i = 0; i < stableFrameList.size() && i < maskBitmapList.size(); i++) {
                                                    resultBitmapList.add(BitmapUtils.layeredBitmap(stableFrameList.get(i), maskBitmapList.get(i), 0, 0, true, 255, progress * 255 / 100));
                                                }
                                                stableFrameList.clear();
                                                stableFrameList.addAll(resultBitmapList);
                                            }
                                        }

                                    }
                                } else if (child instanceof GifEditBeautyLayout) {
                                    List<Bitmap> tmpFrameList = new ArrayList<>();
                                    if (stabilizeOn) {
                                        stableFrameList.clear();
                                        stableFrameList.addAll(currentBitmapList);
                                        tmpFrameList.addAll(beautyFilter(unstableFrameList, beautyLevel));
                                        unstableFrameList.clear();
                                        unstableFrameList.addAll(tmpFrameList);
                                    } else {
                                        unstableFrameList.clear();
                                        unstableFrameList.addAll(currentBitmapList);
                                        if (stableFrameList != null && stableFrameList.size() > 0) {
                                            tmpFrameList.addAll(beautyFilter(stableFrameList, beautyLevel));
                                            stableFrameList.clear();
                                            stableFrameList.addAll(tmpFrameList);
                                        }
                                    }
                                } else if (child instanceof GifEditFilterLayout) {
                                    List<Bitmap> tmpFrameList = new ArrayList<>();
                                    if (stabilizeOn) {
                                        stableFrameList.clear();
                                        stableFrameList.addAll(currentBitmapList);
                                        tmpFrameList.addAll(filterBitmapList(unstableFrameList, currentTab, progress));
                                        unstableFrameList.clear();
                                        unstableFrameList.addAll(tmpFrameList);
                                    } else {
                                        unstableFrameList.clear();
                                        unstableFrameList.addAll(currentBitmapList);
                                        if (stableFrameList != null && stableFrameList.size() > 0) {
                                            tmpFrameList.addAll(filterBitmapList(stableFrameList, currentTab, progress));
                                            stableFrameList.clear();
                                            stableFrameList.addAll(tmpFrameList);
                                        }
                                    }
                                } else if (child instanceof GifEditEnhanceLayout) {
                                    List<Bitmap> tmpFrameList = new ArrayList<>();
                                    if (stabilizeOn) {
                                        stableFrameList.clear();
                                        stableFrameList.addAll(currentBitmapList);
                                        tmpFrameList.addAll(enhanceBitmapList(unstableFrameList));
                                        unstableFrameList.clear();
                                        unstableFrameList.addAll(tmpFrameList);
                                    } else {
                                        unstableFrameList.clear();
                                        unstableFrameList.addAll(currentBitmapList);
                                        if (stableFrameList != null && stableFrameList.size() > 0) {
                                            tmpFrameList.addAll(enhanceBitmapList(stableFrameList));
                                            stableFrameList.clear();
                                            stableFrameList.addAll(tmpFrameList);
                                        }
                                    }
                                }
                            } catch (Exception | OutOfMemoryError err) {
                                failed = true;
                                logger.e("complete error ", err);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // Topics of the stickers just baked in are collected before their
                            // views are removed, because the views are the only place they are
                            // stored.
                            if (child instanceof GifEditMaskLayout) {
                                mengbanView.clearStatus();
                            } else if (child instanceof GifEditStickerLayout) {
                                // the topics of the stickers drawn in go with the post
                                for (StickerEditView stickerEditView : stickerEditViewList) {
                                    if (!TextUtils.isEmpty(stickerEditView.getSticker().getStickerTopicId())) {
                                        stickerTopicIds.add(stickerEditView.getSticker().getStickerTopicId());
                                    }
                                }
                                clearStickers();
                            }
                            // A second task writes the committed frames to the disk cache, so its
                            // work starts only after the edit has been applied.
                            new AsyncTask<Void, Void, Void>() {
                                private List<Long> stableKeys = new ArrayList<>();
                                private List<Long> unstableKeys = new ArrayList<>();

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    // The undo and redo buttons follow the outcome. A failure
                                    // restores the preview to the reloaded frames. A normal step
                                    // enables undo and clears redo. A slice disables both, because
                                    // its history has just been reset.
                                    if (failed) {
                                        biuProView.setSrcBitmaps(getCurrentFrameList());
                                    } else if (!isSlice) {
                                        undoEditBtn.setImageResource(R.drawable.pre_step_enable);
                                        undoEditBtn.setOnClickListener(undoClickListener);
                                        redoEditBtn.setImageResource(R.drawable.next_step_disable);
                                        redoEditBtn.setOnClickListener(null);
                                    } else {
                                        undoEditBtn.setImageResource(R.drawable.pre_step_disable);
                                        undoEditBtn.setOnClickListener(null);
                                        redoEditBtn.setImageResource(R.drawable.next_step_disable);
                                        redoEditBtn.setOnClickListener(null);
                                    }

                                    closeDetailLayout();
                                    LoadingDialog.stopLoading();
                                    // If the tool layout still occupies index 1, it is removed
                                    // here; the tabbar is never removed.
                                    if (detailEditLayout != null && detailEditLayout.getChildCount() == 3) {
                                        if (!(detailEditLayout.getChildAt(1) instanceof GifEditTabbarLayout)) {
                                            detailEditLayout.removeViewAt(1);
                                        }
                                    }
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    if (failed) {
                                        reloadFrames(stableTrace.peek(), stableFrameList);
                                        reloadFrames(unstableTrace.peek(), unstableFrameList);
                                    } else if (!isSlice) {
                                        // A new step invalidates every redo entry. Its flag is
                                        // pushed before the keys are written.
                                        operationTrace.push(stabilizeOn);
                                        redoTrace.clear();
                                        redoUnstableTrace.clear();
                                        redoStableTrace.clear();
                                        unstableKeys.clear();
                                        DiskCache diskCache = KuaipaiService.getCameraCache();
                                        if (diskCache != null) {
                                            for (int i = 0; i < unstableFrameList.size(); i++) {
                                                try {
                                                    // Each frame is encoded as JPEG at quality 100 and
                                                    // inserted under the current millisecond, which
                                                    // becomes its key. A frame that fails to encode or
                                                    // insert is logged and left out of the key list.
                                                    long time = System.currentTimeMillis();
                                                    byte[] bytes = BitmapTool.bitmap2Bytes(unstableFrameList.get(i), Bitmap.CompressFormat.JPEG, 100);
                                                    diskCache.insert(time, bytes);
                                                    unstableKeys.add(time);
                                                } catch (OutOfMemoryError | IOException | NullPointerException e) {
                                                    logger.d("complete fail ", e);
                                                }
                                            }
                                            unstableTrace.push(unstableKeys);
                                        }

                                        // The stable key list is pushed even when it is empty, so
                                        // a committed step adds one entry to each stack while the
                                        // cache exists.
                                        if (diskCache != null) {
                                            stableKeys.clear();
                                            if (stableFrameList != null && stableFrameList.size() > 0) {
                                                for (int i = 0; i < stableFrameList.size(); i++) {
                                                    try {
                                                        long time = System.currentTimeMillis();
                                                        byte[] bytes = BitmapTool.bitmap2Bytes(stableFrameList.get(i), Bitmap.CompressFormat.JPEG, 100);
                                                        diskCache.insert(time, bytes);
                                                        stableKeys.add(time);
                                                    } catch (OutOfMemoryError | IOException | NullPointerException e) {

                                                        logger.d("complete fail 2 ", e);
                                                    }
                                                }
                                                stableTrace.push(stableKeys);
                                            } else {
                                                stableTrace.push(stableKeys);
                                            }
                                        }
                                    }


                                    return null;
                                }
                            }.execute();
                        }
                    }.execute();
                } catch (Exception | OutOfMemoryError e) {
                    logger.e("complete error ", e);
                }
            }
        });
    }

    private void initStackLayout() {
        compareBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Comparing works only after at least one step beyond the base. Holding the button
                // shows the original frames, and releasing it shows the current list again.
                if (operationTrace.size() > 1) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (lookupOriginAsyncTask != null &&
                                    lookupOriginAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                                lookupOriginAsyncTask.cancel(true);
                            }
                            lookupOriginAsyncTask = new LookupOriginAsyncTask(biuProView);
                            lookupOriginAsyncTask.execute();
                            break;
                        case MotionEvent.ACTION_UP:
                            AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_LOOK_ORIGIN");
                            if (lookupOriginAsyncTask != null &&
                                    lookupOriginAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                                lookupOriginAsyncTask.cancel(true);
                            }
                            biuProView.setSrcBitmaps(getCurrentFrameList());
                            break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * A static class holding only a weak reference to the view, so the task does not keep the
     * fragment or view alive. The frame loop checks for cancellation before each frame, and
     * onPostExecute skips the update if the task was cancelled.
     */
    private static class LookupOriginAsyncTask extends AsyncTask<Void, Void, List<Bitmap>> {

        private WeakReference<GifBiuProView> gifWeakReference;

        public LookupOriginAsyncTask(GifBiuProView biuProView) {
            gifWeakReference = new WeakReference<>(biuProView);
        }

        @Override
        protected List<Bitmap> doInBackground(Void... params) {
            List<Bitmap> result = new ArrayList<>();
            for (int i = 0; i < originFrameKeys.size() && !isCancelled()
                    && getStatus() == Status.RUNNING; i++) {
                try {
                    byte[] bytes = KuaipaiService.getCameraCache().
                            lookup(originFrameKeys.get(i));
                    result.add(BitmapTool.bytes2Bitmap(bytes));
                } catch (Exception | OutOfMemoryError err) {
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Bitmap> list) {
            if (list != null && list.size() > 0 && gifWeakReference.get() != null
                    && !isCancelled() && getStatus() == Status.RUNNING) {
                gifWeakReference.get().setSrcBitmaps(list);
            }
        }
    }

    // close the detail widget
    private void closeDetailLayout() {
        // Closing a tool restores the main controls, resets every enhancement value and the blur
        // centre and radius, and detaches the blur touch listener, so the next tool starts clean.
        showOrHideAnimSet(true);
        brightProgress = 50;
        contrastProgress = 25;
        saturationProgress = 50;
        exposureProgress = 50;
        warmProgress = 50;
        sharpProgress = 50;
        blurProgress = 0;
        blurTouchPoint.set(0.5f, 0.5f);
        blurRadius = 0.25f;
        progressMap.clear();
        progressMap = new ArrayMap<String, Integer>(FilterUtil.DEFAULT_PROGRESS);
        biuProView.setOnTouchListener(null);

    }

    /**
     * Recycles the previous preview bitmap before keeping the new one, so only one preview is
     * held.
     */
    private void initFilter(Bitmap firstFrame) {
        BitmapTool.recycle(mFilterPreviewBitmap);
        mFilterPreviewBitmap = firstFrame;
    }

    @Override
    public void onResume() {
        super.onResume();
        resultGifBitmap = null;
    }

    // show the beauty layout
    private void showBeautyLayout() {
        // A layout still at index 1 is removed first, so only one tool is shown at a time.
        if (detailEditLayout.getChildCount() == 3) {
            detailEditLayout.removeViewAt(1);
        }
        if (gifEditBeautyLayout == null) {
            gifEditBeautyLayout = new GifEditBeautyLayout(getBaseActivity());
            // The listener is added only once, when the layout is first created. It maps smooth to
            // level 0, fair to 1 and dim to 2, and reruns the preview only when the choice differs
            // from the last one. A cleared group, -1, just stores the id.
            gifEditBeautyLayout.setOnBeautyCheckChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        int id = -1;

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (checkedId > 0 && checkedId != id) {
                                int level = 0;
                                switch (checkedId) {
                                    case R.id.beauty_smooth:
                                        id = checkedId;
                                        break;
                                    case R.id.beauty_fair:
                                        level = 1;
                                        id = checkedId;
                                        break;
                                    case R.id.beauty_dim:
                                        level = 2;
                                        id = checkedId;
                                        break;
                                }
                                beautyFilter(level);
                            } else {
                                id = checkedId;
                            }

                        }
                    });
        }
        gifEditBeautyLayout.reset();
        adjustSeekBar.setVisibility(View.INVISIBLE);
        detailEditLayout.addView(gifEditBeautyLayout, 1);
        showOrHideAnimSet(false);
    }

    /**
     * Previews a beauty level without changing any frame list. The frames are copied on the main
     * thread and filtered in the background. If the chosen list is empty, gifFrameList is used
     * instead. The commit step reapplies the level read from the layout.
     */
    private void beautyFilter(final int level) {
        LoadingDialog.startLoading(getBaseActivity(), "美颜中...");

        new AsyncTask<Void, Void, List<Bitmap>>() {
            private List<Bitmap> currentFrame = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                currentFrame.clear();
                if (stabilizeOn) {
                    if (stableFrameList != null &&
                            stableFrameList.size() > 0) {
                        for (Bitmap bitmap : stableFrameList) {
                            currentFrame.add(bitmap);
                        }
                    } else if (gifFrameList != null &&
                            gifFrameList.size() > 0) {
                        for (Bitmap bitmap : gifFrameList) {
                            currentFrame.add(bitmap);
                        }
                    }
                } else {
                    if (unstableFrameList != null &&
                            unstableFrameList.size() > 0) {
                        for (Bitmap bitmap : unstableFrameList) {
                            currentFrame.add(bitmap);
                        }
                    } else if (gifFrameList != null &&
                            gifFrameList.size() > 0) {
                        for (Bitmap bitmap : gifFrameList) {
                            currentFrame.add(bitmap);
                        }
                    }
                }
            }

            @Override
            protected List<Bitmap> doInBackground(Void... params) {
                List<Bitmap> list = new ArrayList<Bitmap>();
                for (Bitmap bitmap : currentFrame) {
                    list.add(FilterUtil.getInstance().beautyFilterBitmap(bitmap, level));
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Bitmap> bitmaps) {
                if (bitmaps != null && bitmaps.size() > 0) {
                    biuProView.setSrcBitmaps(bitmaps);
                }
                LoadingDialog.stopLoading();
            }
        }.execute();
    }

    /**
     * The synchronous form used by the commit step on the list that is not displayed.
     */
    private List<Bitmap> beautyFilter(List<Bitmap> todoBitmapList, final int level) {
        List<Bitmap> result = new ArrayList<>();
        for (Bitmap bitmap : todoBitmapList) {
            result.add(FilterUtil.getInstance().beautyFilterBitmap(bitmap, level));
        }
        return result;
    }

    // show the filter layout
    private void showFilterLayout() {
        if (detailEditLayout.getChildCount() == 3) {
            detailEditLayout.removeViewAt(1);
        }
        // The filter layout is built once, with the preview bitmap current at that time; later
        // changes to mFilterPreviewBitmap do not reach an existing layout.
        if (gifEditFilterLayout == null) {
            gifEditFilterLayout = new GifEditFilterLayout(getBaseActivity());
            gifEditFilterLayout.setSourceBitmap(mFilterPreviewBitmap);
            gifEditFilterLayout.initData();
            gifEditFilterLayout.setOnItemCheckedListener(new PartyFilterAdapter.OnItemCheckedListener() {
                @Override
                public void onItemChecked(RecyclerView.ViewHolder viewHolder, int position) {
                    applyFilter(position);
                }
            });
        }
        adjustSeekBar.setVisibility(View.INVISIBLE);
        detailEditLayout.addView(gifEditFilterLayout, 1);
        showOrHideAnimSet(false);
    }

    private void applyFilter(int filterIndex) {
        if (gifEditFilterLayout != null) {
            // Storing the index here lets the seek bar and the commit step reuse the same filter.
            currentTab = filterIndex;

            final List<Bitmap> currentFrame = new ArrayList<>();
            currentFrame.clear();
            if (stabilizeOn) {
                if (stableFrameList != null &&
                        stableFrameList.size() > 0) {
                    for (Bitmap bitmap : stableFrameList) {
                        currentFrame.add(bitmap);
                    }
                } else if (gifFrameList != null &&
                        gifFrameList.size() > 0) {
                    for (Bitmap bitmap : gifFrameList) {
                        currentFrame.add(bitmap);
                    }
                }
            } else {
                if (unstableFrameList != null &&
                        unstableFrameList.size() > 0) {
                    for (Bitmap bitmap : unstableFrameList) {
                        currentFrame.add(bitmap);
                    }
                } else if (gifFrameList != null &&
                        gifFrameList.size() > 0) {
                    for (Bitmap bitmap : gifFrameList) {
                        currentFrame.add(bitmap);
                    }
                }
            }
            // Subscription and delivery both happen on the main thread. Each emitted list replaces
            // the preview, and the frame lists stay unchanged until the step is committed.
            gifEditFilterLayout.applyCurrentFilter(currentFrame, filterIndex)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<Bitmap>>() {
                        @Override
                        public void onStart() {
                            LoadingDialog.startLoading();
                            biuProView.clearStatus();
                        }

                        @Override
                        public void onCompleted() {
                            LoadingDialog.stopLoading();
                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.d(e.getMessage(), e);
                            LoadingDialog.stopLoading();
                        }

                        @Override
                        public void onNext(List<Bitmap> bitmaps) {
                            logger.d("init filter complete");
                            biuProView.setSrcBitmaps(bitmaps);
                            LoadingDialog.stopLoading();
                        }
                    });
        }
    }

    // show the slice layout
    private void showSliceLayout() {
        if (detailEditLayout.getChildCount() == 3) {
            detailEditLayout.removeViewAt(1);
        }
        // Created once and bound to biuProView, so frame selection drives the preview directly.
        if (gifEditSliceLayout == null) {
            gifEditSliceLayout = new GifEditSliceLayout(getContext(), mIsFromCamera);
            gifEditSliceLayout.setBiuGifView(biuProView);
        }
        adjustSeekBar.setVisibility(View.INVISIBLE);
        detailEditLayout.addView(gifEditSliceLayout, 1);
        showOrHideAnimSet(false);
    }

    // show the mask layout
    private void showMaskLayout() {
        // Unlike the other tools, this removes index 1 only when it is not the tabbar, and adds
        // the mask layout only when it has no parent. Reopening the tool therefore does not attach
        // it twice.
        if (detailEditLayout.getChildCount() == 3) {
            if (!(detailEditLayout.getChildAt(1) instanceof GifEditTabbarLayout)) {
                detailEditLayout.removeViewAt(1);
            }
        }
        if (gifEditMaskLayout == null) {
            gifEditMaskLayout = new GifEditMaskLayout(getBaseActivity());
            gifEditMaskLayout.setMaskView(mengbanView);
            gifEditMaskLayout.setGifView(biuProView);
            gifEditMaskLayout.setOnOptionListener(new GifProcessMaskAdapter.OnOptionListener() {
                @Override
                public void onChanged(boolean isChecked,
                                      GifProcessMaskAdapter.GifProcessMaskItemHolder vh) {
                    if (isChecked) {
                        // the alpha seek bar is only shown for overlay type 0
                        if (vh.getSticker() != null && vh.getSticker().getOverlayType() == 0) {
                            adjustSeekBar.setVisibility(View.VISIBLE);
                        } else {
                            adjustSeekBar.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        adjustSeekBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
            gifEditMaskLayout.setOnMaskItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabbarLayout != null)
                        tabbarLayout.setCompleteBtnClickable(false);
                }
            });
            gifEditMaskLayout.setOnReturnClickableListener(new Runnable() {
                @Override
                public void run() {
                    if (tabbarLayout != null)
                        tabbarLayout.setCompleteBtnClickable(true);
                }
            });
        }
        adjustSeekBar.setVisibility(View.INVISIBLE);
        // The alpha resets to full, and currentTab 10000 sends seek bar changes to the mask alpha
        // instead of the filter code.
        adjustSeekBar.setProgress(100);
        gifEditMaskLayout.refresh();
        mengbanView.setVisibility(View.VISIBLE);
        mengbanView.setAlpha(1.0f);
        mengbanView.clearStatus();
        currentTab = 10000;
        if (gifEditMaskLayout.getParent() == null) {
            detailEditLayout.addView(gifEditMaskLayout, 1);
        }
        showOrHideAnimSet(false);
    }

    /**
     * Reruns a filter at a new strength for the preview. If a frame throws, the frames filtered so
     * far are still shown.
     */
    private void filterBitmapList(final int index, final int progress) {
        new AsyncTask<Void, Void, List<Bitmap>>() {
            private List<Bitmap> currentFrame = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                currentFrame.clear();
                if (stabilizeOn) {
                    if (stableFrameList != null &&
                            stableFrameList.size() > 0) {
                        for (Bitmap bitmap : stableFrameList) {
                            currentFrame.add(bitmap);
                        }
                    } else if (gifFrameList != null &&
                            gifFrameList.size() > 0) {
                        for (Bitmap bitmap : gifFrameList) {
                            currentFrame.add(bitmap);
                        }
                    }
                } else {
                    if (unstableFrameList != null &&
                            unstableFrameList.size() > 0) {
                        for (Bitmap bitmap : unstableFrameList) {
                            currentFrame.add(bitmap);
                        }
                    } else if (gifFrameList != null &&
                            gifFrameList.size() > 0) {
                        for (Bitmap bitmap : gifFrameList) {
                            currentFrame.add(bitmap);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(List<Bitmap> bitmaps) {
                if (bitmaps != null) {
                    biuProView.setSrcBitmaps(bitmaps);
                }
                LoadingDialog.stopLoading();
            }

            @Override
            protected List<Bitmap> doInBackground(Void... params) {
                List<Bitmap> list = new ArrayList<>();
                try {
                    for (Bitmap bitmap : currentFrame) {
                        list.add(FilterUtil.getInstance().filter(getActivity(),
                                bitmap, index, progress));
                    }
                } catch (Exception err) {
                    logger.e(err.getMessage(), err);
                }
                return list;
            }
        }.execute();

    }

    /**
     * The synchronous form used by the commit step on the list that is not displayed.
     */
    private List<Bitmap> filterBitmapList(List<Bitmap> todoBitmapList, final int index, final int progress) {
        List<Bitmap> result = new ArrayList<>();
        for (Bitmap bitmap : todoBitmapList) {
            result.add(FilterUtil.getInstance().filter(getActivity(),
                    bitmap, index, progress));
        }
        return result;
    }

    // show the sticker layout which contains an add button
    private void showStickerEditLayout() {
        if (detailEditLayout.getChildCount() == 3) {
            detailEditLayout.removeViewAt(1);
        }
        if (gifEditStickerLayout == null) {
            gifEditStickerLayout = new GifEditStickerLayout(getBaseActivity());
            gifEditStickerLayout.setOnAddClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStickerPopupWindow();
                    AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_STICKER_ADD");
                }
            }));
            gifEditStickerLayout.setOnBackwardClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stickerEditViewList != null && stickerEditViewList.size() > 0) {
                        for (int i = 0; i < stickerEditViewList.size(); i++) {
                            final StickerEditView cur = stickerEditViewList.get(i);
                            if (cur.isEdit()) {
                                // Example: with stickers [A, B, C] and B selected, i is 1, so the
                                // list becomes [B, A, C]. B's view moves to child index 2, because
                                // two non-sticker children come first. Backward is then disabled,
                                // since B is now at the bottom.
                                if (i > 0) {
                                    stickerEditViewList.remove(i);
                                    stickerEditViewList.add(i - 1, cur);
                                    middleLayout.removeView(cur);
                                    middleLayout.addView(cur, i + 1);
                                    // The moved sticker's playback is restarted 300 ms after it is
                                    // re-added.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cur.startPlay();
                                        }
                                    }, 300);
                                    if (i == 1) {
                                        gifEditStickerLayout.setClickableBackwardBtn(false);
                                    }
                                    if (i == stickerEditViewList.size() - 1) {
                                        gifEditStickerLayout.setClickableForwardBtn(true);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_STICKER_BACKWARD");
                }
            });
            gifEditStickerLayout.setOnForwardClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stickerEditViewList != null && stickerEditViewList.size() > 0) {
                        for (int i = 0; i < stickerEditViewList.size(); i++) {
                            final StickerEditView cur = stickerEditViewList.get(i);
                            if (cur.isEdit()) {
                                // Example: with A selected in [A, B, C], i is 0, so the list
                                // becomes [B, A, C] and A's view moves to child index 3. Forward
                                // turns off once the sticker reaches the top, and backward turns
                                // on after leaving the bottom.
                                if (i < stickerEditViewList.size() - 1) {
                                    stickerEditViewList.remove(i);
                                    stickerEditViewList.add(i + 1, cur);
                                    middleLayout.removeView(cur);
                                    middleLayout.addView(cur, i + 3);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cur.startPlay();
                                        }
                                    }, 300);
                                    if (i == stickerEditViewList.size() - 2) {
                                        gifEditStickerLayout.setClickableForwardBtn(false);
                                    }
                                    if (i == 0) {
                                        gifEditStickerLayout.setClickableBackwardBtn(true);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_STICKER_FORWARD");
                }
            });
            gifEditStickerLayout.setOnResetClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stickerEditViewList != null && stickerEditViewList.size() > 0) {
                        for (int i = 0; i < stickerEditViewList.size(); i++) {
                            StickerEditView cur = stickerEditViewList.get(i);
                            if (cur.isEdit()) {
                                if (i < stickerEditViewList.size()) {
                                    resetSticker(cur);
                                    break;
                                }
                            }
                        }
                    }
                    AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_STICKER_RESET");
                }
            });
        }
        if (originStickerEditViewList == null) {
            originStickerEditViewList = new ArrayList<>();
        }
        // The current sticker views are copied before the layout opens.
        originStickerEditViewList.clear();
        if (stickerEditViewList != null && stickerEditViewList.size() > 0) {
            originStickerEditViewList.addAll(stickerEditViewList);
        }
        // No slide animation runs here; it runs when a sticker is picked from the popup.
        detailEditLayout.addView(gifEditStickerLayout, 1);
        adjustSeekBar.setVisibility(View.INVISIBLE);
    }

    // show the enhance layout
    private void showEnhanceEditLayout() {
        if (detailEditLayout.getChildCount() == 3) {
            detailEditLayout.removeViewAt(1);
        }
        if (gifEditEnhanceLayout == null) {
            gifEditEnhanceLayout = new GifEditEnhanceLayout(getBaseActivity());
            gifEditEnhanceLayout.enhanceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // -1 means the group was cleared, so a cleared group leaves the seek bar and
                    // currentTab as they were.
                    if (checkedId >= 0) {
                        int index = 0;
                        adjustSeekBar.setVisibility(View.VISIBLE);
                        biuProView.setOnTouchListener(null);
                        String eventName = getString(R.string.enhance_brightness);
                        switch (checkedId) {
                            case R.id.enhance_brightness:
                                adjustSeekBar.setProgress(brightProgress);
                                eventName = getString(R.string.enhance_brightness);
                                break;
                            case R.id.enhance_contrast:
                                index = 1;
                                adjustSeekBar.setProgress(contrastProgress);
                                eventName = getString(R.string.enhance_contrast);
                                break;
                            case R.id.enhance_saturation:
                                index = 2;
                                adjustSeekBar.setProgress(saturationProgress);
                                eventName = getString(R.string.enhance_saturation);
                                break;
                            case R.id.enhance_exposure:
                                index = 3;
                                adjustSeekBar.setProgress(exposureProgress);
                                eventName = getString(R.string.enhance_exposure);
                                break;
                            case R.id.enhance_warm:
                                index = 4;
                                adjustSeekBar.setProgress(warmProgress);
                                eventName = getString(R.string.enhance_warm);
                                break;
                            case R.id.enhance_sharp:
                                index = 5;
                                adjustSeekBar.setProgress(sharpProgress);
                                eventName = getString(R.string.enhance_sharp);
                                break;
                            case R.id.enhance_blur:
                                index = 6;
                                adjustSeekBar.setProgress(blurProgress);
                                // Only blur uses the preview touch listener; every other choice
                                // detaches it first.
                                biuProView.setOnTouchListener(blurTouchListener);
                                eventName = getString(R.string.enhance_blur);
                                break;
                        }
                        // Example: exposure has index 3, so currentTab becomes 103, which the seek
                        // listener maps back to exposure.
                        currentTab = index + 100;
                        AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_EDIT_ENHANCE_CLICK", eventName);
                    }
                }
            });
        }
        // The seek bar stays hidden until a parameter is chosen, and starts at the stored
        // brightness value.
        gifEditEnhanceLayout.reset();
        adjustSeekBar.setVisibility(View.INVISIBLE);
        adjustSeekBar.setProgress(brightProgress);
        detailEditLayout.addView(gifEditEnhanceLayout, 1);
        showOrHideAnimSet(false);
    }

    /**
     * Applies the shared progressMap and blur settings as they stand at commit time to each frame.
     */
    private List<Bitmap> enhanceBitmapList(List<Bitmap> todoBitmapList) {
        List<Bitmap> result = new ArrayList<>();
        for (Bitmap bitmap : todoBitmapList) {
            result.add(FilterUtil.getInstance().enhanceBitmap(getActivity(),
                    bitmap, progressMap, blurTouchPoint, blurRadius));
        }
        return result;
    }

    private void showOrHideStackLayout(final boolean show) {
        if (gifStackLayout != null) {
            // A 300 ms fade. Visibility is set only when the animation ends, so a hidden stack
            // stops taking space for touches only afterwards.
            ObjectAnimator animator = ObjectAnimator.ofFloat(gifStackLayout,
                    "alpha", show ? 0.f : 1.f, !show ? 0.f : 1.f).setDuration(300);
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (gifStackLayout != null) {
                        gifStackLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    // slide the detail-edit layout up/down
    private void showOrHideDetailEditLayout(final boolean show) {
        if (detailEditLayout != null) {
            // Slides the layout by its own height. A hidden layout is first placed off-screen and
            // made visible, so it slides up from below. The show direction's end releases
            // animSemaphore.
            final int detailEditLayoutHeight = detailEditLayout.getHeight();
            ObjectAnimator animator = ObjectAnimator.ofFloat(detailEditLayout,
                    "translationY", show ? detailEditLayoutHeight : 0.f,
                    !show ? detailEditLayoutHeight : 0.f).setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (detailEditLayout != null && show &&
                            detailEditLayout.getVisibility() == View.INVISIBLE) {

                        detailEditLayout.setTranslationY(detailEditLayoutHeight);
                        detailEditLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    logger.d("detail edit layout end " + show + " " + animSemaphore);
                    if (show) {
                        animSemaphore = false;
                    } else {
                        if (detailEditLayout != null) {
                            detailEditLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    // show/hide the top layout to up/down
    private void showOrHideTopLayout(final boolean show) {
        if (topLayout != null) {
            int topLayoutHeight = topLayout.getHeight();
            // The top bar slides up by its own height, and centerLayout follows by that height
            // minus 12 dp. A 150 px bar at density 3 moves the centre by -114 px.
            ObjectAnimator animator = ObjectAnimator.ofFloat(topLayout,
                    "translationY", show ? -topLayoutHeight : 0.f,
                    show ? 0.f : -topLayoutHeight).setDuration(300);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(centerLayout, "translationY",
                    show ? -topLayoutHeight + DisplayUtil.dip2px(12) : 0.0f,
                    !show ? -topLayoutHeight + DisplayUtil.dip2px(12) : 0.0f).setDuration(300);
            objectAnimator.start();
            animator.start();
        }
    }

    // show/hide the bottom layout to down/up
    private void showOrHideEditLayout(final boolean show) {
        if (editLayout != null) {
            final int editLayoutHeight = editLayout.getHeight();
            ObjectAnimator animator = ObjectAnimator.ofFloat(editLayout,
                    "translationY", show ? editLayoutHeight : 0.f,
                    !show ? editLayoutHeight : 0.f).setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    logger.d("edit layout end " + show + " " + animSemaphore);
                    // Only a completed show releases animSemaphore; hiding leaves it held until
                    // the opposite layout finishes appearing.
                    if (show) {
                        animSemaphore = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    // runs the top/stack/edit/detail animations as one group; edit and detail layouts are staggered by 350ms
    private void showOrHideAnimSet(final boolean topShow) {
        // The flag blocks a second animation set, and onBackKeyDown, until the layout being shown
        // finishes. true returns to the main view: detail hides at once and the edit bar appears
        // 350 ms later. false reverses this, with detail appearing after 350 ms.
        if (!animSemaphore) {
            animSemaphore = true;
            showOrHideTopLayout(topShow);
            showOrHideStackLayout(topShow);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showOrHideEditLayout(topShow);
                }
            }, topShow ? 350 : 0);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showOrHideDetailEditLayout(!topShow);
                }
            }, !topShow ? 350 : 0);
        }
    }

    private void showStickerPopupWindow() {
        // Any popup left from an earlier call is removed by tag first, so only one is attached.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("stickerPopupWindow");
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        if (unstableFrameList != null && unstableFrameList.size() > 0) {
            // The background is the first unstable frame blurred twice at radius 25; with no
            // frames the popup gets null.
            stickerPopupWindow = StickerPopupWindow.newInstance(BitmapUtils.fastblur(getBaseActivity(),
                    BitmapUtils.fastblur(getBaseActivity(), unstableFrameList.get(0), 25), 25));
        } else {
            stickerPopupWindow = StickerPopupWindow.newInstance(null);
        }
        stickerPopupWindow.show(getChildFragmentManager(), "stickerPopupWindow");
        stickerPopupWindow.setOnCloseBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing with no stickers placed removes the sticker layout, since there is
                // nothing to commit.
                if (stickerEditViewList == null || stickerEditViewList.size() == 0) {
                    if (detailEditLayout.getChildCount() >= 3) {
                        detailEditLayout.removeViewAt(1);
                    }
                }
            }
        });
        stickerPopupWindow.setOnStickerItemClickListener(new StickerAdapter.OnStickerItemClick() {

            @Override
            public void OnItemClick(String stickerId, int width, int height, int frame, String url
                    , int showLoc, int showRatio, long cTime, String topicId) {
                stickerPopupWindow.dismiss();

                // The popup can open straight from the edit bar, so the detail layout is brought
                // in here when it is not already visible.
                if (detailEditLayout == null || detailEditLayout.getVisibility() != View.VISIBLE) {
                    showOrHideAnimSet(false);
                }

                final PersonSticker personSticker = new PersonSticker(stickerId);
                personSticker.setStickerFrame(frame);
                personSticker.setStickerWidth(width);
                personSticker.setStickerHeight(height);
                personSticker.setStickerUrl(url);
                personSticker.setStickerLoc(showLoc);
                personSticker.setStickerRatio(showRatio);
                personSticker.setStcikerCTime(cTime);
                personSticker.setStickerTopicId(topicId);
                KuaipaiService.getInstance().getFlyingUserDB().saveOrUpdate(personSticker);

                // At five stickers further picks only show a toast. The sticker is still saved to
                // the database first.
                if (stickerEditViewList.size() >= 5) {
                    ToastUtil.showToast(R.string.excess_sticker_tips);
                } else {
                    if (stickerEditViewList != null & stickerEditViewList.size() > 0) {
                        for (int i = 0; i < stickerEditViewList.size(); i++) {
                            stickerEditViewList.get(i).hideEdit();
                        }
                    }
                    final StickerEditView stickerEditView = new StickerEditView(getActivity());
                    stickerEditView.setSticker(personSticker);
                    middleLayout.addView(stickerEditView);
                    stickerEditViewList.add(stickerEditView);
                    stickerEditView.showEdit();
                    // The new sticker is on top, so forward is off. Backward is on unless it is
                    // the only sticker.
                    gifEditStickerLayout.setClickableForwardBtn(false);
                    gifEditStickerLayout.setClickableResetBtn(true);
                    gifEditStickerLayout.setClickableBackwardBtn(stickerEditViewList.size() != 1);
                    stickerEditView.setOnTouchCallBack(new StickerEditView.OnTouchCallBack() {
                        @Override
                        public void onTouch() {
                            // Touching a sticker selects it: every handle is hidden, this one's is
                            // shown, and the buttons are set by its position. The bottom one
                            // disables backward and the top one disables forward.
                            if (gifEditStickerLayout != null && stickerEditViewList != null &&
                                    stickerEditViewList.size() > 0) {
                                int index = -1;
                                for (int i = 0; i < stickerEditViewList.size(); i++) {
                                    stickerEditViewList.get(i).hideEdit();
                                    if (stickerEditViewList.get(i) == stickerEditView) {
                                        index = i;
                                    }
                                }
                                gifEditStickerLayout.setClickableBackwardBtn(true);
                                gifEditStickerLayout.setClickableForwardBtn(true);
                                gifEditStickerLayout.setClickableResetBtn(true);
                                if (index == 0) {
                                    gifEditStickerLayout.setClickableBackwardBtn(false);
                                }
                                if (index == stickerEditViewList.size() - 1) {
                                    gifEditStickerLayout.setClickableForwardBtn(false);
                                }
                                stickerEditView.showEdit();
                            }

                        }
                    });

                    // Sizing and placement must run before the image loads, because resetSticker
                    // sets the layout params the view is drawn with.
                    resetSticker(stickerEditView);

                    stickerEditView.getStickerView().setRatio(personSticker.getStickerWidth(),
                            personSticker.getStickerHeight());
                    stickerEditView.getStickerView().setSize(personSticker.getStickerFrame());

                    // When height times frame count is over 4000, a fixed suffix is appended to
                    // the URL. Both paths load at original size.
                    if (personSticker.getStickerHeight() * personSticker.getStickerFrame() > 4000) {
                        Glide.with(GifProcessFragment.this)
                                .load(personSticker.getStickerUrl() + "@4000h_1e_1c_1o_100Q_1x.png")
                                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .into(stickerEditView.getStickerView());
                    } else {
                        Glide.with(GifProcessFragment.this)
                                .load(personSticker.getStickerUrl()).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .into(stickerEditView.getStickerView());
                    }
                    stickerEditView.setSticker(personSticker);
                    // Deleting removes the view from the list and the layout, and turns off all
                    // three buttons, since no sticker is selected.
                    stickerEditView.setOnDeleteCallBack(new StickerEditView.OnDeleteCallBack() {
                        @Override
                        public void onDelete() {
                            stickerEditViewList.remove(stickerEditView);
                            middleLayout.removeView(stickerEditView);
                            gifEditStickerLayout.setClickableBackwardBtn(false);
                            gifEditStickerLayout.setClickableForwardBtn(false);
                            gifEditStickerLayout.setClickableResetBtn(false);
                        }
                    });

                    AnalyseUtil.onEvent(getActivity(), "CAMERA_EDIT_STICKER_CLICK", personSticker.getStickerId());

                }
            }

        });
    }

    private void resetSticker(StickerEditView stickerEditView) {
        if (stickerEditView != null) {
            // Zero sizes fall back to 180 dp. The ratio is the percentage of the layout width
            // given to the longer side: 0 becomes 50 and values over 100 become 100.
            int defaultStickerLength = (int) (180 * DisplayUtil.getDensity());
            PersonSticker personSticker = stickerEditView.getSticker();
            final int stickerRatio = personSticker.getStickerRatio();
            final int stickerWidth = personSticker.getStickerWidth() == 0 ?
                    defaultStickerLength : personSticker.getStickerWidth();
            final int stickerHeight = personSticker.getStickerHeight() == 0 ?
                    defaultStickerLength : personSticker.getStickerHeight();

            final int tempStickerRatio = stickerRatio == 0 ? 50 : (stickerRatio > 100 ? 100 : stickerRatio);
            int scaledW, scaledH;
            if (stickerWidth > stickerHeight) {
                // Example: a 972x1296 layout, ratio 40 and a 300x150 sticker give scaledW 388 and
                // scaledH 972*40*150/300/100 = 194. Centred, the sticker sits at (292, 551).
                // Integer division runs left to right before the float conversion.
                scaledH = middleLayout.getWidth() * tempStickerRatio * stickerHeight / stickerWidth / 100;
                scaledW = middleLayout.getWidth() * tempStickerRatio / 100;
            } else {
                scaledW = middleLayout.getWidth() * tempStickerRatio * stickerWidth / stickerHeight / 100;
                scaledH = middleLayout.getWidth() * tempStickerRatio / 100;
            }


            float translateX = (middleLayout.getWidth() - scaledW) / 2;
            float translateY = (middleLayout.getHeight() - scaledH) / 2;

            // 1: top left, 2: bottom left, 3: top right, 4: bottom right, otherwise centered
            switch (personSticker.getStickerLoc()) {
                case 1:
                    translateX = 0;
                    translateY = 0;
                    break;
                case 2:
                    translateX = 0;
                    translateY = middleLayout.getHeight() - scaledH;
                    break;
                case 3:
                    translateX = middleLayout.getWidth() - scaledW;
                    translateY = 0;
                    break;
                case 4:
                    translateX = middleLayout.getWidth() - scaledW;
                    translateY = middleLayout.getHeight() - scaledH;
                    break;
            }
            // Position is set through translation, not layout offsets, and rotation is cleared, so
            // a reset undoes the user's moves.
            stickerEditView.setTranslationX(translateX);
            stickerEditView.setTranslationY(translateY);

            UnlimitedSizeLayout.LayoutParams layoutParams = (UnlimitedSizeLayout.LayoutParams) stickerEditView.getLayoutParams();
            layoutParams.width = scaledW;
            layoutParams.height = scaledH;
            stickerEditView.setLayoutParams(layoutParams);
            stickerEditView.setRotation(0.0f);

        }
    }

    private void actionAfterMontage() {
        if (mIsProfile == 1) {
            // Profile path: the strip's first frame is cut out as the still avatar, uploaded and
            // set. The whole strip is then uploaded with its frame metadata and set as the
            // animated avatar. The final UserAvatar is passed through so onNext can announce it.
            montageObservable
                    .map(new Func1<Bitmap, Bitmap>() {
                        @Override
                        public Bitmap call(Bitmap bitmap) {
                            // crop the first frame out of the montage
                            return Bitmap.createBitmap(bitmap, 0, 0, frameWidth, frameHeight);
                        }
                    })
                    .observeOn(Schedulers.io())
                    .flatMap(new Func1<Bitmap, Observable<String>>() {
                        @Override
                        public Observable<String> call(Bitmap bitmap) {
                            byte[] data = BitmapTool.bitmap2Bytes(bitmap, Bitmap.CompressFormat.JPEG, 85);
                            return getDataLayer().getResourceManager().uploadAvatarAction(data);
                        }
                    })
                    .flatMap(new Func1<String, Observable<Void>>() {
                        @Override
                        public Observable<Void> call(String s) {
                            return getDataLayer().getUserManager().setAvatarAction(s);
                        }
                    })
                    .flatMap(new Func1<Void, Observable<UserAvatar>>() {
                        @Override
                        public Observable<UserAvatar> call(Void s) {
                            // The strip is read from the static field that montageBitmaps set
                            // during the same subscription.
                            byte[] data = BitmapTool.bitmap2Bytes(resultGifBitmap, Bitmap.CompressFormat.JPEG, 85);
                            return getDataLayer().getResourceManager().uploadGifAvatarAction(
                                    data, frameCount, frameWidth, frameHeight, true);
                        }
                    })
                    .flatMap(new Func1<UserAvatar, Observable<UserAvatar>>() {
                        @Override
                        public Observable<UserAvatar> call(final UserAvatar userAvatar) {
                            return getDataLayer().getUserManager().setGifAvatarAction(
                                    userAvatar.getGifAvatar(), userAvatar.getAvatar(), userAvatar.getFrames(),
                                    userAvatar.getWidth(), userAvatar.getHeight())
                                    .map(new Func1<Void, UserAvatar>() {
                                        @Override
                                        public UserAvatar call(Void aVoid) {
                                            return userAvatar;
                                        }
                                    });
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<UserAvatar>() {
                        @Override
                        public void onStart() {
                            LoadingDialog.startLoading(getContext(), R.string.uploading_avatar);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.e(" error " + e);
                            LoadingDialog.stopLoading();
                            ToastUtil.showToast(R.string.uploading_avatar_failed);
                        }

                        @Override
                        public void onNext(UserAvatar userAvatar) {
                            LoadingDialog.stopLoading();
                            // The new avatar is announced before leaving.
                            backToPreviousActivity(userAvatar);
                        }
                    });
        } else {
            // Publish path: the montage is only built here. When CameraPublishEditActivity starts, the
            // result stays in the static fields set by montageBitmaps.
            montageObservable
                    .unsubscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Bitmap>() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            LoadingDialog.stopLoading();
                            ToastUtil.showToast(R.string.creating_gif_failed);
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            LoadingDialog.stopLoading();

                            getBaseActivity().startActivity(CameraPublishEditActivity.class);
                        }
                    });
        }
    }

    // stacks all frames vertically into one bitmap
    private Bitmap montageBitmaps(List<Bitmap> bitmapList) {
        // Example: five 480x640 frames give a 480x3200 strip and a frameHeight of 640. Narrower
        // frames are drawn at x 0, so they are left-aligned. An empty list makes frameCount zero
        // and the division throws, which reaches the subscriber's onError.
        int width = 0, height = 0;
        for (Bitmap bitmap : bitmapList) {
            width = Math.max(width, bitmap.getWidth());
            height += bitmap.getHeight();
        }
        frameCount = bitmapList.size();
        frameWidth = width;
        frameHeight = height / frameCount;

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int tempHeight = 0;
        for (Bitmap bitmap : bitmapList) {
            canvas.drawBitmap(bitmap, 0, tempHeight, null);
            tempHeight += bitmap.getHeight();
        }
        resultGifBitmap = result;
        return result;
    }

    /**
     * Each frame is copied to a mutable bitmap, and frame i of each sticker's animation is drawn
     * onto it in list order. A sticker with fewer frames than i is skipped for that frame. When
     * the overlay returns a new bitmap, the previous one is recycled. A failure on one sticker is
     * logged, and the other stickers still apply.
     */
    private List<Bitmap> addSticker(List<Bitmap> todoBitmapList) {
        List<Bitmap> filteredBitmapList = new ArrayList<>();
        filteredBitmapList.addAll(todoBitmapList);
        logger.d("[addSticker]filteredBitmapList siez=" + filteredBitmapList.size()
                + ",stickerEditViewList size=" + stickerEditViewList.size());
        List<Bitmap> resultBitmapList = new ArrayList<>();
        for (int i = 0; i < filteredBitmapList.size(); i++) {
            Bitmap result = filteredBitmapList.get(i).
                    copy(filteredBitmapList.get(i).getConfig(), true);
            for (StickerEditView stickerEditView : stickerEditViewList) {
                try {
                    List<Bitmap> gifBitMapList = stickerEditView.getStickerView().getBitmapList();
                    if (gifBitMapList != null && gifBitMapList.size() > i) {
                        Bitmap temp = result;
                        Bitmap stickerBitmap = scaledAndRotatedStickerBitmap(
                                result, gifBitMapList.get(i), stickerEditView);
                        int[] location = DisplayUtil.getLocationOnScreen(stickerEditView);
                        if (stickerBitmap != null && location != null && location.length == 2) {
                            // The screen y is moved into middleLayout's frame by subtracting the
                            // top bar height and adding back 36 dp.
                            location[1] = location[1] - topLayout.getHeight() + DisplayUtil.dip2px(36);
                            // offset from the view's top-left corner to its rotated center
                            double x = stickerEditView.getWidth() / 2;
                            double y = stickerEditView.getHeight() / 2;
                            double r = Math.sqrt(x * x + y * y);
                            double rotation = Math.toRadians(stickerEditView.getRotation());
                            // Example: a 200x100 view gives a centre offset of (100, 50) at 0
                            // degrees, with r about 111.8. At 90 degrees the angle becomes -0.464,
                            // giving (-50, 100). That is the offset from the rotated top-left
                            // corner reported on screen to the view centre.
                            double rX = r * Math.sin(Math.atan(x / y) - rotation);
                            double rY = r * Math.cos(Math.atan(x / y) - rotation);
                            logger.d("[addSticker]location=" + location[0]
                                    + "," + location[1]);
                            // Screen coordinates are scaled to frame pixels. A 720 px wide frame
                            // in a 972 px layout gives 0.74.
                            Double bitmapScaleFactorX = (double) result.getWidth() / middleLayout.getWidth();
                            Double bitmapScaleFactorY = (double) result.getHeight() / middleLayout.getHeight();
                            // Half of the screen margin outside the preview is removed from x, and
                            // half the sticker bitmap size is subtracted, so the sticker is placed
                            // by its centre.
                            int scaledX = (int) ((bitmapScaleFactorX *
                                    (location[0] + rX - (DisplayUtil.getDisplayWidth() - biuProView.getWidth()) / 2))
                                    - stickerBitmap.getWidth() / 2);
                            int scaledY = (int) ((bitmapScaleFactorY * (location[1] + rY) - stickerBitmap.getHeight() / 2));
                            result = BitmapUtils.layeredBitmap(result, stickerBitmap, scaledX, scaledY);
                            if (result != null && result != temp) {
                                BitmapTool.recycle(temp);
                            }
                        }
                    }
                } catch (Exception err) {
                    logger.e("[addSticker]error", err);
                }
            }
            resultBitmapList.add(result);
        }
        return resultBitmapList;
    }

    /**
     * The sticker frame is scaled from its on-screen size to frame pixels, including the view's
     * own scale factors, then rotated by the view's rotation. Example: a 720 px frame, 972 px
     * layout, 388 px view and scale 1.5 give about 431 px. It returns null when any input is null.
     */
    private Bitmap scaledAndRotatedStickerBitmap(Bitmap bitmap, Bitmap stickerBitmap,
                                                 StickerEditView stickerEditView) {
        Bitmap rotatedBitmap = null;

        if (bitmap != null && stickerBitmap != null && stickerEditView != null
                && stickerEditView.getStickerView() != null && middleLayout != null) {
            GifBiuProView gifBiuProView = stickerEditView.getStickerView();
            int width = middleLayout.getWidth();
            int height = middleLayout.getHeight();
            logger.d("[scaledAndRotatedStickerBitmap]height=" + gifBiuProView.getHeight() +
                    ",width=" + gifBiuProView.getWidth());
            int desWidth = (int) ((bitmap.getWidth() * 1.0 / width * gifBiuProView.getWidth() *
                    stickerEditView.getBiuGifScaleX()));
            int desHeight = (int) ((bitmap.getHeight() * 1.0 / height * gifBiuProView.getHeight() *
                    stickerEditView.getBiuGifScaleY()));

            logger.d("[scaledAndRotatedStickerBitmap]desWidth=" + desWidth + ",desHeight="
                    + desHeight);
            Bitmap tempBitmap = Bitmap.createScaledBitmap(stickerBitmap, desWidth, desHeight, true);
            float rotation = stickerEditView.getRotation();
            rotatedBitmap = BitmapUtils.rotate(tempBitmap, rotation);
            if (tempBitmap != null && !tempBitmap.isRecycled()) {
                tempBitmap.recycle();
            }
        }
        return rotatedBitmap;
    }

    /**
     * Removes every sticker view and empties the list. It is used both after baking stickers in
     * and when the tool is cancelled.
     */
    public void clearStickers() {
        if (stickerEditViewList != null && stickerEditViewList.size() > 0) {
            for (int i = 0; i < stickerEditViewList.size(); i++) {
                middleLayout.removeView(stickerEditViewList.get(i));
            }
            stickerEditViewList.clear();
        }
    }

    /**
     * Cancelling undoes only the open tool's preview state. The preview then shows the last
     * committed list again, since filter, beauty and enhance previews never changed the frame
     * lists.
     */
    private void backToMain() {
        if (detailEditLayout != null) {
            View view = detailEditLayout.getChildAt(1);

            if (view instanceof GifEditSliceLayout) {
                GifEditSliceLayout sliceLayout = (GifEditSliceLayout) view;
                sliceLayout.reset();
            } else if (view instanceof GifEditStickerLayout) {
                clearStickers();
            } else if (view instanceof GifEditMaskLayout) {
                ((GifEditMaskLayout) view).clear();
                if (mengbanView != null) {
                    mengbanView.clearStatus();
                    mengbanView.setVisibility(View.GONE);
                    mengbanView.setAlpha(1.0f);
                }
                biuProView.setVisibility(View.VISIBLE);

            }
        }
        biuProView.setSrcBitmaps(getCurrentFrameList());
        if (detailEditLayout.getChildCount() >= 3) {
            if (!(detailEditLayout.getChildAt(1) instanceof GifEditTabbarLayout)) {
                detailEditLayout.removeViewAt(1);
            }
        }
        closeDetailLayout();
    }

    public void onBackKeyDown() {
        // Back is ignored while an animation set is running. With a tool open it cancels that
        // tool; otherwise it asks before leaving.
        if (!animSemaphore) {
            if (detailEditLayout.getChildCount() >= 3) {
                backToMain();
            } else {
                DialogUtil.showCommonConfirmDlg(getBaseActivity(), R.string.exit_edit_gifs_tips,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getBaseActivity().finish();
                                AnalyseUtil.onEvent(getBaseActivity(), "CAMERA_EDIT_BACK");
                            }
                        }, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        logger.d("onDestroy");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // A super-large preview first releases its extra bitmaps. Playback is stopped before the
        // frame bitmaps are recycled.
        if (biuProView != null) {
            if (biuProView.isSuperLarge()) {
                biuProView.recycleTemp();
            }
            biuProView.stopPlay();
        }
        if (gifFrameList != null) {
            BitmapUtils.recycle(gifFrameList);
        }
        if (unstableFrameList != null) {
            BitmapUtils.recycle(unstableFrameList);
        }
        if (demoBitmapList != null) {
            for (int i = 0; i < demoBitmapList.size(); i++) {
                BitmapTool.recycle(demoBitmapList.get(i));
            }
        }
        if (allFrameKeyList != null) {
            allFrameKeyList.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys pair with the reads in onViewCreated.
        if (outState != null) {
            outState.putSerializable("aaa", (Serializable) gifFrameList);
            outState.putSerializable("bbb", (Serializable) unstableFrameList);
            outState.putSerializable("ccc", unstableTrace);
            outState.putSerializable("ddd", redoUnstableTrace);
            outState.putBoolean("eee", saveRawGifFlag);
            outState.putBoolean("fff", animSemaphore);
        }
    }

    private List<Bitmap> getCurrentFrameList() {
        return stabilizeOn ? stableFrameList : unstableFrameList;
    }

    /**
     * The new avatar is announced over EventBus. The activity stack is then scanned for a
     * ProfileActivity. When one exists it is brought back with CLEAR_TOP; otherwise MainActivity
     * is. This activity finishes with the bottom-out animation.
     */
    private void backToPreviousActivity(UserAvatar avatar) {
        if (avatar != null) {
            EventBus.getDefault().post(new ProfileEvent.UpdateAvatar(
                    avatar.getGifAvatar(), avatar.getAvatar(), avatar.getFrames(),
                    avatar.getWidth(), avatar.getHeight()));
        }
        boolean isStartProfileActivity = false;
        Stack<Activity> mActivityStack = ActivityManager.getInstance().mActivityStack;
        if (mActivityStack != null && mActivityStack.size() > 0) {
            for (int i = mActivityStack.size() - 1; i >= 0; i--) {
                if (mActivityStack.get(i) instanceof ProfileActivity) {
                    isStartProfileActivity = true;
                }
            }
        }

        if (isStartProfileActivity) {
            Intent intent = new Intent();
            intent.setClass(getBaseActivity(), ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(getBaseActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        getBaseActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.bottom_out);
    }

    /**
     * Resumes whichever action asked for storage permission.
     */
    public void onEventMainThread(PermissionEvent.PermissionGranted event) {
        switch (event.getRequestCode()) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                initDraft();
                break;
            case MONTAGE_BITMAP_STORAGE_PERMISSION_REQUEST_CODE:
                actionAfterMontage();
                break;
        }
    }

    public void onEventMainThread(PermissionEvent.PermissionDenied event) {
        switch (event.getRequestCode()) {
            case STORAGE_PERMISSION_REQUEST_CODE:
            case MONTAGE_BITMAP_STORAGE_PERMISSION_REQUEST_CODE:
                ToastUtil.showToast(R.string.permission_explanation_storage);
                break;
        }
    }

    /**
     * Stabilizes the unstable frames on the computation scheduler under a new random UUID string.
     * Each output frame is stamped on the computation scheduler and cached on io under that
     * timestamp, and the timestamp becomes its key. A frame whose cache write fails is kept, but
     * its key is not recorded. An empty result never reaches onNext.
     */
    private void stabilizeBitmaps() {
        final List<Long> stableKeys = new ArrayList<>();
        Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                return Observable.from(StabilizeGifUtil.stabilizeBitmaps(unstableFrameList, UUID.randomUUID().toString()));
            }
        })
                .compose(this.<Bitmap>bindToLifecycle())
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .timestamp(Schedulers.computation())
                .map(new Func1<Timestamped<Bitmap>, Bitmap>() {
                    @Override
                    public Bitmap call(Timestamped<Bitmap> bitmapTimestamped) {
                        Bitmap bitmap = bitmapTimestamped.getValue();
                        try {
                            saveBytes2Cache(bitmap, bitmapTimestamped.getTimestampMillis());
                            stableKeys.add(bitmapTimestamped.getTimestampMillis());
                        } catch (IOException e) {
                        }
                        return bitmap;
                    }
                })
                .toList()
                .filter(new Func1<List<Bitmap>, Boolean>() {
                    @Override
                    public Boolean call(List<Bitmap> bitmaps) {
                        return bitmaps != null && bitmaps.size() > 0;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Bitmap>>() {
                    @Override
                    public void onStart() {
                        LoadingDialog.startLoading(getContext(), R.string.stabilizing_gif);
                    }

                    @Override
                    public void onCompleted() {
                        LoadingDialog.stopLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.stopLoading();
                        ToastUtil.showToast(R.string.stabilize_gif_failed);
                    }

                    @Override
                    public void onNext(List<Bitmap> bitmaps) {
                        biuProView.setSrcBitmaps(bitmaps);
                        stableFrameList.clear();
                        stableFrameList.addAll(bitmaps);
                        // Records a stabilized step without new key lists, which undo reads as a
                        // stabilize toggle. The new frame keys become the stable keys of the
                        // current step.
                        stableTrace.set(stableTrace.size() - 1, stableKeys);
                        operationTrace.push(true);
                        redoTrace.clear();
                        stabilizeOn = true;
                        editLayout.setStabilizeEnable();
                        undoEditBtn.setImageResource(R.drawable.pre_step_enable);
                        undoEditBtn.setOnClickListener(undoClickListener);
                        redoEditBtn.setImageResource(R.drawable.next_step_disable);
                        redoEditBtn.setOnClickListener(null);
                    }
                });
    }

    /**
     * Replaces target with the cached frames of keys; empty keys leave it as it is. Each frame is
     * read on its own, so a frame that fails to load is dropped and the rest still load.
     */
    private void reloadFrames(List<Long> keys, List<Bitmap> target) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        target.clear();
        for (long key : keys) {
            try {
                target.add(BitmapTool.bytes2Bitmap(KuaipaiService.getCameraCache().lookup(key)));
            } catch (Exception | OutOfMemoryError err) {
            }
        }
    }

    /**
     * Does nothing when the cache is missing or encoding yields no bytes. Insert failures reach
     * the caller as IOException.
     */
    private void saveBytes2Cache(Bitmap bitmap, long timestamp) throws IOException {
        DiskCache diskCache = KuaipaiService.getCameraCache();
        if (diskCache != null) {
            byte[] data = BitmapTool.bitmap2Bytes(bitmap, Bitmap.CompressFormat.JPEG, 100);
            if (data != null && data.length > 0) {
                diskCache.insert(timestamp, data);
            }
        }
    }

    /**
     * Previews the enhancement settings on the displayed list without changing it. Frames are
     * emitted on the main thread and enhanced on the computation scheduler. The commit step
     * recomputes them with enhanceBitmapList. An empty list skips onNext, and onCompleted still
     * closes the loading dialog.
     */
    private void enhanceBitmaps() {
        Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                return Observable.from(stabilizeOn ? stableFrameList : unstableFrameList);
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.computation())
                .map(new Func1<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap call(Bitmap bitmap) {
                        return FilterUtil.getInstance().enhanceBitmap(getContext(), bitmap,
                                progressMap, blurTouchPoint, blurRadius);
                    }
                })
                .toList()
                .filter(new Func1<List<Bitmap>, Boolean>() {
                    @Override
                    public Boolean call(List<Bitmap> bitmaps) {
                        return bitmaps != null && bitmaps.size() > 0;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Bitmap>>() {
                    @Override
                    public void onStart() {
                        LoadingDialog.startLoading(getContext());
                    }

                    @Override
                    public void onCompleted() {
                        LoadingDialog.stopLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.stopLoading();
                    }

                    @Override
                    public void onNext(List<Bitmap> bitmaps) {
                        biuProView.setSrcBitmaps(bitmaps);
                    }
                });
    }
}
