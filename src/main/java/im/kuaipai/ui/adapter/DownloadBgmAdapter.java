/*
 * Lists downloadable background music tracks, each row showing a name and a progress bar that also
 * acts as the download button. On every bind a background task looks the track id up in the local
 * user database and sets the bar to one state when a record exists and another when it doesn't.
 * Tapping the bar hands the track and the adapter's classify value to DownloadManager. The
 * listener and the task hold the bar only through weak references, so neither keeps a view alive
 * after it is gone.
 */
package im.kuaipai.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.party.Music;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.manager.DownloadManager;
import im.kuaipai.model.BiuMusic;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.views.DownloadProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadBgmAdapter extends RecyclerView.Adapter<DownloadBgmAdapter.DownloadHolder> {

    private static final Logger logger = Logger.getInstance(DownloadBgmAdapter.class.getSimpleName());
    private List<Music> dataList = new ArrayList<>();
    private Context mContext;
    private final String classify;

    public DownloadBgmAdapter(Context mContext, String classify) {
        this.mContext = mContext;
        this.classify = classify;
    }

    /**
     * New rows start at the old size, so adding 4 tracks to 6 notifies positions 6 to 9.
     */
    public void addDataList(List<Music> dataList) {
        int size = this.dataList.size();
        this.dataList.addAll(dataList);
        notifyItemRangeInserted(size, dataList.size());
    }

    /**
     * Unlike addDataList, this redraws the whole list instead of a range.
     */
    public void clearList() {
        this.dataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public DownloadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.item_download_bgm, parent, false);
        return new DownloadHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DownloadHolder holder, int position) {
        Music music = dataList.get(position);
        bindData(holder, music);
    }

    /**
     * Each bind sets the bar's bind id to this track, replaces its click listener, then starts a
     * fresh status lookup, so a recycled holder gets a new listener and a new lookup every time it
     * is reused.
     */
    private void bindData(DownloadHolder holder, Music data) {
        Music music = data;
        holder.title.setText(music.getName());
        holder.progressBar.setBindId(music.getMusicId());
        holder.progressBar.setOnClickListener(ClickUtil.onClickListenerWrap(new DownloadClickListener(music, holder.progressBar, classify)));
        new LoadStatusAsyncTask(music.getMusicId(), holder.progressBar).execute();
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    static class DownloadHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private DownloadProgressBar progressBar;

        public DownloadHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.bgm_title);
            progressBar = (DownloadProgressBar) itemView.findViewById(R.id.bgm_download);
        }
    }

    /**
     * Keeps only a weak reference to the bar so it can be reset on failure; the music and classify
     * values are held strongly for the life of the listener.
     */
    private static class DownloadClickListener implements View.OnClickListener {
        private Music music;
        private WeakReference<DownloadProgressBar> weakReference;
        private String classify;

        public DownloadClickListener(Music music, DownloadProgressBar progressBar, String classify) {
            this.music = music;
            this.classify = classify;
            weakReference = new WeakReference<>(progressBar);
        }

        @Override
        public void onClick(final View v) {
            try {
                // Any exception from starting the download is caught and logged, and the bar is
                // reset, so the click always returns normally.
                DownloadManager.getInstance().downloadBgm(music, classify, null);

            } catch (Exception e) {
                logger.e("[downloadBgm]" + music.getMusicId(), e);
                DownloadProgressBar progressBar = weakReference.get();
                if (progressBar != null) {
                    progressBar.setProgress(-1);
                    progressBar.setClickable(true);
                }
            }
        }
    }

    private static class LoadStatusAsyncTask extends AsyncTask<Void, Void, BiuMusic> {
        private String id;
        private WeakReference<DownloadProgressBar> progressBarWeakReference;

        public LoadStatusAsyncTask(String id, DownloadProgressBar progressBar) {
            this.id = id;
            this.progressBarWeakReference = new WeakReference<>(progressBar);
        }

        @Override
        protected void onPostExecute(BiuMusic biuMusic) {
            if (progressBarWeakReference.get() != null) {
                progressBarWeakReference.get().setProgress(biuMusic == null ? -1 : 101);
                progressBarWeakReference.get().setClickable(biuMusic == null);
            }
        }

        @Override
        protected BiuMusic doInBackground(Void... voids) {
            return KuaipaiService.getInstance().getFlyingUserDB().findById(id, BiuMusic.class);
        }
    }
}
