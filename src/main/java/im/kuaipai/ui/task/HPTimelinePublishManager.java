package im.kuaipai.ui.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.belvinor.flying.log.Logger;

import im.kuaipai.model.HPTimelineDraft;
import im.kuaipai.service.KuaipaiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queue of the pictures being published to one party, newest first. The drafts are kept in the
 * user DB until they are published or removed; one HPTimelinePublishTask runs at a time.
 * Task status per draft: 0 idle or failed, 1 waiting or publishing, 3 uploaded, -1 unknown draft.
 */
public class HPTimelinePublishManager {

    private static final Logger logger = Logger.getInstance(HPTimelinePublishManager.class.getSimpleName());

    private static HPTimelinePublishManager sInstance;

    private String mPartyId;
    private final List<HPTimelineDraft> mDraftList = new ArrayList<>();
    private final Map<String, Integer> mStatusMap = new HashMap<>();
    private final Map<String, HPTimelinePublishTask.OnCancelledListener> mListenerMap = new HashMap<>();
    private HPTimelinePublishTask mCurrentTask;

    public static synchronized HPTimelinePublishManager getInstance() {
        if (sInstance == null) {
            sInstance = new HPTimelinePublishManager();
        }
        return sInstance;
    }

    /**
     * Loads the unpublished drafts of the party; a second call for the same party keeps the queue.
     */
    public synchronized void init(String partyId) {
        if (TextUtils.isEmpty(partyId) || partyId.equals(mPartyId)) {
            return;
        }
        if (mCurrentTask != null) {
            mCurrentTask.cancel(false);
            mCurrentTask = null;
        }
        mPartyId = partyId;
        mDraftList.clear();
        mStatusMap.clear();
        mListenerMap.clear();
        for (HPTimelineDraft draft : KuaipaiService.getInstance().getFlyingUserDB()
                .findAll(HPTimelineDraft.class, HPTimelineDraft.C_ID + " DESC")) {
            if (partyId.equals(draft.getPartyId()) && !draft.getIsPublishSuccess()) {
                mDraftList.add(draft);
                mStatusMap.put(draft.getId(), 0);
            }
        }
        logger.d("init:" + partyId + " drafts:" + mDraftList.size());
    }

    public synchronized List<HPTimelineDraft> getDraftList() {
        return new ArrayList<>(mDraftList);
    }

    /**
     * Queues the draft at the front and stores it; start() then runs it when no other is running.
     */
    public synchronized void addDraft(HPTimelineDraft draft) {
        if (draft == null) {
            return;
        }
        if (!TextUtils.isEmpty(draft.getPartyId()) && !draft.getPartyId().equals(mPartyId)) {
            init(draft.getPartyId());
        }
        removeFromList(draft.getId());
        mDraftList.add(0, draft);
        mStatusMap.put(draft.getId(), 1);
        KuaipaiService.getInstance().getFlyingUserDB().saveOrUpdate(draft);
    }

    public synchronized void start() {
        startNextTask();
    }

    /**
     * Runs the oldest draft waiting with status 1, unless the running task's draft still has
     * status 1. The serial executor keeps a cancelled task that is still finishing ahead of the
     * next one.
     */
    public synchronized void startNextTask() {
        if (mCurrentTask != null && mCurrentTask.getStatus() != AsyncTask.Status.FINISHED
                && !mCurrentTask.isCancelled() && getTaskStatus(mCurrentTask.getDraft().getId()) == 1) {
            return;
        }
        mCurrentTask = null;
        for (int i = mDraftList.size() - 1; i >= 0; i--) {
            HPTimelineDraft draft = mDraftList.get(i);
            if (getTaskStatus(draft.getId()) == 1 && !draft.getIsPublishSuccess()) {
                mCurrentTask = new HPTimelinePublishTask(draft);
                mCurrentTask.setOnCancelledListener(mListenerMap.get(draft.getId()));
                mCurrentTask.execute();
                logger.d("startNextTask:" + draft.getId());
                return;
            }
        }
    }

    public synchronized HPTimelineDraft getDraft(String draftId) {
        int index = indexOf(draftId);
        return index >= 0 ? mDraftList.get(index) : null;
    }

    /**
     * Stores a listed draft; a removed one is not stored again.
     */
    public synchronized void updateDraft(HPTimelineDraft draft) {
        int index = indexOf(draft.getId());
        if (index >= 0) {
            mDraftList.set(index, draft);
            KuaipaiService.getInstance().getFlyingUserDB().saveOrUpdate(draft);
        }
    }

    public synchronized int getTaskStatus(String draftId) {
        Integer status = draftId != null ? mStatusMap.get(draftId) : null;
        return status != null ? status : -1;
    }

    public synchronized void setTaskStatus(String draftId, int status) {
        if (draftId != null) {
            mStatusMap.put(draftId, status);
        }
    }

    /**
     * Stops the draft's task and leaves the draft idle; the queue moves on to the next one.
     */
    public synchronized void pauseDraft(String draftId) {
        setTaskStatus(draftId, 0);
        if (isCurrent(draftId)) {
            mCurrentTask.cancel(false);
            startNextTask();
        }
    }

    public synchronized void removeDraft(String draftId) {
        if (isCurrent(draftId)) {
            mCurrentTask.cancel(false);
            mCurrentTask = null;
        }
        removeFromList(draftId);
        mStatusMap.remove(draftId);
        mListenerMap.remove(draftId);
        KuaipaiService.getInstance().getFlyingUserDB().deleteById(HPTimelineDraft.class, draftId);
    }

    /**
     * The draft stays listed, marked published, until removeDraft; the stored copy is dropped.
     */
    public synchronized void markDraftSuccess(String draftId, String mediaUrl) {
        HPTimelineDraft draft = getDraft(draftId);
        if (draft != null) {
            draft.setMediaURL(mediaUrl);
            draft.setIsUploadSuccess(true);
            draft.setIsPublishSuccess(true);
        }
        if (draftId != null) {
            KuaipaiService.getInstance().getFlyingUserDB().deleteById(HPTimelineDraft.class, draftId);
        }
    }

    public synchronized void setOnCancelListener(String draftId, HPTimelinePublishTask.OnCancelledListener listener) {
        if (draftId == null) {
            return;
        }
        mListenerMap.put(draftId, listener);
        if (isCurrent(draftId)) {
            mCurrentTask.setOnCancelledListener(listener);
        }
    }

    private boolean isCurrent(String draftId) {
        return mCurrentTask != null && mCurrentTask.getDraft() != null && draftId != null
                && draftId.equals(mCurrentTask.getDraft().getId());
    }

    private int indexOf(String draftId) {
        if (draftId != null) {
            for (int i = 0; i < mDraftList.size(); i++) {
                if (draftId.equals(mDraftList.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void removeFromList(String draftId) {
        int index = indexOf(draftId);
        if (index >= 0) {
            mDraftList.remove(index);
        }
    }
}
