/*
 * Application subclass that sets up process-wide state when the app starts. onCreate publishes the
 * singleton and app context, fills TopConfig from the stored account, and installs the crash
 * handler. In the main process only, it then starts IM and the sound manager. After that it
 * records the install channel, the GL texture size and the network type. The video proxy cache
 * server is built only when getProxy is first called.
 */
package im.kuaipai.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.danikula.videocache.HttpProxyCacheServer;
import com.belvinor.flying.log.Logger;
import com.belvinor.flying.system.tool.PackageTool;
import com.belvinor.flying.top.android.TopConfig;
import com.belvinor.live.top.constant.BusinessDomain;

import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.manager.SoundManager;
import im.kuaipai.model.Account;
import im.kuaipai.service.Foreground;
import im.kuaipai.service.ImService;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.service.location.BiuLocation;
import im.kuaipai.util.CompatUtil;
import im.kuaipai.util.FileUtil;
import im.kuaipai.util.PhoneUtil;
import im.kuaipai.util.ProcessUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class KuaipaiApp extends MultiDexApplication {
	/**
	 * Set in onCreate and cleared in onTerminate, so instance() returns null outside that span.
	 */
	private static KuaipaiApp mInstance;
	public static KuaipaiApp instance() {
		return mInstance;
	}

	private BiuLocation mLocation;
	private HttpProxyCacheServer mProxyCacheServer;
	/**
	 * Defaults to 2048 until checkedAndStoreTextureSize replaces it with a probed or stored value.
	 */
	public static int mTextureSize = 2048;

	public static HttpProxyCacheServer getProxy(Context context) {
		// The cast means callers must pass the application object itself; an activity or other
		// Context would throw ClassCastException.
		KuaipaiApp app = (KuaipaiApp) context;
		// The first call builds the server through newProxy and later calls reuse the stored one.
		return app.mProxyCacheServer == null ? (app.mProxyCacheServer = app.newProxy()) : app.mProxyCacheServer;
	}

	public synchronized BiuLocation getLocation() {
		return mLocation;
	}

	public synchronized void setLocation(final BiuLocation location) {
		mLocation = location;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;


		Logger.DEBUG = false;
		ContextUtil.setAppContext(this);


		// Must run before startImIfNeeded, which reads the session and uid that initTopConfig
		// copies into TopConfig.
		initTopConfig();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		// start IM and init sound manager in the main process only
		if (ProcessUtils.isMainProcess(this)){
			startImIfNeeded();
			SoundManager.getInstance();
		}
		Foreground.init(this);

		initChannelInfo();
		checkedAndStoreTextureSize();
		initNetworkEnvironment();
	}

	private void initChannelInfo() {
		ApplicationInfo appinfo = getApplicationInfo();
		String sourceDir = appinfo.sourceDir;
		ZipFile zipfile = null;
		String channel = null;
		try {
			// the channel is marked by a META-INF/biu* entry inside the APK
			zipfile = new ZipFile(sourceDir);

			Enumeration<?> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				String entryName = entry.getName();
				// Only the first matching entry is used, in the zip's own entry order.
				if (entryName.startsWith("META-INF/biu")) {
					channel = entryName;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (null != channel) {
			// For example, an entry named "META-INF/biu_abc" splits on "_" into ["META-INF/biu",
			// "abc"], and "abc" becomes the channel.
			String[] split = channel.split("_");
			BusinessDomain.CHANNEL = split[1];
		} else {
			// Used when no marker entry exists or the APK could not be read.
			BusinessDomain.CHANNEL = "local";
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Glide.get(this).clearMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		mInstance = null;
		SoundManager.getInstance().release();
	}

	/**
	 * Starts the IM service when a session and user id are present.
	 */
	public void startImIfNeeded() {
		String session = TopConfig.session;
		String uid = TopConfig.uid;
		if (!TextUtils.isEmpty(session) && !TextUtils.isEmpty(uid)) {
			ImService.start(this);
		}
	}

	private void initTopConfig() {
		TopConfig.deviceId = PhoneUtil.getDevieId(this);
		TopConfig.deviceType = 2;
		TopConfig.domain = "kuaipai.im";
		TopConfig.appVersion = PackageTool.getCurrentAppVersionName(this);

		Account account = KuaipaiService.getInstance().getAccount();
		if (account != null) {
			TopConfig.session = account.getSession();
			TopConfig.uid = account.getUserid();
		}
	}

	private void checkedAndStoreTextureSize() {
		// The probe runs only once per install. If it throws, 2048 is kept and still saved as
		// checked, so later launches read the saved value.
		if (!PreferenceUtils.getCheckedTextureSize()) {
			int maxSize = 2048;
			try {
				maxSize = CompatUtil.getMaxTextureSize();
			} catch (Exception ignored) {
			}
			mTextureSize = maxSize;
			PreferenceUtils.setBiuMaxTextureSize(mTextureSize);
			PreferenceUtils.setCheckedTextureSize(true);
		} else {
			mTextureSize = PreferenceUtils.getBiuMaxTextureSize();
		}
	}

	private void initNetworkEnvironment() {
		int type = CompatUtil.getNetworkType(this);
		// 1: wifi, 0: mobile data, -1: no network
		if (type == CompatUtil.NETWORK_WIFI) {
			KuaipaiService.setHdStatus(true, false);
		} else if (type == CompatUtil.NETWORK_MOBILE) {
			KuaipaiService.setHdStatus(false, false);
		}

		PreferenceUtils.setCurrentNetworkType(type);
	}


	private HttpProxyCacheServer newProxy() {
		// 300 * 1024 * 1024 = 314,572,800 bytes of cache.
		return new HttpProxyCacheServer.Builder(this)
				.maxCacheSize(300 * 1024 * 1024)
				.cacheDirectory(FileUtil.getBgmCacheDir())
				.build();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing here, before onCreate, lets classes in secondary dex files load during
		// startup.
		MultiDex.install(this);
	}
}
