/*
 * A single Robolectric test opens FlyingDB on the test application context, saves two drafts, and
 * reads one back field by field. It then saves an edited draft again, lists both in id order, and
 * deletes one.
 */
package com.belvinor.flying.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import im.kuaipai.model.TimelineDraft;

/** A draft stored, found, listed in order, updated and deleted, as the publish and drafts screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlyingDBTest {

    @Test
    public void storesFindsUpdatesAndDeletesDrafts() {
        FlyingDB.DaoConfig config = new FlyingDB.DaoConfig();
        config.setContext(RuntimeEnvironment.getApplication());
        config.setDbName("biu_v2_u1");
        FlyingDB db = FlyingDB.create(config, false);

        TimelineDraft first = draft("100", "first #beach#");
        first.setLat(31.25);
        // 5000000000 is beyond the int range, so this checks that the long value survives storage
        // intact.
        first.setThumbnailKey(5000000000L);
        first.setIsWeiboShare(true);
        // The list goes in as a List and is read back as a String array at the getAtUsers check.
        first.setAtUsers(Arrays.asList("u2", "u3"));
        db.saveOrUpdate(first);
        db.saveOrUpdate(draft("200", "second"));

        TimelineDraft found = db.findById("100", TimelineDraft.class);
        assertEquals("first #beach#", found.getContent());
        assertEquals(31.25, found.getLat(), 0);
        assertEquals(5000000000L, found.getThumbnailKey());
        // 12 comes from the draft() helper, not from any setter called in this test.
        assertEquals(12, found.getFrameCount());
        assertTrue(found.isWeiboShare());
        assertArrayEquals(new String[]{"u2", "u3"}, found.getAtUsers());

        first.setContent("edited");
        // A second save with the same id must update the existing row: the listing below still
        // counts two drafts, and the "100" draft holds the new content.
        db.saveOrUpdate(first);
        // The order string sorts on the id column descending, so "200" comes before "100".
        List<TimelineDraft> all = db.findAll(TimelineDraft.class, "C_ID DESC");
        assertEquals(2, all.size());
        assertEquals("200", all.get(0).getId());
        assertEquals("edited", all.get(1).getContent());

        db.delete(first);
        assertNull(db.findById("100", TimelineDraft.class));
        // Only the "200" draft is left after the delete.
        assertEquals(1, db.findAll(TimelineDraft.class).size());
    }

    private static TimelineDraft draft(String id, String content) {
        TimelineDraft draft = new TimelineDraft();
        draft.setId(id);
        draft.setContent(content);
        draft.setFrameCount(12);
        return draft;
    }
}
