/*
 * Lets the user pick which captured camera frames go into a GIF preview. Frame bytes come from the
 * camera cache, keyed by CameraProcessFragment.timestamps, and selectedFlags keeps one flag per
 * timestamp index. On view creation the flags are seeded, FrameLoadCallback loads the selected
 * frames into biuGifView, and LoadFramesTask builds one toggle per frame. Each toggle sets its
 * flag and reruns the preview load. Confirm saves the flags in the static selectedFlagsDefault and
 * hands the selected bitmaps to CameraProcessFragment.gifBitmaps. onDestroy recycles whatever
 * bitmaps the fragment still holds.
 */
package im.kuaipai.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;
import com.belvinor.flying.utils.bitmap.BitmapUtils;

import im.kuaipai.R;
import im.kuaipai.commons.task.AsyncRunner;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.views.FrameOptionView;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.FilterUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CameraFrameEditFragment extends BaseFragment {
    static final Logger logger = Logger.getInstance(CameraFrameEditFragment.class.getName());
    /**
     * Static pointer to the live fragment, set at the end of onCreateView and cleared in
     * onDestroy.
     */
    public static CameraFrameEditFragment instance = null;
    /**
     * Selection kept across visits; confirm stores the fragment's own list here, and the next
     * initSelection copies it.
     */
    public static List<Boolean> selectedFlagsDefault = null;
    /**
     * Flag i refers to the frame at timestamps index i; true means that frame goes into the
     * preview.
     */
    List<Boolean> selectedFlags;
    /**
     * Every frame LoadFramesTask decoded, index-aligned with timestamps; an entry is null when the
     * lookup failed.
     */
    List<Bitmap> previewBitmaps;
    /**
     * Only the selected frames, in order, from loadSelectedCache; set to null once confirm hands
     * them on.
     */
    List<Bitmap> frameBitmaps;
    private RelativeLayout topLayout;
    private LinearLayout bottomLayout;
    private RelativeLayout middleLayout;
    private ImageView cancelButton;
    private TextView confirmButton;

    GifBiuProView biuGifView;
    LinearLayout frameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FilterUtil.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_camera_frame_edit, null);
        bindViews(view);
        bindListeners();
        // initSelection must run before initFrameList, because LoadFramesTask reads selectedFlags
        // for its loop bound and for each toggle's initial state.
        initSelection();
        initFrameList();
        CameraFrameEditFragment.instance = this;

        return view;
    }

    private void bindViews(View view) {
        topLayout = (RelativeLayout) view.findViewById(R.id.top_layout);
        middleLayout = (RelativeLayout) view.findViewById(R.id.middle_layout);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottom_layout);
        biuGifView = (GifBiuProView) view.findViewById(R.id.biu_gif_view);
        frameLayout = (LinearLayout) view.findViewById(R.id.frame_layout);
        cancelButton = (ImageView) view.findViewById(R.id.cancel_button);
        confirmButton = (TextView) view.findViewById(R.id.confirm_button);

        // Starts the preview area as a square of display width; adjustPreviewSize may resize it
        // once frames load.
        RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
        topLayoutParams.width = DisplayUtil.getDisplayWidth();
        topLayoutParams.height = DisplayUtil.getDisplayWidth();
        topLayout.setLayoutParams(topLayoutParams);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new CancelClickListener(this));
        confirmButton.setOnClickListener(new ConfirmClickListener(this));
    }
    
    public void initFrameList() {
        logger.d("[initFrameList]");
        LoadFramesTask task = new LoadFramesTask(this);
        task.execute();
    }

    private void initSelection() {
        this.selectedFlags = new ArrayList<Boolean>();
        // Copying keeps edits out of the shared default, which is unset until a first confirm.
        if (selectedFlagsDefault != null) {
            this.selectedFlags.addAll(selectedFlagsDefault);
        } else if (null != CameraProcessFragment.timestamps) {
            for (int i = 0; i < CameraProcessFragment.timestamps.size(); i++) {
                this.selectedFlags.add(Boolean.TRUE);
            }
        }

        loadFrameBitmaps();
    }

    final void loadFrameBitmaps() {
        // The load runs on AsyncRunner, and FrameLoadCallback applies the result on the main
        // thread; every toggle calls this again.
        AsyncRunner.execute(this, new FrameLoadCallback(this));
    }

    /**
     * Keeps index i only when a flag exists for it and is true. Cache misses and lookup errors are
     * skipped, so the list has no nulls and may be shorter. Example: 4 timestamps with flags [T,
     * F, T] look up frames 0 and 2 only, and index 3 has no flag and is ignored.
     */
    final List<Bitmap> loadSelectedCache() {
        List<Bitmap> r;
        if (null == CameraProcessFragment.timestamps) {
            r = new ArrayList<Bitmap>();
        } else {
            r = new ArrayList<Bitmap>();
            for (int i = 0; i < CameraProcessFragment.timestamps.size(); i++) {
                if (i < selectedFlags.size()) {
                    if (selectedFlags.get(i) == true) {
                        try {
                            byte[] b = KuaipaiService.getCameraCache().lookup(CameraProcessFragment.timestamps.get(i));
                            if (null != b) {
                                r.add(BitmapUtils.bytes2Bitmap(b));
                            }
                        } catch (Exception e) {
                            logger.e("[initFrameList-doInBackground]" + "lookup camera cache error", e);
                        }
                    }
                }
            }
        }
        return r;
    }

    /**
     * Sizes the preview from the first selected frame. A ratio of exactly 0.75 (e.g. 480x640 gives
     * 480/640 = 0.75) means portrait 3:4, so the area is 240dp wide and 4/3 as tall. Any other
     * ratio gives a square of display width. With no frames the size is left alone.
     */
    final void adjustPreviewSize() {
        if (this.frameBitmaps != null && this.frameBitmaps.size() > 0) {
            Bitmap firstFrame = this.frameBitmaps.get(0);
            if (null != firstFrame) {
                float ratio = (float) firstFrame.getWidth() / firstFrame.getHeight();

                RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();

                if (ratio == 0.75f) {
                    topLayoutParams.width = DisplayUtil.dip2px(240.0f);
                    // Integer math: a width of 720px gives 720 * 4 / 3 = 960px.
                    topLayoutParams.height = topLayoutParams.width * 4 / 3;
                } else {
                    topLayoutParams.width = DisplayUtil.getDisplayWidth();
                    topLayoutParams.height = DisplayUtil.getDisplayWidth();
                }
                topLayout.setLayoutParams(topLayoutParams);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops GIF playback first, and frees the view's temporary data only when it reports
        // isSuperLarge.
        if (null != biuGifView) {
            if (biuGifView.isSuperLarge()) {
                biuGifView.recycleTemp();
            }

            biuGifView.stopPlay();
        }
        // After a confirm this is null, because the frames now belong to
        // CameraProcessFragment.gifBitmaps and must not be recycled here.
        if (null != frameBitmaps) {
            for (Bitmap bm : frameBitmaps) {
                BitmapUtils.recycle(bm);
            }

            frameBitmaps = null;
        }
        // previewBitmaps are separate decodes from frameBitmaps, so both lists are recycled.
        if (null != previewBitmaps) {
            for (Bitmap bm : previewBitmaps) {
                BitmapUtils.recycle(bm);
            }

            previewBitmaps = null;
        }

        CameraFrameEditFragment.instance = null;

        System.gc();
    }

    /**
     * Cancel returns RESULT_CANCELED and leaves selectedFlagsDefault and gifBitmaps untouched, so
     * this visit's toggles are forgotten.
     */
    static class CancelClickListener implements View.OnClickListener {
        private final WeakReference<CameraFrameEditFragment> ref;

        CancelClickListener(CameraFrameEditFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View v) {
            CameraFrameEditFragment fragment = ref.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.getActivity().setResult(Activity.RESULT_CANCELED);
                fragment.getActivity().finish();
            }
        }
    }

    /**
     * Keeps the selection for the next visit and hands the selected frames on as
     * CameraProcessFragment.gifBitmaps, which that screen shows again on resume.
     */
    static class ConfirmClickListener implements View.OnClickListener {
        private final WeakReference<CameraFrameEditFragment> ref;

        ConfirmClickListener(CameraFrameEditFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View v) {
            CameraFrameEditFragment fragment = ref.get();
            if (fragment != null && fragment.getActivity() != null) {
                // Confirm saves the flags even when no frames loaded.
                selectedFlagsDefault = fragment.selectedFlags;
                // An empty or missing frame list leaves the previous gifBitmaps in place, yet the
                // result is still RESULT_OK.
                if (fragment.frameBitmaps != null && fragment.frameBitmaps.size() > 0) {
                    CameraProcessFragment.gifBitmaps = fragment.frameBitmaps;
                    // handed on, so onDestroy must not recycle them
                    fragment.frameBitmaps = null;
                }
                fragment.getActivity().setResult(Activity.RESULT_OK);
                fragment.getActivity().finish();
            }
        }
    }

    /**
     * Loads every frame that has a flag and adds one toggle per frame to frameLayout; a toggle
     * sets its flag and reloads the preview.
     */
    static class LoadFramesTask extends AsyncTask<Void, Void, List<Bitmap>> {
        private final WeakReference<CameraFrameEditFragment> ref;

        LoadFramesTask(CameraFrameEditFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        protected List<Bitmap> doInBackground(Void... params) {
            List<Bitmap> r = new ArrayList<Bitmap>();
            CameraFrameEditFragment fragment = ref.get();
            if (fragment == null || null == CameraProcessFragment.timestamps) {
                return r;
            }
            // Bounded by both sizes so selectedFlags.get(i) in onPostExecute stays in range. A
            // failed lookup still adds null, keeping indexes aligned. Example: 6 timestamps and 4
            // flags give 4 toggles.
            for (int i = 0; i < CameraProcessFragment.timestamps.size() && i < fragment.selectedFlags.size(); i++) {
                Bitmap bitmap = null;
                try {
                    byte[] b = KuaipaiService.getCameraCache().lookup(CameraProcessFragment.timestamps.get(i));
                    if (null != b) {
                        bitmap = BitmapUtils.bytes2Bitmap(b);
                    }
                } catch (Exception e) {
                    logger.e("[LoadFramesTask-doInBackground]" + "lookup camera cache error", e);
                }
                r.add(bitmap);
            }
            return r;
        }

        @Override
        protected void onPostExecute(List<Bitmap> bitmaps) {
            final CameraFrameEditFragment fragment = ref.get();
            // If the fragment was collected or has left its activity, no toggles are built.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            fragment.previewBitmaps = bitmaps;
            for (int i = 0; i < bitmaps.size(); i++) {
                // index is copied into a final local so each toggle's listener updates its own
                // flag.
                final int index = i;
                FrameOptionView optionView = new FrameOptionView(fragment.getActivity());
                optionView.setFrameBitmap(bitmaps.get(i));
                optionView.setIsChecked(fragment.selectedFlags.get(i));
                optionView.setOnOptionListener(new FrameOptionView.OnOptionListener() {
                    @Override
                    public void onChanged(FrameOptionView frameOptionView, boolean isChecked) {
                        // Sets the flag, then reloads the whole preview from the cache; the toggle
                        // row itself is not rebuilt.
                        fragment.selectedFlags.set(index, isChecked);
                        fragment.loadFrameBitmaps();
                    }
                });
                fragment.frameLayout.addView(optionView);
            }
        }
    }

    /**
     * Runs off the main thread: loads the selected frames, then shows them on the main thread.
     */
    static class FrameLoadCallback implements Runnable {
        private final WeakReference<CameraFrameEditFragment> ref;

        FrameLoadCallback(CameraFrameEditFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            final CameraFrameEditFragment fragment = ref.get();
            if (fragment == null) {
                return;
            }
            // Cache lookups and decoding run on this worker thread; only the view updates are
            // posted to the main looper.
            final List<Bitmap> bitmaps = fragment.loadSelectedCache();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // On the main thread the list is stored first, because adjustPreviewSize reads
                    // frameBitmaps before the GIF view receives the same list.
                    fragment.frameBitmaps = bitmaps;
                    fragment.adjustPreviewSize();
                    fragment.biuGifView.setSrcBitmaps(bitmaps);
                }
            });
        }
    }
}
