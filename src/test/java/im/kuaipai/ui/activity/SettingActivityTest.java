/*
 * Edits the profile from the settings screen and checks each change on the You tab, on the
 * settings screen itself and on the server, read as another user. It then turns push off, clears
 * the cache and opens the feedback and terms pages. The test ends with logging out. Screens.next
 * launches the started activity each time, and confirm presses the positive button of the latest
 * dialog. The logout must come last, because it finishes the settings screen and clears the stored
 * uid.
 */
package im.kuaipai.ui.activity;

import static im.kuaipai.ui.activity.Screens.await;
import static im.kuaipai.ui.activity.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;
import com.belvinor.flying.top.android.TopConfig;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Settings change nick, signature and gender on the server and the You tab, push, cache, web pages, logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest {

    @Test
    public void editsReachServerAndYouTabThenLogOut() throws Exception {
        AppHost host = AppHost.get();
        // A second account, used only to read the current user's detail back from the server.
        AppHost.OtherUser other = host.newUser("13900000021", "Other");
        MainActivity main = Screens.start(host, "13800000021");
        // Saved now, because logging out clears TopConfig.uid.
        String me = TopConfig.uid;
        ((RadioButton) main.findViewById(R.id.you_button)).setChecked(true);
        // Waiting for the fans counter shows the You tab has loaded before settings is opened from
        // it.
        await(shows(main, R.id.user_fans_num, "0"));
        main.findViewById(R.id.user_setting).performClick();
        final SettingActivity settings = Screens.next();

        EditText nick = (EditText) settings.findViewById(R.id.user_name);
        nick.setText("Nova");
        // The Done action is what submits the field, so setText alone would not reach the server.
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits on the main screen's tab, not on settings, so the change has to travel back to the
        // You tab.
        await(shows(main, R.id.user_nick, "Nova"));
        EditText signature = (EditText) settings.findViewById(R.id.user_signature);
        signature.setText("GIFs daily");
        signature.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(shows(main, R.id.user_signature, "GIFs daily"));
        settings.findViewById(R.id.sex_layout).performClick();
        // Item 1 is female, which the server stores as gender 2.
        Screens.select(1);
        await(shows(settings, R.id.user_sex, settings.getString(R.string.sex_female)));
        // Fetched as the other user, so the values come from the server rather than from the app's
        // local state.
        JSONObject detail = (JSONObject) other.call("/top/i_user_query/getDetail", "Lj1UdzwP0x54nWKEpOnZ", "uid", me);
        assertEquals("Nova", detail.getString("nick"));
        assertEquals("GIFs daily", detail.getString("signature"));
        assertEquals(2, detail.getIntValue("gender"));

        // push off (switchApns), the image cache, the feedback and terms pages
        settings.findViewById(R.id.message_push).findViewById(R.id.button).performClick();
        // The push switch is checked through the stored preference, which turns false once the
        // change is applied.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !PreferenceUtils.isPushMessage();
            }
        });
        settings.findViewById(R.id.clear_cache).performClick();
        // Clearing the cache asks for confirmation first; the success toast appears only after the
        // positive button is pressed.
        confirm();
        final String cleared = settings.getString(R.string.setting_clear_gif_cache_success);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cleared.equals(Screens.toast());
            }
        });
        settings.findViewById(R.id.setting_feedback).performClick();
        // Each settings page opens WebBrowserActivity with its address in the WEB_URL extra.
        assertEquals("http://live.example/feedback.html",
                Screens.next().getIntent().getStringExtra(WebBrowserActivity.WEB_URL));
        settings.findViewById(R.id.setting_clause).performClick();
        assertEquals("http://live.example/privacy.html",
                Screens.next().getIntent().getStringExtra(WebBrowserActivity.WEB_URL));

        settings.findViewById(R.id.setting_logout).performClick();
        // Logout also asks for confirmation.
        confirm();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        // After logout no uid is stored, and the next screen started is the enter screen.
        assertNull(TopConfig.uid);
        assertEquals(EnterActivity.class, Screens.next().getClass());
    }

    /**
     * Casts to the support AlertDialog, so the latest dialog must be one; the positive button is
     * the confirming one.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
