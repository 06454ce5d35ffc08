/*
 * Previews an image, given as the launching intent's data URI, in a view whose height equals the
 * screen width. The view is sized in onCreate, the bitmap is read through MediaStore in onStart,
 * and onDestroy recycles both the bitmap and the view's temporary data. If saving GIFs is switched
 * off in preferences, a warning toast is shown and the screen closes at once.
 */
package im.kuaipai.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.belvinor.flying.image.util.BitmapUtils;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.ui.views.GifBiuProView;

import java.io.IOException;

public class PreviewActivity extends BaseActivity {

    private final com.belvinor.flying.log.Logger logger = com.belvinor.flying.log.Logger.getInstance(PreviewActivity.class.getSimpleName());

    private GifBiuProView mGifBiuProView;

    private Uri mUri = null;

    private Bitmap mSrcImg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        initHeader(R.string.preview_title, R.drawable.titlebar_arrow_back_ion,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PreviewActivity.this.finish();
                    }
                }, 0, null);
        mGifBiuProView = (GifBiuProView) findViewById(R.id.gif_biu_pro);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mGifBiuProView
                .getLayoutParams();
        // Only the height is set, to the display width; the width comes from the layout.
        layoutParams.height = DisplayUtil.getDisplayWidth();

        mGifBiuProView.setLayoutParams(layoutParams);
        // A finish() called from onCreate skips onStart and onResume, so loadImage never runs in
        // that case.
        if (!im.kuaipai.app.settings.PreferenceUtils.getSaveGifStatus()) {
            ToastUtil.showToast(R.string.close_save_gif_waring);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        im.kuaipai.commons.utils.AnalyseUtil.onPageStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        im.kuaipai.commons.utils.AnalyseUtil.onPageEnd(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because loading happens in onStart, the image is read again each time the activity
        // becomes visible.
        loadImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtils.recycle(mSrcImg);
        // Called without a null check, since mGifBiuProView is assigned in onCreate before any
        // early exit.
        mGifBiuProView.recycleTemp();
    }

    private void loadImage() {
        Intent intent = getIntent();
        mUri = intent.getData();
        try {
            // On an IOException the error is logged and shown. mSrcImg then stays as it was, null
            // on the first load, and nothing plays.
            mSrcImg = MediaStore.Images.Media.getBitmap(getContentResolver(),
                    mUri);
        } catch (IOException e) {
            logger.e("[loadImage]" + mUri, e);
            ToastUtil.showToast(R.string.preview_read_image_failed);
        }
        if (mSrcImg != null) {
            mGifBiuProView.setImageBitmap(mSrcImg);
        }
    }

}
