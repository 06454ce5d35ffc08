/*
 * A sticker tile for a picker: it inflates an image view, a label and a "new" badge, and holds the
 * Sticker it shows so callers can read it back. The badge starts hidden and is switched by showNew
 * and hideNew.
 */
package im.kuaipai.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.live.top.dto.sticker.Sticker;

import im.kuaipai.R;

public class StickerPreviewView extends RelativeLayout{

    /**
     * Exposed through getImageView so callers can load the sticker image into it.
     */
    private GifBiuProView imageView;
    private RelativeLayout imageViewLayout;
    private TextView textView;
    /**
     * Only stored and returned here; the view does not draw it itself.
     */
    private Sticker sticker;

    private boolean isSelected;

    private ImageView newSticker;

    public StickerPreviewView(Context context) {
        this(context, null);
    }

    public StickerPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.widget_sticker_preview, this);

        imageViewLayout = (RelativeLayout) findViewById(R.id.image_view_layout);
        imageView = (GifBiuProView) findViewById(R.id.image_view);
        textView = (TextView) findViewById(R.id.text_view);
        newSticker = (ImageView) findViewById(R.id.new_sticker);
        // The badge starts hidden and appears only after showNew().
        newSticker.setVisibility(GONE);
    }

    public void setText(CharSequence text){
        textView.setText(text);
    }

    public void setTextColor(int color){
        textView.setTextColor(color);
    }

    /**
     * Colors only the image view, not this layout's own background.
     */
    @Override
    public void setBackgroundColor(int color) {
        imageView.setBackgroundColor(color);
    }

    public GifBiuProView getImageView() {
        return imageView;
    }

    @Override
    public boolean isSelected() {
        return super.isSelected();
    }

    public void selected(){
    }

    public void unSelected(){
    }

    public Sticker getSticker() {
        return sticker;
    }

    public void setSticker(Sticker sticker) {
        this.sticker = sticker;
    }

    public void showNew(){
        newSticker.setVisibility(View.VISIBLE);
    }

    public void hideNew(){
        newSticker.setVisibility(View.GONE);
    }
}
