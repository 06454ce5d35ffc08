/*
 * Caches the latest orientation reported by OrientationEventListener so callers can read it on
 * demand through getOrientation; updates arrive only while the listener is enabled.
 */
package im.kuaipai.component.camera;

import android.content.Context;
import android.view.OrientationEventListener;

import com.belvinor.flying.log.Logger;

/** 使用OrientationEventListener的简单定向类 */
public class CameraOrientationListener extends OrientationEventListener {

    private static final Logger logger = Logger.getInstance(CameraOrientationListener.class.getName());

	/** 角度 */
	private int mScreenDirection;

	public CameraOrientationListener(Context context) {
		super(context);
	}

	public int getOrientation() {
		return mScreenDirection;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		this.mScreenDirection = orientation;
	}

}
