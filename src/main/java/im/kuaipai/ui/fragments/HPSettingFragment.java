/*
 * Settings screen for one party, identified by the id string in the arguments. onCreateView runs
 * only once per instance: it inflates the view, reads the id, binds the views and listeners, loads
 * the detail, then registers with EventBus, and onDestroy unregisters. The name and description
 * rows open editor activities, and their edits come back as NameChanged/DescChanged events that
 * update the labels and mParty. The two switches and the dialog callback each send a modify
 * request built from mParty with one value changed. On success mParty becomes the server's reply;
 * on failure the change is undone.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinor.live.top.dto.party.PartyDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.dialog.BaseDialogFragment;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.ui.activity.HPDescActivity;
import im.kuaipai.ui.activity.HPNameActivity;
import im.kuaipai.ui.activity.QrcodePartyActivity;
import im.kuaipai.ui.views.SwitchButton;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.functions.Action1;
import rx.functions.Func1;

public class HPSettingFragment extends BaseFragment implements BaseDialogFragment.NotifyDialogListener<Integer> {

    private View mFragmentView;
    private View mName, mDesc, mQRCode, mPublicLayout, mAllowLayout;
    private TextView mNameContent, mDescContent;
    private SwitchButton mPubPic, mAllowApply;
    /**
     * Null when absent from the arguments, in which case no detail is loaded.
     */
    private String mPartyId;
    /**
     * Null until the detail loads; while null, switch changes, QR clicks and dialog results send
     * nothing.
     */
    private PartyDetail mParty;
    /**
     * True only inside revertSwitch, so a switch reset in code is not sent to the server as a user
     * change.
     */
    private boolean mRevertingSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration happens only on the first inflation, matching the single unregister in
        // onDestroy.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_hiparty_setting, container, false);
            initArgs();
            initView(mFragmentView);
            initEvent();
            loadParty();
            EventBus.getDefault().register(this);
        }
        return mFragmentView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initView(View view) {
        mName = view.findViewById(R.id.hiparty_name);
        mDesc = view.findViewById(R.id.hiparty_desc);
        mQRCode = view.findViewById(R.id.hiparty_qrcode);
        mNameContent = (TextView) view.findViewById(R.id.name_content);
        mDescContent = (TextView) view.findViewById(R.id.desc_content);
        mPubPic = (SwitchButton) view.findViewById(R.id.pub_pic_switch);
        mAllowApply = (SwitchButton) view.findViewById(R.id.allow_apply_switch);

        mPublicLayout = view.findViewById(R.id.is_public_pic);
        mAllowLayout = view.findViewById(R.id.allow_apply);
    }

    private void initEvent() {
        mName.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // Passes mParty as is, so the editor receives null if the detail has not loaded
                // yet; the key holds the whole detail, not an id.
                args.putSerializable("KEY_PARTY_ID", mParty);
                getBaseActivity().startActivity(HPNameActivity.class, args);
            }
        }));
        mDesc.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putSerializable("KEY_PARTY_ID", mParty);
                getBaseActivity().startActivity(HPDescActivity.class, args);
            }
        }));
        mQRCode.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParty != null) {
                    Bundle args = new Bundle();
                    // Unlike the two rows above, this one waits for the detail and uses the key
                    // "partyDetail".
                    args.putSerializable("partyDetail", mParty);
                    getBaseActivity().startActivity(QrcodePartyActivity.class, args);
                }
            }
        }));

        // 是否公开照片
        mPubPic.setOnSwitchChangeListener(new SwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(SwitchButton button, final boolean isCheck) {
                if (mParty != null && !mRevertingSwitch) {
                    getDataLayer().getPartyManager()
                            .modifyPartyAction(mPartyId, mParty.getName(), mParty.getDesc(),
                                    mParty.isPrivacy(), isCheck, mParty.isAllowApply())
                            .compose(HPSettingFragment.this.<PartyDetail>bindToLifecycle())
                            .compose(SchedulersCompat
                                    .<PartyDetail>applyIoSchedulers())
                            .filter(new Func1<PartyDetail, Boolean>() {
                                @Override
                                public Boolean call(PartyDetail partyDetail) {
                                    return partyDetail != null;
                                }
                            })
                            .subscribe(new Action1<PartyDetail>() {
                                @Override
                                public void call(PartyDetail partyDetail) {
                                    // Later requests are then built from the server's values, not
                                    // the values sent.
                                    mParty = partyDetail;
                                    EventBus.getDefault().post(new HiPartyEvent.PubPicChanged(partyDetail));
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Restores the state the switch had before this change without
                                    // sending a new request.
                                    revertSwitch(mPubPic, !isCheck);
                                    ErrorCodeUtil.getInstance().handleError(throwable);
                                }
                            });
                }
            }
        });

        // 是否允许申请
        mAllowApply.setOnSwitchChangeListener(new SwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(SwitchButton button, final boolean isCheck) {
                if (mParty != null && !mRevertingSwitch) {
                    getDataLayer().getPartyManager()
                            .modifyPartyAction(mPartyId, mParty.getName(), mParty.getDesc(),
                                    mParty.isPrivacy(), mParty.isPublicImg(), isCheck)
                            .compose(HPSettingFragment.this.<PartyDetail>bindToLifecycle())
                            .compose(SchedulersCompat
                                    .<PartyDetail>applyIoSchedulers())
                            .filter(new Func1<PartyDetail, Boolean>() {
                                @Override
                                public Boolean call(PartyDetail partyDetail) {
                                    return partyDetail != null;
                                }
                            })
                            .subscribe(new Action1<PartyDetail>() {
                                @Override
                                public void call(PartyDetail partyDetail) {
                                    mParty = partyDetail;
                                    // Other screens receive the updated detail through this event,
                                    // posted only after the server accepts the change.
                                    EventBus.getDefault().post(new HiPartyEvent.AllowApplyChanged(partyDetail));
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    revertSwitch(mAllowApply, !isCheck);
                                    ErrorCodeUtil.getInstance().handleError(throwable);
                                }
                            });
                }
            }
        });
    }

    private void initArgs() {
        if (getArguments() != null) {
            mPartyId = getArguments().getString("KEY_PARTY_ID", null);
        }
    }

    private void loadParty() {
        // An empty or null id skips loading, so mParty stays null and the change handlers stay
        // inert.
        if (!TextUtils.isEmpty(mPartyId)) {
            getDataLayer().getPartyManager().partyDetailRequest(mPartyId)
                    .compose(this.<PartyDetail>bindToLifecycle())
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
                            mParty = partyDetail;
                            mNameContent.setText(partyDetail.getName());
                            mDescContent.setText(partyDetail.getDesc());
                            // Switches are only turned on here, never off, so a false value leaves
                            // each switch as the layout left it.
                            if (partyDetail.isPublicImg()) mPubPic.setChecked(true);
                            if (partyDetail.isAllowApply()) mAllowApply.setChecked(true);
                            // For a private party both switch rows are hidden.
                            mPublicLayout.setVisibility(partyDetail.isPrivacy() ? View.GONE : View.VISIBLE);
                            mAllowLayout.setVisibility(partyDetail.isPrivacy() ? View.GONE : View.VISIBLE);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            ErrorCodeUtil.getInstance().handleError(throwable);
                        }
                    });
        }
    }

    /**
     * If SwitchButton calls its listener from inside setChecked, the listener sees the flag set
     * and skips the request.
     */
    private void revertSwitch(SwitchButton button, boolean checked) {
        mRevertingSwitch = true;
        button.setChecked(checked);
        mRevertingSwitch = false;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Integer data) {
        // The new value is stored on mParty before the request. On success mParty is replaced by
        // the server's copy; on failure the previous value is restored.
        if (mParty != null) {
            if (data != mParty.getGkeys()) {
                // Holds the same object that was changed, so a failure restores it even if mParty
                // has since been replaced.
                final PartyDetail party = mParty;
                final Integer oldGkeys = mParty.getGkeys();
                mParty.setGkeys(data);
                getDataLayer().getPartyManager()
                        .modifyPartyV2Action(mPartyId, mParty.getName(), mParty.getDesc(),
                                mParty.isPrivacy(), mParty.isPublicImg(), mParty.getGkeys())
                        .compose(HPSettingFragment.this.<PartyDetail>bindToLifecycle())
                        .compose(SchedulersCompat
                                .<PartyDetail>applyIoSchedulers())
                        .filter(new Func1<PartyDetail, Boolean>() {
                            @Override
                            public Boolean call(PartyDetail partyDetail) {
                                return partyDetail != null;
                            }
                        })
                        .subscribe(new Action1<PartyDetail>() {
                            @Override
                            public void call(PartyDetail partyDetail) {
                                mParty = partyDetail;
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                party.setGkeys(oldGkeys);
                                ErrorCodeUtil.getInstance().handleError(throwable);
                            }
                        });
            }
        }
    }

    /**
     * EventBus calls this on the main thread; the label updates even while mParty is still null.
     */
    public void onEventMainThread(HiPartyEvent.NameChanged event) {
        if (event != null && event.getParty() != null) {
            mNameContent.setText(event.getParty().getName());
            if (mParty != null) mParty.setName(event.getParty().getName());
        }
    }

    /**
     * Mirrors the name handler for the description label and field.
     */
    public void onEventMainThread(HiPartyEvent.DescChanged event) {
        if (event != null && event.getParty() != null) {
            mDescContent.setText(event.getParty().getDesc());
            if (mParty != null) mParty.setDesc(event.getParty().getDesc());
        }
    }
}
