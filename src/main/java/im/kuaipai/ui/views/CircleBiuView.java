/*
 * Turns a bitmap into circle-clipped frames and plays them back and forth. setImageBitmap treats a
 * square bitmap as one frame and a taller or wider one as a vertical strip. It cuts the strip into
 * square frames, clips each to a circle and stores it in bitmapList. On each call, drawBitmap
 * scales the current frame into the view's rect.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.belvinor.flying.bitmap.view.GifBiuView;

public class CircleBiuView extends GifBiuProView{
    private Paint ovalPaint = new Paint();

    public CircleBiuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ovalPaint = new Paint();
    }

    public CircleBiuView(Context context) {
        this(context, null);
    }

    public CircleBiuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setImageBitmap(@NonNull Bitmap srcBmp) {
        bitmapList.clear();
        superLargeBmp=true;
        if(srcBmp.getWidth()!=srcBmp.getHeight()){
            // When no frame count is set, it is estimated assuming 3:4 frames: a 300x1600 strip
            // gives 1600*3/4/300 = 4.
            if (bmSize==0){
                bmSize = srcBmp.getHeight()*3/4/srcBmp.getWidth();
            }
            spiltBitmap(srcBmp);
        }else{
            bmSize=1;
            try {
                bitmapList.add(getCropBitmap(srcBmp));
            }catch (NullPointerException e) {
                logger.e(e.getMessage(), e);
            }
        }
        // The frames now live in bitmapList, so the list type is selected and drawing is enabled.
        picType = GifBiuView.SrcType.NUMBERS_PIC;
        downloadFlag = 0;
        invalidate();
    }

    @Override
    protected void spiltBitmap(Bitmap srcBmp){
        try {
            int h=srcBmp.getHeight()/bmSize;
            int dy=0;
            if(h>srcBmp.getWidth()){
                dy = (h-srcBmp.getWidth())/2;
            }
            for (int i = 0; i < bmSize; i++) {
                if(h*i+dy+srcBmp.getWidth()<=srcBmp.getHeight()){
                    try {
                        bitmapList.add(getCropBitmap(Bitmap.createBitmap(srcBmp, 0, h*i+dy, srcBmp.getWidth(), srcBmp.getWidth())));
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                }
            }
            bmSize = bitmapList.size();
        } catch (Exception e) {}
    }

    /**
     * Draws an opaque circle and then the source with SRC_IN, so pixels survive only inside the
     * circle and the rest stay transparent; the diameter is the width, so square input gives a
     * full circle.
     */
    private Bitmap getCropBitmap(Bitmap rawBitmap) {
        if (rawBitmap == null) {
            return null;
        }

        Bitmap output = Bitmap.createBitmap(rawBitmap.getWidth(), rawBitmap.getHeight(), rawBitmap.getConfig());
        Canvas canvas = new Canvas(output);

        ovalPaint = new Paint();
        ovalPaint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2, output.getWidth() / 2, ovalPaint);
        ovalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect myRect = new Rect(0, 0, output.getWidth(), output.getHeight());
        canvas.drawBitmap(rawBitmap, myRect, myRect, ovalPaint);


        return output;
    }

    @Override
    public void drawBitmap(Canvas canvas) {
        if (canvas == null) return;
        canvas.setDrawFilter(paintFlagsDrawFilter);

        if (this.picType == null) this.picType = GifBiuView.SrcType.NUMBERS_PIC;
        int index=0;
        // The modulo keeps the index inside the frame count; with bmSize zero the raw index is
        // used.
        if (bmSize==0){
            index = curIndex;
        }else{
            index =curIndex%bmSize;
        }

        switch (this.picType){
            case NUMBERS_PIC:
                if (bitmapList != null && bitmapList.size() > 0 && !bitmapList.get(0).isRecycled()) {
                    if (bmSize == 1){
                        if (bitmapList.get(0) != null && !bitmapList.get(0).isRecycled()) {
                            // Each frame is drawn whole and scaled into rect, with no aspect crop.
                            Rect src = new Rect(0,0,bitmapList.get(0).getWidth(),bitmapList.get(0).getHeight());
                            canvas.drawBitmap(bitmapList.get(0), src, rect, null);
                        }
                    }else{
                        if (index < bitmapList.size() && bitmapList.get(index) != null && !bitmapList.get(index).isRecycled()) {
                            Rect src = new Rect(0,0,bitmapList.get(index).getWidth(),bitmapList.get(index).getHeight());
                            canvas.drawBitmap(bitmapList.get(index), src, rect, null);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Same ping-pong stepping as in BiuWallpaperPreview, advanced after each draw.
        if (bmSize!=0) {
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
