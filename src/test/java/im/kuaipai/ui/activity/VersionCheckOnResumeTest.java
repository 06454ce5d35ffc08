/*
 * Checks that MainActivity offers an update only when the server's version is newer than the
 * installed one, and that confirming the offer queues a download. The app is first started with
 * the package's own version while the test watches briefly for a dialog. It then lowers the
 * package's versionName through the PackageManager shadow and launches MainActivity again, so that
 * its resume compares the versions once more. The same AppHost supplies the base address that the
 * download request must match.
 */
package im.kuaipai.ui.activity;

import static im.kuaipai.ui.activity.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import im.kuaipai.AppHost;
import im.kuaipai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** MainActivity's resume compares sys config's version with the app's and offers the download for a newer one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VersionCheckOnResumeTest {

    @Test
    public void updateDialogOnlyForNewerVersion() throws Exception {
        AppHost host = AppHost.get();
        // the server's version is the app's own 1.0: no dialog
        Screens.start(host, "13800000031");
        // The result of idleUntil is ignored here, because the dialog is expected never to appear;
        // the call only lets the app run for up to 1500 ms before the null check decides.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // an older app comes back to the main screen: the dialog offers 1.0, confirm downloads it
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo("im.kuaipai").versionName = "0.9";
        // This launch runs the resume check against version 0.9, which is older than the server's
        // 1.0, so a dialog is now awaited without a time limit of its own.
        MainActivity main = (MainActivity) AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_version_tips), shadowOf(dialog).getTitle().toString());
        // The positive button is the confirm action, and the download is requested asynchronously,
        // so the test waits for exactly one DownloadManager request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(downloads).getRequestCount() == 1;
            }
        });
        // The first request's URI must be the test server's base followed by /share/download.
        assertEquals(host.base + "/share/download", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }
}
