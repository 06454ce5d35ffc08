/*
 * Seeds three publish drafts in the user database, stores pictures in the draft cache for two of
 * them, then opens DraftActivity and presses send all. The two drafts whose pictures are cached
 * must be published to the server and must leave both the list and the database. The draft with no
 * picture must stay as the only row, showing the publish-failed text and a visible re-publish
 * button. A draft is tied to its cache entry by its bitmap key, which is the same integer i used
 * for the cache insert.
 */
package im.kuaipai.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.top.android.TopConfig;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.model.TimelineDraft;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.activity.DraftActivity;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishDraftAdapterTest {

    /** The drafts screen sends all: published drafts leave the list, the one without a picture shows it failed. */
    @Test
    public void sendAllRemovesPublishedDraftsAndShowsTheFailedOne() throws Exception {
        AppHost host = AppHost.get();
        host.signUp("13800000401", "secret");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A solid blue 48 by 64 bitmap, JPEG-encoded at quality 90, is the one picture shared by
        // both cached drafts; its size matches the frame width and height set on every draft.
        Bitmap picture = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        byte[] jpeg = BitmapTool.bitmap2Bytes(picture, Bitmap.CompressFormat.JPEG, 90);
        for (int i = 1; i <= 3; i++) {
            TimelineDraft draft = new TimelineDraft();
            draft.setId("draft" + i);
            draft.setBitMapKey(i);
            draft.setContent("draft " + i);
            draft.setFrameCount(1);
            draft.setFrameWidth(48);
            draft.setFrameHeight(64);
            if (i < 3) { // the third has no picture in the cache
                KuaipaiService.getDraftCache().insert(i, jpeg);
            }
            // All three drafts are saved, including the one without a picture, so the list first
            // shows three rows.
            KuaipaiService.getInstance().getFlyingUserDB().saveOrUpdate(draft);
        }
        Activity screen = AppHost.launch(new Intent(AppHost.app(), DraftActivity.class));
        final RecyclerView list = ((SuperRecyclerView) screen.findViewById(R.id.data_list)).getRecyclerView();
        // Rows load asynchronously, so up to 5 s is allowed for all three to become laid-out
        // children.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 3;
            }
        }, 5000));

        screen.findViewById(R.id.send_all_drafts).performClick();
        // Both the adapter count and the child count must fall to 1, because the adapter can
        // change before the RecyclerView lays out again, and the row checks below need the child
        // view.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1;
            }
        }, 15000));
        View row = list.getChildAt(0);
        assertEquals(screen.getString(R.string.publish_fail),
                ((TextView) row.findViewById(R.id.publish_text)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.re_publish_button).getVisibility());
        // The server's timelines for the signed-in uid are read synchronously from offset 0 with a
        // page size of 20, and they must hold exactly the two drafts that were published.
        assertEquals(2, AppDataLayer.getInstance().getTimelineManager()
                .userTimelinesRequest(TopConfig.uid, 0, 20).toBlocking().single().getTimelines().length);
        // Only the draft that failed is left in the database.
        assertEquals(1, KuaipaiService.getInstance().getFlyingUserDB().findAll(TimelineDraft.class).size());
    }
}
