/*
 * Shows one queued publish draft as a row with a thumbnail, a progress line and retry/close
 * buttons, and sends the user's taps to the shared HPTimelinePublishManager. setDraft looks the
 * draft up in the manager by id and registers a cancel listener under that id. It then decodes the
 * draft's cached thumbnail on a background thread. The display status (paused, publishing,
 * success) sets colours and button visibility and is kept in mStatus, which decides what the close
 * button does: a paused row posts a DraftRemoved event, and a running or finished one is paused
 * through the manager.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.model.HPTimelineDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.task.HPTimelinePublishManager;
import im.kuaipai.ui.task.HPTimelinePublishTask;

public class PartyTimelinePublishItem extends RelativeLayout {
    private final Logger logger = Logger.getInstance(PartyTimelinePublishItem.class
            .getSimpleName());

    private String mDraftId;

    private ImageView mThumbnail;
    private ImageView mRetry;
    private ImageView mClose;
    private TextView mInfo;

    private RelativeLayout mItemRoot;

    private static final int STATUS_PAUSED = 0;
    private static final int STATUS_PUBLISHING = 1;
    private static final int STATUS_SUCCESS = 2;

    /**
     * Starts at -1, which matches no status, so the close button does nothing until setDisplay has
     * been called once.
     */
    private int mStatus = -1;

    public PartyTimelinePublishItem(Context context) {
        this(context, null);
    }

    public PartyTimelinePublishItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PartyTimelinePublishItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        initEvent();
    }

    protected void initView() {
        inflate(getContext(), R.layout.item_hiparty_timeline_publish, this);
        mThumbnail = (ImageView) findViewById(R.id.thumbnail);
        mRetry = (ImageView) findViewById(R.id.retry_btn);
        mClose = (ImageView) findViewById(R.id.close_btn);
        mInfo = (TextView) findViewById(R.id.info);
        mItemRoot = (RelativeLayout) findViewById(R.id.item_root);
    }

    protected void initEvent() {
        mRetry.setOnClickListener(ClickUtil.onClickListenerWrap(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row switches to publishing before the manager is told, so the user sees the
                // change at once; the task status is set before start() is called.
                setDisplay(STATUS_PUBLISHING);
                mStatus = STATUS_PUBLISHING;
                HPTimelinePublishManager.getInstance().setTaskStatus(mDraftId, 1);
                HPTimelinePublishManager.getInstance().start();
            }
        }));
        mClose.setOnClickListener(ClickUtil.onClickListenerWrap(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status 0 posts a removal event carrying this draft id for subscribers to handle.
                // Status 1 or 2 turns the row back to paused and pauses the draft in the manager.
                // Any other value, such as the initial -1, does nothing.
                switch (mStatus) {
                    case STATUS_PAUSED: {
                        EventBus.getDefault().post(new HiPartyEvent.DraftRemoved(mDraftId));
                    }
                        break;
                    case STATUS_PUBLISHING:
                    case STATUS_SUCCESS:
                        setDisplay(STATUS_PAUSED);
                        HPTimelinePublishManager.getInstance().pauseDraft(mDraftId);
                        break;
                }
            }
        }));
    }

    /**
     * Also writes mStatus, so callers only need this call. Publishing and success look the same,
     * and the close handler treats them the same.
     */
    public void setDisplay(int status) {
        switch (status) {
            case STATUS_PAUSED: {
                mStatus = STATUS_PAUSED;
                mItemRoot.setBackgroundResource(R.color.base_notice_red);
                mRetry.setVisibility(View.VISIBLE);
                mClose.setImageResource(R.drawable.release_close);
                mInfo.setVisibility(View.INVISIBLE);
                break;
            }
            case STATUS_PUBLISHING:
                mStatus = STATUS_PUBLISHING;
                mItemRoot.setBackgroundResource(R.color.base_cyan);
                mRetry.setVisibility(View.INVISIBLE);
                mClose.setImageResource(R.drawable.release_close_black);
                mInfo.setVisibility(View.VISIBLE);
                break;
            case STATUS_SUCCESS:
                mStatus = STATUS_SUCCESS;
                mItemRoot.setBackgroundResource(R.color.base_cyan);
                mRetry.setVisibility(View.INVISIBLE);
                mClose.setImageResource(R.drawable.release_close_black);
                mInfo.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * Clamps the value. For example, -5 becomes 0 and 150 becomes 99, while exactly 100 is shown
     * unchanged.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 99;
        }
        mInfo.setText(getResources().getString(R.string.hiparty_timeline_publish_progress,
                progress));
    }

    /**
     * @param draftId
     * @param onCancelledListener
     * @attention must in main thread
     */
    public void setDraft(final String draftId, final HPTimelinePublishTask.OnCancelledListener onCancelledListener) {
        // An unknown id returns early, leaving the previous draft id, listener and thumbnail in
        // place.
        HPTimelineDraft editedDraft = HPTimelinePublishManager.getInstance().getDraft(draftId);
        if(editedDraft==null){
            return;
        }
        // Must be assigned before setOnCancelledListener, which registers the listener under
        // mDraftId.
        mDraftId = draftId;
        this.setOnCancelledListener(onCancelledListener);

        final HPTimelineDraft draft = editedDraft;
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bmp = null;
                // Any exception from the cache lookup or the decode leaves bmp null, and the
                // thumbnail is then hidden.
                try {
                    byte[] imageBytes = KuaipaiService.getHiPartyCache().lookup(
                            draft.getThumbnailKey());
                    bmp = BitmapTool.bytes2Bitmap(imageBytes);
                } catch (Exception e) {
                }
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                // The row may have been given another draft while decoding ran; comparing the
                // captured id with the current one drops stale bitmaps. TextUtils.equals also
                // handles a null id.
                if (!TextUtils.equals(draftId, mDraftId)) {
                    return;
                }
                if (bmp != null) {
                    mThumbnail.setVisibility(View.VISIBLE);
                    mThumbnail.setImageBitmap(bmp);
                } else {
                    mThumbnail.setVisibility(View.GONE);
                }
            }
        };
        // Uses the thread-pool executor so several rows can decode at once instead of queueing on
        // AsyncTask's serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The default listener only turns the row to paused when the task reports cancellation.
     */
    public void setDraft(final String draftId) {
        HPTimelinePublishTask.OnCancelledListener listener = new HPTimelinePublishTask.OnCancelledListener() {
            @Override
            public void onCancelled() {
                setDisplay(STATUS_PAUSED);
            }
        };
        this.setDraft(draftId, listener);
    }

    public String getDraftId() {
        return mDraftId;
    }

    /**
     * Keyed by the current mDraftId, so a call made before any successful setDraft registers under
     * a null id.
     */
    public void setOnCancelledListener(HPTimelinePublishTask.OnCancelledListener onCancelledListener) {
        HPTimelinePublishManager.getInstance().setOnCancelListener(mDraftId, onCancelledListener);
    }

    /**
     * The same space becomes the thumbnail's left margin and the close button's right margin. The
     * casts need both views to sit in a RelativeLayout.
     */
    public void setHorizontalMargin(int space) {
        LayoutParams param = (LayoutParams) mThumbnail.getLayoutParams();
        param.setMargins(space, 0, 0, 0);
        mThumbnail.setLayoutParams(param);
        LayoutParams param2 = (LayoutParams) mClose.getLayoutParams();
        param2.setMargins(0, 0, space, 0);
        mClose.setLayoutParams(param2);

    }
}
