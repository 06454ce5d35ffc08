package im.kuaipai.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinor.flying.top.android.TopConfig;

import im.kuaipai.AppHost;
import im.kuaipai.R;
import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.ui.views.superrecyclerview.SuperRecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Driving the app's screens in the user jobs' tests: the start as a new user, waits, lists, dialogs. */
class Screens {

    /** Signs a new user up, starts the app again with the stored session, as StartApp does: MainActivity. */
    static MainActivity start(AppHost host, String phone) {
        host.signUp(phone, "secret");
        TopConfig.uid = null;
        TopConfig.session = null;
        ((KuaipaiApp) AppHost.app()).onCreate();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (MainActivity) host.boot();
    }

    /** Runs the main looper, its clock going with real time, until the condition holds; fails after 8 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + condition);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Launches the next activity the app started (permission requests aside). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do {
            intent = shadowOf(AppHost.app()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        return (T) AppHost.launch(intent);
    }

    /** The list of a SuperRecyclerView (data_list), once it holds count rows, laid out. */
    static RecyclerView list(Activity activity, final int count) throws Exception {
        final RecyclerView list = ((SuperRecyclerView) activity.findViewById(R.id.data_list)).getRecyclerView();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Whether the activity shows text in the TextView id (a fragment's view may come later). */
    static Callable<Boolean> shows(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView view = (TextView) activity.findViewById(id);
                return view != null && text.equals(view.getText().toString());
            }
        };
    }

    /** Picks an item of the SelectDialog on screen. */
    static void select(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = (ListView) dialog.findViewById(R.id.select_dialog_list_view);
        items.getAdapter().getView(position, null, items).performClick();
    }

    /** The text of the app's last toast (ToastUtil's own view), or null. */
    static String toast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg_txt)).getText().toString();
    }
}
