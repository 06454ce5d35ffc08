/*
 * Password login screen built on BaseLoginFragment. It hides the verification-code row, links to
 * password reset, and enables the next button only while both phone and password hold text.
 * nextButtonAction checks the trimmed input and signs in behind a loading dialog; on success it
 * opens MainActivity and finishes the current activity. A hidden header gesture switches the phone
 * field to plain text input with an e-mail hint.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.Subscriber;

public class LoginFragment extends BaseLoginFragment {
    protected final Logger logger = Logger.getInstance(LoginFragment.class.getName());

    public static LoginFragment getFragment() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The views come from super.onCreateView, so they exist before they are changed here.
        verifyCodeLayout.setVisibility(View.GONE);
        mForgotPasswordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getBaseActivity().startFragment(R.id.fragment_container,PasswordResetFragment.class);
            }
        });

        // Both watchers apply the same rule on every edit of either field: the next button is
        // enabled only while both fields are non-empty.
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((s.length() != 0) && (mPassword.length() != 0)) {
                    enableNextButton();
                } else {
                    disEnableNextButton();
                }
            }
        });

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((s.length() != 0) && (mPhoneNumber.length() != 0)) {
                    enableNextButton();
                } else {
                    disEnableNextButton();
                }
            }
        });


        return view;
    }

    @Override
    protected void initHeader(View view) {
        super.initHeader(view);
        // Sets the welcome title and a back arrow whose click finishes the hosting activity.
        initHeader(view, getActivity().getString(R.string.welcome_back),
                R.drawable.titlebar_arrow_back_ion, 0,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getBaseActivity().finish();
                    }
                }, 0, 0, null);
        // Eight taps on the header within three seconds switch the phone field to e-mail input
        headerLayout.setOnTouchListener(new View.OnTouchListener() {
            private int touchCount = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every MotionEvent counts, not only taps. The first one starts a 3 s timer that
                // resets the count, and the switch happens only when the count reaches exactly 8.
                touchCount++;
                if (touchCount == 1) {
                    headerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            touchCount = 0;
                        }
                    }, 3 * 1000);
                }
                if (touchCount == 8) {
                    mPhoneNumber.setInputType(InputType.TYPE_CLASS_TEXT);
                    mPhoneNumber.setHint(R.string.email);
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });
    }

    @Override
    protected void nextButtonAction() {
        // Input is trimmed, so fields holding only whitespace fail the empty checks below.
        final String phone = mPhoneNumber.getEditableText().toString().trim();
        final String password = mPassword.getEditableText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast(R.string.input_phone_with_11_length);
            return;
        }
        if (TextUtils.isEmpty(password)){
            ToastUtil.showToast(R.string.input_password_please);
            return;
        }

        // The call passes the fixed value 86 as its second argument. The result is handled on the
        // schedulers set by SchedulersCompat.applyIoSchedulers and is bound to the fragment's
        // lifecycle.
        getDataLayer().getUserManager().signInAction(phone, 86, password)
                .compose(bindToLifecycle()).compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onStart() {
                        // onStart runs on subscribe, before the request, so the loading dialog
                        // shows during sign-in.
                        LoadingDialog.startLoading(getBaseActivity(), R.string.logining);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loading dialog is closed. Server refusals are already shown by
                        // ErrorCodeUtil; other errors show the network error.
                        LoadingDialog.stopLoading();
                        ErrorCodeUtil.getInstance().handleError(e);
                    }

                    @Override
                    public void onNext(Boolean result) {
                        // On success the dialog closes, MainActivity is started with true, and
                        // this activity finishes so that Back does not return to the login screen.
                        LoadingDialog.stopLoading();
                        MainActivity.startActivity(getBaseActivity(), true);
                        getBaseActivity().finish();
                    }
                });
    }
}
