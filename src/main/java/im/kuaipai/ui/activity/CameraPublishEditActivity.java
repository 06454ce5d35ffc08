/*
 * Hosts the camera-publish screen in a full-screen, title-less window whose layout holds a
 * fragment with id camera_publish_fragment. Activity results are passed straight to that fragment,
 * and closing slides the screen out to the right. The static starter sends only the draft's id,
 * under the extra key PARAMS_KEY.
 */
package im.kuaipai.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.model.TimelineDraft;

public class CameraPublishEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera_publish_edit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getSupportFragmentManager().findFragmentById(R.id.camera_publish_fragment).onActivityResult(requestCode, resultCode, data);
    }

    public static void startActivity(Context context, @NonNull TimelineDraft timelineDraft) {
        Intent intent = new Intent();
        intent.putExtra("PARAMS_KEY", timelineDraft.getId());
        intent.setClass(context, CameraPublishEditActivity.class);
        context.startActivity(intent);
    }

}
