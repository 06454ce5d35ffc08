/*
 * Lets the user rename a party. The Party passed in the launch params prefills an edit field, and
 * the finish button sends a modify request with the new name plus the party's current description
 * and flags. A non-null reply is posted on the EventBus as a name-changed event and the screen
 * closes; errors go to the shared error handler and the screen stays open. A text watcher enables
 * the finish button only while the field holds at least one character.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.live.top.dto.party.Party;
import com.belvinor.live.top.dto.party.PartyDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.functions.Action1;
import rx.functions.Func1;

public class HPNameActivity extends BaseActivity {

    /**
     * Bundle key under which the caller stores the serialized Party.
     */
    public static final String KEY_PARTY = "KEY_PARTY_ID";

    private static final int MAX_LENGTH = 18;

    private ImageView backBtn;

    private TextView finishBtn;

    private TextView title;

    private EditText mName;

    /**
     * Party being edited; stays null without a params bundle, and then nothing is prefilled and
     * the finish button does nothing.
     */
    private Party mParty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hiparty_name);
        if (getParams_2() != null) {
            // Read before the views are set up, because bindListener uses it to prefill the field.
            mParty = (Party) getParams_2().getSerializable(KEY_PARTY);
        }
        // initView must run before bindListener, which sets listeners on the views it looks up.
        initView();
        bindListener();
        showSoftInput(mName);
    }

    private void initView() {
        mName = (EditText) findViewById(R.id.hiparty_name);
        backBtn = (ImageView) findViewById(R.id.left_button);
        finishBtn = (TextView) findViewById(R.id.right_button);
        title = (TextView) findViewById(R.id.title);
        RippleUtil.setRippleBackground(backBtn);
        RippleUtil.setRippleBackground(finishBtn);
        title.setText(R.string.hiparty_setting_name);
    }

    private void bindListener() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        finishBtn.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when a party with a non-empty id was passed; otherwise the tap is
                // ignored.
                if (mParty != null && !TextUtils.isEmpty(mParty.getPartyId())) {
                    // An unchanged name skips the request, so tapping finish with the same text
                    // leaves the screen open.
                    if (!mParty.getName().equals(mName.getText().toString())) {
                        // Only the name is new; description, privacy, public-image and allow-apply
                        // values are sent back as they are, so the modify call keeps them.
                        getDataLayer()
                                .getPartyManager()
                                .modifyPartyAction(mParty.getPartyId(),
                                        mName.getText().toString(),
                                        mParty.getDesc(),
                                        mParty.isPrivacy(),
                                        mParty.isPublicImg(),
                                        mParty.isAllowApply())
                                .compose(bindToLifecycle())
                                .compose(SchedulersCompat.<PartyDetail>applyIoSchedulers())
                                .filter(new Func1<PartyDetail, Boolean>() {
                                    @Override
                                    public Boolean call(PartyDetail partyDetail) {
                                        // A null reply is dropped here, so no event is posted and
                                        // the screen stays open.
                                        return partyDetail != null;
                                    }
                                })
                                .subscribe(new Action1<PartyDetail>() {
                                    @Override
                                    public void call(PartyDetail partyDetail) {
                                        // The event is posted before finishing so listeners get
                                        // the updated detail while this screen closes.
                                        EventBus.getDefault().post(new HiPartyEvent.NameChanged(partyDetail));
                                        finish();
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // On failure nothing is posted and the activity stays
                                        // open, so the user can try again.
                                        ErrorCodeUtil.getInstance().handleError(throwable);
                                    }
                                });
                    }
                }
            }
        }));

        // The watcher is attached before the prefill below, so setText itself runs onTextChanged
        // and sets the button's starting state.
        mName.addTextChangedListener(textWatcher);

        if (mParty != null) {
            mName.setText(mParty.getName());
            // Puts the cursor after the last character of the prefilled name.
            mName.setSelection(mParty.getName().length());
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only length is checked: a single space enables the button, and clearing the field
            // disables it.
            if (s.length() > 0) {
                enableFinishBtn();
            }
            else {
                disableFinishBtn();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Enabled state and text colour change together, so the colour always shows whether taps are
     * accepted.
     */
    private void enableFinishBtn() {
        finishBtn.setEnabled(true);
        finishBtn.setTextColor(getResources().getColor(R.color.base_cyan));
    }

    private void disableFinishBtn() {
        finishBtn.setEnabled(false);
        finishBtn.setTextColor(getResources().getColor(R.color.base_disable_cyan));
    }
}
