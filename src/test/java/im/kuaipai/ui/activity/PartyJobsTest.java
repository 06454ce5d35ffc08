/*
 * Runs party scenarios against the AppHost server. The device user is driven through the app's
 * screens, while other users act through OtherUser.call. Outcomes are checked by asking the server
 * for a party's detail, latest timelines or list. Each test uses its own phones. The @Before step
 * resets the process-wide EventBus and gives every media source a one-second length. The helpers
 * status, latest and pages build conditions that waitFor polls for up to 15000 ms. The helpers
 * started and next take activities off the app's queue of started activities, skipping other
 * intents.
 */
package im.kuaipai.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.belvinor.live.top.dto.party.Party;

import de.greenrobot.event.EventBus;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.StartApp;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.component.camera.CameraManager;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.Core;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.fragments.HPCreationGifPreviewFragment;
import im.kuaipai.ui.fragments.HPRecommendPage;
import im.kuaipai.ui.fragments.HiPartyFragment;
import im.kuaipai.ui.fragments.PersonBgmFragment;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Parties, from the app's start against the backend replacement. Each method is a scenario of its own
 * phones; the other users act through the server's API as their own phones would.
 */
@RunWith(RobolectricTestRunner.class)
public class PartyJobsTest {

    /**
     * Server API paths, each paired with the key that OtherUser.call sends along with it.
     */
    private static final String CREATE = "/top/i_party_action/create_party";
    private static final String CREATE_KEY = "222FSFD3qTLJJ1GTb55k";
    private static final String DETAIL = "/top/i_party_query/get_party_detail";
    private static final String DETAIL_KEY = "Tm2FSFD3qTm2F1GTbSYk";
    private static final String APPLY = "/top/i_party_action/apply";
    private static final String APPLY_KEY = "412KD9UFDFS2F1GTLOVE";
    private static final String POST = "/top/i_timeline_action/publish_party_timeline";
    private static final String POST_KEY = "cCzkVazkA2M4neaw50i1";

    /**
     * No screen of an earlier scenario listens any more (the app's event bus is one for the process, and those
     * screens were never destroyed), and the device plays any music it is given (a track of a second).
     */
    @Before
    public void freshScenario() {
        // With the static default instance cleared, the next EventBus.getDefault builds a new bus.
        // Subscribers left behind by screens of earlier scenarios therefore receive nothing.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Every data source reports a length of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    /** A non-member applies from the Party tab's card, the creator passes the request, and the member then sees its posts. */
    @Test
    public void applyBePassedAndSeePosts() throws Exception {
        AppHost host = AppHost.get();
        final AppHost.OtherUser creator = host.newUser("13900000001", "Host1");
        // The creator's party is public and takes requests, with publicImg false. It gets one post
        // before the device user starts.
        final String pid = party(creator, "Meadow", false);
        creator.call(POST, POST_KEY, "partyId", pid, "mediaurl", host.base + "/res/a.gif", "mediaType", 1, "frames", 1,
                "width", 3, "height", 4);

        Activity main = StartApp.run(host, "13800000001");
        // the IM service the log-in started
        AppHost.runServices();
        // Waits until the IM service is active, because the post that arrives later in this
        // scenario reaches the page by push.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Core.getInstance().isServiceActive();
            }
        });
        main.findViewById(R.id.party_button).performClick();
        // The first visit to the Party tab starts IntroPartyActivity. next consumes it before the
        // tab's cards are read.
        next(IntroPartyActivity.class);
        Fragment tab = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(HiPartyFragment.class.getName());
        // The pager's cards load asynchronously. The wait ends once any card shows a cover.
        final ViewPager cards = (ViewPager) tab.getView().findViewById(R.id.party_pager);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cards.findViewById(R.id.cover) != null;
            }
        });
        card(cards, "Meadow").performClick();
        // A non-member's page starts as the limited preview, with the cover and the one post as
        // two pages.
        Activity detail = next(HiPartyDetailActivity.class);
        // outside, the limited preview: the cover and the post
        waitFor(pages(detail, 2));
        final TextView apply = (TextView) detail.findViewById(R.id.party_notify);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return apply.getVisibility() == View.VISIBLE;
            }
        });
        apply.performClick();
        // After the tap, the label must change to the waiting text once the request is sent.
        final String waiting = detail.getString(R.string.hiparty_apply_waiting);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return waiting.contentEquals(apply.getText());
            }
        });

        // The creator passes the device user's request through the server's API.
        creator.call("/top/i_party_action/pass_apply", "Th2U238NSDFS2F1GTH677", "pid", pid, "uids", new String[]{me()});
        // The outsider's page is closed and the looper is advanced a second before the card is
        // tapped again, so the page reopens as a member's page.
        detail.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card(cards, "Meadow").performClick();
        Activity member = next(HiPartyDetailActivity.class);
        // a member's past timelines: the cover and the creator's post
        waitFor(pages(member, 2));
        // A member's page shows the camera and hides the apply label.
        assertEquals(View.VISIBLE, member.findViewById(R.id.camera_layout).getVisibility());
        assertEquals(View.GONE, member.findViewById(R.id.party_notify).getVisibility());
        // a member's visit enters the party
        waitFor(status(creator, pid, "browses", 1));

        // the creator's next post reaches the member's page by the IM push
        creator.call(POST, POST_KEY, "partyId", pid, "mediaurl", host.base + "/res/b.gif", "mediaType", 1, "frames", 1,
                "width", 3, "height", 4);
        // The new-timeline badge counts pushed posts. Tapping it must bring the new post in as a
        // third page.
        final TextView badge = (TextView) member.findViewById(R.id.new_timeline_nofity_icon);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".contentEquals(badge.getText());
            }
        });
        badge.performClick();
        waitFor(pages(member, 3));
    }

    /** The creator opens the join requests from the party's members, passes one and rejects the other. */
    @Test
    public void creatorPassesAndRejectsRequests() throws Exception {
        AppHost host = AppHost.get();
        StartApp.run(host, "13800000002");
        // The device user creates the party through PartyManager, so the two requests that follow
        // come from the other users.
        String pid = AppDataLayer.getInstance().getPartyManager().createPartyAction("Garden", "flowers", "", 0, 0, 0,
                false, false).toBlocking().single().getPartyId();
        AppHost.OtherUser ann = host.newUser("13900000002", "Ann2");
        AppHost.OtherUser bob = host.newUser("13900000003", "Bob2");
        ann.call(APPLY, APPLY_KEY, "pid", pid);
        bob.call(APPLY, APPLY_KEY, "pid", pid);

        Activity detail = open(pid);
        detail.findViewById(R.id.party_more).performClick();
        // The more dialog's friends row starts the member screen. Its apply label must show the
        // request count, (2).
        ShadowDialog.getLatestDialog().findViewById(R.id.party_friends_layout).performClick();
        final Activity members = next(PartyMemberActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) members.findViewById(R.id.show_apply_list)).getText().toString().contains("(2)");
            }
        });
        members.findViewById(R.id.show_apply_list).performClick();
        final Activity applies = next(ApplyListActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(applies.findViewById(R.id.data_list)).getChildCount() == 2;
            }
        });
        // newest first: Bob, then Ann
        list(applies.findViewById(R.id.data_list)).getChildAt(0).findViewById(R.id.accept_btn).performClick();
        list(applies.findViewById(R.id.data_list)).getChildAt(1).findViewById(R.id.reject_btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter must be empty and accept-all disabled, meaning no request remains.
                return list(applies.findViewById(R.id.data_list)).getAdapter().getItemCount() == 0
                        && !applies.findViewById(R.id.accept_all_apply).isEnabled();
            }
        });
        // Through the server, Bob's applyStatus must become 1 (passed) and Ann's must become 2
        // (rejected).
        waitFor(status(bob, pid, "applyStatus", 1));
        waitFor(status(ann, pid, "applyStatus", 2));
    }

    /** A member posts a GIF from the party's camera and then a text card; both reach the party's latest timelines. */
    @Test
    public void postGifAndTextCard() throws Exception {
        AppHost host = AppHost.get();
        final AppHost.OtherUser creator = host.newUser("13900000004", "Host4");
        // This party has publicImg set to true.
        final String pid = party(creator, "Picnic", true);
        StartApp.run(host, "13800000004");
        grantCamera();
        // The creator invites the device user, who then applies. The page opened next is used as a
        // member's page with its camera.
        creator.call("/top/i_party_action/invite_party", "D9UF238Nh90Cg8Dd9Ua7Ib", "pid", pid, "uids", new String[]{me()});
        AppDataLayer.getInstance().getPartyManager().applyAction(pid).toBlocking().single();

        Activity detail = open(pid);
        Fragment dialog = showCamera(detail);
        Fragment cameraFragment = dialog.getChildFragmentManager().getFragments().get(0);
        dialog.getView().findViewById(R.id.capture_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The camera is read from the fragment's private mCameraManager so that preview frames can
        // be fed to it.
        Camera camera = ReflectionHelpers.<CameraManager>getField(cameraFragment, "mCameraManager").getCamera();
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final ShadowCamera shadow = shadowOf(camera);
        final Intent[] edit = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the camera's preview frames, until the shot is taken
                shadow.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
                // Each poll also drains started activities, stopping at the edit screen the shot
                // opens.
                edit[0] = started(PartyTimelineEditActivity.class);
                return edit[0] != null;
            }
        });
        Activity editor = AppHost.launch(edit[0]);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Publishing is tapped only after the edit fragment's static bitmap list has
                // frames.
                return !im.kuaipai.ui.fragments.PartyTimelineEditFragment.mBitmapList.isEmpty();
            }
        });
        editor.findViewById(R.id.publish_button).performClick();
        // One latest timeline, as the creator sees it, means the GIF post reached the party.
        waitFor(latest(creator, pid, 1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the text card locates the member too, once the phone's state may be read
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The camera dialog is shown again, and its text button starts the text timeline screen.
        showCamera(detail).getView().findViewById(R.id.party_text_timeline_button).performClick();
        Activity text = next(HPTextTimelinePublishActivity.class);
        ((TextView) text.findViewById(R.id.timeline_text)).setText("Hello party");
        text.findViewById(R.id.publish_btn).performClick();
        waitFor(latest(creator, pid, 2));

        // both screens locate the member while open, and stop once they are gone
        ShadowLocationManager locations = shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE));
        // The number of location listeners while both screens are open. Destroying the text screen
        // must lower it, and destroying the page must leave none.
        int locating = locations.getLocationUpdateListeners().size();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(text);
        assertTrue(locations.getLocationUpdateListeners().size() < locating);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(detail);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /** The creator deletes a photo, picks downloaded music and edits the settings. */
    @Test
    public void creatorManagesPhotosMusicAndSettings() throws Exception {
        AppHost host = AppHost.get();
        StartApp.run(host, "13800000005");
        final String pid = AppDataLayer.getInstance().getPartyManager().createPartyAction("Lake", "boats", "", 0, 0, 0,
                false, false).toBlocking().single().getPartyId();
        final AppHost.OtherUser member = host.newUser("13900000005", "Ann5");
        member.call(APPLY, APPLY_KEY, "pid", pid);
        // Passes Ann's pending request, making her a member who then posts two GIFs.
        AppDataLayer.getInstance().getPartyManager().batchPassApplyAction(pid, 0).toBlocking().single();
        for (String gif : new String[]{"a.gif", "b.gif"}) {
            member.call(POST, POST_KEY, "partyId", pid, "mediaurl", host.base + "/res/" + gif, "mediaType", 1,
                    "frames", 1, "width", 3, "height", 4);
        }
        final Activity detail = open(pid);
        detail.findViewById(R.id.party_more).performClick();
        Dialog more = ShadowDialog.getLatestDialog();

        more.findViewById(R.id.party_photo_list_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo list opens as a fragment tagged photoList on the page. Its rows must show both
        // posts.
        final View photos = ((BaseActivity) detail).getSupportFragmentManager().findFragmentByTag("photoList").getView();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(photos.findViewById(R.id.data_list)).getChildCount() == 2;
            }
        });
        // The edit toggle, the edit_btn_layout tap and delete remove one of the two photos. One
        // latest timeline must then remain.
        photos.findViewById(R.id.edit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        photos.findViewById(R.id.edit_btn_layout).performClick();
        photos.findViewById(R.id.delete_btn).performClick();
        waitFor(latest(member, pid, 1));

        more.findViewById(R.id.party_music).performClick();
        // The music screen is started for a result. It is launched from the recorded intent, and
        // its result is later handed to the page.
        ShadowActivity.IntentForResult music = shadowOf(detail).getNextStartedActivityForResult();
        final Activity bgm = AppHost.launch(music.intent);
        final View[] download = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the row of Morning (m1) in its class's list
                ArrayList<View> titles = new ArrayList<View>();
                // Collects every view whose text contains Morning. The first one found with a
                // bgm_download sibling is kept, including across polls.
                bgm.getWindow().getDecorView().findViewsWithText(titles, "Morning", View.FIND_VIEWS_WITH_TEXT);
                for (View title : titles) {
                    download[0] = download[0] != null ? download[0] : ((View) title.getParent()).findViewById(R.id.bgm_download);
                }
                return download[0] != null;
            }
        });
        // downloaded, it heads the own list
        download[0].performClick();
        // The own list is the data_list of the PersonBgmFragment among the music screen's
        // fragments. If more than one is found, the last one wins.
        RecyclerView mine = null;
        for (Fragment f : ((BaseActivity) bgm).getSupportFragmentManager().getFragments()) {
            if (f instanceof PersonBgmFragment) {
                mine = list(f.getView().findViewById(R.id.data_list));
            }
        }
        final RecyclerView own = mine;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // no music, the download and the four system pieces
                return new File(im.kuaipai.util.FileUtil.getBgmCacheDir(), "m1").exists() && own.getAdapter().getItemCount() == 6;
            }
        });
        // Row 1 is chosen and confirmed. The server's check that follows requires the party's
        // music to be m1.
        own.getChildAt(1).performClick();
        bgm.findViewById(R.id.confirm_button).performClick();
        // The music screen was launched apart from the page, so its result code and intent are
        // passed to the page by hand.
        shadowOf(detail).receiveResult(music.intent, shadowOf(bgm).getResultCode(), shadowOf(bgm).getResultIntent());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Polls the detail as the member sees it, until the music's id is m1.
                JSONObject music = (JSONObject) ((JSONObject) member.call(DETAIL, DETAIL_KEY, "partyId", pid)).get("music");
                return music != null && "m1".equals(music.getString("musicId"));
            }
        });

        // Counts setting events from the moment the settings screen opens, including the report of
        // the loaded switch.
        final Changes changes = new Changes();
        EventBus.getDefault().register(changes);
        more.findViewById(R.id.party_info_layout).performClick();
        Activity settings = next(HPSettingActivity.class);
        // the loaded switch reports its state once
        waitFor(changes.count(1, 0));
        // Each switch tap must add exactly one event of its kind: allow-apply goes from 1 to 2,
        // and then pub-pic goes from 0 to 1.
        settings.findViewById(R.id.allow_apply_switch).findViewById(R.id.button).performClick();
        waitFor(changes.count(2, 0));
        settings.findViewById(R.id.pub_pic_switch).findViewById(R.id.button).performClick();
        waitFor(changes.count(2, 1));
        EventBus.getDefault().unregister(changes);
        settings.findViewById(R.id.hiparty_name).performClick();
        Activity name = next(HPNameActivity.class);
        ((TextView) name.findViewById(R.id.hiparty_name)).setText("Blue lake");
        name.findViewById(R.id.right_button).performClick();
        // The new name must reach the title inside the more dialog, which is still held from
        // earlier.
        final TextView title = (TextView) more.findViewById(R.id.party_title);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Blue lake".contentEquals(title.getText());
            }
        });
        // The member's view of the detail must show the new name, allowApply false and publicImg
        // true.
        JSONObject renamed = (JSONObject) member.call(DETAIL, DETAIL_KEY, "partyId", pid);
        assertEquals("Blue lake", renamed.getString("name"));
        assertEquals(false, renamed.getBooleanValue("allowApply"));
        assertEquals(true, renamed.getBooleanValue("publicImg"));
    }

    /** The creator closes a party from the Party tab's own list; a member then finds it closed. The creator then removes it from the list. */
    @Test
    public void closeParty() throws Exception {
        AppHost host = AppHost.get();
        Activity main = StartApp.run(host, "13800000006");
        String pid = AppDataLayer.getInstance().getPartyManager().createPartyAction("Dune", "sand", "", 0, 0, 0,
                false, false).toBlocking().single().getPartyId();
        final AppHost.OtherUser member = host.newUser("13900000006", "Ann6");
        member.call(APPLY, APPLY_KEY, "pid", pid);
        AppDataLayer.getInstance().getPartyManager().batchPassApplyAction(pid, 0).toBlocking().single();

        member.call(POST, POST_KEY, "partyId", pid, "mediaurl", host.base + "/res/a.gif", "mediaType", 1, "frames", 1,
                "width", 3, "height", 4);

        // The first item of the long-press menu leads to the dialog whose finish_btn closes the
        // party. Status 0 is then expected for the member.
        longPressOwnParty(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.finish_btn).performClick();
        waitFor(status(member, pid, "status", 0));
        // a closed party's page shows its latest timelines, with no camera
        Activity closed = open(pid);
        waitFor(pages(closed, 2));
        assertEquals(View.GONE, closed.findViewById(R.id.camera_layout).getVisibility());
        // the closed party then leaves the creator's own list
        longPressOwnParty(main);
        // The member's query of get_partys_by_uid for the device user's id must come back empty.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ((com.alibaba.fastjson.JSONArray) member.call("/top/i_party_query/get_partys_by_uid",
                        "GTii8Tm2F1m2F1GTbddd", "uid", me(), "maxTimestmap", 0)).isEmpty();
            }
        });
    }

    /**
     * A party is created from its cover GIF (what HPCreationCameraFragment hands on), a fan is found by the
     * invite screen's search and invited, and the party opens; the invited fan joins at once.
     */
    @Test
    public void createAndInvite() throws Exception {
        AppHost host = AppHost.get();
        StartApp.run(host, "13800000007");
        AppHost.OtherUser fan = host.newUser("13900000007", "Fanny7");
        fan.call("/top/i_follow_action/follow", "vYF0SFD3qTm2F1GTbSYk", "touid", me());
        // With two followers, the fans list holds more than two items before the search, counting
        // the letter headers.
        host.newUser("13900000008", "Otto7").call("/top/i_follow_action/follow", "vYF0SFD3qTm2F1GTbSYk", "touid", me());

        Party party = new Party();
        party.setName("Beach");
        party.setDesc("sand");
        party.setAllowApply(true);
        // Two 30x40 bitmaps in the preview fragment's static list form the cover GIF for the
        // party's creation.
        HPCreationGifPreviewFragment.bitmapList.add(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
        HPCreationGifPreviewFragment.bitmapList.add(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
        Bundle args = new Bundle();
        // The party travels serialized under KEY_PARTY_ID inside the PARAMS_KEY bundle.
        args.putSerializable("KEY_PARTY_ID", party);
        Activity preview = AppHost.launch(new Intent(AppHost.app(), HPCreationGifPreviewActivity.class)
                .putExtra(BaseActivity.PARAMS_KEY, args));
        preview.findViewById(R.id.complete_btn).performClick();
        final Activity invite = next(HPInviteActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(invite.findViewById(R.id.fans_list)).getAdapter().getItemCount() > 2;
            }
        });
        TextView search = (TextView) invite.findViewById(R.id.search_text);
        search.setText("fan");
        // Sending the Enter key on the field runs the search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView fans = list(invite.findViewById(R.id.fans_list));
                // Only rows that have a radio button are fans, not headers. The search must leave
                // exactly one fan, Fanny7, and two adapter items.
                int rows = 0;
                for (int i = 0; i < fans.getChildCount(); i++) {
                    rows += fans.getChildAt(i).findViewById(R.id.item_radio_button) == null ? 0 : 1;
                }
                View row = invite.findViewById(R.id.item_radio_button);
                // one letter's header over the one fan found, no header left from the full list
                return rows == 1 && "Fanny7".contentEquals(((TextView) row).getText()) && fans.getAdapter().getItemCount() == 2;
            }
        });
        invite.findViewById(R.id.item_radio_button).performClick();
        invite.findViewById(R.id.header_right_btn).performClick();
        next(HiPartyDetailActivity.class);
        // The fan reads the first party in the device user's list, which is the one just created.
        String pid = firstParty(fan).getString("partyId");
        fan.call(APPLY, APPLY_KEY, "pid", pid);
        // The invited fan's apply must be passed at once, giving applyStatus 1.
        waitFor(status(fan, pid, "applyStatus", 1));
    }

    /**
     * The QR card of a private party (as QrcodePartyActivity draws it) is scanned from the Party tab; the
     * scanner joins and the party opens. The new member then exits it from the Party tab's own list.
     */
    @Test
    public void joinByQrCodeAndExit() throws Exception {
        AppHost host = AppHost.get();
        AppHost.OtherUser creator = host.newUser("13900000009", "Host9");
        // A private party that takes no requests, so joining depends on scanning its card.
        final String pid = ((JSONObject) creator.call(CREATE, CREATE_KEY, "name", "Secret", "desc", "by card only",
                "privacy", true, "publicImg", false, "allowApply", false)).getString("partyId");
        Activity main = StartApp.run(host, "13800000009");
        grantCamera();

        Bundle args = new Bundle();
        // The detail is fetched through PartyManager and passed under partyDetail, as the card
        // screen reads it.
        args.putSerializable("partyDetail", AppDataLayer.getInstance().getPartyManager().partyDetailRequest(pid)
                .toBlocking().single());
        final Activity card = AppHost.launch(new Intent(AppHost.app(), QrcodePartyActivity.class)
                .putExtra(BaseActivity.PARAMS_KEY, args));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) card.findViewById(R.id.qrcode)).getDrawable() != null;
            }
        });
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        // the card is saved for sharing as an image, before the app's folder exists too
        ShareMessage message = ReflectionHelpers.getField(card, "shareMessage");
        assertTrue(String.valueOf(message.picUrl), new File(String.valueOf(message.picUrl)).isFile());

        main.findViewById(R.id.party_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(HiPartyFragment.class.getName());
        tab.getView().findViewById(R.id.scan_btn).performClick();
        Activity scan = next(ScanPartyActivity.class);
        // The scanner's private camera is read so that preview frames can be fed to it.
        Camera camera = ReflectionHelpers.getField(scan, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR bitmap is drawn once into a preview-sized frame and then fed on every poll.
        final byte[] frame = frame(qr, size.width, size.height);
        final ShadowCamera shadow = shadowOf(camera);
        final Intent[] party = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the camera's preview frames, until the page opens
                shadow.invokePreviewCallback(frame);
                party[0] = started(HiPartyDetailActivity.class);
                return party[0] != null;
            }
        });
        AppHost.launch(party[0]);
        // Two participants means the scanner has joined alongside the creator.
        waitFor(status(creator, pid, "participants", 2));

        longPressOwnParty(main);
        // For a member, the long-press menu's item leaves the party, and the count must fall back
        // to 1.
        waitFor(status(creator, pid, "participants", 1));
    }

    // ------------------------------------------------------------------ the host's and the user's part

    /** Counts the changes the party settings report. */
    public static class Changes {
        /**
         * Volatile, so a count written where EventBus delivers is seen by the polling condition.
         */
        private volatile int allowApply;
        private volatile int pubPic;

        public void onEvent(HiPartyEvent.AllowApplyChanged event) {
            allowApply++;
        }

        public void onEvent(HiPartyEvent.PubPicChanged event) {
            pubPic++;
        }

        /**
         * The condition holds only when both counts match exactly, so an extra event also keeps it
         * false.
         */
        Callable<Boolean> count(final int allowApplyChanges, final int pubPicChanges) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return allowApply == allowApplyChanges && pubPic == pubPicChanges;
                }
            };
        }
    }

    /** A public party of USER's, NAME, that takes requests; members see its pictures when publicImg. */
    private static String party(AppHost.OtherUser user, String name, boolean publicImg) throws Exception {
        // The created party's id is taken from the server's JSON answer.
        return ((JSONObject) user.call(CREATE, CREATE_KEY, "name", name, "desc", "in the park", "privacy", false,
                "publicImg", publicImg, "allowApply", true)).getString("partyId");
    }

    private static JSONObject firstParty(AppHost.OtherUser user) throws Exception {
        // The device user's parties as USER asks for them, starting from timestamp 0. Index 0 is
        // returned.
        return ((com.alibaba.fastjson.JSONArray) user.call("/top/i_party_query/get_partys_by_uid", "GTii8Tm2F1m2F1GTbddd",
                "uid", me(), "maxTimestmap", 0)).getJSONObject(0);
    }

    /** The party page's live pager holds COUNT pages. */
    private static Callable<Boolean> pages(Activity detail, final int count) {
        final ViewPager live = (ViewPager) detail.findViewById(R.id.party_live_view);
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the detail arrives, so its absence counts as not
                // ready.
                return live.getAdapter() != null && live.getAdapter().getCount() == count;
            }
        };
    }

    /** The party's KEY as USER sees it equals VALUE. */
    private static Callable<Boolean> status(final AppHost.OtherUser user, final String pid, final String key, final Object value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The comparison depends on type: the Integer arguments the tests pass match only
                // a field that fastjson parsed as an Integer, and a missing key gives null, which
                // never matches.
                return value.equals(((JSONObject) user.call(DETAIL, DETAIL_KEY, "partyId", pid)).get(key));
            }
        };
    }

    /** The party's latest timelines, as USER gets them, number COUNT. */
    private static Callable<Boolean> latest(final AppHost.OtherUser user, final String pid, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // minTimestmap 0 asks for the timelines from the beginning.
                return ((JSONObject) user.call("/top/i_party_query/get_latest_timelines", "00ii88D3qTm2F1GTbSY0",
                        "partyId", pid, "minTimestmap", 0)).getJSONArray("timelines").size() == count;
            }
        };
    }

    private static String me() {
        // The signed-in user's id on the device, which the other users' calls address.
        return KuaipaiService.getInstance().getUserId();
    }

    /** The camera permission (with location, as the app asks for both) granted, and a back camera on the device. */
    private static void grantCamera() {
        // Registers camera 0 as back-facing, so the app's camera code finds a device camera.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Opens the party's page as a card or a notification does, once its detail has come. */
    private static Activity open(String pid) {
        Bundle args = new Bundle();
        // The party id travels under KEY_PARTY_ID inside the PARAMS_KEY bundle. The page is
        // returned once its live pager has an adapter.
        args.putString("KEY_PARTY_ID", pid);
        final Activity detail = AppHost.launch(new Intent(AppHost.app(), HiPartyDetailActivity.class)
                .putExtra(BaseActivity.PARAMS_KEY, args));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewPager) detail.findViewById(R.id.party_live_view)).getAdapter() != null;
            }
        });
        return detail;
    }

    /** Taps the party page's floating camera; returns the camera dialog. */
    private static Fragment showCamera(Activity detail) {
        final View camera = detail.findViewById(R.id.camera_layout);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getVisibility() == View.VISIBLE;
            }
        });
        // A touch down and up at (10,10) are dispatched rather than performClick. After idling,
        // the camera dialog is found as the fragment tagged HiParty.
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return ((BaseActivity) detail).getSupportFragmentManager().findFragmentByTag("HiParty");
    }

    /** Long-presses the first party in the Party tab's own list and takes the menu's only item. */
    private static void longPressOwnParty(Activity main) {
        main.findViewById(R.id.party_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment tab = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(HiPartyFragment.class.getName());
        tab.getView().findViewById(R.id.mine_title).performClick();
        final View mine = tab.getView().findViewById(R.id.mine_container);
        // pulled down to refresh
        final SwipeRefreshLayout pull = (SwipeRefreshLayout) ((ViewGroup) mine.findViewById(R.id.data_list)).getChildAt(0);
        // Sets the refreshing flag and then calls the private listener, as a pull gesture would.
        pull.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Finished once refreshing has ended and a cover is shown.
                return !pull.isRefreshing() && mine.findViewById(R.id.cover) != null;
            }
        });
        mine.findViewById(R.id.cover).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.select_dialog_list_view)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes through the recommended cards to the party named NAME; returns its cover. */
    private static View card(ViewPager cards, String name) {
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            // Each page is moved to and the looper idled so the page exists. instantiateItem then
            // yields it so its party name can be read.
            cards.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            HPRecommendPage page = (HPRecommendPage) cards.getAdapter().instantiateItem(cards, i);
            if (name.equals(page.getPartyName())) {
                return page.getView().findViewById(R.id.cover);
            }
        }
        // Fails when no card carries the name.
        throw new AssertionError("no card for " + name);
    }

    private static RecyclerView list(View superRecyclerView) {
        return ((SuperRecyclerView) superRecyclerView).getRecyclerView();
    }

    private static void waitFor(Callable<Boolean> condition) {
        // Every scenario wait shares this 15000 ms limit.
        assertTrue(AppHost.idleUntil(condition, 15000));
    }

    /** The next started activity of class cls, passing over the permission requests. */
    private static Intent started(Class<? extends Activity> cls) {
        Intent intent;
        // Drains the queue, discarding intents of other classes such as permission requests.
        // Intents queued after a match remain, and null is returned when the queue runs out.
        while ((intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Launches the next activity of class cls that the app starts, as Android would. */
    private static Activity next(final Class<? extends Activity> cls) {
        // A one-element array carries the found intent out of the anonymous condition.
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = started(cls);
                return found[0] != null;
            }
        });
        return AppHost.launch(found[0]);
    }

    /** An NV21 preview frame whose luminance shows the image (shrunk by a whole factor to fit) in the middle, on white. */
    private static byte[] frame(Bitmap image, int width, int height) {
        // The factor is the ceiling of the image's longer side over the frame's shorter side. For
        // a 500-pixel image and a 640x480 preview, (500-1)/480+1 = 2, so the image is drawn
        // 250x250.
        int factor = (Math.max(image.getWidth(), image.getHeight()) - 1) / Math.min(width, height) + 1;
        int w = image.getWidth() / factor;
        int h = image.getHeight() / factor;
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Every byte starts at 255, which makes the luminance plane white. Only that plane is
        // written after this.
        Arrays.fill(nv21, (byte) 255);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The red channel of every factor-th pixel is used as luminance and placed in a
                // box centred in the frame.
                nv21[((height - h) / 2 + y) * width + (width - w) / 2 + x] = (byte) Color.red(image.getPixel(x * factor, y * factor));
            }
        }
        return nv21;
    }
}
