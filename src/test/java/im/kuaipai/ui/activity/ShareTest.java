/*
 * Opens another user's two-frame post as a new user and then acts on its share panel: sending to
 * WeChat, copying the link and setting the live wallpaper. openPost sets the host and tid fields
 * that the assertions use. share taps the panel open and picks an entry. awaitStart claims one
 * started intent by its action and leaves the others in the started list. The WeChat test then
 * replays the remaining starts into WXEntryActivity. The wallpaper test runs the wallpaper
 * service's engine on the stored config.
 */
package im.kuaipai.ui.activity;

import static im.kuaipai.ui.activity.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.service.livewallpaper.BiuLiveWallpaper;
import im.kuaipai.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Sharing a post to WeChat and copying its link; setting its GIF as the live wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /**
     * Intents the app started that have not yet been claimed, with the latest at index 0.
     */
    private final List<Intent> started = new ArrayList<Intent>();
    private AppHost host;
    private String tid;

    /** Alice posts a GIF of two frames; a new user starts the app and opens it. */
    private TimelineDetailActivity openPost(String phone) throws Exception {
        host = AppHost.get();
        // The other user's phone swaps the first three digits for 139, so "13800000041" gives
        // "13900000041" and each test gets its own pair of accounts.
        AppHost.OtherUser alice = host.newUser("139" + phone.substring(3), null);
        tid = ((JSONObject) alice.call("/top/i_timeline_action/publish", "cCzkVazkA2M4neaw50iO", "mediaurl",
                host.base + "/res/seed/newbie_shoot.png", "frames", 2, "width", 96, "height", 48, "text", "sunny"))
                .getString("timelineId");
        // The post is published before the app starts, so it exists when the detail screen loads
        // it.
        MainActivity main = Screens.start(host, phone);
        AppHost.forgetStarted();
        // The detail screen is started directly from main, so Screens.next picks it up.
        TimelineDetailActivity.startActivity(main, tid, 0);
        return Screens.next();
    }

    /** Opens the post's share panel, once the post's detail is in, and taps the share ID. */
    private static void share(final Activity detail, int id) throws Exception {
        // Remembers the dialog on screen now, so a new share panel can be told apart from it.
        final Dialog before = ShadowDialog.getLatestDialog();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Taps again on every poll, because the panel appears only once the post's detail
                // has loaded.
                detail.findViewById(R.id.share_button).performClick();
                return ShadowDialog.getLatestDialog() != before;
            }
        });
        // Taps the chosen entry on the share panel that just opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Waits until the app has started an activity for ACTION; the others it started stay in STARTED, in order. */
    private Intent awaitStart(final String action) throws Exception {
        // A one-element array, so the polling callback can hand back the match.
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                // the latest start comes first
                while ((intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
                    started.add(0, intent);
                }
                for (Intent start : started) {
                    // Keeps the last match in list order, which is the earliest matching start,
                    // because the list runs latest first.
                    found[0] = action.equals(start.getAction()) ? start : found[0];
                }
                return found[0] != null;
            }
        });
        // Removes only the claimed intent; the WeChat test uses the starts that remain, indexes 0
        // and 1.
        started.remove(found[0]);
        return found[0];
    }

    @Test
    public void postSharedToWechatWithItsGifAndLink() throws Exception {
        Activity detail = openPost("13800000041");
        share(detail, R.id.share_weixin_friend);
        // once the watermarked GIF is made, the message goes to WeChat, and WeChat's answer to WXEntryActivity
        Intent sent = awaitStart(Intent.ACTION_SEND);
        // The send is addressed to the WeChat package, and its description is the share text built
        // from the post's text.
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals(detail.getString(R.string.share_timeline, "sunny"), sent.getStringExtra("description"));
        byte[] head = new byte[4];
        // Reads the first four bytes of the shared file, which must be the GIF signature, so the
        // file sent is a GIF and not the source PNG.
        new FileInputStream(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())).read(head);
        assertEquals("GIF8", new String(head, "US-ASCII"));
        // The remaining starts drive WXEntryActivity: the latest creates it and the one before it
        // arrives as a new intent, ending in the success toast.
        Robolectric.buildActivity(WXEntryActivity.class, started.get(0)).setup().newIntent(started.get(1));
        assertEquals(detail.getString(R.string.share_success), Screens.toast());

        share(detail, R.id.share_url);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the server's share path followed by the post id.
        assertEquals(host.base + "/share/timeline/" + tid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void postSetAsWallpaperIsWhatTheEngineDraws() throws Exception {
        Activity detail = openPost("13800000042");
        share(detail, R.id.share_as_wallpaper);
        // The wallpaper picker is asked to show this app's wallpaper service.
        Intent change = awaitStart(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        assertEquals(new ComponentName(detail, BiuLiveWallpaper.class),
                change.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The chosen post is stored in preferences as JSON with its URL and its frame count of 2.
        JSONObject config = JSON.parseObject(PreferenceUtils.getBiuWallpaperConfig());
        assertEquals(host.base + "/res/seed/newbie_shoot.png", config.getString("url"));
        assertEquals(2, config.getIntValue("frames"));

        // the wallpaper, once chosen, cuts the GIF of the stored config into its frames
        final WallpaperService.Engine engine = Robolectric.buildService(BiuLiveWallpaper.class).create().get()
                .onCreateEngine();
        // onCreate is given the engine's own surface holder, which starts loading the stored GIF.
        engine.onCreate(engine.getSurfaceHolder());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The private frame list is read by reflection; two entries mean the GIF was cut
                // into both of its frames.
                return ReflectionHelpers.<List<Bitmap>>getField(engine, "mBitmapList").size() == 2;
            }
        });
        Bitmap frame = ReflectionHelpers.<List<Bitmap>>getField(engine, "mBitmapList").get(1);
        // Each frame has the 96x48 size given when the post was published.
        assertTrue(frame.getWidth() == 96 && frame.getHeight() == 48);
    }
}
