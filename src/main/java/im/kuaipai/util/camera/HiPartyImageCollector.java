package im.kuaipai.util.camera;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import im.kuaipai.ui.fragments.PartyTimelineEditFragment;

public class HiPartyImageCollector extends ImageCollector {

	private boolean mIsEnhanceEnabled = false;

	public HiPartyImageCollector() {

		// Frames from this collector are not brightened.
		mIsBrighten = false;
	}

	@Override
	protected void process() {

		// Only the latest processing pass is kept running.
		if (mProcessTask != null) {
			mProcessTask.cancel(true);
		}

		taskIndex++;

		mProcessTask = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				if ((mRawDataList != null) && (mRawDataList.size() > 0)) {
					final int keyFrameStep = 3;
					PartyTimelineEditFragment.resetGifFrameList();

					for (int i = 0; i < mRawDataList.size()
							&& i < mBufferIndex && !isCancelled(); i++) {
						// Every third frame is kept: index 0, 3, 6, and so on, bounded by both the
						// list size and mBufferIndex. With mBufferIndex 10 that gives 4 frames. A
						// cancelled pass stops here, so it adds nothing to the next pass's list.
						if (i % keyFrameStep == 0) {
							Bitmap bitmap = byteToBitmap(mRawDataList.get(i));
							bitmap = bitmapHandler(bitmap);
							PartyTimelineEditFragment.mBitmapList.add(bitmap);
							if (i == 0) {
								isFirstFrameComplete = true;
								firstFrameComplete();
							}
							bitmap.getWidth();
							bitmap.getHeight();

						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Runs on the main thread, and only if the task was not cancelled.
				isCPFCollected = true;
				postCPFCollet();
			}

		};
		mProcessTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	public void ennableEnhance(boolean ennable) {
		mIsEnhanceEnabled = ennable;

	}
}
