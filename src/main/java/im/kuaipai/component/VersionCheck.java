/*
 * Checks whether a newer app version is published and, when one is, offers to download and install
 * it. checkAndDownload fetches the system config on an IO thread, drops null configs, and on the
 * main thread passes its version info to mCheckCallback; that callback compares it with the
 * installed version and shows the update dialog only when a user account is present. Confirming
 * the dialog starts a download in an AsyncTask, stores its ID in mApkDownloadID and registers a
 * DOWNLOAD_COMPLETE receiver that finds the local file and starts installation on the UI thread.
 * The static isShowing and mDialogOwner are shared by every instance to stop a second dialog
 * opening, and destroy unregisters the receiver and cancels the task when the activity goes away.
 */
package im.kuaipai.component;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.belvinor.flying.log.Logger;
import com.belvinor.flying.top.android.TopCallback;
import com.belvinor.live.top.dto.app.ConfigInfo;
import com.belvinor.live.top.dto.app.VersionInfo;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.commons.utils.IntentUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.commons.utils.VersionUtil;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;

import java.io.File;
import java.lang.ref.WeakReference;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 版本更新检测
 * 
 */
public class VersionCheck {

	private final static Logger logger = Logger.getInstance(VersionCheck.class.getSimpleName());

	private static long mLastCheckTime = -1;

	/**
	 * Weak reference so this helper does not keep the activity alive; most methods return early
	 * when it has been cleared.
	 */
	private final WeakReference<BaseActivity> mActivity;

	/**
	 * Assigned only after registerReceiver has run, so destroy unregisters the receiver only when
	 * it was actually registered.
	 */
	private BroadcastReceiver mDownloadCompleteReceiver;

	private AsyncTask<Void, Void, Long> downLoadAsyncTask;

	/**
	 * DownloadManager ID of the download this instance started; -1 means none, and the receiver
	 * ignores completions with any other ID.
	 */
	private long mApkDownloadID = -1;

	/**
	 * Static, so it is shared by all instances; cleared when the dialog is dismissed, or by
	 * destroy from the activity that owns the dialog.
	 */
	private static boolean isShowing;

	/**
	 * Activity whose instance opened the current dialog; destroy compares it with its own activity
	 * before resetting isShowing.
	 */
	private static WeakReference<BaseActivity> mDialogOwner;

	private BroadcastReceiver tmpDownloadCompleteReceiver;

	public VersionCheck(BaseActivity activity) {
		mActivity = new WeakReference<BaseActivity>(activity);
		tmpDownloadCompleteReceiver = new BroadcastReceiver() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra defaults to -1 when absent, so broadcasts without an ID, or for other
				// downloads, are ignored.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				logger.e("onReceive: complete receive: " + id);
				if (id != -1 && id == mApkDownloadID) {
					final DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(id);
					// The cursor query runs on a new thread rather than on the main thread, where
					// broadcasts are delivered.
					new Thread() {
						@Override
						public void run() {
							DownloadManager dm = (DownloadManager) mActivity.get().getSystemService(Context.DOWNLOAD_SERVICE);
							Cursor c = dm.query(query);
							try {
								if (c.moveToFirst()) {
									String uri;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
										uri = c.getString(columnIndex);
										if (uri != null) {
											uri = Uri.fromFile(new File(uri)).toString();
										}
									} else {
										int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
										uri = c.getString(columnIndex);
									}
									logger.e("onReceive: download uri: " + uri);
									final String newUri = uri;
									// The install is started back on the UI thread.
									mActivity.get().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											IntentUtil.startInstallApp(newUri);
										}
									});
								}
							} catch (Exception e) {
								logger.e("[onReceive] download error", e);
							} finally {
								if (c != null)
									c.close();
							}
						}
					}.start();

				}
			}
		};
		mCheckCallback = new TopCallback<VersionInfo>() {

			@Override
			public void onFailed(int errorCode, String msg) {
				logger.e("[mCheckCallback]check version onFailed:  code: " + errorCode + " msg: " + msg);

			}

			@Override
			public void onSuccess(VersionInfo info) {
				if (info == null) {
					logger.e("[mCheckCallback]check version onSuccess: empty");
				} else {
					logger.e("[mCheckCallback]check version onSuccess: version: " + info.getCurVersion());
					String oldVer = VersionUtil.getAppVersion(ContextUtil.getAppContext());
					// A negative result means the installed version is older than the published
					// one; only then is the user prompted.
					if (VersionUtil.compareVersion(oldVer, info.getCurVersion()) < 0) {
						if (KuaipaiService.getInstance().getAccount() != null) {
							showDownloadDialog(info);
						}
					}
				}
			}
		};
	}

	private TopCallback<VersionInfo> mCheckCallback;

	/*
	 * 检查更新搜索
	 */
	public void checkAndDownload() {
		if (mActivity == null || mActivity.get() == null)
			return;
		// The filter drops null configs, so the callback never dereferences a null config; errors
		// reach the empty handler, so a failed check shows nothing.
		AppDataLayer.getInstance().getAppManager().sysConfigInfoRequest().subscribeOn(Schedulers.io()).filter(new Func1<ConfigInfo, Boolean>() {

			@Override
			public Boolean call(ConfigInfo configInfo) {
				return configInfo != null;
			}
		}).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ConfigInfo>() {
			@Override
			public void call(ConfigInfo configInfo) {
				VersionCheck.this.mCheckCallback.onSuccess(configInfo.getVersion());
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
			}
		});
	}

	public void destroy() {
		// Runs before the null check below; if both references have been cleared they compare
		// equal, so the flag is reset then as well.
		if (mDialogOwner != null && mDialogOwner.get() == mActivity.get()) {
			isShowing = false;
			mDialogOwner = null;
		}
		if (mActivity == null || mActivity.get() == null)
			return;
		try {
			if (mDownloadCompleteReceiver != null) {
				mActivity.get().unregisterReceiver(mDownloadCompleteReceiver);
			}
			if (downLoadAsyncTask != null) {
				downLoadAsyncTask.cancel(true);
			}
		} catch (Exception e) {
			logger.e("[destroy] error", e);
		}
	}

	/**
	 * For a forced update there is no cancel button and the dialog ignores the back key and
	 * outside touches; confirming starts the download and then shows the builder again with an
	 * "updating" button that reopens it when pressed.
	 */
	private void showDownloadDialog(final VersionInfo vi) {
		if (mActivity == null || mActivity.get() == null || isShowing)
			return;
		// Set before the dialog is built, so any later call returns early until dismissal or
		// destroy clears it.
		isShowing = true;

		// 增加弹窗版本更新内容，double强更逻辑
		final AlertDialog.Builder builer = new AlertDialog.Builder(mActivity.get());
		builer.setTitle(R.string.update_version_tips);
		builer.setMessage(vi.getUpdateDesc());
		builer.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {// 升级
				// The version info travels through an Intent; startDownload reads the same three
				// keys back.
				Intent intent = new Intent();
				intent.putExtra("version", vi.getCurVersion());
				intent.putExtra("url", vi.getDownloadUrl());
				intent.putExtra("content", vi.getUpdateDesc());

				startDownload(intent);
				if (vi.isForce()) {// 强升
					builer.setPositiveButton(R.string.app_updating, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builer.show();
						}

					});
					builer.show();

				}

			}
		});
		if (!vi.isForce()) {// 非强升可以取消
			builer.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

				}
			});
		} else {// 禁止返回键，并且不能点击dialog外部取消dialog
			builer.setCancelable(false);
		}
		AlertDialog dialog = builer.create();
		mDialogOwner = mActivity;
		dialog.setCanceledOnTouchOutside(!vi.isForce());// 禁止点击外部
		dialog.setCancelable(vi.isForce() ? false : true);// 禁止返回
		dialog.show();
		// The listener is attached to this dialog only; dismissing it lets a later check show a
		// dialog again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isShowing = false;
			}
		});

	}

	/**
	 * startDownload
	 */
	private void startDownload(Intent intent) {
		// Cancels any running download task first; a missing version or URL ends the method
		// without starting anything.
		if (intent != null) {
			if (downLoadAsyncTask != null) {
				downLoadAsyncTask.cancel(true);
			}
			String version = intent.getStringExtra("version");
			String url = intent.getStringExtra("url");
			String desc = intent.getStringExtra("content");
			if (TextUtils.isEmpty(version) || TextUtils.isEmpty(url)) {
				return;
			}
			final VersionInfo info = new VersionInfo();
			info.setCurVersion(version);
			info.setDownloadUrl(url);
			info.setUpdateDesc(desc);

			downLoadAsyncTask = new AsyncTask<Void, Void, Long>() {

				@Override
				protected Long doInBackground(Void... arg0) {

					Long downloadID = null;
					if (mActivity != null && mActivity.get() != null) {
						// Returns null when the activity is gone, so onPostExecute registers
						// nothing.
						downloadID = IntentUtil.startDownload(info.getDownloadUrl(), null);
					} else {
						this.cancel(true);
					}
					return downloadID;
				}

				/**
				 * 下载apk
				 */
				@Override
				protected void onPostExecute(Long result) {
					if (result == null || mActivity == null || mActivity.get() == null)
						return;
					// A result of -1 is treated as no download started: no ID is stored and no
					// receiver is registered.
					if (result != -1) {
						mApkDownloadID = result;
						ToastUtil.showToast(R.string.start_download);
						mActivity.get().registerReceiver(tmpDownloadCompleteReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
						mDownloadCompleteReceiver = tmpDownloadCompleteReceiver;
					}
				}

			}.execute();

		}

	}
}
