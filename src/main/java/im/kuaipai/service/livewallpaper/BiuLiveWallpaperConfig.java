/*
 * Holds the wallpaper settings: the strip url, width, height, frame count and a cut rectangle in
 * screen pixels. parseBiuLiveWallpaperConfig builds an instance from a JSON string with org.json
 * and fills in each missing key from the defaults. The getters and setters are plain field access,
 * which also lets a JSON binder fill the fields. getCutRect turns the four edges into a Rect for
 * the drawing code.
 */
package im.kuaipai.service.livewallpaper;

import android.graphics.Rect;
import android.text.TextUtils;

import im.kuaipai.commons.utils.DisplayUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BiuLiveWallpaperConfig {
	private static final String KEY_URL = "url";
	private static final String KEY_WIDTH = "width";
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_FRAMES = "frames";
	private static final String KEY_LEFT = "left";
	private static final String KEY_TOP = "top";
	private static final String KEY_RIGHT = "right";
	private static final String KEY_BOTTOM = "bottom";

	private static final int DEFAULT_WIDTH = 720;
	private static final int DEFAULT_HEIGHT = 960;
	private static final int DEFAULT_FRAMES = 5;
	private static final int DEFAULT_LEFT = 0;
	private static final int DEFAULT_TOP = 0;
	/**
	 * The right and bottom defaults are read from the display once, when the class is initialised,
	 * so they stay the screen size from that moment.
	 */
	private static final int DEFAULT_RIGHT = DisplayUtil.getDisplayWidth();
	private static final int DEFAULT_BOTTOM = DisplayUtil.getDisplayHeight();


	/**
	 * An empty url by default; the engine skips loading while the url is empty or blank.
	 */
	private String mUrl = "";
	private int mWidth = DEFAULT_WIDTH;
	private int mHeight = DEFAULT_HEIGHT;
	private int mFrames = DEFAULT_FRAMES;
	private int mLeft = DEFAULT_LEFT;
	private int mTop = DEFAULT_TOP;
	private int mRight = DEFAULT_RIGHT;
	private int mBottom = DEFAULT_BOTTOM;


	public static BiuLiveWallpaperConfig parseBiuLiveWallpaperConfig(String configStr){
		// Returns null without parsing when the input is empty or has no '{'. Malformed JSON also
		// returns null, via the catch.
		if(TextUtils.isEmpty(configStr) || configStr.indexOf("{") < 0)
			return null;
		
		try {
			JSONObject jsonObject = new JSONObject(configStr);
			BiuLiveWallpaperConfig configure = new BiuLiveWallpaperConfig();
			// optString gives an empty string when the key is absent, so a missing url means
			// nothing is loaded.
			configure.setUrl(jsonObject.optString(KEY_URL));
			configure.setWidth(jsonObject.optInt(KEY_WIDTH, DEFAULT_WIDTH));
			configure.setHeight(jsonObject.optInt(KEY_HEIGHT, DEFAULT_HEIGHT));
			configure.setFrames(jsonObject.optInt(KEY_FRAMES, DEFAULT_FRAMES));
			configure.setLeft(jsonObject.optInt(KEY_LEFT, DEFAULT_LEFT));
			configure.setTop(jsonObject.optInt(KEY_TOP, DEFAULT_TOP));
			configure.setRight(jsonObject.optInt(KEY_RIGHT, DEFAULT_RIGHT));
			configure.setBottom(jsonObject.optInt(KEY_BOTTOM, DEFAULT_BOTTOM));
			return configure;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public int getFrames() {
		return mFrames;
	}

	public void setFrames(int frames) {
		mFrames = frames;
	}

	public int getLeft() {
		return mLeft;
	}

	public void setLeft(int left) {
		mLeft = left;
	}

	public int getTop() {
		return mTop;
	}

	public void setTop(int top) {
		mTop = top;
	}

	public int getRight() {
		return mRight;
	}

	public void setRight(int right) {
		mRight = right;
	}

	public int getBottom() {
		return mBottom;
	}

	public void setBottom(int bottom) {
		mBottom = bottom;
	}

	/**
	 * Returns a new Rect on each call, so callers such as drawFrame can clip it in place without
	 * changing this config.
	 */
	public Rect getCutRect() {
		return new Rect(mLeft, mTop, mRight, mBottom);
	}

	@Override
	public String toString() {
		// This is the text the engine writes to its debug logs.
		return "url: " + mUrl + ", width: " + mWidth + ", height: " + mHeight + ", frames: " + mFrames + ", left: " + mLeft + ", top: " + mTop + ", right: " + mRight + ", bottom: " + mBottom;
	}
}
