/*
 * Plays a tall strip image as a looping animation on the home screen: the strip is cut into
 * equal-height frames, which are shown forward and then backward. Each draw re-reads a JSON config
 * from preferences. When the config url's hashCode differs from mCurKey, the strip is loaded on a
 * background task, from the disk cache keyed by that hash or else downloaded and then cached.
 * drawFrame and the loader share mBitmapList and mIndex under mLock. drawFrame crops the current
 * frame to the screen's aspect ratio, optionally narrows it to the config's cut rect, draws it,
 * and re-posts itself every 135 ms while the wallpaper is visible.
 */
package im.kuaipai.service.livewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.flying.top.util.StringUtil;

import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.util.PermissionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BiuLiveWallpaper extends WallpaperService {
	private static final Logger logger = Logger.getInstance(BiuLiveWallpaper.class.getName());

	public BiuLiveWallpaper() {
		super();
	}

	public Engine onCreateEngine() {
		return new BiuWallpaperEngine();
	}

	class BiuWallpaperEngine extends WallpaperService.Engine{
		private static final String DEFAULT_URI = "http://cdn1.media.example/55e184300cf2f7a5e2009f1af2f09d242a4c4e49.jpg";
		private int mScreenWidth;
		private int mScreenHeight;
		/**
		 * Guards mBitmapList and mIndex, which the loader task and drawFrame use from different
		 * threads.
		 */
		private final Object mLock = new Object();
		private final int STORAGE_PERMISSION_REQUEST_CODE = 0X45;
		private BiuLiveWallpaperConfig mConfig;
		private String mOldUri;

		Handler mHandler = new Handler();

		BiuWallpaperEngine() {
			super();
		}

		private boolean mVisible;
		private List<Bitmap> mBitmapList = new ArrayList<>();
		private int mIndex = 0;
		private int mDelta = 1;
		/**
		 * Holds the hashCode of the last url that a load was started for; a differing hash
		 * triggers a reload.
		 */
		private int mCurKey = 0;

		private final Runnable drawTarget = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			// The strip load and the screen size lookup run off the main thread; until they
			// finish, drawFrame finds an empty list and draws only black.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					//get bitmaps
					setBitmaps();

					mScreenWidth = DisplayUtil.getDisplayWidth();
					mScreenHeight = DisplayUtil.getDisplayHeight();

					return null;
				}
			}.execute();
		}

		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(drawTarget);
		}

		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				// Stops the 135 ms redraw loop while hidden; becoming visible restarts it with a
				// direct drawFrame call.
				mHandler.removeCallbacks(drawTarget);
			}
		}

		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
		}

		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					c.save();
					c.drawColor(Color.BLACK);

					initConfig();
					if (mConfig != null) {
						String uri = mConfig.getUrl();
						// Only a null url is excluded here; innerSetBitmaps also skips empty or
						// blank urls.
						if (uri != null && uri.hashCode() != mCurKey) {
							setBitmaps();
							mCurKey = uri.hashCode();
						}

						logger.d("drawFrame before:" + mIndex);

						synchronized (mLock) {
							//draw bitmap
							if (mBitmapList != null && mBitmapList.size() > 0 && mBitmapList.size() > mIndex) {
								Bitmap cameraBitmap = mBitmapList.get(mIndex);
								// Keeps the full frame height and takes a width matching the
								// screen's aspect ratio. Example: screen 1080x1920 and frame
								// 720x480 give W = 1080*480/1920 = 270, which fits, so the else
								// branch centres it with left = (720-270)/2 = 225.
								int left = 0, top = 0, W = mScreenWidth * cameraBitmap.getHeight() / mScreenHeight, H = cameraBitmap.getHeight();

								//竖直切割
								if (W > cameraBitmap.getWidth()) {
									left = 0;
									W = cameraBitmap.getWidth();
									H = mScreenHeight * cameraBitmap.getWidth() / mScreenWidth;
									top = (cameraBitmap.getHeight() - H) / 2;
								} else {
									//横向切割
									left = (cameraBitmap.getWidth() - W) / 2;
									top = 0;
									H = cameraBitmap.getHeight();
								}

								//物理尺寸
								Rect screenRect = new Rect(0, 0, mScreenWidth, mScreenHeight);
								Rect mRect = mConfig.getCutRect();
								// Rect.intersect clips mRect to the screen in place and returns
								// false when they don't overlap. The cut rect is in screen pixels
								// and is scaled into the crop. Example: with the cut rect
								// (0,0,540,960), the 1080x1920 screen and the W=270, H=480 crop, W
								// becomes 540*270/1080 = 135 and H becomes 960*480/1920 = 240.
								if (mRect != null && !mRect.isEmpty() && mRect.intersect(screenRect)) {
									logger.d("mRect:" + mRect.flattenToString());
									//转换到 物理 尺寸坐标系中后，按比例缩放之后的坐标系
									left = left + mRect.left * W / (screenRect.right - screenRect.left);
									top = top + mRect.top * H / (screenRect.bottom - screenRect.top);
									W = (mRect.right - mRect.left) * W / mScreenWidth;
									H = (mRect.bottom - mRect.top) * H / mScreenHeight;
								}

								//最终坐标
								Rect srcRect = new Rect(left, top, left + W, top + H);
								logger.d(("Wallpaper " + left + "," + top + "," + W + "," + H + " to:" + mScreenWidth + "," + mScreenHeight + " mRect:" + (mRect != null ? mRect.flattenToString() : "") + " bW:" + cameraBitmap.getWidth() + " bH:" + cameraBitmap.getHeight() + " config:" + (mConfig != null ? mConfig.toString() : "")));
								c.drawBitmap(cameraBitmap, srcRect, screenRect, null);
							}

							//update index, bouncing between the first and last frame
							if (mIndex <= 0) {
								mDelta = 1;
							} else if (mIndex >= mBitmapList.size() - 1) {
								mDelta = -1;
							}

							mIndex = mIndex + mDelta;
						}

						logger.d("drawFrame after:" + mIndex);

						c.restore();
					}
				}
			} finally {
				if (c != null)
					try {
						holder.unlockCanvasAndPost(c);
					} catch (Exception e) {
						logger.d("Failed to unlockCanvasAndPost", e);
					}
			}


			// Rescheduling comes after the canvas is posted, so each frame is followed by one
			// delayed redraw while visible.
			if (mVisible) {
				//帧间隔 135ms
				mHandler.postDelayed(drawTarget, 135);
			}
		}

		private void setBitmaps() {
			// Loads only when requestStoragePermission returns true for the current activity,
			// which is cast to BaseActivity.
			if (PermissionUtil.requestStoragePermission((BaseActivity) ActivityManager.getInstance()
					.currentActivity(), STORAGE_PERMISSION_REQUEST_CODE)) {
				innerSetBitmaps();
			}
		}

		private void innerSetBitmaps() {

			initConfig();

			if (mConfig != null) {
				final String uri = mConfig.getUrl();
				if (!StringUtil.isEmpty(uri) && !StringUtil.isBlank(uri) && uri.hashCode() != mCurKey) {

					// The key is set before the task starts, so repeated draws with the same url
					// do not start a second load.
					mCurKey = uri.hashCode();
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {

							int frames = mConfig.getFrames();
							//read bitmap from local or url
							byte [] wallpaperCache = null;
							try {
								//bytes
								wallpaperCache = KuaipaiService.getWallpaperCache().lookup(uri.hashCode());
							} catch (IOException e) {
								logger.d("Failed to get wallpaper cache", e);
							}

							Bitmap bitmap = null;

							if (wallpaperCache == null) {
								//get bitmap
								bitmap = KuaipaiService.getFlyingBitmap().getBitmap(uri);

								//cache it
								try {
									//cache to disk
									KuaipaiService.getWallpaperCache().insert(uri.hashCode(), BitmapTool.bitmap2Bytes(bitmap, Bitmap.CompressFormat.JPEG, 100));
									logger.d("Cache " + uri);
								} catch (IOException e1) {
									logger.d("Failed to cache " + uri);
								}
							} else {
								bitmap = BitmapTool.bytes2Bitmap(wallpaperCache);
							}

							// Only the swap of the frame list holds the lock; the download above runs
							// without it, so drawFrame is not kept waiting.
							synchronized (mLock) {
								if (bitmap != null) {
									recycleBitmaps();
									int width = bitmap.getWidth();
									//default 5 frames
									if (frames <= 0)
										frames = 5;
									// Integer division drops leftover rows. Example: a strip 3000
									// px high with 7 frames gives frames of 428 px, and the bottom
									// 4 rows are never used.
									int height = bitmap.getHeight() / frames;

									for (int i = 0; i < frames; i++) {
										mBitmapList.add(Bitmap.createBitmap(bitmap, 0, height * i, width, height));
									}

									// The frames are created with createBitmap before the source
									// strip is recycled.
									BitmapTool.recycle(bitmap);
								}
							}

							//更新
							mCurKey = uri.hashCode();
							return null;
						}
					}.execute();
				}
			}
		}

		/**
		 * Must be called while holding mLock, as the loader does, because drawFrame reads the list
		 * under that lock.
		 */
		private void recycleBitmaps() {
			if (mBitmapList != null && mBitmapList.size() > 0) {
				Bitmap temp;
				for (int i = 0; i < mBitmapList.size(); i++) {
					temp = mBitmapList.get(i);
					BitmapTool.recycle(temp);
				}

				mBitmapList.clear();
			}
		}

		private void initConfig() {

			try {
				String configStr = PreferenceUtils.getBiuWallpaperConfig();
				logger.d("Parsing config:" + configStr);
				// Uses fastjson field binding, not parseBiuLiveWallpaperConfig. On a parse failure
				// mConfig is null, and drawFrame then only clears the screen to black.
				mConfig = JSON.parseObject(configStr, BiuLiveWallpaperConfig.class);
			} catch (Exception e) {
				logger.d("Parse config error:", e);
				mConfig = null;
			}

			if(mConfig != null) {
				logger.d("Config:" + mConfig.toString());
			}

		}
	}
}
