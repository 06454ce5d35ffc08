/*
 * Drives the camera flow from the app's start. Each test signs in, grants camera-related
 * permissions and registers a back and a front camera with the camera shadow, then opens
 * CameraActivity from MainActivity. capture feeds a synthetic preview frame to the camera until
 * GifProcessActivity shows the result. From there the tests save and reopen a raw draft, drop a
 * sliced frame, publish with a mention, a topic and a sticker, or set the result as the GIF
 * avatar. Helpers read private fields by reflection and drain or take the activities recorded in
 * the application shadow, and server-side checks go through another user's calls.
 */
package im.kuaipai.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.StartApp;
import im.kuaipai.component.camera.CameraManager;
import im.kuaipai.model.RawGifDraft;
import im.kuaipai.model.User;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.CameraActivity;
import im.kuaipai.ui.activity.CameraPublishEditActivity;
import im.kuaipai.ui.activity.GifProcessActivity;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.adapter.LargeGifBiuProListAdapter;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * From the app's start: a GIF shot from preview frames fed to the camera shadow, edited, kept as a
 * raw draft, published and set as the avatar. OpenGL does not draw under Robolectric, so no GPU filter runs here.
 */
@RunWith(RobolectricTestRunner.class)
public class GifJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so host is fetched from AppHost.get()
     * again for every test.
     */
    private final AppHost host;

    public GifJobsTest() throws Exception {
        host = AppHost.get();
    }

    /**
     * Every wait made through this helper has a 15 s limit; longer or shorter waits call idleUntil
     * directly.
     */
    private static boolean waitFor(Callable<Boolean> condition) {
        return AppHost.idleUntil(condition, 15000);
    }

    /**
     * The condition holds once the GIF view has exactly FRAMES bitmaps; a null list, before the
     * view has been fed, counts as not yet.
     */
    private static Callable<Boolean> showing(final View gif, final int frames) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<?> list = ((GifBiuProView) gif).getBitmapList();
                return list != null && list.size() == frames;
            }
        };
    }

    /**
     * Reads a private field declared on the owner's own runtime class; getDeclaredField does not
     * search superclasses, so an inherited field throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void forgetStartedActivities() {
        // The queue is drained because capture peeks at it and pick takes from it, and a stale
        // intent such as a permission request would otherwise be taken for the expected screen.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // permission requests and screens already dealt with
        }
    }

    /** A list of the screen, laid out so that its rows exist. */
    private static RecyclerView rows(View list) {
        // The view may be a SuperRecyclerView or a bare RecyclerView; measuring and laying it out
        // at exactly 1080 by 1500 makes the view holders exist, so
        // findViewHolderForAdapterPosition can return them.
        RecyclerView rows = list instanceof SuperRecyclerView ? ((SuperRecyclerView) list).getRecyclerView() : (RecyclerView) list;
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1500);
        return rows;
    }

    private static Callable<Boolean> hasRows(final View list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Layout is redone on each poll, and the adapter is checked for null first because
                // it may only be set once data has arrived.
                return rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == count;
            }
        };
    }

    /** The user allows the camera (with location and phone state); the device has a back and a front camera. */
    private static void grantCamera() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Camera ids 0 and 1 are registered as back and front, which gives the flip button in
        // shootAGifAndReopenItsRawDraft a front camera to switch to.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Touches MainActivity's camera button, which answers on touch down. */
    private static void pressCamera(Activity main) {
        // A single down event at (1, 1) with equal down and event times is dispatched; no up event
        // follows.
        long now = SystemClock.uptimeMillis();
        main.findViewById(R.id.camera_button).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** MainActivity's camera button opens CameraActivity. */
    private FragmentActivity openCamera(Activity main) {
        assertTrue(main instanceof MainActivity);
        grantCamera();
        // Permissions and cameras are set up before the press, and the queue is drained so that
        // launchNext gets CameraActivity.
        forgetStartedActivities();
        pressCamera(main);
        Activity camera = host.launchNext(5000);
        assertTrue(camera instanceof CameraActivity);
        return (FragmentActivity) camera;
    }

    private static CameraManager cameraManager(FragmentActivity camera) throws Exception {
        // The CameraManager is the private mCameraManager field of the fragment in
        // fragment_container.
        return (CameraManager) field(camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "mCameraManager");
    }

    /** Presses capture and feeds preview frames until GifProcessActivity opens; it plays 5 of the 15 frames. */
    private FragmentActivity capture(FragmentActivity cameraActivity) throws Exception {
        final Camera camera = cameraManager(cameraActivity).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer has the YUV 4:2:0 size of 1.5 bytes per pixel: width*height luma bytes, then
        // width*height/2 chroma bytes set to 128. Luma ramps from left to right as 40 +
        // x*180/width, for example at width 640 and x=320 it is 40 + 57600/640 = 130.
        final byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < size.width * size.height ? 40 + i % size.width * 180 / size.width : 128);
        }
        // the preview is ready once the collector has its buffers
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // mCameraDataCollector is a static field of CameraFragment, and its private
                // mBufferList is read by reflection.
                return ((List<?>) field(CameraFragment.mCameraDataCollector, "mBufferList")).size() > 0;
            }
        }));
        forgetStartedActivities();
        cameraActivity.findViewById(R.id.capture_button).performClick();
        // Each poll hands the shadow camera a fresh copy of the frame, and the wait ends once some
        // activity has been started, with up to 20 s allowed.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(camera).invokePreviewCallback(frame.clone());
                return shadowOf(AppHost.app()).peekNextStartedActivity() != null;
            }
        }, 20000));
        // The started activity is already queued, so 1 s is enough for launchNext.
        final Activity edit = host.launchNext(1000);
        assertTrue(edit instanceof GifProcessActivity);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The edit screen counts as ready only when the GIF view shows 5 frames and the
                // raw-save button is enabled.
                return showing(edit.findViewById(R.id.biu_gif_view), 5).call() && edit.findViewById(R.id.save_raw_gif).isEnabled();
            }
        }));
        return (FragmentActivity) edit;
    }

    @Test
    public void shootAGifAndReopenItsRawDraft() throws Exception {
        Activity main = StartApp.run(host, "13900000004");
        // a user who once refused the camera is told why and asked again
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        pressCamera(main);
        // Two seconds of main-looper time let the rationale and the permission request go through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The last permission request must include CAMERA; other permissions may be asked for with
        // it.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        FragmentActivity camera = openCamera(main);
        camera.findViewById(R.id.flip_button).performClick();
        // After the flip, the manager must report the front camera, which grantCamera registered
        // as id 1.
        assertTrue(cameraManager(camera).isCurOpenFront());
        FragmentActivity edit = capture(camera);

        edit.findViewById(R.id.save_raw_gif).performClick();
        // Saving writes a RawGifDraft row asynchronously, and exactly one row is expected.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return KuaipaiService.getInstance().getFlyingUserDB().findAll(RawGifDraft.class).size() == 1;
            }
        }));
        // The draft stores its frame index and its bitmap keys as JSON arrays; the check below
        // compares the length of the index with the number of distinct keys, so any repeated key
        // makes it fail.
        RawGifDraft draft = KuaipaiService.getInstance().getFlyingUserDB().findAll(RawGifDraft.class).get(0);
        // every frame kept under a key of its own
        assertEquals(JSON.parseArray(draft.getKeyIndex()).size(), new HashSet<Long>(JSON.parseArray(draft.getBitmapKey(), Long.class)).size());

        // The draft preview opens the dialog fragment tagged GalleryFragment, which must play the
        // saved draft's 5 frames.
        camera.findViewById(R.id.draft_preview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment gallery = (DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("GalleryFragment");
        assertTrue(waitFor(showing(gallery.getView().findViewById(R.id.biu_gif_view), 5)));
        forgetStartedActivities();
        // Next in the gallery reopens GifProcessActivity with the draft, which must again show 5
        // frames.
        gallery.getView().findViewById(R.id.next_button).performClick();
        Activity reopened = host.launchNext(5000);
        assertTrue(reopened instanceof GifProcessActivity);
        assertTrue(waitFor(showing(reopened.findViewById(R.id.biu_gif_view), 5)));
    }

    @Test
    public void slicingDropsAFrame() throws Exception {
        FragmentActivity edit = capture(openCamera(StartApp.run(host, "13900000005")));
        // After slicing, the frame list must hold more than the 5 frames that were playing before
        // any frame is tapped.
        edit.findViewById(R.id.slice_btn).performClick();
        final View frames = edit.findViewById(R.id.frame_list);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(frames).getAdapter() != null && rows(frames).getAdapter().getItemCount() > 5;
            }
        }));
        // Tapping the first frame's root layout marks it, and complete plus the dialog's positive
        // button apply the change, leaving 4 frames in the GIF.
        rows(frames).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_layout).performClick();
        edit.findViewById(R.id.complete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(showing(edit.findViewById(R.id.biu_gif_view), 4)));
    }

    /** Opens a picker from the publish screen, taps its first row and hands its answer back. */
    private static Activity pick(Activity publish, int button, int listId, int rowsExpected, Integer done) throws Exception {
        publish.findViewById(button).performClick();
        // Takes the next queued start without draining first, so the picker opened by this click
        // must be the next start in the queue.
        Intent request = shadowOf(AppHost.app()).getNextStartedActivity();
        Activity picker = AppHost.launch(request);
        View list = picker.findViewById(listId);
        assertTrue(waitFor(hasRows(list, rowsExpected)));
        // The first row is picked; rowsExpected sets how many rows the picker must list before the
        // tap.
        rows(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        if (done != null) {
            picker.findViewById(done).performClick();
        }
        // The same request intent that launched the picker is passed back together with the
        // picker's result code and intent.
        shadowOf(publish).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    @Test
    public void publishAPostWithAUserATopicAndASticker() throws Exception {
        final AppHost.OtherUser fan = host.newUser("13900000021", "fan");
        // The fan's earlier post carries the #cats# text that the topic picker later inserts into
        // the description.
        fan.call("/top/i_timeline_action/publish", "cCzkVazkA2M4neaw50iO", "mediaurl", "old", "text", "#cats#", "frames", 1);
        Activity main = StartApp.run(host, "13900000020");
        fan.call("/top/i_follow_action/follow", "vYF0SFD3qTm2F1GTbSYk", "touid", KuaipaiService.getInstance().getUserId());
        AppDataLayer.getInstance().getFollowManager().followAction(fan.uid).toBlocking().first();
        // After the follows in both directions, syncFollowing must store exactly one User locally,
        // the fan, who is then the only row in the @ picker.
        AppDataLayer.getInstance().getFollowManager().syncFollowing();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return KuaipaiService.getInstance().getFlyingUserDB().findAll(User.class).size() == 1;
            }
        }));
        // A network-provider location, stamped with the current time, is given to the location
        // shadow before the camera opens.
        LocationManager locations = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);

        FragmentActivity edit = capture(openCamera(main));
        edit.findViewById(R.id.sticker_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sticker panel is a dialog fragment tagged stickerPopupWindow in the child manager of
        // the edit screen's fragment, and its list must show 2 stickers.
        final DialogFragment stickers = (DialogFragment) edit.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentByTag("stickerPopupWindow");
        assertTrue(waitFor(hasRows(stickers.getView().findViewById(R.id.sticker_list), 2)));
        rows(stickers.getView().findViewById(R.id.sticker_list)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.gif_biu_pro).performClick();
        edit.findViewById(R.id.complete_button).performClick();
        // Completing the edit applies the sticker, after which the static
        // GifProcessFragment.stickerTopicIds must hold one topic id.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GifProcessFragment.stickerTopicIds.size() == 1;
            }
        }));
        forgetStartedActivities();
        edit.findViewById(R.id.next_button).performClick();
        Activity publish = host.launchNext(10000);
        assertTrue(publish instanceof CameraPublishEditActivity);
        ((EditText) publish.findViewById(R.id.desc_text)).setText("hello ");
        // The @ picker needs its header's right button to confirm, while the topic picker returns
        // on the row tap alone, so done is null there.
        pick(publish, R.id.at_button, R.id.data_list, 1, R.id.header_right_btn);
        pick(publish, R.id.tag_button, R.id.data_list, 1, null);
        // Non-breaking spaces in the text are turned into plain spaces before comparing.
        assertEquals("hello @fan #cats#", ((TextView) publish.findViewById(R.id.desc_text)).getText().toString().replace('\u00a0', ' '));

        // Publishing starts MainActivity, and that intent is taken from the queue into back[0].
        publish.findViewById(R.id.right_button).performClick();
        final Intent[] back = new Intent[1];
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                back[0] = shadowOf(AppHost.app()).getNextStartedActivity();
                return back[0] != null;
            }
        }));
        // MainActivity is singleTask: the publish screen's intent comes back to it
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, back[0]);
        // The fan's following feed, first page of 20, is polled until it holds two posts, and the
        // one at index 0 is taken as the new post.
        final JSONObject[] post = new JSONObject[1];
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray feed = ((JSONObject) fan.call("/top/i_timeline_query/get_following_timelines_v2", "vYIEiKQznpsArtnWOUjQ",
                        "maxTimestamp", -1, "fetch", 20)).getJSONArray("timelines");
                post[0] = feed.size() == 2 ? feed.getJSONObject(0) : null;
                return post[0] != null;
            }
        }));
        assertEquals("hello @fan #cats#", post[0].getString("text").replace('\u00a0', ' '));
        // The post records the 5 frames that played after capture.
        assertEquals(5, post[0].getIntValue("frames"));
        // the user picked with @ is told
        JSONArray mentions = (JSONArray) fan.call("/top/i_message_query/get_messages", "i0cP0kYS9fMpajUe4ylp",
                "type", 4, "maxTimestamp", -1, "fetch", 20);
        assertEquals("mentioned you", mentions.getJSONObject(0).getString("content"));
        final View drafts = main.findViewById(R.id.draft_list);
        final View feed = main.findViewById(R.id.data_list);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // MainActivity's draft list must be empty and its feed must hold 2 posts, with the
                // new post first.
                return rows(drafts).getAdapter().getItemCount() == 0 && rows(feed).getAdapter().getItemCount() == 2;
            }
        }));
        assertEquals(post[0].getString("timelineId"),
                ((LargeGifBiuProListAdapter) rows(feed).getAdapter()).getList().get(0).getTimelineId());
        // the sticker's topic went with the post
        JSONArray topics = (JSONArray) fan.call("/top/i_topic_query/get_topics", "0YF0SFD3qTm2FVGTbSYk");
        // The sticker's topic is found by its #reddot# text in the serialized topic list.
        assertTrue(topics.toJSONString().contains("#reddot#"));
    }

    @Test
    public void gifAvatarFromTheCamerasAvatarMode() throws Exception {
        Activity main = StartApp.run(host, "13900000030");
        ((android.widget.RadioButton) main.findViewById(R.id.you_button)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        forgetStartedActivities();
        main.findViewById(R.id.user_setting).performClick();
        Activity settings = host.launchNext(5000);
        grantCamera();
        settings.findViewById(R.id.avatar_layout).performClick();
        FragmentActivity camera = (FragmentActivity) host.launchNext(5000);
        // Opening the camera from the settings avatar row passes KEY_CAMERA_FROM 1 in the
        // PARAMS_KEY bundle; Next on the edit screen then returns to MainActivity, with up to 20 s
        // allowed.
        assertEquals(1, camera.getIntent().getBundleExtra("PARAMS_KEY").getInt("KEY_CAMERA_FROM"));
        FragmentActivity edit = capture(camera);
        edit.findViewById(R.id.next_button).performClick();
        assertTrue(host.launchNext(20000) instanceof MainActivity);

        // A fresh user created without a nick reads the signed-in user's details: the GIF avatar
        // has 5 frames, and both avatar URLs are served from the test server's base.
        JSONObject me = (JSONObject) host.newUser("13900000031", null).call("/top/i_user_query/getDetail", "Lj1UdzwP0x54nWKEpOnZ",
                "uid", KuaipaiService.getInstance().getUserId());
        assertEquals(5, me.getIntValue("frames"));
        assertTrue(me.getString("avatar").startsWith(host.base));
        assertTrue(me.getString("gifAvatar").startsWith(host.base));
        // ProfileEvent.UpdateAvatar: the You tab shows the new GIF avatar
        Object user = field(main.findViewById(R.id.user_avatar), "user");
        assertEquals(me.getString("gifAvatar"), ((com.belvinor.live.top.dto.user.User) user).getGifAvatar());
    }
}
