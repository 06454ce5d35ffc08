package im.kuaipai.ui.activity;

import android.os.Bundle;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.fragments.CameraFrameEditFragment;

/**
 * Picks the frames to keep (CameraFrameEditFragment). The frames travel in CameraProcessFragment's
 * static fields; the caller's request code is R.layout.activity_camera_frame_edit.
 */
public class CameraFrameEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_frame_edit);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new CameraFrameEditFragment()).commit();
        }
    }
}
