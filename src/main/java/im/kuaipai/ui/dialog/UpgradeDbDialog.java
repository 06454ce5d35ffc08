/*
 * Migrates saved drafts inside a dialog that swallows the back key. startWork reads every
 * RawGifDraft from the user database on an IO thread. It copies each draft's bitmap and thumbnail
 * blobs from the raw draft cache into files named by their keys, saves the row again, and reports
 * progress on the main thread. A six-second timer resets the message to generic processing text
 * until the stream ends. Then the confirm button appears; tapping it opens MainActivity, and
 * dismissing deletes the three old cache files on a background thread.
 */
package im.kuaipai.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.log.Logger;
import com.jakewharton.rxbinding.view.RxView;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.model.RawGifDraft;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UpgradeDbDialog extends BaseDialogFragment {

    private TextView confirmBtn;
    private TextView processMsg;
    private ProgressBar progressBar;
    private final Logger logger = Logger.getInstance(UpgradeDbDialog.class.getSimpleName());

    /**
     * Ticks every six seconds from startWork and overwrites the per-draft text with the generic
     * processing message. Both end handlers of the draft stream unsubscribe it, so a later tick
     * cannot replace the final text.
     */
    private final Subscriber<Long> timerSubscriber = new Subscriber<Long>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(Long aLong) {
            processMsg.setText(R.string.db_processing);
        }
    };

    /**
     * totalDraft is written by findDraftData on the IO thread when the query runs.
     * currentProcessPos counts every draft handled, including skipped null rows and a failure, so
     * the shown count can reach totalDraft.
     */
    private int totalDraft = 0;
    private int currentProcessPos = 0;

    /**
     * Synchronized because it is called from the IO-side filter and error handler as well as from
     * the main-thread onNext.
     */
    private synchronized int nextProcessPos() {
        return ++currentProcessPos;
    }

    @Override
    protected void initArgs() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_upgrade_db;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        startWork();
    }

    @Override
    protected void initView() {
        progressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);
        processMsg = (TextView) mRootView.findViewById(R.id.processing_msg);
        confirmBtn = (TextView) mRootView.findViewById(R.id.confirm_button);

    }

    @Override
    protected void bindListener() {
        // throttleFirst keeps only the first click in any 500 ms window, so a double tap starts
        // MainActivity once. The host must be a BaseActivity for the cast, and it is finished
        // after the dialog is dismissed.
        RxView.clicks(confirmBtn).compose(this.<Void>bindToLifecycle()).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                ((BaseActivity) getActivity()).startActivity(MainActivity.class);
                UpgradeDbDialog.this.dismiss();
                getActivity().finish();
            }
        });
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Returning true consumes the back key, so the dialog stays until the confirm button is
        // used; any other key returns false and is handled normally.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int code, KeyEvent event) {
                switch (code) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
                return false;
            }
        });
        return dialog;
    }

    private void startWork() {

        logger.e("start");
        // defer postpones the database query, and with it the setting of totalDraft, until
        // subscription, which subscribeOn moves onto the IO scheduler.
        Observable.defer(new Func0<Observable<RawGifDraft>>() {
            @Override
            public Observable<RawGifDraft> call() {
                return Observable.from(findDraftData());
            }
        }).filter(new Func1<RawGifDraft, Boolean>() {
            @Override
            public Boolean call(RawGifDraft rawGifDraft) {
                // A null row is dropped but still counted: with five rows of which one is null,
                // the counter ends at 5 after the four real drafts, matching totalDraft.
                if (rawGifDraft == null)
                    nextProcessPos();
                return rawGifDraft != null;
            }
        }).compose(this.<RawGifDraft>bindToLifecycle()).subscribeOn(Schedulers.io()).onErrorReturn(new Func1<Throwable, RawGifDraft>() {
            @Override
            public RawGifDraft call(Throwable throwable) {
                nextProcessPos();
                return null;
            }
        }).filter(new Func1<RawGifDraft, Boolean>() {
            @Override
            public Boolean call(RawGifDraft draft) {
                return draft != null;
            }
        }).observeOn(Schedulers.io()).doOnNext(new Action1<RawGifDraft>() {
            @Override
            public void call(RawGifDraft draft) {
                processDraft(draft);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<RawGifDraft>() {
            @Override
            public void onCompleted() {
                logger.e("complete");
                progressBar.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.VISIBLE);
                processMsg.setText(R.string.db_process_complete);
                timerSubscriber.unsubscribe();
                // Only a completed stream records the upgrade in preferences; onError shows the
                // confirm button but records nothing.
                PreferenceUtils.setUpgradeDatabase();
            }

            @Override
            public void onError(Throwable e) {
                logger.e("what ???" + e.toString());
                progressBar.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.VISIBLE);
                timerSubscriber.unsubscribe();
            }

            @Override
            public void onNext(RawGifDraft draft) {
                // The maximum is set on every item because totalDraft is only known after the
                // deferred query has run.
                progressBar.setMax(totalDraft);
                int pos = nextProcessPos();
                progressBar.setProgress(pos);
                processMsg.setText(getString(R.string.db_processing_tips, pos, totalDraft));
            }
        });

        Observable.interval(6000, TimeUnit.MILLISECONDS).compose(this.<Long>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribe(timerSubscriber);

    }


    /**
     * Removes the index file and both data files of the old raw draft cache, skipping any that do
     * not exist.
     */
    private void deleteOldDb() {
        File db = KuaipaiService.getCameraCacheDir(getContext(), "raw_draft_cache.idx");
        if (db.exists()) {
            db.delete();
        }
        db = KuaipaiService.getCameraCacheDir(getContext(), "raw_draft_cache.0");
        if (db.exists()) {
            db.delete();
        }
        db = KuaipaiService.getCameraCacheDir(getContext(), "raw_draft_cache.1");
        if (db.exists()) {
            db.delete();
        }
    }

    private List<RawGifDraft> findDraftData() {
        List<RawGifDraft> draftList = KuaipaiService.getInstance().getFlyingUserDB().findAll(RawGifDraft.class);
        totalDraft = draftList.size();
        return draftList;
    }

    private void processDraft(@NonNull RawGifDraft draft) {
        // The bitmap key is a JSON array of long cache keys, and each non-empty blob is written to
        // a file named by the key's decimal string, e.g. key 42 becomes "42". A failing key is
        // logged and skipped, so the other blobs are still copied and the row below is saved
        // regardless.
        List<Long> keyList = JSON.parseArray(draft.getBitmapKey(), Long.class);
        for (int i = 0; keyList != null && i < keyList.size(); i++) {
            try {
                byte[] data = KuaipaiService.getRawDraftCache().lookup(keyList.get(i).longValue());
                if (data != null && data.length != 0) {
                    FileUtil.saveFile2DbCache(data, String.valueOf(keyList.get(i)));
                }
            } catch (Exception e) {
                logger.e("read cache error ", e);
            }
        }

        try {
            byte[] thumbData = KuaipaiService.getRawDraftCache().lookup(draft.getThumbnailKey());
            if (thumbData != null && thumbData.length > 0) {
                FileUtil.saveFile2DbCache(thumbData, String.valueOf(draft.getThumbnailKey()));
            }
        } catch (Exception e) {
            logger.e("read thumbnail error ", e);
        }
        KuaipaiService.getInstance().getFlyingUserDB().saveOrUpdate(draft);

    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public void dismiss() {

        // The deletion runs on a new thread so the file work stays off the main thread while the
        // dialog closes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteOldDb();
            }
        }).start();
        super.dismiss();
    }
}
