/*
 * Shows one saved draft as an animated preview, looked up by the id passed in the DRAFT_ID extra.
 * loadDraft starts a background thread that fetches the draft record from the user database and
 * its image bytes from the draft cache, then sends LOAD or NOT_FOUND to a handler on the main
 * thread. LOAD sizes the preview view from the screen width and the draft's frame size and gives
 * it the bitmap; NOT_FOUND shows a toast and closes. The mDestroyed flag and the message purge in
 * onDestroy keep late results away from a destroyed screen.
 */
package im.kuaipai.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.belvinor.flying.image.util.BitmapUtils;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.model.TimelineDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.ViewUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class DraftPreviewActivity extends BaseActivity {

    /* Message */
    private static final int LOAD = 200;
    /**
     * Message codes sent either by the loader thread or by loadDraft.
     */
    private static final int NOT_FOUND = 404;

    private static final String DRAFT_ID = "DRAFT_ID";

    private TimelineDraft mDraft;
    private GifBiuProView mGifBiuProView;

    private Bitmap mSrcImg;
    private String timelineDraftId;
    /**
     * Created together with the activity on the main thread, so its messages are handled on the
     * main looper.
     */
    private DraftPreviewHandler mHandler = new DraftPreviewHandler();
    /**
     * Set in onDestroy and read by the handler, which then only recycles the bitmap.
     */
    private boolean mDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        initHeader(R.string.preview_title, R.drawable.titlebar_arrow_back_ion,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DraftPreviewActivity.this.finish();
                    }
                }, 0, null);
        mGifBiuProView = (GifBiuProView) findViewById(R.id.gif_biu_pro);

        loadDraft();
    }

    @Override
    protected void onResume() {
        super.onResume();
        im.kuaipai.commons.utils.AnalyseUtil.onPageStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        im.kuaipai.commons.utils.AnalyseUtil.onPageEnd(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGifBiuProView != null)
            mGifBiuProView.recycleTemp();
        mDestroyed = true;
        BitmapUtils.recycle(mSrcImg);
        // Drops queued LOAD or NOT_FOUND messages; a message the loader thread sends after this
        // point still arrives and finds mDestroyed set.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private Runnable mLoadRunnable = new Runnable() {
        @Override
        public void run() {
            mDraft = KuaipaiService.getInstance().getFlyingUserDB()
                    .findById(timelineDraftId, TimelineDraft.class);
            if (mDraft == null) {
                mHandler.sendEmptyMessage(NOT_FOUND);
            } else {
                byte[] data = null;
                // A NullPointerException or IOException from the lookup is swallowed and leaves
                // data null, which is reported as NOT_FOUND.
                try {
                    data = KuaipaiService.getDraftCache().lookup(mDraft.getBitMapKey());
                } catch (NullPointerException e) {
                } catch (IOException e) {
                }
                if (data != null) {
                    // The bitmap is decoded here, off the main thread, before LOAD is sent.
                    mSrcImg = BitmapUtils.bytes2Bitmap(data);
                    mHandler.sendEmptyMessage(LOAD);
                } else {
                    mHandler.sendEmptyMessage(NOT_FOUND);
                }
            }
        }
    };

    private void loadDraft() {
        timelineDraftId = getIntent().getStringExtra(DRAFT_ID);
        // A null or empty id skips the thread and goes straight to NOT_FOUND.
        if (!TextUtils.isEmpty(timelineDraftId)) {
            new Thread(mLoadRunnable).start();
        } else {
            mHandler.sendEmptyMessage(NOT_FOUND);
        }
    }

    private class DraftPreviewHandler extends Handler {

        WeakReference<DraftPreviewActivity> activityRef = new WeakReference<DraftPreviewActivity>(DraftPreviewActivity.this);

        @Override
        public void handleMessage(Message msg) {
            // A result that arrives after destruction recycles the bitmap the loader just decoded,
            // since onDestroy may have run before that bitmap existed.
            if (mDestroyed) {
                BitmapUtils.recycle(mSrcImg);
                return;
            }
            if (activityRef.get() != null) {
                switch (msg.what) {
                    case LOAD:
                        if (mDraft != null) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) activityRef
                                    .get().mGifBiuProView.getLayoutParams();
                            layoutParams.width = DisplayUtil.getDisplayWidth();
                            // The height comes from ViewUtil.getHeight, given the display width
                            // and the draft's frame width and height.
                            layoutParams.height = ViewUtil.getHeight(DisplayUtil.getDisplayWidth(), mDraft.getFrameWidth(),
                                    mDraft.getFrameHeight());
                            activityRef.get().mGifBiuProView.setLayoutParams(layoutParams);
                            activityRef.get().mGifBiuProView.setRatio(mDraft.getFrameWidth(),
                                    mDraft.getFrameHeight());
                            activityRef.get().mGifBiuProView.setSize(mDraft.getFrameCount());
                            activityRef.get().mGifBiuProView.setImageBitmap(mSrcImg);
                        }
                        break;
                    case NOT_FOUND:
                        ToastUtil.showToast(R.string.draft_not_exist);
                        finish();
                        break;
                }
            }
        }
    }

    /**
     * The id goes under DRAFT_ID, the same key loadDraft reads back.
     */
    public static void startPreviewActivity(Context context, String draftId) {
        Intent intent = new Intent();
        intent.putExtra(DRAFT_ID, draftId);
        intent.setClass(context, DraftPreviewActivity.class);
        context.startActivity(intent);
    }
}
