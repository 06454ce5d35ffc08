/*
 * Runs the party picture publishing queue end to end. A signed-in user creates a party, and a red
 * 48x64 JPEG is stored in the party picture cache under a key. A draft pointing at that key and
 * party is then queued in HPTimelinePublishManager. The test listens on the default EventBus for
 * the publish-success event and follows the draft's status from queued to published to removed. It
 * also checks that the party's cover and the local draft table change with it.
 */
package im.kuaipai.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.live.top.dto.party.PartyDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.AppHost;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.model.HPTimelineDraft;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * Native graphics mode gives Bitmap real pixels, so the red picture compresses to real JPEG bytes
 * for upload.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HPTimelinePublishManagerTest {

    /**
     * Volatile because the event may be delivered on a different thread from the one that polls
     * this field.
     */
    private volatile HiPartyEvent.PublishSuccess published;

    /**
     * EventBus finds this handler by its onEvent name once the test registers itself.
     */
    public void onEvent(HiPartyEvent.PublishSuccess event) {
        published = event;
    }

    /** A picture queued in the user's own party is uploaded and published, then leaves the queue. */
    @Test
    public void queuedPartyPictureIsUploadedPublishedAndRemoved() throws Exception {
        AppHost.get().signUp("13800000501", "secret");
        PartyDetail party = AppDataLayer.getInstance().getPartyManager()
                .createPartyAction("Picnic", "", "", 0, 0, 0, false, true).toBlocking().single();
        Bitmap picture = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        long seed = 1000;
        // The seed, 1000, is both the cache key here and the draft's bitmap key, which ties the
        // draft to these bytes.
        KuaipaiService.getHiPartyCache().insert(seed, BitmapTool.bitmap2Bytes(picture, Bitmap.CompressFormat.JPEG, 90));
        HPTimelineDraft draft = new HPTimelineDraft(seed);
        draft.setBitMapKey(seed);
        // One frame, with the picture's own 48x64 size.
        draft.setFrameCount(1);
        draft.setFrameWidth(48);
        draft.setFrameHeight(64);
        draft.setPartyId(party.getPartyId());
        // Registered before start, so the success event cannot be posted before anyone listens.
        EventBus.getDefault().register(this);

        HPTimelinePublishManager manager = HPTimelinePublishManager.getInstance();
        manager.addDraft(draft);
        // The test expects status 1 just after addDraft, 3 after publishing and -1 once the draft
        // is removed.
        assertEquals(1, manager.getTaskStatus(draft.getId()));
        manager.start();
        // Polls for up to 15 seconds for the success event.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return published != null;
            }
        }, 15000));
        assertEquals(draft.getId(), published.getDraftId());
        assertEquals(3, manager.getTaskStatus(draft.getId()));
        String media = published.getTimelineDetail().getMediaurl();
        // the party's first picture became its cover
        assertEquals(media, AppDataLayer.getInstance().getPartyManager()
                .partyDetailRequest(party.getPartyId()).toBlocking().single().getCover());

        // as the party screen does once the post shows
        manager.markDraftSuccess(draft.getId(), media);
        manager.removeDraft(draft.getId());
        assertEquals(-1, manager.getTaskStatus(draft.getId()));
        // Removal also deletes the draft from the user's local database.
        assertTrue(KuaipaiService.getInstance().getFlyingUserDB().findAll(HPTimelineDraft.class).isEmpty());
    }
}
