/*
 * Wraps an animated sticker in a frame with delete, rotate, flip and resize handles, and lets the
 * user move, turn and size it on screen by changing this view's translation, rotation, pivot and
 * layout size. Touches on the body go to viewTouchListener, a small state machine for one-finger
 * drag and two-finger rotate, pinch and drag. The handle icons each have their own listener.
 * showEdit runs on every touch down and shows the handles, and hideEdit removes them; the isEdit
 * flag they set decides whether body moves are applied. Frames reach the inner GifBiuProView
 * through setBitmap, and host code hears of touches and deletion through the two callback
 * interfaces.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.sticker.Sticker;

import im.kuaipai.R;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.model.PersonSticker;
import im.kuaipai.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerEditView extends RelativeLayout {

	/**
	 * Floor in pixels, converted from 80 dp. Both the two-finger zoom and the resize handle clamp
	 * one side to it and then rederive the other side from the aspect ratio.
	 */
	public static final int MIN_SIZE = DisplayUtil.dip2px(80);
	public static float MIN_SCALE = 1.0f;
	public static float SCALE_SPEED = 0.05f;
	private com.belvinor.flying.log.Logger logger = Logger
			.getInstance(StickerEditView.class.getSimpleName());
	/**
	 * assistantLayout's scale is reported by getBiuGifScaleX/Y, and showEdit uses it to choose
	 * which border drawables to apply.
	 */
	private RelativeLayout rootLayout, stickerLayout, assistantLayout;
	private ImageView ivDelete, ivRotate, ivFlip, ivResize;
	/**
	 * Set by showEdit and cleared by hideEdit. While false, the body listener ignores ACTION_MOVE,
	 * so the sticker cannot be dragged.
	 */
	private Boolean isEdit = false;

	private GifBiuProView stickerView;
	private PersonSticker sticker;
	private OnDeleteCallBack onDeleteCallBack;
	private OnTouchCallBack onTouchCallBack;

	/**
	 * Inflates the edit layout into this view and wires each handle to its listener. The body
	 * listener is set on this view itself, so its v argument is the whole StickerEditView, and
	 * every transform moves the handles along with the sticker.
	 */
	public StickerEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		View v = inflate(context, R.layout.sticker_edit_view, this);
		rootLayout = (RelativeLayout) v.findViewById(R.id.sev_root);
		setOnTouchListener(viewTouchListener);
		ivDelete = (ImageView) v.findViewById(R.id.sev_delete);
		ivDelete.setOnClickListener(deleteListener);

		ivRotate = (ImageView) v.findViewById(R.id.sev_rotate);
		ivRotate.setOnTouchListener(rotateTouchListener);

		ivFlip = (ImageView) v.findViewById(R.id.sev_flip);
		ivFlip.setOnClickListener(flipListener);

		ivResize = (ImageView) v.findViewById(R.id.sev_resize);
		ivResize.setOnTouchListener(resizeListener);

		stickerView = (GifBiuProView) v.findViewById(R.id.sev_sticker);
		stickerLayout = (RelativeLayout) v
				.findViewById(R.id.sev_sticker_layout);
		assistantLayout = (RelativeLayout) v
				.findViewById(R.id.sev_assistant_border);

	}

	public StickerEditView(Context context) {
		this(context, null);
	}

	public StickerEditView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifBiuProView getStickerView() {
		return stickerView;
	}

	public void setOnTouchCallBack(OnTouchCallBack onTouchCallBack) {
		this.onTouchCallBack = onTouchCallBack;
	}

	public void setOnDeleteCallBack(OnDeleteCallBack onDeleteCallBack) {
		this.onDeleteCallBack = onDeleteCallBack;
	}

	public void setSticker(Sticker sticker) {
	}

	public PersonSticker getSticker() {
		return sticker;
	}

	public void setSticker(PersonSticker sticker) {
		this.sticker = sticker;
	}

	/**
	 * Returns 1, meaning unscaled, when the assistant border was not found in the layout.
	 */
	public float getBiuGifScaleX() {
		return assistantLayout == null ? 1 : assistantLayout.getScaleX();
	}

	public float getBiuGifScaleY() {
		return assistantLayout == null ? 1 : assistantLayout.getScaleY();
	}

	/**
	 * Turns the bitmap into a frame list with BitmapUtils.cuteGifBitmap and hands it to the list
	 * overload. A null bitmap, or a missing sticker view, leaves the current frames in place.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (bitmap == null || stickerView == null)
			return;
		setBitmap(BitmapUtils.cuteGifBitmap(bitmap));
	}

	/**
	 * A null or empty list is ignored, so the previous frames keep playing. Before the new list is
	 * installed, the temporary data is released when the view reports itself super large, and the
	 * view's status is cleared.
	 */
	private void setBitmap(List<Bitmap> list) {

		if (list == null || list.size() == 0 || stickerView == null)
			return;
		if(stickerView.isSuperLarge()){
			stickerView.recycleTemp();
		}
		stickerView.clearStatus();
		stickerView.setSrcBitmaps(list);
		stickerView.setVisibility(View.VISIBLE);
	}

	/**
	 * The listener's fields keep their values between events. mStatus is -1 before the first
	 * touch, 1 after ACTION_DOWN, 2 while pinch-zooming and 3 while dragging with two fingers.
	 */
	private OnTouchListener viewTouchListener = new OnTouchListener() {

		// Screen-space positions of the two tracked fingers at the previous event. Each move
		// measures its deltas against these values and then overwrites them.
		private PointF abs_OldP1; // first finger position
		private PointF abs_OldP2; // second finger position
		// View-local versions of the previous finger positions. The zoom-centre adjustment reads
		// them.
		private PointF oldP1;
		private PointF oldP2;
		private float init_scale_x, init_scale_y, cur_rotation;
		private double drag_two_finger_init_distance;
		// Finger spread at the previous two-finger event. It is overwritten on each move, so every
		// zoom ratio is relative to the last event and not to the start of the pinch.
		private double init_distance;
		private boolean isTwoFinger = false;
		private boolean primaryPointerUp = false;
		// Pointer ids of the tracked fingers. -1 means no second finger, or no first finger after
		// ACTION_UP.
		private int mSecondFingerId = -1;
		private int mFirstFingerId;

		private int mStatus = -1; // current mode

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			 printPoints(event);

			final RelativeLayout assistantBorder = (RelativeLayout) findViewById(R.id.sev_assistant_border);
			final RelativeLayout border = (RelativeLayout) findViewById(R.id.sev_sticker_layout);

			// The screen location of this view acts as the origin when local touch points are
			// mapped to screen space by getAbsPoint.
			final int[] lLocation = new int[] { -1, -1 };
			v.getLocationOnScreen(lLocation);
			final PointF pOrigin = new PointF((float) lLocation[0],
					(float) lLocation[1]);

			final float rawX = event.getRawX();
			final float rawY = event.getRawY();
			// Pointer index 0, in the view's local coordinates.
			PointF p1 = new PointF(event.getX(0), event.getY(0));
			final int left = v.getLeft();
			final int top = v.getTop();
			final int right = v.getRight(); // keep init rect
			final int bottom = v.getBottom();
			final float tX = v.getTranslationX();
			final float tY = v.getTranslationY();
			final float x = v.getX();
			final float y = v.getY();
			float rotation = v.getRotation();

			logger.d("onTouch: x:" + rawX + " y:" + rawY + " left:" + left
					+ " top:" + top + " right:" + right + " bottom:" + bottom
					+ " tX:" + tX + " tY:" + tY + " vX:" + x + " vY:" + y
					+ " lX:" + lLocation[0] + " lY:" + lLocation[1]);

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Records the starting points and border scale, tells the host, and calls
				// showEdit. That sets isEdit, so the moves that follow take effect.
				mStatus = 1;
				mFirstFingerId = event.getPointerId(event.getActionIndex());
				abs_OldP1 = new PointF(rawX, rawY);
				oldP1 = new PointF(p1.x, p1.y);
				init_scale_x = assistantBorder.getScaleX();
				init_scale_y = assistantBorder.getScaleY();
				cur_rotation = rotation;
				if (onTouchCallBack != null)
					onTouchCallBack.onTouch();
				showEdit();
				break;
			case MotionEvent.ACTION_MOVE:

				if (!isEdit)
					break;

				// After the primary finger lifts, index 0 refers to the remaining finger. The old
				// point is reset to where that finger is now, so the sticker does not jump by the
				// gap between the two fingers.
				if (primaryPointerUp) {
					abs_OldP1 = new PointF(rawX, rawY);
					primaryPointerUp = false;
				}
				PointF abs_P1 = getAbsPoint(p1, pOrigin, rotation);
				PointF deltaP1 = delta(abs_OldP1, abs_P1);
				logger.d(event.getPointerId(event.getActionIndex())
						+ " point absP1:x:" + abs_P1.x + " y:" + abs_P1.y
						+ " rx:" + rawX + " ry:" + rawY);
				// One finger: the view shifts by the screen delta since the last move. Moving from
				// (100,200) to (112,195) adds 12 to translationX and subtracts 5 from
				// translationY.
				if (!isTwoFinger) {
					float ntX = tX + deltaP1.x;
					float ntY = tY + deltaP1.y;
					v.setTranslationX(ntX);
					v.setTranslationY(ntY);
				}
				if (isTwoFinger) { // two finger is touching screen for
									// scale/rotation
					final int pointId = event.getPointerId(event.getActionIndex());
					// Only continues when the event's action index belongs to one of the two
					// tracked pointers.
					if (pointId != mSecondFingerId && pointId != mFirstFingerId)
						break;
					logger.d("point Two finger:" + pointId);
					if (event.getPointerCount() < 2)
						break;

					PointF p2 = new PointF(event.getX(1), event.getY(1));
					PointF abs_P2 = getAbsPoint(p2, pOrigin, rotation);
					PointF pM = mid(abs_P1, abs_P2);
					PointF pOM = mid(abs_OldP1, abs_OldP2);
					logger.d("P1:" + p1 + " P2:" + p2);
					logger.d("aP1:" + abs_P1 + " aP2:" + abs_P2);
					logger.d("rawX:" + rawX + " rawY:" + rawY);
					logger.d("pM:" + pM + " pOM:" + pOM);

					// The rotation step is the signed angle between the vector from the first
					// finger to the midpoint before and after the move. If that vector turns from
					// (10,0) to (0,10), the step is +90 degrees.
					PointF absOld = delta(abs_OldP1, pOM);
					PointF afterAng = delta(abs_P1, pM);
					double deltaDegree = Math
							.toDegrees(getIntersectAngel(absOld, afterAng,
									new PointF(0, 0)));

					logger.d("point rotation:" + rotation
							+ " deltaDegree:" + deltaDegree);
					// getIntersectAngel can return NaN when rounding pushes its cosine just
					// outside [-1,1]. Such an event leaves the rotation unchanged.
					if (!Double.isNaN(deltaDegree)) {
						rotation += deltaDegree;
						v.setRotation(rotation);
					} else {
						logger.d("point deltaDegree is NaN");
					}

					double distance = distance(p1, p2);
					// Switches between pinch (2) and two-finger drag (3). A zero or NaN spread
					// forces drag, and during drag a spread wider than last time returns to pinch.
					if (mStatus == 2) {
						if (Double.isNaN(distance) || distance <= 0) {
							distance = 0;
							mStatus = 3; // drag two finger
						}
					} else if (mStatus == 3) {
						if (Double.isNaN(distance) || distance <= 0) { // error
							distance = 0;
						} else if (distance > init_distance) {
							mStatus = 2; // zoom two finger
						}
					}

					final UnlimitedSizeLayout.LayoutParams params = (UnlimitedSizeLayout.LayoutParams) v
							.getLayoutParams();
					// Takes the length of the midpoint's movement and splits it into x and y
					// parts. The split uses the angle between that movement and the old line
					// between the fingers, and the direction of that line. The parts are then
					// scaled by the spread ratio.
					if (mStatus == 3) { // drag with two fingers
						logger.d("point drag two finger");

						PointF pDeltaM = delta(pM, pOM);
						PointF oldDeltaP2 = delta(abs_OldP2, abs_OldP1);
						double curRad = getIntersectAngel(oldDeltaP2,
								pDeltaM, new PointF(0, 0));
						double deltaX = distance(pDeltaM, new PointF(0, 0))
								* Math.abs(Math.sin(curRad))
								* Math.abs(sinP(oldDeltaP2))
								* Math.signum(pDeltaM.x);
						double deltaY = distance(pDeltaM, new PointF(0, 0))
								* Math.abs(Math.cos(curRad))
								* Math.abs(cosP(oldDeltaP2))
								* Math.signum(pDeltaM.y);
						if (!Double.isNaN(init_distance) && init_distance > 0) {
							logger.d("point init_distance non nan");
							deltaX = deltaX * distance / init_distance;
							deltaY = deltaY * distance / init_distance;
						}

						if (!Double.isNaN(curRad)) {
							logger.d("point not nan");
							// A step larger than 10 px on an axis is dropped to zero for that axis
							// in this event.
							if (Math.abs(deltaX) > 10)
								deltaX = 0;
							if (Math.abs(deltaY) > 10)
								deltaY = 0;
							v.setTranslationX((float) deltaX + tX);
							v.setTranslationY((float) deltaY + tY);
						}
						logger.d("==>point dx:" + (float) deltaX + " dy:"
								+ (float) deltaY);
					} else {
						// While pinching, the view follows the midpoint of the two fingers.
						v.setTranslationX(pM.x - pOM.x + tX);
						v.setTranslationY(pM.y - pOM.y + tY);
						logger.d("<==point dx:" + (pM.x - pOM.x) + " dy:"
								+ (pM.y - pOM.y));
					}

					logger.d("point init_distance:" + init_distance);
					// Without a previous spread there is no ratio to zoom by, and the pointer
					// state is not updated either.
					if (Double.isNaN(init_distance) || init_distance == 0)
						break;
					logger.d("pivotX:" + v.getPivotX() + " pivotY:"
							+ v.getPivotY());
					// Example: the spread goes from 120 to 150, so zoom is 1.25, and a 200x100
					// layout becomes 250x125.
					double zoom = distance / init_distance;
					if (mStatus == 2) { // zoom with two fingers
						v.setPivotX((float) (v.getPivotX() * zoom));
						v.setPivotY((float) (v.getPivotY() * zoom));
						final int newW = (int) (params.width * zoom);
						final int newH = (int) (params.height * zoom);
						int cW = newW;
						int cH = newH;
						// When shrinking, the shorter side is clamped and the longer side is
						// rederived. With MIN_SIZE 240, a 100x200 layout at zoom 0.5 gives newW
						// 50, so cW becomes 240 and cH becomes 240/100*200 = 480.
						if (zoom < 1) {
							if (params.width < params.height) {
								cW = Math.max(newW, MIN_SIZE);
								cH = (int) ((float) cW / params.width * params.height);
							} else {
								cH = Math.max(newH, MIN_SIZE);
								cW = (int) ((float) cH / params.height * params.width);
							}

							// Once the floor is reached, the listener switches to two-finger drag,
							// so further pinching moves the sticker instead of trying to shrink
							// it.
							if (cW == MIN_SIZE || cH == MIN_SIZE) {
								mStatus = 3;
								drag_two_finger_init_distance = distance;
							}
						}
						params.width = cW;
						params.height = cH;
						v.setLayoutParams(params);

						// zoom center adjust
						double oDist = distance(new PointF(0, 0),
								mid(p1, p2));
						double nDist = distance(new PointF(0, 0),
								mid(oldP1, oldP2));
						// Offsets the translation by (1 - zoom) times the distance from the view
						// origin to the local finger midpoint. The offset is split along the
						// direction of the screen midpoint, which keeps the sticker near the
						// fingers as it grows or shrinks.
						PointF adjust = new PointF(
								(float) (Math.abs(cosP(pM)) * oDist * (1 - zoom)),
								(float) (Math.abs(sinP(pM)) * oDist * (1 - zoom)));
						v.setTranslationX(v.getTranslationX()
								+ adjust.x);
						v.setTranslationY(v.getTranslationY()
								+ adjust.y);

						logger.d("point zoom: scale:" + zoom
								+ " w:" + params.width + " h:"
								+ params.height + " adjust: dx:"
								+ adjust.x + " dy:" + adjust.y);

					}

					// store oldp2
					abs_OldP2.set(abs_P2); // for delta
					init_distance = distance;
				}
				// The first finger's baseline is refreshed on every applied move, in both one- and
				// two-finger modes.
				abs_OldP1.set(abs_P1);
				oldP1.set(p1);
				break;
			case MotionEvent.ACTION_UP:
				final GifBiuProView mGifBiuProView = (GifBiuProView) v
						.findViewById(R.id.sev_sticker);
				// Marks that no first finger is tracked. The next ACTION_POINTER_DOWN then picks
				// one again.
				mFirstFingerId = -1;
				break;
			// Leaves two-finger mode when either tracked finger lifts. If the finger at index 0
			// lifted, the flag tells the next move to re-base its first point.
			case MotionEvent.ACTION_POINTER_UP:
				if (!isTwoFinger)
					break;
				if (event.getPointerCount() >= 2) {
					isTwoFinger = false;
					mSecondFingerId = -1;
					int index = event.getActionIndex();
					if (index == 0) { // primary pointer went up
						primaryPointerUp = true;
					}

				}
				break;
			// Only the first extra finger matters. The tracked first finger is looked up by id,
			// and when it is missing or is the new pointer, the other of indices 0 and 1 is used.
			case MotionEvent.ACTION_POINTER_DOWN:
				if (isTwoFinger)
					break;
				if (event.getPointerCount() >= 2) {
					int index = event.getActionIndex();
					int firstIndex = event.findPointerIndex(mFirstFingerId);
					if (firstIndex < 0 || firstIndex == index) {
						firstIndex = index == 0 ? 1 : 0;
						mFirstFingerId = event.getPointerId(firstIndex);
					}
					oldP1 = new PointF(event.getX(firstIndex), event
							.getY(firstIndex));
					oldP2 = new PointF(event.getX(index), event.getY(index));

					abs_OldP1 = getAbsPoint(oldP1, pOrigin, rotation);
					abs_OldP2 = getAbsPoint(oldP2, pOrigin, rotation);

					// Maps the second finger's screen point back into the unrotated local frame,
					// by undoing the screen offset and then the rotation. A second finger outside
					// the view's bounds does not start a pinch.
					final float[] ps = { abs_OldP2.x, abs_OldP2.y };
					final Matrix matrix = new Matrix();
					matrix.reset();
					matrix.postTranslate(-lLocation[0], -lLocation[1]);
					matrix.postRotate(-rotation, 0, 0);
					float[] rs = new float[2];
					matrix.mapPoints(rs, ps);
					final RectF viewRect = new RectF(0, 0, right - left, bottom
							- top);

					if (!viewRect.contains(rs[0], rs[1]))
						break;

					// Enters pinch mode and seeds the spread from the two screen-space points.
					mStatus = 2;
					isTwoFinger = true;
					mSecondFingerId = event.getPointerId(index);
					init_distance = distance(abs_OldP1, abs_OldP2);

					final PointF old_pivot = new PointF(v.getPivotX(), v
							.getPivotY());
					final PointF new_pivot = mid(oldP1, oldP2);

					// update pivot point to make scale/rotate on center point
					final PointF deltaPivot = delta(old_pivot, new_pivot);
					// The pivot already sits at the finger midpoint, so nothing needs adjusting.
					if (deltaPivot.x == 0 && deltaPivot.y == 0)
						break;
					v.setPivotX(new_pivot.x);
					v.setPivotY(new_pivot.y);
					final double pivotRad = Math.toRadians(rotation);
					v.setTranslationX((float) (tX - deltaPivot.x
							+ deltaPivot.x * Math.cos(pivotRad) - deltaPivot.y
							* Math.sin(pivotRad)));
					v.setTranslationY((float) (tY - deltaPivot.y
							+ deltaPivot.x * Math.sin(pivotRad) + deltaPivot.y
							* Math.cos(pivotRad)));

				}
				break;
			}

			return true;
		}

		// Rotates the local point aP about the origin by rotation degrees and then offsets it by
		// bP. It works in polar form: alpha is aP's angle from the +x axis, and r is its length.
		// Example: (10,0) at 90 degrees with origin (100,100) gives (100,110). A point at the
		// origin maps to bP.
		private PointF getAbsPoint(PointF aP, PointF bP, double rotation) {
			double alpha = getIntersectAngel(new PointF(1, 0), aP, new PointF(
					0, 0));
			double relAlpha = Math.toRadians(rotation);
			double r = Math.sqrt(Math.pow(aP.x, 2) + Math.pow(aP.y, 2));
			return new PointF(
					(float) (r * (Math.cos(alpha)
							* Math.cos(relAlpha) - Math.sin(alpha)
							* Math.sin(relAlpha)) + bP.x),
					(float) (r * (Math.sin(alpha)
							* Math.cos(relAlpha) + Math.cos(alpha)
							* Math.sin(relAlpha)) + bP.y));
		}

		// Euclidean distance between the two points.
		private double distance(PointF a, PointF b) {
			return Math.sqrt(Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2));
		}

		// Vector from a to b, that is b minus a.
		private PointF delta(PointF a, PointF b) {
			return new PointF(b.x - a.x, b.y - a.y);
		}

		private PointF mid(PointF a, PointF b) {
			return new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
		}

		/**
		 * @param a
		 *            point
		 * @return sin value from point a to (0, 0)
		 */
		private double sinP(PointF a) {
			// A zero-length vector returns 0 instead of dividing by zero.
			double r = Math.sqrt(a.x * a.x + a.y * a.y);
			return r != 0 ? a.y / r : 0;
		}

		// Cosine counterpart of sinP, computed as x over the length, with 0 for a zero-length
		// vector.
		private double cosP(PointF a) {
			double r = Math.sqrt(a.x * a.x + a.y * a.y);
			return r != 0 ? a.x / r : 0;
		}

		/**
		 * @return the signed radian (-pi~pi) from line(center, a) to line
		 *         (center, b), or 0 if a or b lies on center.
		 */
		private double getIntersectAngel(PointF a, PointF b, PointF center) {
			double cos_c, cos_a, cos_b, sin_a, sin_b, sin_c;

			double x_a = a.x - center.x;
			double y_a = a.y - center.y;
			if (x_a == 0 && y_a == 0)
				return 0;
			double r_a = Math.sqrt(Math.pow(x_a, 2) + Math.pow(y_a, 2));
			sin_a = y_a / r_a;
			cos_a = x_a / r_a;

			double x_b = b.x - center.x;
			double y_b = b.y - center.y;
			if (x_b == 0 && y_b == 0)
				return 0;
			double r_b = Math.sqrt(Math.pow(x_b, 2) + Math.pow(y_b, 2));
			sin_b = y_b / r_b;
			cos_b = x_b / r_b;

			// The law of cosines gives the unsigned angle between the two vectors. Example:
			// a=(1,0) and b=(0,1) give cos_c 0, so arcCosC is pi/2.
			cos_c = (Math.pow(r_a, 2) + Math.pow(r_b, 2) - (Math.pow(x_a - x_b,
					2) + Math.pow(y_a - y_b, 2)))
					/ (2 * r_a * r_b);

			double arcCosC = Math.acos(cos_c);

			// The sign comes from sin(beta-alpha). For a=(1,0) and b=(0,1), sin_c is 1, so the
			// result is +pi/2. Swapping a and b gives -pi/2.
			sin_c = sin_b * cos_a - cos_b * sin_a; // sin_C =
													// sin(beta-alpha)
													// = sinB*cosA -
													// cosB*sinA
			cos_c = cos_b * cos_a + sin_b * sin_a;
			logger.d("start:" + a + " end:" + b + " center:" + center);
			logger.d("cosA:" + cos_a + " sinA:" + sin_a + " cosB:" + cos_b
					+ " sinB:" + sin_b);
			logger.d("arcCosC:" + arcCosC + " sinC:" + sin_c + " cosC:" + cos_c);
			return arcCosC * Math.signum(sin_c);
		}

		// Debug logging of the action, of every pointer's index and id, and of the tracked finger
		// ids.
		private void printPoints(MotionEvent event) {
			if (event != null) {

				String actionStr = "";
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					actionStr = "Move";
					break;
				case MotionEvent.ACTION_DOWN:
					actionStr = "Primary Down";
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					actionStr = "Others Down";
					break;
				case MotionEvent.ACTION_UP:
					actionStr = "Primary Up";
					break;
				case MotionEvent.ACTION_POINTER_UP:
					actionStr = "Others Up";
					break;
				}

				int count = event.getPointerCount();
				for (int i = 0; i < count; i++) {
					logger.d("Points Info: Point index:" + i + " id:"
							+ event.getPointerId(i));

				}
				logger.d("             Action[" + actionStr + "] point index:"
						+ event.getActionIndex() + " id:"
						+ event.getPointerId(event.getActionIndex()));
				logger.d("P1:" + mFirstFingerId + " P2:" + mSecondFingerId);
			}
		}

	};

	/**
	 * Stops playback, hides the delete icon's parent view, notifies the host and records an
	 * analytics event, in that order.
	 */
	private OnClickListener deleteListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// stop playing the sticker
			clearBitmap();

			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) {

				parent.setVisibility(View.GONE);
			}
			if (onDeleteCallBack != null) {
				onDeleteCallBack.onDelete();
			}

			AnalyseUtil.onEvent(getContext(), "CAMERA_STICKER_DELETE");
		}
	};

	public void startPlay() {
	}

	/**
	 * Builds a mirrored copy of every frame with BitmapUtils.flip and reinstalls them through
	 * setBitmap, which also clears the sticker view's status. With no frames, only the analytics
	 * event is sent.
	 */
	private OnClickListener flipListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			List<Bitmap> bitmapList = stickerView.getBitmapList();
			if (bitmapList != null && bitmapList.size() > 0) {
				List<Bitmap> flipBitmapList = new ArrayList<Bitmap>();
				for (int i = 0; i < bitmapList.size(); i++)
					flipBitmapList.add(BitmapUtils.flip(bitmapList.get(i)));
				if (flipBitmapList.size() > 0)
					setBitmap(flipBitmapList);
			}

			AnalyseUtil.onEvent(getContext(), "CAMERA_STICKER_FLIP");
		}
	};

	/**
	 * Dragging the resize handle changes this view's layout size while keeping the sticker's
	 * aspect ratio. Each move adds the total offset since ACTION_DOWN to the view's size at the
	 * time of that event.
	 */
	private OnTouchListener resizeListener = new OnTouchListener() {
		private float resize_x, resize_y, init_x, init_y;
		private float preScaleX;
		private float preScaleY;
		private boolean isShrinked = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (stickerLayout == null)
				return false;

			final ViewGroup parent = (ViewGroup) findViewById(R.id.sev_root);
			final RelativeLayout centerLayout = (RelativeLayout) findViewById(R.id.sev_assistant_border);

			if (parent == null)
				return false;

			final int vW = StickerEditView.this.getWidth();
			final int vH = StickerEditView.this.getHeight();

			float x = event.getX(0);
			float y = event.getY(0);

			// The aspect ratio comes from the sticker model when one is set, and from the current
			// view size otherwise.
			int sW = vW;
			int sH = vH;
			if (sticker != null) {
				sW = sticker.getStickerWidth();
				sH = sticker.getStickerHeight();
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				resize_x = x;
				init_x = x;
				resize_y = y;
				init_y = y;
				preScaleX = centerLayout.getScaleX();
				preScaleY = centerLayout.getScaleY();

				AnalyseUtil.onEvent(getContext(), "CAMERA_STICKER_RESIZE");
				break;

			case MotionEvent.ACTION_MOVE:
				float totalDeltaX = x - init_x;
				float totalDeltaY = y - init_y;

				// Uses the larger of the two offsets and splits it by aspect ratio. Example: with
				// sticker 300x150 and a drag of (+40,+10), deltaXY is 40, width grows by 40 and
				// height grows by 150*40/300 = 20.
				float deltaXY = Math.max(totalDeltaX, totalDeltaY);
				totalDeltaX = sW * deltaXY / Math.max(sW, sH);
				totalDeltaY = sH * deltaXY / Math.max(sW, sH);

				float newWidth = (float) vW + totalDeltaX;
				float newHeight = (float) vH + totalDeltaY;

				// Clamps the wider result to MIN_SIZE and derives the other side. With sticker
				// 300x150 and MIN_SIZE 240, a width of 200 becomes 240 and the height becomes
				// 150*240/300 = 120.
				if (newWidth > newHeight) {
					newWidth = Math.max(newWidth, MIN_SIZE);
					newHeight = sH * newWidth / Math.max(sW, sH);
				} else {
					newHeight = Math.max(newHeight, MIN_SIZE);
					newWidth = sW * newHeight / Math.max(sW, sH);
				}

				final UnlimitedSizeLayout.LayoutParams params = (UnlimitedSizeLayout.LayoutParams) StickerEditView.this
						.getLayoutParams();
				params.width = (int) newWidth;
				params.height = (int) newHeight;

				StickerEditView.this.setLayoutParams(params);
				// Centres the pivot on the new size, so later rotation and zoom turn about the
				// middle.
				StickerEditView.this.setPivotX(params.width / 2);
				StickerEditView.this.setPivotY(params.height / 2);

				resize_x = x;
				resize_y = y;

				logger.d("OnResize: totalDeltaX:" + totalDeltaX + " deltaY:"
						+ totalDeltaY + " vW:" + vW + " vH:" + vH + " newWidth:"
						+ newWidth + " newHeight:" + newHeight + " sW:" + sW
						+ " sH:" + sH + " vR:" + (float) vW / vH + " r:"
						+ newWidth / newHeight + " sR:" + (float) sW / sH);
				break;
			}
			return true;
		}
	};
	/**
	 * Dragging the rotate handle turns the view about its pivot's screen position. Each move adds
	 * the angle the finger has swept since the previous move.
	 */
	private OnTouchListener rotateTouchListener = new OnTouchListener() {

		private long time;
		private int cur_width, cur_height;
		private int[] curLocation = { -1, -1 };
		private float init_x, init_y, cur_x, cur_y, cur_pivotX, cur_pivotY,
				cur_rotation;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			float x = event.getRawX();
			float y = event.getRawY();

			float pivotX = StickerEditView.this.getPivotX();
			float pivotY = StickerEditView.this.getPivotY();

			int width = StickerEditView.this.getWidth();
			int height = StickerEditView.this.getHeight();

			int[] location = { -1, -1 };
			StickerEditView.this.getLocationOnScreen(location);

			float rotation = StickerEditView.this.getRotation();

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				init_x = x;
				cur_x = x;
				init_y = y;
				cur_y = y;
				cur_pivotX = pivotX;
				cur_pivotY = pivotY;
				cur_rotation = rotation;

				curLocation[0] = location[0];
				curLocation[1] = location[1];
				cur_width = width;
				cur_height = height;
				// Captures the pivot, screen location, rotation and touch point. The first
				// ACTION_MOVE measures against these.
				time = System.currentTimeMillis();

				AnalyseUtil.onEvent(getContext(), "CAMERA_STICKER_ROTATE");

				break;

			case MotionEvent.ACTION_MOVE:

				double deltaX = pivotX - cur_pivotX;
				double deltaY = pivotY - cur_pivotY;

				double locDeltaX = curLocation[0] - location[0];
				double locDeltaY = curLocation[1] - location[1];

				double a = Math.sqrt(Math.pow(cur_x - cur_pivotX, 2.0D)
						+ Math.pow(cur_y - cur_pivotY, 2.0D));
				double b = Math.sqrt(Math.pow(x - pivotX, 2.0D)
						+ Math.pow(y - pivotY, 2.0D));
				double c = Math.sqrt(Math.pow(x - (cur_x + deltaX), 2.0D)
						+ Math.pow(y - (cur_y + deltaY), 2.0D));
				double cosC = (Math.pow(a, 2.0D) + Math.pow(b, 2.0D) - Math
						.pow(c, 2.0D)) / (2 * a * b);
				double angel = Math.acos(cosC);
				double degree = Math.toDegrees(angel);

				double rA = Math.sqrt(Math.pow(pivotX, 2.0D)
						+ Math.pow(pivotY, 2.0D));
				// Estimates the pivot's screen position from the view's screen location plus the
				// local pivot rotated by the view's rotation.
				double abs_pivotX = location[0]
						+ pivotX * Math.cos(Math.toRadians(rotation)) - pivotY * Math.sin(Math.toRadians(rotation));
				double abs_pivotY = location[1]
						+ pivotX * Math.sin(Math.toRadians(rotation)) + pivotY * Math.cos(Math.toRadians(rotation));

				double rCur = Math.sqrt(Math.pow(cur_pivotX, 2.0D)
						+ Math.pow(cur_pivotY, 2.0D));
				double cur_abs_pivotX = curLocation[0]
						+ cur_pivotX * Math.cos(Math.toRadians(cur_rotation)) - cur_pivotY * Math.sin(Math.toRadians(cur_rotation));
				double cur_abs_pivotY = curLocation[1]
						+ cur_pivotX * Math.sin(Math.toRadians(cur_rotation)) + cur_pivotY * Math.cos(Math.toRadians(cur_rotation));

				// 求得两边长
				double r1 = Math.sqrt(Math.pow(cur_x - cur_abs_pivotX, 2.0D)
						+ Math.pow(cur_y - cur_abs_pivotY, 2.0D));
				// Sine and cosine are taken as x/r and y/r, which measures the angle from the y
				// axis and reverses its sign. That is why the step is subtracted further down.
				double sinA = (cur_x - cur_abs_pivotX) / r1;
				double cosA = (cur_y - cur_abs_pivotY) / r1;

				double r2 = Math.sqrt(Math.pow(x - abs_pivotX, 2.0D)
						+ Math.pow(y - abs_pivotY, 2.0D));
				double sinB = (x - abs_pivotX) / r2;
				double cosB = (y - abs_pivotY) / r2;

				// 计算余弦和正弦
				double sinC = sinB * cosA - cosB * sinA; // sin_C = sin(beta-alpha) =
													// sinB*cosA - cosB*sinA
				double cosC2 = cosB * cosA + sinB * sinA;

				// 计算弧度制的角度
				double deltaRadian = Math.asin(sinC);

				double deltaDegree = Math.toDegrees(deltaRadian);

				// Example: with the pivot at (0,0), moving from (0,100) to (10,100) gives sinC of
				// about 0.0995. That is roughly 5.7 degrees, so the rotation drops by about 5.7
				// and the sticker turns with the finger. asin keeps each step within plus or minus
				// 90 degrees.
				cur_rotation -= deltaDegree;

				StickerEditView.this.setRotation(cur_rotation);
				logger.d("Rotate: x:" + (x - abs_pivotX) + " y:"
						+ (y - abs_pivotY) + " cX:"
						+ (cur_x - cur_abs_pivotX) + " cY:"
						+ (cur_y - cur_abs_pivotY) + " pX:" + pivotX + " pY:"
						+ pivotY + " cPX:" + cur_pivotX + " cPY:"
						+ cur_pivotY + " lX:" + location[0] + " lY:"
						+ location[1] + " clX:" + curLocation[0] + " clY:"
						+ curLocation[1] + " sinDelta:" + sinC + " r:" + cur_rotation
						+ " ddegree:" + deltaDegree + " dR:" + deltaRadian + " degree:"
						+ degree);

				// Makes the current event the baseline, so the next move measures only its own
				// increment.
				cur_pivotX = StickerEditView.this.getPivotX();
				cur_pivotY = StickerEditView.this.getPivotY();

				cur_x = x;
				cur_y = y;

				StickerEditView.this.getLocationOnScreen(location);
				curLocation[0] = location[0];
				curLocation[1] = location[1];

				cur_width = StickerEditView.this.getWidth();
				cur_height = StickerEditView.this.getHeight();
			}

			return true;
		}
	};

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		logger.d(".onSizeChanged");
	}

	/**
	 * Only stops playback of the sticker view.
	 */
	private void clearBitmap() {
		if (stickerView != null) {
			stickerView.stopPlay();
		}
	}

	/**
	 * Shows the four handles and picks the borders. When the assistant border is scaled below 1 on
	 * both axes, the sticker layout gets a dashed border and the assistant a solid one. Otherwise
	 * the sticker layout is solid and the assistant has none.
	 */
	public void showEdit() {
		if (ivDelete != null) {
			ivDelete.setVisibility(View.VISIBLE);
		}

		if (ivRotate != null) {
			ivRotate.setVisibility(View.VISIBLE);
		}

		if (ivFlip != null) {
			ivFlip.setVisibility(View.VISIBLE);
		}

		if (ivResize != null) {
			ivResize.setVisibility(View.VISIBLE);
		}

		if (stickerLayout != null && assistantLayout != null) {
			if (assistantLayout.getScaleX() < 1
					&& assistantLayout.getScaleY() < 1) {
				stickerLayout
						.setBackgroundResource(R.drawable.sticker_edit_view_dashed_border);
				assistantLayout
						.setBackgroundResource(R.drawable.sticker_edit_view_solid_border);
			} else {
				stickerLayout
						.setBackgroundResource(R.drawable.sticker_edit_view_solid_border);
				assistantLayout
						.setBackgroundResource(R.drawable.sticker_edit_view_none_border);
			}

		}

		isEdit = true;
	}

	/**
	 * Uses INVISIBLE, so the handles keep their layout space, and removes both borders. The next
	 * touch down on the body calls showEdit again.
	 */
	public void hideEdit() {
		if (ivDelete != null) {
			ivDelete.setVisibility(View.INVISIBLE);
		}

		if (ivRotate != null) {
			ivRotate.setVisibility(View.INVISIBLE);
		}

		if (ivFlip != null) {
			ivFlip.setVisibility(View.INVISIBLE);
		}

		if (ivResize != null) {
			ivResize.setVisibility(View.INVISIBLE);
		}

		if (stickerLayout != null) {
			stickerLayout
					.setBackgroundResource(R.drawable.sticker_edit_view_none_border);
		}

		if (assistantLayout != null) {
			assistantLayout
					.setBackgroundResource(R.drawable.sticker_edit_view_none_border);
		}

		isEdit = false;
	}

	/**
	 * @return true if sticker can be edit or under editing
	 */

	public boolean isEdit() {
		return isEdit;
	}

	/**
	 * Fired on every ACTION_DOWN on the sticker body, before showEdit runs.
	 */
	public interface OnTouchCallBack {
		void onTouch();
	}

	/**
	 * Fired after the delete handle has stopped playback and hidden its parent.
	 */
	public interface OnDeleteCallBack {
		void onDelete();
	}

}
