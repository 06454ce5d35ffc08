/*
 * Process-wide singleton holding the logged-in account and opening the app's databases and caches.
 * The account is a row in a system database: it is loaded when the singleton is built and kept in
 * memory for the getters, and setAccount leaves only one row. Each user id gets its own database,
 * opened on demand and kept in a map. Static getters lazily create a bitmap loader and several
 * disk caches, on external storage when it is mounted and otherwise internally. clearAccount and
 * logout undo a login.
 */
package im.kuaipai.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belvinor.flying.bitmap.core.DiskCache;
import com.belvinor.flying.core.FlyingBitmap;
import com.belvinor.flying.core.FlyingDB;
import com.belvinor.flying.log.Logger;
import com.belvinor.flying.top.android.TopConfig;
import com.belvinor.live.top.dto.user.UserDetail;

import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.model.Account;
import im.kuaipai.ui.activity.EnterActivity;
import im.kuaipai.util.NotifyUtil;
import im.kuaipai.util.PhoneUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 提供账号、配置等业务的管理
 */
public class KuaipaiService {

	protected static final Logger logger = Logger.getInstance(KuaipaiService.class.getName());
	/**
	 * Set once by getInstance using double-checked locking. It is volatile so other threads see a
	 * fully built instance.
	 */
	private volatile static KuaipaiService mInstance;
	private static volatile FlyingBitmap mFlyingBitmap;
	private FlyingDB flyingSysDb;
	/**
	 * Per-user databases keyed by user id, touched only while holding this instance's lock.
	 */
	private final Map<String, FlyingDB> flyingUserDBMap = new HashMap<String, FlyingDB>();
	private static volatile DiskCache mCameraCache;
	private static volatile DiskCache mDraftCache;
	private static volatile DiskCache mRawDraftCache;
	private static volatile DiskCache mWallpaperCache;
	private static volatile DiskCache mHiPartyCache;
	/**
	 * Whether mHdStatus has been computed. getHdStatus reads preferences only while this is false.
	 */
	private static boolean mCheckStatus = false;
	private static boolean mHdStatus;

	private Account mAccount = null;

	private KuaipaiService() {
		// Building the singleton reads the stored account, which also opens the system database.
		loadAccount();
	}

	public static KuaipaiService getInstance() {
		if (mInstance == null)
			synchronized (KuaipaiService.class) {
				if (mInstance == null)
					mInstance = new KuaipaiService();
			}
		return mInstance;
	}

	public static FlyingBitmap getFlyingBitmap() {
		if (mFlyingBitmap == null) {
			Context context = ContextUtil.getAppContext();
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			// Caps bitmaps at five times the screen height and twice its width, uses five loading
			// threads and gives ten percent of memory to the memory cache.
			mFlyingBitmap = FlyingBitmap.create(context)
					                .configBitmapMaxHeight(displayMetrics.heightPixels * 5)
					                .configBitmapMaxWidth(displayMetrics.widthPixels * 2)
					                .configBitmapLoadThreadSize(5)
					                .configMemoryCachePercent(10.0f);
			String sdstate=Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(sdstate)) {
				File file = getExternalRoot(context);
				File cacheDir = new File(file, "datas");
				String externalPath = Environment.getExternalStorageDirectory().getPath();
				long total = PhoneUtil.totalSize(externalPath);
				// The disk cache is a sixteenth of external storage, clamped between 512 MB and 1
				// GB. For example, 4 GB of storage gives 256 MB, raised to 512 MB; 32 GB gives 2
				// GB, cut to 1 GB. The 1 GB bound still fits the int cast below.
				long maxBytes = Math.min(Math.max(total >> 4, (long)512 * 1024 * 1024), (long)1024 * 1024 * 1024);
				mFlyingBitmap.configDiskCachePath(cacheDir.getPath()).configDiskCacheSize((int) maxBytes);
				logger.w("initFlyingBitmap: configExternalCache: " + " size: " + maxBytes + " path: " + cacheDir.getPath());
			} else {
				// Without mounted external storage, a fixed 64 MB cache goes in a datas folder
				// beside the internal cache directory.
				File cacheDir = new File(context.getCacheDir().getParent(), "datas");
				mFlyingBitmap.configDiskCachePath(cacheDir.getPath()).configDiskCacheSize(64 * 1024 * 1024);
				logger.w("initFlyingBitmap: configInternalCache: " + " path: " + cacheDir.getPath());
			}
		}
		return mFlyingBitmap;
	}


	@Deprecated
	public static DiskCache getRawDraftCache() {
		if (mRawDraftCache == null) {
			// Starts at 2097152000 bytes and halves the size after each failed attempt until a
			// cache opens or the size drops below 10 MB. At most eight sizes are tried, the
			// smallest being 16384000 bytes, and null is returned if all fail.
			int maxBytes = 2000 * 1024 * 1024;
			do {
				try {
					mRawDraftCache = new DiskCache(
							getCameraCacheDir(ContextUtil.getAppContext(), "raw_draft_cache").getAbsolutePath(),
							1000,
							maxBytes,
							false);
				} catch (Exception e) {
					logger.e("[getRawDraftCache]error", e);
				}
				maxBytes = maxBytes / 2;
			} while((mRawDraftCache == null) && (maxBytes >= 10 * 1024 * 1024));
			return mRawDraftCache;
		}
		return mRawDraftCache;
	}

	public static DiskCache getDraftCache() {
		try {
			if (mDraftCache == null)
				mDraftCache =
						new DiskCache(
								getCameraCacheDir(ContextUtil.getAppContext(), "draft_cache").getAbsolutePath(),
								500,
								500 * 1024 * 1024,
								false);
		} catch (Exception e) {
			logger.e("[getDraftCache]error", e);
			// Returns null when creation throws; the field stays null, so the next call tries
			// again.
			return null;
		}
		return mDraftCache;
	}

	public static DiskCache getCameraCache() {
		try {
			if (mCameraCache == null)
				synchronized (KuaipaiService.class) {
					if (mCameraCache == null)
					mCameraCache =
							new DiskCache(
									getCameraCacheDir(ContextUtil.getAppContext(), "camera_cache").getAbsolutePath(),
									500,
									500 * 1024 * 1024,
									false);

				}
		} catch (Exception e)
		{
			logger.e("[getCameraCache]error", e);
			return null;
		}
		return mCameraCache;
	}

  public static DiskCache getWallpaperCache() {
      try {
          if (mWallpaperCache == null) {
              mWallpaperCache =
                      new DiskCache(
                              getCameraCacheDir(ContextUtil.getAppContext(), "wallpaper_cache").getAbsolutePath(),
                              10,
                              50 * 1024 * 1024,
                              false);
          }
      } catch (Exception e) {
          logger.e("[getCameraCache]error", e);
          return null;
      }
      return mWallpaperCache;
  }


  public static DiskCache getHiPartyCache() {
    try {
      if (mHiPartyCache == null) {
        mHiPartyCache = new DiskCache(
            getCameraCacheDir(ContextUtil.getAppContext(), "hiparty_cache").getAbsolutePath(), 1500, 250 * 1024 * 1024,
            false);
      }
    } catch (Exception e) {
      logger.e("[getHiPartyCache]error", e);
      return null;
    }
    return mHiPartyCache;
  }

	/**
	 * Each closed cache is nulled so its getter reopens it on the next call.
	 */
	public static void closeCache() {
		if (mCameraCache != null){
			mCameraCache.close();
			mCameraCache = null;
		}
		if (mDraftCache != null) {
			mDraftCache.close();
			mDraftCache = null;
		}
		if (mRawDraftCache != null) {
			mRawDraftCache.close();
			mRawDraftCache = null;
		}
        if (mWallpaperCache != null) {
            mWallpaperCache.close();
            mWallpaperCache = null;
        }
	}

	public static File getCameraCacheDir(Context context, String uniqueName) {
		String cachePath;
		String status=Environment.getExternalStorageState();
		// With external storage mounted, the path is biu/cache/<uniqueName> under its root;
		// otherwise it is <uniqueName> under the internal cache directory.
		if (Environment.MEDIA_MOUNTED.equals(status))
			cachePath =  getExternalCameraCacheDir().getPath();
		else
			cachePath=context.getCacheDir().getPath();
		return  new File(cachePath + File.separator + uniqueName);
	}

	public static File getExternalCameraCacheDir() {
		return new File(Environment.getExternalStorageDirectory().getPath() + "/biu/cache/");
	}



	public static File  getExternalRoot(Context context) {
		// The external cache directory's parent is the app's own folder on external storage. When
		// it is null, data/<package> on external storage is used.
		File root = context.getExternalCacheDir();
		if (root == null)
			// We have to fall back, actually.
			root = new File(Environment.getExternalStorageDirectory(), "/data/" + context.getPackageName());
		else
			root = root.getParentFile();
		return root;
	}

	public static synchronized boolean getHdStatus() {
		// Computed once from the HD switch preference and the network type, then cached until
		// setHdStatus overrides it.
		if (!mCheckStatus) {
			mHdStatus = PreferenceUtils.getHDSwitch() || PreferenceUtils.getCurrentNetworkType() == 1;
			mCheckStatus = true;
		}
		return mHdStatus;
	}

	public static synchronized void setHdStatus(boolean status, boolean isManual) {
		// Only a manual change is saved to preferences; either way the value becomes the cached
		// status.
		if (isManual)
			PreferenceUtils.setHDSwitch(status);
		mHdStatus = status;
		mCheckStatus = true;
	}

	public void loadAccount(){
		List<Account> result = getFlyingSysDB().findAll(Account.class);
		// The first stored row becomes the account; an empty or null result leaves no account.
		if (result != null && result.size() > 0) {
			logger.w("loadAccount: size: " + result.size());
			mAccount = result.get(0);
		} else
			mAccount = null;
	}


		/**
		 * 用户沙盒数据库
		 */
	public FlyingDB getFlyingUserDB() {
		synchronized (this) {
			Account account = mAccount;
			// Returns null without a logged-in user. Otherwise it opens the database named biu_v2_
			// plus the user id once and reuses it afterwards.
			if (account != null) {
				FlyingDB db = flyingUserDBMap.get(account.getUserid());
				if (db == null) {
					FlyingDB.DaoConfig config = new FlyingDB.DaoConfig();
					config.setDbName("biu_v2_" + account.getUserid());
					config.setDbVersion(1);
					config.setDebug(false);
					config.setContext(ContextUtil.getAppContext());
					db = FlyingDB.create(config, false);
					flyingUserDBMap.put(account.getUserid(), db);
				}
				return db;
			}
		}
		return null;
	}

	public FlyingDB getFlyingSysDB() {
			if (flyingSysDb == null) {
				synchronized (this) {
					FlyingDB.DaoConfig config = new FlyingDB.DaoConfig();
					// The shared system database, named biu_v2_, is opened on first use and holds
					// the account row.
					config.setDbName("biu_v2_");
					config.setDbVersion(1);
					config.setDebug(false);
					config.setContext(ContextUtil.getAppContext());
					flyingSysDb = FlyingDB.create(config, false);
				}
			}
			return flyingSysDb;
	}

	public void setAccount(String userId,String userSession){
		// The same user id only refreshes the session, while a different id deletes every stored
		// account first. userId must be non-null while an account is loaded, since equals is
		// called on it.
		if(mAccount != null && userId.equals(mAccount.getUserid()))
		{
			mAccount.setSession(userSession);
		}
		else {
			getFlyingSysDB().deleteAll(Account.class);
			mAccount = new Account(userId, userSession);
		}
		getFlyingSysDB().saveOrUpdate(mAccount);
	}

	public void updateAccount(UserDetail user)
	{
		// Does nothing without an account or user. Only non-empty text and positive sizes
		// overwrite stored fields, while flag bits are always copied.
		if(mAccount !=null && user!=null)
		{
			if(!TextUtils.isEmpty(user.getAvatar()))
				mAccount.setAvatar(user.getAvatar());
			if(!TextUtils.isEmpty(user.getNick()))
				mAccount.setName(user.getNick());
			if (!TextUtils.isEmpty(user.getGifAvatar()))
				mAccount.setGifAvatar(user.getGifAvatar());
			if (user.getFrames() > 0)
				mAccount.setFrames(user.getFrames());
			if (user.getWidth() > 0)
				mAccount.setWidth(user.getWidth());
			if (user.getHeight() > 0)
				mAccount.setHeight(user.getHeight());
			mAccount.setFlagBits(user.getFlagBits());
			getFlyingSysDB().saveOrUpdate(mAccount);
		}
	}

	public Account getAccount()
	{
		return mAccount;
	}

	public String getUserId()
	{
		Account account = getAccount();
		if(account==null || account.getUserid()==null)
			return "";
		return account.getUserid();
	}

	public String getAvatar()
	{
		Account account = getAccount();
		if(account==null || account.getAvatar()==null)
			return "";
		return account.getAvatar();
	}

	public String getName()
	{
		Account account = getAccount();
		if(account==null || account.getName()==null)
			return "";
		return account.getName();
	}

	public String getGifAvatar() {
		Account account = getAccount();
		if (account == null || account.getGifAvatar() == null)
			return "";
		return account.getGifAvatar();
	}

	public int getFrames() {
		Account account = getAccount();
		// Without an account, frames, width and height fall back to 5, 720 and 960.
		if (account == null)
			return 5;
		return account.getFrames();
	}

	public int getWidth() {
		Account account = getAccount();
		if (account == null)
			return 720;
		return account.getWidth();
	}

	public int getHeight() {
		Account account = getAccount();
		if (account == null)
			return 960;
		return account.getHeight();
	}

	/**
	 * 注销
	 */
	public void logout(final Activity context) {
		// Clears the account, cancels notifications and stops ImService. It then opens
		// EnterActivity, finishes this activity, and passes an empty keep set to ActivityManager.
		clearAccount();

		NotifyUtil.cancelAll();
		ImService.stop(context);

		Intent intent = new Intent();
		intent.setClass(context, EnterActivity.class);
		context.startActivity(intent);
		context.finish();
		final Set<Class<?>> keepClazz = new HashSet<Class<?>>();
		ActivityManager.getInstance().popAndFinishWithNotClass(keepClazz);

	}

	public void clearAccount(){

		//TOP退出
		TopConfig.uid = null;
		TopConfig.session = null;
		getFlyingSysDB().deleteAll(Account.class);
		synchronized (this) {
			// Dropping the map entry makes a later login with the same id open its database anew.
			if (mAccount != null)
				flyingUserDBMap.remove(mAccount.getUserid());
			mAccount = null;
		}
	}

}
