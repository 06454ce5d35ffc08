/*
 * Lets the user confirm gender and edit the nickname. onCreate requests the user detail behind a
 * loading dialog and fills in the nickname and gender radio buttons. A change in the gender group
 * enables the confirm button. Confirm sends only the gender, then opens MainActivity and finishes
 * this screen. The nickname is edited in ModifyNickActivity, and its returned value updates only
 * the label here. The back key does nothing, so a successful confirm is the way forward.
 */
package im.kuaipai.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvinor.live.top.dto.user.UserDetail;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.Subscriber;

public class UpdateProfileActivity extends BaseActivity{

    public static final int REQUEST_CODE_FROM_CAMERA = 1;
    public static final int REQUEST_CODE_FROM_LOCAL = 2;
    public static final int REQUEST_CORP_IMAGE_CODE = 3;
    private static final String EXTRA_WEIBO_LOGIN = "EXTRA_WEIBO_LOGIN";

    private boolean mHaveGetUser = false;
    private ImageView mEditNick;
    private TextView mNameText;
    private RadioGroup mGenderGroup;
    private RadioButton mGenderMale;
    private RadioButton mGenderFemale;
    private Button mConfirmBtn;

    /**
     * Matched in onActivityResult to recognise the nickname editor's reply.
     */
    private static final int REQUEST_NICK_CODE = 17;

    public static void actionActivity(Context context) {
        if(context != null){
            Intent intent = new Intent(context, UpdateProfileActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        initView();
        initEvent();

        // The detail request is tied to this activity's lifecycle through bindToLifecycle before
        // subscribing.
        getDataLayer().getUserManager().userDetailRequest(true)
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<UserDetail>applyIoSchedulers())
                .subscribe(new Subscriber<UserDetail>() {
                    @Override
                    public void onStart() {
                        LoadingDialog.startLoading(UpdateProfileActivity.this);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Hides the dialog on failure; the name and gender controls keep their
                        // layout defaults.
                        LoadingDialog.stopLoading();
                    }

                    @Override
                    public void onNext(UserDetail userDetail) {
                        LoadingDialog.stopLoading();
                        // Set to true as soon as a result arrives, even when it is null.
                        mHaveGetUser = true;
                        if (userDetail != null) {
                            mNameText.setText(userDetail.getNick());
                            // Gender code 1 checks male and 2 checks female; any other value
                            // leaves both buttons as laid out.
                            if (userDetail.getGender() == 1) {
                                mGenderMale.setChecked(true);
                                mGenderFemale.setChecked(false);
                            } else if (userDetail.getGender() == 2) {
                                mGenderFemale.setChecked(true);
                                mGenderMale.setChecked(false);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyseUtil.onPageStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyseUtil.onPageEnd(this);
    }

    private void initView() {
        mNameText = (TextView) findViewById(R.id.nick_name);
        mGenderGroup = (RadioGroup) findViewById(R.id.gender_group);
        mGenderMale = (RadioButton) findViewById(R.id.gender_male);
        mGenderFemale = (RadioButton) findViewById(R.id.gender_female);
        mConfirmBtn = (Button) findViewById(R.id.confirm_button);
        mEditNick = (ImageView) findViewById(R.id.edit_nick);

        RippleUtil.setRippleBackground(this, mEditNick);
    }

    private void initEvent() {
        mGenderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                logger.e("group " + checkedId);
                // Checking a radio button programmatically also changes the group's checked id, so
                // a loaded gender of 1 or 2 enables confirm as well as a tap does.
                mConfirmBtn.setEnabled(true);
            }
        });
        mConfirmBtn.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every state other than male checked sends 2, including when neither button is
                // checked.
                int genderInt = 1;
                if(mGenderMale.isChecked()){
                    genderInt = 1;
                }else {
                    genderInt = 2;
                }

                getDataLayer().getUserManager().setGenderAction(genderInt).compose(bindToLifecycle())
                        .compose(SchedulersCompat.<Void>applyIoSchedulers())
                        .subscribe(new Subscriber<Void>() {
                            @Override
                            public void onStart() {
                                LoadingDialog.startLoading(UpdateProfileActivity.this);
                            }

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                LoadingDialog.stopLoading();
                            }

                            @Override
                            public void onNext(Void aVoid) {
                                LoadingDialog.stopLoading();
                                // Finishing removes this screen, so back from MainActivity does
                                // not return here.
                                UpdateProfileActivity.this.startActivity(MainActivity.class);
                                finish();
                            }
                        });

            }
        }));

        mEditNick.setOnClickListener(ClickUtil.onClickListenerWrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.e("editNick");
                // The current label text goes to the editor as its starting value.
                UpdateProfileActivity.this.startActivityForResult(ModifyNickActivity.class, REQUEST_NICK_CODE, mNameText.getText().toString());
            }
        }));
    }

    /**
     * Swallows the back key without calling super, so back does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the nickname request is handled; a missing intent or empty "nick"
        // leaves the label unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_NICK_CODE:
                        if (data != null) {
                            String nick = data.getStringExtra("nick");
                            if (!TextUtils.isEmpty(nick)) {
                                mNameText.setText(nick);
                            }
                        }
                        break;
                }
                break;
        }
    }
}
