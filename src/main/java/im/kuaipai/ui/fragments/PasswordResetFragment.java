/*
 * Password-reset screen built on the shared login form: it hides the forgot-password and next
 * buttons and puts a back arrow and a complete action in the header. The code request passes 2 to
 * the user manager and reuses the parent's fetchCodeSubscriber. Complete checks the phone, code
 * and password locally, calls the reset API, and on a result opens the main activity and closes
 * this one.
 */
package im.kuaipai.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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

public class PasswordResetFragment extends BaseLoginFragment {
    protected final Logger logger = Logger.getInstance(PasswordResetFragment.class.getName());


    public static PasswordResetFragment getFragment() {
        return new PasswordResetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // These views are set up by the parent's onCreateView, so hiding them has to follow the
        // super call; the header's complete action takes the next button's place.
        mForgotPasswordBtn.setVisibility(View.GONE);
        mNextBtn.setVisibility(View.GONE);

        return view;

    }

    @Override
    protected void initHeader(View view) {
        super.initHeader(view);
        // The back arrow pops the back stack immediately, and the complete label runs the same
        // checks as nextButtonAction.
        initHeader(view, getActivity().getString(R.string.forgot_password), R.drawable.titlebar_arrow_back_ion
                , 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStackImmediate();
                    }
                }, 0, R.string.complete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextButtonAction();
                    }
                });
    }


    @Override
    protected void sendAuthcode(String phone) {
        getDataLayer().getUserManager()
                .sendAuthCodeAction(phone, 2)
                .compose(this.<Void>bindToLifecycle())
                .compose(SchedulersCompat.<Void>applyIoSchedulers())
                .subscribe(fetchCodeSubscriber);
    }


    @Override
    protected void nextButtonAction() {
        // Phone and code are trimmed but the password is not, so leading or trailing spaces count
        // toward its length.
        String phone = mPhoneNumber.getEditableText().toString().trim();
        String code = mVerifyCode.getEditableText().toString().trim();
        String password = mPassword.getEditableText().toString();


        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast(R.string.input_phone_with_11_length);
            return;
        }

        if (TextUtils.isEmpty(code)) {
            ToastUtil.showToast(R.string.input_verify_code_please);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(R.string.input_password_please);
            return;
        }
        // Only length is checked: "abc12" (5 characters) is rejected, while 6 or more characters
        // pass.
        if (password.length() < 6) {
            ToastUtil.showToast(R.string.input_password_at_least_6);
            return;
        }

        getDataLayer().getUserManager()
                .resetPwdAction(phone, code, password)
                .compose(this.<Boolean>bindToLifecycle())
                .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onStart() {
                        LoadingDialog.startLoading(getBaseActivity(), R.string.resetting);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        // On error the dialog is closed. Server refusals are already shown by
                        // ErrorCodeUtil; other errors show the network error.
                        LoadingDialog.stopLoading();
                        ErrorCodeUtil.getInstance().handleError(e);
                    }

                    @Override
                    public void onNext(Boolean result) {
                        // Any emitted value, true or false, is treated as success.
                        LoadingDialog.stopLoading();
                        MainActivity.startActivity(getBaseActivity(), true);
                        getActivity().finish();
                    }
                });

    }
}
