/*
 * Registration screen that reuses BaseLoginFragment's phone, verification code and password
 * fields. It hides the show-password toggle and the forgot-password link, shows the password as
 * plain text and relabels the next button. Text watchers enable that button only when phone and
 * password are non-empty and either a code is entered or the code row is hidden. sendAuthcode
 * reports through the base class's fetchCodeSubscriber. nextButtonAction validates the fields,
 * then signs up while a loading dialog is shown, and on success opens UpdateProfileActivity and
 * finishes the host activity.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.ui.activity.UpdateProfileActivity;
import im.kuaipai.ui.dialog.LoadingDialog;
import im.kuaipai.util.ErrorCodeUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.Subscriber;

public class RegisterFragment extends BaseLoginFragment {

    protected final Logger logger = Logger.getInstance(RegisterFragment.class.getName());

    public RegisterFragment() {
        // Required empty public constructor
    }

    public static RegisterFragment getFragment() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // When the preference hides the code row, the watchers below treat the code as optional,
        // because they test whether the row is visible.
        if(PreferenceUtils.hideAuthcode()){
            verifyCodeLayout.setVisibility(View.GONE);
        }
        mShowPsw.setVisibility(View.GONE);
        // HideReturnsTransformationMethod shows the typed characters instead of masking them,
        // which stands in for the hidden show-password toggle.
        mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        mPassword.setHint(R.string.input_password_at_least_6);
        mForgotPasswordBtn.setVisibility(View.GONE);
        mNextBtn.setText(R.string.register);

        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: phone and password filled, code empty. With the code row visible the
                // button is disabled; with the row GONE it is enabled.
                if (s.length() != 0 && mPassword.length() != 0 && (mVerifyCode.length() != 0||verifyCodeLayout.getVisibility() != View.VISIBLE)) {
                    enableNextButton();
                } else {
                    disEnableNextButton();
                }
            }
        });
        // The code watcher is attached only when the row is visible, which is why its own
        // condition skips the visibility test.
        if(verifyCodeLayout.getVisibility() == View.VISIBLE) {
            mVerifyCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() != 0 && mPhoneNumber.length() != 0 && mPassword.length() != 0) {

                        enableNextButton();
                    } else {
                        disEnableNextButton();
                    }
                }
            });
        }
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() != 0 && mPhoneNumber.length() != 0 && (mVerifyCode.length() != 0||verifyCodeLayout.getVisibility() != View.VISIBLE)) {
                    enableNextButton();
                } else {
                    disEnableNextButton();
                }
            }
        });

        return view;
    }

    @Override
    protected void initHeader(View rootView) {
        super.initHeader(rootView);

        // Back arrow in the header finishes the whole host activity, not just this fragment.
        initHeader(rootView, getActivity().getString(R.string.register_title), R.drawable.titlebar_arrow_back_ion, 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getBaseActivity().finish();

            }
        }, 0, 0, null);
    }

    @Override
    protected void sendAuthcode(String phoneNumber) {
        // Sends a code request for the phone number with 1 as the second argument. Results and
        // errors go to the base class's shared fetchCodeSubscriber.
        getDataLayer().getUserManager().sendAuthCodeAction(phoneNumber,1)
                .compose(this.<Void>bindToLifecycle())
                .compose(SchedulersCompat.<Void>applyIoSchedulers())
                .subscribe(fetchCodeSubscriber);
    }

    @Override
    protected void nextButtonAction() {
        // Phone and code are trimmed but the password is not, so spaces count toward the
        // 6-character minimum.
        final String phone = mPhoneNumber.getEditableText().toString().trim();
        final String code = mVerifyCode.getEditableText().toString().trim();

        final String password = mPassword.getEditableText().toString();
        // The first failing check shows its toast and stops, so no request is sent. For example,
        // the password "12345" fails the length check. The code check is skipped when hideAuthcode
        // is true, so an empty code can reach signUpAction.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast(R.string.input_phone_with_11_length);
        } else if (TextUtils.isEmpty(code)&&!PreferenceUtils.hideAuthcode()) {
            ToastUtil.showToast(R.string.input_verify_code_please);
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(R.string.input_password_please);
        } else if (password.length() < 6) {
            ToastUtil.showToast(R.string.input_password_at_least_6);
        } else {
            // 86 is passed as the second argument alongside the entered phone, password and code.
            getDataLayer().getUserManager().signUpAction(phone,86, password, code)
                    .compose(this.<Boolean>bindToLifecycle())
                    .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors close the loading dialog. Server refusals are already shown
                            // by ErrorCodeUtil; other errors show the network error.
                            LoadingDialog.stopLoading();
                            ErrorCodeUtil.getInstance().handleError(e);
                        }

                        @Override
                        public void onStart() {
                            // onStart runs when the subscription is made, before the request, so
                            // the loading dialog covers the whole call. Only onNext and onError
                            // close it, since onCompleted does nothing.
                            LoadingDialog.startLoading(getBaseActivity(), R.string.registering);
                        }

                        @Override
                        public void onNext(Boolean sessionInfo) {

                            // The emitted Boolean is not inspected, so any emission is treated as
                            // a successful registration.
                            LoadingDialog.stopLoading();
                            UpdateProfileActivity.actionActivity(getBaseActivity());
                            getActivity().finish();

                        }
                    });

        }
    }
}
