/*
 * Shows the "more" menu for a timeline GIF. When the timeline's author is the current user, the
 * menu offers delete and, if isSetAvatar is set, making the GIF the avatar. Otherwise it lists
 * complaint reasons from a string array and reports the chosen one. Requests run through
 * SchedulersCompat's IO schedulers. Their results fan out through toasts and EventBus events, so
 * other screens can react to a deletion or an avatar change. A null timeline shows nothing.
 */
package im.kuaipai.helper;

import android.app.Activity;
import android.view.View;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.timeline.Timeline;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.event.ProfileEvent;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.SelectDialog;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class TimelineMoreDialogHelper {

    private static final Logger logger = Logger.getInstance(TimelineMoreDialogHelper.class.getSimpleName());

    public static void showMoreDialog(Activity activity, Timeline timeline, boolean isFinish, boolean isSetAvatar) {
        if (timeline == null) {
            return;
        }
        // A timeline without a user is treated as someone else's and gets the complaint menu.
        // getUserId() must be non-null, since equals is called on it.
        if (timeline.getUser() != null
            && KuaipaiService.getInstance().getUserId().equals(timeline.getUser().getUid())) {
            deleteDialog(activity, timeline, isFinish, isSetAvatar);
        } else {
            complainDialog(activity, timeline, isFinish);
        }
    }

    private static void deleteDialog(final Activity activity, final Timeline timeline, final boolean isFinish,
        boolean isSetAvatar) {

        final SelectDialog<String> selectDialog = new SelectDialog<>(activity);
        selectDialog.setTitle(R.string.delete_gif);
        List<String> items = new ArrayList<>();
        items.add(activity.getString(R.string.delete_this_share_gif));
        // Positions follow the order of this list: 0 is delete, and 1 is set-avatar, which exists
        // only when isSetAvatar is true.
        if (isSetAvatar) {
            items.add(activity.getString(R.string.setting_this_as_avatar));
        }

        selectDialog.setItems(items);
        selectDialog.setOnClickListener(new SelectDialog.OnClickListener<String>() {
            @Override public void onClick(View v, int pos, String option) {
                if (pos == 0) {
                    // The success toast, the Delete event and the optional finish follow only a
                    // true value. A false value or an error leaves the menu
                    // open.
                    AppDataLayer.getInstance()
                        .getTimelineManager()
                        .delTimelineAction(timeline.getTimelineId())
                        .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                        .subscribe(new Action1<Boolean>() {
                            @Override public void call(Boolean aBoolean) {
                                // Boolean.TRUE.equals also treats a null answer as failure.
                                if (!Boolean.TRUE.equals(aBoolean)) return;
                                ToastUtil.showToast(R.string.delete_success);
                                selectDialog.dismiss();
                                EventBus.getDefault().post(new TimelineEvent.Delete(timeline.getTimelineId()));
                                // Finishing the activity comes last, after the dialog is dismissed
                                // and the Delete event is posted.
                                if (isFinish) activity.finish();
                            }
                        }, new Action1<Throwable>() {
                            @Override public void call(Throwable throwable) {
                            }
                        });
                }
                if (pos == 1) {
                    // The menu closes before the request is sent. A failed avatar update is
                    // therefore reported only through ErrorCodeUtil, with no menu left to retry
                    // from.
                    selectDialog.dismiss();
                    AppDataLayer.getInstance()
                        .getUserManager()
                        .setGifAvatarAction(timeline.getMediaurl(), PhotoUtil.getFirstPic(timeline.getMediaurl(),
                            timeline.getWidth(), timeline.getHeight(), timeline.getFrames()), timeline.getFrames(),
                            timeline.getWidth(), timeline.getHeight())
                        .compose(SchedulersCompat.<Void>applyIoSchedulers())
                        .subscribe(new Action1<Void>() {
                            @Override public void call(Void aVoid) {
                                EventBus.getDefault()
                                    .post(new ProfileEvent.UpdateAvatar(timeline.getMediaurl(), PhotoUtil.getFirstPic(
                                        timeline.getMediaurl(), timeline.getWidth(), timeline.getHeight(),
                                        timeline.getFrames()), timeline.getFrames(), timeline.getWidth(),
                                        timeline.getHeight()));
                                ToastUtil.showToast("头像设置成功");
                            }
                        }, new Action1<Throwable>() {
                            @Override public void call(Throwable throwable) {
                                ErrorCodeUtil.getInstance().handleError(throwable);
                            }
                        });
                }
            }
        });
        selectDialog.show();
    }

    private static void complainDialog(Activity activity, final Timeline timeline, final boolean isFinish) {
        final SelectDialog<String> selectDialog = new SelectDialog<>(activity);
        selectDialog.setTitle(R.string.complain_gif);
        List<String> items = new ArrayList<>();
        // Items come from R.array.complain_reason, and the chosen item's text, not its position,
        // is sent as the complaint reason.
        items.addAll(selectDialog.getStrItems(R.array.complain_reason));
        selectDialog.setItems(items);
        selectDialog.setOnClickListener(new SelectDialog.OnClickListener<String>() {
            @Override public void onClick(View v, int pos, String option) {
                AppDataLayer.getInstance()
                    .getTimelineManager()
                    .complainTimelineAction(timeline.getTimelineId(), option)
                    .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                    .subscribe(new Action1<Boolean>() {
                        @Override public void call(Boolean aBoolean) {
                            // The dialog closes on a true answer, a false answer or an error
                            // alike; only a true answer shows the success toast.
                            if (Boolean.TRUE.equals(aBoolean)) ToastUtil.showToast(R.string.complain_success);
                            selectDialog.dismiss();
                        }
                    }, new Action1<Throwable>() {
                        @Override public void call(Throwable throwable) {
                            selectDialog.dismiss();
                        }
                    });
            }
        });
        selectDialog.show();
    }
}
