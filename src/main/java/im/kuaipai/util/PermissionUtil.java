/*
 * Wraps Android's runtime permission request for a BaseActivity. It collects the permissions not
 * yet granted, shows one explanation toast if the system asks for a rationale, and requests them
 * under the caller's request code. The camera and storage helpers only fix the permission list and
 * the explanation string.
 */
package im.kuaipai.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    private static Logger logger = Logger.getInstance(PermissionUtil.class.getSimpleName());

    /**
     * Returns true only when nothing has to be asked: below Android M, for a null or empty array,
     * or when everything is already granted. Returns false for a null activity, or after a
     * request has been started. In that last case the answer arrives later under
     * requestCode.
     */
    public static boolean requestPermission(String[] permissionArray, BaseActivity activity, int requestCode, int permissionExplanationResID) {
        // Below Android M, permissions are granted at install, so the branch is skipped and true
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null == activity) {
                return false;
            }

            if (permissionArray == null || permissionArray.length == 0) {
                return true;
            }

            List<String> requestList = new ArrayList<>();
            boolean requested = false;

            // Only missing permissions are requested: with CAMERA granted and both storage
            // permissions missing, just the two storage ones are asked for.
            for (String permission : permissionArray) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    requestList.add(permission);
                    requested = true;
                }
            }

            if (requested
                    && requestList.size() > 0) {
                boolean isExplaining = false;
                for (String permission : requestList) {
                    // If any missing permission needs a rationale, one toast explains it before the
                    // request below.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        if (!isExplaining) {
                            isExplaining = true;
                            ToastUtil.showToast(activity.getString(permissionExplanationResID));
                        }
                    }
                }

                // toArray fills the presized array, giving the String[] that requestPermissions
                // expects.
                String[] permissionArr = new String[requestList.size()];
                ActivityCompat.requestPermissions(activity, requestList.toArray(permissionArr), requestCode);

                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * Asks for camera, both location and both storage permissions in one request; it returns true
     * only when all five are already granted or the device is below M.
     */
    public static boolean requestCameraPermission(BaseActivity activity, int requestCodeCameraPermission) {
        return requestPermission(
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                }, activity, requestCodeCameraPermission,
                R.string.permission_explanation_camera
        );
    }

    /**
     * A storage-only variant: it returns true when both read and write access are already granted,
     * or below M.
     */
    public static boolean requestStoragePermission(BaseActivity activity, int requestCode) {
        return requestPermission(
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, activity, requestCode,
                R.string.permission_explanation_storage);
    }

}
