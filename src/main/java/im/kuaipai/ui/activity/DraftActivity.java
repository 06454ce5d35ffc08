/*
 * Lists saved timeline drafts in a three-column grid and lets the user publish them all or, when
 * none are left, jump to the camera. onCreate builds the views, starts a background thread that
 * reads every TimelineDraft from the user database, and registers for EventBus events. The thread
 * hands the list back through DraftHandler, which on the main thread fills the adapter and shows
 * either the grid or the empty state. Publish events then remove or flag drafts, and an adapter
 * observer switches to the empty state once removals leave no drafts.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.flying.image.util.BitmapUtils;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.model.TimelineDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.adapter.PublishDraftAdapter;
import im.kuaipai.ui.fragments.CameraFragment;
import im.kuaipai.ui.views.GridSpacingItemDecoration;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;
import im.kuaipai.util.RippleUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class DraftActivity extends BaseActivity {

    /**
     * Message code that the loader thread sends once mDataList has been filled.
     */
    private static final int LOAD_FINISH = 1024;

    private ImageView mBackBtn;
    private TextView mSendBtn;
    private View mForwardBtn;
    private SuperRecyclerView mRecycler;
    private GridLayoutManager mGridLayoutManager;
    private PublishDraftAdapter mAdapter;

    private DraftHandler mHandler;
    private List<TimelineDraft> mDataList;
    private Runnable mLoadRunnable;

    /**
     * Re-evaluates the layout whenever the adapter reports removed items, using the adapter's
     * current length rather than the count captured at load time.
     */
    private RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // An empty list hides the send button and grid and shows the camera shortcut.
            if (mAdapter.getListLength() == 0) {
                mSendBtn.setVisibility(View.GONE);
                mForwardBtn.setVisibility(View.VISIBLE);
                mRecycler.setVisibility(View.GONE);
            } else {
                // Replaces the lookup so the full-width cell follows the shorter list: with 4
                // drafts left, positions 0 to 3 take one column each and position 4 takes all
                // three.
                mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (position == mAdapter.getListLength()) {
                            return 3;
                        } else
                            return 1;
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft_layout);
        mHandler = new DraftHandler(this);
        initViews();
        loadDrafts();
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.back_button);
        mSendBtn = (TextView) findViewById(R.id.send_all_drafts);
        RippleUtil.setRippleBackground(mBackBtn);
        RippleUtil.setRippleBackground(mSendBtn);
        mForwardBtn = findViewById(R.id.forward_camera);
        mRecycler = (SuperRecyclerView) findViewById(R.id.data_list);
        mGridLayoutManager = new GridLayoutManager(this, 3);
        mRecycler.setLayoutManager(mGridLayoutManager);
        // The change-animation setting exists only on SimpleItemAnimator, so an animator of any
        // other type is left as it is.
        android.support.v7.widget.RecyclerView.ItemAnimator animator = mRecycler.getRecyclerView().getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        }
        mRecycler.getRecyclerView().setHasFixedSize(true);
        // 3dp of spacing, converted to pixels, for the same three columns the layout manager uses.
        mRecycler.addItemDecoration(new GridSpacingItemDecoration(3, im.kuaipai.commons.utils.DisplayUtil.dip2px(3f), false, false));
        mAdapter = new PublishDraftAdapter(this);
        mRecycler.setAdapter(mAdapter);
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The static CameraFragment.sInstance can be null, so it is checked before its
                // async task is cancelled.
                if (CameraFragment.sInstance != null) {
                    CameraFragment.sInstance.cancelAsyncTask();
                }
                finish();
            }
        });
        mForwardBtn.setOnClickListener(im.kuaipai.commons.utils.ClickUtil.onClickListenerWrap(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The camera opens and this screen closes, so leaving the camera does not return
                // here.
                startActivity(CameraActivity.class);
                finish();
            }
        }));

        // Runs off the main thread; it only reads the database and stores the result in mDataList,
        // leaving all view work to the handler.
        mLoadRunnable = new Runnable() {

            @Override
            public void run() {
                mDataList = KuaipaiService.getInstance().getFlyingUserDB().findAll(TimelineDraft.class);
                // The activity may already be destroyed and the handler cleared
                DraftHandler handler = mHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(LOAD_FINISH);
                }
            }
        };
        // Registered once the adapter exists; onDestroy unregisters it before clearing the
        // adapter.
        mAdapter.registerAdapterDataObserver(observer);
    }

    private void loadDrafts() {
        new Thread(mLoadRunnable).start();
    }

    /**
     * Static and holding the activity only weakly, so a pending message does not keep a destroyed
     * activity alive; created in onCreate, it handles messages on the main looper.
     */
    private static class DraftHandler extends Handler {

        WeakReference<DraftActivity> activityRef;

        public DraftHandler(DraftActivity activity) {
            activityRef = new WeakReference<DraftActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() != null) {
                final DraftActivity instance = activityRef.get();

                switch (msg.what) {
                    case LOAD_FINISH:
                        // An empty result shows only the camera shortcut, the same state the
                        // observer sets after the last removal.
                        if (instance.mDataList.size() == 0) {
                            instance.mSendBtn.setVisibility(View.GONE);
                            instance.mForwardBtn.setVisibility(View.VISIBLE);
                            instance.mRecycler.setVisibility(View.GONE);
                        } else {
                            final int count = instance.mDataList.size();
                            // With fewer than three drafts, which fit in a single grid row, the
                            // item animator is removed entirely.
                            if (count < 3) {
                                instance.mRecycler.getRecyclerView().setItemAnimator(null);
                            }
                            instance.mForwardBtn.setVisibility(View.GONE);
                            instance.mRecycler.setVisibility(View.VISIBLE);
                            // The cell at position count, one past the last draft, spans all three
                            // columns: with 5 drafts, positions 0 to 4 get span 1 and position 5
                            // gets span 3.
                            instance.mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                                @Override
                                public int getSpanSize(int position) {
                                    if (position == count) {
                                        return 3;
                                    } else
                                        return 1;
                                }
                            });
                        }
                        if (instance.mAdapter != null) {
                            instance.mAdapter.addList(instance.mDataList);
                        }
                        if (instance.mSendBtn != null) {
                            // The send listener is set only after loading, so a tap before the
                            // drafts arrive does nothing.
                            instance.mSendBtn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    instance.mAdapter.sendAllDrafts();
                                }
                            });
                        }
                        instance.mDataList.clear();
                        break;
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered first, so no publish event reaches an adapter that is about to be set to
        // null.
        EventBus.getDefault().unregister(this);
        if (mHandler != null) {
            mHandler.removeCallbacks(mLoadRunnable);
            mHandler = null;
            mLoadRunnable = null;
        }
        if (mDataList != null) {
            // Each draft's first-frame bitmap is recycled and its reference dropped, so the memory
            // is freed on exit.
            for (TimelineDraft d : mDataList) {
                BitmapUtils.recycle(d.getFirstFrame());
                d.setFirstFrame(null);
            }
        }
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(observer);
            mAdapter.clearList();
            mAdapter = null;
        }
        if(mSendBtn != null){
            mSendBtn.setOnClickListener(null);
        }
        System.gc();
    }

    /**
     * Called on the main thread for each PublishSuccess while the activity is registered.
     */
    public void onEventMainThread(TimelineEvent.PublishSuccess event) {
        if (mAdapter != null) {
            // At exactly three drafts, the removal leaves two, so the animator is dropped to match
            // the fewer-than-three rule used at load.
            if (mAdapter.getListLength() == 3) {
                mRecycler.getRecyclerView().setItemAnimator(null);
            }
            // Read before the removal: if only one draft remains, the removal empties the list and
            // the screen closes.
            boolean finishSelf = mAdapter.getListLength() == 1;
            mAdapter.removeDraft(event.draftId);
            if (finishSelf) {
                finish();
            }
        }
    }

    public void onEventMainThread(TimelineEvent.PublishFail event) {
        if (mAdapter != null) {
            // Only the adapter is told, by publish id; the layout is left as it is.
            mAdapter.publishFail(event.getPublishId()); 
        }
    }

}
