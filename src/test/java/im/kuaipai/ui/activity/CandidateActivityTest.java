/*
 * Tests the candidate screen shown after a first log-in, together with the following sync. Two
 * other users exist before the new user starts. The candidate screen's header button follows both
 * of them. The next MainActivity start syncs the following, and the @-user picker then lists the
 * two users. Each sync is detected by the stored following timepoint rising past the value read
 * before the wait.
 */
package im.kuaipai.ui.activity;

import static im.kuaipai.ui.activity.Screens.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/** After the first log-in "follow all" follows the suggested users; the next start syncs them for @-mentions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CandidateActivityTest {

    @Test
    public void followAllThenNextStartListsThemToMention() throws Exception {
        AppHost host = AppHost.get();
        host.newUser("13900000011", "Alice");
        host.newUser("13900000012", "Bob");
        Screens.start(host, "13800000011");
        await(synced(0)); // the first start's sync, before any follow
        final CandidateActivity candidate = Screens.next();
        Screens.list(candidate, 2);
        candidate.findViewById(R.id.header_right_btn).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return candidate.isFinishing();
            }
        });
        // Following all must also turn the stored candidate flag off.
        assertEquals(false, PreferenceUtils.isShowCandidate());

        // the next start of the main screen syncs the following; the @-user picker reads them
        long first = PreferenceUtils.getFollowingTimepoint();
        AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        await(synced(first));
        // The picker is given an empty PARAMS_KEY extra and must list both followed users.
        AtUserActivity mention = (AtUserActivity) AppHost.launch(
                new Intent(AppHost.app(), AtUserActivity.class).putExtra(BaseActivity.PARAMS_KEY, ""));
        Screens.list(mention, 2);
    }

    /**
     * Builds a condition that holds once the stored following timepoint is greater than after.
     * With after set to 0, any completed sync satisfies it.
     */
    private static Callable<Boolean> synced(final long after) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceUtils.getFollowingTimepoint() > after;
            }
        };
    }
}
