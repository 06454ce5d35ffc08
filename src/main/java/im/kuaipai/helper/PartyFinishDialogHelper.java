/*
 * Shows the action menu for leaving a party. If the current user owns the party and its status is
 * 1, they get a one-item menu that opens a confirmation dialog before closing the party; anyone
 * else gets a one-item menu that exits the party at once. Both paths call the party manager
 * through SchedulersCompat's IO schedulers. They dismiss their dialog and call doAction only when
 * the server answers true, and they route errors to ErrorCodeUtil. doAction therefore only ever
 * receives true.
 */
package im.kuaipai.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.belvinor.live.top.dto.party.PartyDetail;

import im.kuaipai.R;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.HoloSelectDialog;
import im.kuaipai.ui.dialog.SelectDialog;
import im.kuaipai.ui.views.RoundTextView;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Func1;

public class PartyFinishDialogHelper {
    /**
     * getUserId() and partyDetail.getUser() must both be non-null, since equals and getUid are
     * called on them directly.
     */
    public static void show(@NonNull final Context context, @NonNull final PartyDetail partyDetail,
        @NonNull final Action1<Boolean> doAction) {
        if (KuaipaiService.getInstance().getUserId().equals(partyDetail.getUser().getUid())
            && partyDetail.getStatus() == 1) {
            finishDialog(context, partyDetail, doAction);
        } else {
            exitDialog(context, partyDetail, doAction);
        }
    }

    private static void finishDialog(@NonNull final Context context, @NonNull final PartyDetail partyDetail,
        @NonNull final Action1<Boolean> doAction) {

        final HoloSelectDialog<String> dialog = new HoloSelectDialog<>(context);
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.finish_party));
        dialog.setItems(list);
        dialog.setOnClickListener(new SelectDialog.OnClickListener<String>() {
            @Override public void onClick(View v, int pos, String option) {

                // The list has a single item, so only position 0 does anything.
                switch (pos) {
                    case 0:
                        // The confirmation opens before this menu is dismissed, and the close
                        // request itself is sent only from the confirmation's finish button.
                        showConfirmDialog(context, partyDetail.getPartyId(), doAction);
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    private static void showConfirmDialog(@NonNull final Context context, final String partyId,
        final Action1<Boolean> doAction) {
        final AlertDialog dialog =
            new AlertDialog.Builder(context, R.style.ConfirmStyle).setView(R.layout.dialog_confirm).create();
        // show() must come before findViewById, because an AlertDialog built with setView(layout)
        // has no content views until it is shown. The null checks below skip wiring for a layout
        // that lacks either id.
        dialog.show();
        RoundTextView finish_btn = (RoundTextView) dialog.findViewById(R.id.finish_btn);
        RoundTextView cancel_btn = (RoundTextView) dialog.findViewById(R.id.cancel_btn);
        if (finish_btn != null) {
            finish_btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {

                    // Each tap sends a new close request. A false answer is filtered out, which
                    // leaves the dialog open and doAction uncalled; an error goes to ErrorCodeUtil
                    // and also leaves the dialog open.
                    AppDataLayer.getInstance()
                        .getPartyManager()
                        .closePartyAction(partyId)
                        .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                        .filter(new Func1<Boolean, Boolean>() {
                            @Override public Boolean call(Boolean aBoolean) {
                                return aBoolean;
                            }
                        })
                        .doOnNext(new Action1<Boolean>() {
                            @Override public void call(Boolean aBoolean) {
                                dialog.dismiss();
                            }
                        })
                        .subscribe(doAction, new Action1<Throwable>() {
                            @Override public void call(Throwable throwable) {
                                ErrorCodeUtil.getInstance().handleError(throwable);
                            }
                        });
                }
            });
        }
        if (cancel_btn != null) {
            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Cancel only closes the dialog; no request is sent and doAction is not
                    // called.
                    dialog.dismiss();
                }
            });
        }
    }

    private static void exitDialog(@NonNull final Context context, @NonNull final PartyDetail partyDetail,
        @NonNull final Action1<Boolean> doAction) {
        final HoloSelectDialog<String> dialog = new HoloSelectDialog<>(context);
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.exit_party));
        dialog.setItems(list);
        dialog.setOnClickListener(new SelectDialog.OnClickListener<String>() {
            @Override public void onClick(View v, int pos, String option) {

                // There is no confirmation step on this path: tapping the only item sends the exit
                // request immediately.
                switch (pos) {
                    case 0:
                        AppDataLayer.getInstance()
                            .getPartyManager()
                            .exitPartyAction(partyDetail.getPartyId())
                            .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                            .filter(new Func1<Boolean, Boolean>() {
                                @Override public Boolean call(Boolean aBoolean) {
                                    return aBoolean;
                                }
                            })
                            .doOnNext(new Action1<Boolean>() {
                                @Override public void call(Boolean aBoolean) {
                                    dialog.dismiss();
                                }
                            })
                            .subscribe(doAction, new Action1<Throwable>() {
                                @Override public void call(Throwable throwable) {
                                    ErrorCodeUtil.getInstance().handleError(throwable);
                                }
                            });
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }
}
