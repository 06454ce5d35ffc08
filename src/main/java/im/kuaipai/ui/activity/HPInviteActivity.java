/*
 * Hosts HPInviteFragment for a party, with header buttons that depend on whether the screen was
 * opened in the create flow or afterwards. The complete button only starts the loading dialog and
 * posts StartInvite on the EventBus, so the invite itself happens outside this class.
 * setCompleteBtn is public, and onCreate ends by disabling the button until a caller enables it.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.belvinor.live.top.dto.party.PartyDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.ui.fragments.HPInviteFragment;

public class HPInviteActivity extends BaseActivity {
    /**
     * FROM_CREATE and FROM_AFTER are the values stored under this key; a missing key counts as
     * FROM_AFTER.
     */
    public static final String KEY_INVITE_FROM = "KEY_INVITE_FROM";
    public static final int FROM_CREATE = 1;
    public static final int FROM_AFTER = 2;

    private int mFrom = FROM_AFTER;

    private Bundle args;
    private String mPartyId;

    private HPInviteFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hiparty_invite_friend);
        if (getParams_2() != null) {
            args = getParams_2();
            mFrom = args.getInt(KEY_INVITE_FROM, FROM_AFTER);
            // The party id comes from the serialized party detail in the same bundle; without
            // params mPartyId stays null.
            PartyDetail party = (PartyDetail) args.getSerializable("KEY_PARTY_DETAIL");
            mPartyId = party.getPartyId();
        }

        // On recreation the existing fragment is looked up instead of adding a second one to the
        // container.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mFragment = new HPInviteFragment();
            mFragment.setArguments(args);
            ft.add(R.id.container, mFragment).commit();
        } else {
            mFragment = (HPInviteFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        // In the create flow, skip leads to the party screen through startPartyActivity instead of
        // returning, and only this flow's complete button is logged with AnalyseUtil.
        if (mFrom == FROM_CREATE) {
            initHeader(getResources().getString(R.string.hiparty_invite_friend), 0, R.string.hiparty_invite_skip, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPartyActivity(mPartyId);
                }
            }, 0, R.string.hiparty_invite_complete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyseUtil.onEvent(HPInviteActivity.this, "PARTY_CREATE_INVITE");
                    LoadingDialog.startLoading();
                    EventBus.getDefault().post(new HiPartyEvent.StartInvite());
                }
            });
        } else {
            initHeader(getResources().getString(R.string.hiparty_invite_friend_no_init), R.drawable.titlebar_back_icon, 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, 0, R.string.hiparty_invite_complete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingDialog.startLoading();
                    EventBus.getDefault().post(new HiPartyEvent.StartInvite());
                }
            });
        }

        setCompleteBtn(false);
    }

    @Override
    public void onBackPressed() {
        // Matches the header: in the create flow back leaves through startPartyActivity, and
        // otherwise it just finishes.
        if (mFrom == FROM_CREATE) {
            startPartyActivity(mPartyId);
        } else {
            finish();
        }
    }

    /**
     * true enables the right header button and false disables it; onCreate starts it disabled.
     */
    public void setCompleteBtn(boolean hasFanChoosed) {
        if (hasFanChoosed) {
            enableRightBtn();
        } else {
            disableRightBtn();
        }
    }
}
