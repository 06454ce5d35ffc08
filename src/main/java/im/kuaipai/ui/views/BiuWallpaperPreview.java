/*
 * Draws one frame of a wallpaper preview per call. Each source frame is cropped to the view's
 * aspect ratio and the crop is centered. The frame index then steps back and forth across the
 * frames. Frames come from inherited state: either one bitmap holding bmSize frames stacked
 * vertically, or a list of separate bitmaps.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.belvinor.flying.bitmap.view.GifBiuView;

public class BiuWallpaperPreview extends GifBiuProView {
    public BiuWallpaperPreview(Context context) {
        super(context);
    }

    public BiuWallpaperPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BiuWallpaperPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void drawBitmap(Canvas canvas) {
        if (canvas == null) return;
        // While downloadFlag is nonzero, nothing is drawn and the index does not advance.
        if (this.downloadFlag != 0) return;
        canvas.setDrawFilter(paintFlagsDrawFilter);

        // With no type set, the source is treated as a single stacked bitmap.
        if (this.picType == null) this.picType = GifBiuView.SrcType.ONE_PIC;
        int index = curIndex;

        switch (this.picType) {
            case ONE_PIC:
                if (srcBitmap != null && !srcBitmap.isRecycled() && bmSize > 0 && bmpWidth > 0 && bmpHeight > 0) {
                    int sourceX = 0;
                    int sourceY = 0;
                    // The frame height is the bitmap height split into bmSize rows, and
                    // sourceWidth is the crop width that matches bmpWidth:bmpHeight at that
                    // height.
                    int sourceW = srcBitmap.getHeight() / bmSize;
                    int sourceH = srcBitmap.getHeight() / bmSize;
                    int sourceWidth = bmpWidth * sourceW / bmpHeight;
                    // If the crop is too wide for the bitmap, use the full width, shrink the
                    // height to keep the ratio and center vertically; otherwise keep the full
                    // frame height and center horizontally. Example: a 300x1200 bitmap with bmSize
                    // 4 has 300-pixel frames, and a 200x400 target needs 150 pixels of width, so
                    // sourceX is 75.
                    if (sourceWidth > srcBitmap.getWidth()) {
                        sourceWidth = srcBitmap.getWidth();
                        sourceH = bmpHeight * srcBitmap.getWidth() / bmpWidth;
                        sourceY = (sourceW - sourceH) / 2;
                    } else {
                        sourceH = sourceW;
                        sourceWidth = bmpWidth * sourceW / bmpHeight;
                        sourceX = (srcBitmap.getWidth() - sourceWidth) / 2;
                    }
                    if (bmSize == 1) {
                        Rect src = new Rect(sourceX, sourceY, sourceWidth + sourceX, sourceH + sourceY);
                        canvas.drawBitmap(srcBitmap, src, rect, null);
                    } else {
                        // Moves the crop down to the current frame's row; for example, frame 2 of
                        // 300-pixel rows starts 600 pixels lower.
                        sourceY += index * sourceW;
                        Rect src = new Rect(sourceX, sourceY, sourceWidth + sourceX, sourceH + sourceY);
                        canvas.drawBitmap(srcBitmap, src, rect, null);
                        logger.d("Src:" + src.flattenToString() + " dest:" + rect.flattenToString());
                    }
                }
                break;
            case NUMBERS_PIC:
                if (bitmapList != null && bitmapList.size() > 0 && !bitmapList.get(0).isRecycled()) {
                    int sourceX = 0;
                    int sourceY = 0;
                    // Here sourceH carries the crop width and sourceW the crop height, as the Rect
                    // below shows; both are sized from the frame at index and centered the same
                    // way as above.
                    int sourceW = bmpWidth;
                    int sourceH = bitmapList.get(index).getHeight() * bmpWidth / bmpHeight;
                    if (sourceH > bitmapList.get(index).getWidth()) {
                        sourceH = bitmapList.get(index).getWidth();
                        sourceW = bmpHeight * bitmapList.get(index).getWidth() / bmpWidth;
                        sourceY = (bitmapList.get(index).getHeight() - sourceW) / 2;
                    } else {
                        sourceW = bitmapList.get(index).getHeight();
                        sourceH = bmpWidth * bitmapList.get(index).getHeight() / bmpHeight;
                        sourceX = (bitmapList.get(index).getWidth() - sourceH) / 2;
                    }
                    if (bmSize == 1) {
                        if (bitmapList.get(0) != null && !bitmapList.get(0).isRecycled()) {
                            Rect src = new Rect(sourceX, sourceY, sourceH + sourceX, sourceW + sourceY);
                            canvas.drawBitmap(bitmapList.get(0), src, rect, null);
                        }
                    } else {
                        if (bitmapList.get(index) != null && !bitmapList.get(index).isRecycled()) {
                            Rect src = new Rect(sourceX, sourceY, sourceH + sourceX, sourceW + sourceY);
                            canvas.drawBitmap(bitmapList.get(index), src, rect, null);
                            logger.d("Src:" + src.flattenToString() + " dest:" + rect.flattenToString());
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Ping-pong stepping flips op at either end, so with bmSize 3 the index runs 0, 1, 2, 1,
        // 0, 1 and so on.
        if (bmSize > 1) {
            if (curIndex >= bmSize - 1) {
                op = -1;
            }
            if (curIndex <= 0) {
                op = 1;
            }
            curIndex += op;
        }
    }
}
