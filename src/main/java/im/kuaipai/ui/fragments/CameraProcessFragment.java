/*
 * Shows captured frames as an animated preview where the user can pick a filter, place animated
 * stickers, rotate the frames or open a frame-edit screen, then stacks the frames into one tall
 * bitmap for the share screen. The frames arrive in the static gifBitmaps, which stay unfiltered.
 * applyFilterPreview filters a copy of every frame, and showGifBitmaps stores that list as
 * filteredBitmaps and hands it to gifView. On "next", applyStickers draws the stickers onto copies
 * of filteredBitmaps and spliceBitmaps stacks them into resultBitmap before TemplateShareActivity
 * starts. Rotation and frame edit work on cachedBitmaps, a copy of the originals. onDestroy
 * recycles the frame lists and result bitmap and nulls the static lists.
 */
package im.kuaipai.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.flying.common.image.BitmapUtil;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.im.TabbarSignMessage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.task.AsyncRunner;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.ui.activity.CameraFrameEditActivity;
import im.kuaipai.ui.activity.TemplateShareActivity;
import im.kuaipai.ui.im.ImMessageListener;
import im.kuaipai.ui.im.ImMessageSimpleListener;
import im.kuaipai.ui.im.ImParserImpl;
import im.kuaipai.ui.im.MessageWatcher;
import im.kuaipai.ui.views.CameraAdvanceLayout;
import im.kuaipai.ui.views.CameraFilterLayout;
import im.kuaipai.ui.views.CameraStickerLayout;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.StickerEditView;
import im.kuaipai.ui.views.UnlimitedSizeLayout;
import im.kuaipai.util.BitmapUtils;
import im.kuaipai.util.FilterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraProcessFragment extends BaseFragment {

    static final Logger logger = Logger.getInstance(CameraProcessFragment.class.getName());

    //top
    private RelativeLayout topLayout;

    //Middle
    UnlimitedSizeLayout middleLayout;

    //Bottom
    private RelativeLayout bottomLayout;
    private ImageView backButton;
    TextView nextButton;

    //Middle
    GifBiuProView gifView;

    //Bottom
    TextView filterButton, stickerButton, advancedButton;
    private LinearLayout functionLayout;
    CameraFilterLayout filterLayout;
    CameraStickerLayout stickerLayout;
    CameraAdvanceLayout advanceLayout;
    /**
     * Copy-on-write because applyStickers walks this list on a background thread while sticker
     * deletes remove entries on the main thread; iteration runs over a snapshot and never throws
     * ConcurrentModificationException.
     */
    List<StickerEditView> stickerEditViews = new CopyOnWriteArrayList<>();

    // static vars
    public static List<Long> timestamps;

    //result frames, recycled and set to null on destroy.
    public static List<Bitmap> gifBitmaps;
    public static List<Bitmap> filteredBitmaps;//set to null after each recycle
    /**
     * Written in two places: startGifCreation stores the stacked export here, and the frame-edit
     * button stores a copy of the first frame here just before CameraFrameEditActivity starts.
     */
    public static Bitmap resultBitmap;

    public static int selectedIndex;
    public static int maxFrames;
    public static int frameDuration;
    public static List<String> filePaths;
    private ImMessageListener messageListener;

    //temp caches, recycled on destroy.
    List<Bitmap> cachedBitmaps;

    //rotation steps, 90 degrees each
    int pendingIndex;
    /**
     * Counts rotate presses since the last return from frame edit; onActivityResult undoes
     * rotationSteps * 90 degrees on the cache and the undo resets it to 0. Example: three presses
     * give 270, so each cached frame is turned by -270.
     */
    int rotationSteps;

    /**
     * Position of the chosen filter in FilterUtil's list; 0 (Normal) leaves the frames as they are.
     */
    int currentFilter;

    /**
     * Created where the fragment is constructed; background runnables use it to post UI work back,
     * and the tab and advance buttons pass it to ClickUtil's wrappers.
     */
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_camera_process, null);

        // Must run first: prepareFilterPreview calls gifBitmaps.get(0) with no null check, and
        // loadBitmaps copies gifBitmaps, so both need the frames already in place, either in the
        // static list or restored from the bundle.
        restoreState(savedInstanceState);

        initViews(view);

        bindListeners();

        //预先生成滤镜预览
        prepareFilterPreview();

        // 预先缓存图片
        loadBitmaps();

        // The listener added here is removed again in onDestroy.
        registerMessageListener();
        return view;
    }


    private void initViews(View parent) {

        //top
        topLayout = (RelativeLayout) parent.findViewById(R.id.top_layout);

        //middle
        middleLayout = (UnlimitedSizeLayout) parent.findViewById(R.id.middle_layout);

        //bottom
        bottomLayout = (RelativeLayout) parent.findViewById(R.id.bottom_layout);
        backButton = (ImageView) parent.findViewById(R.id.back_button);
        nextButton = (TextView) parent.findViewById(R.id.next_button);

        gifView = (GifBiuProView) parent.findViewById(R.id.biu_gif_view);
        // gifView and middleLayout start as a square as wide as the display; showGifBitmaps later
        // resizes both to the saved aspect ratio.
        gifView.setIsCutEdge(false);
        UnlimitedSizeLayout.LayoutParams params = (UnlimitedSizeLayout.LayoutParams) gifView.getLayoutParams();
        params.y = 0;
        params.x = 0;
        params.height = params.width = DisplayUtil.getDisplayWidth();
        gifView.setLayoutParams(params);

        backButton = (ImageView) parent.findViewById(R.id.back_button);
        nextButton = (TextView) parent.findViewById(R.id.next_button);

        filterButton = (TextView) parent.findViewById(R.id.filter_button);
        stickerButton = (TextView) parent.findViewById(R.id.sticker_button);
        advancedButton = (TextView) parent.findViewById(R.id.advanced_button);
        functionLayout = (LinearLayout) parent.findViewById(R.id.function_layout);

        filterLayout = (CameraFilterLayout) parent.findViewById(R.id.filter_layout);
        stickerLayout = (CameraStickerLayout) parent.findViewById(R.id.sticker_layout);
        advanceLayout = (CameraAdvanceLayout) parent.findViewById(R.id.advance_layout);

        // Only the filter panel stays visible at first; selectTab switches panels afterwards.
        stickerLayout.setVisibility(View.GONE);
        advanceLayout.setVisibility(View.GONE);

        RelativeLayout.LayoutParams middleLayoutParams = (RelativeLayout.LayoutParams) middleLayout.getLayoutParams();
        middleLayoutParams.width = DisplayUtil.getDisplayWidth();
        middleLayoutParams.height = DisplayUtil.getDisplayWidth();
        middleLayout.setLayoutParams(middleLayoutParams);

    }

    private void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // The button is disabled after the export starts so another tap can't start a second one;
        // startGifCreation re-enables it from its posted runnable once the work ends.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGifCreation();
                nextButton.setEnabled(false);
            }
        });

        filterButton.setOnClickListener(ClickUtil.onClickListenerWrap(handler, new Runnable() {
            @Override
            public void run() {
                selectTab(filterButton, filterLayout);
            }
        }));

        stickerButton.setOnClickListener(ClickUtil.onClickListenerWrap(handler, new Runnable() {
            @Override
            public void run() {
                selectTab(stickerButton, stickerLayout);
            }
        }));

        advancedButton.setOnClickListener(ClickUtil.onClickListenerWrap(handler, new Runnable() {
            @Override
            public void run() {
                selectTab(advancedButton, advanceLayout);
            }
        }));

        // The position is the filter index used by applyFilterPreview and kept in currentFilter
        // for onResume.
        filterLayout.setOnItemClickListener(new CameraFilterLayout.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                // Reselecting the active filter is ignored, so the frames aren't filtered again.
                //当前选择的是之前选择过的
                if (position == currentFilter) {
                    return;
                }

                currentFilter = position;
                // 应用选中的滤镜
                applyFilterPreview();
            }
        });

        stickerLayout.setOnItemClickListener(new CameraStickerLayout.OnItemClickListener() {
            @Override
            public void OnItemClick(String stickerId, int width, int height, int frame, String picUrl,
                                    int showLoc, int showRatio, long ctime, String topicId) {
                // Each sticker gets its own edit view filling the middle area; adding it to
                // stickerEditViews is what lets applyStickers draw it on export and lets a tap on
                // gifView deselect it.
                final StickerEditView stickerEditView = new StickerEditView(getActivity());
                stickerEditView.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                // The sticker is a strip of frame images, cut by its frame count once loaded.
                stickerEditView.getStickerView().setRatio(width, height);
                stickerEditView.getStickerView().setSize(frame);
                // SIZE_ORIGINAL makes Glide load the strip at its full pixel size instead of the
                // view's size, so the frames are cut from the full image.
                Glide.with(CameraProcessFragment.this).load(picUrl)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .into(stickerEditView.getStickerView());
                stickerEditViews.add(stickerEditView);

                stickerEditView.setOnDeleteCallBack(new StickerEditView.OnDeleteCallBack() {
                    @Override
                    public void onDelete() {
                        // The removal is posted instead of done inside the delete button's own
                        // click callback.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Dropping it from both the layout and stickerEditViews removes it
                                // from the screen and from the export.
                                middleLayout.removeView(stickerEditView);
                                stickerEditViews.remove(stickerEditView);
                            }
                        }, 1);
                    }
                });

                middleLayout.addView(stickerEditView);
            }
        });

        //旋转
        advanceLayout.setRotateButtonClickListener(ClickUtil.onClickListenerWrap(handler, new Runnable() {
            @Override
            public void run() {
                // 如果没有进行过任何操作，记录下当前页面的图片
                if (gifBitmaps != null && cachedBitmaps == null) {
                    List<Bitmap> bitmapList = new ArrayList<>();
                    for (Bitmap bitmap : gifBitmaps) {
                        bitmapList.add(bitmap.copy(bitmap.getConfig(), true));
                    }
                    cachedBitmaps = bitmapList;
                    logger.d("[pressAdvanceRotateImageButton]cachedBitmaps is null,recopy bitmap");
                }
                // pendingIndex is 1, so every press turns the cache another 90 degrees from its
                // current state; rotateBitmapList puts the result back into the same list.
                // Example: two presses leave the cache turned 180 degrees and rotationSteps at 2.
                pendingIndex = 1;
                rotationSteps++;
                rotateBitmapList(pendingIndex * 90, cachedBitmaps);
            }
        }));

        //调整边框
        advanceLayout.setFrameEditButtonClickListener(ClickUtil.onClickListenerWrap(handler, new Runnable() {
            @Override
            public void run() {
                // 如果没有进行过任何操作，记录下当前页面的图片
                if (gifBitmaps != null && cachedBitmaps == null) {
                    List<Bitmap> bitmapList = new ArrayList<>();
                    for (Bitmap bitmap : gifBitmaps) {
                        bitmapList.add(bitmap.copy(bitmap.getConfig(), true));
                    }
                    cachedBitmaps = bitmapList;
                    logger.d("[pressAdvanceFrameEditImageButton]chachedBitmaps is null,recopy bitmap");
                }
                Intent intent = new Intent(getActivity(), CameraFrameEditActivity.class);

                if (gifBitmaps != null && !gifBitmaps.isEmpty()) {
                    // resultBitmap gets a copy of the first frame, so later recycling of
                    // gifBitmaps doesn't touch it.
                    Bitmap bitmap = gifBitmaps.get(0);//apply first frame
                    CameraProcessFragment.resultBitmap = bitmap.copy(bitmap.getConfig(), true);
                }

                // The layout id doubles as request code; onActivityResult matches on the same
                // value.
                startActivityForResult(intent, R.layout.activity_camera_frame_edit);
            }
        }));

        // 点击图片区域时取消贴纸的选中状态
        gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (StickerEditView stickerEditView : stickerEditViews) {
                    stickerEditView.setSelected(false);
                }
            }
        });

    }

    private void loadBitmaps() {
        // The copies are made off the main thread, but cachedBitmaps is only assigned in a
        // runnable posted to the main thread, where the rotate and frame-edit handlers also assign
        // it.
        AsyncRunner.execute(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (gifBitmaps != null && cachedBitmaps == null) {
                    final List<Bitmap> bitmapList = new ArrayList<>();
                    for (Bitmap bitmap : gifBitmaps) {
                        bitmapList.add(bitmap.copy(bitmap.getConfig(), true));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because a button press may have filled the cache, or
                            // onDestroy may have nulled gifBitmaps, while the copies were made;
                            // the new copies are then recycled instead of kept.
                            if (cachedBitmaps == null && gifBitmaps != null) {
                                cachedBitmaps = bitmapList;
                            } else {
                                for (Bitmap bitmap : bitmapList) {
                                    BitmapUtil.recycle(bitmap);
                                }
                            }
                        }
                    });
                }
            }
        });
    }


    final void startGifCreation() {
        ToastUtil.showLoadingToast(R.string.gif_creating);

        AsyncRunner.execute(getActivity(), new Runnable() {
            @Override
            public void run() {
                // When gifBitmaps is null no export is made, but the posted runnable still hides
                // the toast and re-enables nextButton.
                gifView.stopPlay();
                if (gifBitmaps != null) {

                    logger.d("[startCreatingWithGifBitmapList]spliceBitmaps start");

                    // applyStickers returns filteredBitmaps itself when there are no stickers, and
                    // spliceBitmaps returns null when that list is null.
                    resultBitmap = spliceBitmaps(applyStickers());
                    logger.d("[startCreatingWithGifBitmapList]spliceBitmaps end");

                    Intent intent = new Intent(getActivity(), TemplateShareActivity.class);
                    startActivity(intent);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.hideLoadingToast();
                        nextButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Stacks frames top to bottom: the width is the widest frame and the height the sum of all
     * heights. Example: three 480x480 frames give 480x1440, drawn at y 0, 480 and 960; a narrower
     * frame leaves the rest of its row transparent. An empty list gives 0x0, which
     * Bitmap.createBitmap rejects with IllegalArgumentException.
     */
    private Bitmap spliceBitmaps(List<Bitmap> srcBitmapList) {
        logger.d("[spliceBitmap]");
        if (srcBitmapList == null) {
            return null;
        } else {
            //拼接图
            int width = 0;
            int height = 0;

            for (Bitmap srcBitmap : srcBitmapList) {
                width = Math.max(width, srcBitmap.getWidth());
                height += srcBitmap.getHeight();
            }

            Bitmap spliceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(spliceBitmap);

            int offsetY = 0;
            for (Bitmap srcBitmap : srcBitmapList) {
                canvas.drawBitmap(srcBitmap, 0, offsetY, null);
                offsetY += srcBitmap.getHeight();
            }
            logger.d("[spliceBitmap]bitmap width=" + spliceBitmap.getWidth() + ",height=" + spliceBitmap.getHeight());
            return spliceBitmap;
        }
    }

    final List<Bitmap> applyStickers() {
        List<Bitmap> targetBitmapList;
        // With no stickers the filtered list itself is returned, not copies.
        if (stickerEditViews == null || stickerEditViews.size() == 0 || filteredBitmaps == null) {
            targetBitmapList = filteredBitmaps;
        } else {
            //将bitmap list复制一份
            logger.d("[addSticker]filterdBitmapList siez=" + filteredBitmaps.size() + ",stickerEditViewList size=" + stickerEditViews.size());
            targetBitmapList = new ArrayList<>();
            // Each frame is copied, then every sticker that has a frame at the same index is
            // layered on; a sticker with fewer frames than the GIF is missing from the later
            // frames. An exception for one sticker is logged, and that frame keeps the layers it
            // already has.
            for (int bitmapIndex = 0; bitmapIndex < filteredBitmaps.size(); bitmapIndex++) {
                Bitmap tempBitmap = filteredBitmaps.get(bitmapIndex).copy(filteredBitmaps.get(bitmapIndex).getConfig(), true);
                for (StickerEditView stickerEditView : stickerEditViews) {
                    try {
                        List<Bitmap> bitmapList = stickerEditView.getStickerView().getBitmapList();

                        if (bitmapList != null && bitmapList.size() > bitmapIndex) {
                            // 对贴纸缩放 & 旋转
                            Bitmap scaledAndRotatedStickerBitmap = scaleAndRotateSticker(tempBitmap,
                                    bitmapList.get(bitmapIndex),
                                    stickerEditView);

                            int[] originalXY = DisplayUtil.getLocationOnScreen(stickerEditView);
                            if (scaledAndRotatedStickerBitmap == null || originalXY == null || originalXY.length != 2) {
                                continue;
                            }

                            // Makes the y coordinate relative to the bottom of topLayout instead
                            // of the screen top.
                            originalXY[1] -= topLayout.getHeight();

                            // Finds the sticker centre from its reported corner after rotation: r
                            // is half the diagonal and atan(halfWidth / halfHeight) is the
                            // diagonal's angle. Example: an unrotated 200x100 view gives r about
                            // 111.8, atan(2) about 63.4 degrees, so deltaX = 100 and deltaY = 50.
                            // Halves use integer division, so a width of 201 gives 100.
                            double halfWidth = (double) (stickerEditView.getWidth() / 2);
                            double halfHight = (double) (stickerEditView.getHeight() / 2);
                            double r = Math.sqrt(Math.pow(halfWidth, 2) + Math.pow(halfHight, 2));
                            double angle = Math.toRadians(stickerEditView.getRotation());
                            double deltaX = r * Math.sin(Math.atan(halfWidth / halfHight) - angle);
                            double deltaY = r * Math.cos(Math.atan(halfWidth / halfHight) - angle);

                            logger.d("[addSticker]location=" + originalXY[0] + "," + originalXY[1]);

                            // Removes gifView's horizontal inset, then scales from layout to
                            // bitmap pixels. Example: display 1080 with a 3:4 view 810 wide gives
                            // an inset of 135; a 480-wide frame in an 810-wide middleLayout scales
                            // by about 0.593.
                            Double newX = (originalXY[0] + deltaX - (DisplayUtil.getDisplayWidth() - gifView.getWidth()) / 2)
                                    * ((double) tempBitmap.getWidth() / middleLayout.getWidth());
                            Double newY = (originalXY[1] + deltaY)
                                    * ((double) tempBitmap.getHeight() / middleLayout.getHeight());

                            // The sticker is placed by its centre, so half its bitmap size is
                            // subtracted to get the top-left corner.
                            Bitmap layeredBitmap = BitmapUtils.layeredBitmap(tempBitmap,
                                    scaledAndRotatedStickerBitmap,
                                    (int) (newX - scaledAndRotatedStickerBitmap.getWidth() / 2),
                                    (int) (newY - scaledAndRotatedStickerBitmap.getHeight() / 2)
                            );

                            // The replaced frame is recycled only when layeredBitmap returned a
                            // different non-null bitmap, so the object still held as tempBitmap is
                            // never recycled.
                            Bitmap previousBitmap = tempBitmap;
                            tempBitmap = layeredBitmap;
                            if (layeredBitmap != null && layeredBitmap != previousBitmap) {
                                BitmapUtil.recycle(previousBitmap);
                            }
                        }
                    } catch (Exception e) {
                        logger.e("[addSticker]error", e);
                    }
                }
                targetBitmapList.add(tempBitmap);
            }
        }
        return targetBitmapList;
    }

    /**
     * Returns null when any input or middleLayout is null.
     */
    private Bitmap scaleAndRotateSticker(Bitmap frameBitmap, Bitmap stickerBitmap, StickerEditView stickerEditView) {
        Bitmap result = null;
        if (frameBitmap == null || stickerBitmap == null || stickerEditView == null || stickerEditView.getStickerView() == null
                || middleLayout == null) {
            return result;
        }

        GifBiuProView stickerView = stickerEditView.getStickerView();
        int parentWidth = middleLayout.getWidth();
        int parentHeight = middleLayout.getHeight();

        logger.d("[scaledAndRotatedStickerBitmap]height=" + stickerView.getHeight() + ",width=" + stickerView.getWidth());
        // The target size is the sticker view's on-screen size times the user's scale times the
        // frame-to-layout ratio. Example: frame 480, layout 1080, view 300, scale 1.5 give 480 /
        // 1080 * 300 * 1.5 = 200 px.
        int desWidth = Double.valueOf((Double.valueOf(frameBitmap.getWidth()) / parentWidth) * stickerView.getWidth() * stickerEditView.getBiuGifScaleX()).intValue();
        int desHeight = Double.valueOf((Double.valueOf(frameBitmap.getHeight()) / parentHeight) * stickerView.getHeight() * stickerEditView.getBiuGifScaleY()).intValue();

        logger.d("[scaledAndRotatedStickerBitmap]desWidth=" + desWidth + ",desHeight=" + desHeight);
        Bitmap resultTemp = Bitmap.createScaledBitmap(stickerBitmap, desWidth, desHeight, true);

        // The rotation matches the edit view's angle; the unrotated scaled copy is recycled right
        // after.
        result = BitmapUtils.rotate(resultTemp, stickerEditView.getRotation());

        if (resultTemp != null && !resultTemp.isRecycled()) {
            resultTemp.recycle();
        }
        return result;
    }

    private void selectTab(TextView selectedButton, FrameLayout selectedLayout) {
        // Every button is reset to its normal icon and gray text before the chosen one is
        // highlighted, so only one tab looks selected; panels follow the same reset-then-show
        // order.
        filterButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.camera_filter_nor), null, null);
        stickerButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.camera_sticker_nor), null, null);
        advancedButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.camera_advanced_nor), null, null);

        if (selectedButton == filterButton) {
            filterButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.camera_filter_sel), null, null);
        }

        if (selectedButton == stickerButton) {
            stickerButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.camera_sticker_sel), null, null);
        }
        if (selectedButton == advancedButton) {
            advancedButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.camera_advanced_sel), null, null);
        }

        filterButton.setTextColor(getResources().getColor(R.color.base_dark_gray));
        stickerButton.setTextColor(getResources().getColor(R.color.base_dark_gray));
        advancedButton.setTextColor(getResources().getColor(R.color.base_dark_gray));

        selectedButton.setTextColor(getResources().getColor(R.color.base_blue));

        filterLayout.setVisibility(View.GONE);
        stickerLayout.setVisibility(View.GONE);
        advanceLayout.setVisibility(View.GONE);

        selectedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 将图片旋转角度后显示
     */
    private void rotateBitmapList(final int rotateAngle, final List<Bitmap> srcBitmapList) {
        new AsyncTask<Void, Void, List<Bitmap>>() {
            // The angle is reduced modulo 360, so 450 becomes 90; 0 or a null list skips the work
            // and onPostExecute just shows the source list. nextButton stays disabled from
            // onPreExecute to onPostExecute.
            final int realRotateAngle = rotateAngle % 360;

            @Override
            protected void onPreExecute() {
                logger.d("[rotateBitmapList]start rotateBitmapList,rotateAngle=" + rotateAngle + ",srcBitmapList=" + (srcBitmapList == null ? "null" : srcBitmapList.size()));
                nextButton.setEnabled(false);
            }

            @Override
            protected List<Bitmap> doInBackground(Void... params) {
                if (realRotateAngle == 0 || srcBitmapList == null) {
                    return null;
                }
                List<Bitmap> resultBitmapList = new ArrayList<>();
                for (int i = 0; i < srcBitmapList.size(); i++) {
                    logger.d("[rotateBitmapList]rotate index=" + i);
                    Bitmap resultBitmap = BitmapUtils.rotate(srcBitmapList.get(i), realRotateAngle);
                    resultBitmapList.add(resultBitmap);
                }
                return resultBitmapList;
            }

            @Override
            protected void onPostExecute(List<Bitmap> bitmaps) {
                super.onPostExecute(bitmaps);
                if (bitmaps == null || gifView == null) {
                    showGifBitmaps(srcBitmapList);
                    logger.d("[rotateBitmapList]end rotateBitmapList,no rotate");
                    nextButton.setEnabled(true);
                    return;
                }
                //回收原始素材, 播放区的图也要回收掉
                gifView.stopPlay();
                logger.d("[rotateBitmapList]recycle gifBitmaps, count=" + srcBitmapList.size());
                for (Bitmap bitmap : srcBitmapList) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        BitmapUtil.recycle(bitmap);
                    }
                }

                // The contents are swapped inside the same list object, so the caller's list
                // (cachedBitmaps) now holds the rotated frames and the next press rotates those
                // again.
                srcBitmapList.clear();

                srcBitmapList.addAll(bitmaps);

                showGifBitmaps(srcBitmapList);

                nextButton.setEnabled(true);
            }
        }.execute();
    }

    /**
     * Thumbnail for filter previews: its longer side is a fifth of the display width, aspect ratio
     * kept. Example: display 1080 gives 216, so a 480x640 frame becomes 162x216. Every filter
     * preview is made from this one bitmap.
     */
    private void prepareFilterPreview() {
        int length = DisplayUtil.getDisplayWidth() / 5;
        // Square frames take the else branch and get length on both sides.
        int w = gifBitmaps.get(0).getWidth();
        int h = gifBitmaps.get(0).getHeight();
        int lengthw;
        int lengthh;
        if (w < h) {
            lengthw = w * length / h;
            lengthh = length;
        } else {
            lengthw = length;
            lengthh = h * length / w;
        }

        final Bitmap bitmap = Bitmap.createScaledBitmap(gifBitmaps.get(0), lengthw, lengthh, true);

        FilterUtil.checkFilter(new FilterUtil.FilterDelegate() {

            @Override
            public void onFilterInited() {
                List<Bitmap> thumbList = new ArrayList<>();
                //每个滤镜一张预览
                for (int i = 0; i < FilterUtil.getFilterNames().size(); i++) {
                    // Thumbnail i is made with filter index i, so its position matches the index
                    // later passed through currentFilter.
                    thumbList.add(FilterUtil.getInstance().filter(getActivity(), bitmap, i, -1));
                }
                // The first item (Normal, the filter a new screen starts with) is marked.
                filterLayout.setFilter(thumbList, FilterUtil.getFilterChineseNames());
            }
        });

    }

    private void initStickerData() {
        stickerLayout.initData();
    }

    /**
     * 将旋转步数回退成0, 并执行图像回到旋转之前的状态
     * 也就是对图像进行逆向旋转
     */
    private void rotateOppositeImagesThenExecute(final float rotateAngle, final BitmapListCallback callback) {
        // An angle of 0 does nothing, and the callback is never called.
        if (rotateAngle != 0.0F) {
            new AsyncTask<Void, Void, List<Bitmap>>() {
                @Override
                protected List<Bitmap> doInBackground(Void... params) {
                    // The rotated frames go into a new list; cachedBitmaps itself keeps its
                    // rotated state, and an empty or null cache gives an empty list.
                    List<Bitmap> list = new ArrayList<>();
                    if (cachedBitmaps != null) {
                        for (Bitmap bitmap : cachedBitmaps) {
                            list.add(BitmapUtils.rotate(bitmap, -rotateAngle));
                        }
                    }
                    return list;
                }

                @Override
                protected void onPostExecute(List<Bitmap> bitmaps) {
                    super.onPostExecute(bitmaps);
                    // The reset and callback run on the main thread after all frames are rotated;
                    // the log below runs first and still reports the steps being undone.
                    rotationSteps = 0;
                    callback.execute(bitmaps);
                }
            }.execute();
            CameraProcessFragment.logger.d("[rotateOppositeImagesThenExecute]rotate " + rotationSteps + "steps,total rotate=" + (rotationSteps * 90));
        }
    }

    private void refreshGifView() {
        showGifBitmaps(gifBitmaps);//原始图像显示;
    }

    private void showGifBitmaps(List<Bitmap> bitmaps) {
        if (bitmaps == null || gifView == null || middleLayout == null) {
            return;
        }

        // Whatever list is shown becomes filteredBitmaps, which is the list the export reads.
        CameraProcessFragment.filteredBitmaps = bitmaps;
        // An empty list only updates filteredBitmaps and leaves the view as it was.
        if (CameraProcessFragment.filteredBitmaps.size() > 0) {
            int w = CameraProcessFragment.filteredBitmaps.get(0).getWidth();
            int h = CameraProcessFragment.filteredBitmaps.get(0).getHeight();
            gifView.setRatio(w, h);

            gifView.setSize(CameraProcessFragment.filteredBitmaps.size());

            gifView.clearStatus();
            gifView.setSrcBitmaps(CameraProcessFragment.filteredBitmaps);

            // An unknown saved value makes valueOf throw, and the layout then stays at 1:1.
            CameraFragment.AspectRatio aspectRatio = CameraFragment.AspectRatio.AR_1_1;
            try {
                aspectRatio = CameraFragment.AspectRatio.valueOf(PreferenceUtils.getCameraAspectRatio());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                logger.d(e.getMessage());
            }

            // With display width 1080: 3:4 gives 810x1080 centred horizontally, 1:1 gives
            // 1080x1080, and 16:9 gives 1080x607 centred vertically. addRule with 0 clears a rule
            // set for a different ratio, and functionLayout's width follows the view.
            if (aspectRatio == CameraFragment.AspectRatio.AR_3_4) {
                UnlimitedSizeLayout.LayoutParams gifViewLp = (UnlimitedSizeLayout.LayoutParams) gifView.getLayoutParams();
                gifViewLp.y = 0;
                gifViewLp.x = 0;
                gifViewLp.width = (int) (DisplayUtil.getDisplayWidth() * 3.0f / 4.0f);
                gifViewLp.height = DisplayUtil.getDisplayWidth();
                gifView.setLayoutParams(gifViewLp);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) middleLayout.getLayoutParams();
                lp.width = gifViewLp.width;
                lp.height = gifViewLp.height;
                lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                middleLayout.setLayoutParams(lp);

                RelativeLayout.LayoutParams functionLp = (RelativeLayout.LayoutParams) functionLayout.getLayoutParams();
                functionLp.width = gifViewLp.width;
                functionLayout.setLayoutParams(functionLp);
            } else if (aspectRatio == CameraFragment.AspectRatio.AR_1_1) {
                UnlimitedSizeLayout.LayoutParams gifViewLp = (UnlimitedSizeLayout.LayoutParams) gifView.getLayoutParams();
                gifViewLp.y = 0;
                gifViewLp.x = 0;
                gifViewLp.width = DisplayUtil.getDisplayWidth();
                gifViewLp.height = DisplayUtil.getDisplayWidth();
                gifView.setLayoutParams(gifViewLp);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) middleLayout.getLayoutParams();
                lp.width = gifViewLp.width;
                lp.height = gifViewLp.height;
                lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                middleLayout.setLayoutParams(lp);

                RelativeLayout.LayoutParams functionLp = (RelativeLayout.LayoutParams) functionLayout.getLayoutParams();
                functionLp.width = gifViewLp.width;
                functionLayout.setLayoutParams(functionLp);
            } else if (aspectRatio == CameraFragment.AspectRatio.AR_16_9) {
                UnlimitedSizeLayout.LayoutParams gifViewLp = (UnlimitedSizeLayout.LayoutParams) gifView.getLayoutParams();
                gifViewLp.y = 0;
                gifViewLp.x = 0;

                gifViewLp.width = DisplayUtil.getDisplayWidth();
                gifViewLp.height = (int) (DisplayUtil.getDisplayWidth() * 9.0f / 16.0f);
                gifView.setLayoutParams(gifViewLp);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) middleLayout.getLayoutParams();
                lp.width = gifViewLp.width;
                lp.height = gifViewLp.height;
                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                middleLayout.setLayoutParams(lp);

                RelativeLayout.LayoutParams functionLp = (RelativeLayout.LayoutParams) functionLayout.getLayoutParams();
                functionLp.width = gifViewLp.width;
                functionLayout.setLayoutParams(functionLp);
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // The bundle is read only when the static list is missing or empty, so frames already in
        // memory win over saved ones.
        if (CameraProcessFragment.gifBitmaps == null || CameraProcessFragment.gifBitmaps.size() == 0) {
            if (savedInstanceState != null) {
                logger.d("[restoreInstanceState]savedInstanceState.getSerializable(gifBitmapList)");
                CameraProcessFragment.gifBitmaps = (List<Bitmap>) savedInstanceState.getSerializable("gifBitmapList");
            }
        }
    }

    private void registerMessageListener() {
        // Every tabbar sign push makes the sticker panel check for new stickers; the user id and
        // count are ignored.
        messageListener = new ImMessageSimpleListener(new PushMessageWatcher() {
            @Override
            public void onPushMessageRefresh(long userId, int unreadLetterCount) {
                refreshStickers();
            }

        });
        MessageWatcher.getInstance().addListener(messageListener);
    }

    final void refreshStickers() {
        logger.d("[checkNewSticker]");
        stickerLayout.checkNewSticker();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.d("[onSaveInstanceState]");
        if (outState != null) {
            // The key matches the one read in restoreState.
            outState.putSerializable("gifBitmapList", (ArrayList<Bitmap>) gifBitmaps);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The originals are shown first, then applyFilterPreview rebuilds the preview with
        // currentFilter, so a filter chosen before leaving is applied again.
        refreshGifView();
        // 应用选中的滤镜
        applyFilterPreview();
        // 刷新贴纸
        refreshStickers();

        initStickerData();

        // Re-enabled here as well as at the end of startGifCreation.
        nextButton.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from frame edit undoes the rotation; with rotationSteps at 0
        // nothing changes.
        if (requestCode == R.layout.activity_camera_frame_edit) {
            if (resultCode == Activity.RESULT_OK) {
                // 如果是从调整边框页面回退, 把之前的旋转转回去
                rotateOppositeImagesThenExecute(rotationSteps * 90, new BitmapListCallback() {
                    @Override
                    public void execute(List<Bitmap> bitmaps) {
                        //再通知界面重绘
                        showGifBitmaps(bitmaps);
                    }
                });
            }
        }
    }

    /**
     * Receives, on the main thread, the list built by rotateOppositeImagesThenExecute.
     */
    interface BitmapListCallback {
        void execute(List<Bitmap> bitmaps);
    }


    final void applyFilterPreview() {
        if (gifBitmaps != null && gifView != null) {
            FilterUtil.checkFilter(new FilterUtil.FilterDelegate() {
                @Override
                public void onFilterInited() {
                    List<Bitmap> listTemp = new ArrayList<>();
                    // Every original frame goes through the current filter; frames for which
                    // filter returns null are left out, so the preview can end up with fewer
                    // frames than gifBitmaps.
                    for (int i = 0; i < gifBitmaps.size(); i++) {
                        // Normal (position 0) gives the frame itself.
                        Bitmap temp = FilterUtil.getInstance().filter(getActivity(), gifBitmaps.get(i), currentFilter, -1);

                        if (temp != null) {
                            listTemp.add(temp);
                        }
                    }

                    showGifBitmaps(listTemp);
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reports the sign pushes (a new sticker is tabbar 1) with the badge count they carry; these
     * messages name no user, so userId is 0.
     */
    abstract static class PushMessageWatcher extends ImParserImpl {
        public abstract void onPushMessageRefresh(long userId, int unreadLetterCount);

        @Override
        public boolean onTabbarSign(TabbarSignMessage msg) {
            // A message without apns data reports a badge count of 0.
            onPushMessageRefresh(0, msg.getApns() != null ? msg.getApns().getBadges() : 0);
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback stops before any list is recycled.
        if (gifView != null) {
            if (gifView.isSuperLarge()) {
                gifView.recycleTemp();
            }
            gifView.stopPlay();
        }

        if (gifBitmaps != null) {
            for (Bitmap bitmap : gifBitmaps) {
                BitmapUtil.recycle(bitmap);
            }
            // Nulling the static list also makes a pending loadBitmaps runnable recycle its copies
            // instead of storing them.
            gifBitmaps = null;
        }

        if (filteredBitmaps != null) {
            logger.d("[onDestroy]recycle filterdBitmapList");
            for (Bitmap bitmap : filteredBitmaps) {
                BitmapUtil.recycle(bitmap);
            }
            filteredBitmaps = null;
        }
        if (cachedBitmaps != null) {
            for (int i = 0; i < cachedBitmaps.size(); i++) {
                BitmapUtil.recycle(cachedBitmaps.get(i));
            }
            cachedBitmaps = null;
        }
        if (resultBitmap != null) {
            BitmapUtil.recycle(resultBitmap);
        }
        if (messageListener != null) {
            MessageWatcher.getInstance().removeListener(messageListener);
        }
        System.gc();
    }
}
