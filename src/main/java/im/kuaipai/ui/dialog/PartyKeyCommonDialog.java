/*
 * Fragment dialog about joining a party, in one of three modes picked by the int passed to
 * newInstance: a plain apply prompt, a golden-key apply prompt, or a notice that the party is
 * blocked. The type and party travel as fragment arguments and are read back in initArgs. initView
 * then picks the image and text by type. In golden-key mode, afterCreate also loads the user's key
 * count and disables the button when it is below the party's requirement. The button in either
 * apply mode calls applyV2Action behind a LoadingDialog, then reports the result to mListener and
 * dismisses. In block mode the button only dismisses.
 */
package im.kuaipai.ui.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.user.UserDetail;
import com.jakewharton.rxbinding.view.RxView;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.event.UserEvent;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.views.RoundTextView;
import im.kuaipai.util.SchedulersCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.Subscriber;
import rx.functions.Action1;

public class PartyKeyCommonDialog extends BaseDialogFragment {
    /**
     * Type codes for newInstance. An int matching none of these leaves the layout's default texts
     * and a button that does nothing.
     */
    private static final int NORMAL = 1;
    private static final int BLOCK = 4;
    private static final int GOLDEN_KEY = -1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogType {

    }
    private RoundTextView topMsg;
    private int mDialogType;
    private PartyDetail mPartyDetail;
    private ImageView contentImg;
    private TextView contentMsg;
    private RoundTextView contentBtn;

    public static PartyKeyCommonDialog newInstance(@DialogType int type, @NonNull PartyDetail partyDetail){
        PartyKeyCommonDialog dialog = new PartyKeyCommonDialog();
        Bundle bundle = new Bundle();
        // Stored as arguments so the type and party survive the fragment being recreated.
        bundle.putInt("ARGS_TYPE", type);
        bundle.putSerializable("ARGS_PARTY",partyDetail);
        dialog.setArguments(bundle);
        return dialog;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.dialog_party_common_tips;
    }

    @Override
    protected void initArgs() {
        Bundle bundle = getArguments();
       if(bundle != null) {
           // A missing key reads as 0, which matches no dialog type.
           mDialogType = bundle.getInt("ARGS_TYPE");
           mPartyDetail = (PartyDetail) bundle.getSerializable("ARGS_PARTY");
       }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only if it is called before the fragment's dialog is created,
        // hence onCreate.
        setStyle(STYLE_NO_TITLE,R.style.Theme_Dialog_Default);
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        if(mDialogType == GOLDEN_KEY) {
            // Requests the user detail and, on error, falls back to the cached detail for the
            // current user id. The chain is tied to the fragment's lifecycle, and errors after the
            // fallback are dropped, leaving topMsg unchanged.
            getDataLayer().getUserManager().userDetailRequest(true)
                    .onErrorResumeNext(getDataLayer().getUserManager().getUserDetailCache(KuaipaiService.getInstance().getUserId()))
                    .compose(this.<UserDetail>bindToLifecycle()).compose(SchedulersCompat.<UserDetail>applyIoSchedulers())
                    .subscribe(new Action1<UserDetail>() {
                        @Override
                        public void call(UserDetail userDetail) {
                            topMsg.setText(getString(R.string.available_golden_key,userDetail.getGkeys()));
                            // Example: a user holding 2 keys for a party needing 3 gets a greyed,
                            // disabled button, so the apply action cannot start.
                            if(userDetail.getGkeys() < mPartyDetail.getGkeys()){
                                contentBtn.setTextBg(getResources().getColor(R.color.base_disable_cyan));
                                contentBtn.setEnabled(false);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }

    @Override
    protected void initView() {
        contentImg = (ImageView) mRootView.findViewById(R.id.content_img);
        contentMsg = (TextView) mRootView.findViewById(R.id.content_msg);
        contentBtn = (RoundTextView) mRootView.findViewById(R.id.content_btn);
        topMsg = (RoundTextView) mRootView.findViewById(R.id.available_key);
        // NORMAL and BLOCK hide the key-count banner. GOLDEN_KEY keeps it visible for the count
        // that afterCreate fills in. Only BLOCK replaces the button text.
        switch (mDialogType){
            case NORMAL:{
                topMsg.setVisibility(View.GONE);
                contentMsg.setText(R.string.join_party_advantage);
                contentImg.setImageResource(R.drawable.apply_party_icon);
                break;
            }
            case BLOCK:{
                topMsg.setVisibility(View.GONE);
                contentMsg.setText(R.string.block_party_tip);
                contentBtn.setText(R.string.got_it);
                contentImg.setImageResource(R.drawable.block_party_icon);
                break;
            }
            case  GOLDEN_KEY:{
                // The party's required key count is inserted into the message.
                contentMsg.setText(getString(R.string.use_golden_key,mPartyDetail.getGkeys()));
                contentImg.setImageResource(R.drawable.use_golden_key_icon);
                break;
            }
        }
    }

    @Override
    protected boolean isDialogStyle() {
        return false;
    }

    @Override
    protected void bindListener() {
        // Every click on the button runs doCompleteAction. Errors from the click stream are
        // ignored.
        RxView.clicks(contentBtn).compose(this.<Void>bindToLifecycle())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        doCompleteAction();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }
    private void doCompleteAction(){
        switch (mDialogType) {
            // GOLDEN_KEY falls through to the same apply call as NORMAL. The key count only shows
            // up in the event posted on success.
            case GOLDEN_KEY:
            case NORMAL: {
                //call service here
                getDataLayer().getPartyManager().applyV2Action(mPartyDetail.getPartyId())
                        .compose(this.<Boolean>bindToLifecycle())
                        .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                        .doOnNext(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                // Posted only for a true result, before the subscriber's onNext
                                // runs, so listeners of ApplyKeyEvent learn of the spent keys
                                // first.
                                if(aBoolean) {
                                    EventBus.getDefault().post(new UserEvent.ApplyKeyEvent(mPartyDetail.getGkeys()));
                                }
                            }
                        })
                        .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the loading dialog closes and this dialog is dismissed
                            // without calling mListener.
                            LoadingDialog.stopLoading();
                            dismiss();
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            LoadingDialog.stopLoading();
                            if(mListener != null) {
                                // mListener receives the server's result whether it is true or
                                // false.
                                mListener.onDialogPositiveClick(PartyKeyCommonDialog.this,aBoolean);
                            }
                            dismiss();
                        }

                        @Override
                        public void onStart() {
                            // onStart runs when the subscription begins, before the request, so
                            // the loading text appears at once and onNext or onError closes it.
                            LoadingDialog.startLoading(getContext(),R.string.applying_party);
                        }
                    });
                break;
            }
            case BLOCK: {
                dismiss();
                break;
            }
        }
    }

}
