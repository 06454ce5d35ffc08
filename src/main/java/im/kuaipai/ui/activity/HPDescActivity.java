/*
 * Edits a party's description, limited to 120 characters and seven displayed lines, and saves it
 * through the party manager. onCreate reads the Party from getParams_2, and initView fills the
 * editor and installs the length filter and text watcher. The done button sends modifyPartyAction
 * with the new text and all other party fields unchanged. A non-null reply is posted as
 * DescChanged on the EventBus before the activity finishes; errors go to ErrorCodeUtil and leave
 * the screen open.
 */
package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.belvinor.live.top.dto.party.Party;
import com.belvinor.live.top.dto.party.PartyDetail;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.event.HiPartyEvent;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.functions.Action1;
import rx.functions.Func1;

public class HPDescActivity extends BaseActivity {

    /**
     * Null when no parameters were passed, in which case done does nothing and the editor starts
     * empty.
     */
    private Party mParty;

    private EditText mDesc;
    private TextView mCharCount;

    /**
     * Used by the LengthFilter and also to compute the remaining-characters label.
     */
    private static final int MAX_DESC_LENGTH = 120;
    private static final int MAX_DESC_LINE_COUNT = 7;

    public static final String KEY_PARTY = "KEY_PARTY_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hiparty_desc);

        if (getParams_2() != null) {
            mParty = (Party) getParams_2().getSerializable(KEY_PARTY);
        }

        initView();

        initHeader(getString(R.string.hiparty_setting_desc), R.drawable.titlebar_back_icon, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, 0, R.string.done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done does nothing if the party has no id or the text equals the stored
                // description; in both cases the activity stays open.
                if (mParty != null && !TextUtils.isEmpty(mParty.getPartyId())) {
                    if (!mDesc.getText().toString().equals(mParty.getDesc())) {
                        getDataLayer().getPartyManager().modifyPartyAction(
                                mParty.getPartyId(), mParty.getName(), mDesc.getText().toString(),
                                mParty.isPrivacy(), mParty.isPublicImg(), mParty.isAllowApply())
                                .compose(HPDescActivity.this.<PartyDetail>bindToLifecycle())
                                .compose(SchedulersCompat.<PartyDetail>applyIoSchedulers())
                                .filter(new Func1<PartyDetail, Boolean>() {
                                    @Override
                                    public Boolean call(PartyDetail partyDetail) {
                                        // A null reply is dropped, which leaves the activity open
                                        // and shows no error.
                                        return partyDetail != null;
                                    }
                                })
                                .subscribe(new Action1<PartyDetail>() {
                                    @Override
                                    public void call(PartyDetail partyDetail) {
                                        EventBus.getDefault().post(new HiPartyEvent.DescChanged(partyDetail));
                                        finish();
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        ErrorCodeUtil.getInstance().handleError(throwable);
                                    }
                                });
                    }
                }
            }
        });
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Shows the characters left: with 30 characters typed the label reads 90.
            mCharCount.setText(String.valueOf(MAX_DESC_LENGTH - charSequence.length()));
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Trims one character per pass; the setText below re-enters this watcher, which checks
            // the line count again.
            int lines = mDesc.getLineCount();
            if (lines > MAX_DESC_LINE_COUNT) {
                String text = editable.toString();
                int start = mDesc.getSelectionStart();
                int end = mDesc.getSelectionEnd();
                // With a collapsed cursor strictly inside the text, the character before the
                // cursor is removed, so "abc" with the cursor at 2 becomes "ac". A selection, or a
                // cursor at either end, drops the last character instead.
                if (start == end && start < text.length() && start >= 1) {
                    text = text.substring(0, start - 1) + text.substring(start);
                } else {
                    text = text.substring(0, editable.length() - 1);
                }
                mDesc.setText(text);
                // The cursor always moves to the end after trimming, even if it was in the middle
                // before.
                mDesc.setSelection(mDesc.getText().length());
            }
        }
    };

    private void initView() {
        mDesc = (EditText) findViewById(R.id.hiparty_desc);
        mCharCount = (TextView) findViewById(R.id.char_count);

        // The filter also applies to text set in code, so the counter stays between 0 and 120.
        InputFilter filter = new InputFilter.LengthFilter(MAX_DESC_LENGTH);
        InputFilter[] filters = {filter};
        mDesc.setFilters(filters);
        // The watcher is added before the setText below so that the initial text, even an empty
        // one, fills the counter.
        mDesc.addTextChangedListener(mTextWatcher);

        if (mParty != null && !TextUtils.isEmpty(mParty.getDesc())) {
            mDesc.setText(mParty.getDesc());
        } else {
            mDesc.setText("");
        }

        showSoftInput(mDesc);
    }

}
