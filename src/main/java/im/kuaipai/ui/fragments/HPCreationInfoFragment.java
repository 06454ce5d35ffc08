/*
 * Collects a title, a description and a private switch for a new party, then creates it and opens
 * the invite screen. The finish button is enabled only while the title field holds text, and a
 * counter shows how many of 120 description characters remain. Pressing finish sends the trimmed
 * fields through the party manager off the main thread. A non-null result is handed to
 * HPInviteActivity; errors go to ErrorCodeUtil. All subscriptions are bound to the fragment
 * lifecycle, so they stop when the fragment is destroyed.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;

import im.kuaipai.R;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.ui.activity.HPInviteActivity;
import im.kuaipai.ui.views.SwitchButton;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Registers as a NotifyDialogListener, but its one callback does nothing.
 */
public class HPCreationInfoFragment extends BaseFragment implements BaseDialogFragment.NotifyDialogListener<Integer> {

    private final static Logger logger = Logger.getInstance(HPCreationInfoFragment.class.getSimpleName());
    private ImageView mBackBtn;
    private TextView mFinishBtn;

    private EditText mTitle;

    private EditText mDesc;

    private TextView mCharCount;
    private SwitchButton mIsPrivate;
    private View mFragmentView;

    private final int REQUEST_CODE_INTIVE_FRIEND = 2002;

    public HPCreationInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mFragmentView = inflater.inflate(R.layout.fragment_hiparty_creation_info, container, false);
        // initView must run before bindListener, because the subscriptions read the view fields
        // that it assigns.
        initView(mFragmentView);
        bindListener();

        return mFragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private void initView(View view) {
        mTitle = (EditText) view.findViewById(R.id.title);
        mDesc = (EditText) view.findViewById(R.id.desc);
        mCharCount = (TextView) view.findViewById(R.id.char_count);
        mIsPrivate = (SwitchButton) view.findViewById(R.id.private_switch);
        mBackBtn = (ImageView) view.findViewById(R.id.back_btn);
        mFinishBtn = (TextView) view.findViewById(R.id.finish_btn);
        RippleUtil.setRippleBackground(getContext(), mBackBtn, mFinishBtn);
        // Sets the soft input mode on the host activity's window, so the whole layout resizes
        // above the keyboard. It is not only this fragment's view that is affected.
        getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void bindListener() {

        // The back button finishes the host activity; errors from the click stream are ignored.
        RxView.clicks(mBackBtn)
                .compose(this.<Void> bindToLifecycle())
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        getActivity().finish();
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });

        RxView.clicks(mFinishBtn).compose(this.<Void> bindToLifecycle())
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        doCompleteAction();
                    }
                });

        // The check uses the untrimmed length, so a title of only spaces still enables the button.
        // Example: typing "a" enables it, and deleting it disables it again.
        RxTextView.afterTextChangeEvents(mTitle)
                .compose(this.<TextViewAfterTextChangeEvent> bindToLifecycle())
                .map(new Func1<TextViewAfterTextChangeEvent, Boolean>() {

                    @Override
                    public Boolean call(TextViewAfterTextChangeEvent s) {
                        return s.editable().length() != 0;
                    }

                }).subscribe(RxView.enabled(mFinishBtn));

        // RxTextView.textChanges emits the current text on subscribe, so the counter shows 120 at
        // once for an empty field. Example: 15 characters gives 105. Nothing here clamps the value
        // below zero.
        RxTextView.textChanges(mDesc).compose(this.<CharSequence> bindToLifecycle())
                .subscribe(new Action1<CharSequence>() {

                    @Override
                    public void call(CharSequence charSequence) {
                        mCharCount.setText(String.valueOf(120 - charSequence.length()));
                    }
                });

    }

    private void doCompleteAction() {
        // Title and description are trimmed before sending. The empty string, the three zeros and
        // the final false are passed as fixed values.
        getDataLayer().getPartyManager().createPartyAction(mTitle.getText().toString().trim(),
                mDesc.getText().toString().trim(), "", 0, 0, 0,
                mIsPrivate.isChecked(), false)
                .compose(this.<PartyDetail> bindToLifecycle())
                .compose(SchedulersCompat.<PartyDetail>applyIoSchedulers())
                .filter(new Func1<PartyDetail, Boolean>() {
                    @Override
                    public Boolean call(PartyDetail partyDetail) {
                        return partyDetail != null;
                    }
                })
                .subscribe(new Action1<PartyDetail>() {
                    @Override
                    public void call(PartyDetail partyDetail) {
                        jump2invite(partyDetail);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ErrorCodeUtil.getInstance().handleError(throwable);
                    }
                });
    }

    /**
     * Uses the same argument keys that HPInviteFragment.initArgs reads. A from value of 1 makes
     * that fragment open the party after inviting, instead of finishing.
     */
    private void jump2invite(@NonNull PartyDetail partyDetail) {
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_INVITE_FROM", 1);
        bundle.putSerializable("KEY_PARTY_DETAIL", partyDetail);
        getBaseActivity().startActivity(HPInviteActivity.class, bundle);

    }

    /**
     * Dialog confirmations are accepted but ignored.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Integer message) {

    }

}
