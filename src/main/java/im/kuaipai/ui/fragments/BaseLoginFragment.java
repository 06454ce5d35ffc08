/*
 * Provides a phone-number form with a verification-code button, a password field with a show/hide
 * toggle and a next button; subclasses fill in sendAuthcode and nextButtonAction. Tapping the code
 * button checks the number, disables the button, sets isFetchingCode and calls sendAuthcode. The
 * subclass request then reports through fetchCodeSubscriber or fetchCodeCallback, and success
 * starts a FetchUpdate countdown on mHandler. The phone watcher, the countdown and onPause share
 * isFetchingCode to decide whether the button may be enabled, and onDestroy clears mHandler so no
 * tick outlives the fragment.
 */
package im.kuaipai.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.ClickUtil;
import im.kuaipai.commons.utils.ToastUtil;

import rx.Observer;

public class BaseLoginFragment extends BaseFragment {

    protected final Logger logger = Logger.getInstance(BaseLoginFragment.class.getName());
    protected EditText mPhoneNumber;
    protected RelativeLayout verifyCodeLayout;
    protected EditText mVerifyCode;
    protected TextView mFetchCodeBtn;
    protected EditText mPassword;
    protected TextView mForgotPasswordBtn;
    protected CheckBox mShowPsw;
    protected TextView mNextBtn;
    /**
     * True while a code request or the countdown runs. The phone watcher then leaves the button
     * disabled, so editing the number cannot cut either short.
     */
    protected boolean isFetchingCode;
    /**
     * Button label captured at inflation and put back when the countdown ends.
     */
    private CharSequence mFetchCodeText;
    /**
     * Runs the countdown ticks and is also handed to ClickUtil for the next button.
     */
    protected Handler mHandler = new Handler();
    /**
     * Both this subscriber and the callback below drive the same flow: success starts the
     * 60-second countdown, failure re-enables the button. A subclass request must end in one of
     * them, or the button stays disabled after a tap. As an Observer it is wrapped in a new
     * Subscriber for each request, so it hears every tap's answer, not just the first.
     */
    protected Observer<Void> fetchCodeSubscriber = new Observer<Void>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            enableFetchCodeBtn();
        }

        @Override
        public void onNext(Void aVoid) {
            mHandler.post(new FetchUpdate(60));
        }
    };
    protected BaseManager.CallBack<Void> fetchCodeCallback = new BaseManager.CallBack<Void>() {
        @Override
        public void onFailed(int statusCode, String message) {
            // A generic toast is shown only when the failure carries no message; a non-empty
            // message is not shown here.
            if (TextUtils.isEmpty(message)) {
                ToastUtil.showToast(R.string.fetch_verify_code_failed);
            }
            enableFetchCodeBtn();
        }

        @Override
        public void onSuccess(Void result) {
            mHandler.post(new FetchUpdate(60));
        }
    };
    protected View headerLayout;

    /**
     * Plain factory with no arguments set.
     */
    public static BaseLoginFragment getFragment() {
        return new BaseLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_login, container, false);
        initHeader(rootView);
        mPhoneNumber = (EditText) rootView.findViewById(R.id.phone_number);
        verifyCodeLayout = (RelativeLayout) rootView.findViewById(R.id.verify_code_layout);
        mVerifyCode = (EditText) rootView.findViewById(R.id.verify_code);
        mFetchCodeBtn = (TextView) rootView.findViewById(R.id.fetch_verify_code);
        mFetchCodeText = mFetchCodeBtn.getText();
        mPassword = (EditText) rootView.findViewById(R.id.password);
        mForgotPasswordBtn = (TextView) rootView.findViewById(R.id.forgot_password_btn);
        mShowPsw = (CheckBox) rootView.findViewById(R.id.show_psw);
        mNextBtn = (TextView) rootView.findViewById(R.id.next_btn);
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or whitespace-only number disables the button even during a countdown.
                // A non-empty one re-enables it only when no request or countdown is running.
                if (TextUtils.isEmpty(mPhoneNumber.getEditableText().toString().trim())) {
                    disableFetchCodeBtn();
                } else if (!isFetchingCode) {
                    enableFetchCodeBtn();
                }
            }
        });
        mFetchCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFecthCode();
            }
        });
        // Starts disabled until the watcher sees a non-empty number.
        disableFetchCodeBtn();
        mNextBtn.setOnClickListener(ClickUtil.onClickListenerWrap(mHandler, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextButtonAction();
            }
        }));

        mShowPsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the transformation method is followed by moving the cursor to the end,
                // so the caret stays after the last character when visibility is toggled.
                if (isChecked) {
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mPassword.setSelection(mPassword.length());
                } else {
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mPassword.setSelection(mPassword.length());

                }
            }
        });
        // Resize mode shrinks the window above the keyboard, so the fields and the next button
        // stay reachable while typing.
        getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return rootView;
    }

    protected void initHeader(View rootView) {
        headerLayout = rootView.findViewById(R.id.header_layout);
        hideHeaderShadow(rootView);
    }

    /**
     * Also clears isFetchingCode, so each path that re-enables the button ends the fetch state.
     */
    private void enableFetchCodeBtn() {
        isFetchingCode = false;
        mFetchCodeBtn.setEnabled(true);
    }

    /**
     * Leaves isFetchingCode untouched; doFecthCode sets it separately after disabling.
     */
    private void disableFetchCodeBtn() {
        mFetchCodeBtn.setEnabled(false);
    }

    /**
     * The trimmed number is only checked for being non-empty before it is sent; its length is not
     * checked here.
     */
    private void doFecthCode() {
        String phone = mPhoneNumber.getEditableText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast(R.string.input_phone_with_11_length);
        } else {
            disableFetchCodeBtn();
            isFetchingCode = true;
            sendAuthcode(phone);
        }
    }

    /**
     * Empty in this class; subclasses start the code request here.
     */
    protected void sendAuthcode(String phoneNum) {
    }

    protected void enableNextButton() {
        mNextBtn.setEnabled(true);
        mNextBtn.setAlpha(1.0f);
    }

    /**
     * Half alpha marks the disabled state visually; enableNextButton restores full alpha.
     */
    protected void disEnableNextButton() {
        mNextBtn.setEnabled(false);
        mNextBtn.setAlpha(0.5f);
    }

    protected void nextButtonAction() {
        // do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
        getBaseActivity().hideSoftInput(mPhoneNumber);
        getBaseActivity().hideSoftInput(mVerifyCode);
        getBaseActivity().hideSoftInput(mPassword);
        // A code request in flight is cut off at pause (bindToLifecycle) and answers neither way,
        // so editing the number may enable the button again; a running countdown sets the flag
        // again on its next tick.
        isFetchingCode = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending tick, which stops a running countdown.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Countdown that re-posts itself every second. FetchUpdate(60) shows 60 at once, 59 a second
     * later and 1 after 59 seconds; at 60 seconds it restores the label and re-enables the button.
     * If the fragment has no activity when a tick runs, the chain stops without re-posting.
     */
    private class FetchUpdate implements Runnable {

        private int mLeftTimeSecond;

        public FetchUpdate(int second) {
            mLeftTimeSecond = second;
        }

        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                if (mLeftTimeSecond > 0) {
                    mFetchCodeBtn.setText(getActivity()
                            .getString(R.string.fetch_verify_code_again, mLeftTimeSecond));
                    // Decremented before re-posting, so the same runnable carries the remaining
                    // count into the next tick.
                    mLeftTimeSecond--;
                    mHandler.postDelayed(this, 1000);
                    isFetchingCode = true;
                } else {
                    mFetchCodeBtn.setText(mFetchCodeText);
                    enableFetchCodeBtn();
                    isFetchingCode = false;
                }
            }
        }
    }
}
