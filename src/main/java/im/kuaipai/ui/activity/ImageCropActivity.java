/*
 * Crops an image given by file path. actionImageCrop builds the launch intent. onCreate reads the
 * paths, sets a 720x720 output on the crop view and starts a loader that decodes the source off
 * the main thread. OK either returns the cropped bytes under EXTRA_DATA or saves them to the
 * output path and returns that path under EXTRA_RETURN_DATA_PATH. Cancel, or a crop that yields
 * nothing, finishes without setting RESULT_OK, so the caller receives the default cancelled
 * result.
 */
package im.kuaipai.ui.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.ui.views.BiuCropImageView;
import im.kuaipai.util.BitmapUtils;

public class ImageCropActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Bitmap>, View.OnClickListener {

    public static final String EXTRA_DATA = "extra_data";

    private static final String EXTRA_SRC_IMAGE_PATH = "file_src_path_extra";

    private String mFileSrcPath;

    private static final String EXTRA_OUT_IMAGE_PATH = "file_out_path_extra";

    private String mFileOutPath;

    private static final String EXTRA_RETURN_DATA = "return_data_extra";

    public static final String EXTRA_RETURN_DATA_PATH = "return_path_extra";

    /**
     * If the intent lacks the extra, this defaults to true and the cropped bytes are returned.
     */
    private boolean mNeedData=true;

    private BiuCropImageView mCropImageView;

    /**
     * Always sets the return-data flag to true, so launches built here get the bytes back in
     * EXTRA_DATA, and the output path is not used by onClick.
     */
    public static Intent actionImageCrop(Activity context, String imageSrcPath, String imageOutPath){
        Intent intent = new Intent();
        intent.setClass(context,ImageCropActivity.class);
        intent.putExtra(EXTRA_SRC_IMAGE_PATH, imageSrcPath);
        intent.putExtra(EXTRA_OUT_IMAGE_PATH, imageOutPath);
        intent.putExtra(EXTRA_RETURN_DATA,true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crop_image_layout);

        Intent intent = getIntent();
        mFileOutPath = intent.getStringExtra(EXTRA_OUT_IMAGE_PATH);
        mFileSrcPath = intent.getStringExtra(EXTRA_SRC_IMAGE_PATH);
        mNeedData = intent.getBooleanExtra(EXTRA_RETURN_DATA,true);

        mCropImageView=(BiuCropImageView) findViewById(R.id.crop_image_view);
        mCropImageView.setOutput(720,720);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
        // initLoader followed by startLoading reaches onStartLoading, which forces the decode at
        // once.
        getLoaderManager().initLoader(0, null, this).startLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyseUtil.onPageStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyseUtil.onPageEnd(this);
    }

    @Override
    protected void onDestroy() {
        // The crop view is cleared before the activity is torn down.
        mCropImageView.clear();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.ok_btn:
                if(mNeedData){
                    // If the bytes are null, no result is set, but the screen still closes.
                    byte[]data=mCropImageView.getCroppedImage();
                    if(data!=null){
                        Intent intent=new Intent();
                        intent.putExtra(EXTRA_DATA,data);
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }else{
                    // The path is returned only if saving succeeds; otherwise the activity
                    // finishes with no result.
                    if(mCropImageView.saveCroppedIamge(mFileOutPath)){
                        Intent intent=new Intent();
                        intent.putExtra(EXTRA_RETURN_DATA_PATH, mFileOutPath);
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<Bitmap>(this) {
            @Override
            public Bitmap loadInBackground() {
                // Decodes a downsampled bitmap from the source path, then passes it with the path
                // to the rotate helper; that helper's result is what the crop view receives.
                Bitmap src=BitmapUtils.decodeSampledForDisplay(mFileSrcPath);
                Bitmap rotated= BitmapUtils.rotateBitmapInNeeded(mFileSrcPath,src);
                return rotated;
            }

            @Override
            protected void onStartLoading() {
                // Any running load is cancelled before a new one is forced, so only one decode is
                // in flight.
                cancelLoad();
                forceLoad();
            }

            @Override
            protected void onStopLoading() {
                cancelLoad();
            }

            @Override
            protected void onReset() {
                stopLoading();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        mCropImageView.setImageBitmap(bitmap);
        mCropImageView.invalidate();
        // The loader is destroyed after its first delivery, so the bitmap is not delivered again.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }
}
