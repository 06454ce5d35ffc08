/*
 * Creates and resumes every activity declared in the manifest, each with the intent a real caller
 * would give it, and collects failures instead of stopping at the first one. Server data is
 * created first: a user with a post, a party, drafts and the static fields some screens read. Then
 * the intents map is filled, first from the screens' own start helpers and then by put for bundles
 * that callers build inline. The loop looks up each manifest entry in that map, falling back to a
 * bare intent. A second test checks that the manifest and the compiled Activity classes match
 * exactly.
 */
package im.kuaipai.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.live.top.dto.party.PartyDetail;

import im.kuaipai.AppHost;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.model.RawGifDraft;
import im.kuaipai.model.TimelineDraft;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.service.livewallpaper.BiuLiveWallpaperConfig;
import im.kuaipai.ui.fragments.CameraProcessFragment;
import im.kuaipai.ui.fragments.GifProcessFragment;
import im.kuaipai.util.FileUtil;
import im.kuaipai.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/** Every screen of the manifest is created and resumed with the extras its callers put. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /** Main screens drawn to target/screens/ for a look. */
    private static final List<Class<?>> SHOWN = Arrays.<Class<?>>asList(EnterActivity.class, LoginActivity.class,
            MainActivity.class, ProfileActivity.class, TimelineDetailActivity.class, HiPartyDetailActivity.class,
            SettingActivity.class, CameraActivity.class, TagActivity.class, TimelineCommentActivity.class);

    /** Screens whose own code finishes them on purpose (WelcomeActivity moves on; the start tests it). */
    private static final List<Class<?>> FINISH_ON_PURPOSE = Arrays.<Class<?>>asList(WelcomeActivity.class);

    /**
     * Maps an activity's class name to the intent used to launch it; an entry added later for the
     * same class replaces the earlier one.
     */
    private final Map<String, Intent> intents = new HashMap<String, Intent>();

    @Test
    public void everyActivityIsCreatedAndResumedWithItsCallersExtras() throws Exception {
        AppHost server = AppHost.get();
        // A signed-up session is set up first, so the screens load as a logged-in user.
        server.signUp("13800000011", "secret");
        // Permissions are granted up front, so camera and storage screens go straight to their
        // content instead of asking for permission.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
        String me = KuaipaiService.getInstance().getUserId();
        AppHost.OtherUser lily = server.newUser("13900000011", "Lily");
        String media = server.base + "/res/seed/newbie_shoot.png";
        // Two frames of 96x48 with a "#beach#" tag in the text, matching the "beach" extra given
        // to TagActivity below.
        String tid = ((JSONObject) lily.call("/top/i_timeline_action/publish", "cCzkVazkA2M4neaw50iO",
                "mediaurl", media, "frames", 2, "width", 96, "height", 48, "text", "sunny #beach#"))
                .getString("timelineId");
        // Blocks for the first PartyDetail emitted; its id and the object itself feed the party
        // screens' extras.
        PartyDetail party = AppDataLayer.getInstance().getPartyManager()
                .createPartyAction("Picnic", "in the park", media, 1, 64, 64, false, true).toBlocking().first();
        String pid = party.getPartyId();
        Bitmap frame = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        // One JPEG-encoded frame backs every cached image, draft and preview file below.
        byte[] frameBytes = BitmapTool.bitmap2Bytes(frame, Bitmap.CompressFormat.JPEG, 90);
        // a raw draft as the gif screen saves it, and a timeline draft as the publish screen saves it
        RawGifDraft raw = new RawGifDraft();
        // Two cache entries, so the raw draft's key list and its flag list each describe two
        // frames.
        FileUtil.saveFile2DbCache(frameBytes, "1001");
        FileUtil.saveFile2DbCache(frameBytes, "1002");
        raw.setBitmapKey("[1001,1002]");
        raw.setKeyIndex("[true,true]");
        TimelineDraft draft = new TimelineDraft();
        draft.setBitMapKey(2001);
        draft.setFrameCount(1);
        draft.setFrameWidth(48);
        draft.setFrameHeight(64);
        // Draft key 2001 has its bytes in the draft cache and the draft row in the user database
        // before the helpers run, so DraftPreviewActivity and CameraPublishEditActivity find them.
        KuaipaiService.getDraftCache().insert(2001, frameBytes);
        KuaipaiService.getInstance().getFlyingUserDB().saveOrUpdate(draft);
        // the statics the gif screens set before they open the next one
        CameraProcessFragment.resultBitmap = frame;
        PreferenceUtils.setBiuSaveGif(true); // PreviewActivity shows saved GIFs only with the setting on
        GifProcessFragment.resultGifBitmap = frame;
        GifProcessFragment.frameCount = 1;
        GifProcessFragment.frameWidth = 48;
        GifProcessFragment.frameHeight = 64;
        BiuLiveWallpaperConfig wallpaper = new BiuLiveWallpaperConfig();
        wallpaper.setUrl(media);
        wallpaper.setWidth(64);
        wallpaper.setHeight(64);
        wallpaper.setFrames(1);
        WallpaperPreviewActivity.mBiuWallpaperConfig = wallpaper;

        // the intents of the screens' own start helpers, as a screen calls them
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Robolectric records these starts instead of running them, and the loop below collects
        // them.
        LoginActivity.startLoginActivity(host, 0);
        MainActivity.startActivity(host, true);
        UpdateProfileActivity.actionActivity(host);
        TimelineDetailActivity.startActivity(host, tid, 0);
        TimelineCommentActivity.startActivity(host, tid, lily.uid, true);
        TimelinefavorActivity.startActivity(host, tid);
        WebBrowserActivity.startActivity(host, server.base + "/share/about", "About");
        DraftPreviewActivity.startPreviewActivity(host, draft.getId());
        CameraPublishEditActivity.startActivity(host, draft);
        StickerManageActivity.startManageActivity(host, StickerManageActivity.ManageType.PERSONAL);
        // The source path is written with the frame, while the output path is only named; save
        // writes nothing when given null data.
        host.startActivity(ImageCropActivity.actionImageCrop(host, save(frameBytes, "src.jpg"), save(null, "out.jpg")));
        host.startActivity(BiuImageCropActivity.actionImageCrop(host, save(frameBytes, "src2.jpg"), save(null, "o2.jpg")));
        // Drains every recorded start, keyed by the target's class name.
        for (Intent intent; (intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            intents.put(intent.getComponent().getClassName(), intent);
        }
        // the bundles the callers build inline (adapters, fragments, dialogs)
        put(TagActivity.class, "tag", "beach");
        put(HiPartyDetailActivity.class, "KEY_PARTY_ID", pid);
        put(PartyActivity.class, "KEY_PARTY_ID", pid, "KEY_PARTY_NAME", party.getName());
        put(ProfileActivity.class, "uid", lily.uid);
        put(CameraActivity.class, "KEY_CAMERA_FROM", 1);
        put(GifProcessActivity.class, "KEY_RAW_GIF_KEY", raw.getBitmapKey(), "KEY_INDEX", raw.getKeyIndex(),
                "KEY_CAMERA_FROM", 0, "KEY_IS_FROM_CAMERA", false);
        put(PartyTimelineEditActivity.class, "KEY_CAMERA_FROM", 2, "KEY_PARTY_ID", pid);
        put(HPTextTimelinePublishActivity.class, "KEY_PARTY_DETAIL", party);
        put(HPCreationGifPreviewActivity.class, "KEY_PARTY_ID", party);
        put(HPInviteActivity.class, "KEY_PARTY_DETAIL", party, "KEY_INVITE_FROM", 2);
        put(HPSettingActivity.class, "KEY_PARTY_ID", pid);
        put(HPNameActivity.class, "KEY_PARTY_ID", party);
        put(HPDescActivity.class, "KEY_PARTY_ID", party);
        put(QrcodePartyActivity.class, "partyDetail", party);
        put(PartyMemberActivity.class, "partyDetail", party);
        put(ApplyListActivity.class, "applyNumber", 0L, "partyId", pid);
        put(BGMActivity.class, "KEY_MUSIC_ID", "", "KEY_PARTY_DETAIL", party);
        put(HiPartyMineActivity.class, "KEY_USER_ID", me);
        put(BaseProfileListActivity.class, "PARAM_TYPE", 1, "PARAM_UID", me);
        put(RecommendPartyActivity.class, "KEY_TAB", 1);
        put(WXEntryActivity.class, "extra_key", 1);
        // PreviewActivity takes its image as the intent's data URI, pointing at a JPEG written to
        // the cache.
        intents.put(PreviewActivity.class.getName(), intent(PreviewActivity.class)
                .setData(Uri.fromFile(new File(save(frameBytes, "preview.jpg")))));
        // These screens read PARAMS_KEY as a plain string, not as a bundle, so they bypass put.
        intents.put(NotifyActivity.class.getName(), intent(NotifyActivity.class).putExtra(BaseActivity.PARAMS_KEY, "1"));
        intents.put(ModifyNickActivity.class.getName(), intent(ModifyNickActivity.class)
                .putExtra(BaseActivity.PARAMS_KEY, "Me"));
        intents.put(AtUserActivity.class.getName(), intent(AtUserActivity.class).putExtra(BaseActivity.PARAMS_KEY, "hi "));
        // The card screen gets the current user's detail, fetched by blocking on the first value
        // emitted.
        intents.put(YourCardActivity.class.getName(), intent(YourCardActivity.class).putExtra("user",
                AppDataLayer.getInstance().getUserManager().userDetailRequest(me, true).toBlocking().first()));

        // Failures from the loop and from background threads both land here, so one broken screen
        // does not hide the others.
        final List<String> failures = new ArrayList<String>();
        // A one-element array, so the handler below can read which screen is running when a thread
        // dies.
        final String[] current = new String[1];
        // a crash on a background thread fails the screen instead of ending the process
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
                // Records the screen name with the thread name, because the crash may come after
                // that screen is gone.
                failures.add(current[0] + " (" + thread.getName() + "): " + e);
            }
        });
        PackageManager pm = AppHost.app().getPackageManager();
        // Manifest entries are loaded by name; asSubclass throws outside the try, so an entry that
        // is not an Activity fails the whole test.
        for (ActivityInfo info : pm.getPackageInfo(AppHost.app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            current[0] = cls.getSimpleName();
            // Screens with no recorded caller get an intent with no extras.
            Intent intent = intents.containsKey(info.name) ? intents.get(info.name) : intent(cls);
            try {
                // setup creates, starts and resumes the activity and makes it visible.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
                // The condition never holds, so idleUntil runs the looper up to the limit: 1500
                // for drawn screens, 400 for the rest, letting asynchronous loads finish or fail.
                AppHost.idleUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return false;
                    }
                }, SHOWN.contains(cls) ? 1500 : 400);
                // A screen that has finished itself by now counts as a failure, unless it is
                // listed as finishing on purpose.
                if (controller.get().isFinishing() && !FINISH_ON_PURPOSE.contains(cls)) {
                    failures.add(cls.getSimpleName() + " finished");
                }
                if (SHOWN.contains(cls)) {
                    AppHost.screenshot(controller.get(), cls.getSimpleName());
                }
                // Tearing each screen down and draining the looper keeps its pending tasks out of
                // the next screen's run.
                controller.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                e.printStackTrace();
                failures.add(cls.getSimpleName() + ": " + e);
            }
        }
        // Comparing the newline-joined list with "" prints every failure in the assertion message.
        assertEquals("", String.join("\n", failures));
    }

    /** The manifest lists each activity class of the app, base classes aside, and nothing else. */
    @Test
    public void manifestListsEveryActivityClass() throws Exception {
        // A sorted set, so a mismatch message lists both sides in order.
        TreeSet<String> declared = new TreeSet<String>();
        for (ActivityInfo info : AppHost.app().getPackageManager().getPackageInfo(AppHost.app().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            declared.add(info.name);
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // Scans the compiled output relative to the working directory, so the main classes must
        // already be built there.
        collect(new File("target/classes/im/kuaipai"), "im.kuaipai", classes);
        TreeSet<String> existing = new TreeSet<String>();
        for (Class<?> cls : classes) {
            // Only concrete, top-level classes that no other scanned class extends are expected in
            // the manifest.
            if (Activity.class.isAssignableFrom(cls) && !java.lang.reflect.Modifier.isAbstract(cls.getModifiers())
                    && !cls.isMemberClass() && !isBaseOfAnother(cls, classes)) {
                existing.add(cls.getName());
            }
        }
        // Set equality fails both for an undeclared Activity and for a manifest entry without a
        // class.
        assertEquals(existing, declared);
    }

    /**
     * True if any other scanned class extends or implements cls; for example, if B extends A, A is
     * excluded even when A is concrete.
     */
    private static boolean isBaseOfAnother(Class<?> cls, List<Class<?>> classes) {
        for (Class<?> other : classes) {
            if (other != cls && cls.isAssignableFrom(other)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(File dir, String pkg, List<Class<?>> out) throws ClassNotFoundException {
        // listFiles returns null for a missing directory, so the loop throws if the classes
        // directory is absent.
        for (File file : dir.listFiles()) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, pkg + "." + name, out);
            } else if (name.endsWith(".class") && !name.contains("$")) {
                // Removes the six characters of ".class" and loads the class without initializing
                // it, so no static initializers run during the scan.
                out.add(Class.forName(pkg + "." + name.substring(0, name.length() - 6), false,
                        ScreensTest.class.getClassLoader()));
            }
        }
    }

    private static Intent intent(Class<?> cls) {
        return new Intent(AppHost.app(), cls);
    }

    /** The intent a caller builds with BaseActivity.startActivity(cls, bundle), the bundle from name/value pairs. */
    private void put(Class<?> cls, Object... pairs) {
        // Pairs alternate between a String key and a value, so an odd count throws on pairs[i +
        // 1].
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            // Numbers and booleans are stored with typed puts, so a screen reading getInt or
            // getLong finds them; an Integer of 1 is read back as 1, not as a serialized object.
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else {
                // Anything else must be Serializable, such as PartyDetail, or this cast throws.
                bundle.putSerializable(key, (Serializable) value);
            }
        }
        // Replaces any intent recorded from a start helper for the same class.
        intents.put(cls.getName(), intent(cls).putExtra(BaseActivity.PARAMS_KEY, bundle));
    }

    private static String save(byte[] data, String name) throws java.io.IOException {
        // Files go in the app's cache directory, which the screens can read.
        File file = new File(AppHost.app().getCacheDir(), name);
        if (data != null) {
            java.nio.file.Files.write(file.toPath(), data);
        }
        // Returns the path even when nothing was written, so it can serve as an output target.
        return file.getAbsolutePath();
    }
}
