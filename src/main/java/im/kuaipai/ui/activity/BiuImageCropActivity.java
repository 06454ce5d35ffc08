/*
 * Lets the user crop an image read from a source path and returns the crop to the caller, either
 * as bytes in the result intent or as a file written to an output path. actionImageCrop builds the
 * launching intent with both paths and sets the return-data flag to true. onCreate reads the
 * paths, sets a 720 by 720 output and starts loader 0, whose background task decodes a
 * downsampled, rotated bitmap. onLoadFinished hands that bitmap to the crop view and destroys the
 * loader, and the OK button later reads the crop back from the same view.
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

public class BiuImageCropActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Bitmap>,View.OnClickListener{
    
    /**
     * The three private keys are written only by actionImageCrop and read only in onCreate, while
     * EXTRA_DATA and EXTRA_RETURN_DATA_PATH are the result keys the caller reads back.
     */
    private static final String EXTRA_OUT_IMAGE_PATH = "file_out_path_extra";
    private static final String EXTRA_SRC_IMAGE_PATH = "file_src_path_extra";
    private static final String EXTRA_RETURN_DATA = "return_data_extra";
    public static final String EXTRA_DATA = "extra_data";
    public static final  String EXTRA_RETURN_DATA_PATH = "return_path_extra";
    
    private BiuCropImageView mCropImageView;
    
    private String mFileOutPath;
    private String mFileSrcPath;
    
    /**
     * Builds the intent to launch this activity for a result; because it always sets the
     * return-data flag to true, a crop started through it comes back as bytes under EXTRA_DATA and
     * onClick never writes the output path.
     */
    public static Intent actionImageCrop(Activity context,String imageSrcPath,String imageOutPath){
        Intent intent = new Intent();
        intent.setClass(context, BiuImageCropActivity.class);
        intent.putExtra(EXTRA_SRC_IMAGE_PATH, imageSrcPath);
        intent.putExtra(EXTRA_OUT_IMAGE_PATH, imageOutPath);
        intent.putExtra(EXTRA_RETURN_DATA, true);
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
        // Defaults to true when the extra is absent, so an intent without the flag also takes the
        // byte-array branch in onClick.
        mNeedData = intent.getBooleanExtra(EXTRA_RETURN_DATA, true);
        
        mCropImageView = (BiuCropImageView) findViewById(R.id.crop_image_view);
        mCropImageView.setOutput(720, 720);
        
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
        
        // Loader id 0 must match the destroyLoader(0) call in onLoadFinished; startLoading is
        // called on the returned loader, and its onStartLoading forces a new load each time it
        // starts.
        getLoaderManager().initLoader(0, null  ,  this).startLoading();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AnalyseUtil.onPageStart(BiuImageCropActivity.this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        AnalyseUtil.onPageEnd(BiuImageCropActivity.this);
    }
    
    @Override
    protected void onDestroy() {
        mCropImageView.clear();
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_btn:
            finish();
            break;
        case R.id.ok_btn:
            // Byte mode: if the crop view returns null, no result is set, so the caller receives
            // RESULT_CANCELED after finish.
            if(mNeedData){
                byte[] data = mCropImageView.getCroppedImage();
                if(data != null){
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DATA, data);
                    setResult(RESULT_OK,intent);
                }
                finish();
            } else{
                // File mode: the output path is returned only when the save reports success;
                // otherwise the activity still finishes without a result.
                if(mCropImageView.saveCroppedIamge(mFileOutPath)){
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_RETURN_DATA_PATH, mFileOutPath);
                    setResult(RESULT_OK,intent);
                }
                finish();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Selects the OK branch in onClick; it is overwritten from the launching intent in onCreate.
     */
    private boolean         mNeedData = true;
    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // The anonymous loader reads mFileSrcPath from the enclosing activity, which onCreate sets
        // before initLoader runs.
        return new AsyncTaskLoader<Bitmap>(this) {
            
            @Override
            public Bitmap loadInBackground() {
                // Decodes a downsampled bitmap first, then passes both the path and that bitmap to
                // the rotation step, whose return value becomes the result.
                Bitmap mBitmap = BitmapUtils.decodeSampledForDisplay(mFileSrcPath);
                Bitmap rotatedBitmap = BitmapUtils.rotateBitmapInNeeded(mFileSrcPath, mBitmap);
                return rotatedBitmap;
            }
            
            
            @Override
            protected void onStartLoading() {
                // Loads every time it starts and never delivers a previously loaded result.
                forceLoad();
            }
            
            @Override
            protected void onStopLoading() {
                super.onStopLoading();
            }
            
            @Override
            protected void onReset() {
                // Resetting only stops loading, because the loader keeps no bitmap that would need
                // releasing.
                stopLoading();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loadr, Bitmap bmp) {
        mCropImageView.setImageBitmap(bmp);
        mCropImageView.invalidate();
        // Destroying loader 0 after delivery means a recreated activity starts a fresh load
        // through initLoader instead of receiving a retained result.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
        
    }
    
}
